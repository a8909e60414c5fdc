package uk.co.quarilix.push

import java.time.Clock

import scala.concurrent.duration._

import uk.co.quarilix.mongodb.DatabaseProvider
import uk.co.quarilix.psm.PlaySilhouetteMongoComponents

trait PushComponents extends PlaySilhouetteMongoComponents {

  val databaseProvider: DatabaseProvider
  def clock: Clock

  /**
    * The duration to wait after a push notification is received to push it to any web push end points. This
    * prevents many redundant pushes.
    */
  lazy val notificationPushThrottleDuration: FiniteDuration = 10.seconds

  /**
   * Lazy, so the abstract databaseProvider and clock are only read once the whole cake has been
   * initialised.
   */
  lazy val pushEndpointDao: PushEndpointDao = new MongoDbPushEndpointDao(databaseProvider, clock)

  /**
   * The service and its public key come from one read of the "push" configuration. Touching either
   * value builds the service.
   */
  lazy val (browserPushService: BrowserPushService, browserPushPublicKey: String) = {
    // A missing or malformed "push" section fails here, on first access rather than at startup.
    val browserPushConfiguration: BrowserPushConfiguration = configuration.get[BrowserPushConfiguration]("push")
    val httpPostAdapter: HttpPostAdapter = new WsClientHttpPostAdapter(wsClient)
    val browserPushServiceImpl: BrowserPushServiceImpl =
      new BrowserPushServiceImpl(browserPushConfiguration, pushEndpointDao, httpPostAdapter, notificationPushThrottleDuration)
    (browserPushServiceImpl, browserPushConfiguration.publicKey)
  }

  lazy val pushController: PushController =
    new PushController(browserPushService, silhouette, authorization, controllerComponents)

}
