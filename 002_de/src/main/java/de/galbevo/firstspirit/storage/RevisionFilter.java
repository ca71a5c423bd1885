/*
 * Supplies reusable filters that accept or reject a revision by the operation stored in its
 * metadata. Every filter loads the metadata, rejects a revision whose metadata or operation is
 * null, and turns an IOException into a logged error and a rejection. The fixed release, create,
 * delete and modify filters also accept a content commit when its matching entity collection is
 * non-empty. Filters from createRevisionFilter only compare operation types.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;

import java.io.IOException;

public class RevisionFilter {

    /**
     * A class, not a logger object; it is passed along with each error to Logging.logError.
     */
    private static final Class<?> LOGGER = RevisionFilter.class;

    /**
     * The four fixed filters are shared instances that keep no state; each accept call reads the
     * revision's metadata again.
     */
    public static final Filter<Revision> RELEASE_FILTER = new ReleaseFilter();

    public static final Filter<Revision> CREATE_FILTER = new CreateFilter();

    public static final Filter<Revision> DELETE_FILTER = new DeleteFilter();

    public static final Filter<Revision> MODIFY_FILTER = new ModifyFilter();


    /**
     * Accepts a revision when its operation type equals any of the passed types, so passing no
     * types accepts nothing. Unlike the fixed filters, it treats CONTENT_COMMIT like any other
     * type, regardless of which entities the commit touched.
     */
    public static Filter<Revision> createRevisionFilter(final RevisionOperation.OperationType... operationTypes) {
        return new RevisionOperationFilter(operationTypes);
    }

    private static final class ReleaseFilter implements Filter<Revision> {

        private static final long serialVersionUID = 0L;

        @Override
        public boolean accept(final Revision revision) {
            try {
                final RevisionMetaData metaData = revision.getMetaData();
                if (metaData != null) {
                    final RevisionOperation<?> operation = metaData.getOperation();
                    if (operation != null) {
                        // RELEASE and SERVER_RELEASE always pass; a content commit passes only
                        // when it released at least one entity.
                        switch (operation.getType()) {
                            case RELEASE:
                            case SERVER_RELEASE:
                                return true;
                            case CONTENT_COMMIT: {
                                // The cast assumes that a CONTENT_COMMIT operation implements
                                // ContentOperation.
                                final ContentOperation contentOperation = (ContentOperation) operation;
                                return !contentOperation.getReleasedEntities().isEmpty();
                            }
                            default:
                                return false;
                        }
                    }
                }
                // Missing metadata or a missing operation means the revision does not count as a
                // release.
                return false;
            } catch (IOException e) {
                // A failed metadata read is logged with the revision id and treated as no match,
                // so accept never passes the IOException on.
                Logging.logError("error reading metadata for revision '" + revision.getId() + "' - e", e, LOGGER);
                return false;
            }
        }
    }

    private static final class CreateFilter implements Filter<Revision> {

        private static final long serialVersionUID = 0L;

        @Override
        public boolean accept(final Revision revision) {
            try {
                final RevisionMetaData metaData = revision.getMetaData();
                if (metaData != null) {
                    final RevisionOperation<?> operation = metaData.getOperation();
                    if (operation != null) {
                        // CREATE always passes; a content commit passes only when it created
                        // entities.
                        switch (operation.getType()) {
                            case CONTENT_COMMIT: {
                                final ContentOperation contentOperation = (ContentOperation) operation;
                                return !contentOperation.getCreatedEntities().isEmpty();
                            }
                            case CREATE: {
                                return true;
                            }
                            default:
                                return false;
                        }
                    }
                }
                return false;
            } catch(IOException e) {
                Logging.logError("error reading metadata for revision '" + revision.getId() + "' - e", e, LOGGER);
                return false;
            }
        }
    }

    private static final class DeleteFilter implements Filter<Revision> {

        private static final long serialVersionUID = 0L;

        @Override
        public boolean accept(final Revision revision) {
            try {
                final RevisionMetaData metaData = revision.getMetaData();
                if (metaData != null) {
                    final RevisionOperation<?> operation = metaData.getOperation();
                    if (operation != null) {
                        // DELETE always passes; a content commit passes only when it deleted
                        // entities.
                        switch (operation.getType()) {
                            case CONTENT_COMMIT: {
                                final ContentOperation contentOperation = (ContentOperation) operation;
                                return !contentOperation.getDeletedEntities().isEmpty();
                            }
                            case DELETE: {
                                return true;
                            }
                            default:
                                return false;
                        }
                    }
                }
                return false;
            } catch(IOException e) {
                Logging.logError("error reading metadata for revision '" + revision.getId() + "' - e", e, LOGGER);
                return false;
            }
        }
    }

    private static final class ModifyFilter implements Filter<Revision> {

        private static final long serialVersionUID = 0L;

        @Override
        public boolean accept(final Revision revision) {
            try {
                final RevisionMetaData metaData = revision.getMetaData();
                if (metaData != null) {
                    final RevisionOperation<?> operation = metaData.getOperation();
                    if (operation != null) {
                        // MOVE counts as a modification alongside MODIFY; a content commit passes
                        // only when it changed entities, and every other type fails.
                        switch (operation.getType()) {
                            case CONTENT_COMMIT: {
                                final ContentOperation contentOperation = (ContentOperation) operation;
                                return !contentOperation.getChangedEntities().isEmpty();
                            }
                            case MODIFY:
                            case MOVE: {
                                return true;
                            }
                            default:
                                return false;
                        }
                    }
                }
                return false;
            } catch(IOException e) {
                Logging.logError("error reading metadata for revision '" + revision.getId() + "' - e", e, LOGGER);
                return false;
            }
        }
    }

    private static final class RevisionOperationFilter implements Filter<Revision> {

        private static final long serialVersionUID = 0L;

        /**
         * Matching compares enum constants by identity and returns on the first hit, so duplicate
         * entries in the array do no harm.
         */
        private final RevisionOperation.OperationType[] _allowedOperationTypes;

        public RevisionOperationFilter(final RevisionOperation.OperationType[] allowedOperationTypes) {
            _allowedOperationTypes = allowedOperationTypes;
        }

        @Override
        public boolean accept(final Revision revision) {
            try {
                final RevisionMetaData metaData = revision.getMetaData();
                if (metaData != null) {
                    final RevisionOperation<?> operation = metaData.getOperation();
                    if (operation != null) {
                        final RevisionOperation.OperationType currentType = operation.getType();
                        for (final RevisionOperation.OperationType operationType: _allowedOperationTypes) {
                            if (operationType == currentType) {
                                return true;
                            }
                        }
                    }
                }
                // Reached when metadata or operation is null, or when no allowed type matched.
                return false;
            } catch(IOException e) {
                Logging.logError("error reading metadata for revision '" + revision.getId() + "' - e", e, LOGGER);
                return false;
            }
        }
    }
}
