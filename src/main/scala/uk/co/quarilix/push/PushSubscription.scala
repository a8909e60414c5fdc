/*
 * Represents a web push subscription as a flat record, while its BSON and JSON forms use a nested
 * layout. In that layout the two keys sit under a keys object and the optional user fields under a
 * user object. Both codecs go through the private Subscription_ types, using unapply to nest
 * before writing and apply to flatten after reading, so stored and JSON documents share one shape.
 */
package uk.co.quarilix.push

import java.time.Instant

import play.api.libs.json.{Json, OFormat}
import reactivemongo.bson._
import uk.co.quarilix.mongodb.{ID, IsPersistable, instantHandler}

case class PushSubscription(_id: Option[ID], endpoint: String, p256dh: String, auth: String, user: Option[String], userAgent: Option[String], lastUpdated: Option[Instant], dateCreated: Option[Instant])

private[push] case class Keys_(p256dh: String, auth: String)
private[push] case class User_(user: Option[String], userAgent: Option[String])
/**
 * Nested mirror of PushSubscription that the macro-generated codecs see as the document layout.
 */
private[push] case class Subscription_(_id: Option[ID], endpoint: String, user: Option[User_], keys: Keys_, lastUpdated: Option[Instant], dateCreated: Option[Instant])

object PushSubscription {

  /**
   * Getter and setter pairs for the id, creation time and update time; each setter wraps the value
   * in Some through copy.
   */
  implicit val pushSubscriptionIsPersistable: IsPersistable[PushSubscription] =
    IsPersistable[PushSubscription](
      _._id,
      id => _.copy(_id = Some(id)),
      _.dateCreated,
      instant => _.copy(dateCreated = Some(instant)),
      _.lastUpdated,
      instant => _.copy(lastUpdated = Some(instant))
    )

  private def apply(subscription: Subscription_): PushSubscription =
    PushSubscription(subscription._id, subscription.endpoint,
      subscription.keys.p256dh, subscription.keys.auth,
      subscription.user.flatMap(_.user), subscription.user.flatMap(_.userAgent),
      subscription.lastUpdated, subscription.dateCreated
    )

  private def unapply(pushSubscription: PushSubscription): Subscription_ =
    // When both are None the user object is left out entirely; user Some("a") with no agent gives
    // User_(Some("a"), None).
    Subscription_(pushSubscription._id, pushSubscription.endpoint, (pushSubscription.user, pushSubscription.userAgent) match {
      case (None, None) => None
      case (mu, mua) => Some(User_(mu, mua))
    }, Keys_(pushSubscription.p256dh, pushSubscription.auth), pushSubscription.lastUpdated, pushSubscription.dateCreated)

  implicit val pushSubscriptionHandler : BSONDocumentHandler[PushSubscription] = {
    // These local implicits must come before the Subscription_ macro, which looks up Keys_ and
    // User_ handlers in scope.
    implicit val keysHandler: BSONDocumentHandler[Keys_] = Macros.handler[Keys_]
    implicit val userHandler: BSONDocumentHandler[User_] = Macros.handler[User_]
    implicit val subscriptionHandler: BSONDocumentHandler[Subscription_] = Macros.handler[Subscription_]
    BSONDocumentHandler[PushSubscription](
      bson => PushSubscription(subscriptionHandler.read(bson)),
      pushSubscription => subscriptionHandler.write(PushSubscription.unapply(pushSubscription))
    )
  }

  implicit val pushSubscriptionFormat: OFormat[PushSubscription] = {
    implicit val keysFormat: OFormat[Keys_] = Json.format[Keys_]
    implicit val userFormat: OFormat[User_] = Json.format[User_]
    implicit val subscriptionFormat: OFormat[Subscription_] = Json.format[Subscription_]
    new OFormat[PushSubscription] {
      def writes(pushSubscription: PushSubscription) = subscriptionFormat.writes(unapply(pushSubscription))
      // A failed nested read stays a JsError; apply runs only on success.
      def reads(json: play.api.libs.json.JsValue) = subscriptionFormat.reads(json).map(apply)
    }
  }
}
