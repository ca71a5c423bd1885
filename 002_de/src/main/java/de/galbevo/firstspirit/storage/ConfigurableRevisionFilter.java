/*
 * Filters revisions by an open id range, an editor id and a detail level, each of which is ignored
 * when left null; the builder collects the optional settings and build passes them to the private
 * constructor.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Filter;

public class ConfigurableRevisionFilter implements Filter<Revision> {

    private static final long serialVersionUID = 0L;

    private final Long _minRevisionId;
    private final Long _maxRevisionId;
    private final Long _userId;
    private final ModificationDetailLevel _detailLevel;

    /**
     * Levels widen in order: each constant's filter subclasses the previous one and accepts what
     * it accepts plus more.
     */
    public enum ModificationDetailLevel {
        WORKFLOW_CLOSURE(new WorkflowClosureFilter()),
        RELEASE_OPERATION(new ReleaseOperationFilter()),
        MODIFICATION(new ModificationFilter());

        /**
         * Each enum constant holds one filter instance, shared by every ConfigurableRevisionFilter
         * using that level.
         */
        private final Filter<Revision> _filter;

        ModificationDetailLevel(Filter<Revision> filter) {
            _filter = filter;
        }
    }


    private ConfigurableRevisionFilter(Long minRevisionId, Long maxRevisionId, Long userId, ModificationDetailLevel detailLevel) {
        _minRevisionId = minRevisionId;
        _maxRevisionId = maxRevisionId;
        _userId = userId;
        _detailLevel = detailLevel;
    }


    @Override
    public boolean accept(Revision revision) {
        // Both bounds are exclusive: with min 10 and max 20 only revisions 11 to 19 pass, and a
        // revision must satisfy every criterion that is set.
        return (_minRevisionId == null || revision.getId() > _minRevisionId)
            && (_maxRevisionId == null || revision.getId() < _maxRevisionId)
            && (_userId == null || revision.getEditorId() == _userId)
            && (_detailLevel == null || _detailLevel._filter.accept(revision));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Long _minRevisionId;
        private Long _maxRevisionId;
        private Long _userId;
        private ModificationDetailLevel _detailLevel;

        public Builder minRevisionId(Long minRevisionId) {
            _minRevisionId = minRevisionId;
            return this;
        }

        public Builder maxRevisionId(Long maxRevisionId) {
            _maxRevisionId = maxRevisionId;
            return this;
        }

        public Builder userId(Long userId) {
            _userId = userId;
            return this;
        }

        public Builder modificationDetailLevel(ModificationDetailLevel level) {
            _detailLevel = level;
            return this;
        }

        /**
         * Fields not set stay null and therefore disable their criterion; the builder can be
         * reused, since build only reads its current values.
         */
        public ConfigurableRevisionFilter build() {
            return new ConfigurableRevisionFilter(_minRevisionId, _maxRevisionId, _userId, _detailLevel);
        }
    }

    private static class WorkflowClosureFilter implements Filter<Revision> {

        private static final long serialVersionUID = -1L;

        @Override
        public boolean accept(Revision element) {
            final String comment = element.getComment();
            // Workflow closures are recognised only by a comment starting with "task close".
            return comment.startsWith("task close");
        }
    }

    private static class ReleaseOperationFilter extends WorkflowClosureFilter {
        private static final long serialVersionUID = -1L;

        @Override
        public boolean accept(Revision element) {
            // Adds revisions the release filter accepts to those closing a task.
            return super.accept(element) || RevisionFilter.RELEASE_FILTER.accept(element);
        }
    }

    private static class ModificationFilter extends ReleaseOperationFilter {
        private static final long serialVersionUID = -1L;

        @Override
        public boolean accept(Revision element) {
            // Adds revisions whose comment is exactly "unlock", compared case-sensitively.
            return super.accept(element) || "unlock".equals(element.getComment());
        }
    }
}
