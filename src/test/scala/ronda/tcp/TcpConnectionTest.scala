/*
 * Tests TcpConnection actors over real loopback sockets, against the listener that ActorTest binds
 * on an OS-chosen port. Each test gets its own actor system, client and server probes and
 * listener. The server probe is the listener's master, so it hears NewConnection and the accepted
 * side's events. The tests cover connect results, bytes and subscriptions in both directions, the
 * forms of CloseConnection, and replacing a connection's master.
 */
package ronda.tcp

import java.net.ServerSocket

import scala.concurrent.duration._

import akka.actor.ActorRef
import akka.testkit.TestProbe
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test

import ronda.ActorTest
import ronda.tcp.Api._

class TcpConnectionTest extends ActorTest {

  val client = TestProbe()
  val server = TestProbe()
  /**
   * The server probe becomes the listener's master, so it receives the announcements and bytes of
   * accepted connections.
   */
  val (listener, port) = boundListener(server)

  /**
   * A client connection with client as its master, and the accepted one with server as its master.
   */
  def connect(): (ActorRef, ActorRef) = {
    val clientConn = TcpConnection.create(TcpConnection.InitiatorRole)
    client.send(clientConn, ConnectTo("127.0.0.1", port))
    assertTrue(client.expectMsgType[ConnectToResult].status)
    (clientConn, server.expectMsgType[NewConnection].connection)
  }

  @Test def connectToAnswersConnectToResult(): Unit = {
    val (clientConn, _) = connect()
    client.send(clientConn, ConnectTo("127.0.0.1", port))
    // A second ConnectTo on a connected connection is refused with exactly this message.
    client.expectMsg(ConnectToResult(false, "TcpConnection already connected"))

    // Binding and then closing a ServerSocket yields a port with nothing listening on it, so the
    // connect below is refused.
    val closed = new ServerSocket(0)
    closed.close()
    val refusedConn = TcpConnection.create(TcpConnection.InitiatorRole)
    client.send(refusedConn, ConnectTo("127.0.0.1", closed.getLocalPort))
    // A refusal may take a while to surface, hence the longer wait.
    assertFalse(client.expectMsgType[ConnectToResult](10.seconds).status)
    // A failed connect leaves the connection free to connect again.
    client.send(refusedConn, ConnectTo("127.0.0.1", port))
    assertTrue(client.expectMsgType[ConnectToResult].status)

    // Names under the .invalid top-level domain do not resolve, so the lookup itself fails.
    client.send(TcpConnection.create(TcpConnection.InitiatorRole), ConnectTo("no.such.host.invalid", port))
    assertFalse(client.expectMsgType[ConnectToResult](10.seconds).status)
  }

  @Test def bytesReachMasterAndSubscribersEachWay(): Unit = {
    val clientConn = TcpConnection.create(TcpConnection.InitiatorRole)
    val clientSubscriber = TestProbe()
    clientSubscriber.send(clientConn, OnBytesReceived)
    client.send(clientConn, ConnectTo("127.0.0.1", port))
    // Sent before the connect result is read; the test expects these bytes still to reach the
    // server.
    client.send(clientConn, SendUTF8String("early"))
    assertTrue(client.expectMsgType[ConnectToResult].status)
    // The accepted side may read the bytes before the listener announces it.
    val announcedAndRead = server.receiveN(2)
    val serverConn = announcedAndRead.collectFirst { case n: NewConnection => n.connection }.get
    // The 5 is the byte count of "early".
    assertTrue(announcedAndRead.contains(BytesReceived(ByteString("early"), 5, serverConn)))
    val serverSubscriber = TestProbe()
    serverSubscriber.send(serverConn, OnBytesReceived)

    // Every message is sent by the client probe, so only the target connection matters; each
    // receiver must get the bytes with their size and the connection on the receiving end.
    def sendAndExpect(from: ActorRef, msg: Any, text: String, to: ActorRef, receivers: TestProbe*) = {
      client.send(from, msg)
      val bytes = ByteString(text)
      receivers.foreach(_.expectMsg(BytesReceived(bytes, bytes.size, to)))
    }
    sendAndExpect(clientConn, SendBytes(ByteString("ping")), "ping", serverConn, server, serverSubscriber)
    // "señal" has 5 characters but 6 UTF-8 bytes, so the expected size is 6, taken from the
    // ByteString.
    sendAndExpect(serverConn, SendUTF8String("señal"), "señal", clientConn, client, clientSubscriber)
    sendAndExpect(serverConn, SendBytes(ByteString("pong")), "pong", clientConn, client, clientSubscriber)

    clientSubscriber.send(clientConn, OnBytesReceivedUnregister)
    sendAndExpect(serverConn, SendUTF8String("last"), "last", clientConn, client)
    // After unregistering, only the master still receives bytes.
    clientSubscriber.expectNoMessage(300.millis)
  }

  @Test def closeConnectionNotifiesAndPeerLosesConnection(): Unit = {
    // The closing side's own reader may still report its socket closed: only ConnectionClosed counts.
    client.ignoreMsg { case _: ConnectionLost => true }
    val (notifyingClientConn, notifyingServerConn) = connect()
    // With true the sender gets a ConnectionClosed reply, and the peer sees the dropped socket as
    // ConnectionLost.
    client.send(notifyingClientConn, CloseConnection(true))
    client.expectMsgType[ConnectionClosed]
    server.expectMsg(ConnectionLost(notifyingServerConn))
    client.expectNoMessage(300.millis)

    val (silentClientConn, silentServerConn) = connect()
    client.send(silentClientConn, CloseConnection(false))
    server.expectMsg(ConnectionLost(silentServerConn))
    // With false no reply comes, which this quiet wait checks.
    client.expectNoMessage(300.millis)

    // Stop ignoring ConnectionLost, since the client is now the peer and must report it.
    client.ignoreNoMsg()
    val (clientConn, serverConn) = connect()
    val closer = TestProbe()
    // The bare CloseConnection also replies to its sender, and the connection's master is told as
    // well.
    closer.send(serverConn, CloseConnection)
    closer.expectMsgType[ConnectionClosed]
    server.expectMsgType[ConnectionClosed]
    client.expectMsg(ConnectionLost(clientConn))
  }

  @Test def replacedMasterGetsNextBytesReceived(): Unit = {
    val (clientConn, serverConn) = connect()
    val newMaster = TestProbe()
    server.send(serverConn, ReplaceMasterActor(newMaster.ref))
    client.send(clientConn, SendUTF8String("hi"))
    newMaster.expectMsg(BytesReceived(ByteString("hi"), 2, serverConn))
    // Once replaced, the old master gets no further bytes.
    server.expectNoMessage(300.millis)
  }
}
