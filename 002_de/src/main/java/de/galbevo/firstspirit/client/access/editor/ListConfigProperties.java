/*
 * Parses two comma-separated configuration strings, a property sequence and a default sequence,
 * and turns them into a form module with one editor per named property. Parsing is lazy: the first
 * call to getProperties, getDefaults or isEmpty fills both collections, defaults first, and later
 * calls reuse them. generateGom maps each property's editor type to a toggle, combobox, number or
 * text field. It then adds hidden text fields for defaults that no property covers. Finally it
 * parses a data set against the module and uses each field's editor value to convert and assign
 * that field's default.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCombobox;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumberLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.NumberType;
import de.galbevo.firstspirit.access.store.templatestore.gom.Preset;
import de.galbevo.firstspirit.access.store.templatestore.gom.TextDisplayMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.gui.EditorType;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.store.access.DataXMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents the property sequence and default parameters
 */
public class ListConfigProperties {

    /**
     * Class used as the logging key for the debug and warning messages below.
     */
    private final static Class<ListConfigProperties> LOGGER = ListConfigProperties.class;

    private final String _propertySequence;
    private final String _defaultSequence;
    /**
     * Both stay null until the first parse; a null _properties is the sign that parsing has not
     * run.
     */
    private Map<String, String> _defaults;
    private List<ListConfigProperty> _properties;

    /**
     * A property sequence must be of the following form:
     * <p/>
     * <pre>
     * ipaddress[Ip-Address] = value, port[Remote Port] = 8080, enabled[Activate] = false
     * </pre>
     * <p/>
     * The default values to use and add when creating a new item of the list can be provided by the following form:
     * <p/>
     * <pre>
     * defaultsequence = ipaddress=127.0.0.1, port=1234, enabled=true
     * </pre>
     *
     * @param propertySequence see above
     * @param defaultSequence  see above
     */
    public ListConfigProperties(String propertySequence, String defaultSequence) {
        _propertySequence = propertySequence;
        _defaultSequence = defaultSequence;
    }

    public List<ListConfigProperty> getProperties() {
        ensureParsedListConfig();
        return _properties;
    }

    public Map<String, String> getDefaults() {
        ensureParsedListConfig();
        return _defaults;
    }

    /**
     * After parsing, _properties is never null, so this is simply whether no property tokens were
     * found.
     */
    public boolean isEmpty() {
        ensureParsedListConfig();
        return _properties != null && _properties.isEmpty();
    }

    /**
     * Parses lazily, on first access, and only once. The defaults are parsed first because every
     * ListConfigProperty is built with them. Default keys are trimmed, so "a=1, b=2" stores
     * the key "b". Tokens without '=' are skipped.
     */
    private void ensureParsedListConfig() {
        if(_properties == null) {
            _properties = new ArrayList<ListConfigProperty>();
            _defaults = new HashMap<String, String>();
            if(_defaultSequence != null) {
                // Only the first '=' splits and values keep their spaces: "url=a=b" maps url to
                // "a=b", and " port = 1234" maps port to " 1234".
                StringTokenizer st = new StringTokenizer(_defaultSequence, ",");
                while(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int i = token.indexOf('=');
                    if(i != -1) {
                        _defaults.put(token.substring(0, i).trim(), token.substring(i + 1));
                    }
                }
            }
            if(_propertySequence != null) {
                StringTokenizer st = new StringTokenizer(_propertySequence, ",");
                while(st.hasMoreTokens()) {
                    // StringTokenizer returns no empty tokens, so "a,,b" yields two properties;
                    // every property shares the same defaults map.
                    final String token = st.nextToken().trim();
                    _properties.add(new ListConfigProperty(token, _defaults));
                }
                if (Logging.isDebugEnabled(GomDom.class)) {
                    Logging.logDebug(_properties.toString(), ListConfigProperties.class);
                    Logging.logDebug(_properties.toString(), ListConfigProperties.class);
                }
            }
        }
    }

