package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.store.Store;

import javax.swing.Icon;

/**
 * Appearance of an application tab. Builders are created via {@link #GENERATOR}.
 */
public interface ApplicationTabAppearance {

    /**
     * Shared factory looked up once when the interface is loaded; each invoke call gives a new
     * builder.
     */
    Generator<ApplicationTabAppearance.Builder> GENERATOR = FactoryRegistry.getFactory(ApplicationTabAppearanceBuilderGenerator.class);

    /**
     * @return Returns the border type
     */
    Store.Type getBorderType();

    /**
     * @return Returns the font style in use
     */
    FontStyle getFontStyle();

    /**
     * @return Returns the tab title
     */
    String getTitle();

    /**
     * @return Returns the icon
     */
    Icon getIcon();

    /**
     * Defines available font styles.
     */
    enum FontStyle {PLAIN, BOLD}

    /**
     * Setters return the builder so calls can be chained; get produces the appearance.
     */
    interface Builder {

        Builder borderType(final Store.Type type);

        Builder fontStyle(final FontStyle style);

        Builder title(final String title);

        Builder icon(final Icon icon);

        ApplicationTabAppearance get();

    }

}
