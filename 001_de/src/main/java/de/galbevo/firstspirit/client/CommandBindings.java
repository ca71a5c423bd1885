/*
 * Describes which shortcut keys a command has: browser() starts a builder whose set always holds
 * BROWSER, withControl and withAlternative add keys, and create() copies the set into a
 * CommandBindings whose toString joins the key fragments with underscores.
 */
package de.galbevo.firstspirit.client;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Specifies which shortcuts are provided for a command.
 */
public class CommandBindings {

    private EnumSet<Key> _bindings;

    private String _bindingText;

    private enum Key {
        BROWSER("url"),
        CONTROL("ctrl"),
        ALTERNATIVE("alt");

        private final String _keyFragment;

        Key(final String keyFragment) {
            _keyFragment = keyFragment;
        }

        public String getKeyFragment() {
            return _keyFragment;
        }
    }

    private CommandBindings(final EnumSet<Key> bindings) {
        // Copying keeps this instance independent of the builder, so keys added to the builder
        // after create() do not change it.
        _bindings = EnumSet.copyOf(bindings);
    }

    public static Builder browser() {
        return new Builder(Key.BROWSER);
    }

    /**
     * Get all elements that are bound to this command.
     *
     * @return The bindings.
     */
    public Set<Key> getBindings() {
        return Collections.unmodifiableSet(_bindings);
    }

    @Override
    public String toString() {
        // The text is built once on the first call and cached; the bindings never change after
        // construction, so the cached text stays valid.
        if (_bindingText == null) {
            final StringBuilder builder = new StringBuilder();
            // Walking Key.values() fixes the order to declaration order, so
            // browser().withAlternative().withControl() still gives url_ctrl_alt.
            for (Key key : Key.values()) {
                if (_bindings.contains(key)) {
                    if (builder.length() > 0) {
                        builder.append('_');
                    }
                    builder.append(key.getKeyFragment());
                }
            }
            _bindingText = builder.toString();
        }
        return _bindingText;
    }

    public static class Builder {

        private final EnumSet<Key> _bindings;

        private Builder(final Key base) {
            _bindings = EnumSet.of(base);
        }

        public Builder withControl() {
            _bindings.add(Key.CONTROL);
            return this;
        }

        public Builder withAlternative() {
            _bindings.add(Key.ALTERNATIVE);
            return this;
        }

        public CommandBindings create() {
            return new CommandBindings(_bindings);
        }
    }
}
