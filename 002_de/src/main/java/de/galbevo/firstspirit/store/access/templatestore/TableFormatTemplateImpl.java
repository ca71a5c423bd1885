/*
 * Table format template store element that keeps its settings (default style template id, minimum
 * and maximum row and column counts) as XML attributes, picks the style template link that applies
 * to a given table cell, and supplies a fixed form definition plus generated default content.
 * Style template links are child elements; getStyleTemplate scans them in child order and
 * otherwise falls back to a synthetic link built from the default style template and cached in
 * _defaultLink. Form defaults and the preview image are delegated to two maintainer objects, which
 * save, export and import them together with the element. After an import, adjustAttributes remaps
 * stored template ids through an id map or a UID lookup. The cached default template and default
 * link are dropped by setDefaultStyleTemplate and clearCachedAttributes.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.snippets.PreviewImageSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of {@link TableFormatTemplate} interface.
 */
public class TableFormatTemplateImpl extends DefaultStoreElement implements TableFormatTemplate, ZipExportHook, FormDefinitionProvider, SnippetSupport
{

	/** XML attribute for the UID */
	public static final String ATTRIBUTE_UID = "name";

	/** XML attribute for the default style template */
	public static final String ATTRIBUTE_DEFAULT_STYLE_TEMPLATE = "defaultStyleTemplate";

	/** XML attribute for the minimum row count */
	private static final String ATTRIBUTE_MINIMUM_ROW_COUNT = "minimumRowCount";

	/** XML attribute for the minimum column count */
	private static final String ATTRIBUTE_MINIMUM_COLUMN_COUNT = "minimumColumnCount";

	/** XML attribute for the maximum row count */
	private static final String ATTRIBUTE_MAXIMUM_ROW_COUNT = "maximumRowCount";

	/** XML attribute for the maximum column count */
	private static final String ATTRIBUTE_MAXIMUM_COLUMN_COUNT = "maximumColumnCount";

	/** File encoding for read/write operations on export files */
	public static final String EXPORT_FILE_ENCODING = "UTF-8";

	/**
	 * Resolved default style template; stays null until getDefaultStyleTemplate parses a valid id,
	 * and is reset by setDefaultStyleTemplate and clearCachedAttributes.
	 */
	private StyleTemplate _defaultStyleTemplate;
	/**
	 * Synthetic link covering all rows and columns, built lazily by getStyleTemplate and returned
	 * when no child link matches.
	 */
	private StyleTemplateLinkImpl _defaultLink;

	/**
	 * The form provider hands the maintainer this element's fixed GOM definition, so stored
	 * defaults are read against that form.
	 */
	private final FormDefaultsMaintainer _formDefaultsMaintainer = new FormDefaultsMaintainer(this, Types.TABLEFORMATTEMPLATE_DEFAULTS_XML,
			new FormProvider() {
				@Override
				public GomEditorProvider getForm() throws ParsingError, GomValidationError {
					return TableFormatTemplateImpl.this.getGomProvider();
				}
			});
	/**
	 * Assigned in the constructor because it is final and is built around this element.
	 */
	private final PreviewImageMaintainer _previewImageMaintainer;
	/**
	 * Parsed form module; nothing in this class resets it, so the GOM source is parsed at most
	 * once per instance.
	 */
	private GomModule _gomProvider;

	/**
	 * Creates a new table format template.
	 * 
	 * @param store
	 *            the store
	 * @param parent
	 *            parent element
	 * @param attributes
	 *            initial attributes
	 */
	protected TableFormatTemplateImpl(final Store store, final StoreElement parent, final Map<String, String> attributes)
	{
		// The parent is cast to DefaultStoreElement, so any other parent type throws
		// ClassCastException here.
		super(store, (DefaultStoreElement) parent, attributes);

		// The generator defers createDefaultXml until the maintainer invokes it, so the XML
		// reflects the row and column minimums and project languages at that time.
		_formDefaultsMaintainer.setFallbackProvider(new Generator<String>() {
			@Override
			public String invoke() {
				return TableFormatTemplateImpl.this.createDefaultXml();
			}
		});
		_previewImageMaintainer = new PreviewImageMaintainer(this, Types.TEMPLATE_PREVIEW_PICTURE);
	}

