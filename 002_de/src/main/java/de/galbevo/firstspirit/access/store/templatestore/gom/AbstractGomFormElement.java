/*
 * Base for form elements: it keeps the name, the language infos and the layout, empty, hidden,
 * preset and search relevancy settings. Each YesNo getter has a plain query method that applies a
 * default when the value is null. verify() requires a name and a fallback label for language "*";
 * label() and description() resolve a language through the lang infos, with label() falling back
 * to the name. setLabelAndDescription() creates a missing lang info from the list's tag-to-class
 * mappings before writing to it.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

import java.util.Map;
import java.util.Set;

public abstract class AbstractGomFormElement extends AbstractGomElement
		implements GomFormElement, GomCheckable, LineBreakable, GomSearchRelevancy
{
	private static final long serialVersionUID = 1L;
	/**
	 * Fallback returned by preset() when no preset is set.
	 */
	private static final Preset PRESET_DEFAULT = Preset.valueOf ( "Default" );

	private Designator _name;
	@HideJavaDoc
	protected DefaultGomLangInfos _languageInfos;
	private YesNo _hFill;
	private YesNo _useLanguages;
	private ConvertEntity _convertEntities;
	private YesNo _noBreak;
	private EditorValue <?> _defaultEditorValue;
	private YesNo _allowEmpty;
	private YesNo _hidden;
	private Preset _preset;
	private Relevancy _relevancy;

	@Override
	@InheritAnnotations
	@Mandatory
	public Designator getName ()
	{
		return _name;
	}

	@Override
	public void setName ( Designator name )
	{
		this._name = name;
	}

	/**
	 * @return Convert unicode characters to HTML notation.
	 * @since 2.0
	 */
	@GomDoc ( description = "Convert unicode characters to HTML notation." , since = "2.0" )
	@Default (value = "NONE" )
	public ConvertEntity getConvertEntities ()
	{
		return _convertEntities;
	}

	public void setConvertEntities ( ConvertEntity convertEntities )
	{
		_convertEntities = convertEntities;
	}

	/**
	 * @return Adopt form element area to user interface.
	 * @since 2.0
	 */
	@GomDoc ( description = "Adopt form element area to user interface." , since = "2.0" )
	@Default (value = "NO" )
	public YesNo getHFill ()
	{
		return _hFill;
	}

	public void setHFill ( YesNo fill )
	{
		_hFill = fill;
	}

	/**
	 * @return Allow seperate values for different languages.
	 * @since 2.0
	 */
	@GomDoc ( description = "Allow seperate values for different languages." , since = "2.0" )
	@Default (value = "YES" )
	public YesNo getUseLanguages ()
	{
		return _useLanguages;
	}

	public void setUseLanguages ( YesNo useLanguages )
	{
		_useLanguages = useLanguages;
	}

	/**
	 * @return Suppress line break after form element area.
	 * @since 2.0
	 */
	@GomDoc ( description = "Suppress line break after form element area." , since = "2.0" )
	@Default (value = "NO" )
	public YesNo getNoBreak ()
	{
		return _noBreak;
	}

	public void setNoBreak ( YesNo noBreak )
	{
		_noBreak = noBreak;
	}

	@Override
	@GomDoc ( description = "Allow empty input." , since = "3.0" )
	@Default (value = "YES" )
	public YesNo getAllowEmpty ()
	{
		return _allowEmpty;
	}

	@Override
	public void setAllowEmpty ( YesNo allowEmpty )
	{
		_allowEmpty = allowEmpty;
	}

	@Override
	@GomDoc ( description = "Hide editor from editing." , since = "4.0.44" )
	@Default (value = "NO" )
	public YesNo getHidden ()
	{
		return _hidden;
	}

	@Override
	public void setHidden ( final YesNo hidden )
	{
		_hidden = hidden;
	}

	/**
	 * @return Define the preset mode to be used.
	 * @since 4.0
	 */
	@Override
	@GomDoc ( description = "Define the preset mode to be used." , since = "4.0" )
	@Default (value = "DEFAULT" )
	public Preset getPreset ()
	{
		return _preset;
	}

	@Override
	public void setPreset ( Preset preset )
	{
		_preset = preset;
	}

	/**
	 * @return Language-dependent information. Must at least provide a fallback label!
	 * @since 4.0
	 */
	@Override
	@GomDoc ( description = "Language-dependent information. Must at least provide a fallback label!" , since = "4.0" )
	@Mandatory
	public DefaultGomLangInfos getLangInfos ()
	{
		// Created on first access with the LANGINFOS tag, so the getter never returns null.
		if ( _languageInfos == null )
		{
			_languageInfos = new DefaultGomLangInfos ();
			_languageInfos.setGomElementTag ( "LANGINFOS" );
		}
		return _languageInfos;
	}

	@Override
	@GomDoc ( description = "Defines the relevancy for indexing this GOM element's value." ,
			since = "5.2.305" )
	@Default ( value = "DEFAULT" )
	public Relevancy getSearchRelevancy ()
	{
		return _relevancy;
	}

	@Override
	public void setSearchRelevancy ( final Relevancy relevancy )
	{
		_relevancy = relevancy;
	}

	@Override
	public void verify () throws IllegalStateException
	{
		// The name check runs first, then the fallback lang info must exist and carry a label.
		if ( getName () == null )
			throw new IllegalStateException ( "The name must be set." );
		final GomLangInfo langInfo = getLangInfos ().get ( "*" );
		if ( langInfo == null || langInfo.getLabel () == null )
			throw new IllegalStateException ( "Must provide at least the fallback label (lang=\'*\')!" );
	}

	@Override
	public void validate ( final Context context ) throws GomValidationError
	{}

	@Override
	protected AbstractGomFormElement clone ()
	{
		try
		{
			// super.clone() copies the fields shallowly; only the lang infos get their own copy,
			// so edits to the clone's labels do not reach the original, while fields such as the
			// default value stay shared.
			final AbstractGomFormElement clone = ( AbstractGomFormElement ) super.clone ();
			if ( _languageInfos != null )
				clone._languageInfos = ( DefaultGomLangInfos ) _languageInfos.clone ();
			return clone;
		}
		catch ( CloneNotSupportedException e )
		{
			// A clone failure is logged and then rethrown unchecked, so callers do not have to
			// declare it.
			Logging.logError ( getClass () + " - " + e.getMessage (), e, AbstractGomFormElement.class );
			throw new UncheckedException ( e );
		}
	}

	/*
		GomFormElement
	 */

	@Override
	public EditorValue <?> getDefaultValue ()
	{
		return _defaultEditorValue;
	}

	@Override
	public void setDefaultValue ( EditorValue <?> value )
	{
		_defaultEditorValue = value;
	}

	@Override
	public String name ()
	{
		final Designator name = getName ();
		// An unset name becomes an empty string rather than null.
		return ( name != null ) ? name.toString () : "";
	}

	@Override
	public ConvertEntity convertEntities ()
	{
		return ( getConvertEntities () == null ) ? ConvertEntity.NONE :
				getConvertEntities ();
	}

	@Override
	public boolean fillsHorizontally ()
	{
		// Horizontal fill needs an explicit YES; an unset value means no fill.
		return ( getHFill () == YesNo.YES );
	}

	@Override
	public boolean usesLanguages ()
	{
		return ( getUseLanguages () != YesNo.NO );
	}

	@Override
	public boolean breaks ()
	{
		// Breaks unless no-break is explicitly YES, so null gives a break.
		return ( getNoBreak () != YesNo.YES );
	}

	@Override
	public boolean allowsEmpty ()
	{
		// Empty input is allowed unless explicitly NO, matching the YES default.
		return ( getAllowEmpty () != YesNo.NO );
	}

	@Override
	public boolean isHidden ()
	{
		// Reads the field, not getHidden(), so an override of the getter does not change this
		// answer.
		return _hidden == YesNo.YES;
	}

	@Override
	public Preset preset ()
	{
		Preset preset = getPreset ();
		if ( preset == null )
			preset = PRESET_DEFAULT;

		return preset;
	}

	@Override
	public String label ( String lang )
	{
		// With no lang info resolved for the language, the element name becomes the label, while
		// description() below gives null.
		final GomLangInfo resolve = getLangInfos ().resolve ( lang );
		return ( resolve == null ) ? name () : resolve.getLabel ();
	}

	@Override
	public String description ( String lang )
	{
		final GomLangInfo resolve = getLangInfos ().resolve ( lang );
		return ( resolve == null ) ? null : resolve.getDescription ();
	}

	public final void setLabelAndDescription ( final String lang, final String label, final String description )
	{
		// When no info exists for the language, the mappings are walked in map iteration order and
		// the first class that is a GomLangInfo is created, given the language and tag, and added;
		// any failure, such as a failed instantiation or an invalid language, is swallowed and the
		// next mapping tried, and if none works nothing is written.
		GomLangInfo lanInfo = getLangInfos ().get ( lang );
		if ( lanInfo == null )
		{
			final GomLangInfos langInfos = getLangInfos ();
			final Map <String, Class <? extends GomElement>> guiElementMappings =
					langInfos.getGomElementMappings ();
			final Set <Map.Entry <String, Class <? extends GomElement>>> mappings =
					guiElementMappings.entrySet ();
			for ( Map.Entry <String, Class <? extends GomElement>> entry : mappings )
			{
				try
				{
					final Class <? extends GomElement> clazz = entry.getValue ();
					if ( GomLangInfo.class.isAssignableFrom ( clazz ) )
					{
						lanInfo = ( GomLangInfo ) clazz.newInstance ();
						lanInfo.setLang ( LanguageAbbreviation.valueOf ( lang ) );
						lanInfo.setGomElementTag ( entry.getKey () );
						langInfos.add ( lanInfo );
						break;
					}
				}
				catch ( Throwable ignore ) {}
			}
		}

		// is lang info available?
		if ( lanInfo != null )
		{
			// A null label or description leaves the existing value unchanged.
			if ( label != null )
				lanInfo.setLabel ( label );
			if ( description != null )
				lanInfo.setDescription ( description );
		}
	}

	/**
	 * @return Set a language independent label for the form element.
	 * @since 2.0
	 */
	@GomDoc ( description = "Set a language independent label for the form element." , since = "2.0" )
	@Deprecated
	public String getLabel ()
	{
		// Always null, since the label is no longer stored here; setLabel() writes it to the "*"
		// fallback lang info.
		return null;
	}

	@Deprecated
	public void setLabel ( String label )
	{
		setLabelAndDescription ( "*", label, null );
	}

}
