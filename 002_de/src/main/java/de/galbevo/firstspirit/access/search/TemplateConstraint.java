package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.HashCodeBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes a search for templates of one type, optionally limited to channels and to the three
 * virtual usages (forms, rules and snippets).
 */
public class TemplateConstraint implements Serializable {
	/**
	 * Virtual channel name to be used with {@link #addChannel(String)} to
	 * limit the search for formats to those formats used in Form media.
	 */
	public static final String FORM_CHANNEL_NAME = "-~=]ForM[=~-";
	/**
	 * Virtual channel name to be used with {@link #addChannel(String)} to
	 * limit the search for formats to those formats used from Rules (query rules,
	 * replacement rules).
	 */
	public static final String RULE_CHANNEL_NAME = "-~=]RuLe[=~-";
	/**
	 * Virtual channel name to be used with {@link #addChannel(String)} to
	 * limit the search for formats to those formats used from Page Snippets.
	 */
	public static final String SNIPPET_CHANNEL_NAME = "-~=]SnipPet[=~-";


	/**
	 * Type of templates to search for.
	 */
	public static enum TemplateType {
		/**
		 * Search for formats only.
		 */
		FORMAT,
		/**
		 * Search for queries only.
		 */
		QUERY,
		/**
		 * Search for links only.
		 */
		LINK,
		/**
		 * Search for pages only.
		 */
		PAGE,
		/**
		 * Search for scripts only.
		 */
		SCRIPT,
		/**
		 * Search for sections only.
		 */
		SECTION,
		/**
		 * Search for tables only.
		 */
		TABLE,
		/**
		 * No template type (equivalent to unknown type).
		 */
		UNKNOWN;
	}

	/**
	 * Only the type is fixed at construction; the channels and flags keep growing through
	 * addChannel and the setters.
	 */
	private final TemplateType _type;
	private final Set<String> _channels;
	private boolean _gom;
	private boolean _includeRules;
	private boolean _includeSnippets;

	/**
	 * @param type type of template to search for (must not be {@code null}).
	 */
	public TemplateConstraint(final TemplateType type) {
		super();

		// The docs require a non-null type, but it is not checked here.
		_type = type;
		// A set, so adding the same channel twice keeps a single entry.
		_channels = new HashSet<String>();
	}

	public TemplateType getType() {
		return _type;
	}

	public boolean getIncludeGom() {
		return _gom;
	}

	public void setIncludeGom(final boolean value) {
		_gom = value;
	}

	public boolean getIncludeRules() {
		return _includeRules;
	}

	/**
	 * Sets the value whether the search should be restricted to templates
	 * that are used in Rules (query rules, replacement rules).
	 *
	 * @param includeRules <tt>true</tt> if the search should be
	 *                     restricted to templates that are used in Rules, <tt>false</tt> if
	 *                     not (the default)
	 */
	public void setIncludeRules(final boolean includeRules) {
		_includeRules = includeRules;
	}

	public boolean getIncludeSnippets() {
		return _includeSnippets;
	}

	/**
	 * Sets the value whether the search should be restricted to templates
	 * that are used on Page Snippets.
	 *
	 * @param includeSnippets <tt>true</tt> if the search should be
	 *                        restricted to templates that are used in Page Snippets, <tt>false</tt> if
	 *                        not (the default)
	 */
	public void setIncludeSnippets(final boolean includeSnippets) {
		_includeSnippets = includeSnippets;
	}

	/**
	 * The three virtual names only switch on their flag and are never stored, so getChannels()
	 * never contains them. Any other string is added to the set, including null.
	 */
	public void addChannel(final String channel) {
		if (FORM_CHANNEL_NAME.equals(channel)) {
			setIncludeGom(true);
		} else if (RULE_CHANNEL_NAME.equals(channel)) {
			setIncludeRules(true);
		} else if (SNIPPET_CHANNEL_NAME.equals(channel)) {
			setIncludeSnippets(true);
		} else {
			_channels.add(channel);
		}
	}

	public Set<String> getChannels() {
		// A read-only view, not a copy; channels added later still show up in a view obtained
		// earlier.
		return Collections.unmodifiableSet(_channels);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof TemplateConstraint)) {
			return false;
		}

		final TemplateConstraint other = (TemplateConstraint)obj;
		return this.getType().equals(other.getType());
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().appendHashCode(super.hashCode()).append(getType()).toHashCode();
	}
}
