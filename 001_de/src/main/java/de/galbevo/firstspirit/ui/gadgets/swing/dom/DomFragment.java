package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.common.xml.XmlUtilities;

import jalnevia.DOMTransferable;

import org.w3c.dom.Element;

/**
 * The transfer type used for DomFragments.
 *
 */

public class DomFragment extends DOMTransferable {

    /**
     * Tag marking a DOM fragment.
     */
	public static final String DOM_FRAGMENT_TAG = "<fragment>";

	private final Element _fragment;
	private final String _fragmentString;
	
	/**
	 * Creates a transferable for the given DOM fragment
	 * @param fragment the element which represents the DOM fragment
	 * @param fragmentString a string description of the DOM fragment
	 */
	public DomFragment(Element fragment, String fragmentString) {
		super(fragment, fragmentString);

		_fragment = fragment;
		_fragmentString = fragmentString;
	}
	
	/**
	 * Returns the DOM fragment 
	 * @return the element (DomFragment)
	 */
	public Element getFragment() {
		return _fragment;
	}
	
	/**
	 * Returns the string description of the DOM fragment
	 * @return the fragment string
	 */
	public String getFragmentString() {
		return _fragmentString;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DomFragment)) return false;

        DomFragment that = (DomFragment) o;

        // Two fragments are equal only if both the description strings and the text content of
        // their elements match; markup differences that leave the text unchanged are ignored.
        if (_fragmentString != null ? !_fragmentString.equals(that._fragmentString) : that._fragmentString != null)
            return false;
        if (!NullSafe.equal(_fragment.getTextContent(), that._fragment.getTextContent())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the description string, which equals() also compares, so equal fragments
        // always share a hash code.
        return _fragmentString != null ? _fragmentString.hashCode() : 0;
    }
    
    @Override
    public String toString() {
    	// In dev mode the full XML of the element is shown; otherwise only the description string
    	// is shown, which may be null.
    	if (SystemSettings.isDevMode()) {
    		return XmlUtilities.getXML(_fragment);
    	} else {
    		return _fragmentString;
    	}
    }
}
