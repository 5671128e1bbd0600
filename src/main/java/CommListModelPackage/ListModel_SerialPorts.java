package CommListModelPackage;

import javax.swing.DefaultListModel;

/** List model of the serial port names shown in the GUI */
public class ListModel_SerialPorts extends DefaultListModel<String>
{
  /** Constructor */
  public ListModel_SerialPorts()
  {
    super();
  }
}
