package uk.co.quarilix.mongodb

import play.api.libs.json.{Format, Json}
import reactivemongo.bson.{BSONHandler, BSONObjectID, BSONString}

/**
 * The _id of a stored document, written as a plain string in both BSON and JSON.
 */
case class ID(value: String) extends AnyVal

object ID {

  def generate(): ID = ID(BSONObjectID.generate().stringify)

  implicit val idHandler: BSONHandler[BSONString, ID] = BSONHandler[BSONString, ID](bson => ID(bson.value), id => BSONString(id.value))

  implicit val idFormat: Format[ID] = Json.valueFormat[ID]
}
