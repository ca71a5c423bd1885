package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Map;

/**
 * Callback interface that controls a thread called to perform an asynchronous call to an external service.
 */
@GwtCompatible
public interface ServiceController {

  /**
   * Handles the result retrieved by the service thread.
   */
  @GwtCompatible
  interface ServiceCallback {
    /**
     * As a result of successful invocation the call back can handle the result in the correct threading context,
     * if needed.
     *
     * @param result       The result of invocation, which must be JSON compliant
     */
    void onResult(Object result);

    /**
     * Uses this method to handle the exception thrown by the service thread.
     *
     * @param ex       The exception thrown during service execution
     */
    void onFailure(Throwable ex);
  }

  /**
   * Calls the service asynchronously.
   *
   * @param timeout   The timeout of call.
   * @param params    The input parameters that will be used during service call, which must be JSON compliant.
   * @param callback  The callback to handle the service call result or the thrown exception
   */
  void schedule(long timeout, Map<String, Serializable> params, ServiceCallback callback);

  /**
   * Cancel the execution of service call. This has no effect if the service is already completed (and thus
   * the callback has been formerly called) or it has been already cancelled.
   */
  void cancel();

  /**
   * Check whether the service call is still running, i.e. is/was scheduled, but the callback to handle the result
   * has not been called yet.
   *
   * @return  <code>true</code> if the service call is still running, i.e. is/was scheduled, but the callback to
   *          handle the result has not been called yet and <code>false</code> otherwise.
   */
  boolean isPending();
}
