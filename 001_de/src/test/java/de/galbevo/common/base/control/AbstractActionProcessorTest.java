package de.galbevo.common.base.control;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AbstractActionProcessorTest {

  private final List<Scheduler.Command> _commands = new ArrayList<Scheduler.Command>();

  /**
   * The scheduler only queues commands; runScheduled runs them on the test thread, so each test
   * decides when queued work runs.
   */
  private final AbstractActionProcessor _processor = new AbstractActionProcessor(new Scheduler() {
    @Override
    public Task repeat(final long milliseconds, final Command command) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Task schedule(final long milliseconds, final Command command) {
      _commands.add(command);
      return null;
    }

    @Override
    public void shutDown() {
    }
  }, null) {
  };

  /**
   * One-element arrays let the anonymous callback record results for the assertions.
   */
  private final boolean[] _done = new boolean[1];
  private final Throwable[] _failure = new Throwable[1];

  private final DoneCallback _callback = new DoneCallback() {
    @Override
    public void onDone() {
      _done[0] = true;
    }

    @Override
    public void onFailure(final Throwable cause) {
      _failure[0] = cause;
    }
  };

  private void runScheduled() {
    // Commands queued while others run are also run, until the queue is empty.
    while (!_commands.isEmpty()) {
      _commands.remove(0).execute();
    }
  }

  private static ModelOwner owner() {
    return new ModelOwner() {
      @Override
      public ModelType getModelType() {
        return new ModelType("model");
      }

      @Override
      public Object getModel() {
        return null;
      }
    };
  }

  @Test
  public void secondOwnerOfAModelTypeIsRejectedThroughTheCallback() {
    _processor.register(owner());
    // Both owners have model type "model"; only the second registration gets the callback and must
    // see the rejection.
    _processor.register(owner(), _callback);
    runScheduled();
    assertTrue(_failure[0] instanceof RegistrationRejectedException);
  }

  @Test
  public void failedAsynchronousGrantReleasesTheQueue() {
    final GrantCallback[] pending = new GrantCallback[1];
    _processor.register(new ActionGrantor() {
      @Override
      public Collection<ActionEventType> getGrantTypes() {
        return Collections.singleton(new ActionEventType("action"));
      }

      @Override
      public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
        // The grant is left pending so the test can fail it later.
        return Grant.async(callback -> pending[0] = callback);
      }
    });
    runScheduled();
    // A failed grant must free the queue; otherwise the registration below would never complete.
    pending[0].onFailure(new IllegalStateException("grant failed"));
    _processor.register(owner(), _callback);
    runScheduled();
    assertTrue(_done[0]);
  }
}
