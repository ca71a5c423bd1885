package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;

import java.io.Serializable;
import java.util.Collection;

/**
 * The {@link de.galbevo.firstspirit.agency.MultiFormValidationReport} holds the results of form validation in the Content
 * Application. <br>
 * <br>
 * Validation is done per dataset per page. As a result there is a
 * {@link de.galbevo.firstspirit.agency.MultiFormValidationReport} for each dataset and page. This means that a
 * MultiFormValidationReport contains the validation results for all languages and all form fields which have
 * information in a single dataset on a single page. <br>
 * <br>
 * To access the validation result for a single language a {@link #getProblems(Language)} method
 * exists, which return a {@link de.galbevo.firstspirit.agency.FormValidationReport}.
 */
public interface MultiFormValidationReport extends Serializable {

	/**
	 * Returns {@code true}, if the validation passed in <b>all</b> languages.
	 * Therefore every {@link de.galbevo.firstspirit.agency.FormValidationReport} of every language has to be valid.
	 *
	 * @return {@code true}, if every language is valid. {@code false} otherwise
	 */
	boolean isValid();

	/**
	 * Returns every language which has a {@link de.galbevo.firstspirit.agency.FormValidationReport} attached to this
	 * {@link de.galbevo.firstspirit.agency.MultiFormValidationReport}.
	 * <p>
	 * The validated languages may be incomplete or outdated, the project's current RES set needs to be taken into account. Use
	 * {@link #getLanguages(SpecialistsBroker)} instead.
	 *
	 * @return languages available
	 */
	@Deprecated
	Collection<Language> getLanguages();

	/**
	 * Returns every language which has a {@link de.galbevo.firstspirit.agency.FormValidationReport} attached to this
	 * {@link de.galbevo.firstspirit.agency.MultiFormValidationReport}, filtered against the current RES set of the
	 * project.
	 *
	 * @param broker
	 *     the broker provider
	 * @return languages available and available in the current res set
	 */
	Collection<Language> getLanguages(SpecialistsBroker broker);

	/**
	 * Gets the problems for a specific {@link de.galbevo.firstspirit.access.Language}.
	 *
	 * @param language
	 *     Language for which validation is requested
	 * @return {@link de.galbevo.firstspirit.agency.FormValidationReport} for specified language or {@code null}, if  {@link de.galbevo.firstspirit.agency.FormValidationReport} does not exist for specified language. <br>
	 *         Keep in mind, that if the {@link de.galbevo.firstspirit.agency.FormValidationReport} was valid, there is no existent {@link de.galbevo.firstspirit.agency.FormValidationReport} for this language and this
	 *         method returns null.
	 */
	FormValidationReport getProblems(Language language);

	/**
	 * Returns a {@link FormValidationReport} for all objects of the current dataset which have no language.
	 * This may be the case for multilingual FS_OBJECTs on the page or for any other component that is of one of the following datatypes:
	 * <ul>
	 *   <li>MEDIAREF</li>
	 *   <li>STOREREF</li>
	 *   <li>DOMAIN</li>
	 *   <li>NUMBER</li>
	 *   <li>OPTION</li>
	 * </ul>
	 *
	 * @return a {@link FormValidationReport} for all objects of the current dataset which have no language or {@code null}
	 * 	if there are no invalid objects without a language.
	 */
	FormValidationReport getProblemsForMetaData();

}
