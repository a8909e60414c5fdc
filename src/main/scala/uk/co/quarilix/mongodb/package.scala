package uk.co.quarilix

import java.time.Instant

import reactivemongo.bson.{BSONDateTime, BSONHandler}

package object mongodb {

  /**
   * Instants are stored as BSON dates, to the millisecond.
   */
  implicit val instantHandler: BSONHandler[BSONDateTime, Instant] =
    BSONHandler[BSONDateTime, Instant](date => Instant.ofEpochMilli(date.value), instant => BSONDateTime(instant.toEpochMilli))
}
