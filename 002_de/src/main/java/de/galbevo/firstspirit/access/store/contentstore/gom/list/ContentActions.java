/*
 * Supplies the toolbar and keyboard actions for an fs-list editor whose rows are content-store
 * entities, either picked datasets or entries built from media. `from` maps a configured action
 * name to a fresh descriptor, and each descriptor's `updateState` sets its enabled, label and
 * selected state before `actionPerformed` acts on the row model. Every action reads the selection
 * through `getSelectedRows`, where `SUBFORM_INDEX` takes precedence over `SELECTED_ROWS`. Actions
 * change the list by mutating the `FsListDataModel`, committing entity sessions, and posting UI
 * requests such as `AutonomousFormRequest`, `IntervalSelection` and `ValueChanged` to the context.
 * The `FIRST`, `PREVIOUS`, `NEXT` and `LAST` actions route through `confirmOnChange` when
 * sub-forms hold unsaved edits.
 */
package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableView;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractActionDescriptor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.DefaultActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ViewportMode;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.AutonomousFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Confirm;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Message;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.SubFormRequest;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectContentOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.or.Session;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class provides helper methods for handling fs-lists via the user interface
 */
public class ContentActions {

    /**
     * Package-private constructor for helper class
     */
    ContentActions() {
    }

    // --------------------------------------------------------------------------
    // Methods to get different actions for an editor
    // --------------------------------------------------------------------------

    /**
     * @return The {@code ADD} action
     */
    static Add addAction() {
        // Each factory call builds a new instance, so state held per descriptor is never shared
        // between callers of these methods. That state includes the enabled flag, properties and
        // the `JumpToView` view cache.
        return new Add();
    }

    /**
     * @return The {@code NEW} action
     */
    static New<GomFsList> newAction() {
        return new New<GomFsList>();
    }

    /**
     * @return The {@code COPY} action
     */
    static Copy<GomFsList> copyAction() {
        return new Copy<GomFsList>();
    }

    /**
     * @return The {@code DELETE} action
     */
    static Delete<GomFsList> deleteAction() {
        return new Delete<GomFsList>();
    }

    /**
     * @return The {@code GOTO} action
     */
    static Goto<GomFsList> gotoAction() {
        return new Goto<GomFsList>();
    }

    /**
     * @return The {@code JUMPTOVIEW} action
     */
    static JumpToView<GomFsList> jumpToViewAction() {
        // The fresh instance starts with an empty view cache, which its first `updateState` call
        // fills.
        return new JumpToView<GomFsList>();
    }

    /**
     * @return The {@code EDIT} action
     */
    static Edit<GomFsList> editAction() {
        return new Edit<GomFsList>();
    }

    /**
     * @return The {@code LAST} action
     */
    static Last<GomFsList> lastAction() {
        return new Last<GomFsList>();
    }

    /**
     * @return The {@code FIRST} action
     */
    static First<GomFsList> firstAction() {
        return new First<GomFsList>();
    }

    /**
     * @return The {@code NEXT} action
     */
    static Next<GomFsList> nextAction() {
        return new Next<GomFsList>();
    }

    /**
     * @return The {@code PREVIOUS} action
     */
    static Previous<GomFsList> previousAction() {
        return new Previous<GomFsList>();
    }

