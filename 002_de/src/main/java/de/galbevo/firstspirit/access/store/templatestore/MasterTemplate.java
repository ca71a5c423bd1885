package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

/**
 * Represents a master template within the template store.
 */
public interface MasterTemplate extends Template
{
	/**
	 * Master templates share the generic TEMPLATESTORE UID type with schemas and scripts.
	 */
	final static IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;

	/**
    * Returns the template identifier (ID) of this master template.
    */
	long getTemplateId();

   /**
    * Returns true if this master template does reference a preview page.
    */
   boolean hasPreviewPageRef();

   /**
    * Returns a reference to the configured preview page for this master template.
    */
   PageRef getPreviewPageRef();

   /**
    * Sets a reference to the preview page for this master template.
    */
   void setPreviewPageRef(final PageRef pageRef);

	/**
	 * Returns the template extension of this template for the given template set.
	 */
	TemplateExtension getTemplateExtension(final TemplateSet templateSet);

	/**
	 * Deprecated. getTemplateExtension(TemplateSet) returns the extension for a single template
	 * set.
	 */
	@Deprecated
	TemplateExtension[] getExtensions();

	/**
	 * Returns true if this template has a multipageparams provider editor.
	 */
	@Deprecated
	boolean hasMultiPageParamsProviderEditor();
}
