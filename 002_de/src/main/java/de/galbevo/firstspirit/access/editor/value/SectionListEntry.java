package de.galbevo.firstspirit.access.editor.value;

/**
 * Speichert eine Section
 *
 * @deprecated
 */
@Deprecated
public interface SectionListEntry {

    /**
     * Liefert die section zugehörige section
     *
     * @return sectionname
     */
    public String getSectionName();

    /**
     * Setzt die Section.
     *
     * @param sectionname der name einer existierenden section
     */
    public void setSectionName(String sectionname);

    /**
     * Liefert den Ankernamen des Eintrags
     *
     * @return anchorname
     */
    public String getAnchorName();


    /**
     * Liefert den zum Eintrag gehörenden Text
     *
     * @return der Text
     */
    public String getText();


    /**
     * Setzt den assoziierten Text
     *
     * @param text der assoziierte Text
     */
    public void setText(String text);


    /**
     * Erzeugt XML aus einem SectionListEntry
     *
     * @return der XML-Ausschnitt
     */
    public String toXml();


}
