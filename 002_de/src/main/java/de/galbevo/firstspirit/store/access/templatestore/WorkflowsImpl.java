/*
 * Represents the Workflows sub-root of the template store: a container with a fixed tag, an
 * ID-based name and no deletion, whose import support depends on the workflow license reported by
 * the TaskManager. Among sub-roots it sorts by a fixed position, and comparisons with other
 * elements fall back to the superclass.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public class WorkflowsImpl extends WorkflowContainerImpl implements Workflows, SubRoot {

    /**
     * Static, so the license answer from the first isImportSupported call is cached for every
     * instance; a failed lookup caches false and is not retried.
     */
    private static Boolean isImportSupported = null;

    WorkflowsImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
        super(store, (DefaultStoreElement) parent, attributes);
    }

    @Override
    public String getTagName() {
        return "WORKFLOWS";
    }

    @Override
    public String getName() {
        return getElementType() + " (ID=" + getId() + ')';
    }

    /**
     * Names are derived from element type and ID, so a new name is ignored.
     */
    @Override
    public void setName(String value) {
        // not supported
    }

    @Override
    public boolean isImportSupported() {
        if (isImportSupported == null) {
            try {
                final TaskManager taskManager = getConnection().getManager(TaskManager.class);
                isImportSupported = taskManager.isWorkflowsLicensed();
            } catch (Exception e) {
                isImportSupported = Boolean.FALSE;
                Logging.logError("error getting license for workflow -" + e, e, WorkflowsImpl.class);
            }
        }

        return isImportSupported;
    }

    @Override
    public boolean isExportSupported() {
        return true;
    }

    @Override
    public final int getPosition() {
        // Fixed sort rank read by compareTo(SubRoot); a sub-root with a lower position sorts
        // first.
        return 7;
    }

    @Override
    protected void checkDeletePermission() throws SecurityException {
        throw new SecurityException("not allowed to delete template store subroot Workflows");
    }

    @Override
    public int compareTo(StoreElement e) {

        // Sub-roots are ordered by position alone; for example, 7 compared with a sub-root at
        // position 3 yields 1.
        if (e instanceof SubRoot) {
            return compareTo((SubRoot) e);
        } else {
            return super.compareTo(e);
        }
    }

    public int compareTo(SubRoot e) {
        return
                getPosition() < e.getPosition() ? -1 :
                getPosition() > e.getPosition() ?  1 :
                        0;
    }
}
