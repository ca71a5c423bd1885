package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.views.controls.templatestore.BasicIdentifier;

/**
 * An identifier for a view whose label is the localized message of its key.
 *
 */
public class LabeledViewIdentifier extends BasicIdentifier {
	/** key */
	private final String _key;

	/** localization specialist */
	private final LocalizationAgent _localizationAgent;

	/**
	 * constructor
	 * 
	 * @param key key
	 * @param localizationAgent localization agent
	 */
	public LabeledViewIdentifier(final String key, final LocalizationAgent localizationAgent) {
		_key = key;
		_localizationAgent = localizationAgent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Equality and hash use only the key; two identifiers with the same key are equal even
		// with different localization agents.
		return _key.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof LabeledViewIdentifier) && (_key.equals(((LabeledViewIdentifier) obj)._key));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The label is looked up again on every call, so it follows the localization agent's
		// current messages.
		return _localizationAgent.getMessage(_key);
	}
}
