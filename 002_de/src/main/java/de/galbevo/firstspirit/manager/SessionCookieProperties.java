package de.galbevo.firstspirit.manager;

import java.io.Serializable;
import java.util.Optional;

/**
 * Purpose : specify session cookie properties.
 */
public class SessionCookieProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String _name;
    private final String _sameSite;

    /**
     *
     * @param name the name of the session cookie
     * @param sameSite the SameSite-directive that will be added to the session cookie.
     *
     * Valid values are: "Lax", "Strict", "None". If sameSite is null, no SameSite-directive will be added
     */
    public SessionCookieProperties(final String name, final String sameSite)
    {
        // Values are stored as given and are not checked here, so a sameSite outside "Lax",
        // "Strict" or "None" is kept unchanged. Either argument may be null.
        _name = name;
        // A null here is the only way to express "no SameSite directive"; getSameSite() turns it
        // into Optional.empty.
        _sameSite = sameSite;
    }

    /**
     *
     * @return the name of the session cookie, or Optional.empty if no name was provided in
     * {@link #SessionCookieProperties(String, String)}
     */
    public Optional<String> getName(){ return Optional.ofNullable(_name);}

    /**
     *
     * @return the SameSite directive
     * Valid values are "Lax", "Strict" and "None".
     * If this returns Optional.empty, no SameSite directive was configured.
     */
    public Optional<String> getSameSite(){return Optional.ofNullable(_sameSite);}

    @Override
    public String toString() {
        // Missing values print as the text "null" rather than being left out, so this output tells
        // absent from set apart only by that word.
        return "SessionCookieProperties{" +
                "name=" + _name +
                ", sameSite=" + _sameSite +
                '}';
    }
}
