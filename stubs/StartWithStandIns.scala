// Starts the back end as production does (ProdServerStart, port 9000), after the MongoDB stand-in at the port of
// mongodb.uri and the push service stand-in at port 9001.
package uk.co.quarilix.stubs

import play.api.{Configuration, Environment, LoggerConfigurator, Mode}
import play.core.server.ProdServerStart

object StartWithStandIns {

  def main(args: Array[String]): Unit = {
    LoggerConfigurator(getClass.getClassLoader).foreach(_.configure(Environment.simple(mode = Mode.Prod)))
    val uri = Configuration.load(Environment.simple()).get[String]("mongodb.uri")
    MongoDbStandIn.start(new java.net.URI(uri).getPort)
    new PushServiceStandIn(9001)
    sys.props.getOrElseUpdate("play.server.pidfile.path", "/dev/null")
    ProdServerStart.main(args)
  }
}
