/*
 * Builds Vert.x Mongo FindOptions from optional query settings. It sets only the limit, sort and
 * field projection that are present.
 */
package br.com.bb.backend.library.persistence.util

import br.com.bb.backend.library.persistence.model.MongoSort
import io.vertx.core.json.JsonObject
import io.vertx.scala.ext.mongo.FindOptions

private[persistence] object MongoUtil {

  def getFindOptions(limit: Option[Int], sort: Option[MongoSort], fields: Option[List[String]]): FindOptions = {
    val options = FindOptions()

    if (limit.isDefined)
      options.setLimit(limit.get)

    if (sort.isDefined)
      // A positive direction sorts ascending (1); zero or a negative value sorts descending (-1).
      options.setSort(new JsonObject().put(sort.get.field, if (sort.get.direction > 0) 1 else -1))

    if (fields.isDefined && fields.get.nonEmpty){
      val _fields = new JsonObject()
      fields.get.foreach(field =>{
        _fields.put(field, true)
      })
      options.setFields(_fields)
    }
    options
  }
}
