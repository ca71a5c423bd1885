/*
 * Describes a mouse binding as a button, a click count and a normalized modifier mask, built
 * either from an AWT event's values or from a whitespace-separated token string. The string
 * constructor goes through parseMouseShortcut and an attribute map and keeps the buttons as
 * written. createMouseShortcut parses the same tokens but on Mac rewrites the middle and right
 * buttons to a modified left click. Both end in the three-int constructor, which normalizes
 * modifiers through mapOldModifiers. Equality and hashing use only the button, the click count and
 * the modifiers, so parsed shortcuts compare directly with ones built from MouseEvents.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Ein Maus-Shortcut besteht aus einer Maustaste, der Anzahl der Klicks sowie den Modifikationstasten. Mit {@link #isEmpty()} kann geprueft
 * werden, ob eine Maustaste gesetzt ist.
 */
public class MouseShortcut extends ShortcutImpl {
	private static final Class<?> LOGGER = MouseShortcut.class;
	/**
	 * Keys of the attribute map shared by parseMouseShortcut and the map constructor; the parser
	 * fills all five.
	 */
	private static final String ATTRIBUTE_BUTTON = "button";
	private static final String ATTRIBUTE_MODIFIER = "modifier";
	private static final String ATTRIBUTE_KEYCODE = "keycode";
	private static final String ATTRIBUTE_KEY_EVENT_TYPE = "keyEventType";
	private static final String ATTRIBUTE_CLICK_COUNT = "clickCount";

	/**
	 * Raw AWT button number; a value below 1 marks an empty shortcut.
	 */
	private final int _button;
	/**
	 * Parsed strings yield 1 or 2; shortcuts built from events may carry higher counts.
	 */
	private final int _clickCount;

	/**
	 * Legt einen Shortcut ohne Attibute an.
	 */
	public MouseShortcut() {
		// Button 0 and modifiers -1 make this the empty shortcut; the key code stays -1, and the
		// key event type is KEY_RELEASED from the superclass constructor.
		_button = 0;
		_modifiers = -1;
		_clickCount = 0;
	}

	/**
	 * Legt einen Shortcut anhand eines String Repräsentaten an.
	 */
	public MouseShortcut(final String keystrokeString) {
		// Unlike createMouseShortcut, no Mac remapping happens here; a string without a button
		// token yields button -1, which is logged and gives an empty shortcut.
		this(parseMouseShortcut(keystrokeString));
	}

	/**
	 * Legt einen Keystroke anhand einer Attributemap an.
	 */
	public MouseShortcut(final Map<String, Integer> attributes) {
		// Each value is unboxed, so a map missing the button, click count or modifier entry throws
		// NullPointerException, and so do missing keycode or key event type entries below; the
		// parser sets both of those to -1.
		this(attributes.get(ATTRIBUTE_BUTTON), attributes.get(ATTRIBUTE_CLICK_COUNT), attributes.get(ATTRIBUTE_MODIFIER));
		_keycode = attributes.get(ATTRIBUTE_KEYCODE);
		_keyEventType = attributes.get(ATTRIBUTE_KEY_EVENT_TYPE);
	}

	/**
	 *
	 * @param button kann einen der Wert(1, 2, 3) haben.
	 * @param modifiers Modifikationstasten
	 * @param clickCount gibt an wieviele Klicks
	 */
	public MouseShortcut(final int button, final int clickCount, final int modifiers) {
		// An unknown button is only logged and still stored, so an empty shortcut (button -1 or 0)
		// can also be built through this constructor.
		if ((MouseEvent.BUTTON1 != button && MouseEvent.BUTTON2 != button && MouseEvent.BUTTON3 != button)) {
			Logging.logDebug("unknown button: " + button, LOGGER);
		}
		_button = button;
		// Legacy masks are translated and bits such as BUTTON1_DOWN_MASK are dropped, so shortcuts
		// built from events and from strings agree.
		_modifiers = mapOldModifiers(modifiers);
		// A count below 1 is rejected; releases passed in by the dispatcher already have at least
		// one click.
		if (clickCount < 1) {
			throw new IllegalArgumentException("wrong clickCount: " + clickCount);
		}
		_clickCount = clickCount;
	}

	public int getButton() {
		return _button;
	}

	public int getClickCount() {
		return _clickCount;
	}

