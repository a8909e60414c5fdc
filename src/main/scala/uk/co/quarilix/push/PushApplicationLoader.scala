/*
 * Starts the push back end: the loader configures logging for the environment, then builds
 * PushApplicationComponents, which connects to the MongoDB named by mongodb.uri, supplies a UTC
 * clock and routes four push paths, with send and sendSeq served by DevelopmentPushController.
 */
package uk.co.quarilix.push

import java.time.Clock

import play.api.{ApplicationLoader, BuiltInComponentsFromContext, LoggerConfigurator}
import play.api.libs.json.JsValue
import play.api.routing.Router
import play.api.routing.sird._
import uk.co.quarilix.mongodb.DatabaseProvider

class PushApplicationLoader extends ApplicationLoader {

  override def load(context: ApplicationLoader.Context) = {
    LoggerConfigurator(context.environment.classLoader).foreach(_.configure(context.environment))
    new PushApplicationComponents(context).application
  }
}

class PushApplicationComponents(context: ApplicationLoader.Context)
    extends BuiltInComponentsFromContext(context) with PushComponents {

  /**
   * A val, so the URI is parsed and the connection opened once, when the components are built; a
   * missing or malformed mongodb.uri makes startup fail.
   */
  override val databaseProvider: DatabaseProvider = new DatabaseProvider(configuration.get[String]("mongodb.uri"))

  override def clock: Clock = Clock.systemUTC()

  lazy val developmentPushController = new DevelopmentPushController[JsValue](browserPushService, controllerComponents)

  /**
   * No filters: the push routes take JSON of any Content-Type from signed-in sessions, which CSRF would refuse.
   */
  override def httpFilters = Nil

  override lazy val router: Router = Router.from {
    case GET(p"/push/publicKey") => pushController.publicKey
    case POST(p"/push/subscribe") => pushController.subscribe
    case POST(p"/push/send") => developmentPushController.send()
    case POST(p"/push/sendSeq") => developmentPushController.sendSeq()
  }
}
