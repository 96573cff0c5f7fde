/*
 * Wraps the shared MongoConnector connection in asynchronous find, count, save, update and remove
 * calls, and turns each result or error into a response case class with an ack flag and an
 * optional message instead of failing the Future. Queries arrive as JSON text written with single
 * quotes. Each method turns those into double quotes and parses the text before calling Mongo, so
 * a parse error gives ack = false without reaching the database. Typed documents pass through the
 * fromJSON and toJSON helpers. The companion object hands out one instance, created only while the
 * connector reports a connection.
 */
package br.com.bb.backend.library.persistence.client

import br.com.bb.backend.library.persistence.connector.MongoConnector
import br.com.bb.backend.library.persistence.model._
import br.com.bb.backend.library.persistence.util.MongoUtil._
import br.com.bb.backend.library.persistence.util.SerializationUtil._
import com.sksamuel.avro4s.{FromRecord, SchemaFor, ToRecord}
import com.typesafe.scalalogging.LazyLogging
import io.vertx.core.json.JsonObject
import io.vertx.lang.scala.json.Json
import io.vertx.scala.ext.mongo.UpdateOptions

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Holds no state of its own; every method reads MongoConnector.connection at call time.
 */
class HorusMongoClient extends LazyLogging {

  /** Realiza uma busca por id do registro. */
  def findByID[T: SchemaFor : FromRecord](collection: String, id: String, limit: Option[Int], sort: Option[MongoSort], fields: Option[List[String]]):
  Future[FindOneResponse[T]] = {

    MongoConnector.connection.findWithOptionsFuture(collection, new JsonObject().put("_id", id), getFindOptions(limit, sort, fields)) map { data =>
      // An empty result is still a success (ack true, no value), so callers tell "not found" from
      // an error by ack, not by the Option.
      if(data.nonEmpty) {
        fromJSON[T](data.head.encode().getBytes()) match {
          case Success(obj) => FindOneResponse[T](ack = true, Some(obj), None)
          case Failure(error) => FindOneResponse[T](ack = false, None, Some(error.getMessage))
        }
      } else FindOneResponse[T](ack = true, None, None)
    } recover {
      // Catches driver errors and also anything thrown inside the map above.
      case x: Throwable => FindOneResponse[T](ack = false, None, Some(x.getMessage))
    }
  }

  /** Realiza uma atualização de um ou mais registros baseado na query e update informados. */
  def updateByJsonQuery(collection: String, queryJsonSingleQuote: String, updateJsonSingleQuote: String):
  Future[UpdateResponse] = {

    // Every single quote is replaced, so a value cannot contain a literal apostrophe: {'n':'a'b'}
    // becomes invalid JSON and ends in the Failure branch.
    Try(Json.fromObjectString(queryJsonSingleQuote.replaceAll("'", "\""))) match {

      case Success(queryJson) =>
        Try(Json.fromObjectString(updateJsonSingleQuote.replaceAll("'", "\""))) match {

          case Success(updateJson) =>
            // Wrapping in $set changes only the listed fields, and setMulti(true) applies the
            // change to every matching document, not just the first.
            MongoConnector.connection.updateWithOptionsFuture(collection, queryJson, new JsonObject().put("$set", updateJson), UpdateOptions().setMulti(true)) map { _ =>
              UpdateResponse(ack = true, None)
            } recover {
              case x: Throwable => UpdateResponse(ack = false, Some(x.getMessage))
            }

          // The query parsed but the update did not, so nothing is sent to Mongo.
          case Failure(error) => Future(UpdateResponse(ack = false, Some(error.getMessage)))
        }
      case Failure(error) => Future(UpdateResponse(ack = false, Some(error.getMessage)))
    }
  }

  /** Realiza uma busca de registros baseado na query informada. */
  def findByJsonQuery[T: SchemaFor : FromRecord](collection: String, jsonSingleQuote: String, limit: Option[Int], sort: Option[MongoSort], fields: Option[List[String]]):
  Future[FindResponse[T]] = {

    Try(Json.fromObjectString(jsonSingleQuote.replaceAll("'", "\""))) match {
      case Success(query) =>
        MongoConnector.connection.findWithOptionsFuture(collection, query, getFindOptions(limit, sort, fields)) map { data =>
          // Calling .get inside the Try means a single undecodable document fails the whole list,
          // so the result is all or nothing.
          Try(data.map(item => fromJSON[T](item.encode().getBytes()).get).toList) match {
            case Success(list) => FindResponse[T](ack = true, Some(list), message = None)
            case Failure(error) => FindResponse[T](ack = false, None, message = Some(error.getMessage))
          }

        } recover {
          case x: Throwable => FindResponse[T](ack = false, None, Some(x.getMessage))
        }

      case Failure(error) => Future(FindResponse[T](ack = false, None, Some(error.getMessage)))
    }
  }

