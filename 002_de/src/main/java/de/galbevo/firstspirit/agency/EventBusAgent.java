package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.event.BusIdentifier;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Events are keyed by a BusIdentifier and carry Serializable payloads of the identifier's type.
 */
public interface EventBusAgent {

  /**
   * The Type definition for this specialist.
   */
  SpecialistType<EventBusAgent> TYPE = new SpecialistType<EventBusAgent>() {};

  /**
   * Posts a given Event.
   *
   * @param id    id of this type of Event
   * @param event Event to be posted
   */
  <T extends Serializable> void post(BusIdentifier<T> id, T event);

  /**
   * Registers an Consumer for receiving events.
   *
   * @param id   id of this type of Event
   * @param busListener Consumer which will be called when the event is received.
   */
  <T extends Serializable> void register(BusIdentifier<T> id, Consumer<T> busListener);

  /**
   * Unregisters an Consumer for receiving events.
   *
   * @param id id of this type of Event
   * @param busListener Consumer which was registered before.
   */
  <T extends Serializable> void unregister(BusIdentifier<T> id, Consumer<T> busListener);

  /**
   * This utility method constructs a {@link BusIdentifier}
   * by concatenating a freely chosen identifier with the string form of an array of long values
   * (e.g. project id etc.) to make the identifier unique.
   *
   * @param identifier The actual BusIdentifier as String.
   * @param typeToken  The expected type of the payload.
   * @param values     Optional values to make the BusIdentifier unique. Will be converted
   *                   to a string and appended to the identifier.
   * @return a BusIdentifier to be used as a key to post or obtain an EventBusAgent.
   */
  static <T extends Serializable> BusIdentifier<T> createBusIdentifier(final String identifier,
                                                                       final Class<T> typeToken,
                                                                       final long... values) {
    // Appends Arrays.toString of the values. For example, "news" with 3 and 12 gives "news[3,
    // 12]", and no values give "news[]". The order of the values matters, so 12 and 3 give a
    // different identifier.
    return new BusIdentifier<T>(identifier + Arrays.toString(values), typeToken);
  }
}
