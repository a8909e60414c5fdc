/*
 * Asynchronous storage of push subscriptions, removed by endpoint and listed in full or per user.
 */
package uk.co.quarilix.push

import scala.concurrent.Future

trait PushEndpointDao {

  def remove(endpoint: String): Future[Unit]
  def upsert(pushSubscription: PushSubscription): Future[Unit]
  def all(): Future[Seq[PushSubscription]]
  def find(user: String): Future[Seq[PushSubscription]]
}
