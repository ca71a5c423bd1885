package de.galbevo.firstspirit.store.operations;

import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReleaseProblem;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Set;

/**
 * This operation provides methods to release multiple store elements.
 * <p/>
 * It can be {@link de.galbevo.firstspirit.agency.SpecialistsBroker#requestSpecialist(de.galbevo.firstspirit.agency.SpecialistType) requested}
 * like every other {@link de.galbevo.firstspirit.agency.Specialist}.
 *
 */
public interface ReleaseOperation {

    /**
     * Defines the {@link OperationType} for {@link ReleaseOperation}.
     */
    OperationType<ReleaseOperation> TYPE = new OperationType<ReleaseOperation>() {
    };

    /**
     * Defines what kind of dependent elements are released.
     *
     * @param dependentReleaseType the type of dependent elements.
     * @return this
     * @see IDProvider.DependentReleaseType
     */
    ReleaseOperation dependentReleaseType(IDProvider.DependentReleaseType dependentReleaseType);

    /**
     * Sets if the accessibility of the released elements should be ensured.
     *
     * @param ensure accessibility will be ensured if set to {@code true}
     * @return this
     */
    ReleaseOperation ensureAccessibility(boolean ensure);

    /**
     * Sets if the elements should be released recursively.
     *
     * @param recursive if the elements should be released recursively
     * @return this
     */
    ReleaseOperation recursive(boolean recursive);

    /**
     * Sets if the release should only be checked.
     *
     * @param checkOnly for checks only
     * @return this
     */
    ReleaseOperation checkOnly(boolean checkOnly);

    /**
     * Sets a comment for the release.
     *
     * @param comment the release comment
     * @return this
     */
    ReleaseOperation withComment(String comment);

    /**
     * Performs the configured release operation
     *
     * @param elements to release
     * @return the result of the performed release operation
     * @throws Exception if the release failed
     * @throws IllegalArgumentException if no elements are passed
     */
    ReleaseResult perform(IDProvider... elements) throws Exception;

    /**
     * Performs the configured release operation
     *
     * @param elements to release
     * @return the result of the performed release operation
     * @throws Exception if the release failed
     * @throws IllegalArgumentException if no elements are passed
     */
    ReleaseResult perform(Collection<IDProvider> elements) throws Exception;

    /**
     * Returns the result of a release operation. It contains information about which elements are
     * released and which kind of problems occurred.
     */
    interface ReleaseResult {

        /**
         * Returns true if no problem occurred during the release.
         *
         * @return {@code true} if no problem occurred during the release otherwise {@code false}
         */
        boolean isSuccessful();

        /**
         * Returns which elements are released by the release operation.
         *
         * @return the released elements.
         */
        Set<BasicInfo> getReleasedElements();

        /**
         * Returns which elements can't be released.
         *
         * @return the release failed elements.
         */
        Set<BasicInfo> getReleaseFailedElements();

        /**
         * Returns a map of the problem states to the elements that couldn't be released by
         * the release operation.
         *
         * @return a map that maps the problem states to the elements.
         */
        EnumMap<ReleaseProblem, Set<BasicInfo>> getProblematicElements();

    }

}
