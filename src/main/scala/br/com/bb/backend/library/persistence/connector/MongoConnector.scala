/*
 * Builds one MongoDB client from settings read through ConfigUtil and offers a ping-based liveness
 * check. Each setting is unwrapped with get while the object initializes, so all seven must be
 * available before the connection can be used.
 */
package br.com.bb.backend.library.persistence.connector

import br.com.bb.backend.library.persistence.util.ConfigUtil
import io.vertx.core.json.JsonObject
import io.vertx.scala.core.Vertx
import io.vertx.scala.ext.mongo.MongoClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

private[persistence] object MongoConnector {

  private val mongoHost = ConfigUtil.getFromDB[String]("mongo.host").get
  private val mongoPort = ConfigUtil.getFromDB[Int]("mongo.port").get
  private val mongoDB = ConfigUtil.getFromDB[String]("mongo.db").get
  private val mongoUsername = ConfigUtil.getFromDB[String]("mongo.username").get
  private val mongoPassword = ConfigUtil.getFromDB[String]("mongo.password").get
  private val mongoWaitQueueMultiple = ConfigUtil.getFromDB[Int]("mongo.waitQueueMultiple").get
  private val mongoMaxPoolSize = ConfigUtil.getFromDB[Int]("mongo.maxPoolSize").get

  /**
   * Connection and pool settings go to the client in a single JsonObject; waitQueueMultiple and
   * maxPoolSize are passed on exactly as read.
   */
  private val mongoConfig =
    new JsonObject().put("host", mongoHost)
      .put("port", mongoPort)
      .put("db_name", mongoDB)
      .put("username", mongoUsername)
      .put("password", mongoPassword)
      .put("waitQueueMultiple", mongoWaitQueueMultiple)
      .put("maxPoolSize", mongoMaxPoolSize)

  /**
   * Created once, when the object initializes, on its own Vert.x instance; every caller shares
   * this one client.
   */
  val connection: MongoClient = MongoClient.createShared(Vertx.vertx(), mongoConfig)

  def isConnected: Boolean = {
    Try {
      // Waits at most one second; a timeout or a failed ping throws inside the Try and is reported as false.
      Await.result(this.connection.runCommandFuture("ping", new JsonObject().put("ping", 1)), 1 second)
    }
    match {
      case Success(v) =>  true
      case Failure(e) => false
    }
  }
}
