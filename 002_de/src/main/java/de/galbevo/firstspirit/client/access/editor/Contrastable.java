/*
 * Lists the differences between this value for a language and another object.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;

import java.util.List;

public interface Contrastable {

    List<Difference> contrastWith(final Language language, final Object with);
}
