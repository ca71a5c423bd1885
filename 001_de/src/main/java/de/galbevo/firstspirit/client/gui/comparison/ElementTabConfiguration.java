/*
 * Tab configuration for a single ComparisonElement. It describes only how the tab looks: the tab
 * text is the element's display name, colours and style name come from the element's store type,
 * and the font colour always comes from the global store. getView is unsupported, so no view can
 * be built from this configuration.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.Icon;

class ElementTabConfiguration extends AbstractTabConfiguration implements StyleAware {

    private final ComparisonElement _element;

    ElementTabConfiguration(ComparisonElement element) {
        // The tab identifier wraps the element's identifier, for example "x" becomes "ETC[x]".
        super("ETC[" + element.getIdentifier() + ']');

        _element = element;
        setTabText(_element.getDisplayName());
    }

    ComparisonElement getElement() {
        return _element;
    }

    @Override
    public TabView getView() {
        // Always throws, so callers must never ask this configuration for a view.
        throw new UnsupportedOperationException();
    }

    @Override
    public Color getColor(ColorType type) {
        // the font color always comes from the global store
        if (type == StyleAware.ColorType.FONT) {
            return GUIResources.getColor(Store.Type.GLOBALSTORE, type.getKey());
        }
        return GUIResources.getColor(getStoreType(), type.getKey());
    }

    @Override
    public int getFontStyle() {
        return Font.PLAIN;
    }

    @Override
    public String getStyleName() {
        // Lower-cases the store type name with the English locale, so the style name does not
        // depend on the default locale, whose case rules can differ, for example for "I".
        return getStoreType().getName().toLowerCase(Locale.ENGLISH);
    }

    private Store.Type getStoreType() {
        return getElement().getStoreType();
    }

    @Override
    public Icon getMenuIcon() {
        return getElement().getIcon();
    }

    @Override
    public boolean isSmallTab() {
        return false;
    }
}
