// Stand-in for MongoDB, which is not served here: mongo-java-server's in-memory server on localhost.
package uk.co.quarilix.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoDbStandIn {

  /**
   * Port 0 takes a free port; getLocalAddress tells which.
   */
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", port)
    server
  }
}
