package uk.co.quarilix.mongodb

import java.time.Instant

/**
 * How MongoDbDao reads and sets the id and the dates of a T.
 */
case class IsPersistable[T](id: T => Option[ID],
                            withId: ID => T => T,
                            dateCreated: T => Option[Instant],
                            withDateCreated: Instant => T => T,
                            lastUpdated: T => Option[Instant],
                            withLastUpdated: Instant => T => T)
