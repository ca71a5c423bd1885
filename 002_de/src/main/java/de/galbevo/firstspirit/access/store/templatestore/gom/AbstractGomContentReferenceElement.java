/*
 * Keeps the choose, edit and new permission flags and the language-dependent expressions of a
 * content reference element. The allows methods treat every value except an explicit NO as
 * permission, so unset flags behave like their YES default. expressions() reads the expression
 * lang infos once into a language-to-expression map and caches it. The template reference getter
 * and setter pass straight through to the table accessors of the parent class.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractGomContentReferenceElement extends AbstractGomTableTemplateElement
{
	private static final long serialVersionUID = 0L;

	private YesNo _allowChoose;
	private YesNo _allowEdit;
	private HashMap <String, String> _expressions;
	private YesNo _allowNew;

	@GomDoc ( description = "Allow to choose existing data entries.", since = "3.0" )
	@Default ( value = "YES" )
	public YesNo getAllowChoose ()
	{
		return _allowChoose;
	}

	public void setAllowChoose ( YesNo allowChoose )
	{
		_allowChoose = allowChoose;
	}

	/**
	 * @return Allow to create new data entries.
	 * @since 3.0
	 */
	@GomDoc ( description = "Allow to create new data entries." , since = "3.0" )
	@Default (value = "YES" )
	public YesNo getAllowNew ()
	{
		return _allowNew;
	}

	public void setAllowNew ( YesNo allowNew )
	{
		_allowNew = allowNew;
	}

	/**
	 * @return Allow to edit data entries.
	 * @since 3.0
	 */
	@GomDoc ( description = "Allow to edit data entries." , since = "3.0" )
	@Default (value = "YES" )
	public YesNo getAllowEdit ()
	{
		return _allowEdit;
	}

	public void setAllowEdit ( YesNo allowEdit )
	{
		_allowEdit = allowEdit;
	}

	@Override
	@InheritAnnotations
	@Mandatory
	public GomExpressionLangInfos getLangInfos ()
	{
		// Fills the language info field shared with the parent form element with an expression
		// list rather than the parent's default list, which the cast below depends on.
		if ( _languageInfos == null )
			_languageInfos = new GomExpressionLangInfos ();
		return ( GomExpressionLangInfos ) _languageInfos;
	}

	public boolean allowsNew ()
	{
		// A null flag counts as allowed, which matches the declared YES default.
		return ( getAllowNew () != YesNo.NO );
	}

	public boolean allowsChoosing ()
	{
		return ( getAllowChoose () != YesNo.NO );
	}

	public boolean allowsEdit ()
	{
		return ( getAllowEdit () != YesNo.NO );
	}

	public Map <String, String> expressions ()
	{
		// The map is built on the first call only and never rebuilt here, so lang infos added or
		// changed later are not reflected; if two infos have the same language, the later one
		// wins.
		if ( _expressions == null )
		{
			final GomExpressionLangInfos langInfos = getLangInfos ();
			_expressions = new HashMap <> ();
			for ( int index = 0 ; index < langInfos.size () ; ++index )
			{
				final GomExpressionLangInfo info = langInfos.get ( index );
				_expressions.put ( info.getLang ().toString (), info.getExpression () );
			}
		}

		return _expressions;
	}

	/**
	 * @return Reference to the table template.
	 * @since 3.0
	 */
	@GomDoc ( description = "Reference to the table template." , since = "3.0" )
	@Deprecated
	public TableTemplateReference getTemplateRef ()
	{
		return getTable ();
	}

	public void setTemplateRef ( TableTemplateReference templateRef )
	{
		setTable ( templateRef );
	}

}
