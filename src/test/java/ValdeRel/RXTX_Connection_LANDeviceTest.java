package ValdeRel;

import static org.junit.Assert.*;

import LANPackage.LANServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs each job against a UDP socket on 127.0.0.1 that plays the device */
public class RXTX_Connection_LANDeviceTest
{
  /** Device that records the status and data it is given */
  static class RecordingDevice extends RXTX_Device
  {
    /**
     * Data events come from the LANServer's receive thread, so both records use thread-safe
     * collections that the test thread can read.
     */
    final List<Integer> m_Status = new CopyOnWriteArrayList<>();
    final BlockingQueue<byte[]> m_Data = new LinkedBlockingQueue<>();

    @Override
    public void eventConnectionStatus(int p_Status)
    {
      m_Status.add(p_Status);
    }

    @Override
    public void eventDataReceived(byte[] p_Data, int p_Length)
    {
      // The received buffer can be larger than the payload, so copying just p_Length bytes lets
      // assertArrayEquals compare the payload alone; "reply" gives a 5-byte array.
      m_Data.add(Arrays.copyOf(p_Data, p_Length));
    }

    /** @return the last status given */
    int lastStatus()
    {
      // Throws if no status was given yet, so it is only called after connect or disconnect.
      return m_Status.get(m_Status.size() - 1);
    }
  }

  private DatagramSocket m_Peer;
  private RecordingDevice m_Device;
  private RXTX_Connection_LANDevice m_Connection;

  /** Starts the server and points a new connection at the peer */
  @Before
  public void setUp() throws Exception
  {
    // Port 0 lets the system pick a free port, and start first stops any server still running.
    LANServer.s_SelfReference.start(0);
    m_Peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    // Makes receive() fail after three seconds instead of blocking the test forever.
    m_Peer.setSoTimeout(3000);
    m_Device = new RecordingDevice();
    m_Connection = new RXTX_Connection_LANDevice(m_Device);
    assertTrue(m_Connection.setInetAddress("127.0.0.1"));
    m_Connection.setPort(m_Peer.getLocalPort());
  }

  /** Unregisters the connection and stops the server */
  @After
  public void tearDown()
  {
    // The server is shared through a static field, so a connection left registered would still get
    // datagrams in later tests.
    LANServer.s_SelfReference.removeRXTX_Connection_LANDevice(m_Connection);
    LANServer.s_SelfReference.stop();
    m_Peer.close();
  }

  /** @return the next datagram the peer gets */
  private DatagramPacket receive() throws Exception
  {
    // Datagrams longer than 100 bytes would be cut short; the messages here are short.
    DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[100], 100);
    m_Peer.receive(o_DatagramPacket);
    return o_DatagramPacket;
  }

  /** @return text of a datagram */
  private static String text(DatagramPacket p_DatagramPacket)
  {
    return new String(p_DatagramPacket.getData(), 0, p_DatagramPacket.getLength());
  }

  @Test
  public void connectSendsProbeOnlyWhileServerRuns() throws Exception
  {
    assertTrue(m_Connection.connect());
    // connect is expected to send a one-byte probe of value 10.
    DatagramPacket o_Probe = receive();
    assertEquals(1, o_Probe.getLength());
    assertEquals(10, o_Probe.getData()[0]);
    assertEquals(RXTX_Connection.CONNECTION_CONNECTED, m_Device.lastStatus());
    assertTrue(m_Device.getIsConnected());

    // Once the server socket is closed, connect is expected to fail.
    LANServer.s_SelfReference.stop();
    assertFalse(LANServer.isStarted());
    assertFalse(m_Connection.connect());
  }

  @Test
  public void sendAndReceiveReachTheOtherSide() throws Exception
  {
    m_Connection.connect();
    // The probe's sender is the server's own socket, so a reply sent there passes through
    // receiveLoop, which matches the peer's address and port to this connection.
    DatagramPacket o_Probe = receive();

    assertTrue(m_Device.sendMessage("hello device"));
    assertEquals("hello device", text(receive()));

    byte[] o_Reply = "reply".getBytes();
    m_Peer.send(new DatagramPacket(o_Reply, o_Reply.length, o_Probe.getSocketAddress()));
    // poll returns null after the timeout, which fails the assert instead of hanging.
    assertArrayEquals(o_Reply, m_Device.m_Data.poll(3, TimeUnit.SECONDS));
  }

  @Test
  public void disconnectSendsClosingMessageAndUnregisters() throws Exception
  {
    m_Connection.setMessageClosing("bye");
    m_Connection.connect();
    receive();

    assertTrue(m_Connection.disconnect());
    assertEquals("bye", text(receive()));
    assertEquals(RXTX_Connection.CONNECTION_NONE, m_Device.lastStatus());
    assertFalse(m_Connection.getIsConnected());
  }

  @Test
  public void connectionStringShowsAddressAndPort()
  {
    assertTrue(m_Connection.getConnectionString().endsWith("127.0.0.1 (" + m_Peer.getLocalPort() + ")"));
    // An empty address is rejected; afterwards the connection string is "-" and connect is
    // refused.
    assertFalse(m_Connection.setInetAddress(""));
    assertEquals("-", m_Connection.getConnectionString());
    assertFalse(m_Connection.connect());
  }

  @Test
  public void checkClientSkipsAfterSendAndDisconnectsAfterTwoFailures() throws Exception
  {
    m_Connection.connect();
    // Clearing the address makes later checks fail; the first check is expected to pass because
    // the probe was just sent, and the second failure in a row is expected to disconnect.
    m_Connection.setInetAddress("");
    assertTrue(m_Connection.checkClient());

    assertFalse(m_Connection.checkClient());
    assertTrue(m_Connection.getIsConnected());
    assertFalse(m_Connection.checkClient());
    assertFalse(m_Connection.getIsConnected());
    assertEquals(RXTX_Connection.CONNECTION_NONE, m_Device.lastStatus());
  }

  @Test
  public void settingsSurviveWriteAndRead() throws Exception
  {
    ByteArrayOutputStream o_Bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream o_Out = new ObjectOutputStream(o_Bytes))
    {
      m_Connection.writeExternal(o_Out);
    }
    RXTX_Connection_LANDevice o_Restored = new RXTX_Connection_LANDevice(new RecordingDevice());
    o_Restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(o_Bytes.toByteArray())));

    assertEquals(m_Connection.getInetAddress(), o_Restored.getInetAddress());
    assertEquals(m_Peer.getLocalPort(), o_Restored.getPort());
  }
}
