package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationListener;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.aspects.Validating;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes every Validating query to the host and forwards multi-source validation callbacks to the
 * registered listeners.
 */
public class ValidationMediator implements Validating, MultiSourceValidationListener {

  /**
   * Copy-on-write lets listeners be added or removed while onValidation is iterating over them.
   */
  private final CopyOnWriteArrayList<SignalListener> _signalListeners;
  private final Host _host;

  public ValidationMediator(final Host host) {
    _host = host;
    _signalListeners = new CopyOnWriteArrayList<SignalListener>();
  }

  @Override
  public Set<?> getSources() {
    return _host.getSources();
  }

  @Override
  public ValueState getValidationState() {
    return _host.getValidationState();
  }

  @Override
  public ValueState getValidationState(final Object sourceId) {
    return _host.getValidationState(sourceId);
  }

  @Override
  public String getValidationMessage(final Object sourceId) {
    return _host.getValidationMessage(sourceId);
  }

  @Override
  public void visualize(final Object sourceId) {
    _host.visualize(sourceId);
  }

  @Override
  public void invalidate() {
    _host.invalidate();
  }

  @Override
  public void revalidate() {
    _host.revalidate();
  }

  @Override
  public String getMessageForState(ValueState state) {
    return _host.getMessageForState(state);
  }

  @Override
  public void addValidationListener(final SignalListener listener) {
    // A new listener is signalled at once so it can read the current state; adding the same
    // listener again neither duplicates it nor signals it again.
    if (_signalListeners.addIfAbsent(listener)) {
      listener.onEvent();
    }
  }

  @Override
  public void removeValidationListener(final SignalListener listener) {
    _signalListeners.remove(listener);
  }

  @Override
  public void onValidation(final MultiSourceValidationAware control) {
    // The control argument is ignored; listeners re-query the state through this mediator.
    for (SignalListener signalListener : _signalListeners) {
      signalListener.onEvent();
    }
  }

  /**
   * A controlled validation host.
   */
  public interface Host {

    /**
     * Returns the id's of all of the controlled sources.
     *
     * @return a set of source ids
     */
    Set<?> getSources();

    /**
     * Returns the aggregated validation state of all controlled sources of this host.
     *
     * @return the aggregated validation state
     */
    ValueState getValidationState();

    /**
     * Gets the validation state of a source denoted by the given id.
     *
     * @param sourceId id of the controlled source for which the validation state shall be returned
     * @return the current validation state of the requested source
     */
    ValueState getValidationState(Object sourceId);

    /**
     * Gets the validation message of the source denoted by the given id.
     *
     * @param sourceId id of the controlled source for which the message shall be returned
     * @return the current validation message of the requested source or {@code null} if not available
     */
    String getValidationMessage(Object sourceId);

    /**
     * Gets a human-readable validation message for the given state.
     *
     * @param state the queried state
     * @return a human-readable message for the given state
     */
    String getMessageForState(ValueState state);

    /**
     * Visualizes the errors and warnings of the source identified by the given id.
     *
     * Implementations are expected to trigger visualization using appropriate means, for example, highlighting occurred
     * errors and warnings in GUI controls.
     *
     * @param sourceId id of the controlled source to be visualized
     */
    void visualize(Object sourceId);

    /**
     * Invalidates all controlled sources of this host.
     *
     * Implementations must clear states and visualizations of the controlled sources.
     *
     * @see Validating#invalidate()
     */
    void invalidate();

    /**
     * Revalidates the controlled sources of this host.
     *
     * Implementations must validate the controlled sources and eventually trigger visualization.
     *
     * @see Validating#revalidate()
     */
    void revalidate();
  }

  /**
   * A class with no-op implementations for all methods of {@link Host}.
   */
  public static class HostAdapter implements Host {

    @Override
    public Set<?> getSources() {
      // With no sources the aggregated state stays OK.
      return Collections.emptySet();
    }

    @Override
    public ValueState getValidationState() {
      return ValueState.OK;
    }

    @Override
    public ValueState getValidationState(final Object sourceId) {
      // Every source reports the aggregated state, which is OK unless a subclass overrides it.
      return getValidationState();
    }

    @Override
    public String getValidationMessage(final Object sourceId) {
      return null;
    }

    @Override
    public String getMessageForState(final ValueState state) {
      return null;
    }

    @Override
    public void visualize(final Object sourceId) {
      // no-op
    }

    @Override
    public void invalidate() {
      // no-op
    }

    @Override
    public void revalidate() {
      // no-op
    }
  }
}
