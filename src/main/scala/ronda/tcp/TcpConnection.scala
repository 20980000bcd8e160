/*
 * Wraps one TCP SocketChannel in an Akka actor. The channel either comes from an accepted socket,
 * passed to the auxiliary constructors, or is opened by ConnectTo as a non-blocking client
 * connect. While the connect is pending, outgoing sends are queued and a single-shot timer polls
 * finishConnect. Once the connect completes, the actor starts a child TcpConnectionReader, sends
 * ConnectToResult to the master actor and flushes the queue. The list of byte subscribers lives
 * here and is resent in full to the reader whenever it changes. Closing releases the socket, the
 * channel and the reader, and postStop closes again without notifying anyone.
 */
package ronda.tcp

import java.net.{InetSocketAddress, Socket}
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import akka.actor._
import ronda.util.Common
import ronda.util.Common._

import scala.annotation.tailrec
import scala.collection.mutable.{Queue => MuQueue}
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object TcpConnection {

  sealed trait ConnectionRole
  case object ListenerRole extends ConnectionRole
  case object InitiatorRole extends ConnectionRole

  def create(role: ConnectionRole)(implicit system: ActorSystem): ActorRef = {
    val connectionActorConfig = Props(classOf[TcpConnection], role)
    system.actorOf(connectionActorConfig, Common.randomName(s"TcpConnection"))
  }

}

class TcpConnection(role: TcpConnection.ConnectionRole) extends Actor with ActorLogging with Timers {

  /**
   * Used for a socket that is already connected. Passing delayReaderStartup as true lets the
   * caller register subscribers first and start the reader later with StartTcpReader.
   */
  def this(role: TcpConnection.ConnectionRole, _listenerCreator: ActorRef, _socketChannel: SocketChannel, _socket: Socket, _masterActor: ActorRef, delayReaderStartup: Boolean) {
    this(role)
    listenerCreator = Some(_listenerCreator)
    socketChannel = Some(_socketChannel)
    socket = Some(_socket)
    masterActor = Some(_masterActor)

    if (!delayReaderStartup) {
      startTcpReaderActor
    }

  }

  def this(role: TcpConnection.ConnectionRole, _listenerCreator: ActorRef, _socketChannel: SocketChannel, _socket: Socket, _masterActor: ActorRef) {
    this(role, _listenerCreator, _socketChannel, _socket, _masterActor, false)
  }

  /**
   * closeConnection sets every field to None, so running it again after an explicit
   * CloseConnection only repeats no-op steps.
   */
  override def postStop(): Unit = {
    closeConnection(false)
  }

  var socketChannel: Option[SocketChannel] = None
  var socket: Option[Socket] = None

  var masterActor: Option[ActorRef] = None
  var listenerCreator: Option[ActorRef] = None
  var connReader: Option[ActorRef] = None
  /**
   * processPendingMessages matches only SendBytes and SendUTF8String, and those are the only two
   * message types queued here.
   */
  val pendingOutgoingMessages: MuQueue[Any] = MuQueue()
  val onBytesReceivedSubscribers = scala.collection.mutable.ListBuffer[ActorRef]()
  var connectStarted: Long = Common.now

  /**
   * Also serves as the delay of the next readiness poll in milliseconds, capped at 50 by
   * programConnectionCheckTimer.
   */
  var clientConnecTriesSoFar: Int = 1

  import ronda.tcp.Api._

  /**
   * The reader is created at most once, and only when the channel, socket and master are all set.
   * Otherwise the call does nothing, and a later StartTcpReader or completed connect can try
   * again.
   */
  def startTcpReaderActor : Unit = {
    if (connReader.isEmpty) {
      for (sc <- socketChannel) {
        for (s <- socket) {
          for (ma <- masterActor) {
            val reader = context.actorOf(Props(classOf[TcpConnectionReader], sc, s, self, ma), randomName("TcpConnectionReader"))
            connReader = Some(reader)
            context.watch(reader)
            // Hand on the subscribers that registered before the reader existed.
            reader ! OnBytesReceivedInternal(onBytesReceivedSubscribers.toList)
          }
        }
      }
    }
  }

