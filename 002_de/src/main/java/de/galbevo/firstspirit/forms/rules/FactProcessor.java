package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Set;

/**
 * A processor takes every provided fact and adds it to another target. This can be any other rule or the form itself.
 * In order that changes become visible, the processor has an unambiguous identification which consists of the item owner
 * and its name. This identification can be used by other rules with the same souce to retrieve this output as a fact for
 * further computation.
 * <p/>
 * While the name is determined by the form definition which acts as factory for the rules, the owner identifier is
 * qualified. In order for other rules with the same input to be notified about changes, this processor should use the same
 * owner identifier as the facts that enter it. They will have this owner identifier by default, and it is sufficient to
 * publish the name.
 */
@GwtCompatible
public interface FactProcessor extends Serializable {

	/**
	 * Returns a set of target identifiers that are bound by this rule. A target is a string that identifies the processor and
	 * is referenced by conditions. These conditions become dependent on this processor.
	 *
	 * @return The set (possibly empty) of target identifiers.
	 */
	Set<String> getTargets();

	/**
	 * Processes the given value and sends the result to all known receivers.
	 *
	 * @param value    The value to process.
	 * @param factBase The fact base that holds information about all facts.
	 */
	void process(final Object value, final FactBase factBase, final FailureHandler failureHandler)
			throws FactBase.NoSuchFactException, IllegalArgumentException;

}
