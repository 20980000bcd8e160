package ronda.tcp

import java.net.ServerSocket

import akka.actor.ActorRef
import scala.collection.immutable.List

/**
 * Classes required for Client + Server TcpConnections
 **/
object Api {

  /**
   * Server needs to start listening
   * @param port
   */
  final case class BindPort(val port: Int)

  /**
   * Listener Port was bound successfully
   * @param bindAddr
   * @param port
   */
  final case class BoundPort(val bindAddr: String, val port: Int)

  /**
   * Error trying to bound listener on port
   * @param port
   * @param errorMessage
   */
  final case class BoundError(val port: Int, val errorMessage: String)

  /**
   * Get Listening Port Command
   */
  case object GetPort

  /**
   * Listener Port Response
   * @param address
   * @param port
   */
  final case class ListenerPort(val address: String, val port: Int)

  /**
   * Release Listener port
   */
  case object ReleasePort

  /**
   * Listener port has been released
   */
  final case class PortReleased(val port: Int)

  /**
   * Server could not accept incomming connection
   * @param listener
   * @param socket
   * @param errorMessage
   */
  final case class AcceptIncomingConnectionError(val listener: ActorRef, val socket: ServerSocket, val errorMessage: String)

  /**
   * OnConnectionNew - Register actor that should receive notifications when a new connection is established
   */
  case object OnConnectionNew

  /**
   * OnConnectionNew - UnRegister actor that should receive notifications when a new connection is established
   */
  case object OnConnectionNewUnregister

  /**
   * ConnectionLost
   * fired when TCP Connection has been lost. Communication Channel is dead
   *
   * @param connection - actor representing the connection
   */
  final case class ConnectionLost(val connection: ActorRef)

  /**
   * NewConnection
   * @param listener - listener actor
   * @param connection - actor representing the connection
   * @param connFromAddress - Connection From Address
   * @param connFromPort - Connection From Port
   * @param listenerAddress - Listening Address
   * @param listenerPort - Listening Port
   */
  final case class NewConnection(val listener: ActorRef, val connection: ActorRef, val connFromAddress: String, val connFromPort: Int, val listenerAddress: String, val listenerPort: Int)

  /**
   * Bytes have been received from the communication channel.
   *
   * @param bytes - Array of Bytes
   * @param size
   * @param conn - actor representing the connection
   */
  final case class BytesReceived(val bytes: akka.util.ByteString, val size: Long, val conn: ActorRef)

  /**
   * Error reading from the connection
   * @param code
   * @param errorMessage
   * @param connActor
   */
  final case class ReadError(code: Int, errorMessage: String, connActor: ActorRef)

  /**
   * Send Bytes on the tcp connection
   * @param bytes
   */
  final case class SendBytes(bytes: akka.util.ByteString)

  /**
   * Send a UTF-8 string on the tcp connection
   * @param bytes
   */
  final case class SendUTF8String(bytes: String)

  /**
   * OnBytesReceivedRegister - Register actor that should receive notifications when Bytes have been received from socket
   */
  case object OnBytesReceived

  /**
   * OnBytesReceivedUnregister - UnRegister actor that should receive notifications when Bytes have been received from socket
   */
  case object OnBytesReceivedUnregister

  /**
   * Command used to initiate a connection to a server.
   * @param host
   * @param port
   */
  final case class ConnectTo(val host: String, val port: Int)

  /**
   * Connection attempt result. Use this to learn if connection could be established
   * @param status
   * @param errorMsg
   */
  final case class ConnectToResult(val status: Boolean, val errorMsg: String)

  /**
   * Close the connection
   * @param closedNotify
   */
  final case class CloseConnection(val closedNotify: Boolean = true)

  /**
   * Notify that connection has been closed
   */
  final case class ConnectionClosed(val errorMsg: String)

  /**
   * Replace master Actor (only handle this message if you known what you're doing)
   */
  final case class ReplaceMasterActor(val masterActor: ActorRef)

  /***************************************************************************************/
  /* Internal Messages (not to be used from outside) */

  /**
   * If you need to delay startup of Tcp Reader, then fire this event.
   */
  final case class DelayReaderStartup(val status: Boolean)

  /**
   * Used internally
   */
  case object StartTcpReader

  /**
   * Internal registration of the actors that receive incoming bytes
   */
  final case class OnBytesReceivedInternal(subscribers: List[ActorRef])

  /**
   * Internal Message sent when the connection socket closes
   */
  case object CloseConnectionSocketInternal

}
