/*
 * Unchecked exception that remembers the cluster node name. Both constructors prefix the message
 * with that name in quotes and pass one fixed error code to the superclass.
 */
package de.galbevo.firstspirit.server.clustering;

import de.galbevo.common.UncheckedException;

public class SlaveNotRegisteredException extends UncheckedException
{
  private static final long serialVersionUID = 1L;

  private static final String ERROR_CODE =
          "fs-resource.server.clustering.SlaveNotRegisteredException";

  private String _clusterNodeName;

  public SlaveNotRegisteredException(String clusterNodeName, String message, Throwable cause)
  {
    // For node "n1" and message "gone", the text becomes Slave 'n1': gone.
    super("Slave '" + clusterNodeName + "': " + message, cause, ERROR_CODE);
    _clusterNodeName = clusterNodeName;
  }

  public SlaveNotRegisteredException(final String clusterNodeName, final String message)
  {
    super("Slave '" + clusterNodeName + "': " + message, ERROR_CODE);
    _clusterNodeName = clusterNodeName;
  }

  public String getClusterNodeName()
  {
    return _clusterNodeName;
  }
}
