/*
 * Connects a Swing gadget's focus-mediating aspect to every focusable component inside an
 * edit-mode component tree. install first walks the tree depth-first to collect components of
 * known interactive types. It then attaches one shared ChildFocusListener to each of them, so
 * focus gained and lost on any child is reported to the aspect together with that child. The same
 * listener instance is returned, or null when nothing was wired.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.client.access.editor.swing.FocusOnClickMouseListener;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusMediating;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

class FocusListeners {

    /**
     * Always throws, so even a reflective instantiation fails; the class is used only through its
     * static install.
     */
    private FocusListeners() {
        throw new IllegalStateException("Thou shall not pass!");
    }

    /**
     * Returns null in two cases: when the gadget has no SwingFocusMediating aspect, or when the
     * tree holds no component of a type accepted by isFocusable.
     */
    public static FocusListener install(final SwingGadget swingGadget, final JComponent forEditmode) {
        final SwingFocusMediating focusMediating = swingGadget.getAspect(SwingFocusMediating.TYPE);
        if (focusMediating != null) {
            final LinkedList<JComponent> children = new LinkedList<JComponent>();
            collectFocusableChildren(forEditmode, children);

            if (!children.isEmpty()) {
                final FocusListener listener = new ChildFocusListener(focusMediating);
                for (final JComponent child : children) {
                    // Keep the listener alive as long as the child component
                    child.putClientProperty("hard-reference-holder-focus", listener);
                    // The listener is added through WeakListeners.focus instead of directly; the
                    // client property set above is the strong reference from the child.
                    child.addFocusListener(WeakListeners.focus(listener, child));
                    FocusOnClickMouseListener.on(child);
                }
                return listener;
            }
        }
        return null;
    }

    /**
     * Walks the tree pre-order, so the root itself is checked first and may be collected. It
     * recurses into every JComponent, including accepted ones, but stops at non-JComponent nodes.
     * Example: a panel holding a JTextField and a JScrollPane around a JList yields [JTextField,
     * JList], reached through the scroll pane.
     */
    private static void collectFocusableChildren(Component component, final LinkedList<JComponent> children) {
        if (component instanceof JComponent) {
            if (isFocusable((JComponent) component)) {
                children.add((JComponent) component);
            }
            for (Component child : ((JComponent) component).getComponents()) {
                collectFocusableChildren(child, children);
            }
        }
    }

    /**
     * A pure type check, subclasses included: a JPasswordField matches as a JTextComponent. The
     * component's own focusable, enabled or visible state is not consulted.
     */
    private static boolean isFocusable(final JComponent component) {
        return component instanceof JTextComponent ||
                component instanceof JCheckBox ||
                component instanceof JRadioButton ||
                component instanceof JComboBox ||
                component instanceof JButton ||
                component instanceof JTable ||
                component instanceof JList ||
                component instanceof JalneViaPane;
    }

    private static class ChildFocusListener implements FocusListener {
        private final SwingFocusMediating _focusMediating;

        private ChildFocusListener(final SwingFocusMediating focusMediating) {
            this._focusMediating = focusMediating;
        }

        /**
         * The event's component is passed on, so the mediator learns which child changed focus
         * even though all children share this listener.
         */
        @Override
        public void focusGained(final FocusEvent e) {
            _focusMediating.onFocus(e.getComponent(), true);
        }

        @Override
        public void focusLost(final FocusEvent e) {
            _focusMediating.onFocus(e.getComponent(), false);
        }

    }

}
