/*
 * Pairs a ValueState with a message key and its arguments, and maps that state to display colors:
 * ERROR gives white text on the invalid-value mark's border color, WARN gives the warning mark's
 * border color as background, INFO gives a gray background, and every other state yields null for
 * both. Equality and the hash use only the key and the arguments, so two instances that differ
 * only in state are equal.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.Color;

public class LocalizableValueState {
    private final ValueState _state;
    private final String _key;
    private final String[] _arguments;

    public LocalizableValueState(final ValueState state, final String key, final String... arguments) {
        _state = state;
        _key = key;
        _arguments = arguments;
    }

    public ValueState getState() {
        return _state;
    }

    public String getKey() {
        return _key;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LocalizableValueState that = (LocalizableValueState) o;

        // The state is left out of the comparison on purpose, which keeps equals consistent with
        // hashCode, since that hashes the key alone.
        if (!NullSafe.equal(_key, that.getKey())) return false;
        return NullSafe.equal(_arguments, that.getArguments());
    }

    @Override
    public int hashCode() {
        return (_key != null ? _key.hashCode() : 0);
    }

    public String[] getArguments() {
        return _arguments;
    }

    /**
     * Orders by the ValueState values themselves. Because the switches below use its constants as
     * case labels, it is an enum, so the order is the constant declaration order.
     */
    public int compareStateTo(final LocalizableValueState that) {
        return _state.compareTo(that.getState());
    }

    public java.awt.Color getForeground() {
        return getForegroundForState(_state);
    }

    private java.awt.Color getForegroundForState(final ValueState state) {
        // A null state makes this switch throw NullPointerException. States other than ERROR get
        // no foreground color.
        switch (state) {
            case ERROR:
                return java.awt.Color.WHITE;
            default:
                return null;
        }
    }

    public java.awt.Color getBackground() {
        return getColorForState(_state);
    }

    /**
     * Shares the null-state behaviour of the foreground switch. Here every state except ERROR,
     * WARN and INFO maps to null.
     */
    private static java.awt.Color getColorForState(final ValueState state) {
        switch (state) {
            case ERROR:
                return Mark.INVALID_VALUE.getBorderColor();
            case WARN:
                return Mark.INVALID_VALUE_WARNING.getBorderColor();
            case INFO:
                return java.awt.Color.GRAY;
            default:
                return null;
        }
    }
}
