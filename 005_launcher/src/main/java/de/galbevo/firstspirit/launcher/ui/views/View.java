package de.galbevo.firstspirit.launcher.ui.views;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.ui.buttons.ViewButton;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the different views
 */
public abstract class View extends JPanel implements Comparable<View> {

    private static final long serialVersionUID = 1L;
    private final LauncherContext _context;
    private final String _name;
    private final ViewButton _button;
    private final boolean _hasButton;

    View(final @NotNull LauncherContext context,
         final @NotNull String name,
         final @Nullable Icon icon) {
        _context = context;
        _name = name;
        // The button exists exactly when an icon is given; hasButton reports this.
        _hasButton = icon != null;

        if (icon != null) {
            _button = new ViewButton(context, icon);
        } else {
            _button = null;
        }

        UIUtils.setTranslucent(this);
        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
    }

    protected @NotNull LauncherContext getContext() {
        return _context;
    }

    /**
     * Gets the view's name.
     * @return the name
     */
    @Override
    @NotNull
    public final String getName() {
        return _name;
    }

    /**
     * Tells if this view has an associated button, which is the case when an icon was given.
     * @return {@code true} if the view has an associated button otherwise {@code false}
     */
    public boolean hasButton() {
        return _hasButton;
    }

    /**
     * Gets the button associated with this view. If the view's {@link #hasButton()} function
     * returns {@code true}, the button will never be {@code null}.
     * @return the view's associated button if {@link #hasButton()} returns {@code true}
     */
    @NotNull
    public final ViewButton getButton() {
        // Returns null for views made without an icon despite the annotation; check hasButton
        // first.
        return _button;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof View) {
            final View other = (View) obj;
            // Views are equal by name only, so two views with the same name count as the same
            // view.
            return Objects.equals(getName(), other.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both depend only on the name.
        return getName().hashCode();
    }

    @Override
    public int compareTo(final @NotNull View other) {
        // Orders views alphabetically by name; consistent with equals.
        return getName().compareTo(other.getName());
    }
}
