/*
 * Models the result of a push attempt as success, or failure with its cause, both naming the
 * target subscription.
 */
package uk.co.quarilix.push

sealed trait PushResponse {
  val pushSubscription: PushSubscription
}

object PushResponse {
  case class Success(override val pushSubscription: PushSubscription) extends PushResponse
  case class Failure(override val pushSubscription: PushSubscription, t: Throwable) extends PushResponse
}
