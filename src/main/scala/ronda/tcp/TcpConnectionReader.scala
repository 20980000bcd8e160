package ronda.tcp

import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.{SocketChannel, SelectionKey}
import java.nio.channels.spi.SelectorProvider
import scala.util.{Try, Success, Failure}

import akka.actor.{Actor, ActorRef, ActorLogging, Timers}
import akka.util.ByteString

/**
  * The TcpConnectionReader messages
  */
object TcpConnectionReader {
  /**
    * The message send to this actor to check for reading
    */
  case object CheckForReading

  /**
    * The key used to program the timer for reading check
    */
  case object CheckForReadingKey
}

/**
  * This actor is is reponsible of reading from the socket and notify the
  * masterActor with the events
  */
class TcpConnectionReader(
     socketChannel: SocketChannel,
     socket: Socket,
     connActor: ActorRef,
     var masterActor: ActorRef
) extends Actor with Timers with ActorLogging {
  import TcpConnectionReader._
  import scala.concurrent.duration._

  /**
   * A single read, and so a single BytesReceived message, carries at most 8192 bytes.
   */
  val readBuffer = ByteBuffer.allocate(8192)

  val socketSelector = SelectorProvider.provider.openSelector
  // The channel must already be in non-blocking mode, or register throws.
  socketChannel.register(
    socketSelector, SelectionKey.OP_READ)

  var onBytesReceivedSubscribers: List[ActorRef] = Nil

  // This runs before readerTriesWithoutContent is initialised below, so it still holds 0 and the
  // first check fires after 0 ms.
  programTimer

  def receive: Receive = {

    case CheckForReading =>
      checkPendingReading

    case Api.OnBytesReceivedInternal(subscribers: List[ActorRef]) =>
      onBytesReceivedSubscribers = subscribers

    case Api.ReplaceMasterActor(newMaster) =>
      masterActor = newMaster

    case x =>
      log.error(s"TcpConnectionReader :: Unexpected message received: $x")
  }

  override def postStop() {
    socketSelector.close()
  }

  /**
    * Check if the socket has been closed and stop the actor if that is the
    * case, otherwise evaluate socketOpened
    *
    * @param socketOpened the code to run when the socket is open
    */
  def withSocketOpened(socketOpened: => Unit) {
    if (socket.isClosed) {
      masterActor ! Api.ConnectionLost(connActor)
      context.stop(self)
    } else {
      socketOpened
    }
  }

  /**
    * Read all the pending bytes, notifying the subscribers with
    * BytesReceived messages.
    *
    * It reschedules the timer at the end of the process.
    */
  def checkPendingReading = withSocketOpened {
    var keepPolling = true
    while (keepPolling) {
      keepPolling = readPending
    }
    programTimer
  }

  /**
    * Process the bytes that are ready to be read on the socket
    *
    * @return false if there were no bytes to be read, true otherwise
    */
  def readPending: Boolean = {
    // selectNow never blocks, so the actor stays responsive to other messages.
    Try(socketSelector.selectNow) match {
      case Success(keysReady) =>
        if (keysReady > 0) {
          val keys = socketSelector.selectedKeys.iterator

          if (keys.hasNext) {
            val key = keys.next
            // Remove the key from the selected set, otherwise the next select still reports it.
            keys.remove()

            if (key.isValid && key.isReadable) {
              processBytesReceived(key)
            }
          }
        }
        // Keep looping while the selector reports ready keys.
        keysReady > 0
      case Failure(e) =>
        val msg = s"TcpConnectionReader (10004) :: found expcetion $e while reading, stopping actor"
        masterActor ! Api.ReadError(10004, msg, connActor)
        context.stop(self)
        false
    }
  }

  /**
    * Process the bytes received on the socket.  We asume that there are bytes
    * to be read.
    *
    * @param key the selection key
    */
  def processBytesReceived(key: SelectionKey) {
    readBuffer.clear()

    Try(socketChannel.read(readBuffer)) match {
      // The selector reported the channel readable, so reading 0 or -1 bytes is treated as a lost
      // connection.
      case Success(-1) | Success(0) =>
        // the channel is probably dead
        socketChannel.close
        masterActor ! Api.ConnectionLost(connActor)
        context.stop(self)
      case Success(bytesRead) if bytesRead > 0 =>
        readerTriesWithoutContent = 1

        // Copy out the bytes because readBuffer is cleared and reused on the next read.
        val bytes = new Array[Byte](bytesRead)
        System.arraycopy(readBuffer.array, 0, bytes, 0, bytesRead)
        readBuffer.clear()

        // we need to keep this ordered, the first subscriber is always the
        // master actor
        val subscribers = List(masterActor) ++ onBytesReceivedSubscribers
        val byteString = ByteString(bytes)

        subscribers.foreach(
          s => s ! Api.BytesReceived(byteString, bytesRead, connActor)
        )
      case Failure(e) =>
        val msg = s"TcpConnectionReader (10003) :: found expcetion $e while reading, stopping actor"
        masterActor ! Api.ReadError(10003, msg, connActor)
        context.stop(self)
    }
  }

  /**
   * Reset to 1 whenever bytes arrive, so polling returns to the fastest interval.
   */
  var readerTriesWithoutContent = 1

  /**
    * Programs the timer for checking for content to read
    */
  def programTimer {
    // Linear backoff of 5 ms per idle check, capped at 500 ms: count 1 gives 5 ms, count 40 gives
    // 200 ms, count 100 or more gives 500 ms.
    var timeout = 5 * readerTriesWithoutContent
    if (timeout > 500) { timeout = 500 }

    timers.startSingleTimer(
      CheckForReadingKey, CheckForReading, timeout millis
    )

    readerTriesWithoutContent += 1
  }
}
