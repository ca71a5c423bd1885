package de.galbevo.firstspirit.server.templatemanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.common.text.DummyCharacterReplacer;
import de.galbevo.firstspirit.common.CMSException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Data Access Object f&uuml;r TemplateSet-Daten.
 *
 *
 */
public class TemplateSetDTO implements Serializable, de.galbevo.common.Cloneable<TemplateSetDTO> {

    /**
     * Die Seriennummer zur Serialisierung.
     *
     * @exclude Verbirgt die Instanzvariable vor dem Compiledoclet.
     */
    private static final long serialVersionUID = 0x1l;

    /**
     * Die eindeutige ID des Template-Sets.
     */
    private long m_ID;

    /**
     * Die ID des PresentationChannels.
     */
    private long m_channel;

    /**
     * Der Name des Template-Sets.
     */
    private String m_name;

    /**
     * Die Dateiendung der Templates.
     */
    private String m_extension;

    /**
     * Das Aktiv-Flag der Templates.
     */
    private boolean m_active;

    /**
     * Das Richtlinien f&uuml;r den Umbruch von Zeilen.
     */
    private String m_linefeed;

    /**
     * Die mit diesem Template-Set verbundene Conversion-Table.
     */
    private ConversionTableImpl m_convTable;

    /**
     * true wenn templates im webedit verwendet werden sollen.
     */
    private boolean _useWebeditForPreview;

    /**
     * Locale abhängige Bezeichnung.
     */
    private Map<String, String> _names;

    /**
     * Locale abhängige Beschreibung.
     */
    private Map<String, String> _descriptions;

    /**
     * {@code true|false} if the template inspection is enabled/disabled or {@code null} to derive it from the extension.
     */
    private Boolean _templateInspectionEnabled;

    /**
     * Die Objektkonstruktor um Objekt zu Erzeugen.
     */
    public TemplateSetDTO() {
        // Id -1 and channel -1 mean not yet stored and no presentation channel; new sets start
        // active and with a Unix line feed.
        m_channel = -1L;
        m_extension = "";
        m_name = "";
        m_ID = -1L;
        m_active = true;
        m_linefeed = "\n";
        _names = new HashMap<String, String>();
        _descriptions = new HashMap<String, String>();
    }

    /**
     * Erzeugt ein TemplateSetDTO zur ansteuerung des Data Access Objects.
     *
     * @param id Die ID des TemplateSet Objekts.
     */
    public TemplateSetDTO(final long id) {
        m_channel = -1L;
        m_extension = "";
        m_name = "";
        m_ID = id;
        m_active = true;
        m_linefeed = "\n";
        _names = new HashMap<String, String>();
        _descriptions = new HashMap<String, String>();
    }

    /**
     * Aktualisiert ein TemplateSetDTO Objekt mit den Daten eines anderen TemplateSetDTO Objekts.
     *
     * @param data Das TemplateSetDTO Objekt, von welchem die Daten &uuml;bernommen werden sollen.
     */
    public void updateData(final TemplateSetDTO data) {
        // Id, line feed and the template inspection flag are not copied by updateData.
        m_channel = data.getPresentationChannelId();
        m_name = data.getName();
        m_extension = data.getExtension();
        m_active = data.isActive();
        m_convTable = data.getConversionTable();
        _useWebeditForPreview = data.isUseWebeditForPreview();
        // The localized maps are copied so the two DTOs do not share them; the conversion table
        // reference itself is shared.
        _names = new HashMap<String, String>(data._names);
        _descriptions = new HashMap<String, String>(data._descriptions);
    }

    /**
     * Liefert die ID des TemplateSets.
     *
     * @return Die ID des TemplateSet Objekts als long Wert.
     */
    public long getId() {
        return m_ID;
    }

