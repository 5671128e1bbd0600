package ValdeRel;

import SwingModelPackage.SinglePropertyChangeSupport;

import java.io.Externalizable;

/** Base class of the connection that one device sends and receives through */
public abstract class RXTX_Connection implements Externalizable
{
  public static final int CONNECTION_NONE = 0;
  public static final int CONNECTION_CONNECTED = 1;

  protected RXTX_Device m_RXTX_Device; // Device that uses this connection
  protected SinglePropertyChangeSupport m_SinglePropertyChangeSupport;

  private String m_MessageClosing = ""; // Message sent to the device before disconnecting

  /** Constructor */
  public RXTX_Connection(RXTX_Device p_RXTX_Device)
  {
    m_RXTX_Device = p_RXTX_Device;
  }

  /**
   * @return message sent before disconnecting, "" if none
   */
  public String getMessageClosing()
  {
    return m_MessageClosing;
  }

  /**
   * @param p_MessageClosing message sent before disconnecting
   */
  public void setMessageClosing(String p_MessageClosing)
  {
    m_MessageClosing = p_MessageClosing;
  }

  /** @return true if connected */
  public abstract boolean connect();

  /** @return true if disconnected */
  public abstract boolean disconnect();

  /** @return true if the connection is open */
  public abstract boolean getIsConnected();

  /** @return text that describes the connection */
  public abstract String getConnectionString();

  /** @return true if the bytes were sent */
  public abstract boolean sendMessage(byte[] p_MessageBytes, int p_DataLenght);
}
