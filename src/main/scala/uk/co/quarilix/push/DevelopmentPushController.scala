/*
 * Turns JSON request bodies into notifications broadcast to every subscription through
 * browserPushService.notifyAll. send takes one object and sendSeq an array; both go through
 * sendNotifications, which sends them in order and answers Created once all succeed.
 */
package uk.co.quarilix.push

import play.api.libs.json.{Reads, Writes}
import play.api.mvc.{AbstractController, ControllerComponents, Request, Result}

import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}

class DevelopmentPushController[N](
  val browserPushService: BrowserPushService,
  override val controllerComponents: ControllerComponents)(implicit val ec: ExecutionContext, val reads: Reads[N], val writes: Writes[N])
  extends AbstractController(controllerComponents) {

  def sendNotifications(ns: immutable.Seq[N])(implicit request: Request[_]): Future[Result] = {
    // Each notifyAll starts only after the previous one completes; a failure skips the rest and
    // fails the request.
    ns.foldLeft(Future.successful(Created("created"))) { case (eventuallyCreated, n) =>
      for {
        created <- eventuallyCreated
        _ <- browserPushService.notifyAll(n)
      } yield created
    }
  }

  /**
   * parse.json[N] rejects a body that does not read as N with a bad request before this action
   * runs.
   */
  def send() = Action.async(parse.json[N]) { implicit request: Request[N] =>
    sendNotifications(immutable.Seq(request.body))
  }

  def sendSeq() = Action.async(parse.json[immutable.Seq[N]]) { implicit request: Request[immutable.Seq[N]] =>
    sendNotifications(request.body)
  }
}
