/*
 * Keeps a concurrent queue of removed store elements so they can be listed and restored later. add
 * wraps each element in a representation chosen by its type: a Dataset becomes a DeletedDataset,
 * and anything else becomes a DefaultDeletedElement. Both capture their icon and display name from
 * broker agents when created. Entries leave the queue through remove by id (default elements
 * only), remove by entity (datasets only), or when their own undelete completes. Default elements
 * are restored through the operation agent's UndeleteOperation, and datasets by restoring the
 * invalid entity in the content store's schema session.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.gui.tree.store.UndeleteOperation;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.or.util.RestoreUtil;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.util.CommonMessages;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.Icon;

/**
 * Default (thread-safe) implementation of the <code>UndeleteAgent</code> interface.
 */
public class UndeleteAgentImpl implements UndeleteAgent {

    /**
     * The class object is the logging category passed to every Logging call here.
     */
    private static final Class<UndeleteAgentImpl> LOGGER = UndeleteAgentImpl.class;

    private final SpecialistsBroker _broker;
    /**
     * A ConcurrentLinkedQueue lets add, remove and iteration run from different threads.
     * Duplicates are possible, because add never checks for an equal entry.
     */
    private final Collection<DeletedElement> _deletedElements;

    /**
     * Constructs a new instance.
     *
     * @param broker the specialists broker to request some agents
     */
    public UndeleteAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
        _deletedElements = new ConcurrentLinkedQueue<DeletedElement>();
    }

    @Override
    public Collection<DeletedElement> getDeletedElements() {
        // Returns a read-only view of the live queue, not a copy, so callers see later additions
        // and removals but cannot change the queue.
        return Collections.unmodifiableCollection(_deletedElements);
    }

    @Override
    public DeletedElement add(final IDProvider element) {
        // The representation is built before it is queued, so its icon and display name are fixed
        // at this moment.
        final DeletedElement deletedElement = createDeletedElement(element);
        _deletedElements.add(deletedElement);
        return deletedElement;
    }

    @Override
    public void remove(final long id) {
        // Datasets are never matched here. Every default entry with this id is removed, whatever
        // its store type.
        _deletedElements.removeIf(deletedElement -> deletedElement instanceof DefaultDeletedElement && ((DefaultDeletedElement) deletedElement)._id == id);
    }

    @Override
    public void remove(final Entity entity) {
        // Matches only DeletedDataset entries against the entity captured at creation; entity must
        // not be null, since equals is called on it.
        _deletedElements.removeIf(deletedElement -> deletedElement instanceof DeletedDataset && entity.equals(((DeletedDataset) deletedElement)._entity));
    }

    /**
     * Creates a new <code>DeletedElement</code> for the given element.
     *
     * @param element the element whose representation shall be created, not null
     *
     * @return the new representation
     *
     * @see DeletedElement
     */
    private DeletedElement createDeletedElement(final IDProvider element) {
        // Datasets need their entity and parent content id for restoring, which
        // DefaultDeletedElement does not keep.
        if (element instanceof Dataset) {
            return new DeletedDataset((Dataset) element);
        } else {
            return new DefaultDeletedElement(element);
        }
    }

    /**
     * Removes the specified {@link DeletedElement} from this agent.
     * This method must be called, whenever the removed element has been undeleted,
     * so it will be lost no more.
     *
     * @param deletedElement the element to remove
     */
    private void remove(final DeletedElement deletedElement) {
        // Removes by equals, so an equal entry may go instead of this very instance; only the
        // first match is removed.
        _deletedElements.remove(deletedElement);
    }

    /**
     * Fixes icon and display name at construction using the outer agent's broker; the icon is
     * chosen by the element's runtime class.
     */
    private abstract class AbstractDeletedElement implements DeletedElement {

        private final Icon _icon;
        private final String _displayName;

        AbstractDeletedElement(final IDProvider element) {
            _icon = _broker.requireSpecialist(IconAgent.TYPE).getIcon(element.getClass());
            _displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
        }

        @Override
        public Icon getIcon() {
            return _icon;
        }

        @Override
        public String getDisplayName() {
            return _displayName;
        }
    }

    /**
     * The default <code>DeletedElement</code>.
     * Deleted elements managed by instances of this class are restored
     * by using {@link de.galbevo.firstspirit.client.gui.tree.store.UndeleteOperation}.
     */
    private class DefaultDeletedElement extends AbstractDeletedElement {
        /**
         * Store type and id are all that is kept to find the element again, and together they
         * define equality and hash code.
         */
        private final Store.Type _storeType;
        private final long _id;
        /**
         * Lazily computed hash; the cached value stays valid because both inputs are final.
         */
        private Integer _hashCode;

        /**
         * Creates a new deleted element. Deleted elements of this type are displayed with name and icon.
         *
         * @param element the actual deleted element.
         */
        DefaultDeletedElement(final IDProvider element) {
            super(element);
            _storeType = element.getStore().getType();
            _id = element.getId();
        }

        @Override
        public void undelete() {
            try {
                // Resolves the project through the store of the remembered type, then asks the
                // StoreManager for the deleted element's info by project id and element id.
                final Project project = _broker.requireSpecialist(StoreAgent.TYPE).getStore(_storeType, false).getProject();
                final ElementInfo deletedElement = _broker.requireSpecialist(ManagerBroker.TYPE).getManager(StoreManager.class)
                        .getDeletedElement(project.getId(), _id);
                if (deletedElement != null) {
                    final UndeleteOperation undeleteOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(UndeleteOperation.TYPE));
                    // We do not want the undelete operation to pop up a config dialog.
                    undeleteOperation.setConfigurable(false);
                    // The outcome arrives through the callback: onDone drops the entry, while
                    // onFailure only logs, leaving the entry queued for another attempt.
                    undeleteOperation.perform(deletedElement, new DoneCallback() {

                        @Override
                        public void onDone() {
                            // The entry is dropped as soon as the operation reports done, before
                            // checking whether the element can be found again.
                            UndeleteAgentImpl.this.remove(DefaultDeletedElement.this);
                            // We will have to figure out, whether the element has actually been undeleted.
                            final DisplayElementOperation op = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE);
                            if (op != null) {
                                final Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(_storeType, false);
                                // Looks the element up by its old id; if present, it is opened
                                // with the display operation, and a setup error is shown as an
                                // error request.
                                final IDProvider element = store.getStoreElement(_id);
                                if (element != null) {
                                    try {
                                        op.perform(element);
                                    } catch (OperationSetupException e) {
                                        final RequestOperation request = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
                                        request.setKind(RequestOperation.Kind.ERROR);
                                        request.perform(e.getLocalizedMessage());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(final Throwable cause) {
                            Logging.logError("Failure undeleting element", cause, LOGGER);
                        }
                    });
                } else {
                    // Without deleted-element info nothing can be restored, so the failure is
                    // logged with name and id and a localized error is shown.
                    Logging.logError("could not find deleted element info for node '" + getDisplayName() + " ID:" + _id + '\'', LOGGER);
                    final RequestOperation createRequestOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
                    createRequestOperation.setKind(RequestOperation.Kind.ERROR);
                    createRequestOperation.perform(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.client.action.RestoreClientDeletedAction_MissingDeletedInfo"));

                }
            } catch (final IOException ioe) {
                // An IOException from the lookups is only logged; the entry stays queued and the
                // user sees no message.
                Logging.logError(ioe.getMessage(), ioe, LOGGER);
            }
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality rests on store type and id only, so entries with different names or icons
            // still compare equal.
            if (obj == this) {
                return true;
            }
            if (obj instanceof DefaultDeletedElement) {
                final DefaultDeletedElement opposite = (DefaultDeletedElement) obj;
                return _storeType == opposite._storeType && _id == opposite._id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Computed once from the same two fields that equals compares.
            if (_hashCode == null) {
                _hashCode = new HashCodeBuilder()
                        .append(_storeType)
                        .append(_id)
                        .toHashCode();
            }
            return _hashCode;
        }
    }

    /**
     * Implementation of <code>DeletedElement</code> especially dedicated to restore undeleted datasets.
     */
    private class DeletedDataset extends AbstractDeletedElement {
        /**
         * Id of the parent content, or -1 when the dataset has no parent; an id that does not
         * resolve to a Content2 makes undelete do nothing.
         */
        private final long _contentId;
        private final Entity _entity;
        /**
         * Taken once at construction and used both to find the invalid entity again and for
         * equality.
         */
        private final KeyValue _keyValue;
        private Integer _hashCode;

        /**
         * Creates a new deleted element. Deleted elements of this type are displayed with name and icon,
         * they can be restored by simply restoring the corresponding entity in the content store.
         *
         * @param dataset the actual deleted element.
         */
        public DeletedDataset(final Dataset dataset) {
            super(dataset);
            final Content2 content2 = dataset.getParent();
            _contentId = content2 != null ? content2.getId() : -1;
            _entity = dataset.getEntity();
            _keyValue = _entity.getKeyValue();
        }

        @Override
        public void undelete() {
            // Only a Content2 gives access to the schema session that can restore the entity.
            final Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE);
            final IDProvider content = store.getStoreElement(_contentId);
            if (content instanceof Content2) {
                final Session session = ((Content2) content).getSchema().getSession();
                // Searches the session's invalid entities by the remembered key value; when
                // several match only the first is restored, and when none match a warning is
                // logged and the entry stays queued.
                final List<Entity> data = session.getInvalidEntities(_keyValue);
                if (data.isEmpty()) {
                    Logging.logWarning("Entity to restore not found", LOGGER);
                    return;
                }
                final Entity entity = data.get(0);
                session.restore(entity.getIdentifier());
                // Dropped only after restore returns without throwing; the content's settings are
                // then reloaded.
                UndeleteAgentImpl.this.remove(this);
                final ContentSettingsAgent.ContentSettings settings = _broker.requireSpecialist(ContentSettingsAgent.TYPE).getSettings((Content2) content, false);
                settings.reload();
                // An info dialog follows the restore when the entity had many-to-many relationship
                // values.
                if (RestoreUtil.entityHadManyToManyRelationshipValues(entity)) {
                    final String messageKey = "fs.client.action.RestoreClientDeletedAction_AggregationInfo.Msg";
                    final String titleKey = "fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreOK";
                    CommonMessages.showInfoDialog(titleKey, messageKey, _broker);
                }
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof DeletedDataset) {
                final DeletedDataset opposite = (DeletedDataset) obj;
                // Equal when parent content id and key value match; the key values are compared
                // through NullSafe.equal and the entity itself is not compared.
                return _contentId == opposite._contentId && NullSafe.equal(_keyValue, opposite._keyValue);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Built once from content id and key value, the fields equals compares.
            if (_hashCode == null) {
                _hashCode = new HashCodeBuilder()
                        .append(_contentId)
                        .append(_keyValue)
                        .toHashCode();
            }
            return _hashCode;
        }
    }

}
