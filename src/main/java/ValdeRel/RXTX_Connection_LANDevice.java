/*
 * Holds the address and port of one LAN client and ties its device to the shared LAN server, which
 * does the actual sending and delivers received datagrams back here. connect() clears any earlier
 * registration, checks that the address answers, then registers with the server and sends a
 * one-byte probe. Connected state is not stored locally; it is whether the server's list holds
 * this object. checkClient() is meant to be called repeatedly: it skips one probe after each send
 * and disconnects the device after two failed probes in a row.
 */
package ValdeRel;

import CommListModelPackage.ListModel_SerialPorts;

import LANPackage.LANServer;

import SwingModelPackage.SinglePropertyChangeSupport;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.DatagramPacket;
import java.net.InetAddress;

/** Class for LAN connection. This class needs to hold information of the LAN device */
public class RXTX_Connection_LANDevice extends RXTX_Connection
{
  public static final int SOFTWAREVERSION = 1;
  public static final int REACHABLE_TIMEOUT = 3000;
  public static ListModel_SerialPorts s_ListModel_SerialPorts = new ListModel_SerialPorts();

  private static final String PARAM_DIVIDER = ";";

  private int COMM_BAUDRATE = 9600;

  private InetAddress m_InetAddress; // Inet address of client to send data to
  private int m_Port; // Port of the target client
  private String m_HostName; // Client host name to show in GUI
  private boolean m_JustSendedMessage; // Is set to true when a message is send. The client does not response to the send message
  private boolean m_JustConnected;
  private int m_CheckCounter; // Counts failed reachability checks. Gets reset to 0 when reachable
  
  //helper
  private final Object m_SyncConnection = new Object();
  
  /** Constructor */
  public RXTX_Connection_LANDevice(RXTX_Device p_RXTX_Device)
  {
    super(p_RXTX_Device);

    // Fields are set before the device is linked, so the device never sees this connection with
    // unset fields.
    initMembers();

    if(p_RXTX_Device!=null)
    {
      // The device is pointed back at this connection, so the device's sends and status calls
      // reach it.
      p_RXTX_Device.setRXTX_Connection(this);
    }
  }

  /** Initialize members */
  private void initMembers() 
  {
    m_InetAddress = null;
    m_HostName = "";
    m_Port = 0;
    m_JustSendedMessage = false;
    m_JustConnected = false;
    m_SinglePropertyChangeSupport = new SinglePropertyChangeSupport(this);
    m_CheckCounter = 0;
  }  

  /**
   * @param p_Port port of the target client
   */
  public void setPort(int p_Port) 
  {
    m_Port = p_Port;
  }

  /**
   * @return port of the target client
   */
  public int getPort() 
  {
    return m_Port;
  }

  /**
   * @param p_Name host name or address of the client
   * @return true if param was correct
   */
  public boolean setInetAddress(String p_Name) 
  {
    if (p_Name != null && p_Name.length() > 0) 
    {
      try 
      {
        // Name resolution can block; any failure falls to the catch, which clears a previously set
        // address. A null or empty name also clears it and returns false.
        m_InetAddress = InetAddress.getByName(p_Name);
      } catch (Exception e) 
      {
        m_InetAddress = null;
      }

      if (m_InetAddress == null) 
      {
        return false;
      }
    } else 
    {
      m_InetAddress = null;
      return false;
    }
    return true;
  }

  
  /**
   * @return inet address of the client
   */
  public InetAddress getInetAddress() 
  {
    return m_InetAddress;
  }


  /** 
   * Registers this connection at the LAN server if the client can be reached
   * @return true if connected
   */
  @Override
  public boolean connect() 
  {
    if(!LANServer.isStarted())
    {
      return false;
    }

    // Reset so that failures from an earlier session do not count toward the next disconnect.
    m_CheckCounter = 0;

    LANServer.s_SelfReference.removeRXTX_Connection_LANDevice(this); // Remove duplicates 
    // Status is reset before the checks, so a failed attempt leaves the device showing no
    // connection.
    m_RXTX_Device.eventConnectionStatus(CONNECTION_NONE);

    if(m_InetAddress==null)
    {
      return false;
    }

    // Only the address is probed; the port plays no part in the check.
    if(isReachable(m_InetAddress.getHostAddress(), m_Port)==false) // Check if a InetAddress can be reached
    {
      return false;
    }

    m_HostName = "";

    // Add this connection to the list in the LANServer
    m_JustConnected = true;
    LANServer.s_SelfReference.addRXTX_Connection_LANDevice(this);

    byte arr[] = new byte[1];
    arr[0] = 10;
    // Going through sendMessage also sets m_JustSendedMessage, so the first later checkClient call
    // skips its probe.
    sendMessage(arr, 1); // Check 

    m_RXTX_Device.eventConnectionStatus(CONNECTION_CONNECTED);    

    return true;
  }

  /** 
   * Sends the closing message and removes this connection from the LAN server
   */
  @Override
  public boolean disconnect() 
  {
    m_HostName = "";

    // The closing message is sent before removal, because getIsConnected reads the server's list
    // and turns false once this connection is removed.
    if(getIsConnected() && getMessageClosing().length()>0 && m_RXTX_Device!=null) // Send closing message
    {
      m_RXTX_Device.sendMessage(getMessageClosing());
    }

    LANServer.s_SelfReference.removeRXTX_Connection_LANDevice(this);
    m_RXTX_Device.eventConnectionStatus(CONNECTION_NONE);    

    return true;
  }

