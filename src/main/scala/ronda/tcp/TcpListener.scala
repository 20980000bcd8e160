/*
 * An Akka actor that owns one non-blocking TCP server socket, binds it on request and accepts
 * connections by polling rather than by blocking. A one-millisecond single timer sends it
 * CheckIncomingConnection. Each tick drains the ready accept keys with selectNow and then rearms
 * the timer, so accepts run between the actor's other messages. Each accepted socket gets a child
 * TcpConnection actor, and a NewConnection message goes to the subscribers and to the master
 * actor. The master is the sender of the last BindPort that found the listener unbound, or the
 * actor named in ReplaceMasterActor.
 */
package ronda.tcp

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels._
import java.nio.channels.spi._

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Try, Success, Failure}

import akka.actor._

import ronda.util.Common
import ronda.tcp.{TcpConnection => Conn}

class TcpListener extends Actor with Timers {

   import context._
   import ronda.tcp.{TcpListener => Listener}
   import ronda.tcp.Api._

   /**
    * Only the successful bind path stores the selector, and a failed bind resets the channel to
    * None, so both fields are Some exactly while the listener is bound.
    */
   var serverSocketChannel = Option.empty[ServerSocketChannel]
   var socketSelector = Option.empty[Selector]

   var masterActor = Option.empty[ActorRef]
   var delayedReader = false

   val onConnectionNewSubscribers = new ListBuffer[ActorRef]

   // The timer starts at construction, so ticks that arrive before BindPort find no selector and
   // only rearm.
   programTimer

   def receive = {
      case GetPort                        => sender ! ListenerPort(getListenerAddress, getListenerPort)
      case BindPort(port)                 => initServerSocket(port)
      case ReleasePort                    => {
                                                val port = getListenerPort
                                                stopListener
                                                sender ! PortReleased(port)
                                                stop(self)
                                             }
      // The master is left out because it is always appended when notifying; adding it here would
      // make it receive each NewConnection twice.
      case OnConnectionNew                => if(!onConnectionNewSubscribers.exists(sender ==)&&(!masterActor.contains(sender))) onConnectionNewSubscribers += sender
      case OnConnectionNewUnregister      => if(onConnectionNewSubscribers.exists(sender ==)) onConnectionNewSubscribers -= sender
      case Listener.CheckIncomingConnection => acceptIncomingConnections
      case ReplaceMasterActor(ma)         => masterActor = Some(ma)
                                             // This drops the new master from the subscribers for
                                             // the same reason, so it still gets one NewConnection
                                             // per connection.
                                             onConnectionNewSubscribers -= ma
      case DelayReaderStartup(status)     => delayedReader = status
   }

   override def postStop(): Unit = stopListener

   def getListenerAddress = {
      serverSocketChannel.map{ sc =>
         var listenerAddress = sc.socket.getLocalSocketAddress().toString()
         if(listenerAddress.contains(":")) {
            val items = listenerAddress.split("/")(1).split(":")
            listenerAddress = items.slice(0, items.length-1).mkString(":")
         }
         if(listenerAddress.contains("/")) listenerAddress = listenerAddress.split("/")(1)
         listenerAddress
      }.getOrElse("unbound.unknown")
   }

   /**
    * Returns -1 while unbound; after binding port 0 it reports the ephemeral port the system
    * chose.
    */
   def getListenerPort = serverSocketChannel.map(_.socket.getLocalPort).getOrElse(-1)

   /**
    * After ReleasePort has cleared both fields, the postStop call finds None and does nothing.
    */
   def stopListener {
      serverSocketChannel.map(_.close)
      serverSocketChannel = None
      socketSelector.map(_.close)
      socketSelector = None
   }

   /**
    * A second BindPort while bound gets a BoundError and leaves the master unchanged.
    */
   def initServerSocket(port: Integer) {
      serverSocketChannel.map{ sc =>
         sender ! BoundError(port, s"This Listener is already bound to port: ${sc.socket.getLocalPort}")
      }.getOrElse {
         masterActor = Some(sender)
         initServerSocketDo(port)
      }
   }

