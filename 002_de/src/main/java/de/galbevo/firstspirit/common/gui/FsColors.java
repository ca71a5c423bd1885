/*
 * Supplies the colors used by the GUI. Some are fixed RGB constants grouped in nested holder
 * classes, and others are looked up by string key through a shared FsUiResources instance. Three
 * nested classes map a Store.Type to one of six per-store colors through identical switches, each
 * with its own palette. toHexString turns any color into an upper-case "#RRGGBB" string.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.firstspirit.access.store.Store;

import java.awt.Color;
import java.util.Locale;

/**
 * Central registry of color constants for FirstSpirit' GUI.
 */
public final class FsColors {

	/**
	 * Obtained once, when FsColors is initialized; every keyed lookup in this class and its nested
	 * classes goes through this instance.
	 */
	private static final FsUiResources RESOURCES = FactoryRegistry.getFactory(FsUiResources.class);

	/**
	 * Returns the color associated to {@code key}.
	 *
	 * @param key key of the color to return.
	 * @return the color for the given key.
	 */
	public static Color getColor(final String key) {
		// The result, including what comes back for an unknown key, depends entirely on the
		// FsUiResources implementation.
		return RESOURCES.getColor(key);
	}

	/**
	 * Converts {@code color} to a hex-color string of the form <i>#RRGGBB </i>.
	 *
	 * @param color the color to convert
	 * @return the hex-color string
	 */
	public static String toHexString(Color color) {
		// The mask drops the alpha byte, and Integer.toHexString omits leading zeros, so pure blue
		// (0x0000FF) yields "ff", only two digits. A null color throws NullPointerException here.
		final String str = Integer.toHexString(color.getRGB() & 0x00FFFFFF);
		// Pads to six digits by taking the tail of "000000": for "ff" (length 2) the substring is
		// "0000", giving "#0000FF".
		return '#' + "000000".substring(str.length()) + str.toUpperCase(Locale.ENGLISH);
	}

	public static final class Background {
		public static final Color SHINYGREY = new Color(0xE3E2E6);
		public static final Color LIGHTESTGREY = new Color(0xDDDDDD);
		/**
		 * The color of selected thumbnails.
		 */
		public static final Color THUMBNAIL_SELECTION = new Color(0x9A9A9D);
		/**
		 * Built from separate red, green and blue components; this equals new Color(0xADADB1).
		 */
		public static final Color CONTROL_BAR_COLOR = new Color(173, 173, 177);
		/**
		 * Keyed constants are resolved once, when Background is first accessed. Calling
		 * FsColors.getColor initializes FsColors and RESOURCES first, and later changes to the
		 * resources are not reflected here.
		 */
		public static final Color TREE = FsColors.getColor("tree-background");
		public static final Color PAGESTORE = FsColors.getColor("pagestore-background");
		public static final Color PAGESTORE_ACTIVE = FsColors.getColor("pagestore-active");
		public static final Color SITESTORE = FsColors.getColor("sitestore-background");
		public static final Color SITESTORE_ACTIVE = FsColors.getColor("sitestore-active");
		public static final Color MEDIASTORE = FsColors.getColor("mediastore-background");
		public static final Color MEDIASTORE_ACTIVE = FsColors.getColor("mediastore-active");
		public static final Color TEMPLATESTORE = FsColors.getColor("templatestore-background");
		public static final Color TEMPLATESTORE_ACTIVE = FsColors.getColor("templatestore-active");
		public static final Color GLOBALSTORE = FsColors.getColor("globalstore-background");
		public static final Color GLOBALSTORE_ACTIVE = FsColors.getColor("globalstore-active");
		public static final Color CONTENTSTORE = FsColors.getColor("contentstore-background");
		public static final Color CONTENTSTORE_ACTIVE = FsColors.getColor("contentstore-active");

		private Background() {
		}
	}

	public static final class Border {
		public static final Color FRAME = FsColors.getColor("frame");

		private Border() {
		}
	}

