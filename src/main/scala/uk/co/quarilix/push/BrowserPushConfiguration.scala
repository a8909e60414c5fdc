/*
 * Reads browser push settings from the Play configuration subtree at the given path, building a
 * BrowserPushConfiguration from its keys.private, keys.public and domain entries. The implicit
 * loader lets callers write configuration.get[BrowserPushConfiguration](path).
 */
package uk.co.quarilix.push

import com.typesafe.config.Config
import play.api.{ConfigLoader, Configuration}

case class BrowserPushConfiguration(publicKey: String, privateKey: String, domain: String)

object BrowserPushConfiguration {
    implicit val browserPushConfigurationConfigLoader: ConfigLoader[BrowserPushConfiguration] = new ConfigLoader[BrowserPushConfiguration] {
      override def load(config: Config, path: String): BrowserPushConfiguration = {
        // Play's get throws if the path or any of the three string entries is absent.
        val configuration = Configuration(config).get[Configuration](path)
        val privateKey = configuration.get[String]("keys.private")
        val publicKey = configuration.get[String]("keys.public")
        val domain = configuration.get[String]("domain")
        BrowserPushConfiguration(publicKey=publicKey, privateKey=privateKey, domain=domain)
      }
    }

}
