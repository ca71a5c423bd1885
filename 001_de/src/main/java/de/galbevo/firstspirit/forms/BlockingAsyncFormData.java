/*
 * Exposes the fields of an element's form as remote fields whose every read and write is a request
 * event sent through the ActionEventsAgent and answered asynchronously by another party. get
 * checks that the form has an editor for the name, optionally waits on the Blocker, and returns a
 * new field object bound to a language. Each field registers itself as a handler for control
 * responses, tags its requests with its own id, and blocks its calling thread on a lock condition
 * until getHandle delivers a matching response of the expected type or the wait times out.
 */
package de.galbevo.firstspirit.forms;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.GuiControlEvents;
import de.galbevo.firstspirit.common.TimeoutException;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple asynchronous implementation of {@link RemoteFormData}.
 *
 */
public class BlockingAsyncFormData implements RemoteFormData {

  /**
   * Used by the public constructor both as the Blocker's limit and as the per-wait timeout of
   * every field.
   */
  private static final long DEFAULT_MAX_AWAIT_SECONDS = 30;

  private final SpecialistsBroker _broker;
  
  private final IDProvider _element;

  private GomEditorProvider _form;

  private final boolean _meta;

  /**
   * May be null, in which case get returns a field without waiting.
   */
  private final Blocker _blocker;
  
  /**
   * Seconds; also bounds each single wait inside waitForAnswer, so one call can take longer in
   * total if responses of another type keep arriving.
   */
  private final long _maxAwaitSeconds;
  
  /**
   * Creates a new instance of {@link BlockingAsyncFormData}
   */
  public BlockingAsyncFormData(SpecialistsBroker broker, IDProvider element, GomEditorProvider form, boolean isMeta, Blocker blocker ) {
      this( broker, element, form, isMeta, blocker, DEFAULT_MAX_AWAIT_SECONDS);
  }
  /**
   * Creates a new instance of {@link BlockingAsyncFormData}
   */
  BlockingAsyncFormData(SpecialistsBroker broker, IDProvider element, GomEditorProvider form, boolean isMeta, Blocker blocker, long maxAwaitSeconds ) {
    _broker = broker;
    _element = element;
    _meta = isMeta;
    _form = form;
    _blocker = blocker;
    _maxAwaitSeconds = maxAwaitSeconds;
  }


  @Override
  public GomEditorProvider getForm() {
     return _form;
  }

  @Override
  public RemoteFormField<?> get(Language language, String fieldName) throws NoSuchFormFieldException, InaccessibleException {
    GomFormElement formElement = _form.findEditor(fieldName);
    // The name is checked against the form before any blocking, so an unknown field fails at once.
    if(formElement == null) {
      throw new NoSuchFormFieldException(fieldName);
    }
    
    if(_blocker != null) {
      try {
        _blocker.block( _maxAwaitSeconds );
      } catch(TimeoutException e) {
        // A Blocker timeout is reported as the field being inaccessible.
        throw new RemoteFormData.InaccessibleException();
      }
    }
    
    
    // For meta data the given language is ignored and the meta language is used; each call creates
    // and registers a new field object.
    return new FormFieldImpl<Object>(_meta ? _broker.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage() : language, fieldName);
  }


  private class FormFieldImpl<T> implements RemoteFormField<T>, ActionHandler {

    private final ReentrantLock _lock;
    private final Condition _wait;
    
    private final Language _language;
    private final String _fieldName;
    
    private final ActionEventsAgent _actionEventsAgent;
    
    private Class<T> _type = null;
    /**
     * Last response addressed to this field, written by getHandle and taken (reset to null) by
     * waitForAnswer; guarded by _lock.
     */
    private GuiControlEvents.ControlResponseEvent _response = null;
    
    /**
     * Lets a field tell responses to its own requests from responses to other fields.
     */
    private final UUID _id = UUID.randomUUID();
    
    public FormFieldImpl(Language language, String fieldName) {
      _language = language;
      _fieldName = fieldName;
      _lock = new ReentrantLock();
      _wait = _lock.newCondition();

      _actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);

      // Registering in the constructor means the field receives responses as soon as it exists,
      // before its first request.
      _actionEventsAgent.register(this, null);
    }
    
    
    /* (non-Javadoc)
     * @see de.galbevo.common.base.control.ActionHandler#getHandleTypes()
     */
    @Override
    public Collection<ActionEventType> getHandleTypes() {
      // Only control responses reach getHandle, which is why the cast there is expected to hold.
      return Collections.singleton( GuiControlEvents.ControlResponseEvent.TYPE );
    }


    /* (non-Javadoc)
     * @see de.galbevo.common.base.control.ActionHandler#getHandle(de.galbevo.common.base.control.ActionProcess, de.galbevo.common.base.control.ActionEvent)
     */
    @Override
    public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
      _lock.lock();
      try {
        
        // Only a response with a matching id is stored and wakes the waiters; waitForAnswer
        // re-checks the type after any wakeup.
        final GuiControlEvents.ControlResponseEvent response = (GuiControlEvents.ControlResponseEvent) event;
        if(_id.equals( response.getId() )) {
          _response = response;
          _wait.signalAll();
        }
        
      } finally {
        _lock.unlock();
      }
      
