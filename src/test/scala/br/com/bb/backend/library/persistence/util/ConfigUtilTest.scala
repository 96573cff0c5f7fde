/*
 * Checks that ConfigUtil serves the database, service name, username and API version settings, and
 * that system and service lookups give the same result with or without the leading "system." or
 * "service." in the path, failing for keys that are absent.
 */
package br.com.bb.backend.library.persistence.util

import org.junit.Assert._
import org.junit.Test

import scala.util.Success

class ConfigUtilTest {

  @Test def readsTheSettingsAtStart(): Unit = {
    assertEquals(Success("localhost"), ConfigUtil.getFromDB[String]("mongo.host"))
    assertEquals(Success("backend-persistence"), ConfigUtil.serviceName)
    assertEquals(Success("horus"), ConfigUtil.serviceUsername)
    assertEquals(Success("1.0.0"), ConfigUtil.apiVersion)
  }

  @Test def pathWithoutItsPrefixIsLookedUpUnderIt(): Unit = {
    assertEquals(ConfigUtil.getFromSystem[Int]("system.db.mongo.port"), ConfigUtil.getFromSystem[Int]("db.mongo.port"))
    assertEquals(ConfigUtil.getFromService[String]("service.apiVersion"), ConfigUtil.getFromService[String]("apiVersion"))
    assertTrue(ConfigUtil.getFromSystem[String]("db.mongo.none").isFailure)
  }
}
