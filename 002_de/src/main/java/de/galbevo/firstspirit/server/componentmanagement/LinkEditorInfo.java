package de.galbevo.firstspirit.server.componentmanagement;

import java.io.Serializable;

/**
 * Diese Klasse enthält Klassen- und Aliasnamen eines Link-Editors.
 */
public class LinkEditorInfo implements Serializable
{
    /**
     * Kept at 0 so serialized instances stay compatible as long as the field layout is unchanged;
     * changing it breaks reading previously serialized data.
     */
    private static final long serialVersionUID = 0;

    private final String className;
    private final String aliasName;

    /**
     * Dieser Konstruktor erzeugt eine LinkEditorInfo.
     *
     * @param classname   Class name of the class that types this segment or template.
     * @param aliasname   Alias name of the class that types this segment or template.
     */
    public LinkEditorInfo(String classname, String aliasname)
    {
        // Both names are stored as given, so null is accepted and returned by the getters.
        this.className = classname;
        this.aliasName = aliasname;
    }

    /**
     * Alias name of the class of this segment or template
     * @return Alias name of the class of this segment or template
     */
    public String getAliasName()
    {
        return aliasName;
    }

    /**
     * Class name of the class of this segment or template
     * @return Class name of the class of this segment or template
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Is this a custom class? Always <b>false</b> here.
     * @return whether this LinkEditorInfo corresponds to a custom class
     */
    public boolean getIsCustomClass()
    {
        // These constant answers mark every instance as a built-in editor class, neither custom,
        // from a service nor loaded from a jar.
        return false;
    }

    /**
     * Is this a class from a service? Always <b>false</b> here.
     *
     * @return whether this LinkEditorInfo corresponds to a Java class from a service
     */
    public boolean getIsServiceClass()
    {
        return false;
    }

    /**
     * Name of the JAR file containing the class; always <code>null</code> here.
     * @return Name of the jar file, or <code>null</code>
     */
    public String getJarFile()
    {
        // Callers must handle null here, since no jar is ever associated with this kind of editor.
        return null;
    }


    /**
     * Is this a class from a jar file? Always <b>false</b> here.
     *
     * @return whether this LinkEditorInfo is located in a jar file
     */
    public boolean isFromJar()
    {
        return false;
    }

}
