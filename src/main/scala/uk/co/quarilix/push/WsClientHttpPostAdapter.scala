/*
 * Sends an Apache HttpPost through a Play WSClient, copying its URI, headers and byte body, and
 * completes with the response's status code and status text.
 */
package uk.co.quarilix.push

import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ByteArrayEntity
import play.api.libs.ws.WSClient

import scala.concurrent.{ExecutionContext, Future}

class WsClientHttpPostAdapter(wsClient: WSClient)(implicit ec: ExecutionContext) extends HttpPostAdapter {

  override def post(httpPost: HttpPost): Future[(Int, String)] =
    // Only ByteArrayEntity bodies are supported. Any other entity throws here, outside the
    // returned Future.
    httpPost.getEntity match {
      case byteArrayEntity: ByteArrayEntity =>
        val body: Array[Byte] = StreamDumper.dump(() => byteArrayEntity.getContent)
        // Each header becomes its own name-value pair, so repeated header names are all sent.
        val headers: Seq[(String, String)] =
          httpPost.getAllHeaders.map(header => header.getName -> header.getValue)
        // A successful post yields a pair such as (201, "Created"); a failed request fails the
        // returned Future.
        wsClient
          .url(httpPost.getURI.toString)
          .withHttpHeaders(headers: _*)
          .post(body)
          .map(response => response.status -> response.statusText)
      case entity =>
        throw new IllegalStateException(s"The post adaptor does not know how to handle entities with class ${entity.getClass}")
    }
}
