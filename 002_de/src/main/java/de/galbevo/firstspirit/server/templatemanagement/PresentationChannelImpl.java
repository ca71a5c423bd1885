package de.galbevo.firstspirit.server.templatemanagement;

import de.galbevo.firstspirit.access.project.PresentationChannel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Eine Data Access Object Klasse f&uuml;r ein PresentationChannel Objekt.
 *
 *
 */
public class PresentationChannelImpl implements Serializable, PresentationChannel {
    /**
     * Die Seriennummer zur Serialisierung.
     *
     * @exclude Verbirgt die Instanzvariable vor dem Compiledoclet.
     */
    private static final long serialVersionUID = 1801424076863180400L;

    /**
     * Konstante die angibt, dass es sich um einen Systemkanal handelt.
     */
    public static final int SYSTEM_CHANNEL = 0;

    /**
     * Konstante die angibt, dass es sich um einen benutzerdefinierten Kanal handelt.
     */
    public static final int USER_CHANNEL = 1;

    /**
     * Die eindeutige ID des PresentationChannels.
     */
    private long m_ID;

    /**
     * Der Name des Kanals
     */
    private String m_name;

    /**
     * Die Dateiendung der Templates
     */
    private String m_extension;

    /**
     * Der Modus des Kanals, hier: USER_CHANNEL (default), SYSTEM_CHANNEL
     */
    private int m_mode;

    /**
     * Klasse des Prozessors für die Erstellung des Seiteninhalts
     */
    private String _contentProcessor;

    /**
     * Parameter für den Content Generator
     */
    private Map<String, Object> _params;

    /**
     * Ein leerer Konstruktor um das Erzeugen einer DAO-Instanz zu vereinfachen.
     */
    public PresentationChannelImpl() {
        // Id -1 marks a channel not yet stored; TemplateSetImpl uses the same value to mean no
        // channel.
        this(-1L);
    }

    /**
     * Konstruktor zum setzen der PresentationChannelID. Modus wird auf USER_CHANNEL gesetzt.
     *
     * @param id Setzt die Presentation Channel ID des Objekts.
     */
    public PresentationChannelImpl(long id) {
        // Channels built from an id alone default to user channels.
        this(id, USER_CHANNEL);
    }

    /**
     * Konstruktor zum setzen der PresentationChannelID.
     *
     * @param id   Setzt die PresentationChannel ID des Objekts.
     * @param mode Legt den Modus fest
     */
    public PresentationChannelImpl(long id, int mode) {
        m_ID = id;
        m_mode = mode;
        // Name and extension start empty rather than null so getters never return null until a
        // setter stores one.
        m_name = "";
        m_extension = "";
        _params = new HashMap<>();
    }

    /**
     * Aktualisiert ein PresentationChannel-Objekt mit den Daten eines anderen PresentationChannel-Objekts.
     *
     * @param data Das PresentationChannel-Objekt, von welchem die Daten &uuml;bernommen werden sollen.
     */
    public void updateData(PresentationChannelImpl data) {
        m_name = data.getName();
        m_extension = data.getExtension();
        m_mode = data.getMode();
        // The id is not taken over; only the descriptive data is copied.
        _contentProcessor = data._contentProcessor;
        // The parameter map is shared with the source rather than copied, so later setParameter
        // calls on either object affect both.
        _params = data._params;
    }

    /**
     * Liefert den Mode des PresentationChannels.
     *
     * @return gibt Modus des Presentation Channel als int zur&uuml;ck.
     */
    public int getMode() {
        return m_mode;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSystemChannel() {
        return m_mode == SYSTEM_CHANNEL;
    }

    /**
     * Legt fest ob der PresentationChannel ein Systemkanal ist.
     *
     * @param value Ob es sich um einen Systemkanal handelt.
     */
    void setSystemChannel(boolean value) {
        // Any mode other than SYSTEM_CHANNEL counts as a user channel in isSystemChannel.
        m_mode = value ? SYSTEM_CHANNEL : USER_CHANNEL;
    }

    /**
     * Liefert die ID des PresentationChannels.
     *
     * @return Die PresentationChannel ID als long.
     */
    public long getId() {
        return m_ID;
    }

    /**
     * Liefert den Namen des PresentationChannels zur&uuml;ck.
     *
     * @return gibt den unformatierten Namen des Channels zur&uuml;ck
     */
    public String getName() {
        return m_name;
    }

    /**
     * Setzt den Namen des PresentationChannels.
     *
     * @param name Der Name des Kanals.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Liefert die Extension der Templates (default = "").
     *
     * @return gibt den Extension String zur&uuml;ck.
     */
    public String getExtension() {
        return m_extension;
    }

    /**
     * Setzt den Teil des Template-Behälternamens der die File-Extension beinhaltet.
     *
     * @param extension Den Teil des Templatenamens der die Dateierweiterung beschreibt.
     */
    public void setExtension(String extension) {
        m_extension = extension;
    }

    @Override
    public String getContentProcessor() {
        return _contentProcessor;
    }

    public void setContentProcessor(String value) {
        _contentProcessor = value;
    }

    @Override
    public Map<String, Object> getParams() {
        // Callers get a read-only view that still reflects later setParameter changes.
        return Collections.unmodifiableMap(_params);
    }

    public void setParameter(String key, Object value) {
        // A null value removes the key, so the map never holds null values.
        if (value == null) {
            _params.remove(key);
        } else {
            _params.put(key, value);
        }
    }

}
