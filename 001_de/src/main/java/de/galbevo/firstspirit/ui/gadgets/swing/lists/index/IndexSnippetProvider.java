/*
 * Turns a data object into the values a snippet displays: icon, thumbnail, header, extract, font
 * style, text color and border color, all in the one language given at construction. Text and
 * images come from a data snippet provider created once from the session. Styling and store type
 * come from optional session aspects that are looked up on every call. Both colors fall back in
 * the same order: the styling aspect's color first, then a color derived from the object's store
 * type, and null when neither exists.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStoreAware;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStyling;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.Snippets;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

/**
 * Provides data from data objects.
 * This concerns:
 * <ul>
 *     <li>Icon</li>
 *     <li>Thumbnail</li>
 *     <li>Header</li>
 *     <li>Extract</li>
 *     <li>Font style</li>
 *     <li>Foreground color</li>
 *     <li>Border color</li>
 *     <li>StoreType</li>
 * </ul>
 * 
 * @param <D> the type of data.
 */
public class IndexSnippetProvider<D> {
    private final DataAccessSession<D> _session;
    /**
     * Created once in the constructor and reused for every object this provider renders.
     */
    private final DataSnippetProvider<D> _dataSnippetProvider;
    private final Language _language;

    /**
     * Creates a new snippet data provider.
     *
     * @param session the session to work on.
     * @param language the language to use.
     */
    public IndexSnippetProvider(final DataAccessSession<D> session, final Language language) {
        _session = session;
        _dataSnippetProvider = session.createDataSnippetProvider();
        _language = language;
    }

    public Icon getIcon(final D object) {
        // The provider's image is converted by Images into a Swing icon for the configured
        // language.
        return Images.getIcon(_dataSnippetProvider.getIcon(object), _language);
    }

    public Icon getThumbnail(final D object) {
        return Images.getIcon(_dataSnippetProvider.getThumbnail(object, _language), _language);
    }

    public String getHeader(final D object) {
        return _dataSnippetProvider.getHeader(object, _language);
    }

    public String getExtract(final D object) {
        final String extract = _dataSnippetProvider.getExtract(object, _language);
        // A null extract becomes the empty string, so callers always receive a String.
        return extract != null ? extract : "";
    }

    public int getFontStyle(final D object) {
        final DataStyling<D> dataStyling = getDataStyling();
        // Without a styling aspect every object is drawn with a plain font.
        return dataStyling != null ? dataStyling.getTextFontStyle(object) : Font.PLAIN;
    }

    public Color getForeground(final D object) {
        final DataStyling<D> dataStyling = getDataStyling();
        if (dataStyling != null) {
            final Color color = dataStyling.getTextColor(object);
            if (color != null) {
                return color;
            }
        }
        // Example: the styling aspect returns a null color and the store type is known, so the
        // store type's "font" color from GUIResources is used; with no store type the result is
        // null.
        final Store.Type storeType = getStoreType(object);
        return storeType != null ? GUIResources.getColor(storeType, "font") : null;
    }

    public Color getBorderColor(final D object) {
        final DataStyling<D> dataStyling = getDataStyling();
        if (dataStyling != null) {
            final Color color = dataStyling.getBorderColor(object);
            if (color != null) {
                return color;
            }
        }
        // Same fallback as the foreground, but the last step uses the snippet bar color of the
        // store type.
        final Store.Type storeType = getStoreType(object);
        return storeType != null ? Snippets.getBarColor(storeType) : null;
    }

    private DataStyling<D> getDataStyling() {
        // A null result means the session offers no styling, and every caller then falls back to
        // defaults.
        return _session.getAspect(DataStyling.TYPE);
    }

    public Store.Type getStoreType(final D object) {
        // Returns null when the session has no DataStoreAware aspect, which makes both color
        // methods skip their store-type fallback.
        final DataStoreAware<D> dataStoreAware = _session.getAspect(DataStoreAware.TYPE);
        return dataStoreAware != null ? dataStoreAware.getStoreType(object) : null;
    }
}
