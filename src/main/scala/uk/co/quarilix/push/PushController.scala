/*
 * Serves two Ajax endpoints, each wrapped in silhouette's SecuredAjaxAction with the given
 * authorization. One registers a browser push subscription under the signed-in user. The other
 * returns the public key that browsers need in order to subscribe.
 */
package uk.co.quarilix.push

import scala.concurrent.{ExecutionContext, Future}

import play.api.libs.json._
import play.api.mvc._
import uk.co.quarilix.psm.{Silhouette, SilhouetteAuthorization}

class PushController(val browserPushService: BrowserPushService,
                     val silhouette: Silhouette,
                     val authorization: SilhouetteAuthorization,
                     override val controllerComponents: ControllerComponents)(implicit val ec: ExecutionContext)
    extends AbstractController(controllerComponents) {

  /**
   * tolerantJson parses the body as JSON whatever its Content-Type header says.
   */
  def subscribe: Action[JsValue] = silhouette.SecuredAjaxAction(authorization).async(parse.tolerantJson) { implicit request =>
    import PushSubscription._

    request.body.validate[PushSubscription] match {
      case JsSuccess(pushSubscription, _) =>
        // Any user in the body is overwritten with the signed-in identity's email, so a
        // subscription is always stored against the caller.
        val pushSubscriptionWithUser: PushSubscription = pushSubscription.copy(user = request.identity.email)
        browserPushService.subscribe(pushSubscriptionWithUser).map(_ => Created(""))
      // Every validation failure gets this same message, not only a missing endpoint.
      case _: JsError => Future.successful(BadRequest(Json.obj("error" -> "endpoint property is required")))
    }
  }

  def publicKey: Action[AnyContent] = silhouette.SecuredAjaxAction(authorization) { implicit request =>
    Ok(Json.obj("publicKey" -> browserPushService.publicKey))
  }
}
