/*
 * Result values for persistence operations, each pairing an ack flag with an optional payload and
 * an optional message, visible only inside the persistence package.
 */
package br.com.bb.backend.library.persistence.model

private[persistence] trait MongoResponse extends Serializable

private[persistence] case class InsertResponse(ack: Boolean, id: Option[String], message: Option[String]) extends MongoResponse

private[persistence] case class RemoveResponse(ack: Boolean, message: Option[String]) extends MongoResponse

private[persistence] case class FindOneResponse[T](ack: Boolean, obj: Option[T], message: Option[String]) extends MongoResponse

/**
 * Has the same fields as FindOneResponse, so the two differ only by type.
 */
private[persistence] case class QueryResponse[T](ack: Boolean, obj: Option[T], message: Option[String]) extends MongoResponse

/**
 * Because items is an Option, None and Some(Nil) are distinct results.
 */
private[persistence] case class FindResponse[T](ack: Boolean, items: Option[List[T]], message: Option[String]) extends MongoResponse

private[persistence] case class UpdateResponse(ack: Boolean, message: Option[String]) extends MongoResponse

private[persistence] case class CountResponse(ack: Boolean, total: Option[Long], message: Option[String]) extends MongoResponse
