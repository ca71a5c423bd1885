package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class for the representation of resolution details.
 */
public final class ResolutionDTO implements Serializable, de.galbevo.common.Cloneable<ResolutionDTO>, XMLSerializerHook {

    static final long serialVersionUID = 0;

    /**
     * Shared constants with zero size, matched by name only; mutating them affects every user of
     * the constants.
     */
    public static final ResolutionDTO
        ORIGINAL_RESOLUTION = new ResolutionDTO(0, 0, "ORIGINAL", ""),
        PREVIEW_RES = new ResolutionDTO(0, 0, "PREVIEW", "");

    private int m_height;

    private int m_width;

    private String m_description;

    private String m_name;

    private boolean _keepAspectRatio;

    private boolean _smartCropping;

    /**
     * Language specific names, keyed by language abbreviation.
     *
     * @serial
     */
    private Map<String, String> _names;

    /**
     * Language specific descriptions, keyed by language abbreviation.
     *
     * @serial
     */
    private Map<String, String> _descriptions;

    /**
     * A constructor for <c>ResolutionDTO</c>.
     */
    public ResolutionDTO() {
        _names = new HashMap<String, String>();
        _descriptions = new HashMap<String, String>();
    }

    /**
     * A constructor for <c>ResolutionDTO</c>.
     */
    public ResolutionDTO(final int height, final int width, final String name, final String description) {
        m_height = height;
        m_width = width;
        m_description = description;
        m_name = name;
    }

    /**
     * Getter for the image's height property.
     */
    public int getHeight() {
        return m_height;
    }

    /**
     * Getter for the image's width property.
     */
    public int getWidth() {
        return m_width;
    }

    /**
     * Setter for the image's height property.
     */
    public void setHeight(final int h) {
        m_height = h;
    }

    /**
     * Setter for the image's width property.
     */
    public void setWidth(final int w) {
        m_width = w;
    }

    /**
     * Getter for the image's description property.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Setter for the image's description property.
     */
    public void setDescription(final String description) {
        m_description = description;
    }

    /**
     * Gets language specific description of this resolution.
     */
    public String getDescription(Language language) {
        if (_descriptions == null) {
            return null;
        }
        return _descriptions.get(language.getAbbreviation());
    }

    /**
     * Sets language specific description of this resolution.
     */
    public void setDescription(Language language, String description) {
        if (_descriptions == null) {
            _descriptions = new HashMap<String, String>();
        }
        _descriptions.put(language.getAbbreviation(), description);
    }

    /**
     * Getter for the image's name property.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Setter for the image's name property.
     */
    public void setName(final String name) {
        m_name = name;
    }

    /**
     * Gets language specific name (displayname) of this resolution.
     */
    public String getName(Language language) {
        if (_names == null) {
            return null;
        }
        return _names.get(language.getAbbreviation());
    }

    /**
     * Sets language specific name (displayname) of this resolution.
     */
    public void setName(Language language, String name) {
        if (_names == null) {
            _names = new HashMap<String, String>();
        }
        _names.put(language.getAbbreviation(), name);
    }

    /**
     * @return true, if this instance represents the original resolution.
     */
    public boolean isOriginal() {
        // Compares by name only, so any resolution named ORIGINAL counts as the original whatever
        // its size.
        return this.equals(ORIGINAL_RESOLUTION);
    }

    /**
     * Get the KeepAspectRatio value.
     */
	public boolean getKeepAspectRatio()
	{
		return _keepAspectRatio;
	}

    /**
     * Set the KeepAspectRatio value.
     */
	public void setKeepAspectRatio(boolean value)
	{
		this._keepAspectRatio = value;
	}

	public boolean isSmartCropping()
	{
		return _smartCropping;
	}

	public void setSmartCropping(boolean value)
	{
		this._smartCropping = value;
	}

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the name; a null name throws here, and renaming an
        // instance held in a hash set or map breaks lookup.
        return o == this || o instanceof ResolutionDTO && m_name.equals(((ResolutionDTO) o).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return m_name + " (" + getWidth() + " * " + getHeight() + ")";
    }

    @Override
    public ResolutionDTO clone() {
        try {
            // The shallow copy shares the language maps, so they are copied to keep edits of the
            // clone from showing in the source.
            final ResolutionDTO clone = (ResolutionDTO) super.clone();

            if (_names != null) {
                clone._names = new HashMap<String, String>(_names);
            }
            if (_descriptions != null) {
                clone._descriptions = new HashMap<String, String>(_descriptions);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new UncheckedException(e);
        }
    }

    // hook method implementation

    @Override
    public void beforeSave() {

    }

    /**
     * Interning shares equal names and keys across loaded instances; name and description must not
     * be null after loading or this throws.
     */
    @Override
    public void afterLoad() {

        // intern strings
        m_name = m_name.intern();
        m_description = m_description.intern();

        if (_names != null) {
            // Rebuilt as fresh maps so only the interned keys are kept; the values are not
            // interned.
            final HashMap<String, String> names = new HashMap<String, String>(_names.size());
            for (Map.Entry<String, String> entry : _names.entrySet()) {
                names.put(entry.getKey().intern(), entry.getValue());
            }
            _names = names;
        }

        if (_descriptions != null) {
            final HashMap<String, String> descriptions = new HashMap<String, String>(_descriptions.size());
            for (Map.Entry<String, String> entry : _descriptions.entrySet()) {
                descriptions.put(entry.getKey().intern(), entry.getValue());
            }
            _descriptions = descriptions;
        }
    }
}
