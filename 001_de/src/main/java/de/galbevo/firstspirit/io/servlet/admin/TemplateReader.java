/*
 * Declares one operation that turns a template name into a TemplateDocument, reporting read
 * failures as IOException.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.template.TemplateDocument;

import java.io.IOException;

public interface TemplateReader {

	TemplateDocument read(String templateName) throws IOException;

}
