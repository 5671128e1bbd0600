/*
 * Does the caller's part of the library: starts the LAN server, joins a device to a LAN connection,
 * connects, sends, checks, saves and restores the settings, disconnects and stops the server.
 * Run after the build: java -cp target/classes examples/LANDeviceExample.java HOST DEVICEPORT LOCALPORT MESSAGE...
 */
import LANPackage.LANServer;

import ValdeRel.RXTX_Connection_LANDevice;
import ValdeRel.RXTX_Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Example caller of the LAN connection */
public class LANDeviceExample
{
  /** Runs every job once against the device at HOST:DEVICEPORT */
  public static void main(String[] p_Args) throws Exception
  {
    LANServer.s_SelfReference.start(Integer.parseInt(p_Args[2]));

    RXTX_Device o_RXTX_Device = new RXTX_Device()
    {
      @Override
      public void eventConnectionStatus(int p_Status)
      {
        System.out.println("Status: " + p_Status);
      }

      @Override
      public void eventDataReceived(byte[] p_Data, int p_Length)
      {
        System.out.println("Received: " + new String(p_Data, 0, p_Length));
      }
    };

    RXTX_Connection_LANDevice o_Connection = new RXTX_Connection_LANDevice(o_RXTX_Device);
    if (!o_Connection.setInetAddress(p_Args[0]))
    {
      System.out.println("Address is not valid: " + p_Args[0]);
      System.exit(1);
    }
    o_Connection.setPort(Integer.parseInt(p_Args[1]));
    o_Connection.setMessageClosing("closing");

    System.out.println("Connection: " + o_Connection.getConnectionString());
    System.out.println("Connect: " + o_Connection.connect());

    for (int i = 3; i < p_Args.length; i++)
    {
      System.out.println("Send " + p_Args[i] + ": " + o_RXTX_Device.sendMessage(p_Args[i]));
    }
    Thread.sleep(500);
    System.out.println("checkClient: " + o_Connection.checkClient());

    ByteArrayOutputStream o_Bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream o_Out = new ObjectOutputStream(o_Bytes))
    {
      o_Connection.writeExternal(o_Out);
    }
    RXTX_Connection_LANDevice o_Restored = new RXTX_Connection_LANDevice(null);
    o_Restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(o_Bytes.toByteArray())));
    System.out.println("Restored connection: " + o_Restored.getConnectionString());

    System.out.println("Disconnect: " + o_Connection.disconnect());
    LANServer.s_SelfReference.stop();
  }
}
