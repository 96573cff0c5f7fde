/*
 * Two exception types for persistence failures; both default to an empty message and a null cause,
 * passed unchanged to Exception.
 */
package br.com.bb.backend.library.persistence.model

private[persistence] final case class ConnectionException(private val message: String = "", private val cause: Throwable = None.orNull) extends Exception(message, cause)

private[persistence] final case class InsertException(private val message: String = "", private val cause: Throwable = None.orNull) extends Exception(message, cause)
