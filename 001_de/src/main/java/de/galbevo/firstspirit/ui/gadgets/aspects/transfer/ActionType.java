/*
 * Lists the transfer actions, each with an int code; typeFor maps a code back, returning NONE for
 * unknown codes and for 0, which PASTE shares.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

public enum ActionType {
	COPY(0x01), CUT(0x02), NONE(0x00), PASTE(NONE.intValue()), LINK(0x40000000);

	private final int _intValue;

	ActionType(int intValue) {
		_intValue = intValue;
	}

	public int intValue() {
		return _intValue;
	}

	public static ActionType typeFor(int type) {
		for (ActionType deliveryType : values()) {
			if (deliveryType.intValue() == type) {
				return deliveryType;
			}
		}

		return NONE;
	}
}