    /**
     * Liefert den Namen des TemplateSets.
     *
     * @return Der Name des TemplateSet Objekts als String.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Setzt den Namen des TemplateSets Objekts.
     *
     * @param name Der Name des TemplateSet Objekts als String.
     */
    public void setName(final String name) {
        m_name = name;
    }

    /**
     * Liefert die lokalisierte Anzeigebezeichnung des TemplateSets.
     *
     * @param language die gew&uuml;nschte Locale
     * @return Der lokalisierte Name des TemplateSet Objekts als String.
     */
    public String getName(final Language language) {
        // The map can be null after deserializing older data, so it is created lazily before
        // access.
        if (_names == null) {
            _names = new HashMap<String, String>();
        }
        // Lookups are keyed by the language abbreviation; an unknown language returns null.
        return _names.get(language.getAbbreviation());
    }

    /**
     * Setzt die lokalisierte Anzeigebezeichnung des TemplateSets.
     *
     * @param language die Locale der anzuzeigenden Bezeichnung.
     * @param name     Der lokalisierte Name des TemplateSet Objekts als String.
     */
    public void setName(final Language language, final String name) {
        if (_names == null) {
            _names = new HashMap<String, String>();
        }
        _names.put(language.getAbbreviation(), name);
    }

    /**
     * Liefert die lokalisierte Beschreibung des TemplateSets.
     *
     * @param language die gew&uuml;nschte Locale
     * @return Die lokalisierte Beschreibung des TemplateSet-Objekts als String.
     */
    public String getDescription(final Language language) {
        if (_descriptions == null) {
            _descriptions = new HashMap<String, String>();
        }
        return _descriptions.get(language.getAbbreviation());
    }

    /**
     * Setzt die lokalisierte Beschreibung des TemplateSets.
     *
     * @param language    Die gew&uuml;nschte Locale
     * @param description Die lokalisierte Beschreibung des TemplateSet Objekts als String.
     */
    public void setDescription(final Language language, final String description) {
        if (_descriptions == null) {
            _descriptions = new HashMap<String, String>();
        }
        _descriptions.put(language.getAbbreviation(), description);
    }

    /**
     * Liefert die Dateiendung der Templates des TemplateSets.
     *
     * @return Die Dateiendung der Templates des TemplateSets.
     */
    public String getExtension() {
        return m_extension;
    }

    /**
     * Setzt die Dateiendung der Templates des TemplateSet.
     *
     * @param extension Die Dateiendung der Templates des TemplateSets.
     */
    public void setExtension(final String extension) {
        m_extension = extension;
    }

    /**
     * Liefert die Presentation-Channel ID des TemplateSets.
     *
     * @return Die PresentationChannel ID des TemplateSet Objekts.
     */
    public long getPresentationChannelId() {
        return m_channel;
    }

    /**
     * Setzt die Presentation-Channel ID des TemplateSets.
     *
     * @param channel Die PresentationChannel ID des TemplateSet Objekts.
     */
    public void setPresentationChannelId(final long channel) {
        m_channel = channel;
    }

    /**
     * Liefert die Aktiv-Property des TemplateSets.
     *
     * @return Ob das Template aktiviert ist.
     */
    public boolean isActive() {
        return m_active;
    }

    /**
     * Setzt die Aktiv-Property des TemplateSets.
     *
     * @param active Ob das Template aktiviert ist .
     */
    public void setActive(final boolean active) {
        m_active = active;
    }

    /**
     * Setzt die Conversion-Table des TemplateSets.
     *
     * @param table Instanz der Conversiontable.
     */
    public void setConversionTable(final ConversionTableImpl table) {
        m_convTable = table;
    }

    /**
     * Liefert die Conversion-Table des TemplateSets.
     *
     * @return Instanz der Conversiontable.
     */
    public ConversionTableImpl getConversionTable() {
        return m_convTable;
    }

    /**
     * Liefert <CODE>true</CODE>, wenn eine Conversion-Table hinterlegt ist.
     *
     * @return <CODE>true</CODE>, wenn eine Conversion-Table hinterlegt ist.
     */
    public boolean hasConversionTable() {
        return m_convTable != null;
    }

