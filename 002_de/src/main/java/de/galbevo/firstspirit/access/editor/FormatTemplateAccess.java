package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;

import java.io.IOException;
import java.util.List;

/**
 * Access interface for objects which may utilize format templates to format their
 * data to be integrated into a template.
 */
public interface FormatTemplateAccess {

	/**
	 * Returns a list of {@link de.galbevo.firstspirit.access.store.templatestore.FormatTemplate}s which can be applied for this
   * instance.
	 */
	List<FormatTemplate> getFormatTemplates() throws IOException;

}
