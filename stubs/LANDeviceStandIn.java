/*
 * Stand-in for the LAN device hardware, which these machines lack. Binds a UDP socket on PORT,
 * prints each datagram it gets and sends the same bytes back to the sender, until it is stopped.
 * Run: java stubs/LANDeviceStandIn.java PORT
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** Echoing UDP stand-in for one LAN device */
public class LANDeviceStandIn
{
  /** Echoes every datagram back to its sender */
  public static void main(String[] p_Args) throws Exception
  {
    try (DatagramSocket o_DatagramSocket = new DatagramSocket(Integer.parseInt(p_Args[0])))
    {
      System.out.println("Device stand-in listening on UDP port " + o_DatagramSocket.getLocalPort());
      while (true)
      {
        DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[65535], 65535);
        o_DatagramSocket.receive(o_DatagramPacket);
        System.out.println("Got " + o_DatagramPacket.getLength() + " bytes: "
          + new String(o_DatagramPacket.getData(), 0, o_DatagramPacket.getLength()));
        o_DatagramSocket.send(new DatagramPacket(o_DatagramPacket.getData(), o_DatagramPacket.getLength(),
          o_DatagramPacket.getSocketAddress()));
      }
    }
  }
}
