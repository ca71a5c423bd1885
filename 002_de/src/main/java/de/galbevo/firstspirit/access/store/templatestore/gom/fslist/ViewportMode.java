package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;

/**
 * Viewport mode of the field.
 */
public enum ViewportMode {
	NONE(new AbstractConfiguration.NoneLayoutIdentifier()),
	SINGLE(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview),
	STACK(AbstractConfiguration.DefaultLayoutIdentifier.stackedview),
	TABBED(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.tabbedview),
	SIMPLE(AbstractConfiguration.DefaultLayoutIdentifier.simpleview);

	/**
	 * Enum constants serialize by name only, so this field is not needed in the serialized form.
	 */
	private final transient AbstractConfiguration.LayoutIdentifier _layoutIdentifier;

	ViewportMode(AbstractConfiguration.LayoutIdentifier layoutIdentifier) {
		_layoutIdentifier = layoutIdentifier;
	}

	/**
	 * Returns the layout identifier for this viewport mode.
	 *
	 * @return the layout identifier
	 */
	public AbstractConfiguration.LayoutIdentifier getLayoutIdentifier() {
		return _layoutIdentifier;
	}

	/**
	 * Simple converter method to receive the associated enum for a {@link GomLayout.GomLayoutEntry},
	 * matched by the component of the entry.
	 *
	 * @param layoutEntry the layout property
	 * @return enum value for viewportMode, or {@code null} if none matches
	 */
	public static ViewportMode valueOf(GomLayout.GomLayoutEntry layoutEntry) {
		// Compares the entry's component to each identifier name case-insensitively, in
		// declaration order, and the first match wins. An unknown or null component yields null.
		for (ViewportMode mode : values()) {
			if (mode.getLayoutIdentifier().name().equalsIgnoreCase(layoutEntry.getComponent())) {
				return mode;
			}
		}
		return null;
	}

}
