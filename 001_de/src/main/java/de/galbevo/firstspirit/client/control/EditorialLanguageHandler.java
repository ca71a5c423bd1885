/*
 * Tracks the editorial language most recently in use and exposes it as a model. Two sources update
 * it: focus requests whose editor identifier carries a language attachment, and sub-tab selection
 * model changes whose recent LanguageIdentifier names a language. Both write into the one Model
 * instance and mark this owner changed only when the language differs, so repeated selections of
 * the same language send no notification. The dispatchers are created inside getHandleTypes and
 * getModelTypes, so those must be called before getHandle and onModelChange, which otherwise hit a
 * null dispatcher.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandleDispatcher;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionReceiver;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.util.Collection;

/**
 * This action handler keeps track of the last selected editorial (content) language.
 * The last active language is held in a model and can be retrieved using
 * {@link #getModel()}.
 *
 */
public class EditorialLanguageHandler implements ActionHandler, ModelOwner, ModelChangeListener
{

  public static final ModelType EDITORIAL_LANGUAGE_MODEL = new ModelType("editorialLanguageModel");

  /**
   * A single Model instance that is changed in place; receivers of change notifications see this
   * same object.
   */
  private final Model _model = new Model();

  /**
   * Null until getModelTypes has run.
   */
  private ModelChangeDispatcher _modelChangeDispatcher;
  /**
   * Null until getHandleTypes has run.
   */
  private ActionHandleDispatcher _actionDispatcher;


  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event)
  {
    // Delegates to the dispatcher built in getHandleTypes, which routes the event to the focus
    // request receiver.
    return _actionDispatcher.getHandle(process, event);
  }


  @Override
  public Collection<ActionEventType> getHandleTypes()
  {
    // Each call replaces the dispatcher with a fresh one and registers the receiver again.
    _actionDispatcher = new ActionHandleDispatcher();

    FocusEvents.enrolForRequest(_actionDispatcher, new ActionReceiver<Handle<?>, FocusEvents.Request>()
    {
      @Override
      public Handle<?> onAction(final ActionProcess process, final FocusEvents.Request data)
      {
        if(data != null)
        {
          final EditorIdentifier identifier = data.getEditorId();
          if(identifier != null)
          {
            // The attachment is looked up by name and cast to Language; a non-Language attachment
            // would fail here.
            Language language = (Language)identifier.getAttachment(EditorIdentifier.Attachments.LANGUAGE.getName());
            if(language != null)
            {
              // Assigning and marking only on a real change avoids spurious model notifications.
              if(!Objects.equal(_model._lastActiveLanguage, language))
              {
                _model._lastActiveLanguage = language;
                process.markChanged(EditorialLanguageHandler.this);
              }
            }
          }
        }
        return Handle.done();
      }
    });

    return _actionDispatcher.getHandleTypes();
  }


  @Override
  public Collection<ModelType> getModelTypes()
  {
    _modelChangeDispatcher = new ModelChangeDispatcher();

    EditorialSubTabHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialSubTabHandler.ViewSelectionModel>()
    {
      @Override
      public void onModelChange(final ActionProcess process, final EditorialSubTabHandler.ViewSelectionModel model)
      {
        // A missing sub-tab model leaves the last language unchanged rather than clearing it.
        if(model == null)
        {
          // no sub tab selection model - no need to remember the language in this case
          return;
        }

        final LanguageIdentifier recentLanguageIdentifier = model.getRecentIdentifier(LanguageIdentifier.class);
        // With no recent language identifier, the language is null and nothing is updated.
        final Language language = recentLanguageIdentifier != null ? recentLanguageIdentifier.getLanguage() : null;

        if(language != null)
        {
          // The first language found always counts as a change, because the stored value starts as
          // null.
          if(!language.equals(_model._lastActiveLanguage))
          {
            _model._lastActiveLanguage = language;
            process.markChanged(EditorialLanguageHandler.this);
          }
        }
      }

    });


    return _modelChangeDispatcher.getModelTypes();
  }


  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
  {
    // Requires getModelTypes to have built the dispatcher; forwards only the sub-tab model changes
    // registered there.
    _modelChangeDispatcher.onModelChange(process, event);
  }


  @Override
  public ModelType getModelType()
  {
    return EDITORIAL_LANGUAGE_MODEL;
  }

  /**
   * Registers a receiver for changes of EDITORIAL_LANGUAGE_MODEL and hands it the shared Model
   * instance.
   */
  public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Model> receiver)
  {
    final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit()
    {
      @Override
      public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
      {
        if(event.getType() == EDITORIAL_LANGUAGE_MODEL)
        {
          Model model = (Model)event.getModel();
          receiver.onModelChange(process, model);
        }
      }
    };
    dispatcher.register(EDITORIAL_LANGUAGE_MODEL, unit);
  }


  @Override
  public Object getModel()
  {
    return _model;
  }


  public static class Model
  {
    /**
     * Null until a language is first seen; nothing here sets it back to null.
     */
    private Language _lastActiveLanguage;

    /**
     * The private constructor lets only code in this file create the model.
     */
    private Model()
    {
    }

    public Language getLastActiveLanguage()
    {
      return _lastActiveLanguage;
    }

  }

}
