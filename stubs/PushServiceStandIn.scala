// Stand-in for the browsers' push service that subscription endpoints point at: it takes a push POST at any
// path, prints it and answers 201; a DELETE of a path is that browser unsubscribing, and later POSTs to it get 410.
package uk.co.quarilix.stubs

import java.net.InetSocketAddress
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue}

import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * received holds the path, the body's size and the arrival time in nanoseconds of every push.
 */
class PushServiceStandIn(port: Int) {

  val received = new LinkedBlockingQueue[(String, Int, Long)]()
  private val gone = ConcurrentHashMap.newKeySet[String]()
  private val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)

  server.createContext("/", (exchange: HttpExchange) => {
    val path = exchange.getRequestURI.getPath
    val status = exchange.getRequestMethod match {
      case "DELETE" => gone.add(path); 204
      case _ =>
        val headers = exchange.getRequestHeaders
        val size = exchange.getRequestBody.readAllBytes().length
        val answer = if (gone.contains(path)) 410 else 201
        println(s"push to $path: Encryption: ${headers.getFirst("Encryption")}, Crypto-Key: ${headers.getFirst("Crypto-Key")}, " +
          s"Authorization: ${headers.getFirst("Authorization")}, body: $size bytes; answered $answer")
        received.add((path, size, System.nanoTime()))
        answer
    }
    exchange.sendResponseHeaders(status, -1)
    exchange.close()
  })
  server.start()

  def endpoint(path: String): String = s"http://localhost:${server.getAddress.getPort}$path"

  def stop(): Unit = server.stop(0)
}
