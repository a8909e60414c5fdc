/*
 * Checks that SecuredAjaxAction answers a signed-in session that the authorization refuses with
 * 403 JSON instead of running the block.
 */
package uk.co.quarilix.psm

import scala.concurrent.ExecutionContext.Implicits.global

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import play.api.mvc.{Request, Results}
import play.api.test.FakeRequest
import play.api.test.Helpers._

class SilhouetteSpec extends AnyWordSpec with Matchers {

  "SecuredAjaxAction" should {
    "answer 403 JSON when the authorization refuses the signed-in user" in {
      val refuseAll = new SilhouetteAuthorization {
        override def isAuthorized[A](identity: Identity, request: Request[A]): Boolean = false
      }
      val action = new Silhouette(stubBodyParser()).SecuredAjaxAction(refuseAll)(Results.Ok)
      /**
       * The session carries an email, so the 401 branch is skipped and the Forbidden case is the
       * one reached.
       */
      val result = action(FakeRequest().withSession(Silhouette.EmailKey -> "alice@example.com"))
      status(result) shouldBe FORBIDDEN
      contentType(result) shouldBe Some(JSON)
    }
  }
}
