package de.galbevo.firstspirit.agency;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NotificationAgentImplTest {

  @Test
  public void quitWhileNotifiedDoesNotStopDelivery() {
    final NotificationAgentImpl agent = new NotificationAgentImpl();
    final NotificationAgent.Participant sender = agent.participate();
    final AtomicInteger received = new AtomicInteger();
    final NotificationAgent.Participant[] receivers = new NotificationAgent.Participant[3];
    for (int i = 0; i < receivers.length; i++) {
      final NotificationAgent.Participant receiver = agent.participate();
      // Each receiver quits from inside its own callback, so delivery must go on while the set of
      // observers changes in the middle of a publish.
      receiver.observe("saved", () -> {
        received.incrementAndGet();
        receiver.quit();
      });
      receivers[i] = receiver;
    }
    sender.publish("saved");
    // All three callbacks must still run, so quitting one receiver must not skip the ones after
    // it.
    assertEquals(3, received.get());
  }
}
