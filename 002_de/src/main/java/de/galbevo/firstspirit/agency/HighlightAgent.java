package de.galbevo.firstspirit.agency;

/**
 * Service to automate highlighting.
 */
public interface HighlightAgent
{

	/**
	 * The Type definition for this agent.
	 */
	public static final SpecialistType<HighlightAgent> TYPE = new SpecialistType<HighlightAgent>()
	{
	};

    /**
     * <p>function highlights given words separated by spaces</p> */
    public void highlightWords(String searchWords);
    
    /**
     * <p>function highlights the exact match of given words</p> */
    public void highlightExactMatch(String searchWords);
    
    /**
     * <p>function highlights the current pattern</p>
     * @param searchWords a string which defines the pattern to highlight 
     * */
    public void highlightPattern(String searchWords);
    
	/**
	 * <p>function removes selection</p>
	 * */
	public void reset();
}
