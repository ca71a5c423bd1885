package de.galbevo.firstspirit.forms;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.GuiControlEvents;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Fields of a form read through the GUI: each request gets the answer to that very request. */
public class BlockingAsyncFormDataTest {

  /** Answers each Get later on another thread, as the GUI does, with the field name as value. */
  private static class GuiAgent implements ActionEventsAgent {
    final List<ActionHandler> _handlers = new CopyOnWriteArrayList<>();
    volatile boolean _silent;

    @Override
    public void register(final ActionProcessingComponent component, final DoneCallback callback) {
      _handlers.add((ActionHandler) component);
    }

    @Override
    public void unregister(final ActionProcessingComponent component) {
      _handlers.remove(component);
    }

    @Override
    public void process(final ActionEvent event, final DoneCallback callback) {
      if (_silent || !(event instanceof GuiControlEvents.Get)) {
        return;
      }
      final GuiControlEvents.Get get = (GuiControlEvents.Get) event;
      final ActionEvent answer = new GuiControlEvents.Value(get.getId(), get.getFieldName(), false, true, false);
      new Thread(() -> {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          return;
        }
        for (ActionHandler handler : _handlers) {
          handler.getHandle(null, answer);
        }
      }).start();
    }
  }

  private final GuiAgent _agent = new GuiAgent();

  private final RemoteFormData _data = new BlockingAsyncFormData(new SpecialistsBroker() {
    @Override
    @SuppressWarnings("unchecked")
    public <S> S requestSpecialist(final SpecialistType<S> type) {
      return (S) _agent;
    }
  }, null, form(), false, null, 1);

  private static GomEditorProvider form() {
    final GomFormElement element = (GomFormElement) Proxy.newProxyInstance(GomFormElement.class.getClassLoader(),
        new Class<?>[] {GomFormElement.class}, (proxy, method, args) -> null);
    return (GomEditorProvider) Proxy.newProxyInstance(GomEditorProvider.class.getClassLoader(),
        new Class<?>[] {GomEditorProvider.class}, (proxy, method, args) -> "findEditor".equals(method.getName()) ? element : null);
  }

  @Test
  public void eachFieldReadsItsOwnValue() {
    final RemoteFormField<?> first = _data.get(null, "first");
    final RemoteFormField<?> second = _data.get(null, "second");
    assertEquals("second", second.get());
    assertEquals("first", first.get());
    assertEquals("second", second.get());
  }

  @Test(expected = RemoteFormData.InaccessibleException.class)
  public void unansweredReadDoesNotReturnTheEarlierValue() {
    final RemoteFormField<?> field = _data.get(null, "field");
    assertEquals("field", field.get());
    _agent._silent = true;
    field.get();
  }
}
