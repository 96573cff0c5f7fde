/*
 * Pairs a document field name with an integer sort direction.
 */
package br.com.bb.backend.library.persistence.model

case class MongoSort(field: String, direction: Int)
