package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.event.BusEventReceiver;
import de.galbevo.firstspirit.event.BusIdentifier;

import java.io.Serializable;

/**
 * This manager provides an interface for bus event transmission.
 * <p/>
 * <table class="tableblock" border="1" cellpadding="5" cellspacing="0" width="100%">
 * <col style="width:25%">
 * <col style="width:75%">
 * <tr><th>Context</th><th>Access</th></tr>
 * <tr><td>Global Script</td><td></td></tr>
 * <tr><td>Global Widget</td><td></td></tr>
 * <tr><td>Global Action</td><td></td></tr>
 * <tr><td>Project Script (Always)</td><td></td></tr>
 * <tr><td>Project Script (EventHandler)</td><td></td></tr>
 * <tr><td>Project Script (Preview)</td><td></td></tr>
 * <tr><td>Project Script (Generation)</td><td></td></tr>
 * <tr><td>Project Script (Others)</td><td></td></tr>
 * <tr><td>Project Script (Consistency)</td><td></td></tr>
 * <tr><td>Project Widget (Always)</td><td></td></tr>
 * <tr><td>Project Widget (EventHandler)</td><td></td></tr>
 * <tr><td>Project Widget (Preview)</td><td></td></tr>
 * <tr><td>Project Widget (Generation)</td><td></td></tr>
 * <tr><td>Project Widget (Others)</td><td></td></tr>
 * <tr><td>Project Action (Always)</td><td></td></tr>
 * <tr><td>Project Action (EventHandler)</td><td></td></tr>
 * <tr><td>Project Action (Preview)</td><td></td></tr>
 * <tr><td>Project Action (Generation)</td><td></td></tr>
 * <tr><td>Project Action (Others)</td><td></td></tr>
 * <tr><td>ContentCreator (Always)</td><td></td></tr>
 * <tr><td>ContentCreator (Preview)</td><td></td></tr>
 * <tr><td>ContentCreator (Generation)</td><td>Presentation</td></tr>
 * <tr><td>ContentCreator (Others)</td><td>Presentation</td></tr>
 * </table>
 */
@PublicManager
public interface EventBusManager {

  /**
   * The name for registration
   */
  public static final String NAME = "EventBusManager";

  /**
   * Sends a bus event. Every subscriber will receive the event be a corresponding {@link BusEventReceiver}.
   *
   * @param busIdentifier Represents the bus for the specific event.
   * @param event         Bus event to send.
   * @param <T>           Type of the bus event. Same as type parameter of the corresponding {@link BusIdentifier}. Must be serializable.
   */
  public <T extends Serializable> void post(BusIdentifier<T> busIdentifier, T event);

  /**
   * This method registers a {@link BusEventReceiver} for a given bus identifier.
   * The provided receiver will receive all events that are posted using the given bus identifier.
   * As this method will return {@code void} it cannot be unregistered later.
   *
   * @param busIdentifier Represents the bus for the specific event.
   * @param receiver      The receiver to handle all bus events.
   * @param <T>           Type of the bus event. Same as type parameter of the corresponding {@link BusIdentifier}. Must be serializable.
   */
  public <T extends Serializable> void register(BusIdentifier<T> busIdentifier, BusEventReceiver<T> receiver);
}
