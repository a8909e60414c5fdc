/*
 * Stores push subscriptions in the "push-subscriptions" MongoDB collection through the inherited
 * MongoDbDao helpers. It adapts their results to the PushEndpointDao contract by dropping write
 * results and returning Unit.
 */
package uk.co.quarilix.push

import java.time.Clock

import scala.concurrent.{ExecutionContext, Future}

import uk.co.quarilix.mongodb.{DatabaseProvider, MongoDbDao, instantHandler}

class MongoDbPushEndpointDao(override val databaseProvider: DatabaseProvider, override val clock: Clock)(
    implicit ec: ExecutionContext
) extends MongoDbDao[PushSubscription](databaseProvider, clock, "push-subscriptions")
    with PushEndpointDao {

  override def upsert(pushSubscription: PushSubscription): Future[Unit] = store(pushSubscription).map(_ => ())

  override def all(): Future[Seq[PushSubscription]] = findAll()

  /**
   * Matches the nested "user.user" field, so every subscription stored for that user comes back,
   * possibly several.
   */
  override def find(user: String): Future[Seq[PushSubscription]] = findWhere("user.user" === user)

  override def remove(endpoint: String): Future[Unit] = super.remove("endpoint" === endpoint).map(_ => ())
}