	@Override
	public boolean isKeyboardShortcut() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return _button < 1;
	}

	/**
	 * Parses the passed in string and creates a Map of the parsed values. Any values that aren't explicitly set will get default values.
	 */
	private static Map<String, Integer> parseMouseShortcut(final String keystrokeString) throws IllegalArgumentException {
		// Defaults are no button (-1), no modifiers and a single click. Tokens are split on
		// whitespace and compared case-insensitively with the InputEventModifiers constant names;
		// modifiers accumulate by OR, while a later button token overrides an earlier one. Any
		// other token throws IllegalArgumentException, and an empty string yields the defaults.
		int button = -1;
		int modifiers = 0;
		int clickCount = 1;

		final StringTokenizer tokenizer = new StringTokenizer(keystrokeString);
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			if (InputEventModifiers.SHIFT.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.SHIFT_DOWN_MASK;
			} else if (InputEventModifiers.CONTROL.name().equalsIgnoreCase(token) || InputEventModifiers.CTRL.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.CTRL_DOWN_MASK;
			} else if (InputEventModifiers.META.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.META_DOWN_MASK;
			} else if (InputEventModifiers.ALT.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.ALT_DOWN_MASK;
			} else if (InputEventModifiers.ALT_GRAPH.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
			} else if (InputEventModifiers.BUTTON1.name().equalsIgnoreCase(token)) {
				button = 1;
			} else if (InputEventModifiers.BUTTON2.name().equalsIgnoreCase(token)) {
				button = 2;
			} else if (InputEventModifiers.BUTTON3.name().equalsIgnoreCase(token)) {
				button = 3;
			} else if (InputEventModifiers.DOUBLE_CLICK.name().equalsIgnoreCase(token)) {
				clickCount = 2;
			} else {
				throw new IllegalArgumentException("unknown token: " + token);
			}
		}

		final Map<String, Integer> result = new HashMap<>(5);

		result.put(ATTRIBUTE_BUTTON, button);
		result.put(ATTRIBUTE_MODIFIER, modifiers);
		// Mouse shortcuts have no key code or key event type; -1 fills both so the map constructor
		// can unbox every entry.
		result.put(ATTRIBUTE_KEYCODE, -1);
		result.put(ATTRIBUTE_KEY_EVENT_TYPE, -1);
		result.put(ATTRIBUTE_CLICK_COUNT, clickCount);
		return result;
	}

	/**
	 * Parst den uebergebenen String und erzeugt daraus einen Maus-Shortcut. Auf dem Mac werden mittlere und rechte Maustaste
	 * auf einen Linksklick mit Modifikationstaste abgebildet.
	 */
	public static MouseShortcut createMouseShortcut(final String keystrokeString) throws IllegalArgumentException {
		// Same grammar and defaults as parseMouseShortcut, but the result is built directly,
		// without an attribute map.
		int button = -1;
		int modifiers = 0;
		int clickCount = 1;

		final StringTokenizer tokenizer = new StringTokenizer(keystrokeString);
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			if (InputEventModifiers.SHIFT.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.SHIFT_DOWN_MASK;
			} else if (InputEventModifiers.CONTROL.name().equalsIgnoreCase(token) || InputEventModifiers.CTRL.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.CTRL_DOWN_MASK;
			} else if (InputEventModifiers.META.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.META_DOWN_MASK;
			} else if (InputEventModifiers.ALT.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.ALT_DOWN_MASK;
			} else if (InputEventModifiers.ALT_GRAPH.name().equalsIgnoreCase(token)) {
				modifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
			} else if (InputEventModifiers.BUTTON1.name().equalsIgnoreCase(token)) {
				button = 1;
			} else if (InputEventModifiers.BUTTON2.name().equalsIgnoreCase(token)) {
				if (OsUtil.isAnyMac()) {
					button = 1;
					modifiers |= InputEvent.META_DOWN_MASK; // Mac: Meta+Linksklick statt mittlerer Maustaste
				} else {
					button = 2;
				}
			} else if (InputEventModifiers.BUTTON3.name().equalsIgnoreCase(token)) {
				// On Mac, "ctrl button3" gives button 1 with CTRL_DOWN_MASK, the same bit OR-ed
				// twice; elsewhere it gives button 3 with CTRL_DOWN_MASK.
				if (OsUtil.isAnyMac()) {
					button = 1;
					modifiers |= InputEvent.CTRL_DOWN_MASK; // Mac: Ctrl+Linksklick == Rechtsklick
				} else {
					button = 3;
				}
			} else if (InputEventModifiers.DOUBLE_CLICK.name().equalsIgnoreCase(token)) {
				clickCount = 2;
			} else {
				throw new IllegalArgumentException("unknown token: " + token);
			}
		}

		return new MouseShortcut(button, clickCount, modifiers);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MouseShortcut)) {
			return false;
		}

		final MouseShortcut that = (MouseShortcut) o;

		// Unlike ShortcutImpl.equals, the key code and the key event type are ignored here; only
		// the button, the click count and the normalized modifiers decide.
		return _modifiers == that._modifiers && _button == that._button && _clickCount == that._clickCount;

	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals; e.g. button 1, two clicks and CTRL_DOWN_MASK (128)
		// give (1*31+2)*31+128 = 1151.
		int result = _button;
		result = 31 * result + _clickCount;
		result = 31 * result + _modifiers;
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MouseShortcut {");
		// The text for the button and the modifiers comes from KeymapUtil; the click count is
		// appended separately.
		sb.append(KeymapUtil.getMouseShortcutText(this));
		sb.append(", _clickCount=").append(_clickCount);
		sb.append('}');
		return sb.toString();
	}
}
