/*
 * Captures the open tabs of a tab model as a list of persistence entries, each with its selection
 * flag, and converts that list to and from a string. create(TabModelReader) collects entries from
 * live configurations. serialize turns the entries into JSON, Base64-encodes it and adds a prefix.
 * deserialize accepts either that form or the older bracketed text that write emits and
 * create(String) parses. The JSON side runs through a Gson built by gson(), whose TabList adapter
 * tags each entry with a type and restores only element tabs; any failure while reading yields an
 * empty model instead of an exception.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class TabPersistenceModel {

    @Deprecated private static final int VERSION = 1;
    @Deprecated private static final String TAB_DELIM = "$-$";
    /**
     * Prefix that serialize puts in front of the Base64 text and that deserialize strips; it
     * begins with "2[", so it never matches the "1[" test that routes input to the legacy parser.
     */
    private static final String DOWNGRADE_SUPPORT = "2[]";

    /**
     * Declared as TabList rather than List so that the adapter registered for TabList.class in
     * gson() handles this field; getTabs hands out this live list, so changes made by callers
     * alter the model.
     */
    @SerializedName("tabs") private final TabList _tabs = new TabList();

    private TabPersistenceModel() {
    }

    private TabPersistenceModel(List<TabConfigPersistence> tabs) {
        _tabs.addAll(tabs);
    }

    public List<TabConfigPersistence> getTabs() {
        return _tabs;
    }

    public static TabPersistenceModel create(TabModelReader reader) {
        final List<TabConfigPersistence> tabs = new ArrayList<TabConfigPersistence>();
        reader.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
            @Override
            public boolean evaluate(TabContext context, TabConfiguration configuration) {
                // Each entry is built from the configuration and then given the context's
                // selection state and properties; a null entry is skipped.
                TabConfigPersistence tab = getConfigPersistence(configuration);
                if (tab != null) {
                    tab.setSelected(context.isSelected());
                    tab.setProperties(context.getProperties());
                    tabs.add(tab);
                }
                return true;
            }
        });
        return new TabPersistenceModel(tabs);
    }

    @Deprecated
    public static TabPersistenceModel create(String persistence) {
        int index = persistence.indexOf('[');

        final List<TabConfigPersistence> tabs = new ArrayList<TabConfigPersistence>();

        // Parses the text write produces, e.g. "1[guiElement(abc)1$-$other()0]": the part between
        // the first '[' and the last ']' is split on the quoted delimiter into "guiElement(abc)1"
        // and "other()0". The first gets type "guiElement", payload "abc" and flag '1', so it is
        // selected; the second becomes a default entry that is not selected.
        final String tabsString = persistence.substring(index + 1, persistence.lastIndexOf(']'));
        // "1[]" leaves an empty string here and gives a model with no tabs.
        if (!tabsString.isEmpty()) {
            for (String tabString : tabsString.split(Pattern.quote(TAB_DELIM))) {
                // An entry lacking '(' or ')' or the trailing flag makes substring throw, which
                // deserialize catches.
                final int openingBracket    = tabString.indexOf('(');
                final String typeString     = tabString.substring(0, openingBracket);

                final int closingBracket       = tabString.indexOf(')', openingBracket + 1);
                final String tabPersistence    = tabString.substring(openingBracket + 1, closingBracket);
                final TabConfigPersistence configPersistence = getConfigPersistence(typeString, tabPersistence);

                final String tabParams  = tabString.substring(closingBracket + 1);
                // Only the first character after ')' is read; anything other than "1" means not
                // selected.
                configPersistence.setSelected("1".equals(tabParams.substring(0, 1)));
                tabs.add(configPersistence);
            }
        }

        return new TabPersistenceModel(tabs);
    }

    private static TabConfigPersistence getConfigPersistence(String typeString, String tabPersistence) {
        if ("guiElement".equals(typeString)) {
            return new ElementTabConfigPersistence(tabPersistence);
        }

        // Any type other than "guiElement" becomes a DefaultTabConfigPersistence, and its payload
        // is discarded.
        return new DefaultTabConfigPersistence();
    }

    private static TabConfigPersistence getConfigPersistence(TabConfiguration configuration) {
        if (configuration instanceof ElementTabConfiguration) {
            return ElementTabConfigPersistence.create((ElementTabConfiguration) configuration);
        }

        return new DefaultTabConfigPersistence();
    }

    @Deprecated
    public void write(StringBuilder out) {
        // Emits VERSION, then each tab as type(payload)flag with the delimiter only between tabs,
        // then ']', which is exactly the shape create(String) splits apart.
        out.append(VERSION);
        out.append('[');
        Iterator<TabConfigPersistence> iter = _tabs.iterator();
        while (iter.hasNext()) {
            TabConfigPersistence tab = iter.next();

            out.append(tab.getType());
            out.append('(');
            tab.write(out);
            out.append(')');

            out.append(tab.isSelected() ? "1" : "0");

            if (iter.hasNext()) {
                out.append(TAB_DELIM);
            }
        }
        out.append(']');
    }

    public String serialize() {
        String json   = gson().toJson(this, TabPersistenceModel.class);
        // The JSON text becomes bytes in the platform default charset, and deserialize decodes
        // with the same default.
        String base64 = Base64.encode(json.getBytes(), false);
        return DOWNGRADE_SUPPORT + base64;
    }

    public static TabPersistenceModel deserialize(String data) {
        try {
            // Null data skips both branches and returns an empty model.
            if (data != null) {
                // Text starting with "1[" goes to the legacy parser; anything else is treated as
                // Base64 JSON, with or without the DOWNGRADE_SUPPORT prefix.
                if (data.startsWith(VERSION + "[")) {
                    return create(data);
                } else {
                    // downgrade support
                    String base64 = data;
                    if (base64.startsWith(DOWNGRADE_SUPPORT)) {
                        base64 = base64.substring(DOWNGRADE_SUPPORT.length());
                    }

                    String json = new String(Base64.decode(base64));
                    return gson().fromJson(json, TabPersistenceModel.class);
                }
            }
        } catch (Throwable t) {
            // something went wrong -> return empty model to prevent consequences
            Logging.logError("Failed to restore previous tab session, due to unsupported data format: " + t.toString(), t, TabPersistenceModel.class, false);
        }
        // return empty model to prevent consequences
        return new TabPersistenceModel();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Json Configuration
    // -----------------------------------------------------------------------------------------------------------------
    private static Gson gson() {
        // A fresh Gson is built on every call, with the TabList adapter and the exclusion strategy
        // as its only settings.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(TabList.class, new TabListSerialization());
        builder.setExclusionStrategies(new IgnoreNonExposedFields());
        return builder.create();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Implementation Details
    // -----------------------------------------------------------------------------------------------------------------
    private static class TabListSerialization implements JsonSerializer<TabList>, JsonDeserializer<TabList> {

        private static final String TAB_TYPE = "$type";

        @Override
        public JsonElement serialize(TabList object, Type type, JsonSerializationContext context) {
            // Each entry is converted with a plain Gson and then tagged with "$type"; entries
            // whose type is not "guiElement" are left out of the array, so they do not survive a
            // round trip.
            Gson gson = gson();

            JsonArray result = new JsonArray();
            for (TabConfigPersistence persistence : object) {
                if ("guiElement".equals(persistence.getType())) {
                    JsonObject tab = gson.toJsonTree(persistence, ElementTabConfigPersistence.class).getAsJsonObject();
                    tab.addProperty(TAB_TYPE, persistence.getType());
                    result.add(tab);
                }
            }
            return result;
        }

        @Override
        public TabList deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = gson();

            TabList result = new TabList();
            for (JsonElement entry : json.getAsJsonArray()) {
                // An entry without "$type" makes get return null and this line throw, which fails
                // the whole read, and deserialize then returns an empty model; entries of any
                // other type are dropped.
                String entryType = entry.getAsJsonObject().get(TAB_TYPE).getAsString();
                if ("guiElement".equals(entryType)) {
                    result.add(gson.fromJson(entry, ElementTabConfigPersistence.class));
                }
            }
            return result;
        }
    }

    private static class IgnoreNonExposedFields implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes attributes) {
            // A field is skipped only when it carries @Expose with both serialize and deserialize
            // set to false; fields without @Expose are kept.
            Expose expose = attributes.getAnnotation(Expose.class);
            return expose != null && !expose.serialize() && !expose.deserialize();
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }
    }

    static class TabList extends ArrayList<TabConfigPersistence> {
        private static final long serialVersionUID = 1L;
    }
}
