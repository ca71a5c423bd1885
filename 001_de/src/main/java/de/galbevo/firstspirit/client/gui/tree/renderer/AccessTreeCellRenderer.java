/*
 * Renders store-element tree cells by reusing one label: getTreeCellRendererComponent casts each
 * value to GuiStoreElement and hands it to setSelection, which sets the label's style name, icon
 * overlay, font style, text and state bits. The style name is a key built by
 * TreeCellRenderParameter from drag-over, store-type, changed and locked flags. decorateLabel
 * applies that key together with the foreground color and border, and static callers can use it on
 * any JLabel. Subclasses can change the key through createRenderParams and isInSelectionModel.
 * Property change notifications are dropped except for "text", so repeated updates of the shared
 * label reach listeners only when the text changes.
 */
package de.galbevo.firstspirit.client.gui.tree.renderer;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.pagestore.PageChildElement;
import de.galbevo.firstspirit.store.gui.CMSTreeCellLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

/**
 * An updatable tree cell renderer.
 *
 */
public class AccessTreeCellRenderer extends CMSTreeCellLabel implements TreeCellRenderer {

    /**
     * Cached borders shared by all rendered cells.
     */
    private static final Border FOCUS_BORDER = BorderFactory.createLineBorder(Color.gray, 1);
    /**
     * Has the same 1-pixel insets as the gray focus line border, so text does not shift when focus
     * moves onto or off a cell.
     */
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    /**
     * Default constructor that doesn't show any icons on the renderer.
     */
    public AccessTreeCellRenderer() {
        this(false);
    }

    /**
     * Creates a renderer that optionally shows icons.
     */
    public AccessTreeCellRenderer(boolean showIcons) {
        super(showIcons);
    }


