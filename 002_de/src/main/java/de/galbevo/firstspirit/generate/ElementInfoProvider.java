package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.client.EditorNode;

import java.util.List;

/**
 * Allows to acquire information on the contents in the cms from service generators.
 */
public interface ElementInfoProvider
{
    /**
     * If the returned element info provider is not null, this service is available.
     */
    String NAME = "#elementInfoProvider";


    /**
     * Returns if the element for the given parameters has actions in the editor view.
     *
     * @param source        The content of the element
     * @param formElement   The model source
     * @param isVisible     If the element is visible at the time of request
     * @param gomRoot       The GomRoot this element lives in
     * @param root          The EditorNode root
     * @param lang          The current language
     * @return              If the element has actions
     */
    boolean hasActions(
        final IDProvider     source,
        final Object         formElement,
        final boolean        isVisible,
        final GomElement     gomRoot,
        final EditorNode     root,
        final Language       lang
    );


    /**
     * Returns if the element for the given parameters is inline-editable in the editor preview.
     *
     * @param source        The content of the element
     * @param formElement   The model source
     * @param isVisible     If the element is visible at the time of request
     * @param gomRoot       The GomRoot this element lives in
     * @param lang          The current language
     * @return              If the element is inline-editable
     */
    boolean isInlineEditable(
        final IDProvider source,
        final Object     formElement,
        final boolean    isVisible,
        final GomElement gomRoot,
        final Language   lang
    );


    /**
     * Returns the sorting groups for the given parameters.
     *
     * @param source        The content of the element
     * @param root          The EditorNode root
     * @param key           The key of the edit entry
     * @return              The sorting groups
     */
    List<String> getSortingGroups(
        final IDProvider source,
        final EditorNode root,
        final Long         key
    );
}