    /**
     * Builds one editor per named property. The property's default, or for a combobox without one
     * the first parameter name, is collected under the editor's name and applied after the module
     * is complete.
     */
    public GomEditorProvider generateGom(final UserService userService, final boolean runtimeMode) {
        final GomModule module = new GomModule();
        module.setSpecialistsBroker(UserServiceDelegatingSpecialistsBroker.from(userService));
        HashMap<String, Object> defaultEditorValues = new HashMap<String, Object>();

        for ( ListConfigProperty property : getProperties()) {
            final String propertyName =  property.getName();
            // A property without a name produces no editor and no default.
            if (propertyName == null) {
                continue;
            }
            String defaultValue = property.getDefaultValue();
            GomFormElement editor;

            // The same lang info, carrying the property's label, serves every editor type built
            // below.
            DefaultGomLangInfo gomLang = new DefaultGomLangInfo("*", property.getLabel(), null);
            if(EditorType.BOOLEAN == property.getType()) {
                GomToggle toggle = new GomToggle();
                editor = toggle;
                toggle.setUseLanguages(YesNo.NO);
                toggle.getLangInfos().add(gomLang);
            }
            else if(EditorType.CHOICE == property.getType()) {
                GomCombobox combobox = new GomCombobox();
                editor = combobox;
                combobox.getLangInfos().add(gomLang);
                combobox.setUseLanguages(YesNo.NO);
                // The "empty" and "input" parameters count as set only when their value is exactly
                // "1" or "true".
                combobox.setAllowEmpty(YesNo.from(getBooleanParameter(property.getParameters(), "empty")));
                combobox.setEditable(YesNo.from(getBooleanParameter(property.getParameters(), "input")));
                // Each parameter name becomes an entry labelled with its value; the order of
                // getParameterNames decides which name becomes the fallback default.
                for(String key : property.getParameterNames()) {
                    if(defaultValue == null) {
                        defaultValue = key;
                    }
                    String value = property.getParameterValue(key);
                    GomLabeledValueEntry entry = new GomLabeledValueEntry(key);
                    entry.getLangInfos().add(new GomLabeledValueLangInfo("*", value));
                    combobox.getEntries().add(entry);
                }
            }
            else if(EditorType.NUMBER == property.getType() || EditorType.DOUBLE == property.getType()) {
                GomNumber gomNumber = new GomNumber();
                editor = gomNumber;
                gomNumber.getLangInfos().add(new GomNumberLangInfo().cloneAndComplete(gomLang));
                gomNumber.setUseLanguages(YesNo.NO);
                gomNumber.setAllowEmpty(YesNo.from(getBooleanParameter(property.getParameters(), "empty")));
                // Sets a minimum of 0 unless the "negative" parameter is 1 or true.
                if(!getBooleanParameter(property.getParameters(), "negative")) {
                    gomNumber.setMin(0.0);
                }
                // NUMBER maps to LONG, and DOUBLE maps to DOUBLE.
                gomNumber.setType( EditorType.NUMBER == property.getType() ? NumberType.LONG : NumberType.DOUBLE);
            }
            else { // all other types are edited as text
                // PASSWORD and TEXT are native text types; any other type also becomes a text
                // field and is only noted at debug level.
                final boolean isNativePassword = EditorType.PASSWORD == property.getType();
                final boolean isNativeText = isNativePassword || EditorType.TEXT == property.getType();
                if(!isNativeText && Logging.isDebugEnabled(LOGGER)) {
                    Logging.logDebug("No native transformation for: " + property, LOGGER);
                }
                final GomText gomText = new GomText();
                editor = gomText;
                gomText.getLangInfos().add(gomLang);
                gomText.setUseLanguages(YesNo.NO);
                gomText.setAllowEmpty(YesNo.from(getBooleanParameter(property.getParameters(), "empty")));
                // A maxlen parameter that is missing, invalid or not positive passes null here.
                gomText.setMaxInputLength(getMaxLength(property));
                if(isNativePassword) {
                    gomText.setPassword(TextDisplayMode.HIDDEN);
                }
            }
            // Runs after every branch, so each editor ends up allowing empty values whatever the
            // "empty" parameter set above.
            editor.setAllowEmpty(YesNo.YES);
            editor.setName(Designator.valueOf(propertyName));
            module.add(editor);
            // Defaults are keyed by editor.name(), the designator built from propertyName, which
            // is what the lookups below use.
            if (defaultValue != null) {
                defaultEditorValues.put(editor.name(), defaultValue);
            }
        }

        // hidden text fields for defaults without a matching property
        for(Map.Entry<String, String> e : getDefaults().entrySet()) {
            // A null result means no property created an editor for this default key. Such a key
            // gets a hidden text field, labelled with the key itself, using the "copy" preset.
            GomFormElement name = module.findEditor(e.getKey());
            if(name == null) {
                GomText gomText = new GomText();
                gomText.setName(Designator.valueOf(e.getKey()));
                gomText.getLangInfos().add(new DefaultGomLangInfo("*", e.getKey(), null));
                gomText.setUseLanguages(YesNo.NO);
                gomText.setHidden(YesNo.YES);
                gomText.setPreset(Preset.valueOf("copy"));
                module.add(gomText);
            }
        }

        // templateDef is looked up by field name to get each field's editor value, which then
        // converts the raw default string.
        final Data templateDef = DataXMLParser.parseDataXML((String) null, userService, module, false, false, true);
        for (GomFormElement gom : module.forms()) {
            if(gom != null) {
                // The default is cleared first, so a field ends up with none when it has no data
                // value or editor, or when its default fails to convert; failures are only logged.
                // Fields without a collected default, such as the hidden ones, assimilate null.
                gom.setDefaultValue(null);
                DataValue dataValue = templateDef.get(gom.name());
                if(dataValue != null) {
                    EditorValue<?> editorValue = dataValue.getEditor();
                    if(editorValue != null) {
                        try {
                            editorValue.assimilate(EditorValue.SOLE_LANGUAGE, defaultEditorValues.get(gom .name()));
                            gom.setDefaultValue(editorValue);
                        } catch (IllegalArgumentException | InvalidValueException e) {
                            Logging.logWarning(e.getMessage(), e, LOGGER);
                        }
                    }
                }
            }
        }
        return module;
    }

    /**
     * Only the exact strings "1" and "true" count; "TRUE", "yes" and a missing key all give false.
     */
    private static boolean getBooleanParameter(final Map<String, String> parameters, final String name) {
        final String value = parameters.get(name);
        return "1".equals(value) || "true".equals(value);
    }

    /**
     * Returns null when maxlen is missing, not an integer, or not positive; for example "0" and
     * "-5" give null, while "80" gives 80.
     */
    private static PositiveInteger getMaxLength(final ListConfigProperty  property) {
        final String string = property.getParameterValue("maxlen");
        if(string != null) {
            try {
                final int value = Integer.parseInt(string);
                if(value <= 0) {
                    return null;
                }
                return PositiveInteger.valueOf(value);
            }
            catch(final NumberFormatException nfe) {
                // intentionally empty
            }
        }
        return null;
    }

}
