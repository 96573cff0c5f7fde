/*
 * Loads the system.conf and service.conf classpath resources once, when the object is first used,
 * and offers typed lookups over them that return Try. Database settings are read from the
 * system.db section. The service name, username and API version are read from service.conf at
 * startup.
 */
package br.com.bb.backend.library.persistence.util

import com.typesafe.config.ConfigFactory

import scala.util.{Failure, Success, Try}

private[persistence] object ConfigUtil {

  /**
   * If a resource is missing or cannot be parsed, the error is kept as a Failure instead of being
   * thrown. Every later lookup on that file then returns that same Failure.
   */
  private val systemConfig = Try(ConfigFactory.parseString(scala.io.Source.fromInputStream(getClass.getResourceAsStream("/system.conf")).mkString))
  private val serviceConfig = Try(ConfigFactory.parseString(scala.io.Source.fromInputStream(getClass.getResourceAsStream("/service.conf")).mkString))

  /**
   * These must stay after systemConfig and serviceConfig, because vals are initialized in the
   * order they are written.
   */
  val serviceName: Try[String] = getServiceName
  val serviceUsername: Try[String] = getServiceUsername
  val apiVersion: Try[String] = getApiVersion

  // Paths without the "system." part are looked up under "system."
  def getFromSystem[T](path: String): Try[T] = {
    systemConfig match {
      case Success(sys) =>
        // The check matches "system." anywhere in the path. For example, "timeout" reads
        // system.timeout, while "system.timeout" is used as given.
        if (path contains "system.")
          Try(sys.getAnyRef(path).asInstanceOf[T])
        else
          Try(sys.getAnyRef(s"system.$path").asInstanceOf[T])
      case Failure(e) =>
        Failure(e)
    }
  }

  // Paths without the "service." part are looked up under "service."
  def getFromService[T](path: String): Try[T] = {
    serviceConfig match {
      case Success(srv) =>
        if (path contains "service.")
          Try(srv.getAnyRef(path).asInstanceOf[T])
        else
          Try(srv.getAnyRef(s"service.$path").asInstanceOf[T])
      case Failure(e) =>
        Failure(e)
    }
  }

  def getFromDB[T](path: String): Try[T] = {
    // For example, "host" becomes "db.host" and then "system.db.host".
    getFromSystem(s"db.$path")
  }
  private def getServiceName: Try[String] = Try(getFromService[String]("serviceName").get)
  private def getServiceUsername: Try[String] = Try(getFromService[String]("serviceUsername").get)
  private def getApiVersion: Try[String] = Try(getFromService[String]("apiVersion").get)

}
