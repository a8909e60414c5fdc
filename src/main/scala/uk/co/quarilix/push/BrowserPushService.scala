/*
 * Contract for browser push: exposes the public key, stores subscriptions, and sends JSON bodies
 * to everyone or one user.
 */
package uk.co.quarilix.push

import play.api.libs.json.Writes

import scala.concurrent.Future

trait BrowserPushService {

  def publicKey(): String

  def subscribe(pushSubscription: PushSubscription): Future[Unit]

  def notifyAll[W](body: W)(implicit writes: Writes[W]): Future[Unit]

  def notify[W](user: String, body: W)(implicit writes: Writes[W]): Future[Unit]
}
