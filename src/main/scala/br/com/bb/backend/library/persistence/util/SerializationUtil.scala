/*
 * Converts values to and from Avro's JSON encoding with avro4s, and returns any error as a
 * Failure.
 */
package br.com.bb.backend.library.persistence.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import com.sksamuel.avro4s.{AvroInputStream, AvroOutputStream, FromRecord, SchemaFor, ToRecord}

import scala.util.Try

private[persistence] object SerializationUtil {

  def toJSON[T : SchemaFor : ToRecord](payload: T): Try[String] = Try {
    val json = new ByteArrayOutputStream()
    val output = AvroOutputStream.json[T](json)
    output.write(payload)
    // Closing flushes the writer, so the buffer is read only after this to get the complete JSON.
    output.close()
    json.toString("UTF-8")
  }

  def fromJSON[P : SchemaFor : FromRecord](payload: Array[Byte]): Try[P] =
      AvroInputStream.json[P](new ByteArrayInputStream(payload)).singleEntity
}
