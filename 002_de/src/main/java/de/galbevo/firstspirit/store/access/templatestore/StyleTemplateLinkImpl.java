package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.store.access.BasicStoreElement;

import java.util.Collection;
import java.util.Map;

/**
 * Implementation of the {@link StyleTemplateLink} interface.
 */
public class StyleTemplateLinkImpl extends BasicStoreElement implements StyleTemplateLink
{
	/** XML tag name of a style template link */
	public static final String TAG_NAME = "STYLETEMPLATELINK";

	/** XML attribute for the target style template id */
	public static final String ATTRIBUTE_TARGET_ID = "target";

	/** XML attribute for the row region */
	public static final String ATTRIBUTE_ROW_REGION = "rowRegion";

	/** XML attribute for the row number */
	public static final String ATTRIBUTE_ROW = "row";

	/** XML attribute for the column region */
	public static final String ATTRIBUTE_COLUMN_REGION = "columnRegion";

	/** XML attribute for the column number */
	public static final String ATTRIBUTE_COLUMN = "column";

	/** XML attribute to determine if the style template is editable */
	public static final String ATTRIBUTE_EDITABLE = "editable";

	/** XML attribute to determine if the style template is deletable */
	public static final String ATTRIBUTE_DELETABLE = "deletable";

	private StyleTemplate _styleTemplate;

	/**
	 * Creates a new style template link.
	 * 
	 * @param store
	 *            the store
	 * @param parent
	 *            parent element
	 * @param attributes
	 *            initial attributes
	 */
	StyleTemplateLinkImpl(final Store store, final StoreElement parent, final Map<String, String> attributes)
	{
		super(store, parent, attributes);
	}

	@Override
	public String getTagName()
	{
		return TAG_NAME;
	}

	/**
	 * The target style template is loaded once and then cached.
	 */
	@Override
	public StyleTemplate getTargetTemplate()
	{
		// get the referenced style template on demand
		if (_styleTemplate == null)
		{
			try
			{
				// A missing or non-numeric target attribute leaves the cache null, so every later
				// call retries the parse and returns null until a valid id is set.
				final long targetId = Long.parseLong(getAttribute(ATTRIBUTE_TARGET_ID));
				_styleTemplate = ((TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease())).getFormatTemplates().getStyleTemplate(
						targetId);
			}
			catch (NumberFormatException e)
			{
				// ignored
			}
		}

		return _styleTemplate;
	}

	/**
	 * direct access to the enclosed style template's id without loading it
	 *
	 * @return the id of the enclosed style template
	 */
	public long getTargetTemplateId()
	{
		try
		{
			// Missing or non-numeric target yields 0, which callers cannot tell apart from a real
			// id of 0.
			return Long.parseLong(getAttribute(ATTRIBUTE_TARGET_ID));
		}
		catch (NumberFormatException ignore)
		{
			return 0;
		}
	}

	void addReferenceEntry(final Collection<ReferenceEntry> references)
	{
		try
		{
			final long targetId = Long.parseLong(getAttribute(ATTRIBUTE_TARGET_ID));
			// The reference is recorded by id only, without loading the target, and carries this
			// store's release flag.
			references.add(new IdReferenceEntry(getUserService(), targetId, IdRefDTO.IdType.STORE_ELEMENT_ID,
					Store.Type.TEMPLATESTORE, getStore().isRelease()));
		}
		catch (NumberFormatException ignore)
		{
			// ignored
		}
	}

	@Override
	public void setTargetTemplate(final StyleTemplate styleTemplate)
	{
		long oldID = 0;
		try
		{
			oldID = Long.parseLong(getAttribute(ATTRIBUTE_TARGET_ID));
		}
		catch (NumberFormatException ignore)
		{
			// ignored
		}

		// An unparsable stored id counts as 0, so setting a template with id 0 over an invalid
		// attribute writes nothing and keeps the invalid value.
		if (styleTemplate.getId() != oldID)
		{
			setAttribute(ATTRIBUTE_TARGET_ID, String.valueOf(styleTemplate.getId()));
			// The cache is dropped only when the id changes; setting the same id keeps the already
			// loaded template.
			_styleTemplate = null;
		}
	}

	/**
	 * direct access to the enclosed style template's id without loading it
	 *
	 * @param styleTemplateId the id of the new enclosed style template
	 */
	public void setTargetTemplateId(final long styleTemplateId)
	{
		long oldID = 0;
		try
		{
			oldID = Long.parseLong(getAttribute(ATTRIBUTE_TARGET_ID));
		}
		catch (NumberFormatException ignore)
		{
			// ignored
		}

		if (styleTemplateId != oldID)
		{
			setAttribute(ATTRIBUTE_TARGET_ID, String.valueOf(styleTemplateId));
			_styleTemplate = null;
		}
	}

