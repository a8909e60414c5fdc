// Stand-in for sign-in, which is outside this code: given an email, prints the Play session cookie that signs it
// in, signed with the secret of application.conf.
package uk.co.quarilix.stubs

import play.api.{Configuration, Environment}
import play.api.http.HttpConfiguration
import play.api.libs.crypto.CookieSignerProvider
import play.api.mvc.{DefaultSessionCookieBaker, Session}
import uk.co.quarilix.psm.Silhouette

object SignInStandIn {

  def main(args: Array[String]): Unit = {
    val environment = Environment.simple()
    val http = HttpConfiguration.fromConfiguration(Configuration.load(environment), environment)
    val baker = new DefaultSessionCookieBaker(http.session, http.secret, new CookieSignerProvider(http.secret).get)
    val cookie = baker.encodeAsCookie(Session(Map(Silhouette.EmailKey -> args(0))))
    println(s"${cookie.name}=${cookie.value}")
  }
}
