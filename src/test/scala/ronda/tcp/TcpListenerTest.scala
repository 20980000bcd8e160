/*
 * Tests TcpListener against plain java.net sockets: binding and port queries, bind failures,
 * NewConnection delivery to master and subscribers, releasing a port, delayed reader startup, and
 * master replacement. Each test gets its own actor system from ActorTest. The master probe sends
 * the listener's commands, and it is the probe that receives the listener's reports.
 */
package ronda.tcp

import java.net.{ServerSocket, Socket}

import scala.concurrent.duration._

import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test

import ronda.ActorTest
import ronda.tcp.Api._

class TcpListenerTest extends ActorTest {

  val master = TestProbe()

  @Test def bindPortAnswersBoundPortAndGetPortAnswersIt(): Unit = {
    val (listener, port) = boundListener(master)
    assertTrue(port > 0)
    master.send(listener, GetPort)
    assertEquals(port, master.expectMsgType[ListenerPort].port)
  }

  @Test def bindErrorsAndGetPortWhenUnbound(): Unit = {
    val listener = TcpListener.create
    master.send(listener, GetPort)
    // An unbound listener answers GetPort with this placeholder host and port -1.
    master.expectMsg(ListenerPort("unbound.unknown", -1))

    // An open ServerSocket holds its port, so binding the same port must fail with a BoundError
    // that names it.
    val held = new ServerSocket(0)
    master.send(listener, BindPort(held.getLocalPort))
    assertEquals(held.getLocalPort, master.expectMsgType[BoundError].port)
    // A failed bind leaves the listener unbound, and free to bind again.
    master.send(listener, GetPort)
    master.expectMsg(ListenerPort("unbound.unknown", -1))
    master.send(listener, BindPort(0))
    master.expectMsgType[BoundPort]

    // A listener that is already bound refuses a second BindPort.
    master.send(listener, BindPort(0))
    master.expectMsgType[BoundError]
    held.close()
  }

  @Test def newConnectionReachesSubscribersAndMasterOnce(): Unit = {
    val (listener, port) = boundListener(master)
    val subscriber = TestProbe()
    subscriber.send(listener, OnConnectionNew)
    // The master subscribes as well, yet must still get the event only once.
    master.send(listener, OnConnectionNew)

    val client = new Socket("127.0.0.1", port)
    val announced = master.expectMsgType[NewConnection]
    // connFromPort is the peer's port, which is the client socket's local port.
    assertEquals(client.getLocalPort, announced.connFromPort)
    assertEquals(port, announced.listenerPort)
    subscriber.expectMsg(announced)
    master.expectNoMessage(300.millis)
    subscriber.expectNoMessage(0.millis)

    subscriber.send(listener, OnConnectionNewUnregister)
    val second = new Socket("127.0.0.1", port)
    master.expectMsgType[NewConnection]
    subscriber.expectNoMessage(300.millis)
    client.close()
    second.close()
  }

  @Test def releasePortFreesThePort(): Unit = {
    val (listener, port) = boundListener(master)
    master.send(listener, ReleasePort)
    // The released port is reported and can be bound at once by a new listener.
    master.expectMsg(PortReleased(port))
    master.send(TcpListener.create, BindPort(port))
    assertEquals(port, master.expectMsgType[BoundPort].port)
  }

  @Test def delayedReaderStartsOnStartTcpReader(): Unit = {
    val (listener, port) = boundListener(master)
    master.send(listener, DelayReaderStartup(true))
    val client = new Socket("127.0.0.1", port)
    val connection = master.expectMsgType[NewConnection].connection
    client.getOutputStream.write("hi".getBytes("UTF-8"))
    // With the reader delayed, written bytes stay unread until StartTcpReader arrives.
    master.expectNoMessage(500.millis)

    master.send(connection, StartTcpReader)
    assertEquals("hi", master.expectMsgType[BytesReceived].bytes.utf8String)
    client.close()
  }

  @Test def replacedMasterGetsNextNewConnectionOnce(): Unit = {
    val (listener, port) = boundListener(master)
    val newMaster = TestProbe()
    newMaster.send(listener, OnConnectionNew)
    // newMaster is then both a subscriber and the master, yet gets one NewConnection while the old
    // master gets none.
    master.send(listener, ReplaceMasterActor(newMaster.ref))

    val client = new Socket("127.0.0.1", port)
    newMaster.expectMsgType[NewConnection]
    newMaster.expectNoMessage(300.millis)
    master.expectNoMessage(0.millis)
    client.close()
  }
}
