package de.galbevo.firstspirit.server.templatemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.client.common.text.CharContainer;
import de.galbevo.firstspirit.client.common.text.CharContainerImpl;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.common.text.CharacterReplacerImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Diese Klasse erm&ouml;glicht es eine Conversion-Table zu erstellen. Eine Conversion-Table legt die Umwandlung f&uuml;r
 * Sonderzeichen zum Beispiel "&auml;" in HTML-Codes z.B "&amp;auml;" fest.
 *
 *
 * @see TemplateSetDTO
 */
public class ConversionTableImpl implements ConversionTable, XMLSerializerHook {

    /**
     * Die Seriennummer zur Serialisierung.
     *
     * @exclude Verbirgt die Instanzvariable vor dem Compiledoclet.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Name des Abschnitts, der die Konvertierungsregeln beinhaltet
     */
    private static final String CONVERT = "[convert]";

    /**
     * Name des Abschnitts, der die Maskierungsregeln beinhaltet
     */
    private static final String QUOTE = "[quote]";

    /**
     * Name des Abschnitts, in welchem Ersetzungen vorgenommen werden k&ouml;nnen
     */
    private static final String REPLACE = "[replace]";

    /**
     * Der Name Conversion-Table Instanz.
     */
    private final String name;

    /**
     * Die Tabelle mit den Konvertierungsregeln in textueller Darstellung
     */
    private String table;

    /**
     * Referenz auf den CharacterReplacer
     */
    private transient Reference<CharacterReplacerImpl> _charReplacer;

    /**
     * Referenz auf den CharacterReplacer (quote)
     */
    private transient Reference<CharacterReplacerImpl> _charReplacerQuote;

    /**
     * Konstruktor.
     */
    public ConversionTableImpl() {
        this.name = "";
    }

