/*
 * Message pair for requesting, then receiving, a list of live actors.
 */
package ronda.util

import akka.actor._

object Api {

  final case class ExploreActors(replyTo: ActorRef, secondsGathering: Int)
  final case class ActorsFound(actors: List[ActorRef])

}
