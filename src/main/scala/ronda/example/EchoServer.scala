/*
 * Runs a TCP echo server: main starts an actor system and one Master, which binds a fresh
 * TcpListener, prints bind and connection events, and sends each received payload back to the
 * connection it came from.
 */
package ronda.example

import akka.actor._

import ronda.tcp.Api._
import ronda.tcp.TcpListener
import ronda.util.Common

/**
 * Echoes back every byte it receives, on the port of its first argument (0 lets the OS choose).
 */
object EchoServer {

  class Master(listener: ActorRef, port: Int) extends Actor {
    listener ! BindPort(port)

    def receive = {
      case BoundPort(address, boundPort) => println(s"Listening on $address:$boundPort")
      case BoundError(_, errorMessage) =>
        println(errorMessage)
        // A failed bind leaves nothing to serve, so the whole actor system stops.
        context.system.terminate()
      case msg: NewConnection => println(msg)
      case msg: ConnectionLost => println(msg)
      case BytesReceived(bytes, _, conn) => conn ! SendBytes(bytes)
    }
  }

  def main(args: Array[String]): Unit = {
    implicit val system = ActorSystem("EchoServer")
    val port = args.headOption.map(_.toInt).getOrElse(0)
    system.actorOf(Props(classOf[Master], TcpListener.create, port), Common.randomName("EchoServer"))
  }
}