  case object InternalConnectionReadyCheck
  case object InternalConnectionReadyKey

  def receive : Receive = {
    case InternalConnectionReadyCheck => checkConnectionIsReady
    // The reader is the only actor watched here, so its termination stops this connection as well.
    case Terminated(actor) => {
      context.stop(self)
    }
    case msg @ SendBytes(bytes) => {
      // If socketChannel is None the message is neither queued nor written. If the channel exists
      // but is not yet connected, the message waits in pendingOutgoingMessages.
      queueMessageIfConnNotReady(msg) {
        socketChannel.map { sc =>
          writeBytes(sc, bytes.asByteBuffer)
        }
      }
    }
    case msg @ SendUTF8String(string) => {

      queueMessageIfConnNotReady(msg) {
        socketChannel.map { sc =>
          // TODO : OPTIMIZATION : Pre-allocate read buffer(s) to avoid GC pauses. possible one direct read buffer per client?
          writeBytes(sc, ByteBuffer.wrap(string.getBytes("UTF-8")))
        }
      }

    }
    case OnBytesReceived => {
      // A repeated registration from the same sender is ignored, and the reader always receives
      // the whole current list rather than a delta.
      if (!onBytesReceivedSubscribers.contains(sender)) {
        onBytesReceivedSubscribers += sender
        connReader.map(r => r ! OnBytesReceivedInternal(onBytesReceivedSubscribers.toList))
      }
    }
    case OnBytesReceivedUnregister =>
      if (onBytesReceivedSubscribers.contains(sender)) {
        onBytesReceivedSubscribers -= sender
        connReader.map(r => r ! OnBytesReceivedInternal(onBytesReceivedSubscribers.toList))
      }

    case ConnectTo(hostName, port) => {
      connectToServer(hostName, port)
    }
    case CloseConnection(notifyClosed) => {
      closeConnection(notifyClosed)
      context.stop(self)
    }

    // The bare CloseConnection object behaves like CloseConnection(true).
    case CloseConnection => {
      closeConnection(true)
      context.stop(self)
    }

    case ReplaceMasterActor(newMasterActor) => {
      masterActor = Some(newMasterActor)
      connReader.map {x => x ! ReplaceMasterActor(newMasterActor)}
    }

    case StartTcpReader => startTcpReaderActor

    // internal api
    case CloseConnectionSocketInternal => {
      // Closes only the socket and leaves the channel and reader fields untouched.
      socket.map(_.close())
      socket = None
    }

    case other => log.error(s"TcpConnection: Unhandled message [${other} received from ${sender}")
  }

  def closeConnection(notifyClosed: Boolean) = {
    socket.map(s => s.close())
    socket = None
    socketChannel.map(sc => sc.close())
    socketChannel = None
    connReader.map ( r => context.stop(r))
    connReader = None
    if (notifyClosed) {
      masterActor.map { ma =>
        // When the master itself asked for the close, it is notified once instead of twice.
        val actors = if (ma != sender) List(ma, sender) else List(ma) // if closing down due to master closed, no need to notify master..
        actors.foreach (a => a ! Api.ConnectionClosed ("Connection closed without error") )
      }
    }

  }

  def connectToServer(hostName: String, port: Int): Unit = {
    connectStarted = Common.now
    // The first sender of ConnectTo becomes the master if none was given. The already-connected
    // test looks at socket, which closeConnection clears.
    if (masterActor.isEmpty) {
      masterActor = Some(sender)
    }
    if (socket.nonEmpty) {
      sender ! Api.ConnectToResult(false, "TcpConnection already connected")
    } else {
      val client = SocketChannel.open()
      val isa = new InetSocketAddress(hostName, port)
      client.configureBlocking(false)
      // In non-blocking mode connect normally returns false with the connect still pending, so
      // Success here only means no exception was thrown. Completion is detected later by the
      // timer.
      Try(client.connect(isa)) match {
        case Success(_) =>
          client.socket().setSoTimeout(60000)
          socketChannel = Some(client)
          socket = Some(client.socket())
          programConnectionCheckTimer
        case Failure(e) =>
          client.close()
          reportTcpClientFailure(s"connectToServer :: Unable to connect to remote server, error was: ${e}")
      }
    }
  }

