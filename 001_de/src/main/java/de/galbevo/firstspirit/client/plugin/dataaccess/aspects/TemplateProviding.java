package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * An aspect interface that allows to provide a template for transmitting data from the server to the client.
 * <br/>
 * This is supposed to be used on server side.
 */
public interface TemplateProviding<D> {
   SessionAspectType<TemplateProviding> TYPE = SessionAspectType.create(TemplateProviding.class);

   /**
	 * Returns the template applicable to the given data.
	 */
   Template getTemplate(D data);

	/**
	 * Returns a template to use for all data; returns null by default.
	 */
	default Template getTemplate() {
		// Null means there is no shared template, so the per-data method must be used.
		return null;
	}
}
