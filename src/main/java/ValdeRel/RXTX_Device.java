package ValdeRel;

/** Device that talks through one connection; the caller implements the events */
public abstract class RXTX_Device
{
  private RXTX_Connection m_RXTX_Connection; // Connection the device sends through

  /**
   * @param p_RXTX_Connection connection the device sends through
   */
  public void setRXTX_Connection(RXTX_Connection p_RXTX_Connection)
  {
    m_RXTX_Connection = p_RXTX_Connection;
  }

  /**
   * @return true if the connection is open
   */
  public boolean getIsConnected()
  {
    return m_RXTX_Connection != null && m_RXTX_Connection.getIsConnected();
  }

  /**
   * @return result of the connection's disconnect, false if there is no connection
   */
  public boolean disconnect()
  {
    return m_RXTX_Connection != null && m_RXTX_Connection.disconnect();
  }

  /**
   * @return result of the connection's send, false if there is no connection
   */
  public boolean sendMessage(String p_Message)
  {
    if (m_RXTX_Connection == null)
    {
      return false;
    }
    byte[] o_MessageBytes = p_Message.getBytes();
    return m_RXTX_Connection.sendMessage(o_MessageBytes, o_MessageBytes.length);
  }

  /** Called when the connection status changes to one of the RXTX_Connection.CONNECTION_ values */
  public abstract void eventConnectionStatus(int p_Status);

  /** Called with the bytes received from the device */
  public abstract void eventDataReceived(byte[] p_Data, int p_Length);
}
