package SwingModelPackage;

import java.beans.PropertyChangeSupport;

/** Property change support of one source object */
public class SinglePropertyChangeSupport extends PropertyChangeSupport
{
  /** Constructor */
  public SinglePropertyChangeSupport(Object p_SourceBean)
  {
    super(p_SourceBean);
  }
}
