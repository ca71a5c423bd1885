package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.EditorDefinition;

import org.w3c.dom.Element;

/**
 * Implementation class for the EditorDefinition interface.
 * 
 */
public class EditorDefinitionImpl implements EditorDefinition
{

	private final String _name;
	private final int _entityConversion;
	private final Element _element;
	
	/**
	 * Create a new EditorDefinition by the editor XML Element.
	 * @param element The editor XML Element
	 */
	public EditorDefinitionImpl(final Element element)
	{
		_name = element.getAttribute("name");
		_entityConversion = getEntityConversion(element);
		_element = element;
	}
	
	private int getEntityConversion(Element element)
	{
		try {
			// A missing or non-numeric convertentities attribute both give 0.
			if (!element.hasAttribute("convertentities")) {
				return 0;
			}
			return Integer.parseInt(element.getAttribute("convertentities"));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() 
	{
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getEntityConversion() 
	{		
		return _entityConversion;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element getElement() 
	{
		return _element;
	}

}
