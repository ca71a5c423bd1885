/*
 * Inverts a Boolean fact and forwards the result to each registered processor in insertion order.
 * Its targets are the union of those processors' targets. Input that is not a Boolean, including
 * null, is only warned about and forwarded to none of them.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This processor inverts any boolean value and simply delegates it to other factprocessors.
 */
@GwtCompatible
public class NotFact implements FactProcessor {

	private static final long serialVersionUID = 1L;

	private LinkedList<FactProcessor> _factProcessors;

	public NotFact() {
		_factProcessors = new LinkedList<FactProcessor>();
	}

	public void addFactProcessor(final FactProcessor factProcessor) {
		_factProcessors.add(factProcessor);
	}

	public List<FactProcessor> getFactProcessors() {
		// Callers get a read-only view, so new processors must be added through addFactProcessor.
		return Collections.unmodifiableList(_factProcessors);
	}

	@Override
	public Set<String> getTargets() {
		final Set<String> targets = new HashSet<String>();
		for (final FactProcessor factProcessor : _factProcessors) {
			targets.addAll(factProcessor.getTargets());
		}
		return targets;
	}

	@Override
	public void process(final Object value, final FactBase factBase, final FailureHandler failureHandler)
			throws FactBase.NoSuchFactException {
		if (value instanceof Boolean) {
			// Example: Boolean.TRUE becomes false, which every processor then receives in turn.
			final Object invertedValue = !((Boolean) value);
			for (final FactProcessor factProcessor : _factProcessors) {
				factProcessor.process(invertedValue, factBase, failureHandler);
			}

		} else {
			failureHandler.warn("Cannot compute inverse value of '" + value + '\'', NotFact.class);
		}
	}

}
