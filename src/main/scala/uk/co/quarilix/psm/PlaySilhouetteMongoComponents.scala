package uk.co.quarilix.psm

import play.api.BuiltInComponents
import play.api.libs.ws.ahc.AhcWSComponents
import play.api.mvc.{ControllerComponents, Request}

/**
 * Play's built-in components with the WS client and sign-in; every signed-in user is authorized.
 */
trait PlaySilhouetteMongoComponents extends BuiltInComponents with AhcWSComponents {

  def controllerComponents: ControllerComponents

  lazy val silhouette: Silhouette = new Silhouette(playBodyParsers.default)

  lazy val authorization: SilhouetteAuthorization = new SilhouetteAuthorization {
    override def isAuthorized[A](identity: Identity, request: Request[A]): Boolean = true
  }
}