    /**
     * Konstruktor.
     *
     * @param conversionName Der Name der Conversion-Table.
     * @param conversionList Die Regeln der Conversion-Table.
     */
    public ConversionTableImpl(final String conversionName, final String conversionList) {
        this.name = conversionName;
        setTable(conversionList);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * Setzt die Liste von Konvertierungsregeln der Conversion-Table.
     *
     * @param conversionList Die Konvertierungsregeln der Conversion-Table.
     */
    public final void setTable(String conversionList) {
        // The table is kept only in compressed form, and getTable uncompresses it on every call.
        this.table = StringUtil.compressString(conversionList);
        // Both cached replacers are dropped so the next getCharacterReplacer call parses the new
        // rules instead of returning a replacer built from the old ones.
        this._charReplacer = null;
        this._charReplacerQuote = null;
    }

    /**
     * {@inheritDoc}
     */
    public String getTable() {
        return StringUtil.uncompressString(table);
    }

    /**
     * {@inheritDoc}
     */
    public CharacterReplacer getCharacterReplacer(boolean quote) {
        CharacterReplacerImpl result;
        // already in cache?
        if (quote) {
            // The replacers are held through soft references, so the garbage collector may clear
            // them under memory pressure; a cleared or never-built entry falls through to a fresh
            // parse.
            result = _charReplacerQuote == null ? null : _charReplacerQuote.get();
        } else {
            result = _charReplacer == null ? null : _charReplacer.get();
        }
        if (result != null) {
            return result;
        }
        // The quote and non-quote replacers are parsed and cached separately, each from the full
        // uncompressed table.
        final BufferedReader reader = new BufferedReader(new StringReader(getTable()));
        final Map<CharContainer, String> replaceMap = new HashMap<>();

        // Abschnitt mit den Konvertierungsregeln
        boolean readConvert = true;
        int lineCount = 0;

        while (true) {
            String line = null;
            try {
                line = reader.readLine();
                ++lineCount;
            } catch (IOException ex) {
                // A read error is only logged; line then stays null and parsing ends as if the
                // input were exhausted.
                Logging.logError(ex.toString(), ex, ConversionTable.class);
            }
            if (line == null) {
                break;
            }
            // Blank lines and lines starting with "#" are skipped before any section or mapping
            // check.
            if (0 == line.trim().length()) {
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }

            // [replace]-Abschnitt auswerten
            if (line.startsWith("[")) {
                // A [replace] header stops rule parsing in both modes, and no header shown here
                // turns it back on.
                if (line.toLowerCase(Locale.ENGLISH).equals(REPLACE)) {
                    readConvert = false;
                    continue;
                }
                // Only the non-quote replacer reacts to [quote] and [convert]; in quote mode those
                // headers fall through to the mapping parse, where a line without "=" is skipped.
                if (!quote) {
                    // Beim Auftreten des [quote]-Bereichs die Regeln nicht mehr auswerten
                    if (line.equalsIgnoreCase(QUOTE)) {
                        readConvert = false;
                        continue;
                    }
                    // Beim Auftreten des [convert]-Bereichs die Regeln auswerten
                    if (line.equalsIgnoreCase(CONVERT)) {
                        readConvert = true;
                        continue;
                    }
                }
            }

            // Header lines that match no known section also reach this point and are parsed as
            // mappings if they contain "=".
            if (readConvert) {
                // Mapping parsen (Ohne "=" keine Mapping-Zeile)
                int i = line.indexOf('=');
                if (i == -1) {
                    continue;
                }
                // The key is the text before the first "=", so the value may itself contain "=".
                String key = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();

                try {
                    // Wird der Wert des Zeichens, das in einen HTML-Code
                    // umgewandelt werden soll tats&auml;chlich als
                    // Zeichen oder in hex-Schreibweise angegeben?
                    if (value.indexOf('\"') != -1) {
                        // A quoted value keeps everything between the first and last double quote,
                        // for example "&auml;" stays as written; a lone quote character yields an
                        // empty string.
                        value = value.substring(value.indexOf('\"') + 1,
                                value.lastIndexOf('\"'));
                    } else {
                        // An unquoted value is a hex code point cast to char, so codes above
                        // 0xFFFF are truncated to 16 bits.
                        value = "" + (char) parseHextoInt(value);
                    }
                    // Wurde statt eines Einzelzeichens ein Bereich in hex
                    // angegeben?
                    boolean isRange = -1 != key.indexOf('-');
                    // Sind mehrere Zeichen gegeben?
                    if (isRange) {
                        // erstes und letztes hex-Zeichen parsen
                        int rangePos = key.indexOf('-');
                        // A key like 00C0-00C5 maps all six code points, both ends included, to
                        // the same value; if the start is above the end, nothing is added.
                        int charBegin = parseHextoInt(key.substring(0, rangePos));
                        int charEnd = parseHextoInt(key.substring(rangePos + 1));
                        for (int j = charBegin; j <= charEnd; ++j) {
                            // A later line for the same character overwrites the earlier mapping.
                            replaceMap.put(CharContainerImpl.create(j), value);
                        }
                    } else {
                        // ansonsten Zeichen parsen und in Map eintragen
                        replaceMap.put(CharContainerImpl.create(parseHextoInt(key)),
                                value);
                    }
                } catch (Exception ex) {
                    // Any parse failure aborts the whole build with the line number counted from
                    // the start of the table, including skipped blank and comment lines.
                    throw new AccessRuntimeException("Error parsing line " + lineCount + ": " + line, ex);
                }
            }
        }
        result = new CharacterReplacerImpl(replaceMap);
        if (quote) {
            _charReplacerQuote = new SoftReference<>(result);
        } else {
            _charReplacer = new SoftReference<>(result);
        }
        return result;
    }

    /**
     * parst eine Zeichenkette als hexwert.
     * Wenn die Zeichenkette "0x" enth&auml;lt, so wird der Rest der Zeichenkette dahinter als hexwert geparst.
     *
     * @param value String, der als Hex-Wert geparst werden soll.
     * @return Das Ergebnis.
     */
    private int parseHextoInt(String value) {
        // Mit "0x"-Pr&auml;fix angegeben?
        final int index = value.indexOf("0x");
        if (index != -1) {
            // Text before "0x" is ignored, so both "x0x41" and "0x41" give 65; without the prefix
            // the whole string must be hex.
            return Integer.parseInt(value.substring(index + 2), 16);
        }
        // Wurde ein hex-Wert angegeben?
        return Integer.parseInt(value, 16);
    }

    /**
     * L&auml;sst einen Hashcode &uuml;ber den Namen der Conversion-Table erzeugen.
     *
     * @return Den Hashcode f&uuml;r die Conversion-Table-Instanz.
     */
    public int hashCode() {
        // Identity is the name alone, matching equals; two tables with the same name and different
        // rules count as equal.
        return name.hashCode();
    }

    /**
     * Stellt fest, ob eine Conversion-Table mit der im Argument angegebenen Conversion-Table &uuml;ber den Namen
     * gleichwertig ist.
     *
     * @param o Die Vergleichsinstanz der ConversionTable.
     * @return <CODE>true</CODE>, wenn die ConversionTables den gleichen Namen haben, ansonsten <CODE>false</CODE>.
     */
    public boolean equals(Object o) {
        // Any ConversionTable implementation with the same name is equal, so this relation may not
        // be symmetric with other classes.
        return this == o || o instanceof ConversionTable
                && name.equals(((ConversionTable) o).getName());
    }

    /**
     * {@inheritDoc}
     */
    public void beforeSave() {
        // Nichts zu tun
    }

    /**
     * {@inheritDoc}
     */
    public void afterLoad() {
        if (table != null) {
            // Interning lets tables with identical compressed text share one string instance after
            // loading.
            table = table.intern();
        }
    }

}
