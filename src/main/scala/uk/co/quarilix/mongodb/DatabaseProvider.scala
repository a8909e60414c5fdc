package uk.co.quarilix.mongodb

import reactivemongo.api.{DefaultDB, MongoConnection, MongoDriver}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The connection to the MongoDB of a mongodb:// URI; database is the one the URI names.
 */
class DatabaseProvider(uri: String)(implicit ec: ExecutionContext) {

  private val parsedUri = MongoConnection.parseURI(uri).get

  private val connection = MongoDriver().connection(parsedUri, strictUri = true).get

  def database: Future[DefaultDB] = connection.database(parsedUri.db.get)
}