   def initServerSocketDo(port: Integer) {
      // This local selector shadows the field and is stored only once the bind succeeds, so timer
      // ticks never poll a half-initialised channel.
      val socketSelector = SelectorProvider.provider.openSelector
      serverSocketChannel = Some(ServerSocketChannel open)
      serverSocketChannel.foreach{ sc =>
          sc configureBlocking false
          sc.socket setReuseAddress true // allow rebinding a port still in TIME_WAIT
          val isa = new InetSocketAddress(port)
          Try(sc.socket.bind(isa)) match {
             case Success(result) =>
                sc.register(socketSelector, SelectionKey.OP_ACCEPT)
                this.socketSelector = Some(socketSelector)
                sender ! BoundPort(getListenerAddress, getListenerPort)
             case Failure(unexpected) =>
                socketSelector.close // the local selector, never stored in the field
                stopListener // leave the listener unbound, as before the BindPort
                sender ! BoundError(port, s"Failed to bind port ${port}, error found: ${unexpected}")
          }
       }
   }

   /**
    * Polling repeats until selectNow reports no ready keys. The timer is then rearmed whether or
    * not the listener is bound.
    */
   def acceptIncomingConnections {
      socketSelector.foreach{ sel =>
         var keepPolling = false
         do { keepPolling = pollForIncomingConnections(sel) }
         while( keepPolling )
      }
      programTimer
   }

   def pollForIncomingConnections(socketSelector: Selector): Boolean = {
      Try(socketSelector selectNow) match {
         case Success(keysReady) => {
            val keepPolling = keysReady > 0
            if( keepPolling ) {
               val selectedKeys = (socketSelector selectedKeys) iterator()

               while(selectedKeys.hasNext) {
                  val key = selectedKeys next()
                  // The selector never clears its selected-key set by itself; if the key were not
                  // removed, it would be handled again on the next pass.
                  selectedKeys remove()

                  if (key.isValid && key.isAcceptable) acceptConnection(key)
               }
            }
            keepPolling
         }
         case Failure(unexpected) => {
            serverSocketChannel.foreach{ sc =>
               // A timer tick has no sender, so the error goes to the master.
               masterActor.foreach(_ ! AcceptIncomingConnectionError(self, sc.socket(), s"Failed to accept incoming conection, error found: ${unexpected}"))
            }
            // Returning false ends this tick's polling; the next timer tick tries again.
            false
         }
       }
   }

   def programTimer {
      timers.startSingleTimer(Listener.CheckIncomingConnectionKey, Listener.CheckIncomingConnection, 1 millis)
   }

   def acceptConnection(key: SelectionKey) {
      // For an accept to be pending the channel must be a server socket channel.
      serverSocketChannel.foreach{ ssc =>
         masterActor.foreach{ ma =>
            // Accept the connection and make it non-blocking
            val socketChannel = ssc accept()
            val socket = socketChannel socket()
            socketChannel configureBlocking false

            // Disable Nagle's algorithm.
            socket setTcpNoDelay true
            startIncomingConnectionAndNotify(socketChannel, socket, ma)
         }
      }
   }

   def startIncomingConnectionAndNotify(socketChannel: SocketChannel, socket: Socket, masterActor: ActorRef) {
      val props = {
         // The extra true argument is passed only after DelayReaderStartup(true).
         if( delayedReader ) Props(classOf[TcpConnection], Conn.ListenerRole, self, socketChannel, socket, masterActor, true)
         else  Props(classOf[TcpConnection], Conn.ListenerRole, self, socketChannel, socket, masterActor)
      }
      val connActor = actorOf(props,  Common.randomName("Incoming-TcpConnection"))
      // The master comes last, after every subscriber.
      val totalSubscribers = onConnectionNewSubscribers ++ ListBuffer[ActorRef](masterActor)

      val connFromAddress = socket.getRemoteSocketAddress().toString()
      val connFromPort = socket.getPort()

      totalSubscribers.foreach{_ ! NewConnection(self, connActor, connFromAddress, connFromPort, getListenerAddress, getListenerPort)}
   }
}

object TcpListener {
   private case object CheckIncomingConnectionKey
   private case object CheckIncomingConnection

   /**
    * Each listener gets a random name, so several can run in one system.
    */
   def create(implicit system: ActorSystem): ActorRef = {
      val listenerActorConfig = Props[TcpListener]
      system.actorOf(listenerActorConfig,  Common.randomName("TcpListener"))
   }
}