	@Override
	public StyleTemplate getDefaultStyleTemplate()
	{

		if (_defaultStyleTemplate == null)
		{
			try
			{
				// A missing or non-numeric attribute makes parseLong throw NumberFormatException;
				// the cache then stays null and the lookup is retried on each call.
				final long id = Long.parseLong(getAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE));
				// The lookup uses the template store with the same release state as this element's
				// store.
				_defaultStyleTemplate = ((TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease())).getFormatTemplates().getStyleTemplate(id);
			}
			catch (final NumberFormatException ignore)
			{
				// ignored
			}
		}

		return _defaultStyleTemplate;
	}

	@Override
	public void setDefaultStyleTemplate(final StyleTemplate template)
	{
		// A non-null template is cached directly without a store lookup; null removes the
		// attribute and clears the cache.
		if (template != null)
		{
			setAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE, String.valueOf(template.getId()));
			_defaultStyleTemplate = template;
		}
		else
		{
			removeAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE);
			_defaultStyleTemplate = null;
		}
		// reset cached default style template link
		_defaultLink = null;
	}

	@Override
	public StyleTemplateLink addLink(final StyleTemplate template)
	{
		return TemplateStoreElementFactory.createStyleTemplateLink(this, template);
	}

	/**
	 * Returns 0 for a missing or unparsable attribute, since Integer.parseInt(null) also throws
	 * NumberFormatException.
	 */
	private int getNullableIntAttribute(final String attributeName)
	{
		final String string = getAttribute(attributeName);
		try
		{
			return Integer.parseInt(string);
		}
		catch (final NumberFormatException ignored)
		{
			// ignore
		}
		return 0;
	}

	@Override
	public int getMinimumRowCount()
	{
		final int count = getNullableIntAttribute(ATTRIBUTE_MINIMUM_ROW_COUNT);
		// Absent or non-positive values fall back to 1; for example an attribute of "0" or "-3"
		// yields 1.
		return count > 0 ? count : 1;
	}

	@Override
	public void setMinimumRowCount(final int minimumRowCount)
	{
		setAttribute(ATTRIBUTE_MINIMUM_ROW_COUNT, String.valueOf(minimumRowCount));
	}

	@Override
	public int getMinimumColumnCount()
	{
		final int count = getNullableIntAttribute(ATTRIBUTE_MINIMUM_COLUMN_COUNT);
		return count > 0 ? count : 1;
	}

	@Override
	public void setMinimumColumnCount(final int minimumColumnCount)
	{
		setAttribute(ATTRIBUTE_MINIMUM_COLUMN_COUNT, String.valueOf(minimumColumnCount));
	}

	@Override
	public int getMaximumRowCount()
	{
		final int maxRowCount = getNullableIntAttribute(ATTRIBUTE_MAXIMUM_ROW_COUNT);
		// A maximum below the minimum, including 0 for an absent attribute, means unlimited: with
		// minimum 2 and no attribute, 0 < 2 gives Integer.MAX_VALUE, while "5" gives 5.
		return maxRowCount < getMinimumRowCount() ? Integer.MAX_VALUE : maxRowCount;
	}

	@Override
	public void setMaximumRowCount(final int maximumRowCount)
	{
		setAttribute(ATTRIBUTE_MAXIMUM_ROW_COUNT, String.valueOf(maximumRowCount));
	}

	@Override
	public int getMaximumColumnCount()
	{
		final int maxColCount = getNullableIntAttribute(ATTRIBUTE_MAXIMUM_COLUMN_COUNT);
		// Same rule as rows: an absent or too small maximum yields Integer.MAX_VALUE.
		return maxColCount < getMinimumColumnCount() ? Integer.MAX_VALUE : maxColCount;
	}

	@Override
	public void setMaximumColumnCount(final int maximumColumnCount)
	{
		setAttribute(ATTRIBUTE_MAXIMUM_COLUMN_COUNT, String.valueOf(maximumColumnCount));
	}

	@Override
	public StyleTemplateLink getStyleTemplate(final int row, final boolean lastRow, final int column, final boolean lastColumn)
	{
		// The first matching child wins, so the order of the child links sets their priority.
		for (final StyleTemplateLink styleTemplateLink : getChildren(StyleTemplateLink.class))
		{
			if (styleTemplateLink.matches(row, lastRow, column, lastColumn))
			{
				return styleTemplateLink;
			}
		}

		// Built once when a default template exists; if none exists and no child matches, the
		// method returns null.
		if (getDefaultStyleTemplate() != null && _defaultLink == null)
		{
			final Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(StyleTemplateLinkImpl.ATTRIBUTE_TARGET_ID, String.valueOf(getDefaultStyleTemplate().getId()));
			_defaultLink = new StyleTemplateLinkImpl(getStore(), this, attributes);
			// Setting ALL also removes any row or column number, because ALL is not CUSTOM; with
			// both regions ALL, isDeletable on this link returns true.
			_defaultLink.setColumnRegion(StyleTemplateLink.Region.ALL);
			_defaultLink.setRowRegion(StyleTemplateLink.Region.ALL);
		}

		return _defaultLink;
	}

	@Override
	public void loadExternalAttributes()
	{
		// nothing to do
	}

	@Override
	public void saveExternalAttributes(final Revision revision) throws IOException
	{
		// Writes form defaults and then the preview image for the given revision.
		_formDefaultsMaintainer.save(revision);
		_previewImageMaintainer.save(revision);
	}

	@Override
	public boolean isExportSupported()
	{
		return true;
	}

	@Override
	public Map<Long, Map<?, ?>> exportExternalAttributes() throws IOException
	{
		return new HashMap<Long, Map<?, ?>>();
	}

	@Override
	public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException
	{
		// Both maintainers write under this element's data directory prefix before the element
		// info is added to the entry's info map.
		final String directory = entry.getDataDirPrefix(this);
		_formDefaultsMaintainer.exportTo(zipOut, directory);
		_previewImageMaintainer.exportTo(zipOut, directory);
		ExportUtil.exportStoreElement(entry.getInfoMap(), this);
	}

	@Override
	public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException
	{
		// nothing to do
	}

	@Override
	public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException
	{
		final String directory = entry.getDataDirPrefix(this);
		// Mirrors exportData, reading from the same directory prefix.
		_formDefaultsMaintainer.importFrom(zipFile, directory);
		_previewImageMaintainer.importFrom(zipFile, directory);
	}

	/**
	 * This method adjusts all references to other templates according to the given id map.
	 * This is used because during import process element ids can change.
	 * 
	 * @param idMap
	 *            mapping between old ids and new ids
	 * @param infoMap
	 *            map with additional Information (like element UIDs/names)
	 */
	public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap) throws IOException
	{
		// change the id of the default style template
		try
		{
			// A missing or non-numeric attribute throws NumberFormatException here and the default
			// reference is removed.
			final long oldDefaultStyleTemplateId = Long.parseLong(getAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE));
			// Known old ids are replaced directly; otherwise the UID stored under
			// "DefaultStyleTemplateName_" plus the old id is looked up, e.g. old id 42 uses key
			// "DefaultStyleTemplateName_42".
			if (idMap.containsOldId(oldDefaultStyleTemplateId))
			{
				setAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE, String.valueOf(idMap.getNewId(oldDefaultStyleTemplateId)));
			}
			else
			{
				final String uid = infoMap.get("DefaultStyleTemplateName_" + oldDefaultStyleTemplateId);
				if (uid != null)
				{
					final StyleTemplate template = (StyleTemplate) getUserService().getTemplateStore().getStoreElement(uid,
							IDProvider.UidType.TEMPLATESTORE_STYLETEMPLATE);
					// If neither the id map nor the UID finds a template, the attribute keeps its
					// old id.
					if (template != null)
					{
						setAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE, String.valueOf(template.getId()));
					}
				}
			}
		}
		catch (NumberFormatException ignore)
		{
			// no valid id
			removeAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE);
		}
		catch (IllegalArgumentException ignore)
		{
			// NumberFormatException extends IllegalArgumentException, so it is caught first above;
			// any other IllegalArgumentException from the try block also drops the attribute.
			removeAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE);
		}

		// change ids of all children templates
		for (final StyleTemplateLinkImpl link : getChildren(StyleTemplateLinkImpl.class))
		{
			// A missing or unparsable target id reads as 0 and is then checked against the id map
			// like any other id.
			final long oldStyleTemplateId = link.getTargetTemplateId();
			if (idMap.containsOldId(oldStyleTemplateId))
			{
				// change the id of the style template link
				link.setTargetTemplateId(idMap.getNewId(link.getTargetTemplateId()));
			}
			else
			{
				// Fallback lookup by the UID stored under "StyleTemplateName_" plus the old id;
				// links whose template is not found are left unchanged.
				final String uid = infoMap.get("StyleTemplateName_" + oldStyleTemplateId);
				if (uid != null)
				{
					final StyleTemplate template = (StyleTemplate) getUserService().getTemplateStore().getStoreElement(uid,
							IDProvider.UidType.TEMPLATESTORE_STYLETEMPLATE);
					if (template != null)
					{
						// setTargetTemplate writes the new id only when it differs and then clears
						// the link's cached target.
						link.setTargetTemplate(template);
					}
				}
			}
		}
	}

	@Override
	public byte[] getPreviewImage() throws IOException
	{
		return _previewImageMaintainer.get();
	}

	@Override
	public void setPreviewImage(final byte[] imageBytes)
	{
		_previewImageMaintainer.set(imageBytes);
	}

	@Override
	public FormatTemplates getSubRootInStore(final UserService us, final boolean release)
	{
		final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
		return ts.getFormatTemplates();
	}

	@Override
	public String getTagName()
	{
		return "TABLEFORMATTEMPLATE";
	}

	@Override
	public boolean hasUid()
	{
		return true;
	}

	@Override
	public IDProvider.UidType getUidType()
	{
		return UID_TYPE;
	}

	@Override
	public String getUidAttribute()
	{
		return ATTRIBUTE_UID;
	}

	@Override
	public Set<ReferenceEntry> getReferences()
	{
		// eliminate self-reference
		final Set<ReferenceEntry> set = super.getReferences();
		// avoid concurrent modification
		ReferenceEntry self = null;
		for (final ReferenceEntry entry : set)
		{
			if (this.equals(entry.getReferencedElement()))
			{
				self = entry;
				break;
			}
		}
		set.remove(self);

		// references to the default style template and the style templates of the links
		final StyleTemplate defaultStyleTemplate = getDefaultStyleTemplate();
		// A reference is added only when the default template resolves; its id is parsed again
		// from the attribute.
		if (defaultStyleTemplate != null)
		{
			try
			{
				final long styleId = Long.parseLong(getAttribute(ATTRIBUTE_DEFAULT_STYLE_TEMPLATE));
				set.add(new IdReferenceEntry(getUserService(), styleId, IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.TEMPLATESTORE, getStore()
						.isRelease()));
			}
			catch (final NumberFormatException ignore)
			{
				// ignored
			}
		}
		// Each child link adds a reference for its target id, skipping links whose id does not
		// parse.
		for (final StyleTemplateLinkImpl styleTemplateLink : getChildren(StyleTemplateLinkImpl.class))
		{
			styleTemplateLink.addReferenceEntry(set);
		}
		return set;
	}

	@Override
	protected void clearCachedAttributes()
	{
		// The parent's caches are cleared first, then the local ones, so the next access re-reads
		// the attributes.
		super.clearCachedAttributes();
		// Both the default template cache and the cached default link are cleared here.
		_defaultStyleTemplate = null;
		_defaultLink = null;
	}

	@Override
	public String getGomSource()
	{
		checkAccess(Permission.CAN_READ);
		// Fixed form with one DOM table input named "st_table"; createDefaultXml writes its
		// default value under the same name.
		return "<CMS_MODULE>\n" +
				"\t<CMS_INPUT_DOM name=\"st_table\" rows=\"20\" table=\"yes\">\n" +
				"\t\t<FORMATS>\n" +
				"\t\t\t<TEMPLATE name=\"p\"/>\n" +
				"\t\t</FORMATS>\n" +
				"\t\t<LANGINFOS>\n" +
				"\t\t\t<LANGINFO lang=\"*\" label=\"Tabelle\"/>\n" +
				"\t\t</LANGINFOS>\n" +
				"\t\t<LINKEDITORS/>\n" +
				"\t</CMS_INPUT_DOM>\n" +
				"</CMS_MODULE>";
	}

	@Override
	public GomEditorProvider getGomProvider() throws ParsingError
	{
		checkAccess(Permission.CAN_READ);
		return getFormDefinition();
	}

	private GomEditorProvider getFormDefinition()
	{
		// The parsed module gets this template's UID before it is cached.
		if (_gomProvider == null)
		{
			final GomParser gomParser = new GomParser(getUserService());
			final GomModule gomModule = gomParser.parseModule(getGomSource());
			gomModule.setUid(getUid());
			_gomProvider = gomModule;
		}
		return _gomProvider;
	}

	@Override
	public GomEditorProvider getFormDefinition(final EnumSet<FormDefinitionProvider.Option> options) throws ParsingError, GomValidationError
	{
		checkAccess(Permission.CAN_READ);
		return getFormDefinition();
	}

	@Override
	public void setGomSource(final String guiXml) throws ParsingError
	{
		// The form definition is fixed, so both GOM setters always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Must not set GOM definition for table format templates!");
	}

	@Override
	public void setGomProvider(final GomEditorProvider gomProvider) throws ParsingError, GomValidationError
	{
		throw new UnsupportedOperationException("Must not set GOM definition for table format templates!");
	}

	private String createDefaultXml()
	{
		final StringBuilder builder = new StringBuilder();
		// One LANG block is written per project language, each holding a table styled with this
		// template's UID; e.g. minimums of 2 rows and 3 columns give two tr elements with three
		// empty td each.
		builder.append("<TEMPLATECONTENT><CMS_VALUE name=\"st_table\">");
		for (final Language language : getProject().getLanguages())
		{
			builder.append("<LANG id=\"").append(language.getAbbreviation()).append("\" set=\"1\">");
			builder.append("<DOM><p>");
			builder.append("<table style=\"").append(getUid()).append("\">");
			// getMinimumRowCount and getMinimumColumnCount are re-read from the attributes on each
			// loop test.
			for (int row = 0; row < getMinimumRowCount(); row++)
			{
				builder.append("<tr>");
				for (int col = 0; col < getMinimumColumnCount(); col++)
				{
					builder.append("<td/>");
				}
				builder.append("</tr>");
			}
			builder.append("</table></p></DOM></LANG>");
		}
		builder.append("</CMS_VALUE></TEMPLATECONTENT>");
		return builder.toString();
	}

	@Override
	public Data getDefaults() throws ParsingError
	{
		// Defaults are read through the maintainer, which uses the fallback XML from the
		// constructor.
		return _formDefaultsMaintainer.get();
	}

	@Override
	public void setDefaults(final Data defaults)
	{
		_formDefaultsMaintainer.set(defaults);
	}

	@Override
	public FormData getFormDefaults()
	{
		return _formDefaultsMaintainer.getFormData();
	}

	@Override
	public void setFormDefaults(final FormData defaults)
	{
		_formDefaultsMaintainer.setFormData(defaults);
	}

	@Override
	protected SnippetProvider createSnippetProvider(final BaseContext context)
	{
		// Snippets are built from this element's preview image.
		return new PreviewImageSnippetProvider(this, context);
	}

}
