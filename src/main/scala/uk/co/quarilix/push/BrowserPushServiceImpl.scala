/*
 * Sends browser push notifications to stored subscriptions. Each body is turned into a JSON string
 * once, then pushed to every matching subscription through push, which queues sends per endpoint
 * in throttlingMap so messages to one endpoint are spaced by throttleDuration. sendMessage builds
 * the POST with the webpush library and sends it through the HTTP adapter. A status of 400 or
 * more, or a failed post, calls remove, which drops the endpoint's queue and deletes the endpoint
 * from the DAO.
 */
package uk.co.quarilix.push

import java.security.Security
import java.util.concurrent.{ConcurrentHashMap, ConcurrentMap}

import akka.Done
import com.typesafe.scalalogging.StrictLogging
import nl.martijndwars.webpush.{Notification, PushService}
import org.bouncycastle.jce.provider.BouncyCastleProvider
import play.api.libs.json.{Json, Writes}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success}

class BrowserPushServiceImpl(
                                              pushConfiguration: BrowserPushConfiguration,
                                              pushEndpointDao: PushEndpointDao,
                                              httpPostAdapter: HttpPostAdapter,
                                              val throttleDuration: FiniteDuration)(implicit ec: ExecutionContext) extends BrowserPushService with StrictLogging {

  // Registers the BouncyCastle security provider at construction, before pushService is created
  // below.
  Security.addProvider(new BouncyCastleProvider)

  override val publicKey: String = pushConfiguration.publicKey

  val pushService = new PushService(publicKey, pushConfiguration.privateKey, pushConfiguration.domain)
  /**
   * Maps each endpoint to the future of its last queued send plus pause, and remove clears an
   * entry.
   */
  val throttlingMap: ConcurrentMap[String, Future[Done]] = new ConcurrentHashMap[String, Future[Done]]()

  override def subscribe(pushSubscription: PushSubscription): Future[Unit] = {
    pushEndpointDao.upsert(pushSubscription)
  }

  override def notifyAll[W](body: W)(implicit writes: Writes[W]): Future[Unit] = {
    pushNotifications(body, pushEndpointDao.all())
  }

  override def notify[W](user: String, body: W)(implicit writes: Writes[W]): Future[Unit] = {
    pushNotifications(body, pushEndpointDao.find(user))
  }

  def pushNotifications[W](body: W, eventualPushSubscriptions: Future[Seq[PushSubscription]])(implicit writes: Writes[W]): Future[Unit] = {
    val message = Json.stringify(writes.writes(body))
    eventualPushSubscriptions.flatMap { pushSubscriptions =>
      // Pushes to all subscriptions at once and finishes when every push does; any failed push
      // fails the result.
      Future.sequence(pushSubscriptions.map(push(_, message))).map(_ => {})
    }
  }

  def push(pushSubscription: PushSubscription, message: String): Future[_] = {
    def sleep(): Future[Done] = {
      // With a zero throttle no task is scheduled; otherwise Thread.sleep blocks a thread of ec.
      if (throttleDuration.toMillis == 0) {
        Future.successful(Done.done())
      }
      else {
        Future {
          Thread.sleep(throttleDuration.toMillis)
          Done.done()
        }
      }
    }
    // Each endpoint's messages are chained behind the previous one so that sends are spaced by the throttle duration.
    throttlingMap.compute(
      pushSubscription.endpoint,
      (_, maybeThrottle) => {
        // compute passes null when the endpoint has no queue yet, so the first message starts from
        // a completed future. With a one-second throttle, a second message waits for the first
        // send plus one second.
        val throttle: Future[Done] = Option(maybeThrottle).getOrElse(Future.successful(Done.done()))
        throttle.flatMap { _ =>
          // If the send fails, sleep is skipped and the stored future fails too.
          sendMessage(pushSubscription, message).flatMap { _ =>
            sleep()
          }
        }
      }
    )
  }

  def sendMessage(pushSubscription: PushSubscription, message: String): Future[_] = {
    val endpoint = pushSubscription.endpoint
    val notification = new Notification(endpoint, pushSubscription.p256dh, pushSubscription.auth, message)
    val post = pushService.preparePost(notification)
    // andThen runs logging and removal as side effects; the returned future keeps the post's own
    // result.
    httpPostAdapter.post(post).andThen {
      case Success((statusCode, phrase)) =>
        logger.info(s"""Received response ${statusCode}: "${phrase}" from endpoint ${endpoint} for message: "${message}" """)
        if (statusCode >= 400) {
          remove(pushSubscription, new IllegalStateException(s"""Received invalid status code ${statusCode} for message: "${message}" """))
        }
      case Failure(e) =>
        remove(pushSubscription, new IllegalStateException(s"""An exception occurred sending message: "${message}" """, e))
    }
  }

  def remove(pushSubscription: PushSubscription, t: Throwable): Future[Unit] = {
    // Absent optional fields are logged as "unknown".
    def orUnknown(builder: PushSubscription => Option[String]): String = builder(pushSubscription).getOrElse("unknown")
    logger.error(s"Sending message to user ${orUnknown(_.user)} at user agent ${orUnknown(_.userAgent)} failed", t)
    val endpoint = pushSubscription.endpoint
    // Dropping the queue means the next message to this endpoint starts a fresh queue.
    throttlingMap.remove(endpoint)
    pushEndpointDao.remove(endpoint)
  }

}
