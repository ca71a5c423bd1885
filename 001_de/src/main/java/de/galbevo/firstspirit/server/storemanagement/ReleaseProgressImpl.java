package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.ReleaseElementProgress;
import de.galbevo.firstspirit.access.store.ReleaseProblem;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.agency.ElementValidationReport;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the outcome of a release. It has two parallel representations: id-based sets (the
 * deprecated methods) and BasicInfo-based collections. Which one is filled depends on
 * calledFromOperation; the other side stays empty.
 */
public class ReleaseProgressImpl extends AbstractActionProgress implements ReleaseProgress,
        ReleaseElementProgress {
    private static final long serialVersionUID = 1L;

    // old attributes for backward compatibility
    private final Set<Long> _releasedElements;
    private final Set<Long> _missingPermissionElementIds;
    private final Set<Long> _lockFailedElements;
    private final EnumMap<ProblemType, Set<Long>> _problematicElements;
    // attribute for checkOnly
    private final boolean _checkOnly;

    // new attributes
    private final Set<BasicInfo> _releasedElementInfos;
    private final Set<BasicInfo> _releaseFailedElementInfos;
    private final EnumMap<ReleaseProblem, Set<BasicInfo>> _problematicElementsInfo;
    private final Map<Serializable, ElementValidationReport> _validationReports;

    /**
     * Creates empty ReleaseProgressImpl to be evolved. Will build old
     * ReleaseProgress if calledFromOperation is set false. Will build new ReleaseProgress if calledFromOperation is set
     * true.
     */
    static ReleaseProgressImpl create(final boolean checkOnly, final boolean calledFromOperation) {
        // The BasicInfo form is used when called from an operation. The id-based sets are then
        // created empty by the constructor.
        if (calledFromOperation) {
            return new ReleaseProgressImpl("", false, 0, checkOnly, new HashSet<BasicInfo>(),
                                           new HashSet<BasicInfo>(), new EnumMap<ReleaseProblem, Set<BasicInfo>>
                                                   (ReleaseProblem.class), Collections.<Serializable,
                    ElementValidationReport>emptyMap());
        }
        return new ReleaseProgressImpl("", false, 0, checkOnly, new HashSet<Long>(), new HashSet<Long>(),
                                       new HashSet<Long>(),
                                       new EnumMap<ProblemType, Set<Long>>(ProblemType.class));
    }

    /**
     * create copy of progress.
     */
    static ReleaseProgressImpl copy(final ReleaseProgressImpl progress, final boolean calledFromOperation) {
        if (calledFromOperation) {
            // Passes the getters' views, but the BasicInfo constructor copies them, so the copy
            // shares no collections with the source.
            return new ReleaseProgressImpl(progress.getStatus(), progress.isFinished(), progress.getProgress(),
                                           progress.isCheckOnlyMode(), progress.getReleasedElementInfos(),
                                           progress.getReleaseFailedElementInfos(),
                                           progress.getProblematicElementsInfo(),
                                           progress.getValidationReports()
            );
        }
        // The outer id sets are copied. EnumMap.clone is shallow, though, so the per-problem sets
        // are still shared with the source.
        return new ReleaseProgressImpl(progress.getStatus(), progress.isFinished(), progress.getProgress(),
                                       progress.isCheckOnlyMode(), new HashSet<Long>(progress.getReleasedElements()),
                                       new HashSet<Long>(progress.getMissingPermissionElements()),
                                       new HashSet<Long>(progress.getLockFailedElements()),
                                       progress.getProblematicElements().clone());
    }

    /**
     * The id-based sets are taken as passed and not copied. The BasicInfo collections start empty.
     */
    private ReleaseProgressImpl(final String status, final boolean finished, final int progress,
                                  final boolean checkOnly, final Set<Long> releasedElements,
                                  final Set<Long> missingPermissionElements,
                                  final Set<Long> lockFailedElements,
                                  final EnumMap<ProblemType, Set<Long>> problematicElements) {
        super(status, progress, finished);
        _checkOnly = checkOnly;
        _releasedElements = releasedElements;
        _missingPermissionElementIds = missingPermissionElements;
        _lockFailedElements = lockFailedElements;
        _problematicElements = problematicElements;
        _releasedElementInfos = new HashSet<BasicInfo>();
        _problematicElementsInfo = new EnumMap<ReleaseProblem, Set<BasicInfo>>(ReleaseProblem.class);
        _releaseFailedElementInfos = new HashSet<BasicInfo>();
        _validationReports = new HashMap<Serializable, ElementValidationReport>();
    }

    private ReleaseProgressImpl(final String status, final boolean finished, final int progress,
                                final boolean checkOnly, final Set<BasicInfo> releasedElements,
                                final Set<BasicInfo> releaseFailedElements,
                                final EnumMap<ReleaseProblem, Set<BasicInfo>> problematicElements,
                                final Map<Serializable, ElementValidationReport> validationReports) {
        super(status, progress, finished);
        _checkOnly = checkOnly;
        _problematicElementsInfo = new EnumMap<ReleaseProblem, Set<BasicInfo>>(ReleaseProblem.class);
        // Every ReleaseProblem gets an entry, empty if absent, so readers of
        // getProblematicElementsInfo never see null. The sets themselves are taken over without
        // copying.
        for (ReleaseProblem releaseProblem : ReleaseProblem.values()) {
            if (problematicElements.get(releaseProblem) != null) {
                _problematicElementsInfo.put(releaseProblem, problematicElements.get(releaseProblem));
            } else {
                // if there are no problematic elements for a problem type, an empty set is inserted
                _problematicElementsInfo.put(releaseProblem, new HashSet<BasicInfo>());
            }
        }
        // Copies defensively, because callers pass unmodifiable or empty views.
        _validationReports = new HashMap<Serializable, ElementValidationReport>(validationReports);
        _releasedElementInfos = new HashSet<BasicInfo>(releasedElements);
        _releaseFailedElementInfos = new HashSet<BasicInfo>(releaseFailedElements);
        _problematicElements = new EnumMap<ProblemType, Set<Long>>(ProblemType.class);
        _releasedElements = new HashSet<Long>();
        _missingPermissionElementIds = new HashSet<Long>();
        _lockFailedElements = new HashSet<Long>();
    }

    /**
     * Method for storing a discrete problem.
     *
     * @param id The id, as with getProblematicElements.
     */
    @Deprecated
    void addNotLockableElementId(final long id) {
        _lockFailedElements.add(id);
    }

    /**
     * Method for storing something not problematic that happened. id can be of anything released.
     */
    @Deprecated
    void addReleasedElementId(final long id) {
        _releasedElements.add(id);
    }

    void addReleasedElement(final BasicInfo element) {
        put(_releasedElementInfos, element);
    }


    void addReleaseFailedElement(final BasicInfo elemeent) {
        put(_releaseFailedElementInfos, elemeent);
    }


    /**
     * Missing permission on element.
     */
    @Deprecated
    void addMissingPermissionElementId(final long id) {
        _missingPermissionElementIds.add(id);
    }

    /**
     * Method for storing a discrete problem.
     *
     * @param type Nature of the problem
     * @param id   The id, as with getProblematicElements.
     */
    @Deprecated
    void addProblematicElementId(final ProblemType type, final long id) {
        // The per-type set is created on first use, so the id-based map only contains problem
        // types that actually occurred.
        final Set<Long> elements = _problematicElements.computeIfAbsent(type, k -> new HashSet<Long>());

        elements.add(id);
    }


    /**
     * Method for storing a discrete problem.
     *
     * @param type Nature of the problem
     */
    void addProblematicElement(final ReleaseProblem type, final BasicInfo element) {
        final Set<BasicInfo> elements = _problematicElementsInfo.computeIfAbsent(type, k -> new HashSet<>());

        elements.add(element);
    }


    /**
     * Gets discrete problems with releasing parts of the store.
     *
     * @return List of problematic elements
     */
    public EnumMap<ProblemType, Set<Long>> getProblematicElements() {
        // Returns the live map, so callers can modify internal state. The BasicInfo getters return
        // read-only views.
        return _problematicElements;
    }

    /**
     * Elements that could not be released because locking them failed.
     */
    public Set<Long> getLockFailedElements() {
        return _lockFailedElements;
    }

    /**
     * Credentials of caller are missing the permissions for their elements.
     */
    public Set<Long> getMissingPermissionElements() {
        return _missingPermissionElementIds;
    }

    /**
     * Elements that were released.
     *
     * @return List of released elements
     */
    public Set<Long> getReleasedElements() {
        return _releasedElements;
    }

    /**
     * Get the field that indicates if the current operation was launched in checkOnly mode.
     *
     * @return true, if operation is in check-only mode
     */
    public boolean isCheckOnlyMode() {
        return _checkOnly;
    }

    /**
     * Returns list of released elements
     *
     * @return list of released element basic infos
     */
    public Set<BasicInfo> getReleasedElementInfos() {
        return Collections.unmodifiableSet(_releasedElementInfos);
    }

    /**
     * Returns list of release failed elements
     *
     * @return list of release failed element basic infos
     */
    public Set<BasicInfo> getReleaseFailedElementInfos() {
        return Collections.unmodifiableSet(_releaseFailedElementInfos);
    }

    /**
     * @return map with lists of problematic elements for each release problem type
     */
    public EnumMap<ReleaseProblem, Set<BasicInfo>> getProblematicElementsInfo() {
        return _problematicElementsInfo;
    }

    /**
     * The map is keyed by either a Long id or a BasicInfo, depending on which addValidationReport
     * overload was used.
     */
    private Map<Serializable, ElementValidationReport> getValidationReports() {
        return _validationReports;
    }

    public void addValidationReport(final Long id, final ElementValidationReport report) {
        _validationReports.put(id, report);
    }


    /**
     * The raw cast is needed because BasicInfo is not known to be Serializable here.
     */
    public void addValidationReport(final BasicInfo info, final ElementValidationReport report) {
        ((Map) _validationReports).put(info, report);
    }


    public ElementValidationReport getValidationReport(final Long id) {
        return _validationReports.get(id);
    }


    public ElementValidationReport getValidationReport(final BasicInfo info) {
        return _validationReports.get(info);
    }

    private static void put(final Collection<BasicInfo> list, final BasicInfo element) {
        list.add(element);
    }

}
