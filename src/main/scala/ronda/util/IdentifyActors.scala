/*
 * Walks the actor tree level by level: it sends Identify to every child of each actor that
 * answers, collecting each found ref. When no message arrives for the given seconds, it replies
 * once and stops. run spawns the walker under a unique name and starts it.
 */
package ronda.util

import akka.actor._
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import Common._

class IdentifyActors extends Actor with ActorLogging {
  import Api._

  var result = ListBuffer[ActorRef]()
  var replyTo: Option[ActorRef] = None

  def receive = {
    case ExploreActors(_replyTo, _secondsGathering) =>
      replyTo = Some(_replyTo)
      context.actorSelection("/*") ! Identify(())
      // The receive timeout restarts on every message, so gathering ends only after this many
      // quiet seconds.
      context.setReceiveTimeout(_secondsGathering seconds)

    case ActorIdentity(_, Some(ref)) =>
      result += ref
      // Continue with the children of the found actor.
      context.actorSelection(ref.path + "/*") ! Identify(())

    case ActorIdentity(_, None) =>
      // Ignore, no actor for supplied path.

    case ReceiveTimeout =>
      replyTo.map(_ ! ActorsFound(result.toList))
      context.stop(self)

    case unexpectedMessage =>
      log.error(s"IdentifyActors :: Found unexpected message, u=$unexpectedMessage..")

  }

}
object IdentifyActors {

  def run(system:ActorSystem, replyTo: ActorRef, secondsGathering: Int = 4) = {
    val identifyConf = Props[IdentifyActors]
    val identify = system.actorOf(identifyConf, randomName("IdentifyActors"))
    identify ! Api.ExploreActors(replyTo, secondsGathering)
  }
}
