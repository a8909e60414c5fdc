/*
 * Drives the push back end end to end: PushApplicationComponents is built over an in-memory
 * MongoDB server and an HTTP push receiver, both on free ports, and requests go through Play's
 * router with a signed session. Tests subscribe endpoints, trigger sends, then read what the
 * receiver recorded and what the DAO still holds. All tests share one app and database, so each
 * test that subscribes uses paths no other test uses, keeping the counts apart.
 */
package uk.co.quarilix.push

import java.net.ConnectException

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration._

import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.scalatest.BeforeAndAfterAll
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{Seconds, Span}
import org.scalatest.wordspec.AnyWordSpec
import play.api.{ApplicationLoader, Environment}
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._
import uk.co.quarilix.psm.Silhouette
import uk.co.quarilix.stubs.{MongoDbStandIn, PushServiceStandIn}

class PushJobsSpec extends AnyWordSpec with Matchers with BeforeAndAfterAll with Eventually {

  /**
   * Eventually retries for up to 10 seconds, because endpoint removal may finish after the send
   * has answered.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(Span(10, Seconds))

  val mongo = MongoDbStandIn.start(0)
  val pushService = new PushServiceStandIn(0)
  val throttle: FiniteDuration = 300.millis
  val components = new PushApplicationComponents(ApplicationLoader.Context.create(Environment.simple(),
    Map("mongodb.uri" -> s"mongodb://localhost:${mongo.getLocalAddress.getPort}/push"))) {
    // A shorter throttle keeps the Notify test quick while still letting it check that two pushes
    // to one endpoint arrive at least 300 ms apart.
    override lazy val notificationPushThrottleDuration: FiniteDuration = throttle
  }
  val app = components.application

  override def afterAll(): Unit = {
    await(components.applicationLifecycle.stop())
    pushService.stop()
    mongo.shutdownNow()
  }

  def call(method: String, path: String, body: JsValue = Json.obj(), user: Option[String] = Some("alice@example.com")): Future[Result] =
    // With user = None no session entry is set, which the secured routes answer with 401;
    // route(...).get throws if no route matches.
    route(app, FakeRequest(method, path).withSession(user.map(Silhouette.EmailKey -> _).toSeq: _*).withJsonBody(body)).get

  def subscription(path: String, host: String = pushService.endpoint("")): JsObject = Json.obj("endpoint" -> (host + path),
    "keys" -> Json.obj("p256dh" -> "BA9a5GMk5SfEvo6n9PRL7ntWL4NUKxhFurN3ynMh9anqCFYqfALBLU2dJfk_rpruJQhP_QNdzfMMVo2lb-xEIjc",
      "auth" -> "ZfBUODU0-1GOfJ4Mj4CsrQ"))

  def subscribe(path: String, user: String, host: String = pushService.endpoint("")): Unit =
    status(call(POST, "/push/subscribe", subscription(path, host), Some(user))) shouldBe CREATED

  /**
   * Entries are (path, body size, arrival nanoTime), kept in arrival order.
   */
  def received(path: String): Seq[(String, Int, Long)] = pushService.received.asScala.toList.filter(_._1 == path)

  def endpoints(): Seq[String] = await(components.pushEndpointDao.all()).map(_.endpoint)

  "The public key" should {
    "be refused without a signed-in user and be the configured key with one" in {
      status(call(GET, "/push/publicKey", user = None)) shouldBe UNAUTHORIZED
      (contentAsJson(call(GET, "/push/publicKey")) \ "publicKey").as[String] shouldBe
        components.configuration.get[String]("push.keys.public")
    }
  }

  "Subscribe" should {
    "store the subscription under the signed-in user, whatever user the body names" in {
      // The body also names another user; the endpoint must be stored under the session's email
      // and nothing under the named one.
      val body = subscription("/alice") + ("user" -> Json.obj("user" -> "mallory@example.com"))
      status(call(POST, "/push/subscribe", body)) shouldBe CREATED
      await(components.pushEndpointDao.find("alice@example.com")).map(_.endpoint) should contain(pushService.endpoint("/alice"))
      await(components.pushEndpointDao.find("mallory@example.com")) shouldBe empty
    }
    "answer 400 for a body without an endpoint" in {
      val result = call(POST, "/push/subscribe", Json.obj("keys" -> Json.obj("p256dh" -> "key", "auth" -> "auth")))
      status(result) shouldBe BAD_REQUEST
      contentAsJson(result) shouldBe Json.obj("error" -> "endpoint property is required")
    }
  }

  "Send" should {
    "post to every subscriber, and remove every subscription of an endpoint that answers 410" in {
      subscribe("/send", "bob@example.com")
      subscribe("/gone", "bob@example.com")
      subscribe("/gone", "carol@example.com")
      // After this DELETE the receiver answers 410 to every later post to /gone.
      await(components.wsClient.url(pushService.endpoint("/gone")).delete())
      status(call(POST, "/push/send", Json.obj("title" -> "first"))) shouldBe CREATED
      received("/send") should have size 1
      // Both subscriptions of /gone are posted to once and get 410 before removal, so two
      // arrivals; once they are removed, the second send adds none there.
      received("/gone") should have size 2
      eventually(endpoints() should not contain pushService.endpoint("/gone"))
      status(call(POST, "/push/send", Json.obj("title" -> "second"))) shouldBe CREATED
      received("/send") should have size 2
      received("/gone") should have size 2
    }
    "fail and remove an endpoint whose post fails" in {
      // Port 1 on localhost refuses the connection, so the send fails with ConnectException, which
      // await rethrows.
      subscribe("/unreachable", "bob@example.com", "http://localhost:1")
      a[ConnectException] should be thrownBy await(call(POST, "/push/send", Json.obj("title" -> "third")))
      eventually(endpoints() should not contain "http://localhost:1/unreachable")
    }
  }

  "SendSeq" should {
    "send every item, in order" in {
      subscribe("/seq", "dave@example.com")
      // The second item has a longer payload, so its body is larger; sizes recorded in ascending
      // order mean the items arrived in the order sent.
      status(call(POST, "/push/sendSeq", Json.arr(Json.obj("n" -> "1"), Json.obj("n" -> "22222222")))) shouldBe CREATED
      received("/seq") should have size 2
      received("/seq").map(_._2) shouldBe received("/seq").map(_._2).sorted
    }
  }

  "Notify" should {
    "push only to that user's endpoints, two pushes to one endpoint spaced by the throttle" in {
      subscribe("/erin", "erin@example.com")
      subscribe("/frank", "frank@example.com")
      val service = components.browserPushService
      // Both notifies start at once, and received is read only after both have completed.
      await(Future.sequence(Seq(service.notify("erin@example.com", "one"), service.notify("erin@example.com", "two"))))
      received("/frank") shouldBe empty
      // The pattern needs exactly two arrivals at /erin, and the gap between their nanoTime stamps
      // must reach the 300 ms throttle.
      val Seq(first, second) = received("/erin").map(_._3)
      (second - first).nanos should be >= throttle
    }
  }

  "The post adapter" should {
    "refuse a post whose entity is not a ByteArrayEntity" in {
      val post = new HttpPost(pushService.endpoint("/adapter"))
      post.setEntity(new StringEntity("text"))
      an[IllegalStateException] should be thrownBy new WsClientHttpPostAdapter(components.wsClient).post(post)
    }
  }
}