      // Every control response is acknowledged the same way, whether its id matches or not.
      return Handle.done();
    }
    

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#getName()
     */
    @Override
    public String getName() {
      return _fieldName;
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#getType()
     */
    @Override
    public Class<T> getType() {
      // The type is asked for once and cached; later calls return it without sending an event.
      if(_type == null) {
        ActionEvent event = new GuiControlEvents.GetType(_id, _element, _fieldName, _language);
        _actionEventsAgent.process(event, null);
        
        final GuiControlEvents.IsType isType = waitForAnswer( GuiControlEvents.IsType.class );
        // The reported class is used as Class<T> unchecked.
        _type = (Class<T>) isType.getClazz();
      }
      
      return _type;
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#isSet()
     */
    @Override
    public boolean isSet() {
      // isSet, isEmpty, isDefault and get each send a fresh Get request and read one flag or the
      // data from the Value answer, so nothing is cached between calls.
      _actionEventsAgent.process( new GuiControlEvents.Get(_id, _element, _fieldName, _language), null);
      
      final GuiControlEvents.Value value = waitForAnswer( GuiControlEvents.Value.class );
      return value.isSet();
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#isEmpty()
     */
    @Override
    public boolean isEmpty() {
      _actionEventsAgent.process( new GuiControlEvents.Get(_id, _element, _fieldName, _language), null);
      
      final GuiControlEvents.Value value = waitForAnswer( GuiControlEvents.Value.class );
      return value.isEmpty();
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#isDefault()
     */
    @Override
    public boolean isDefault() {
      _actionEventsAgent.process( new GuiControlEvents.Get(_id, _element, _fieldName, _language), null);
      
      final GuiControlEvents.Value value = waitForAnswer( GuiControlEvents.Value.class );
      return value.isDefault();
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#get()
     */
    @Override
    public T get() {
      _actionEventsAgent.process( new GuiControlEvents.Get(_id, _element, _fieldName, _language), null);
      
      final GuiControlEvents.Value value = waitForAnswer( GuiControlEvents.Value.class );
      return (T) value.getData();
    }
    

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#set(java.lang.Object)
     */
    @Override
    public void set(Object value) throws InappropriateValueException, UnsupportedOperationException {
      ActionEvent event = new GuiControlEvents.Set(_id, _element, _fieldName, _language, value);
      _actionEventsAgent.process(event, null);
      
      final GuiControlEvents.HasSet hasSet =  waitForAnswer( GuiControlEvents.HasSet.class );
      // set blocks until the HasSet answer arrives and then lets that answer decide, through
      // throwIfFailed, whether the caller gets an exception.
      hasSet.throwIfFailed();
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#setToDefault()
     */
    @Override
    public void setToDefault() throws UnsupportedOperationException {
      ActionEvent event = new GuiControlEvents.SetToDefault(_id, _element, _fieldName, _language);
      _actionEventsAgent.process(event, null);
      
      final GuiControlEvents.HasSetToDefault hasSetToDefault =  waitForAnswer( GuiControlEvents.HasSetToDefault.class );
      hasSetToDefault.throwIfUnsupported();
    }
    

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.forms.FormField#validate(java.lang.Object)
     */
    @Override
    public void validate(Object value) throws UnsupportedOperationException {
      // Validation is not offered through events, so every call fails.
      throw new UnsupportedOperationException();
    }
    
    
    /**
     * Because getHandle stores the response in a field, an answer that arrives before this method
     * takes the lock, even during process itself, is still found on the first pass.
     */
    private <T extends GuiControlEvents.ControlResponseEvent> T waitForAnswer(Class<T> type) {
      
      _lock.lock();
            
      try {
        while(true) {
          final GuiControlEvents.ControlResponseEvent response = _response;
          // Clearing on read means each response is used once and a response of the wrong type is
          // dropped rather than kept for a later request.
          _response = null;
          // Example: waiting for Value with the default 30 seconds, a HasSet answer is dropped and
          // the wait starts again for another 30 seconds; an Inaccessible answer, or 30 seconds
          // without a signal, ends in InaccessibleException.
          if(type.isInstance( response )) {
            return type.cast( response );
            
          } else if(response instanceof GuiControlEvents.Inaccessible
              || !_wait.await( _maxAwaitSeconds, TimeUnit.SECONDS )) {
            // timeout or element no longer accessible
            throw new InaccessibleException();
          }
        }
        
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the unchecked InterruptedError, so callers up the
        // stack can still see it.
        Thread.currentThread().interrupt();
        throw new InterruptedError();
        
      } finally {
        _lock.unlock();
      }
    
    }
    
    
  }
  
}
