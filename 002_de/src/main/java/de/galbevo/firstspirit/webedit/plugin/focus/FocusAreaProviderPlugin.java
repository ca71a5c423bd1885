package de.galbevo.firstspirit.webedit.plugin.focus;

import de.galbevo.firstspirit.client.plugin.Plugin;

import java.util.List;

/**
 * Provide summaries for images in the MediaStore.
 * If implemented these summaries can give helpful information about the image itself or
 * optimizing the workflow of the image.
 * The {@link FocusArea}s returned are a powerful and simple way to describe areas in interest
 * or problematic areas.
 *
 * {@link FocusAreaProviderContext} provides important metadata for this plugin such as Language and Media.
 *
 * Result of getFocusAreas(...):
 * <ul>
 * 	<li> {@code null}  : Nothing will happen.</li>
 * 	<li> {@code empty} : No warning/response will be shown.</li>
 * 	<li> {@code SEVERAL_VALID_FOCUS_AREAS} : The highest standing FocusArea wins.</li>
 * </ul>
 */
public interface FocusAreaProviderPlugin extends Plugin {

    /**
     * This method is called before picking an image from the MediaStore.
     * The returned list of FocusAreas are presented in a visual form.
     * The Language help to get the client's current language.
     * The Media provide the aspect ratio.
     *
     * @param context render information, about the use case
     * @return List of FocusAreas where the area of interest of the image lies
     */
    List<FocusArea> getFocusAreas(final FocusAreaProviderContext context);
}
