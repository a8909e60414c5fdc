package uk.co.quarilix.mongodb

import java.time.Clock

import reactivemongo.api.Cursor
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.api.commands.WriteResult
import reactivemongo.bson.{BSONDocument, BSONDocumentHandler}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Stores T documents in one collection, keyed by their ID.
 */
abstract class MongoDbDao[T](val databaseProvider: DatabaseProvider, val clock: Clock, collectionName: String)(
    implicit ec: ExecutionContext, isPersistable: IsPersistable[T], handler: BSONDocumentHandler[T]) {

  /**
   * "field" === value is the query that matches documents whose field has that value.
   */
  implicit class Field(name: String) {
    def ===(value: String): BSONDocument = BSONDocument(name -> value)
  }

  private def collection: Future[BSONCollection] = databaseProvider.database.map(_.collection[BSONCollection](collectionName))

  /**
   * A new document gets an ID and a dateCreated; lastUpdated is set on every store. The document with the same ID
   * is replaced.
   */
  def store(t: T): Future[T] = {
    val now = clock.instant()
    val id = isPersistable.id(t).getOrElse(ID.generate())
    val dateCreated = isPersistable.dateCreated(t).getOrElse(now)
    val stored = isPersistable.withLastUpdated(now)(isPersistable.withDateCreated(dateCreated)(isPersistable.withId(id)(t)))
    collection.flatMap(_.update(ordered = false).one(BSONDocument("_id" -> id), stored, upsert = true)).map(_ => stored)
  }

  def findAll(): Future[Seq[T]] = findWhere(BSONDocument.empty)

  def findWhere(query: BSONDocument): Future[Seq[T]] =
    collection.flatMap(_.find(query, Option.empty[BSONDocument]).cursor[T]().collect[Seq](-1, Cursor.FailOnError[Seq[T]]()))

  /**
   * Deletes every document that matches the query.
   */
  def remove(query: BSONDocument): Future[WriteResult] = collection.flatMap(_.delete(ordered = false).one(query))
}
