/*
 * Drives the client-side assembly of a feature transport: one FeatureCreationModelImpl collects
 * store elements and entity sources while the user adds, removes, renames, saves, builds a feature
 * file, installs or closes. The action processor asks getGrant and getHandle for each event, and
 * the three add events are granted only behind a CREATE_FEATURE event. When no model exists yet,
 * handleAddToFeature itself triggers creation and then replays the add. Each model change calls
 * process.markChanged(this), so receivers subscribed through enrolForDispatch get the model under
 * FEATURE_TRANSPORT_MODEL. Server work goes through the host's ServerConnection and
 * FeatureManager, and getProject or getConnection throw IllegalStateException when the host has
 * none.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.Nothing;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.dialog.feature.FeatureCreateDialog;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.feature.ElementNotValidForFeatureException;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureCreationModelImpl;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.or.EntityInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Handles and grants the feature-transport event types and owns the model published under
 * FEATURE_TRANSPORT_MODEL; the model field is null until a feature is created and becomes null
 * again on CLOSE_FEATURE.
 */
public class FeatureTransportHandler implements ActionHandler,
                                                ActionGrantor,
                                                ModelOwner,
                                                RegistrationListener
{
   /**
    * A single shared instance: getModelType returns it and enrolForDispatch compares event types
    * with ==, so receivers see only events carrying this exact object.
    */
   private static final ModelType FEATURE_TRANSPORT_MODEL =
      new ModelType( "FeatureTransportModel" );

   /**
    * Class object passed to every Logging call as its category.
    */
   private static final Class<FeatureTransportHandler> LOGGER = FeatureTransportHandler.class;

   private final NavigationCardContext _featureContext;
   private final GuiHost _host;
   /**
    * Guards the create-then-replay cycle in handleAddToFeature: it is true only between a finished
    * CREATE_FEATURE attempt and the replayed add event, and it stops the replay from looping when
    * creation left no model.
    */
   private final AtomicBoolean _preFeatureCreateEventProcessed;
   private final SpecialistsBroker _broker;

   /**
    * Current feature under construction; null means none is open, which handleAddToFeature treats
    * as the cue to create one.
    */
   private FeatureCreationModelImpl _feature;
   /**
    * Set in registered(); closeAllTabsHandle, the add replay and getApplication all dispatch
    * through it, so they need registration to have happened first.
    */
   private ActionProcessor _processor;
   /**
    * Created lazily by getApplication, torn down and cleared on CLOSE_FEATURE.
    */
   private FeatureTransportApplication _application;

   public FeatureTransportHandler( final NavigationCardContext featureContext, final GuiHost host )
   {
      _featureContext = featureContext;
      _host = host;
      // The broker delegates to the host and supplies the localization, UI, operation and
      // action-event agents used below.
      _broker = GuiHostDelegatingSpecialistsBroker.from( host );
      _preFeatureCreateEventProcessed = new AtomicBoolean( false );
   }


   /**
    * Keeps the processor so this handler can later fire its own follow-up events.
    */
   public void registered( ActionProcessor processor )
   {
      _processor = processor;
   }


   public void unregistered( ActionProcessor processor )
   {
   }


   /**
    * Wraps the receiver in a unit registered for FEATURE_TRANSPORT_MODEL, which filters on the
    * model type again and casts the model before passing it on; being static, it lets views
    * subscribe without holding a handler instance.
    */
   public static void enrolForDispatch(
      ModelChangeDispatcher dispatcher, final ModelChangeReceiver<FeatureCreationModel> receiver )
   {
      ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
         public void onModelChange( ActionProcess process, ModelChangeEvent event )
         {
            if( event.getType() == FEATURE_TRANSPORT_MODEL ) {
               FeatureCreationModel plugins = (FeatureCreationModel)event.getModel();
               receiver.onModelChange( process, plugins );
            }
         }
      };
      dispatcher.register( FEATURE_TRANSPORT_MODEL, unit );
   }


   public ModelType getModelType()
   {
      return FEATURE_TRANSPORT_MODEL;
   }


   public FeatureCreationModelImpl getModel()
   {
      return _feature;
   }


   /**
    * The same three add types are checked in getGrant; a type listed here but not there makes
    * getGrant throw.
    */
   public Collection<ActionEventType> getGrantTypes()
   {
      //noinspection unchecked
      return Arrays.asList(
         FeatureTransportEvents.ADD_TO_FEATURE,
         FeatureTransportEvents.ADD_STORE_NODES_TO_FEATURE,
         FeatureTransportEvents.ADD_ENTITY_SOURCES_TO_FEATURE ); // NB - updates required if changed ...
   }


   /**
    * Every add event needs a CREATE_FEATURE event to run first; any other type is rejected with
    * IllegalArgumentException.
    */
   public Grant<?> getGrant( ActionProcess process, final ActionEvent event )
   {
      ActionEventType type = event.getType();

      if( type != FeatureTransportEvents.ADD_TO_FEATURE &&
          type != FeatureTransportEvents.ADD_STORE_NODES_TO_FEATURE &&
          type != FeatureTransportEvents.ADD_ENTITY_SOURCES_TO_FEATURE )
      {
         throw new IllegalArgumentException( "unknown event" );
      }

      // The required CREATE_FEATURE event carries no data, so handleCreateFeature takes its
      // no-dialog branch and creates the feature with default parameters.
      return Grant.require( new DefaultActionEvent( FeatureTransportEvents.CREATE_FEATURE ) );
   }


   /**
    * Every type listed here needs a branch in getHandle; otherwise it falls through to the final
    * IllegalArgumentException.
    */
   public Collection<ActionEventType> getHandleTypes()
   {
      //noinspection unchecked
      return Arrays.asList(
         FeatureTransportEvents.CREATE_FEATURE,
         FeatureTransportEvents.ADD_TO_FEATURE,
         FeatureTransportEvents.ADD_STORE_NODES_TO_FEATURE,
         FeatureTransportEvents.ADD_ENTITY_SOURCES_TO_FEATURE,
         FeatureTransportEvents.REMOVE_ENTITY_SOURCES_FROM_FEATURE,
         FeatureTransportEvents.CLOSE_FEATURE,
         FeatureTransportEvents.REMOVE_FROM_FEATURE,
         FeatureTransportEvents.REMOVE_STORE_NODES_FROM_FEATURE,
         FeatureTransportEvents.REMOVE_ENTITIES_FROM_FEATURE,
         FeatureTransportEvents.CREATE_FEATURE_FILE,
         FeatureTransportEvents.OPEN_REFGRAPH,
         FeatureTransportEvents.CHANGE_FEATURE_NAME,
         FeatureTransportEvents.SAVE_FEATURE,
         FeatureTransportEvents.INSTALL_FEATURE,
         FeatureTransportEvents.SET_GLOBAL_EXPORTS
      );
   }


   @SuppressWarnings({ "unchecked" })
   public Handle<?> getHandle( ActionProcess process, final ActionEvent event )
   {
      // Dispatches on the event type; the first matching branch returns the handle.
      final ActionEventType type = event.getType();

      if( type == FeatureTransportEvents.CREATE_FEATURE ) {
         return handleCreateFeature( process, event );
      }

      if( type == FeatureTransportEvents.ADD_TO_FEATURE ||
          type == FeatureTransportEvents.ADD_STORE_NODES_TO_FEATURE ||
          type == FeatureTransportEvents.ADD_ENTITY_SOURCES_TO_FEATURE )
      {
         return handleAddToFeature( process, event );
      }

      if( type == FeatureTransportEvents.REMOVE_ENTITY_SOURCES_FROM_FEATURE ) {
         return handleRemoveEntitySource( process, event );
      }

      // Closing clears the model and application and signals a change only if a feature existed,
      // but the tab-closing handle is returned either way.
      if( type == FeatureTransportEvents.CLOSE_FEATURE ) {
         if( _feature != null ) {
            _feature = null;

            if( _application != null ) {
               _application.tearDown();
               _application = null;
            }

            process.markChanged( this );
         }

         // The actual tab closing runs in the handle's success callback, after this event has been
         // processed.
         return closeAllTabsHandle();
      }

      if( type == FeatureTransportEvents.REMOVE_FROM_FEATURE ||
          type == FeatureTransportEvents.REMOVE_STORE_NODES_FROM_FEATURE )
      {
         return handleRemoveFromFeature( process, event );
      }

      // Builds the file synchronously on the calling thread, blocking until the server finishes.
      if( type == FeatureTransportEvents.CREATE_FEATURE_FILE ) {
         if( _feature != null ) { // should always not be null but still ...
            createFeatureFile( (FeatureTransportEvents.CreateFeatureFileEvent)event );
         }

         return Handle.done();
      }

      // Event data is a pair of a content source and the UUIDs of its entities to drop; a change
      // is signalled only when the model reports that something was removed.
      if( type == FeatureTransportEvents.REMOVE_ENTITIES_FROM_FEATURE ) {
         if( _feature != null ) { // should always not be null but still ...
            Pair<Content2,Collection<UUID>> data =
               (Pair<Content2,Collection<UUID>>)event.getData();

            if( data != null ) {
               //noinspection unchecked
               if( _feature.remove( data.getKey(), data.getValue() ) ) {
                  process.markChanged( this );
               }
            }
         }

         return Handle.done();
      }

      // The graph view is opened later on the Swing event thread; closeAll runs first, so only the
      // requested element is shown, and getApplication creates the view on first use.
      if( type == FeatureTransportEvents.OPEN_REFGRAPH ) {
         final IDProvider element = (IDProvider)event.getData();

         if( element != null ) {
            SwingUtilities.invokeLater( new Runnable() {
               public void run()
               {
                  final FeatureTransportApplication application = getApplication();
                  application.closeAll();
                  application.open( element );
               }
            });
         }

         return Handle.done();
      }

      // A null name leaves the model untouched and signals no change.
      if( type == FeatureTransportEvents.CHANGE_FEATURE_NAME ) {
         String name = (String)event.getData();

         if( name != null ) {
            _feature.setFeatureName( name );
            process.markChanged( this );
         }

         return Handle.done();
      }

      // Parameters are built from a clone of the model and stored for this project and user;
      // resetChanged runs only after the server call succeeds, so on DataAccessException the error
      // is logged and the model keeps its changed state.
      if( type == FeatureTransportEvents.SAVE_FEATURE ) {
         ServerConnection connection = getConnection();
         FeatureManager featureManager = connection.getManager( FeatureManager.class );
         FeatureParameters params = createFeatureParameters();

         try {
            featureManager.setFeatureParameters( getProject().getId(), connection.getUser().getId(), params );

            _feature.resetChanged();
            process.markChanged( this );
         }
         catch( DataAccessException e ) {
            Logging.logError( "error saving feature params - " + e, e, LOGGER );
         }

         return Handle.done();
      }

      // Installation is delegated to InstallFeatureAction and does not read or change the model.
      if( type == FeatureTransportEvents.INSTALL_FEATURE ) {
         final FeatureManager featureManager = getConnection().getManager(FeatureManager.class);
         final InstallFeatureAction action = new InstallFeatureAction(_broker, _host, featureManager);
         action.installFeature();
         return Handle.done();
      }

      // The data is cast unchecked to the set of project property types to export globally, and it
      // is passed to the model as it comes.
      if(type.equals( FeatureTransportEvents.SET_GLOBAL_EXPORTS)) {
         final EnumSet<PropertiesTransportOptions.ProjectPropertyType> types =
             (EnumSet<PropertiesTransportOptions.ProjectPropertyType>) event.getData();
         _feature.setGlobalExports(types);
         process.markChanged( this );
         return Handle.done();
      }

      // Reached by any type that has no branch above.
      throw new IllegalArgumentException( "unknown event" );
   }


   /**
    * Returns a handle whose success callback asks the processor to close element tabs of read-only
    * stores and tabs whose model is FeatureEntities; every other tab stays open.
    */
   private Handle<?> closeAllTabsHandle()
   {
      return Handle.handle(new HandleResult.HandleSuccess<Nothing>()
      {
         public void onSuccess( Nothing none )
         {
            _processor.process( EditorialTabsEvents.closeTabs( new de.galbevo.common.TypedFilter<TabConfiguration>( TabConfiguration.class )
            {
               private static final long serialVersionUID = 1L;


               public boolean accept( TabConfiguration tabConfiguration )
               {
                  // For element tabs only the store matters: a null store keeps the tab, a
                  // read-only store closes it.
                  if( tabConfiguration instanceof ElementTabConfiguration ) {
                     final Store store = ((ElementTabConfiguration)tabConfiguration).getGuiStoreElement().getStore();
                     return store != null && store.isReadOnly();
                  }
                  else if( tabConfiguration.getModel() instanceof FeatureEntities ) {
                     return true;
                  }
                  return false;
               }
            } ) );
         }
      });
   }


   /**
    * Adds one element (ADD_TO_FEATURE) or a collection (the other two types) to the model,
    * creating the model first if needed, and reports the result by tooltip or an error dialog.
    */
   private Handle<?> handleAddToFeature( final ActionProcess process, final ActionEvent event )
   {
      // no feature yet - create one, then repeat the event
      if( _feature == null ) {
         // Trace with no feature: the first pass sees the flag false and returns a handle that
         // runs CREATE_FEATURE(FALSE). Success or failure sets the flag, and on success the add is
         // fired again. If the model now exists, the replay skips this block; if not, the replay
         // finds the flag true, resets it and stops instead of looping.
         if( _preFeatureCreateEventProcessed.get() ) {
            _preFeatureCreateEventProcessed.set( false );
            return Handle.done();
         }

         return Handle.handle(new HandleResult<Nothing>()
         {
            public void onSuccess( Nothing nothing )
            {
               _preFeatureCreateEventProcessed.set( true );
               _processor.process( new DefaultActionEvent( event.getType(), event.getData() ) );
            }


            public void onFailure( final Throwable caught )
            {
               _preFeatureCreateEventProcessed.set( true );
            }
         }, new DefaultActionEvent( FeatureTransportEvents.CREATE_FEATURE, Boolean.FALSE ) );
      }

      // Reset here so that a later add after a close starts the create-and-replay cycle afresh.
      _preFeatureCreateEventProcessed.set( false );

      Collection<IDProvider> toAdd;

      // A single element is wrapped so that both shapes of data go through the same collection
      // path.
      if( event.getType() == FeatureTransportEvents.ADD_TO_FEATURE ) {
         toAdd = Collections.singleton( (IDProvider)event.getData() );
      }
      else {
         toAdd = (Collection<IDProvider>)event.getData();
      }

      // Null or empty data adds nothing and signals no change.
      if( toAdd != null && !toAdd.isEmpty() ) {
         LocalizationAgent localizationAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );

         try {
            // The first element's display name is used only when exactly one element was added.
            final int size = toAdd.size();
            String elementString = "";
            if (size > 0) {
               UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
               elementString = uiAgent.getDisplayName(toAdd.iterator().next());
            }

            boolean added = false;

            // Entity sources are added one at a time, with each element cast to Content2; with |=,
            // added stays true once any call reports a change, and a non-Content2 element throws
            // ClassCastException into the general catch below.
            if( event.getType() == FeatureTransportEvents.ADD_ENTITY_SOURCES_TO_FEATURE ) {
               for( IDProvider element : toAdd ) {
                  added |= _feature.addEntitySource( (Content2) element );
               }
            }
            else {
               //noinspection unchecked
               added = _feature.add( toAdd );
            }

            // Nothing is signalled when every element was already present; the tooltip appears
            // only while the feature card is closed.
            if( added ) {
               process.markChanged( this );

               if( !_featureContext.isOpen() ) {
                  String msg;

                  // One element gives the "Added" text with its name; for example three elements
                  // give "AddedMultiple" with the argument "3".
                  if( size == 1 ) {
                     msg = localizationAgent.getMessage(
                        "fs-resource.fs.client.multisite.contenttransport.ToolTip.Added", new String[]{ elementString } );
                  }
                  else {
                     msg = localizationAgent.getMessage(
                        "fs-resource.fs.client.multisite.contenttransport.ToolTip.AddedMultiple", new String[]{ String.valueOf( size ) } );
                  }

                  _featureContext.showTooltip( msg );
               }
            }
         }
         catch( ElementNotValidForFeatureException e ) {
            //
            // error: element or entity not valid for the feature's revision
            //

            RequestOperation operation =
               _broker.requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE );

            // The rejection is shown as an ERROR request operation whose message names the
            // offending entity or element together with the feature's revision id.
            assert operation != null;
            operation.setKind( RequestOperation.Kind.ERROR );

            String message;
            EntityInfo entityInfo = e.getEntityInfo();

            // Entity rejections are written as type name, '#', then id, for example "news#42";
            // otherwise the element's uid and node id are used, and the element info must then be
            // present.
            if( entityInfo != null ) {
               message = localizationAgent.getMessage(
                  "fs-resource.fs.client.multisite.contenttransport.InvalidEntityForFeatureRevision",
                  new String[]{ entityInfo.getEntityTypeName() + '#' + entityInfo.getEntityId(), //NON-NLS
                                String.valueOf( _feature.getRevisionId() ) } );
            }
            else {
               ElementInfo elementInfo = e.getElementInfo();
               assert elementInfo != null;

               message = localizationAgent.getMessage(
                  "fs-resource.fs.client.multisite.contenttransport.InvalidElementForFeatureRevision",
                  new String[]{ elementInfo.getUid() + " (ID=" + elementInfo.getNodeId() + ')',
                                String.valueOf( _feature.getRevisionId() ) } );
            }

            operation.perform( message );
         }
         catch( Exception e ) {
            // Any other failure during adding is only logged, and no error is shown to the user.
            Logging.logError( "error adding elements to feature" + e, e, LOGGER );
         }
      }

      return Handle.done();
   }


   /**
    * Accepts a single IDProvider or a collection; other data, or no open feature, changes nothing.
    */
   @SuppressWarnings({ "unchecked" })
   private Handle<?> handleRemoveFromFeature( ActionProcess process, ActionEvent event )
   {
      if( _feature != null ) {
         Object data = event.getData();

         if( data instanceof IDProvider ) {
            IDProvider toRemove = (IDProvider)data;

            // After a successful removal, tabs showing the element or its descendants are closed
            // through the ActionEventsAgent, and a tooltip is shown while the card is closed.
            if( _feature.remove( toRemove ) ) {
               process.markChanged( this );

               // close dangling tabs
               _broker.requireSpecialist( ActionEventsAgent.TYPE )
                  .process( EditorialTabsEvents.closeTabs( new ElementFilter( toRemove.getId() ) ), null );

               if( !_featureContext.isOpen() ) {
                  _featureContext.showTooltip( _host.getResourceBundle().getString(
                     "fs-resource.fs.client.multisite.contenttransport.ToolTip.Removed", //NON-NLS
                     AccessImplUtil.getDisplayName( _host, toRemove ) ) );
               }
            }
         }
         else if( data instanceof Collection ) {
            // Counts only successful removals, skipping non-IDProvider entries; for example three
            // entries of which one was not in the feature give 2 and the "RemovedMultiple" text
            // with "2".
            int removed = 0;

            for( Object object : (Collection)data ) {
               if( object instanceof IDProvider ) {
                  if( _feature.remove( (IDProvider)object ) ) {

                     // close dangling tabs
                     _broker.requireSpecialist( ActionEventsAgent.TYPE )
                        .process( EditorialTabsEvents.closeTabs( new ElementFilter( ((IDProvider)object).getId() ) ), null );
                     removed++;
                  }
               }
            }

            if( removed > 0 ) {
               process.markChanged( this );

               if( !_featureContext.isOpen() ) {
                  _featureContext.showTooltip( _host.getResourceBundle().getString(
                     "fs-resource.fs.client.multisite.contenttransport.ToolTip.RemovedMultiple", //NON-NLS
                     String.valueOf( removed ) ) );
               }
            }
         }
      }
      return Handle.done();
   }


   /**
    * Tab filter that matches read-only element tabs whose element is the removed element or one of
    * its descendants.
    */
   private static class ElementFilter extends de.galbevo.common.TypedFilter<TabConfiguration>
   {
      private static final long serialVersionUID = 1L;
      private final long _removedElementId;


      ElementFilter( long elementId )
      {
         super( TabConfiguration.class );
         _removedElementId = elementId;
      }


      public boolean accept( TabConfiguration configuration )
      {
         if( !(configuration instanceof ElementTabConfiguration) )
            return false;

         final ElementTabConfiguration elementTabConfiguration = (ElementTabConfiguration)configuration;
         final Store store = elementTabConfiguration.getGuiStoreElement().getStore();

         // Tabs of writable stores, and tabs without a store element, are never matched.
         if( store != null && store.isReadOnly() ) {
            IDProvider tabElement = elementTabConfiguration.getGuiStoreElement().getStoreElement();
            if( tabElement == null ) {
               return false;
            }

            // Close tabs of this element and its descendants.
            while( tabElement != null ) {
               if( tabElement.getId() == _removedElementId )
                  return true;
               tabElement = tabElement.getParent();
            }
         }

         return false;
      }
   }


   /**
    * Only collection data is handled, and only Content2 entries count; unlike element removal, no
    * tabs are closed.
    */
   private Handle<?> handleRemoveEntitySource( ActionProcess process, ActionEvent event )
   {
      if( _feature != null ) {
         Object data = event.getData();

         if( data instanceof Collection ) {
            int removed = 0;

            for( Object object : (Collection)data ) {
               if( object instanceof Content2 ) {
                  if( _feature.removeEntitySource( (Content2)object ) ) {
                     removed++;
                  }
               }
            }

            if( removed > 0 ) {
               process.markChanged( this );

               if( !_featureContext.isOpen() ) {
                  _featureContext.showTooltip( _host.getResourceBundle().getString(
                     "fs-resource.fs.client.multisite.contenttransport.ToolTip.RemovedMultiple", //NON-NLS
                     String.valueOf( removed ) ) );
               }
            }
         }
      }
      return Handle.done();
   }

   /**
    * Does nothing if a feature already exists. Otherwise it opens the feature card first, then
    * takes the parameters from a dialog when the data is Boolean TRUE, or builds defaults for the
    * current project and for the revision valid at the current time.
    */
   private Handle<?> handleCreateFeature( ActionProcess process, ActionEvent event )
   {
      if( _feature == null ) {
         _featureContext.open();
         FeatureParameters params;

         Object askUser = event.getData();

         if( askUser != null && (Boolean)askUser ) {
            final FeatureCreateDialog revisionDialog = new FeatureCreateDialog( _host, _broker );

            params = revisionDialog.getResult();
            // A cancelled dialog leaves the model null while the card stays open.
            if( params == null ) {
               return Handle.done();
            }
         }
         else {
            params = new FeatureParameters(
               getProject().getId(), getProject().getRevision( new Date() ).getId(), false, "NEW_FEATURE" );
         }

         // The user service is taken for the chosen revision, so the model resolves elements
         // against that revision.
         UserService us = getProject().getUserService( (params.getRevisionId()));

         // create model instance ...
         _feature = new FeatureCreationModelImpl( us, params );

         process.markChanged( this );
      }

      return Handle.done();
   }

   /**
    * Starts server-side feature creation for a snapshot of the model, waits for it to finish, then
    * downloads the resulting file to the event's target file if one is given; otherwise it only
    * reports success.
    */
   private void createFeatureFile( FeatureTransportEvents.CreateFeatureFileEvent event )
   {
      final FeatureParameters featureParameters = createFeatureParameters();

      try {
         // Create the feature file on the server ...
         ServerConnection connection = getConnection();
         final FeatureManager featureManager = connection.getManager( FeatureManager.class );

         //noinspection unchecked
         ServerActionHandle<? extends FeatureProgress,Boolean> handle =
            featureManager.startFeatureCreation( connection.getSessionId(), featureParameters, event.getStorageIdentifier() );

         // Wait for the server to finish:
         handle.getResult( false );

         //noinspection unchecked
         final FeatureProgress progress = handle.getProgress( true );

         // Now save the feature in a local file ...
         final File targetFile = (File)event.getData();

         if( targetFile != null ) {
            final FeatureFile featureFile = progress.getFeatureFile();
            // The output file is opened before the download is requested.
            final FileOutputStream out = new FileOutputStream( targetFile );

            // Now download the feature ...
            final InputStream in =
               featureManager.downloadFeatureFile( featureParameters.getProjectId(), featureFile, true );

            IoUtil.copyStream( in, out, true );

            Logging.logInfo( "feature created successfully - '" + targetFile.getAbsolutePath() + '\'', LOGGER );
            CMSDialog.showInfoDialog( "feature created successfully '" + targetFile.getAbsolutePath() + '\'' );
         }
         else {
            CMSDialog.showInfoDialog( "feature successfully created" );
         }
      }
      catch( Exception e ) {
         // Any failure in the whole sequence, server or file, is logged as a warning and shown in
         // an error dialog that names the feature.
         Logging.logWarning( "could not create feature '" + _feature.getFeatureName() + "' - " + e, e, LOGGER );
         CMSDialog.showErrorDialog( "error creating feature zip '" + _feature.getFeatureName()+ '\'' + e );
      }
   }


   /**
    * The clone keeps the parameters from seeing model changes made afterwards.
    */
   private FeatureParameters createFeatureParameters()
   {
      return FeatureUtil.createFeatureParameters( getProject(), _feature.clone() );
   }

   /**
    * Created on first use with the registered processor, so registration must have happened
    * already.
    */
   private FeatureTransportApplication getApplication()
   {
      if( _application == null ) {
         _application = new FeatureTransportApplication( _processor, _broker );
      }

      return _application;
   }


   private ServerConnection getConnection()
   {
      // The host's connection is cast to ServerConnection; a missing connection raises
      // IllegalStateException instead of a later NullPointerException.
      final ServerConnection connection = (ServerConnection)_host.getConnection();

      if( connection == null ) {
         throw new IllegalStateException( "No connection!" );
      }

      return connection;
   }


   private Project getProject()
   {
      // A missing project also raises IllegalStateException, which propagates out of the calling
      // handler.
      final Project project = _host.getProject();

      if( project == null ) {
         throw new IllegalStateException( "No project!" );
      }

      return project;
   }
}
