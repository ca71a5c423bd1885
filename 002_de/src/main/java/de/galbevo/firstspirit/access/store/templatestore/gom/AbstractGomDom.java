/*
 * Configures a DOM rich-text form element: toolbar buttons, size, format templates, link editors,
 * list configuration and import options. Boolean queries turn the YesNo fields into flags, some
 * counting null as enabled and others needing an explicit YES. No-break and entity conversion are
 * fixed at NO and NONE whatever the inherited setters store. validate() runs the parent checks,
 * then requires every referenced format template to exist in the template store, then checks the
 * link editor names. The list configuration properties object is derived from the two list config
 * strings and cached.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.client.access.editor.ListConfigProperties;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AbstractGomDom extends AbstractGomFormElement
		implements GomLinkEditorProvider, GomFormatProvider, ImportEnabling
{
	private static final long serialVersionUID = 0L;

	private PositiveInteger _rows;
	private YesNo _bold;
	private YesNo _italic;
	private YesNo _list;
	private YesNo _import;
	private YesNo _develop;
	private YesNo _enableImport;
	private PositiveInteger _width;
	private GomLinkEditorList _linkEditors;
	private GomFormatReferenceList _formats;
	private GomEmbeddedWordImport _wordImport;
	private String _listConfig;
	private String _listDefaultConfig;
	private String _importRuleset;
	/**
	 * Transient, so it is null again after deserialization and getListConfigProperties() rebuilds
	 * it; the list config setters do not clear it, so values set after the first build are not
	 * picked up.
	 */
	private transient ListConfigProperties _listConfigProperties;

	/**
	 * @return Enable button for setting bold text.
	 * @since 2.0
	 */
	@GomDoc ( description = "Enable button for setting bold text." , since = "2.0" )
	@Default (value = "YES" )
	public YesNo getBold ()
	{
		return _bold;
	}

	public void setBold ( YesNo bold )
	{
		_bold = bold;
	}

	/**
	 * @return Enable button for importing from MS Word (R).
	 * @since 2.1
	 */
	@GomDoc ( description = "Enable button for importing from MS Word (R)." , since = "2.1" )
	@Deprecated
	public YesNo getImport ()
	{
		return _import;
	}

	@Deprecated
	public void setImport ( YesNo imp )
	{
		_import = imp;
	}

	/**
	 * @return Enable button for importing CF_HTML content.
	 * @since 4.2
	 */
	@GomDoc ( description = "Enable button for importing CF_HTML content." , since = "4.2" )
	@Default (value = "NO" )
	public YesNo getEnableImport ()
	{
		return _enableImport;
	}

	public void setEnableImport ( YesNo enableImport )
	{
		_enableImport = enableImport;
	}

	/**
	 * @return List of the available {@code CF_HTML} to DOM import rule sets.
	 * an empty definition gets all in the module available rule sets.
	 * @since 4.2
	 */
	@GomDoc (
			description ="List of the available CF_HTML to DOM import rule sets. " +
					"an empty definition gets all in the module available rule sets." , since = "4.2" )
	public String getImportRuleset ()
	{
		return _importRuleset;
	}

	public void setImportRuleset ( String importRuleset )
	{
		_importRuleset = importRuleset;
	}

	/**
	 * @return Enable debug mode using Java-Console for output.
	 * @since 2.1
	 */
	@GomDoc ( description = "Enable debug mode using Java-Console for output." , since = "2.1" )
	@Default (value = "NO" )
	public YesNo getDevelop ()
	{
		return _develop;
	}

	public void setDevelop ( YesNo develop )
	{
		_develop = develop;
	}

	/**
	 * @return Enable button for setting italic text.
	 * @since 2.0
	 */
	@GomDoc ( description = "Enable button for setting italic text." , since = "2.0" )
	@Default (value = "YES" )
	public YesNo getItalic ()
	{
		return _italic;
	}

	public void setItalic ( YesNo italic )
	{
		_italic = italic;
	}

	/**
	 * @return Enable button for creating lists.
	 * @since 2.3
	 */
	@GomDoc ( description = "Enable button for creating lists." , since = "2.3" )
	@Default (value = "YES" )
	public YesNo getList ()
	{
		return _list;

	}

	public void setList ( YesNo list )
	{
		_list = list;
	}

	/**
	 * @return Height of the form input field in number of rows.
	 * @since 2.0
	 */
	@GomDoc ( description = "Height of the form input field in number of rows." , since = "2.0" )
	@Default (value = "4" )
	public PositiveInteger getRows ()
	{
		return _rows;
	}

	public void setRows ( PositiveInteger rows )
	{
		_rows = rows;
	}

	/**
	 * @return Width of the form field area in pixels.
	 * @since 2.0
	 */
	@GomDoc ( description = "Width of the form field area in pixels." , since = "2.0" )
	public PositiveInteger getWidth ()
	{
		return _width;
	}

	public void setWidth ( PositiveInteger width )
	{
		_width = width;
	}

	/**
	 * @return Embedded word import definition.
	 * @since 4.0
	 */
	@GomDoc ( description = "Embedded word import definition." , since = "4.0" )
	@Deprecated
	public GomEmbeddedWordImport getWordImport ()
	{
		return _wordImport;
	}

	@Deprecated
	public void setWordImport ( GomEmbeddedWordImport wordImport )
	{
		_wordImport = wordImport;
	}

	@Override
	@GomDoc ( description = "List of applicable format templates." , since = "4.0" )
	public GomFormatReferenceList getFormats ()
	{
		// Created on first access so callers never get null; this also means hasFormats() becomes
		// true as soon as getFormats(), formats() or validate() has run.
		if ( _formats == null )
			_formats = new GomFormatReferenceList ();
		return _formats;
	}

	public boolean hasFormats ()
	{
		// Reads the field rather than the getter so that asking does not create an empty list.
		return _formats != null;
	}

	@Override
	@GomDoc ( description = "List of valid link editors." , since = "4.0" )
	public GomLinkEditorList getLinkEditors ()
	{
		// Created lazily like the format list; hasLinkEditors() turns true once this runs,
		// including through linkEditors() or validate().
		if ( _linkEditors == null )
			_linkEditors = new GomLinkEditorList ();
		return _linkEditors;
	}

	public boolean hasLinkEditors ()
	{
		return _linkEditors != null;
	}

	@GomDoc ( description = "List configuration dialog definition." , since = "2.3" )
	public String getListConfig ()
	{
		return _listConfig;
	}

	public void setListConfig ( String linkConfig )
	{
		_listConfig = linkConfig;
	}

	@GomDoc ( description = "List variable definitions." , since = "2.3" )
	public String getListDefaultConfig ()
	{
		return _listDefaultConfig;
	}

	public void setListDefaultConfig ( String linkDefaultConfig )
	{
		_listDefaultConfig = linkDefaultConfig;
	}

	/**
	 * Always NO for this element, so breaks() is true whatever setNoBreak stored.
	 */
	@Override
	public YesNo getNoBreak ()
	{
		return YesNo.NO;
	}

	/**
	 * Always NONE for this element, so convertEntities() ignores any stored value.
	 */
	@Override
	public ConvertEntity getConvertEntities ()
	{
		return ConvertEntity.NONE;
	}

	public boolean showsBold ()
	{
		// Null counts as shown, which matches the YES default of the bold, italic and list
		// buttons.
		return getBold () != YesNo.NO;
	}

	public boolean showsItalic ()
	{
		return getItalic () != YesNo.NO;
	}

	public boolean showsList ()
	{
		return getList () != YesNo.NO;
	}

	@Deprecated
	public boolean showsImport ()
	{
		// Unlike the toolbar flags above, import and develop mode are shown only on an explicit
		// YES, so null means off.
		return ( getImport () == YesNo.YES );
	}

	public boolean showsEnableImport ()
	{
		return this.isImportEnabled();
	}

	@Override
	public boolean isImportEnabled ()
	{
		return ( getEnableImport () == YesNo.YES );
	}

	public boolean showsDevelop ()
	{
		return ( getDevelop () == YesNo.YES );
	}

	public int rows ()
	{
		// An unset row count falls back to the documented default of 4.
		if ( getRows () == null )
			return 4;

		return getRows ().intValue ();
	}

	public int width ()
	{
		// An unset width is returned as -1 and must be handled as a marker by callers rather than
		// used as a size.
		if ( getWidth () == null )
			return -1;

		return getWidth ().intValue ();
	}

	@Override
	public List <String> formats ()
	{
		// The tags keep the order of the format list, and duplicate names stay in.
		final List <String> formatTags = new LinkedList <> ();
		for ( GomNamedEntry entry : getFormats () )
			formatTags.add ( entry.getName () );
		return formatTags;
	}

	@Override
	public Set <String> linkEditors ()
	{
		return getLinkEditors ().asNameSet ();
	}

	/**
	 * This method shall internally cache the values defined by
	 * {@link #getListConfig()} and {@link #getListDefaultConfig()} such that these values
	 * must not be computed each time.
	 * @return list configuration properties derived from {@link #getListConfig()} and
	 * {@link #getListDefaultConfig()}
	 */
	public ListConfigProperties getListConfigProperties ()
	{
		// Built from both config strings on the first call and reused after that.
		if ( _listConfigProperties == null )
			_listConfigProperties = new ListConfigProperties ( getListConfig (), getListDefaultConfig () );
		return _listConfigProperties;
	}

	@Override
	public void validate ( final GomCheckable.Context context ) throws GomValidationError
	{
		// Parent checks come first, so their errors are reported before any format or link editor
		// error.
		super.validate ( context );
		final FormatTemplates formatTemplates = context.getUserService ().getTemplateStore ().getFormatTemplates ();
		for ( String name : formats () )
		{
			// Stops at the first missing template, so only one missing name is reported per run.
			if ( formatTemplates.getFormatTemplate ( name ) == null )
			{
				// The regex finds the name attribute with either quote type; Pattern.quote makes
				// the name literal, so "a.b" matches name="a.b" but not name="axb".
				String detail = "\\bname *= *[\"\'](" + Pattern.quote ( name ) + ")[\"\']";
				final GomValidationError error = new GomValidationError (
						"FormatTemplate \'" + name + "\' not found", this, detail );
				error.setErrorCode ( "fs-resource.fs.access.store.templatestore.FormatTemplateNotFound" );
				error.putContext ( "uid", name );
				throw error;
			}
		}

		final Set <String> templateUids = linkEditors ();
		// An empty link editor name is accepted only when it is the only entry, and in that case
		// the templates are not checked by Links at all; for example {"", "x"} fails here.
		if ( templateUids.contains ( "" ) )
		{
			if ( templateUids.size () > 1 )
			{
				String detail = "\\bname *= *[\"\'][\"\']";
				// The error's detail pattern finds an empty name attribute with either quote type.
				final GomValidationError error =
						new GomValidationError ( "A form element may not define an empty and non-empty link editors at the same time.", this, "\\bname *= *[\"\'][\"\']" );
				error.setErrorCode ( "fs-resource.fs.access.store.templatestore.EmptyAndNonEmptyLinkEditorsDefined" );
				throw error;
			}
		}
		else
			Links.validateTemplates ( context, templateUids, this );
	}

}
