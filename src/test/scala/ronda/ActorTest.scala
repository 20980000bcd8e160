package ronda

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{TestKit, TestProbe}
import org.junit.After

import ronda.tcp.Api._
import ronda.tcp.TcpListener

/**
 * An ActorSystem for each test, shut down after it.
 */
abstract class ActorTest {
  implicit val system = ActorSystem("test")

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  /**
   * A listener bound on a port the OS picks, with master as its master actor.
   */
  def boundListener(master: TestProbe): (ActorRef, Int) = {
    val listener = TcpListener.create
    master.send(listener, BindPort(0))
    (listener, master.expectMsgType[BoundPort].port)
  }
}
