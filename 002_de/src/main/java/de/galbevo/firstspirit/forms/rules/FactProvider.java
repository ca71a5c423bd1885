package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Set;

/**
 * In order for delivering a fact to this source, it needs to define a unambiguous identification which consists
 * of the item owner identifier and its name. This identification can be used by other rules with the same souce
 * to retrieve this output as a fact for further computation.
 * <p/>
 * The owner identifier is a qualified name (e.g. '#input:INPUT_NAMEx'). In order for other rules with the same input
 * to be notified about changes, providers should use the same owner identifier as the facts.
 */
@GwtCompatible
public interface FactProvider extends Serializable {

	/**
	 * Returns a set of source identifiers that are bound by this provider. A source is a string that identifies an
	 * {@link FactBase#getFact(String, String) unambiguous fact}. This making this provider dependent on this fact.
	 *
	 * @return The set (possibly empty) of source identifiers.
	 */
	Set<String> getSources();

	/**
	 * Provides the required fact.
	 *
	 * @param factBase The fact base that holds information about all facts.
	 * @return The required fact value if provided or <code>null</code>.
	 * @see #getSources()
	 */
	Object provide(final FactBase factBase, final FailureHandler failureHandler)
			throws FactBase.NoSuchFactException;

}
