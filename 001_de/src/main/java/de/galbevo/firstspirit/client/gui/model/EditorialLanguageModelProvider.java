/*
 * Tracks the editor's last active language and reports it as an EditorialLanguageModel. The
 * provider registers itself with the action processor. getModelTypes builds a dispatcher enrolled
 * with EditorialLanguageHandler, and onModelChange forwards events to that dispatcher, so
 * getModelTypes must run before any event arrives. The inner receiver updates the cached language
 * and notifies the listener set by init.
 */
package de.galbevo.firstspirit.client.gui.model;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.control.EditorialLanguageHandler;

import java.util.Collection;

public class EditorialLanguageModelProvider implements ModelProvider<EditorialLanguageModel>, ModelChangeListener {
  private ModelListener<EditorialLanguageModel> _notification;
  private Language _language;
  private final ActionProcessor _processor;
  private ModelChangeDispatcher _dispatcher;

  public EditorialLanguageModelProvider(final ActionProcessor processor) {
    _processor = processor;
    _processor.register(this);
  }

  @Override
  public ModelType<EditorialLanguageModel> getModelType() {
    return EditorialLanguageModel.EDITORIAL_LANGUAGE;
  }

  @Override
  public void init(final ModelListener<EditorialLanguageModel> notification) {
    _notification = notification;
  }

  @Override
  public void close() {
    _processor.unregister(this);
    _notification = null;
    _language = null;
  }

  @Override
  public Collection<de.galbevo.common.base.control.ModelType> getModelTypes() {
    // Each call replaces the dispatcher, so events only reach the receiver enrolled by the latest
    // call.
    _dispatcher = new ModelChangeDispatcher();
    EditorialLanguageHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<EditorialLanguageHandler.Model>() {
      @Override
      public void onModelChange(final ActionProcess process, final EditorialLanguageHandler.Model model) {
        if(model != null) {
          final Language language = model.getLastActiveLanguage();
          // Null languages and repeats are ignored, and the cache is updated even when no listener
          // is set yet.
          if(language != null && !Objects.equal(_language, language)) {
            _language = language;
            // The listener is read once, so a concurrent close() cannot null it between the check
            // and the call.
            final ModelListener<EditorialLanguageModel> notification = _notification;
            if(notification != null) {
              notification.modelChanged(new EditorialLanguageModelImpl(language));
            }
          }
        }
      }
    });
    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  @Override
  public EditorialLanguageModel getModel() {
    // Returns a fresh wrapper; its language is null before the first change and after close().
    return new EditorialLanguageModelImpl(_language);
  }
}