  /** 
   * @return true if the LAN server holds this connection
   */
  @Override
  public boolean getIsConnected() 
  {
    if (LANServer.s_SelfReference.containsRXTX_Connection_LANDevice(this)) 
    {
      return true;
    } else {
      return false;
    }
  }



  /** 
   * Check if client is reachable; disconnects the device after repeated failures
   */
  public boolean checkClient()
  {
    boolean boolIsReachable = true;

    RXTX_Device o_RXTX_Device;
    InetAddress o_InetAddress;

    o_RXTX_Device = m_RXTX_Device;
    o_InetAddress = m_InetAddress;

    // A device that is not connected needs no probe, and its counter restarts from zero.
    if(o_RXTX_Device.getIsConnected()==false)
    {
      m_CheckCounter = 0;
      return false;
    }

    // Each send lets exactly one check pass without probing, because the flag is cleared here.
    if (m_JustSendedMessage) // Did we just send a message to the target client
    {
      m_JustSendedMessage = false;
      return (true);
    }

    boolIsReachable = isReachable(o_InetAddress, m_Port);
    if (o_RXTX_Device!=null)
    {
      if(boolIsReachable==false)
      {
        if(o_RXTX_Device.getIsConnected())
        {
          m_CheckCounter++;
        }

        // Two failures in a row are needed: the first makes the counter 1, with no action, and the
        // second makes it 2, which disconnects. Any success in between resets it to 0.
        if(m_CheckCounter>1)
        {
          // Disconnect
          o_RXTX_Device.disconnect();
        }
      }else
      {
        m_CheckCounter = 0;
      }
    }

    return (boolIsReachable);
  }

  /** 
   * @return true if the address can be resolved and reached
   */
  public static boolean isReachable(String p_Address, int p_ClientPort)
  {
    boolean boolIsReachable = true;
    try
    {
      // An unresolvable name throws here and is reported as unreachable.
      boolIsReachable = isReachable(InetAddress.getByName(p_Address), p_ClientPort);
    } catch (Exception e)
    {
      return false;
    }

    return boolIsReachable;
  }
  
  public static final Object m_SyncReachable =  new Object();

  /** 
   * @return true if the address can be reached
   */
  public static boolean isReachable(InetAddress p_InetAddress, int p_Port) // The port is not used, only the address is checked
  {
    if(p_InetAddress==null)
    {
      return false;
    }

    boolean boolIsReachable = true;
    try 
    {
      // The static lock serializes probes from all connections, so a caller may wait for other
      // probes, each taking up to 2s, before its own runs.
      synchronized(m_SyncReachable)
      {
        // The JDK tries an ICMP echo or a TCP connection attempt, depending on privileges, and
        // returns false on timeout.
        boolIsReachable = p_InetAddress.isReachable(2000); // 2s
      }
    } catch (Exception e) 
    {
      boolIsReachable = false;
    }

    return boolIsReachable;
  }  

  /**
   * Forwards received LAN data to the device
   */
  public void eventLANDataReceived(DatagramPacket p_DatagramPacket)
  {
    if(p_DatagramPacket==null)
    {
      return;
    }

    if(m_RXTX_Device!=null)
    {
      // The length is passed because the packet buffer can be longer than the bytes actually
      // received.
      m_RXTX_Device.eventDataReceived(p_DatagramPacket.getData(), p_DatagramPacket.getLength());
    }
  }
  
  /** 
   * @return host name, address and port of the client
   */
  @Override
  public String getConnectionString()
  {
    if(m_InetAddress==null)
    {
      return "-";
    }

    final StringBuilder o_StringBuilder = new StringBuilder();

    o_StringBuilder.append(m_HostName);
    o_StringBuilder.append(" ");
    o_StringBuilder.append(m_InetAddress.getHostAddress());
    o_StringBuilder.append(" (");
    o_StringBuilder.append(m_Port);
    o_StringBuilder.append(")");

    return o_StringBuilder.toString();
  }

  /** 
   * @return result of the LAN server send
   */
  @Override
  public boolean sendMessage(byte[] p_MessageBytes, int p_DataLenght)
  {
    // The flag is set before the send and stays set whatever the server returns.
    m_JustSendedMessage = true;

    return LANServer.s_SelfReference.sendMessage(this, p_MessageBytes, p_DataLenght);
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The layout is an int version, a UTF address, then an int port; readExternal must read them
    // in the same order.
    out.writeInt(SOFTWAREVERSION);

    if(m_InetAddress==null)
    {
      // An empty string stands for no address; on reading, setInetAddress("") turns it back into
      // null.
      out.writeUTF("");
    }else
    {
      out.writeUTF(m_InetAddress.getHostAddress());
    }

    out.writeInt(m_Port);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The version is read so the stream stays aligned with the layout written above.
    int iDataVersion = in.readInt();

    String stringInetAddress = in.readUTF();

    m_Port = in.readInt();

    // The address is resolved again here, which may block; if it cannot be resolved, the
    // connection is left with no address.
    setInetAddress(stringInetAddress);
  }
  
}