    /**
     * Liefert einen CharacterReplacer der den Zeichenersetzungsanweisungen dieses Template-Sets entspricht.
     *
     * @param quote Wenn <CODE>true</CODE>, wird CharacterReplacer geliefert, dessen Daten in maskierter Form vorliegen.
     * @return einen CharacterReplacer der den Zeichenersetzungsanweisungen
     */
    public CharacterReplacer getCharacterReplacer(final boolean quote)
            throws CMSException {
        if (getConversionTable() == null) {
            // Without a conversion table a do-nothing replacer is returned, so callers never get
            // null.
            return DummyCharacterReplacer.getInstance();
        }
        return getConversionTable().getCharacterReplacer(quote);
    }

    /**
     * Liefert den Namen der Conversion-Table des TemplateSets.
     *
     * @return Den Namen der Conversion-Table des TemplateSets als String.
     */
    public String getTemplateSetConversionTable() {
        if (getConversionTable() != null) {
            return getConversionTable().getName();
        } else {
            return null;
        }
    }

    /**
     * Liefert das Richtlinien f&uuml;r den Umbruch von Zeilen.
     *
     * @return Der Zeilenumbruch.
     */
    public String getLinefeed() {
        return m_linefeed;
    }

    /**
     * Setzt das Richtlinien f&uuml;r den Umbruch von Zeilen.
     *
     * @param linefeed Der Zeilenumbruch.
     */
    public void setLinefeed(final String linefeed) {
        m_linefeed = linefeed;
    }

    public boolean equals(final Object o) {
        // Equality uses only the id and the exact class, so subclasses never equal a
        // TemplateSetDTO and all unsaved sets with id -1 are equal.
        return o == this || o != null && o.getClass() == TemplateSetDTO.class && m_ID == ((TemplateSetDTO) o).m_ID;
    }

    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does.
        return (int) (m_ID ^ (m_ID >>> 32));
    }

    @Override
    public TemplateSetDTO clone() {
        try {
            // The shallow clone shares the conversion table; only the localized maps are copied.
            final TemplateSetDTO clone = (TemplateSetDTO) super.clone();
            if (_descriptions != null) {
                clone._descriptions = new HashMap<String, String>(_descriptions);
            }
            if (_names != null) {
                clone._names = new HashMap<String, String>(_names);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // TemplateSetDTO implements a Cloneable type, so this path is not expected; it is
            // rethrown unchecked.
            throw new UncheckedException(e);
        }
    }

    /**
     * Returns the value.
     *
     * @return the value.
     */
    public boolean isUseWebeditForPreview() {
        return _useWebeditForPreview;
    }

    /**
     * Sets the value.
     *
     * @param useWebeditForPreview The new value.
     */
    public void setUseWebeditForPreview(boolean useWebeditForPreview) {
        _useWebeditForPreview = useWebeditForPreview;
    }

    /**
     * Returns if the template inspection is enabled.
     *
     * @return flag if the template inspection is enabled.
     */
    public boolean isTemplateInspectionEnabled() {
        // When never set explicitly, inspection is on only for htm, html and xhtml extensions in
        // any case; once set, the stored value wins.
        if (_templateInspectionEnabled == null) {
            // not set explicitly: enabled for HTML-like extensions
            return "htm".equalsIgnoreCase(m_extension) || "html".equalsIgnoreCase(m_extension) || "xhtml".equalsIgnoreCase(m_extension);
        }
        return _templateInspectionEnabled;
    }

    /**
     * Setzt den Wert für die Template-Inspektion.
     *
     * @param enabled true, wenn die Template-Inspektion aktiviert sein soll
     */
    public void setTemplateInspectionEnabled(boolean enabled) {
        _templateInspectionEnabled = enabled;
    }

}
