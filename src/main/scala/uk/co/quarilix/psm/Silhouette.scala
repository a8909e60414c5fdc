package uk.co.quarilix.psm

import play.api.libs.json.Json
import play.api.mvc._
import play.api.mvc.Results.{Forbidden, Unauthorized}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The signed-in user: the email held in Play's signed session.
 */
case class Identity(email: Option[String])

class SecuredRequest[A](val identity: Identity, request: Request[A]) extends WrappedRequest[A](request)

/**
 * Decides whether a signed-in identity may make a request.
 */
trait SilhouetteAuthorization {
  def isAuthorized[A](identity: Identity, request: Request[A]): Boolean
}

class Silhouette(defaultParser: BodyParser[AnyContent])(implicit ec: ExecutionContext) {

  /**
   * Answers 401 JSON without a signed-in user and 403 JSON when the authorization refuses the identity.
   */
  def SecuredAjaxAction(authorization: SilhouetteAuthorization): ActionBuilder[SecuredRequest, AnyContent] =
    new ActionBuilder[SecuredRequest, AnyContent] {
      override def parser: BodyParser[AnyContent] = defaultParser

      override protected def executionContext: ExecutionContext = ec

      override def invokeBlock[A](request: Request[A], block: SecuredRequest[A] => Future[Result]): Future[Result] =
        request.session.get(Silhouette.EmailKey).map(email => Identity(Some(email))) match {
          case None => Future.successful(Unauthorized(Json.obj("error" -> "not signed in")))
          case Some(identity) if !authorization.isAuthorized(identity, request) =>
            Future.successful(Forbidden(Json.obj("error" -> "not authorized")))
          case Some(identity) => block(new SecuredRequest(identity, request))
        }
    }
}

object Silhouette {
  val EmailKey = "email"
}