    /**
     * Handles the confirmation dialog for the navigation actions. If the user choose to save the changes, two events
     * will be published in this order: first a {@link AutonomousFormRequest} request with command save() and second a {@link
     * AutonomousFormRequest} request with navigate() to select
     * the new destination row.
     *
     * @param viewportMode the viewport mode
     * @param context      The UI context
     * @param rowToLeave   The source row
     * @param rowToSelect  The destination row
     * @see ViewportMode#STACK
     */
    static void confirmOnChange(final ViewportMode viewportMode,
                                final GadgetActionEvent.GadgetUIContext context,
                                final int rowToLeave,
                                final int rowToSelect) {

        // In `STACK` viewport mode the method returns at once: no dialog is shown and no request
        // is posted, so the caller's navigation does not happen either.
        if (ViewportMode.STACK != viewportMode) {

            @SuppressWarnings("unchecked")
            final Collection<Integer> modifiedForms = (Collection<Integer>) context.getValue("MODIFIED_FORMS");
            // The flag is true only when the validation state is `ERROR`. In that case the dialog
            // offers to discard the changes instead of saving them.
            final boolean isValidated = context.getValue("VALIDATION_STATE") == ValueState.ERROR;
            final boolean changed = Boolean.TRUE.equals(context.getValue("MODIFICATION_STATE"));

            // All four conditions must hold: modified forms exist and are non-empty, the context
            // is editable, and the modification flag is `TRUE`. If any fails, the method does
            // nothing.
            if (modifiedForms != null && !modifiedForms.isEmpty() && context.isEditable() && changed) {

                final OperationAgent operationAgent = context.getOperationAgent();
                // With no request operation available, no dialog is shown and no row change is
                // requested.
                final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
                final LocalizationAgent i18nAgent = context.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);

                final String question;
                if (isValidated) {
                    question = i18nAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_DataHasChangedAndContainsErrors");
                } else {
                    question = i18nAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_DataHasChanged");
                }

                if (requestOperation != null) {
                    requestOperation.setKind(RequestOperation.Kind.QUESTION);
                    requestOperation.setTitle(question);
                    // Answer mapping: with errors, only Yes (meaning undo) and Cancel exist, and
                    // `saveChanges` stays null. Without errors, Yes saves and No undoes. The null
                    // `saveChanges` can never equal a returned answer, so the save branch is
                    // unreachable when errors are present.
                    final RequestOperation.Answer saveChanges = isValidated ? null : requestOperation.addYes();
                    final RequestOperation.Answer undoChanges = isValidated ? requestOperation.addYes() : requestOperation.addNo();

                    requestOperation.addCancel();
                    final String detail;

                    if (isValidated) {
                        detail = i18nAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_DataHasChanged_Undo");
                    } else {
                        detail = i18nAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_DataHasChanged_Save");
                    }
                    // The question and its detail text go into one message separated by a newline,
                    // and the call blocks until the user answers.
                    final RequestOperation.Answer result = requestOperation.perform(question + '\n' + detail);
                    // A null result is treated as cancel. The row being left keeps its edits and a
                    // cancel request is sent for it. No other row gets selected.
                    if (result == null) {
                        // cancel
                        SubFormRequest formRequest = new SubFormRequest(rowToLeave);
                        formRequest.cancel();
                        context.handle(formRequest);
                    } else if (result.equals(undoChanges)) {
                        final SubFormRequest formRequest = new SubFormRequest(rowToLeave);
                        formRequest.undo();
                        context.handle(formRequest);
                        context.handle(new IntervalSelection(new int[]{ rowToSelect, rowToSelect }));
                    } else if (result.equals(saveChanges)) {
                        // Save must be handled before the navigate request for the destination
                        // row, so the left row's data is persisted before the editor moves away
                        // from it.
                        AutonomousFormRequest formRequest = new AutonomousFormRequest(rowToLeave);
                        formRequest.save();
                        context.handle(formRequest);
                        formRequest = new AutonomousFormRequest(rowToSelect);
                        formRequest.navigate();
                        context.handle(formRequest);
                        context.handle(new IntervalSelection(new int[]{ rowToSelect, rowToSelect }));
                    }
                }
            }
        }
    }

    /**
     * Factory method to create a new ActionDescriptor by a given name/collection
     */
    public static ActionDescriptor from( final String name ) {
        // Names are matched case-insensitively and the first matching branch wins. For example,
        // "next", "Next" and "NEXT" all return a `Next` instance.
        if ( "ADD".equalsIgnoreCase(name) ) {
            return addAction();
        }
        else if ( "NEW".equalsIgnoreCase(name) ) {
            return newAction();
        }
        else if ( "DELETE".equalsIgnoreCase( name ) ) {
            return deleteAction();
        }
        else if ( "GOTO".equalsIgnoreCase( name ) ) {
            return gotoAction();
        }
        else if ( "JUMP_TO_VIEW".equalsIgnoreCase( name ) ) {
            return jumpToViewAction();
        }
        else if ( "EDIT".equalsIgnoreCase( name ) ) {
            return editAction();
        }
        else if ( "NEXT".equalsIgnoreCase( name ) ) {
            return nextAction();
        }
        else if ( "PREVIOUS".equalsIgnoreCase( name ) ) {
            return previousAction();
        }
        else if ( "FIRST".equalsIgnoreCase( name ) ) {
            return firstAction();
        }
        else if ( "LAST".equalsIgnoreCase( name ) ) {
            return lastAction();
        }
        else if ( "COPY".equalsIgnoreCase( name ) ) {
            return copyAction();
        }
        else if ( "REMOVE".equalsIgnoreCase( name ) ) {
            // `REMOVE`, `UP`, `DOWN`, `DETACH` and `VIEW` use the generic descriptors from
            // `DefaultActions` rather than the content-aware ones in this class.
            return new DefaultActions.Remove();
        }
        else if ( "UP".equalsIgnoreCase( name ) ) {
            return new DefaultActions.Up();
        }
        else if ( "DOWN".equalsIgnoreCase( name ) ) {
            return new DefaultActions.Down();
        }
        else if ( "DETACH".equalsIgnoreCase( name ) ) {
            return new DefaultActions.Detach();
        }
        else if ( "EDIT".equalsIgnoreCase( name ) ) {
            return new DefaultActions.Edit();
        }
        else if ( "VIEW".equalsIgnoreCase( name ) ) {
            return new DefaultActions.View();
        }
        // Any name outside the listed set ends here, including null, since
        // `equalsIgnoreCase(null)` is false for every constant. The message quotes the name, e.g.
        // `unknown action name 'null'`.
        throw new IllegalArgumentException( "unknown action name '" + name + '\'' );
    }

    // --------------------------------------------------------------------------
    // Implementations of different actions for an editor
    // --------------------------------------------------------------------------

    /**
     * The implementation for the {@code ADD} action.
     */
    public static class Add extends DefaultActions.Add {
        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;
        private static final Class<?> LOGGER = Add.class;

        @SuppressWarnings( "deprecation" )
        public Add() {
            // Passes the icon, localization key and keystroke to `DefaultActions.Add`. The action
            // command itself comes from that superclass.
            super( "list-add-entry", "global_add", "ctrl N" );
            // Registers `select-ui` as a configurable property, so action entries may set how the
            // selection UI is presented.
            _availableProperties.put( "select-ui", new SelectionTypePropertyValue() );
        }

        @Override
        @SuppressWarnings("ObjectEquality")
        public void actionPerformed( final GadgetActionEvent event, final FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext uiContext = event.getContext();
            final SpecialistsBroker broker = uiContext.getSpecialistsBroker();
            final Store contentStore = broker.requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.CONTENTSTORE );
            final Store templateStore = broker.requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE );
            final GomFsList form = event.getContext().getForm();
            // A maximum of 0 means no limit. This matches `New.updateState`, which only enforces
            // the limit when the value is non-zero.
            final int maxEntries = form.maxEntries( 0 );
            // The cast requires the form to be configured through `ContentDataFactory`; any other
            // configuration type would fail here.
            final ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) form.getConfiguration();

            final GomInnerText table = config.getTable();
            final String tableName = table.getText();
            final GomMediaModeInfos mediaMode = config.getMediaMode();

            // The table template named by the configuration must exist and be visible. Otherwise
            // an unchecked exception ends the action before any dialog opens.
            final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement( tableName, TableTemplate.UID_TYPE );
            if ( tableTemplate == null ) {
                throw new ElementNotFoundRuntimeException( Store.Type.TEMPLATESTORE, -1L, tableName, tableName );
            }
            else if ( !tableTemplate.getPermission().canSee() ) {
                throw new AccessSecurityException( "You do not have the required permission to access this element '" + tableTemplate.getUid() + "'.", tableTemplate, 1 );
            }

            final AddIndexPropertyValue addIndexProperty = (AddIndexPropertyValue) _availableProperties.get( "add-index" );
            final GomActionEntries.GomActionEntry actionEntry = form.getConfiguration().getActionEntry( actionCommand() );

            final GomActionEntries.GomActionEntry gomActionEntry = form.getConfiguration().getActionEntry( actionCommand() );
            // Defaults to `DIALOG`. A `select-ui` property on this action's configured entry
            // replaces it with its raw string, which is later converted with `EnumUtil.valueOf`.
            String selectionType = SelectUiType.DIALOG.name();
            if ( gomActionEntry != null ) {
                GomActionEntries.GomActionProperty gomActionProperty = gomActionEntry.getProperty( "select-ui" );
                if ( gomActionProperty != null ) {
                    selectionType = gomActionProperty.getValue();
                }
            }

            // Without a media mode, the user picks existing datasets. This happens through a
            // query-driven content selection when one is available, or otherwise through the
            // content-store element picker.
            if ( mediaMode == null ) {
                // Rolls back the template's OR session before selecting, so pending changes in
                // that session are discarded before new entities are read.
                tableTemplate.getSchema().getSession().rollback();
                // At least one content source must use this table, or the action fails with an
                // element-not-found exception.
                final Listable<Content2> contents = ContentUtil.findAllContent( contentStore, tableName );
                if ( contents.getFirst() == null ) {
                    throw new ElementNotFoundRuntimeException( Store.Type.CONTENTSTORE, tableName );
                }


                final OperationAgent operationAgent = uiContext.getOperationAgent();
                final QueryParams query = config.getQueryParams();

                // The query path applies only when the configuration defines query parameters and
                // the UI offers a `SelectContentOperation`. If either is missing, control falls
                // through to the dataset picker below.
                if ( query != null ) {
                    Select select = query.getQuerySelect( broker.requireSpecialist( StoreAgent.TYPE ), tableTemplate.getEntityType(), tableTemplate.getUid() );
                    final SelectContentOperation selectContentOperation = operationAgent.getOperation( SelectContentOperation.TYPE );
                    if ( selectContentOperation != null ) {

                        if ( select != null ) {
                            // customizing the query by the current language
                            Language language = uiContext.getPersistencyLanguage();
                            // A missing or `SOLE_LANGUAGE` persistency language is replaced by the
                            // project master language, because the query needs a concrete language
                            // abbreviation.
                            if ( language == null || EditorValue.SOLE_LANGUAGE.equals( language ) ) {
                                language = broker.requireSpecialist( LanguageAgent.TYPE ).getMasterLanguage();
                            }
                            select = select.applyLanguage( language.getAbbreviation() );
                        }

                        selectContentOperation.setSelect( select );
                        selectContentOperation.setTemplate( tableTemplate );
                        selectContentOperation.selectUiType( EnumUtil.valueOf( SelectUiType.class, selectionType ) );
                        final List<Entity> entities = selectContentOperation.perform();
                        final int newEntriesSize = entities.size();
                        // The message is shown before adding, based on the number of picked
                        // entities. The loop below then adds entries only until the limit is hit.
                        FsListUtil.showMaxEntriesExceededMessage( listModel, uiContext, broker, maxEntries, newEntriesSize );

                        // Stops at the first entity refused for exceeding `maxEntries`. Entities
                        // already in the list, or those for which no form data is produced, are
                        // skipped without stopping the loop.
                        for ( final Entity entity : entities ) {
                            if ( !addEntityIfAllowed( listModel, uiContext, maxEntries, tableTemplate, addIndexProperty, actionEntry, entity ) ) {
                                break;
                            }
                        }
                        // Returning here keeps the dataset picker below from also opening after a
                        // query-based selection.
                        return;
                    }
                }

                // otherwise datasets are selected from the content store
                final SelectStoreElementOperation selectStoreElementOperation = operationAgent.getOperation( SelectStoreElementOperation.TYPE );
                // Without a store-element selector, the action quietly does nothing.
                if ( selectStoreElementOperation == null ) {
                    return;
                }
                final String title = tableTemplate.getDisplayName( uiContext.getDisplayLanguage() );
                selectStoreElementOperation.setTitle( title );

                selectStoreElementOperation.addTypeToSelect( Dataset.class );

                // Preselects the first content source, so the picker opens at that folder.
                selectStoreElementOperation.setPreselection( null, contents.getFirst(), null );
                final ProjectOptions projectOptions = selectStoreElementOperation.addProject( null );

                final ProjectOptions.StoreTypeOptions typeOptions = projectOptions.addStoreType( Store.Type.CONTENTSTORE );
                final SelectUiType selectUiType = EnumUtil.valueOf( SelectUiType.class, selectionType );
                selectStoreElementOperation.selectUiType( selectUiType );
                selectStoreElementOperation.setMultiSelect( true );
                // Each content source becomes a navigable folder, and its parent, when present, is
                // added as a top-level folder. This limits browsing to the places where this
                // table's datasets live.
                for ( Content2 content : contents ) {
                    typeOptions.addNavigatableFolders( content.getUid() );
                    IDProvider parent = content.getParent();
                    if ( parent != null ) {
                        typeOptions.addTopLevelFolders( parent );
                    }
                }

                final List<SelectStoreElementOperation.Selection> selections = selectStoreElementOperation.perform();
                int newEntriesSize = selections.size();
                FsListUtil.showMaxEntriesExceededMessage( listModel, uiContext, broker, maxEntries, newEntriesSize );
                for ( final SelectStoreElementOperation.Selection selection : selections ) {
                    // The picker was restricted to `Dataset` above, which is what the cast relies
                    // on.
                    final Dataset dataset = (Dataset) selection.getElement();
                    Entity entity = dataset.getEntity();
                    if ( !addEntityIfAllowed( listModel, uiContext, maxEntries, tableTemplate, addIndexProperty, actionEntry, entity ) ) {
                        break;
                    }
                }
                return;
            }

            // Media mode: each picked medium, or each matching medium inside a picked folder,
            // becomes a new entity built through the configured media editor.
            tableTemplate.getSchema().getSession().rollback();
            // The media editor is resolved by name in the table template's form. Without it, no
            // entity could be created, so the action fails.
            final GomFormElement mediaEditor = tableTemplate.getGomProvider().findEditor( mediaMode.getMediaEditor() );
            if ( mediaEditor == null ) {
                throw new ElementNotFoundRuntimeException( Store.Type.TEMPLATESTORE, mediaMode.getMediaEditor(), "fs-resource.fs.client.fslist.MediaEditor_NotFound" );
            }

            final OperationAgent operationAgent = uiContext.getOperationAgent();
            final SelectStoreElementOperation selectElementOp = operationAgent.getOperation( SelectStoreElementOperation.TYPE );
            if ( selectElementOp == null ) {
                // Only a debug log entry is written. The user sees no message and the list stays
                // unchanged.
                Logging.logDebug( "SelectStoreElementOperation can not be requested from the broker='" + operationAgent + '\'', Add.class );
                return;
            }

            final LocalizationAgent localizationAgent = broker.requireSpecialist( LocalizationAgent.TYPE );
            final String title = localizationAgent.getMessage( "fs-resource.fs.client.dialog.search.SearchDialog_MediaSelection" );
            selectElementOp.setTitle( title );
            // Media selection always uses a dialog, regardless of any `select-ui` property.
            selectElementOp.selectUiType( SelectUiType.DIALOG );
            selectElementOp.setMultiSelect( true );
            // `isAssignableFrom` here tests whether the editor's runtime class is `GomFile` (or
            // `GomPicture`, or `GomReference`) or one of its supertypes. A reference editor
            // therefore starts out accepting both kinds.
            boolean acceptFiles = mediaEditor.getClass().isAssignableFrom( GomFile.class )
                    || mediaEditor.getClass().isAssignableFrom( GomReference.class );
            boolean acceptPictures = mediaEditor.getClass().isAssignableFrom( GomPicture.class )
                    || mediaEditor.getClass().isAssignableFrom( GomReference.class );
            boolean acceptFolders = mediaMode.allowFolders();

            // For a reference editor the filter decides the accepted kinds. An empty filter
            // accepts both pictures and files; otherwise each kind must be allowed by the filter.
            if ( mediaEditor.getClass().isAssignableFrom( GomReference.class ) ) {
                final GomReference ref = (GomReference) mediaEditor;
                GomFilterList filter = ref.getFilter();

                if ( filter.isEmpty() ) {
                    acceptPictures = true;
                    acceptFiles = true;
                }
                else {
                    acceptPictures = filter.allows( GomFilterEntry.FilterType.PICTURE );
                    acceptFiles = filter.allows( GomFilterEntry.FilterType.FILE );
                }
            }

            // Folders, files and pictures are offered only as the flags allow. With all three
            // false, no type is added to the picker.
            if ( acceptFolders ) {
                selectElementOp.addTypeToSelect( MediaFolder.class );
            }
            if ( acceptFiles ) {
                selectElementOp.addTypeToSelect( File.class );
            }
            if ( acceptPictures ) {
                selectElementOp.addTypeToSelect( Picture.class );
            }

            // The cast requires the media editor to implement `GomProjectProvider`. Each
            // restriction adds a project, and within it the allowed store types with their
            // navigable folders.
            final List<ProjectRestriction> projectRestrictions = FsListUtil.getProjectRestrictions(
                    broker, (GomProjectProvider) mediaEditor );
            for ( ProjectRestriction restriction : projectRestrictions ) {
                final ProjectOptions projectOptions = selectElementOp.addProject( restriction.getName() );
                for ( Store.Type storeTypes : restriction.getStoreTypes() ) {
                    final ProjectOptions.StoreTypeOptions typeOptions = projectOptions.addStoreType( storeTypes );
                    typeOptions.addNavigatableFolders( restriction.getFolders( storeTypes ) );
                }
            }

            final List<SelectStoreElementOperation.Selection> selections = selectElementOp.perform();
            // A cancelled or empty selection leaves the list untouched.
            if ( selections.isEmpty() ) {
                return;
            }

            // The count covers all media in the selection, including the contents of selected
            // folders, so the exceeded-limit message reflects what the user actually picked.
            final int newEntriesSize = ContentModeHelper.getTotalMediaCount( selections );
            FsListUtil.showMaxEntriesExceededMessage( listModel, uiContext, broker, maxEntries, newEntriesSize );

            final int[] selectionRows = getSelectedRows( uiContext );

            int addIndex;
            // One insertion index is computed up front from the current selection and advanced
            // once per picked element. Each chosen medium therefore lands after the previous one.
            addIndex = AddIndexPropertyValue.calculateInsertIndex( listModel, selectionRows, actionEntry, AddIndexPropertyValue.Values.DEFAULT.name() );

            for ( final SelectStoreElementOperation.Selection selection : selections ) {
                final IDProvider idProvider = selection.getElement();

                // The limit is checked again before each picked element, so a partial selection is
                // added when the list fills up.
                if ( !FsListUtil.newEntryAllowed( listModel, maxEntries ) ) {
                    break;
                }

                // A single medium becomes one entity at `addIndex`. When `createMediaBasedEntity`
                // yields null, the medium is skipped but `addIndex` still advances.
                if ( idProvider instanceof Media ) {
                    Entity newEntity = ContentModeHelper.createMediaBasedEntity( broker, (Media) idProvider,
                            addIndex, mediaMode, config, tableTemplate, acceptFiles, acceptPictures );
                    if ( newEntity != null ) {
                        final IdProvidingFormData formData = uiContext.getForm().getDataFactory().create( newEntity, //
                                tableTemplate, form, uiContext.getPersistencyLanguage() );
                        listModel.add( addIndex, formData );
                        // Commits the template session, passing `false` to `getSession`, right
                        // after adding, so the new entity is persisted immediately.
                        ContentDataFactory.ContentDataConfiguration.tryCommit( tableTemplate.getSchema().getSession( false ), formData, broker );
                        uiContext.handle( new ValueChanged( addIndex ) );
                        uiContext.handle( new IntervalSelection( new int[]{ addIndex, addIndex }, true ) );
                    }
                }
                else if ( idProvider instanceof MediaFolder ) {
                    // All media children of the folder are inspected, and each is filtered by the
                    // accepted kinds before any entity is built.
                    final Listable<Media> children = idProvider.getChildren( Media.class, true );
                    for ( Media media : children ) {
                        // type 1 is a picture, type 0 a file
                        if ( ( acceptPictures && media.getType() == Media.PICTURE )
                                || ( acceptFiles && media.getType() == Media.FILE ) ) {

                            // This `break` only leaves the children loop. The outer loop then
                            // stops at its own limit check on the next selection.
                            if ( !FsListUtil.newEntryAllowed( listModel, maxEntries ) ) {
                                break;
                            }

                            Entity newEntity = ContentModeHelper.createMediaBasedEntity( broker, media, addIndex,
                                    mediaMode, config, tableTemplate, acceptFiles, acceptPictures );
                            if ( newEntity != null ) {
                                final IdProvidingFormData formData = uiContext.getForm().getDataFactory().create( newEntity, //
                                        tableTemplate, form, uiContext.getPersistencyLanguage() );

                                // A child whose entity is already in the list is not inserted
                                // again. Every child is inserted at the same `addIndex`, so each
                                // new one pushes the earlier ones down.
                                if ( formData != null && !containsEntity( listModel, ((EntityFormData) formData).getEntity() ) ) {
                                    listModel.add( addIndex, formData );
                                }
                                ContentDataFactory.ContentDataConfiguration.tryCommit( tableTemplate.getSchema().getSession( false ), formData, broker );

                                uiContext.handle( new ValueChanged( addIndex ) );
                                uiContext.handle( new IntervalSelection( new int[]{ addIndex, addIndex }, true ) );
                                uiContext.handle( new ScrollToVisible( addIndex ) );
                            }
                        }
                    }
                }
                // Advances past the element just handled, whether or not anything was inserted for
                // it.
                addIndex++;
            }
        }

        /**
         * Builds form data for one entity and inserts it at the index computed from the current
         * `SELECTED_ROWS`. The return value tells the caller whether to continue: it is false only
         * when the limit stops a new, non-duplicate entity. Null form data and duplicates return
         * true.
         */
        private boolean addEntityIfAllowed( final FsListDataModel listModel, final GadgetActionEvent.GadgetUIContext uiContext, final int maxEntries, final TableTemplate tableTemplate, final AddIndexPropertyValue addIndexProperty, final GomActionEntries.GomActionEntry actionEntry, final Entity entity ) {
            final FormData formData = uiContext.getForm().getDataFactory().
                    create( entity, tableTemplate, uiContext.getForm(), uiContext.getPersistencyLanguage() );

            if ( formData != null ) {
                if ( !containsEntity( listModel, ( (EntityFormData) formData ).getEntity() ) ) {

                    if ( !FsListUtil.newEntryAllowed( listModel, maxEntries ) ) {
                        return false;
                    }

                    // This reads `SELECTED_ROWS` directly rather than `getSelectedRows`, so an
                    // open sub-form index does not affect where entities are inserted.
                    final int[] selectionRows = (int[]) uiContext.getValue( "SELECTED_ROWS" );
                    final int insertIndex = AddIndexPropertyValue.calculateInsertIndex( listModel, selectionRows, actionEntry, AddIndexPropertyValue.Values.DEFAULT.name() );

                    // After insertion the new row is announced as changed, selected and scrolled
                    // into view, in that order.
                    listModel.add( insertIndex, formData );
                    uiContext.handle( new ValueChanged( insertIndex ) );
                    uiContext.handle( new IntervalSelection( new int[]{ insertIndex, insertIndex }, true ) );
                    uiContext.handle( new ScrollToVisible( insertIndex ) );
                }
            }
            return true;
        }

        /**
         * Linear scan comparing entities with `equals`. It requires every row in the model to be
         * `EntityFormData`, since each element is cast.
         */
        private static boolean containsEntity( final FsListDataModel model, final Entity entity ) {
            for ( Object formData : model ) {
                final EntityFormData data = (EntityFormData) formData;
                if ( data.getEntity().equals( entity ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The default implementation for the {@code NEW} action.
     *
     * @param <G> the form type
     */
    public static class New<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "NEW";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl shift N'.
         */
        public New() {
            // Registers the `create-index` property, so configuration can choose where a newly
            // created entry is placed.
            super( ACTION_COMMAND_KEY, "new", "global_new", "ctrl shift N" );
            _availableProperties.put( CreateIndexPropertyValue.KEY, new CreateIndexPropertyValue() );
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {

            final int maxEntries = context.<GomFsList>getForm().maxEntries( 0 );

            // This parses as `(limit set && size >= limit) || !editable`. For example, with a
            // maximum of 5 and 5 rows the action is disabled. With 4 rows it depends on
            // `canCreate`.
            if ( maxEntries != 0 && listModel.size() >= maxEntries //
                    || !context.isEditable() ) {
                this.setEnabled( false );
            }
            else {
                this.setEnabled( FsListUtil.canCreate( context.<GomFsList>getForm(), context.getSpecialistsBroker() ) );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent gadgetActionEvent, final FsListDataModel listModel ) {
            final GadgetActionEvent.GadgetUIContext uiContext = gadgetActionEvent.getContext();

            final int[] selectionRows = getSelectedRows( uiContext );
            final GomActionEntries.GomActionEntry actionEntry = uiContext.<GomFsList>getForm().getConfiguration().getActionEntry( actionCommand() );
            final CreateIndexPropertyValue createIndexProperty =
                    (CreateIndexPropertyValue) _availableProperties.get( CreateIndexPropertyValue.KEY );

            // `DEFAULT` is only the fallback. A `create-index` property on the action entry
            // overrides it. The action entry is iterated, so it must be non-null.
            final int createIndex; //use default create index
            createIndex = CreateIndexPropertyValue.calculateInsertIndex( listModel,
                    selectionRows,
                    actionEntry,
                    CreateIndexPropertyValue.Values.DEFAULT.name() );

            // The create permission is checked again at execution time, since state may have
            // changed since `updateState` ran.
            if ( FsListUtil.canCreate( uiContext.getForm(), uiContext.getSpecialistsBroker() ) ) {
                // Requests a new sub-form at the computed index, then selects and scrolls to that
                // row. The list model itself is not modified here.
                AutonomousFormRequest formRequest = new AutonomousFormRequest( createIndex );
                formRequest.create();
                uiContext.handle( formRequest );
                uiContext.handle( new IntervalSelection( new int[]{ createIndex, createIndex }, true ) );
                uiContext.handle( new ScrollToVisible( createIndex ) );
            }
        }

        /**
         * Default implementation of {@link GomActionEntries.PropertyValue} for <em>create-index</em>
         * property. The default value is {@link Values#DEFAULT}
         */
        public static class CreateIndexPropertyValue implements GomActionEntries.PropertyValue {
            /**
             * Property name matched case-insensitively against configured action properties in
             * `calculateInsertIndex`.
             */
            public static final String KEY = "create-index";

            /**
             * Valid values for create-index property
             */
            public enum Values {
                AFTER, BEFORE, DEFAULT, FIRST, LAST
            }

            @Override
            public String getKey() {
                return KEY;
            }

            @Override
            public boolean isValid( final Object value ) {
                // Accepts only strings naming one of the `Values` constants, ignoring case. For
                // example, "after" is valid, while "middle" or a non-string value is rejected.
                if ( value instanceof String ) {
                    String sv = String.valueOf( value );
                    if ( EnumUtil.hasConstantWithNameEqualsIgnoreCase( sv, Values.values() ) ) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Collection<String> validValues() {
                return EnumUtil.getEnumStrings( Values.values() );
            }

            @Override
            public String defaultValue() {
                return Values.DEFAULT.name();
            }

            /**
             * Returns the index where to insert new created entry.
             *
             * @param listModel     The list model
             * @param selectionRows The selected rows
             * @param actionEntry   The action entry
             * @param defaultValue  The default value, if it is not set as property.
             * @return the index
             */
            public static int calculateInsertIndex( final FsListDataModel listModel, final int[] selectionRows,
                                                    final GomActionEntries.GomActionEntry actionEntry,
                                                    final String defaultValue ) {
                // All properties are scanned and the last one named `create-index` wins. If none
                // matches, the caller's default applies.
                String create_index = defaultValue;
                for ( GomActionEntries.GomActionProperty actionProperty : actionEntry ) {
                    if ( actionProperty.getName().equalsIgnoreCase( KEY ) ) {
                        create_index = actionProperty.getValue();
                    }
                }
                // A value that maps to no constant yields index 0 through the null check below.
                Values enumValue = EnumUtil.valueOf( Values.class, create_index );
                int insertIndex = 0;
                if ( enumValue != null ) {
                    switch ( enumValue ) {
                        // `BEFORE` uses the selected row itself, taking the second element when
                        // the array has exactly two entries. For example, `[3]` gives 3 and `[2,
                        // 5]` gives 5. With no selection it falls back to the list size, which
                        // appends.
                        case BEFORE:
                            if ( selectionRows.length == 0 ) {
                                insertIndex = listModel.size();
                            }
                            else {
                                insertIndex = selectionRows[ 0 ];
                                if ( selectionRows.length == 2 ) {
                                    insertIndex = selectionRows[ 1 ];
                                }
                            }
                            break;
                        // `AFTER` and `DEFAULT` use the row after the selection: `[3]` gives 4 and
                        // `[2, 5]` gives 6. With no selection they use 0, which inserts at the
                        // top. Arrays of any other length use their first element.
                        case AFTER:
                        case DEFAULT:
                            if ( selectionRows.length == 0 ) {
                                insertIndex = 0;
                            }
                            else {
                                insertIndex = selectionRows[ 0 ];
                                if ( selectionRows.length == 2 ) {
                                    insertIndex = selectionRows[ 1 ];
                                }
                                insertIndex++;
                            }
                            break;
                        case FIRST:
                            insertIndex = 0;
                            break;
                        case LAST:
                            insertIndex = listModel.size();
                            break;
                    }
                }
                return insertIndex;
            }
        }
    }

    /**
     * The default implementation for the {@code DELETE} action.
     *
     * @param <G> the form type
     */
    public static class Delete<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "DELETE";

        /**
         * Creates a new instance of this action with default keystroke 'alt DELETE'.
         */
        public Delete() {
            // Registers `show-confirm`, which decides whether deletion asks the user first.
            super(ACTION_COMMAND_KEY, "trash4ever", "global_delete", " alt DELETE"); //$NON-NLS-1$

            // setting up the available properties
            _availableProperties.put(ConfirmPropertyValue.KEY, new ConfirmPropertyValue());
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {
            int[] selectionRows = getSelectedRows( context );
            // Enabled only when editable, and either some row is selected or the list has rows and
            // the form allows being empty. For example, an editable list of 2 rows with no
            // selection is enabled only if `allowsEmpty` is true.
            if ( context.isEditable()
                         && ( selectionRows.length >= 1
                                      || ( listModel.size() >= 1 && context.<G>getForm().allowsEmpty() ) ) ) {
                setEnabled( true );
            }
            else {
                setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent event,
                                     final FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext context = event.getContext();
            int[] rows = getSelectedRows( context );

            // The entries to delete are captured before any dialog opens, so the confirm callback
            // deletes exactly these rows even if the selection changes in the meantime.
            final Collection<EntityFormData> toDelete = new ArrayList<EntityFormData>( rows.length );
            for ( final int row : rows ) {
                toDelete.add( (EntityFormData) listModel.get( row ) );
            }

            final String showConfirm = properties().get( ConfirmPropertyValue.KEY );
            // Confirmation is shown when `show-confirm` is YES (ignoring case), or when no
            // properties are set at all, since the default is YES. If some other property is set
            // but `show-confirm` is not, the deletion proceeds without asking.
            if ( (showConfirm != null && showConfirm.equalsIgnoreCase( YesNo.YES.name() )) //
                         || ( properties().isEmpty() && YesNo.YES.name().equalsIgnoreCase( _availableProperties.get( ConfirmPropertyValue.KEY ).defaultValue() ) ) ) {
                final Confirm confirm = Confirm.confirmDelete( rows );
                confirm.setCallback( new ActionDescriptorCallback() {
                    @Override
                    @SuppressWarnings({"REC_CATCH_EXCEPTION", "BC_UNCONFIRMED_CAST", "DE_MIGHT_IGNORE"})
                    public void call( final GadgetActionEvent.UIHandle<?> value ) {
                        final Confirm delete = (Confirm) value;
                        RequestOperation.Answer answer = delete.getAnswer();
                        // Any non-null answer leads to deletion with `confirmed` set to true. In
                        // that mode `doDelete` removes the entities from their sessions and
                        // commits, but does not itself unlock or remove the list rows.
                        if ( answer != null ) {
                            doDelete( toDelete, listModel, context, true );
                        }
                    }
                } );
                context.handle( confirm );
            }
            else {
                doDelete( toDelete, listModel, context, false );
                // After an unconfirmed delete, the last remaining row is selected. With an empty
                // list the index becomes -1.
                final int index = listModel.size() - 1;
                context.handle( new IntervalSelection( new int[]{ index, index } ) );
                context.handle( new ValueChanged( rows ) );
            }
        }

        @SuppressWarnings({ "DE_MIGHT_IGNORE", "REC_CATCH_EXCEPTION" })
        private static void doDelete( final Iterable<EntityFormData> toDelete, final FsListDataModel listModel, final GadgetActionEvent.GadgetUIContext context, final boolean confirmed ) {
            // Each captured entry is handled on its own: null entries are skipped, and a failure
            // on one entry does not stop the rest.
            for ( EntityFormData formData : toDelete ) {
                final int row;
                if ( formData != null ) {
                    final SpecialistsBroker broker = context.getSpecialistsBroker();
                    try {
                        final Entity entity = formData.getEntity();
                        final Session session = entity.getSession();
                        // The entity is deleted through its own OR session and committed at once,
                        // so the deletion is persisted before the row leaves the list.
                        session.delete( entity );
                        /*
                         * enforce the commit to the OR-mapper
                         */
                        ContentDataFactory.ContentDataConfiguration.tryCommit( session, formData, broker );

                        // The row's sub-form is unlocked while its index is still valid, and only
                        // then is the row removed from the model.
                        if ( !confirmed ) {
                            row = listModel.indexOf( formData );
                            final AutonomousFormRequest formRequest = new AutonomousFormRequest( row );
                            formRequest.unlock();
                            context.handle( formRequest );
                            listModel.remove( row );
                        }

                    }
                    catch ( Exception e ) {
                        final LocalizationAgent localizationAgent = broker.requireSpecialist( LocalizationAgent.TYPE );
                        final OperationAgent operationAgent = broker.requireSpecialist( OperationAgent.TYPE );
                        final RequestOperation requestOperation = operationAgent.getOperation( RequestOperation.TYPE );
                        if ( requestOperation != null ) {
                            requestOperation.setKind( RequestOperation.Kind.ERROR );
                            final String message = localizationAgent.getMessage( "firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted" );
                            Logging.logError( "delete failed - " + message, e, Delete.class );
                            requestOperation.perform( message );
                        }
                    }
                }
            }
        }

        /**
         * The <em>show-confirm</em> property value for the {@link Delete} action.
         * It shows a confirmation dialog if set to {@link YesNo#YES}. The default vaule is set to {@link YesNo#YES}
         */
        public static class ConfirmPropertyValue implements GomActionEntries.PropertyValue {
            /**
             * Property name under which the confirmation choice is stored in the action's
             * configured properties.
             */
            public static final String KEY = "show-confirm";

            @Override
            public String getKey() {
                return KEY;
            }

            @Override
            public boolean isValid( final Object value ) {
                if ( value instanceof String ) {
                    String sv = String.valueOf( value );
                    if ( EnumUtil.hasConstantWithNameEqualsIgnoreCase( sv, YesNo.values() ) ) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Collection<String> validValues() {
                return EnumUtil.getEnumStrings( YesNo.values() );
            }

            @Override
            public String defaultValue() {
                // Because the default is YES, an action with no configured properties always asks
                // for confirmation.
                return YesNo.YES.name();
            }
        }
    }

    /**
     * The default implementation for the {@code Goto} action.
     * Overrides the {@code mouse click(middle)} action for the <em>center</em> link.
     */
    public static class Goto<G extends GomFsList> extends DefaultActions.Goto {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        @Override
        public void actionPerformed( final GadgetActionEvent event,
                                     final FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext uiContext = event.getContext();
            final GomFsList form = event.getContext().getForm();
            // Like `Add`, this requires a `ContentDataFactory` configuration.
            ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) form.getConfiguration();

            final GomInnerText table = config.getTable();
            final String tableName = table.getText();
            final GomMediaModeInfos mediaMode = config.getMediaMode();

            final Store templateStore = uiContext.getSpecialistsBroker().requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE );
            final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement( tableName, TableTemplate.UID_TYPE );

            // The table template is resolved and checked on every run even when no row is
            // selected, so a missing or hidden template fails before the selection is examined.
            if (tableTemplate == null) {
                throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, tableName);
            }
            else if (!tableTemplate.getPermission().canSee()) {
                throw new AccessSecurityException("You do not have the required permission to access this element '" + tableTemplate.getUid() + "'.", tableTemplate, 1);
            }

            final int[] selectionRows = getSelectedRows( uiContext );
            // Only the first selected row is used, which is the sub-form's row when
            // `SUBFORM_INDEX` is set.
            if ( selectionRows.length > 0 ) {
                final int selectionRow = selectionRows[ 0 ];
                final FormData data = listModel.get( selectionRow );
                if ( mediaMode != null ) {
                    Entity entity = ( (EntityFormData) data ).getEntity();
                    // In media mode the jump target is the binary medium the entity refers to,
                    // resolved for the persistency language and release state, rather than the
                    // dataset itself.
                    final IDProvider element = ContentModeHelper.getBinaryMedium( entity, uiContext.getPersistencyLanguage(), uiContext.getSpecialistsBroker(), uiContext.isRelease() );
                    uiContext.jumpTo( element );
                }
                else {
                    Entity entity = ( (EntityFormData) data ).getEntity();
                    // Otherwise the editor navigates to the dataset that wraps the selected
                    // entity.
                    uiContext.jumpTo( tableTemplate.getDataset( entity ) );
                }
            }
        }

        @Override
        public boolean installMiddleMouseClick() {
            return true;
        }
    }

    /**
     * The default implementation for the {@code JUMPTOVIEW} action.
     */
    public static class JumpToView<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "JUMP_TO_VIEW";

        @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
        private transient Map<GomTableView, Content2> _views;

        /**
         * Creates a new instance of this action with default keystroke 'ctrl J'.
         */
        public JumpToView() {
            // Fixed command `JUMP_TO_VIEW`, the same name that `from` recognizes.
            super( ACTION_COMMAND_KEY, "gotoDataSet", "de.galbevo.firstspirit.client.access.editor.swing.ContentListGuiEditor.jumpToDataSource", "ctrl J" );
            // Starts with no label attributes. `updateState` later sets the label to the quoted
            // name of a matching view.
            i18nAttributes( ArrayUtil.EMPTY_STRING_ARRAY );
        }

        @Override
        public boolean showInPopupOnly() {
            // The action appears only in the popup menu, not in the toolbar.
            return true;
        }

        @Override
        public boolean disableInDetachedForm() {
            return false;
        }

        @Override
        @SuppressWarnings( "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE" )
        public void updateState(final GadgetActionEvent.GadgetUIContext uiContext, final FsListDataModel listModel) {
            // The view map is rebuilt whenever it is null or empty, so a table without views
            // triggers a lookup on each state update.
            if (_views == null || _views.isEmpty()) {
                _views = ContentModeHelper.getTableViews(uiContext.getForm(), uiContext.getSpecialistsBroker());
            }
            // Enabled whenever a map was obtained, even an empty one. The label is updated only
            // when a selected row has a value for some view key.
            setEnabled(_views != null);
            if (_views != null) {
                final int[] selectionRows = ContentActions.getSelectedRows(uiContext);
                if (selectionRows.length > 0) {
                    final int selectionRow = selectionRows[0];
                    final FormData data = safeGet(selectionRow, listModel);
                    if (data != null) {
                        final Entity entity = ((EntityFormData) data).getEntity();
                        // Every view whose key holds a value in the selected entity overwrites the
                        // label. The last matching view in map iteration order determines the
                        // text.
                        for (Map.Entry<GomTableView, Content2> entry : _views.entrySet()) {
                            final GomTableView view = entry.getKey();
                            final Object value = entity.getValue(view.getKey());
                            if (value != null) {
                                final Content2 content = entry.getValue();
                                final Language language = uiContext.getDisplayLanguage();
                                assert language != null;
                                // Prefers the view's label in the display language. It falls back
                                // to the content source's name and wraps either in single quotes,
                                // e.g. `'Authors'`.
                                final GomLangInfo langInfo = view.getLangInfos().resolve( language.getAbbreviation() );
                                StringBuilder name = new StringBuilder();
                                name.append('\'');
                                if (langInfo != null && langInfo.getLabel() != null) {
                                    name.append(langInfo.getLabel());
                                } else {
                                    name.append(content.getName());
                                }
                                name.append('\'');
                                this.i18n(name.toString());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent event,
                                     final FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext uiContext = event.getContext();
            final GomFsList form = event.getContext().getForm();
            ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) form.getConfiguration();

            final GomInnerText table = config.getTable();
            final String tableName = table.getText();

            final Store templateStore = uiContext.getSpecialistsBroker().requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE );
            final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement( tableName, TableTemplate.UID_TYPE );

            if ( tableTemplate == null ) {
                throw new ElementNotFoundRuntimeException( Store.Type.TEMPLATESTORE, tableName );
            }
            else if ( !tableTemplate.getPermission().canSee() ) {
                throw new AccessSecurityException( "You do not have the required permission to access this element '" + tableTemplate.getUid() + "'.", tableTemplate, 1 );
            }

            final int[] selectionRows = getSelectedRows( uiContext );
            if ( selectionRows.length > 0 ) {
                final int selectionRow = selectionRows[ 0 ];
                final FormData data = listModel.get( selectionRow );
                Entity entity = ( (EntityFormData) data ).getEntity();
                // This relies on `_views` having been filled by an earlier `updateState`. Views
                // are visited in map order, and each one with a value replaces `entity`, so later
                // views read their keys from the entity reached so far.
                for (Map.Entry<GomTableView, Content2> entry : _views.entrySet()) {
                    GomTableView gomTableView = entry.getKey();
                    if (entity.getValue(gomTableView.getKey()) != null) {
                        Object value = entity.getValue(gomTableView.getKey());
                        // For list-valued references only the first element is followed. An empty
                        // list becomes null, which leaves `entity` unchanged.
                        if (value instanceof List) {
                            List<?> list = (List<?>) value;
                            if (list.isEmpty()) {
                                value = null;
                            } else {
                                value = list.get(0);
                            }
                        }
                        if (value instanceof Entity) {
                            entity = (Entity) value;
                        }
                    }
                }
                // The dataset is resolved through this list's table template for whatever entity
                // the chain ended on, and the editor navigates there.
                uiContext.jumpTo( tableTemplate.getDataset( entity ) );
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append( "JumpToView" );
            // Includes the cached view map, which prints as `null` before the first state update.
            sb.append( "{_views=" ).append( _views );
            sb.append( '}' );
            return sb.toString();
        }
    }

    /**
     * The default implementation for the {@code EDIT} action, <em>edit</em> or
     * <em>view</em> the selected entry
     *
     * @param <G> the form type
     */
    @SuppressWarnings( "DLS_DEAD_LOCAL_STORE" )
    public static class Edit<G extends GomFsList> extends DefaultActions.Edit {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * Creates a new instance of the edit action with default settings.
         */
        public Edit() {
            // Toggle mode makes the action keep a selected state, which `updateState` and
            // `actionPerformed` set to mirror whether the row's sub-form is open for editing.
            toggleMode( true );
        }

        /**
         * Creates a new instance of the edit action with the given settings.
         *
         * @param actionCommandKey The action command string which is used to identify the action
         * @param icon             The name of the icon-set the action should use
         * @param i18n             The localization key which is used to fetch the tool tip
         * @param keyStroke        If not <em>null</em> a keystroke is registered
         */
        public Edit( final String actionCommandKey, final String icon, final String i18n, final String keyStroke ) {
            super( actionCommandKey, icon, i18n, keyStroke );
            toggleMode( true );
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel ) {

            // Only the first selected row that exists decides the icon, label and selected state.
            // Rows for which `FsListUtil.exists` is false are ignored.
            FormData data = getFirstExistingSelection( context, listModel );
            if ( data != null ) {
                boolean canChange = FsListUtil.canChange( data );
                // Edit mode requires both an editable context and a row that permits change.
                // Otherwise the same action shows the preview icon and the display label.
                if ( context.isEditable() && canChange ) {
                    icon( "edit" );
                    i18n( "fs-resource.fs.client.fslist.actions.edit_Edit" );
                    String attr = FsListUtil.getShortedDisplayString( context.<G>getForm(), data, context.getDisplayLanguage(), 40 );
                    i18nAttributes( '\'' + attr + '\'' );
                    // The toggle state follows whether the sub-form for this row is locked.
                    // Without a sub-form operation, the previous selected state is kept.
                    SubFormOperation operation = context.getOperationAgent().getOperation( SubFormOperation.TYPE );
                    if ( operation != null ) {
                        boolean locked = operation.isLocked( (IdProvidingFormData) data );
                        setSelected( locked );
                    }
                    setEnabled( true );
                }
                else {
                    icon( "contentstore_preview" );
                    i18n( "fs-resource.fs.client.fslist.actions.edit_Display" );
                    String attr = FsListUtil.getShortedDisplayString( context.<G>getForm(), data, context.getDisplayLanguage(), 40 );
                    i18nAttributes( '\'' + attr + '\'' );
                    SubFormOperation operation = context.getOperationAgent().getOperation( SubFormOperation.TYPE );
                    if ( operation != null ) {
                        boolean locked = operation.isLocked( (IdProvidingFormData) data );
                        setSelected( locked );
                    }
                    setEnabled( true );
                }
            }
            else {
                // With no existing selected row, the action is disabled, unselected and its label
                // attributes are cleared.
                icon( "contentstore_preview" );
                i18n( "fs-resource.fs.client.fslist.actions.edit_Display" );
                i18nAttributes( "" );
                setEnabled( false );
                setSelected( false );
            }
        }

        /**
         * Returns the first selected row whose data exists, or null when none does or nothing is
         * selected.
         */
        private FormData getFirstExistingSelection( GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {
            int[] selectionRows = getSelectedRows( context );
            for ( int selectionRow : selectionRows ) {
                FormData data = safeGet( selectionRow, listModel );
                if ( FsListUtil.exists( data ) ) {
                    return data;
                }
            }
            return null;
        }

        @Override
        public void actionPerformed( GadgetActionEvent event,
                                     FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext uiContext = event.getContext();
            // Reads `SELECTED_ROWS` directly, unlike `updateState`. A request is sent for every
            // existing selected row, and the selected state ends up reflecting the last one
            // processed.
            int[] selectionRows = (int[]) uiContext.getValue( "SELECTED_ROWS" );
            for ( int selectionRow : selectionRows ) {
                FormData elementData = safeGet( selectionRow, listModel );
                if ( FsListUtil.exists( elementData ) ) {
                    boolean canChange = FsListUtil.canChange( elementData );
                    AutonomousFormRequest formRequest = new AutonomousFormRequest( selectionRow );
                    // Editable, changeable rows are opened for editing. All others are opened
                    // read-only with `show()`.
                    if ( uiContext.isEditable() && canChange ) {
                        formRequest.edit();
                        setSelected( true );
                    }
                    else {
                        formRequest.show();
                        setSelected( false );
                    }
                    uiContext.handle( formRequest );

                }
            }
        }
    }

    /**
     * The default implementation for the {@code NEXT} action.
     *
     * @param <G> the form type
     */
    public static class Next<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "NEXT";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl shift LEFT'.
         */
        public Next() {
            super(ACTION_COMMAND_KEY, "contentstore_right", "de.galbevo.firstspirit.client.views.ContentView.EditContent.next", "ctrl shift LEFT");
        }

        /**
         * `NEXT`, `PREVIOUS`, `FIRST` and `LAST` report themselves as not configurable through the
         * form definition.
         */
        @Override
        public boolean isGomConfigurable() {
            return false;
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {

            // Same precedence as `getSelectedRows`: an open sub-form index replaces the table
            // selection.
            final Integer modelIndex = (Integer) context.getValue( "SUBFORM_INDEX" );
            final int[] selectedRows;
            if ( modelIndex != null ) {
                selectedRows = new int[]{ modelIndex };
            }
            else {
                selectedRows = (int[]) context.getValue( "SELECTED_ROWS" );
            }

            if ( selectedRows.length > 0 ) {
                // Compares the last selected row with the last index. For example, with 4 rows,
                // `[1, 2]` is enabled (2 < 3) and `[3]` is disabled.
                final int selectedRow = selectedRows[ selectedRows.length - 1 ];
                final boolean enabled = selectedRow < listModel.size() - 1;
                this.setEnabled( enabled );
            }
            else {
                this.setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent gadgetActionEvent,
                                     final FsListDataModel listModel ) {
            final GadgetActionEvent.GadgetUIContext uiContext = gadgetActionEvent.getContext();
            final int[] selectedRows = getSelectedRows( uiContext );
            final boolean isModified = Boolean.TRUE.equals( uiContext.getValue( "MODIFICATION_STATE" ) );
            @SuppressWarnings("unchecked")
            final Collection<?> modifiedForms = (Collection) uiContext.getValue( "MODIFIED_FORMS" );
            if ( selectedRows.length > 0 ) {
                final GomFsList form = uiContext.getForm();
                final ViewportMode viewportMode = form.getConfiguration().getViewportMode();
                // Moves to the row after the last selected one. For example, `[1, 2]` navigates to
                // row 3.
                final int rowToSelect = selectedRows[ selectedRows.length - 1 ] + 1;
                // With pending edits, `confirmOnChange` decides whether to save, undo or cancel
                // before navigating, and the first selected row is treated as the row being left.
                if ( isModified && !modifiedForms.isEmpty() ) {
                    ContentActions.confirmOnChange( viewportMode, uiContext, selectedRows[ 0 ], rowToSelect );
                }
                else {
                    // With no pending edits, navigation is requested directly and no confirmation
                    // dialog is involved.
                    AutonomousFormRequest formRequest = new AutonomousFormRequest( rowToSelect );
                    formRequest.navigate();
                    uiContext.handle( formRequest );
                }
            }
        }
    }

    /**
     * The default implementation for the {@code PREVIOUS} action.
     *
     * @param <G> the form type
     */
    public static class Previous<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "PREVIOUS";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl shift RIGHT'.
         */
        public Previous() {
            super(ACTION_COMMAND_KEY, "contentstore_left", "de.galbevo.firstspirit.client.views.ContentView.EditContent.previous", "ctrl shift RIGHT");
        }

        @Override
        public boolean isGomConfigurable() {
            return false;
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {

            int[] selectedRows = getSelectedRows( context );
            if ( selectedRows.length > 0 ) {
                final int selectedRow = selectedRows[ selectedRows.length - 1 ];
                // Enabled unless the last selected row is already the first row. For example,
                // `[0]` disables it and `[2]` enables it.
                final boolean enabled = selectedRow > 0;
                this.setEnabled( enabled );
            }
            else {
                this.setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent gadgetActionEvent,
                                     final FsListDataModel listModel ) {
            final GadgetActionEvent.GadgetUIContext uiContext = gadgetActionEvent.getContext();
            final int[] selectedRows = getSelectedRows( uiContext );
            final boolean isModified = Boolean.TRUE.equals( uiContext.getValue( "MODIFICATION_STATE" ) );
            @SuppressWarnings("unchecked")
            final Collection<?> modifiedForms = (Collection) uiContext.getValue( "MODIFIED_FORMS" );

            if ( selectedRows.length > 0 ) {
                final GomFsList form = uiContext.getForm();
                final ViewportMode viewportMode = form.getConfiguration().getViewportMode();
                // Moves to the row before the last selected one. For example, `[2, 4]` navigates
                // to row 3.
                final int rowToSelect = selectedRows[ selectedRows.length - 1 ] - 1;
                // Confirmation is asked only when the modification flag is set and modified forms
                // exist; otherwise the navigation happens directly.
                if ( isModified && modifiedForms != null && !modifiedForms.isEmpty() ) {
                    ContentActions.confirmOnChange( viewportMode, uiContext, selectedRows[ 0 ], rowToSelect );
                }
                else {
                    AutonomousFormRequest formRequest = new AutonomousFormRequest( rowToSelect );
                    formRequest.navigate();
                    uiContext.handle( formRequest );
                }
            }
        }
    }

    /**
     * The default implementation for the {@code FIRST} action.
     *
     * @param <G> the form type
     */
    public static class First<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "FIRST";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl alt shift RIGHT'.
         */
        public First() {
            super(ACTION_COMMAND_KEY, "contentstore_left2end", "de.galbevo.firstspirit.client.views.ContentView.EditContent.first", "ctrl alt shift RIGHT");
        }

        @Override
        public boolean isGomConfigurable() {
            return false;
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {

            int[] selectedRows = getSelectedRows( context );
            if ( selectedRows.length > 0 ) {
                final int selectedRow = selectedRows[ selectedRows.length - 1 ];
                // Same rule as `PREVIOUS`: there is nothing before row 0.
                final boolean enabled = selectedRow > 0;
                this.setEnabled( enabled );
            }
            else {
                this.setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent gadgetActionEvent,
                                     final FsListDataModel listModel ) {
            final GadgetActionEvent.GadgetUIContext uiContext = gadgetActionEvent.getContext();
            final int[] selectedRows = getSelectedRows( uiContext );
            final boolean isModified = Boolean.TRUE.equals( uiContext.getValue( "MODIFICATION_STATE" ) );
            @SuppressWarnings("unchecked")
            final Collection<?> modifiedForms = (Collection) uiContext.getValue( "MODIFIED_FORMS" );
            if ( selectedRows.length > 0 ) {
                final GomFsList form = uiContext.getForm();
                final ViewportMode viewportMode = form.getConfiguration().getViewportMode();

                // The target is always row 0, whatever the current selection.
                int rowToSelect = 0;
                if ( isModified && !modifiedForms.isEmpty() ) {
                    ContentActions.confirmOnChange( viewportMode, uiContext, selectedRows[ 0 ], rowToSelect );
                }
                else {
                    AutonomousFormRequest formRequest = new AutonomousFormRequest( rowToSelect );
                    formRequest.navigate();
                    uiContext.handle( formRequest );
                }
            }
        }
    }

    /**
     * The default implementation for the {@code LAST} action.
     *
     * @param <G> the form type
     */
    public static class Last<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "LAST";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl alt shift LEFT'.
         */
        public Last() {
            super(ACTION_COMMAND_KEY, "contentstore_right2end", "de.galbevo.firstspirit.client.views.ContentView.EditContent.last", "ctrl alt shift LEFT");
        }

        @Override
        public boolean isGomConfigurable() {
            return false;
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {

            int[] selectedRows = getSelectedRows( context );
            if ( selectedRows.length > 0 ) {
                final int selectedRow = selectedRows[ selectedRows.length - 1 ];
                // Same rule as `NEXT`: enabled only while the last selected row is before the
                // final row.
                final boolean enabled = selectedRow < listModel.size() - 1;
                this.setEnabled( enabled );
            }
            else {
                this.setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent gadgetActionEvent,
                                     final FsListDataModel listModel ) {
            final GadgetActionEvent.GadgetUIContext uiContext = gadgetActionEvent.getContext();
            final int[] selectedRows = getSelectedRows( uiContext );
            final boolean isModified = Boolean.TRUE.equals( uiContext.getValue( "MODIFICATION_STATE" ) );
            @SuppressWarnings("unchecked")
            final Collection<?> modifiedForms = (Collection) uiContext.getValue( "MODIFIED_FORMS" );
            if ( selectedRows.length > 0 ) {
                final GomFsList form = uiContext.getForm();
                final ViewportMode viewportMode = form.getConfiguration().getViewportMode();
                // The target is the final row. For example, with 6 rows it is index 5.
                final int rowToSelect = listModel.size() - 1;

                if ( isModified && !modifiedForms.isEmpty() ) {
                    ContentActions.confirmOnChange( viewportMode, uiContext, selectedRows[ 0 ], rowToSelect );
                }
                else {
                    AutonomousFormRequest formRequest = new AutonomousFormRequest( rowToSelect );
                    formRequest.navigate();
                    uiContext.handle( formRequest );
                }
            }
        }
    }

    /**
     * The default implementation for the {@code COPY} action.
     *
     * @param <G> the form type
     */
    public static class Copy<G extends GomFsList> extends AbstractActionDescriptor {

        /**
         * Added for serializable.
         */
        private static final long serialVersionUID = 0;

        /**
         * The public action command key, which is used for identification inside the tag supported collections and callbacks.
         */
        public static final String ACTION_COMMAND_KEY = "COPY";

        /**
         * Creates a new instance of this action with default keystroke 'ctrl shift C'.
         */
        public Copy() {
            super( ACTION_COMMAND_KEY, "copyAndAdd", "fs-resource.fs.client.gadgets.swing.fslist_CopyAndAdd", " ctrl shift C" ); //$NON-NLS-1$
        }

        @Override
        public void updateState( final GadgetActionEvent.GadgetUIContext context, FsListDataModel listModel ) {
            int[] selectionRows = getSelectedRows( context );
            if ( context.isEditable()
                         && selectionRows.length >= 1
                         && context.<G>getForm().allowsEmpty() ) {
                i18n( "fs-resource.fs.client.gadgets.swing.fslist_CopyAndAdd" );
                FormData data = safeGet( selectionRows[ 0 ], listModel );
                String attr = FsListUtil.getShortedDisplayString( context.getForm(), data, context.getDisplayLanguage(), 40 );
                i18nAttributes( '\'' + attr + '\'' );
                setEnabled( true );
            }
            else {
                i18n( "fs-resource.fs.client.gadgets.swing.fslist_CopyAndAdd" );
                i18nAttributes( "" );
                setEnabled( false );
            }
        }

        @Override
        public void actionPerformed( final GadgetActionEvent event, final FsListDataModel listModel ) {

            final GadgetActionEvent.GadgetUIContext context = event.getContext();
            final GomFsList gom = context.getForm();
            final int maxEntries = gom.maxEntries( 0 );
            // Only a positive limit is enforced. If the list is already full, an informational
            // message is shown and nothing is copied.
            if ( 0 < maxEntries ) {
                // the copy would add one more entry
                if ( listModel.size() >= maxEntries ) {
                    final LocalizationAgent localizationAgent = context.getSpecialistsBroker().requireSpecialist( LocalizationAgent.TYPE );
                    // The message compares the would-be size with the limit. For example, a limit
                    // of 3 with 3 rows reports 4 against 3.
                    String i18n = localizationAgent.getMessage( "fs-resource.fs.client.gadgets.swing.fslist_MaxEntriesExceeded", String.valueOf( listModel.size() + 1 ), String.valueOf( maxEntries ) );
                    Message message = new Message( i18n );
                    message.info();
                    context.handle( message );
                    return;
                }
            }

            final int[] rows = getSelectedRows( context );
            if ( rows != null && rows.length > 0 ) {
                // Without a resolvable table template the action quietly does nothing.
                TableTemplate template = ( (ContentDataFactory.ContentDataConfiguration) gom.getConfiguration() ).getTableTemplate( context.getSpecialistsBroker(), gom );
                if ( template != null ) {
                    final int selectedRow = rows[ 0 ];
                    final EntityFormData formData = (EntityFormData) listModel.get( selectedRow );
                    final Entity fromEntity = formData.getEntity();
                    // Only the first selected row is copied. The copy's workflow and
                    // release-related columns are cleared, so it does not carry over the source's
                    // workflow or release state.
                    final Entity result = fromEntity.copy();
                    result.setValue( "wf col", null );
                    result.setValue( "wf id", null );
                    result.setValue( "released by", null );
                    result.setValue( "changed by", null );
                    EntityFormData entityFormData = (EntityFormData) gom.getDataFactory().
                            create( result, template, gom, context.getPersistencyLanguage() );
                    if ( entityFormData != null ) {
                        // Called before the copy is added, so the new entry is treated as a real
                        // entry in the list.
                        entityFormData.ensureReal();
                        // The copy is appended at the end rather than next to its source. The new
                        // last row is then selected and reported as changed.
                        listModel.add( entityFormData );
                        final int intervalSelection = listModel.size() - 1;
                        context.handle( new IntervalSelection( new int[]{ intervalSelection, intervalSelection } ) );
                        context.handle( new ValueChanged( intervalSelection ) );
                    }
                }
            }
        }
    }

    /**
     * Helper method for fetching currently selected rows.
     *
     * @param context the UI context
     * @return an int array of the selected rows
     */
    private static int[] getSelectedRows( GadgetActionEvent.GadgetUIContext context ) {
        // When a sub-form is open, its model index is returned as a one-element array. Otherwise
        // the table's `SELECTED_ROWS` array is returned as stored, which callers treat as possibly
        // empty but not null.
        final Object modelIndex = context.getValue( "SUBFORM_INDEX" );
        return modelIndex != null ? new int[]{ (Integer) modelIndex } : (int[]) context.getValue( "SELECTED_ROWS" );
    }

}
