package jalnevia.view;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UpdateManagerTest {

  @Test
  public void failingQueuedClientDoesNotBlockLaterUpdates() {
    final UpdateManager manager = new UpdateManager();
    manager.lockUpdates();
    manager.update(ev -> {
      throw new IllegalStateException("client failed");
    });
    try {
      // The failing client's exception surfaces from unlockUpdates. The manager must still leave
      // the locked state, so the next update runs at once.
      manager.unlockUpdates();
      fail();
    } catch (final IllegalStateException expected) {
    }

    final boolean[] ran = {false};
    manager.update(ev -> {
      ran[0] = true;
      return null;
    });
    assertTrue(ran[0]);
  }
}