  // @param messageRef : Any - message to put in queue
  // @param onReady: => Unit - call by name param, which will only get executed if connection is ready.
  def queueMessageIfConnNotReady(messageRef: Any)(onReady: => Unit) = {
    socketChannel.map { sc =>
    if (!sc.isConnected) {
      pendingOutgoingMessages += messageRef
    } else {
      onReady
    }

    }
  }

  def processPendingMessages = {
    socketChannel.map { sc =>
      pendingOutgoingMessages.foreach {
        case SendUTF8String(string) => writeBytes(sc, ByteBuffer.wrap(string.getBytes("UTF-8")))
        case SendBytes(bytes) => writeBytes(sc, bytes.asByteBuffer)
      }
      pendingOutgoingMessages.clear()
    }
  }

  /**
   * Loops until the buffer is drained, sleeping 5 ms after each partial write, so a full socket
   * blocks this actor's thread.
   */
  def writeBytes(sc: SocketChannel, byteBuffer: ByteBuffer): Unit = {

    @tailrec
    def internal: Unit = {
      sc.write(byteBuffer)
      if (byteBuffer.remaining() > 0) {
        // socket is full,
        // TODO : OPTIMIZATION - use async write to avoid blocking client logic in such a case
            Thread.sleep(5)
        internal
      }
    }

    internal
  }

  /**
   * The queue is flushed last, after the reader is running and the master has heard of the
   * success.
   */
  def completeTcpClientConnect(socketChannel: SocketChannel) =  {
    socketChannel.finishConnect()
    startTcpReaderActor
    masterActor.map(ma => ma ! Api.ConnectToResult(true, "Connection established with remote server.."))
    socketChannel.socket().setTcpNoDelay(true)
    processPendingMessages
  }

  def reportTcpClientFailure(error: String) = {
    masterActor.map(ma => ma ! Api.ConnectToResult(false, error))
  }

  // Polls the pending non-blocking connect: completes it when ready, re-arms the check timer
  // while it is still in progress, and reports a failure to the master actor otherwise.
  def checkConnectionIsReady: Option[Any] = {
    socketChannel.map { sc =>
      // An already finished connect is completed directly. Otherwise finishConnect decides between
      // completing, polling again, or failing.
      val isConnected = sc.isConnected && !sc.isConnectionPending
      if (isConnected) {
        completeTcpClientConnect(sc)
      } else if (!isConnected) {
        Try(sc.finishConnect()) match {
          case Success(true) => completeTcpClientConnect(sc)
          case Success(false) => programConnectionCheckTimer
          case Failure(e) => {
            // Integer division of milliseconds, so a failure after 2500 ms reports 2 seconds.
            val timeoutLasted = (now - connectStarted)/1000
            val errorMsg = s"checkConnectionIsReady :: found error :: Unable to connect to remote server, after $timeoutLasted seconds, error was: ${e}"
            // Clearing socket lets a later ConnectTo pass the already-connected check.
            closeConnection(false) // free the connection for a later ConnectTo
            reportTcpClientFailure(errorMsg)
          }
        }
      }
    }
  }

  def programConnectionCheckTimer : Unit  = {
    // Poll delays grow 1, 2, 3 ms up to 50 ms and stay there, so the first 50 polls wait 1275 ms
    // in total. The counter is never reset.
    var timeout = clientConnecTriesSoFar
    if (timeout > 50) {
      timeout = 50
    }
    // Reusing the same key replaces any timer still pending, so at most one readiness check is
    // scheduled at a time.
    timers.startSingleTimer(InternalConnectionReadyKey, InternalConnectionReadyCheck, timeout.millis)
    clientConnecTriesSoFar += 1
  }

}
