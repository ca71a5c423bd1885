package de.galbevo.firstspirit.client;

import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The modes of the data comparison view are compare and translate.
 *
 */
public enum ComparisonMode {
   
    /**
     * Compare mode.
     */
    COMPARE("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Mode_Compare"),
    
    /**
     * Translate mode.
     */
    TRANSLATE("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Mode_Translate");
    
    /**
     * Get a comparable renderer for this mode.
     * @return The comparable renderer.
     */
    public static ComparableRenderer<String> comparableRenderer() {
        // The instance is created lazily without a lock, so concurrent first calls may create
        // separate but equivalent renderers; volatile makes the one that gets stored visible to
        // other threads.
        if (_ComparableRenderer == null) {
            _ComparableRenderer = new ComparableRenderer<String>() {
                @Override
                public String render(final Object value) {
                    // Assumes every rendered value is a ComparisonMode; any other value causes a
                    // ClassCastException.
                    return ((ComparisonMode)value).displayName();
                }
            };
        }
        return _ComparableRenderer;
    }
    
    /**
     * Get a list cell renderer for this mode.
     * @return The list cell renderer.
     */
    @SuppressWarnings("serial") 
    public static ListCellRenderer listCellRenderer() {
        if (_ListCellRenderer == null) { 
            _ListCellRenderer = new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                    // The list shows the display name instead of the enum's toString.
                    return super.getListCellRendererComponent(
                        list, 
                        comparableRenderer().render(value),
                        index, 
                        isSelected, 
                        cellHasFocus
                    );
                }
            };
        }
        return _ListCellRenderer;
    }
        
    private static volatile ComparableRenderer<String> _ComparableRenderer;
    private static volatile ListCellRenderer _ListCellRenderer;
    
    private String displayName;
    
    private ComparisonMode(final String key) {
         // The name is resolved once, when the enum is initialised, so a later change of locale is
         // not reflected.
         this.displayName = CMSResourceBundle.getResourceBundle().getStringOrBase(key);
    }
    
    /**
     * Get a presentable name for this mode.
     * @return A presentable name.
     */
    public String displayName() {
        return displayName;
    }
    
}
