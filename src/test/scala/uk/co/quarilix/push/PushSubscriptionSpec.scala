/*
 * Checks PushSubscription's two encodings and its storage: JSON and BSON both nest the keys under
 * keys and the user fields under user, leave out user when both are None, and read back to an
 * equal value; storing through MongoDbPushEndpointDao on an in-memory server assigns an id and
 * dates.
 */
package uk.co.quarilix.push

import java.time.{Clock, Instant, ZoneOffset}

import scala.concurrent.ExecutionContext.Implicits.global

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import play.api.libs.json.{JsObject, Json}
import play.api.test.Helpers.{await, defaultAwaitTimeout}
import reactivemongo.bson.BSONDocument
import uk.co.quarilix.mongodb.{DatabaseProvider, ID}
import uk.co.quarilix.stubs.MongoDbStandIn

class PushSubscriptionSpec extends AnyWordSpec with Matchers {

  val subscription = PushSubscription(Some(ID("id")), "https://push/1", "p256dh", "auth", Some("user"), Some("agent"),
    Some(Instant.ofEpochMilli(2000)), Some(Instant.ofEpochMilli(1000)))
  /**
   * Clearing both user and userAgent is the case where no user subdocument is written.
   */
  val anonymous = subscription.copy(user = None, userAgent = None)

  "A push subscription" should {
    "nest its keys, leave out a user subdocument with neither value, and keep every value in JSON" in {
      val json = Json.toJson(subscription)
      (json \ "keys" \ "p256dh").as[String] shouldBe "p256dh"
      (json \ "user" \ "userAgent").as[String] shouldBe "agent"
      (json \ "_id").as[String] shouldBe "id"
      Json.toJson(anonymous).as[JsObject].keys should not contain "user"
      json.as[PushSubscription] shouldBe subscription
    }
    "do the same in BSON" in {
      val bson = PushSubscription.pushSubscriptionHandler.write(subscription)
      bson.getAs[BSONDocument]("keys").flatMap(_.getAs[String]("auth")) shouldBe Some("auth")
      PushSubscription.pushSubscriptionHandler.write(anonymous).contains("user") shouldBe false
      PushSubscription.pushSubscriptionHandler.read(bson) shouldBe subscription
    }
  }

  "Storing" should {
    "give a new subscription an ID and dates, and replace it on a later store, keeping dateCreated" in {
      val mongo = MongoDbStandIn.start(0)
      val databaseProvider = new DatabaseProvider(s"mongodb://localhost:${mongo.getLocalAddress.getPort}/store")
      // Each dao gets a fixed clock, so the instants it writes are exactly the given millis.
      def dao(millis: Long) = new MongoDbPushEndpointDao(databaseProvider, Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC))
      // Without _id or dateCreated, store generates an ID and sets dateCreated and lastUpdated to
      // 5000 ms.
      val stored = await(dao(5000).store(anonymous.copy(_id = None, dateCreated = None)))
      stored._id should not be empty
      stored.dateCreated shouldBe Some(Instant.ofEpochMilli(5000))
      await(dao(6000).store(stored))
      // The second store at 6000 ms replaces the document by its _id: dateCreated stays 5000, only
      // lastUpdated becomes 6000, and all() finds a single document.
      await(dao(6000).all()) shouldBe Seq(stored.copy(lastUpdated = Some(Instant.ofEpochMilli(6000))))
      mongo.shutdownNow()
    }
  }
}
