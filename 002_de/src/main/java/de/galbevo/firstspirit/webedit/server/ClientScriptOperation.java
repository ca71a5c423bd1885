package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.OperationType;

import java.io.Serializable;

/**
 * Executes _any_ script from the server in any client context when its executed.
 */
public interface ClientScriptOperation {

  /**
   * Key used to request this operation. perform returns null when wait is false, and when true it
   * blocks for the client's Serializable result.
   */
  OperationType<ClientScriptOperation> TYPE = new OperationType<ClientScriptOperation>() {};

  /**
   * Perform the ClientScriptOperation and returns the result of script evaluation, if wait is enabled.
   * <p>
   * If wait is set to <code>true</code> the method hangs, until a response had been returned from the client.
   *
   * @param script
   *          the script to execute
   * @param wait
   *          whether the method "hangs", until it has received the result of the script evaluation from the client
   *
   * @return the result of the script evaluation or <code>null</code> if wait is <code>false</code>.
   */
  Serializable perform(String script, boolean wait);
}