    /**
     * The value must be a GuiStoreElement, or the cast throws ClassCastException. The same
     * instance is returned for every row, so the tree must paint it before asking for the next
     * cell.
     */
    @Override
    public final Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        setSelection((GuiStoreElement) value, sel, hasFocus);
        return this;
    }

    /**
     * Steps run in a fixed order: selection flag handling, name decoration, icon overlay, font,
     * text, state bits, and then invalidate. guiElement must be non-null. When sel is true it must
     * also be an AbstractGuiStoreElement, or the cast fails.
     */
    public void setSelection(GuiStoreElement guiElement, boolean sel, boolean hasFocus) {
        final StoreElement provider = guiElement.getStoreElement();
        if (sel) {
            ((AbstractGuiStoreElement) guiElement).setEnableDragOverTarget(false);
        }

        // Runs before the icon and font are set. decorateLabel may replace the border that was set
        // for focus.
        updateName(guiElement, sel, hasFocus);

        Icon icon = guiElement.getIcon();

        // At most one overlay is applied, chosen by priority: own changes, then any changes, then
        // the lock. Example: a locked element with its own changes gets only
        // treeOverlayLockChanged. Locked PageChildElement providers get no lock overlay.
        if (guiElement.hasOwnChanges()) {
            icon = IconLibrary.getCachedOverlay(icon, IconLibrary.treeOverlayLockChanged);
        } else if (guiElement.hasChanges()) {
            icon = IconLibrary.getCachedOverlay(icon, IconLibrary.treeOverlayLockChangedPassive);
        } else if (guiElement.isLocked() && !(provider instanceof PageChildElement)) {
            icon = IconLibrary.getCachedOverlay(icon, IconLibrary.treeOverlayLock);
        }

        setIcon(icon);

        // Locked adds bold. A write lock or foreign lock adds italic. Both together give
        // BOLD|ITALIC = 3. A null provider never gets italic, because of the null check.
        int fontStyle = 0;
        if (guiElement.isLocked()) {
            fontStyle = fontStyle | Font.BOLD;
        }

        if (provider != null && (provider.getWriteLock() || guiElement.hasForeignLock())) {
            fontStyle = fontStyle | Font.ITALIC;
        }

        setFont(fontStyle);

        // A RuntimeException from the label lookup shows "????" so painting goes on. A null label
        // is shown as "NULL!".
        String label;
        try {
            label = guiElement.getLanguageSpecificLabel();
        } catch (RuntimeException ignored) {
            label = "????";
        }

        setText(label == null ? "NULL!" : label);
        // State bits: 1 means permissions, 2 means metadata on an IDProvider, and 4 means a
        // package or subscribed pool item. Each bit is set only while its icon is visible.
        // Example: permissions plus metadata gives 3. A null provider leaves the state at 0.
        int stateInt = 0;
        if (provider != null) {
            if (isPermissionIconVisible() && provider.hasPermissions()) {
                stateInt |= 1;
            }

            if (isMetaIconVisible() && provider instanceof IDProvider && ((IDProvider) provider).hasMeta()) {
                stateInt |= 2;
            }

            if (isPackagePoolIconVisible() && provider instanceof PackagePoolItem) {
                final PackagePoolItem poolItem = (PackagePoolItem) provider;
                if (poolItem.isPackageItem() || poolItem.isSubscribedItem()) {
                    stateInt |= 4;
                }
            }
        }
        setState(stateInt);
        // Text, icon and font may have changed size, so the layout is marked stale before the next
        // paint.
        invalidate();
    }

    private void updateName(GuiStoreElement guiElement, boolean sel, boolean hasFocus) {
        // Selection mode is computed once and used for both the render parameters and the border
        // decision in decorateLabel.
        boolean inSelectionModel = isInSelectionModel(sel, guiElement);
        TreeCellRenderParameter renderParams = createRenderParams(guiElement, inSelectionModel);
        decorateLabel(guiElement, sel, hasFocus, inSelectionModel, getTextLabel(), renderParams);
    }

    /**
     * Decorate a jlabel to show the passed properties.
     */
    public static void decorateLabel(GuiStoreElement guiElement, boolean sel, boolean hasFocus, boolean inSelectionModel, JLabel label, TreeCellRenderParameter renderParams) {
        IDProvider provider = guiElement.getStoreElement();

        // A null parameter object falls back to the default key, so static callers need not build
        // one.
        if (renderParams == null) {
            renderParams = createDefaultRenderParams(guiElement, inSelectionModel);
        }
        // The component name carries the style key from construct(), for example LOCKED for a
        // locked element outside selection mode.
        label.setName(renderParams.construct());

        // A provider color always wins. Without one, an unset foreground gets the look-and-feel
        // tree text color, while a set one is cleared to null so the parent's color is inherited.
        if (provider != null && provider.getColor() != null) {
            label.setForeground(provider.getColor());
        } else {
            if (!label.isForegroundSet()) {
                label.setForeground(UIManager.getColor("Tree.textForeground"));
            } else {
                label.setForeground(null);
            }
        }

        // The focus border is applied first so that the store-colored border below can override
        // it. Reversing the two calls would lose the selection border.
        decorateLabel(hasFocus, label);

        // When a row is selected but not in selection mode, it gets a 1-pixel border in the
        // "basic" color of its store type.
        if (!inSelectionModel && sel) {
            label.setBorder(BorderFactory.createLineBorder(GUIResources.getColor(guiElement.getStoreType(), "basic"), 1));
        }
    }

    /**
     * Sets the focus border of the label.
     */
    public static void decorateLabel(boolean hasFocus, JLabel label) {
        // Both borders are shared constants, so no border object is allocated per cell.
        label.setBorder(hasFocus ? FOCUS_BORDER : EMPTY_BORDER);
    }

    /**
     * Hook for subclasses to change the style key. By default it produces the same key as the
     * static path.
     */
    protected TreeCellRenderParameter createRenderParams(GuiStoreElement guiElement, boolean inSelectionModel) {
        return createDefaultRenderParams(guiElement, inSelectionModel);
    }

    private static TreeCellRenderParameter createDefaultRenderParams(GuiStoreElement guiElement, boolean inSelectionModel) {
        TreeCellRenderParameter renderParams = new TreeCellRenderParameter();
        IDProvider provider = guiElement.getStoreElement();

        // An element counts as changed only when its store supports release and its status is
        // CHANGED or NEVER_RELEASED. A null provider is never changed.
        boolean hasChanges = provider != null && provider.isReleaseSupported() && (provider.getReleaseStatus() == IDProvider.CHANGED || provider.getReleaseStatus() == IDProvider.NEVER_RELEASED);

        if (guiElement instanceof AbstractGuiStoreElement && ((AbstractGuiStoreElement) guiElement).isDragOverEnabled()) {
            renderParams.setDropOverTarget(true);
        }

        // in selection mode, render with the style of the element's store
        if (inSelectionModel && provider != null) {
            // Applies only in selection mode. The project root element is styled as the global
            // store, and every other element uses its own store's type.
            renderParams.setStoreType(provider instanceof GuiProjectRoot.ProjectRootElement ? Store.Type.GLOBALSTORE : provider.getStore().getType());
        }
        // Changed takes precedence: the locked flag is set only for unchanged elements, matching
        // construct's own changed-before-locked order.
        if (hasChanges) {
            renderParams.setChanged(true);
        } else {
            if (guiElement.isLocked()) {
                renderParams.setLocked(true);
            }
        }
        return renderParams;
    }

    /**
     * Subclasses can separate selection mode from plain row selection. With this default, a
     * selected row never gets the store-colored border.
     */
    protected boolean isInSelectionModel(boolean sel, GuiStoreElement guiElement) {
        // default implementation: the selection state decides
        return sel;
    }

    /**
     * Only "text" changes are forwarded to the superclass. Every other object-valued change and
     * all primitive overloads below are dropped.
     */
    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // only text changes are propagated
        if ("text".equals(propertyName)) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
        // Do nothing for byte
    }

    @Override
    public void firePropertyChange(String propertyName, char oldValue, char newValue) {
        // Do nothing for char
    }

    @Override
    public void firePropertyChange(String propertyName, short oldValue, short newValue) {
        // Do nothing for short
    }

    @Override
    public void firePropertyChange(String propertyName, int oldValue, int newValue) {
        // Do nothing for int
    }

    @Override
    public void firePropertyChange(String propertyName, long oldValue, long newValue) {
        // Do nothing for long
    }

    @Override
    public void firePropertyChange(String propertyName, float oldValue, float newValue) {
        // Do nothing for float
    }

    @Override
    public void firePropertyChange(String propertyName, double oldValue, double newValue) {
        // Do nothing for double
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        // Do nothing for boolean
    }

    /**
     * A convenient class to cache the properties required to render a treecell.
     */
    public static class TreeCellRenderParameter {

        /**
         * All common keys are precomputed constants of the form cmsTreeCell[-dropTarget|-store
         * name][-changed|-locked], so construct returns a shared string without concatenation in
         * the listed cases.
         */
        private static final String PREFIX = "cmsTreeCell";
        private static final char HYPHEN = '-';

        private static final String CHANGED_KEY = "changed";
        private static final String LOCKED_KEY = "locked";

        private static final String DROP_TARGET_KEY = "dropTarget";
        private static final String DROP_TARGET = PREFIX + HYPHEN + DROP_TARGET_KEY;
        private static final String DROP_TARGET_CHANGED = PREFIX + HYPHEN + DROP_TARGET_KEY + HYPHEN + CHANGED_KEY;
        private static final String DROP_TARGET_LOCKED = PREFIX + HYPHEN + DROP_TARGET_KEY + HYPHEN + LOCKED_KEY;

        private static final String CHANGED = PREFIX + HYPHEN + CHANGED_KEY;
        private static final String LOCKED = PREFIX + HYPHEN + LOCKED_KEY;

        private static final String PAGE_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.PAGESTORE.getName();
        private static final String CONTENT_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.CONTENTSTORE.getName();
        private static final String MEDIA_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.MEDIASTORE.getName();
        private static final String SITE_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.SITESTORE.getName();
        private static final String TEMPLATE_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.TEMPLATESTORE.getName();
        private static final String GLOBAL_STORE_SELECTED = PREFIX + HYPHEN + Store.Type.GLOBALSTORE.getName();

        private static final String PAGE_STORE_CHANGED = PAGE_STORE_SELECTED + HYPHEN + CHANGED_KEY;
        private static final String CONTENT_STORE_CHANGED = CONTENT_STORE_SELECTED + HYPHEN + CHANGED_KEY;
        private static final String MEDIA_STORE_CHANGED = MEDIA_STORE_SELECTED + HYPHEN + CHANGED_KEY;
        private static final String SITE_STORE_CHANGED = SITE_STORE_SELECTED + HYPHEN + CHANGED_KEY;
        private static final String TEMPLATE_STORE_CHANGED = TEMPLATE_STORE_SELECTED + HYPHEN + CHANGED_KEY;
        private static final String GLOBAL_STORE_CHANGED = GLOBAL_STORE_SELECTED + HYPHEN + CHANGED_KEY;

        private static final String PAGE_STORE_LOCKED = PAGE_STORE_SELECTED + HYPHEN + LOCKED_KEY;
        private static final String CONTENT_STORE_LOCKED = CONTENT_STORE_SELECTED + HYPHEN + LOCKED_KEY;
        private static final String MEDIA_STORE_LOCKED = MEDIA_STORE_SELECTED + HYPHEN + LOCKED_KEY;
        private static final String SITE_STORE_LOCKED = SITE_STORE_SELECTED + HYPHEN + LOCKED_KEY;
        private static final String TEMPLATE_STORE_LOCKED = TEMPLATE_STORE_SELECTED + HYPHEN + LOCKED_KEY;
        private static final String GLOBAL_STORE_LOCKED = GLOBAL_STORE_SELECTED + HYPHEN + LOCKED_KEY;

        /**
         * New instances start with all flags false and no store type, which makes construct return
         * PREFIX.
         */
        private boolean _dragOverTarget;
        private boolean _changed;
        private boolean _locked;
        private Store.Type _storeType;

        public void setDropOverTarget(boolean dragOverTarget) {
            _dragOverTarget = dragOverTarget;
        }

        /**
         * Priority: the drag-over state comes first and ignores the store type, then the store
         * type, then the plain key. Within each level, changed beats locked. Example: store type
         * PAGESTORE with changed and locked both true returns PAGE_STORE_CHANGED.
         */
        public String construct() {

            if (_dragOverTarget) {
                if (_changed) {
                    return DROP_TARGET_CHANGED;
                }
                if (_locked) {
                    return DROP_TARGET_LOCKED;
                }
                return DROP_TARGET;
            }

            if (_storeType != null) {
                switch (_storeType) {
                    case PAGESTORE:
                        if (_changed) {
                            return PAGE_STORE_CHANGED;
                        }
                        if (_locked) {
                            return PAGE_STORE_LOCKED;
                        }
                        return PAGE_STORE_SELECTED;
                    case CONTENTSTORE:
                        if (_changed) {
                            return CONTENT_STORE_CHANGED;
                        }
                        if (_locked) {
                            return CONTENT_STORE_LOCKED;
                        }
                        return CONTENT_STORE_SELECTED;
                    case MEDIASTORE:
                        if (_changed) {
                            return MEDIA_STORE_CHANGED;
                        }
                        if (_locked) {
                            return MEDIA_STORE_LOCKED;
                        }
                        return MEDIA_STORE_SELECTED;
                    case SITESTORE:
                        if (_changed) {
                            return SITE_STORE_CHANGED;
                        }
                        if (_locked) {
                            return SITE_STORE_LOCKED;
                        }
                        return SITE_STORE_SELECTED;
                    case TEMPLATESTORE:
                        if (_changed) {
                            return TEMPLATE_STORE_CHANGED;
                        }
                        if (_locked) {
                            return TEMPLATE_STORE_LOCKED;
                        }
                        return TEMPLATE_STORE_SELECTED;
                    case GLOBALSTORE:
                        if (_changed) {
                            return GLOBAL_STORE_CHANGED;
                        }
                        if (_locked) {
                            return GLOBAL_STORE_LOCKED;
                        }
                        return GLOBAL_STORE_SELECTED;
                    // Store types not listed above get a key built at runtime. _dragOverTarget is
                    // false here, because it returned earlier, so the result is cmsTreeCell-name
                    // plus an optional -changed or -locked.
                    default:
                        final StringBuilder result = new StringBuilder(PREFIX);

                        if (_dragOverTarget) {
                            result.append(HYPHEN).append(DROP_TARGET_KEY);
                        } else if (_storeType != null) {
                            result.append(HYPHEN).append(_storeType.getName());
                        }

                        if (_changed) {
                            result.append(HYPHEN).append(CHANGED_KEY);
                        } else if (_locked) {
                            result.append(HYPHEN).append(LOCKED_KEY);
                        }
                        // The check keeps the message string from being built when debug logging
                        // is off.
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug("possible performance issue - using string concatenation for tree cell rendering - '"
                                             + result.toString() + '\'', LOGGER);
                        }
                        return result.toString();
                }

            }
            // Reached with no drag-over state and no store type. Example: locked only returns
            // LOCKED, and no flags at all returns PREFIX.
            if (_changed) {
                return CHANGED;
            }
            if (_locked) {
                return LOCKED;
            }
            return PREFIX;
        }

        public void setStoreType(Store.Type storeType) {
            _storeType = storeType;
        }

        public void setChanged(boolean changed) {
            _changed = changed;
        }

        public boolean isChanged() {
            return _changed;
        }

        public void setLocked(boolean locked) {
            _locked = locked;
        }

        /**
         * The CMSTreeCellLabel class serves as the logging category for the debug message in
         * construct.
         */
        private static final Class<CMSTreeCellLabel> LOGGER = CMSTreeCellLabel.class;
    }

}