	public static final class Font {
		public static final Color DEEPGREY = new Color(0x505560);
		public static final Color STEELGREY = new Color(0x707278);
		public static final Color GREY = new Color(0x808080);
		public static final Color SILVERGREY = new Color(0xA0A0A0);
		public static final Color LIGHTGREY = new Color(0xB4B4B4);
		public static final Color LIGHTESTGREY = new Color(0xdddddd);
		public static final Color SELECTION_BACKGROUND = new Color(0x565373);
		public static final Color SELECTION_FOREGROUND = Color.WHITE;
		/**
		 * The only keyed color in Font; like the keyed Background entries, it is fixed once Font
		 * is first initialized.
		 */
		public static final Color SECONDARY_SELECTION = FsColors.getColor("secondary-selection");
		public static final Color MPP_PARAMETER = new Color(0x696A6F);

		private Font() {
		}
	}

	public static class ViewHeadline {
		public static final Color PAGESTORE_COLOR = new Color(0x8C9E71);
		public static final Color CONTENTSTORE_COLOR = new Color(0xA48D78);
		public static final Color MEDIASTORE_COLOR = new Color(0xC9B574);
		public static final Color SITESTORE_COLOR = new Color(0x8898AE);
		public static final Color TEMPLATESTORE_COLOR = new Color(0xAF788C);
		public static final Color GLOBALSTORE_COLOR = new Color(0x828482);

		private ViewHeadline() {
		}

		/**
		 * A null storeType throws NullPointerException at the switch. Any constant not listed,
		 * such as GLOBALSTORE, falls through to GLOBALSTORE_COLOR.
		 */
		public static Color getColor(final Store.Type storeType) {
			switch (storeType) {
				case PAGESTORE:
					return PAGESTORE_COLOR;
				case CONTENTSTORE:
					return CONTENTSTORE_COLOR;
				case MEDIASTORE:
					return MEDIASTORE_COLOR;
				case SITESTORE:
					return SITESTORE_COLOR;
				case TEMPLATESTORE:
					return TEMPLATESTORE_COLOR;
				default:
					return GLOBALSTORE_COLOR;
			}
		}
	}

	public static class Generic {
		public static final Color BLACKBERRY = new Color(125, 44, 78);
		public static final Color PAGESTORE_COLOR = new Color(0x68774E);
		public static final Color CONTENTSTORE_COLOR = new Color(0x887360);
		public static final Color MEDIASTORE_COLOR = new Color(0xC0AD6B);
		public static final Color SITESTORE_COLOR = new Color(0x667D9E);
		public static final Color TEMPLATESTORE_COLOR = new Color(0x9C4766);
		public static final Color GLOBALSTORE_COLOR = new Color(0x696B6F);

		private Generic() {
		}

		/**
		 * Same mapping as ViewHeadline.getColor, using this class's darker palette, with the same
		 * null and default behavior.
		 */
		public static Color getColor(final Store.Type storeType) {
			switch (storeType) {
				case PAGESTORE:
					return PAGESTORE_COLOR;
				case CONTENTSTORE:
					return CONTENTSTORE_COLOR;
				case MEDIASTORE:
					return MEDIASTORE_COLOR;
				case SITESTORE:
					return SITESTORE_COLOR;
				case TEMPLATESTORE:
					return TEMPLATESTORE_COLOR;
				default:
					return GLOBALSTORE_COLOR;
			}
		}
	}

	/**
	 * Border colors for navigation elements.
	 */
	public static class NavigationBorder {
		public static final Color DEFAULT_COLOR = new Color(0x808486);
		public static final Color PAGESTORE_COLOR = new Color(0x708D3D);
		public static final Color CONTENTSTORE_COLOR = new Color(0x7E6958);
		public static final Color MEDIASTORE_COLOR = new Color(0xC9B15F);
		public static final Color SITESTORE_COLOR = new Color(0x5F7DA7);
		public static final Color TEMPLATESTORE_COLOR = new Color(0xA65170);
		public static final Color GLOBALSTORE_COLOR = new Color(0x72747F);

		private NavigationBorder() {
		}

		/**
		 * Same mapping again: unlisted store types get GLOBALSTORE_COLOR, and null throws
		 * NullPointerException.
		 */
		public static Color getColor(final Store.Type storeType) {
			switch (storeType) {
				case PAGESTORE:
					return PAGESTORE_COLOR;
				case CONTENTSTORE:
					return CONTENTSTORE_COLOR;
				case MEDIASTORE:
					return MEDIASTORE_COLOR;
				case SITESTORE:
					return SITESTORE_COLOR;
				case TEMPLATESTORE:
					return TEMPLATESTORE_COLOR;
				default:
					return GLOBALSTORE_COLOR;
			}
		}
	}

	private FsColors() {
	}
}