	/**
	 * The default region - even if not given explicitly - is the 'ALL' region.
	 * @return the current default region - which is usually 'ALL'.
	 */
	private Region getDefaultRegion()
	{
		return Region.ALL;
	}

	@Override
	public Region getRowRegion()
	{
		// rows without region attribute are treated as ALL
		final String region = getAttribute(ATTRIBUTE_ROW_REGION);
		if (region != null)
		{
			return Region.forName(region);
		}
		return getDefaultRegion();
	}

	@Override
	public void setRowRegion(final Region region)
	{
		setAttribute(ATTRIBUTE_ROW_REGION, region.getName());

		// Only CUSTOM uses an explicit row number; any other region removes it so getRow falls
		// back to -1.
		if (!region.equals(Region.CUSTOM))
		{
			removeAttribute(ATTRIBUTE_ROW);
		}
	}

	@Override
	public int getRow()
	{
		final String row = getAttribute(ATTRIBUTE_ROW);

		if (row != null && row.length() > 0)
		{
			// A non-numeric row attribute throws NumberFormatException here, unlike the target id
			// parsing, which is caught.
			return Integer.parseInt(row);
		}
		// -1 means no explicit row; the value is passed to Region.matches unchanged.
		return -1;
	}

	@Override
	public void setRow(final int rowNumber)
	{
		setAttribute(ATTRIBUTE_ROW, String.valueOf(rowNumber));
		// Setting a row number also switches the region to CUSTOM, so the number is used when
		// matching.
		setAttribute(ATTRIBUTE_ROW_REGION, Region.CUSTOM.getName());
	}

	@Override
	public Region getColumnRegion()
	{
		// columns without region attribute are treated as ALL
		final String region = getAttribute(ATTRIBUTE_COLUMN_REGION);
		if (region != null)
		{
			return Region.forName(region);
		}
		return getDefaultRegion();
	}

	@Override
	public void setColumnRegion(final Region region)
	{
		setAttribute(ATTRIBUTE_COLUMN_REGION, region.getName());

		if (!region.equals(Region.CUSTOM))
		{
			removeAttribute(ATTRIBUTE_COLUMN);
		}
	}

	@Override
	public int getColumn()
	{
		final String col = getAttribute(ATTRIBUTE_COLUMN);

		if (col != null && col.length() > 0)
		{
			return Integer.parseInt(col);
		}
		return -1;
	}

	@Override
	public void setColumn(final int columnNumber)
	{
		setAttribute(ATTRIBUTE_COLUMN, String.valueOf(columnNumber));
		// Setting a column number also switches the column region to CUSTOM, so the number is used
		// when matching.
		setAttribute(ATTRIBUTE_COLUMN_REGION, Region.CUSTOM.getName());
	}

	@Override
	public boolean isEditable()
	{
		// Only a case-insensitive "true" is editable; a missing attribute defaults to "true",
		// while any other text, including "1", is false.
		final boolean result = Boolean.valueOf(getAttribute(ATTRIBUTE_EDITABLE, "true"));
		return result;
	}

	@Override
	public void setEditable(final boolean value)
	{
		setAttribute(ATTRIBUTE_EDITABLE, String.valueOf(value));
	}

	/**
	 * returns false only if explicitly supressed, except for the default rules
	 */
	@Override
	public boolean isDeletable()
	{
		// a link covering all rows and all columns is always deletable
		final Region rowRegion = getRowRegion();
		final Region colRegion = getColumnRegion();
		// The ALL/ALL check comes first, so such a link is deletable even if the attribute says
		// "0".
		if (rowRegion.equals(Region.ALL) && colRegion.equals(Region.ALL))
		{
			return true;
		}
		else
		{
			final String result = getAttribute(ATTRIBUTE_DELETABLE, "1");
			// Both "1" and "true" mean deletable; a missing attribute defaults to "1".
			return "1".equals(result) || "true".equals(result);
		}
	}

	@Override
	public void setDeletable(final boolean value)
	{
		if (value)
		{
			// Deletable is the default, so the attribute is removed instead of being stored as
			// "1".
			removeAttribute(ATTRIBUTE_DELETABLE);
		}
		else
		{
			setAttribute(ATTRIBUTE_DELETABLE, "0");
		}
	}

	@Override
	public boolean matches(final int rowNumber, final boolean lastRow, final int columnNumber, final boolean lastColumn)
	{
		// The row and column conditions must both match; each region decides how the stored number
		// and the last flag apply.
		return getRowRegion().matches(getRow(), rowNumber, lastRow) && getColumnRegion().matches(getColumn(), columnNumber, lastColumn);
	}
}
