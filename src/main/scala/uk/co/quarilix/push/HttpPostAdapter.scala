/*
 * Sends a prepared HTTP POST, yielding the response status code and reason phrase.
 */
package uk.co.quarilix.push

import org.apache.http.client.methods.HttpPost

import scala.concurrent.Future

trait HttpPostAdapter {

    def post(httpPost: HttpPost): Future[(Int, String)]
}