  /** Realiza uma contagem de registros baseado na query informada. */
  def countByJsonQuery(collection: String, jsonSingleQuote: String): Future[CountResponse] = {

    Try(Json.fromObjectString(jsonSingleQuote.replaceAll("'", "\""))) match {
      case Success(query) =>
        // The count covers every document matching the query; no limit applies.
        MongoConnector.connection.countFuture(collection, query) map { quantity =>
          CountResponse(ack = true, Some(quantity), None)
        } recover {
          case x: Throwable => CountResponse(ack = false, None, Some(x.getMessage))
        }

      case Failure(error) => Future(CountResponse(ack = false, None, Some(error.getMessage)))
    }
  }

  /** Insere um registro sendo ele novo ou já existente. */
  def insertOrUpdate[T: SchemaFor : ToRecord](collection: String, data: T): Future[InsertResponse] = {

    toJSON(data) match {
      case Success(json) =>
        // Vert.x save inserts when the JSON has no _id and otherwise replaces the document with
        // that _id.
        MongoConnector.connection.saveFuture(collection, Json.fromObjectString(json)) map { id =>
          InsertResponse(ack = true, Some(id), None)
        } recover {
          case x: Throwable => InsertResponse(ack = false, None, Some(x.getMessage))
        }
      case Failure(error) => Future(InsertResponse(ack = false, None, Some(error.getMessage)))
    }
  }

  /** Remove um registro de acordo com o id informado. */
  def hardRemoveByID(collection: String, id: String): Future[RemoveResponse] = {

    MongoConnector.connection.removeDocumentFuture(collection, new JsonObject().put("_id", id)) map { removed =>
      // The message is a JSON string such as {"removed_count":0}. A missing id still gives ack
      // true with a count of 0.
      RemoveResponse(ack = true, Some(new JsonObject().put("removed_count", removed.asJava.getRemovedCount).encode))
    } recover {
      case x: Throwable => RemoveResponse(ack = false, Some(x.getMessage))
    }
  }

  /** Remove um ou vários registros de acordo com a query informada. */
  def hardRemoveByJsonQuery(collection: String, jsonSingleQuote: String): Future[RemoveResponse] = {

    Try(Json.fromObjectString(jsonSingleQuote.replaceAll("'", "\""))) match {
      case Success(query) =>
        MongoConnector.connection.removeDocumentsFuture(collection, query) map { removed =>
          // Same shape as hardRemoveByID, but the count can exceed 1 because every match is
          // removed.
          RemoveResponse(ack = true, Some(new JsonObject().put("removed_count", removed.asJava.getRemovedCount).encode))
        } recover {
          case x: Throwable => RemoveResponse(ack = false, Some(x.getMessage))
        }

      case Failure(error) => Future(RemoveResponse(ack = false, Some(error.getMessage)))
    }
  }

  /** Remove TODOS os registros de uma collection. */
  def hardRemoveAll(collection: String): Future[RemoveResponse] = {
    // Matches every document whose _id is not the string "1", so a document with that exact _id
    // stays in the collection.
    val json = "{ '_id': { '$not': { '$eq': '1' } } }"

    MongoConnector.connection.removeDocumentsFuture(collection, Json.fromObjectString(json.replaceAll("'", "\""))) map { removed =>
      RemoveResponse(ack = true, Some(new JsonObject().put("removed_count", removed.asJava.getRemovedCount).encode))
    } recover {
      case x: Throwable => RemoveResponse(ack = false, Some(x.getMessage))
    }
  }

}

object HorusMongoClient {
  /**
   * Stays null until the first successful start, then keeps that client for later calls.
   */
  private var instance:HorusMongoClient = _

  /**
   * The connection is checked on every call, even after the instance exists. If it was lost, the
   * call returns Failure while keeping the instance, and a later call succeeds again once the
   * connector reconnects.
   */
  def start(): Try[HorusMongoClient] = {
    if(instance != null) {
      if(MongoConnector.isConnected) Success(instance) else Failure(ConnectionException(s"[${this.getClass.getSimpleName}] -> The mongoDB is not connected."))
    } else {
      if(MongoConnector.isConnected) {
        instance = new HorusMongoClient
        Success(instance)
      } else Failure(ConnectionException(s"[${this.getClass.getSimpleName}] -> The mongoDB is not connected."))
    }
  }
}
