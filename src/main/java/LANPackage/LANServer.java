/*
 * The one UDP server that all LAN connections share: it sends their datagrams from its socket and
 * hands each received datagram to the registered connections whose address and port sent it.
 */
package LANPackage;

import ValdeRel.RXTX_Connection_LANDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Shared UDP server for the LAN devices */
public class LANServer
{
  public static final LANServer s_SelfReference = new LANServer();

  private static final int MAX_DATAGRAM_SIZE = 65535;

  private final List<RXTX_Connection_LANDevice> m_ListConnections = new CopyOnWriteArrayList<>();
  private volatile DatagramSocket m_DatagramSocket; // null while stopped

  /**
   * @return true if the server socket is open
   */
  public static boolean isStarted()
  {
    return s_SelfReference.m_DatagramSocket != null;
  }

  /**
   * Opens the socket on the local port and starts the thread that receives datagrams
   */
  public synchronized void start(int p_LocalPort) throws SocketException
  {
    stop();
    DatagramSocket o_DatagramSocket = new DatagramSocket(p_LocalPort);
    Thread o_Thread = new Thread(() -> receiveLoop(o_DatagramSocket), "LANServer");
    o_Thread.setDaemon(true);
    m_DatagramSocket = o_DatagramSocket;
    o_Thread.start();
  }

  /**
   * Closes the socket, which ends the receiving thread
   */
  public synchronized void stop()
  {
    if (m_DatagramSocket != null)
    {
      m_DatagramSocket.close();
      m_DatagramSocket = null;
    }
  }

  /**
   * Hands each received datagram to the connections of its sender until the socket is closed
   */
  private void receiveLoop(DatagramSocket p_DatagramSocket)
  {
    while (true)
    {
      DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
      try
      {
        p_DatagramSocket.receive(o_DatagramPacket);
      } catch (IOException e)
      {
        return;
      }
      for (RXTX_Connection_LANDevice o_Connection : m_ListConnections)
      {
        if (o_DatagramPacket.getAddress().equals(o_Connection.getInetAddress()) && o_DatagramPacket.getPort() == o_Connection.getPort())
        {
          o_Connection.eventLANDataReceived(o_DatagramPacket);
        }
      }
    }
  }

  /**
   * @return true if the bytes were sent to the connection's address and port
   */
  public boolean sendMessage(RXTX_Connection_LANDevice p_Connection, byte[] p_MessageBytes, int p_DataLenght)
  {
    DatagramSocket o_DatagramSocket = m_DatagramSocket;
    if (o_DatagramSocket == null)
    {
      return false;
    }
    try
    {
      o_DatagramSocket.send(new DatagramPacket(p_MessageBytes, p_DataLenght, p_Connection.getInetAddress(), p_Connection.getPort()));
    } catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /** Registers the connection for received datagrams */
  public void addRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_Connection)
  {
    m_ListConnections.add(p_Connection);
  }

  /** Unregisters the connection */
  public void removeRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_Connection)
  {
    m_ListConnections.remove(p_Connection);
  }

  /**
   * @return true if the connection is registered
   */
  public boolean containsRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_Connection)
  {
    return m_ListConnections.contains(p_Connection);
  }
}
