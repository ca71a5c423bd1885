package de.galbevo.firstspirit.event;

import de.galbevo.firstspirit.client.push.PushAsync;
import de.galbevo.firstspirit.client.push.PushMessageListener;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * An event receiver to handle bus events.
 */
public interface BusEventReceiver<T extends Serializable> extends PushMessageListener, Consumer<T> {

  /**
   * Receives a bus event.
   *
   * @param event the event to receive.
   */
  @PushAsync
  @Override
  void accept(T event);

}
