/*
 * Holds the settings of one schema: the default, caching, sync, release and custom flags, an xsd
 * path and string properties, all keyed by a SchemaIdentifier and a numeric id. It also converts
 * collections of these settings to and from XML. generateXML writes a schemaConfiguration root
 * whose default attribute names one config uid, with a schema element per configuration and param
 * children for its properties. parseXML reads the same shape back; a stream is read as UTF-8 and
 * closed before the text is parsed. Each parsed entry is created by a SchemaConfigurationFactory,
 * and then the flags, properties and xsd path are applied through setters. SchemaIdentifier
 * equality depends on the config uid alone.
 */
package de.galbevo.or;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.xml.XmlUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration of a schema within the session.
 */
public class SchemaConfiguration
{
    /**
     * Set by parseXML when this entry's config uid equals the root's default attribute;
     * generateXML takes the default as a separate argument instead of reading this flag.
     */
    private boolean _default;
    private boolean _caching;
    private boolean _sync;
    private boolean _release;
    private boolean _custom;
    private String _xsdPath;

    /**
     * getProperties hands out this map itself, and setProperties replaces the reference, so the
     * caller and this object share one map.
     */
    private Map<String, String> _properties = new HashMap();

    private SchemaIdentifier _schemaIdentifier; // the logic unique id of a schema configuration

    private long _id; // The unique id of this schema configuration.

    /**
     * name must be non-null before getName, equals or hashCode are used, because each of them
     * reads through it.
     */
    public SchemaConfiguration(final long id, final SchemaIdentifier name) {
        this.setSchemaIdentifier(name);
        this.setId(id);
    }

    /**
     * @return default
     */
    public boolean isDefault() { return _default;}

    /**
     * @param defaultState default
     */
    public void setDefault(final boolean defaultState) { _default= defaultState;}

    /**
     * @return caching
     */
    public boolean isCaching() { return _caching;}

    /**
     * @param caching caching
     */
    public void setCaching(final boolean caching) { _caching= caching;}

    /**
     * @return sync
     */
    public boolean isSync() { return _sync;}

    /**
     * @param sync sync
     */
    public void setSync(final boolean sync) { _sync= sync;}

    /**
     * @return release
     */
    public boolean isRelease() { return _release; }

    /**
     * @param release release
     */
    public void setRelease(final boolean release) { _release= release; }

    /**
     * @return custom
     */
    public boolean isCustom() { return _custom; }

    /**
     * @param custom custom
     */
    public void setCustom(final boolean custom) { _custom= custom; }

    /**
     * @return properties
     */
    public Map<String, String> getProperties() { return this._properties; }

    /**
     * Returns a fresh copy of the keys, so editing the list leaves the properties untouched.
     */
    public List<String> getPropertyNames() { return new ArrayList(this._properties.keySet()); }

    public String getProperty(final String key) { return this._properties.get(key); }

    public void setProperties(final Map<String, String> properties) { this._properties= properties; }

    public void setProperty(final String key, final String value) { this._properties.put(key, value); }

    public void removeProperty(final String key) { this._properties.remove(key); }

    /**
     * Returns the schema uid, not the config uid; the two differ after parsing uid="prodA"
     * schema="core", which gives getName "core" but toString "prodA".
     */
    public String getName() { return this._schemaIdentifier.getSchemaUid(); }

    public SchemaIdentifier getSchemaIdentifier() { return this._schemaIdentifier; }

    public void setSchemaIdentifier(final SchemaIdentifier identifier) { this._schemaIdentifier= identifier; }

	public long getId() {
		return _id;
	}

	public void setId(final long id) {
		this._id= id;
	}

	public static String generateXML(final Collection<SchemaConfiguration> schemas, final String defaultSchema)
    {
        final StringBuilder buf= new StringBuilder();

        // The default value should be a config uid, because parseXML marks as default the schema
        // whose uid (or schema name, when uid is absent) equals it.
        buf.append("<schemaConfiguration default=\"").append(defaultSchema).append("\">\n");
        for (final SchemaConfiguration schema : schemas) {
            buf.append("\t<schema uid=\"").append(XmlUtilities.normalizeAttribute(schema.getSchemaIdentifier().getConfigUid()));
            buf.append("\" schema=\"").append(XmlUtilities.normalizeAttribute(schema.getSchemaIdentifier().getSchemaUid()));
            // The remote attribute is written only when set, and parseXML reads a missing remote
            // back as null, so null survives a round trip.
            if (schema.getSchemaIdentifier().getRemoteProjectConfigName()!= null) {
                buf.append("\" remote=\"").append(XmlUtilities.normalizeAttribute(schema.getSchemaIdentifier().getRemoteProjectConfigName()));
            }
            // The flags are written as true/false for Boolean.parseBoolean in parseXML, which
            // reads any other text as false.
            buf.append("\" caching=\"").append(schema.isCaching());
            buf.append("\" release=\"").append(schema.isRelease());
            buf.append("\" syncschema=\"").append(schema.isSync());
            buf.append("\" customSettings=\"").append(schema.isCustom());
            buf.append("\" xsd=\"").append(XmlUtilities.normalizeAttribute(schema.getXsdPath()));
            buf.append("\">\n");

            final Map<String, String> properties= schema.getProperties();

            // Params appear in the map's iteration order, which for a HashMap has no fixed order.
            for (final Map.Entry<String, String> entry : properties.entrySet()) {
                buf.append("\t\t<param name=\"").append(XmlUtilities.normalizeAttribute(entry.getKey()));
                buf.append("\" value=\"").append(XmlUtilities.normalizeAttribute(entry.getValue()));
                buf.append("\" />\n");
            }

            buf.append("\t</schema>\n");
        }
        buf.append("</schemaConfiguration>\n");

        return buf.toString();
    }

    public static List<SchemaConfiguration> parseXML(final InputStream xml) throws IOException {
        // Uses the built-in factory, so every result has id 0.
        return parseXML(xml, de.galbevo.or.SchemaConfiguration.DefaultSchemaConfigurationFactory.getInstance());
    }

    public static List<SchemaConfiguration> parseXML(final  InputStream xml, final SchemaConfigurationFactory schemaConfigurationFactory) throws IOException {
        final String content;
        try {
            content = IoUtil.streamToString(xml, "UTF-8");
        } finally {
            // The stream is closed even when reading fails, and the text is decoded as UTF-8
            // whatever the XML declaration says.
            xml.close();
        }
        return parseXML(content, schemaConfigurationFactory);

    }

    public static List<SchemaConfiguration> parseXML(final String xml, final SchemaConfigurationFactory schemaConfigurationFactory) {
        final Document document=  XmlUtilities.nparse(xml);

        final NodeList root= document.getElementsByTagName("schemaConfiguration");
        // The document needs a schemaConfiguration element with a default attribute; without one,
        // item(0) or getNamedItem returns null and this line throws a NullPointerException.
        final String defaultUid=  root.item(0).getAttributes().getNamedItem("default").getNodeValue();

        // getElementsByTagName searches the whole tree in document order, so schema elements at
        // any depth are taken.
        final NodeList schemaNodeList= document.getElementsByTagName("schema");
        final List<SchemaConfiguration> result= new ArrayList();

        for (int i= 0; i < schemaNodeList.getLength(); i++) {
            final Node schemaNode= schemaNodeList.item(i);
            final NamedNodeMap attributes= schemaNode.getAttributes();
            // schema, caching, release, syncschema, customSettings and xsd are required, since a
            // missing attribute yields null and then a NullPointerException; uid and remote are
            // optional.
            final String schema= attributes.getNamedItem("schema").getNodeValue();
            final Node uidNode= attributes.getNamedItem("uid");
            final String uid= uidNode != null ? uidNode.getNodeValue() : null;
            String resultUid = uid;
            // Without a uid the schema name becomes the config uid, so schema="core" alone gives
            // config uid "core".
            if (resultUid == null) {
                resultUid = schema;
            }
            final String caching= attributes.getNamedItem("caching").getNodeValue();
            final boolean release= Boolean.parseBoolean(attributes.getNamedItem("release").getNodeValue());
            final String sync= attributes.getNamedItem("syncschema").getNodeValue();
            final String custom= attributes.getNamedItem("customSettings").getNodeValue();
            final String xsdPath= attributes.getNamedItem("xsd").getNodeValue();
            String remote = null;
            if(attributes.getNamedItem("remote") != null) {
                remote = attributes.getNamedItem("remote").getNodeValue();
            }
            final Map<String, String> properties= new HashMap();
            final NodeList childNodes= schemaNode.getChildNodes();
            for (int p= 0; p < childNodes.getLength(); p++) {
                final Node node= childNodes.item(p);
                // The name check skips whitespace text nodes and other children; with duplicate
                // param names, the later value wins through put.
                if("param".equals(node.getNodeName())) {
                    final NamedNodeMap namedNodeMap= node.getAttributes();
                    final String key= namedNodeMap.getNamedItem("name").getNodeValue();
                    final String value= namedNodeMap.getNamedItem("value").getNodeValue();
                    properties.put(key, value);
                }
            }
            final SchemaIdentifier identifier= new SchemaIdentifier(schema, remote);
            // The two-argument constructor set the config uid to the schema name, so this
            // overwrite applies the uid attribute.
            identifier.setConfigUid(resultUid);
            final SchemaConfiguration schemaConfiguration= schemaConfigurationFactory.createSchemaConfiguration(identifier, release, remote);
            // These setters run after the factory, so any caching, sync, custom, default, property
            // or xsd values a factory sets are replaced; the id and release set by the factory
            // stay.
            schemaConfiguration.setCaching(Boolean.parseBoolean(caching));
            schemaConfiguration.setSync(Boolean.parseBoolean(sync));
            schemaConfiguration.setCustom(Boolean.parseBoolean(custom));
            // Several entries sharing the default uid are all marked default, and no entry is
            // marked when nothing matches.
            schemaConfiguration.setDefault(defaultUid.equals(resultUid));
            schemaConfiguration.setProperties(properties);
            schemaConfiguration.setXsdPath(xsdPath);

            result.add(schemaConfiguration);
        }
        return result;
    }

    /**
     * @return xsdPath
     */
    public String getXsdPath()
    {
        return _xsdPath;
    }

    /**
     * @param xsdPath path
     */
    public void setXsdPath(final String xsdPath)
    {
        _xsdPath = xsdPath;
    }

    /**
     * Names a schema by its schema uid, an optional remote project config name, and a config uid
     * that alone decides equality and hash code.
     */
    public static class SchemaIdentifier implements Serializable {
        private static final long serialVersionUID= -6463418994942593544L;


        private String _schemaUid;
        private String _configUid; // logic unique project config name
        private String _remoteProjectConfigName; // name of the remote project config

        /**
         * The first argument here is the config uid, while the two-argument form takes the schema
         * uid first and copies it into the config uid.
         */
        public SchemaIdentifier(final String configUid, final String schemaUid, final String remoteProjectConfigName) {
            _configUid = configUid;
            _schemaUid= schemaUid;
            _remoteProjectConfigName= remoteProjectConfigName;
        }

        public SchemaIdentifier(final String schemaUid, final String remoteProjectConfigName) {
            _schemaUid= schemaUid;
            _configUid = schemaUid;
            _remoteProjectConfigName= remoteProjectConfigName;
        }

        public SchemaIdentifier(final String schemaUid) {
            _configUid = schemaUid;
            // The remote project config name stays null in this form.
            _schemaUid= schemaUid;
        }

        public String getSchemaUid() {
            return _schemaUid;
        }

        public String getRemoteProjectConfigName() {
            return _remoteProjectConfigName;
        }

        @Override
        public String toString()
        {
            return this.getConfigUid();
        }
        public String getConfigUid() { return _configUid;}

        /**
         * Changing the config uid changes equality and hash code, so it should not change while
         * the identifier is held as a hash key.
         */
        public void setConfigUid(final String configUid) { _configUid = configUid;}

        @Override
        public boolean equals(final Object o) {
            // Any SchemaIdentifier subclass with the same config uid also compares equal.
            if (o != null && o instanceof SchemaIdentifier) {
                final SchemaIdentifier identifier= (SchemaIdentifier)o;
                return _configUid.equals(identifier.getConfigUid());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Derived from the config uid alone, which keeps it consistent with equals; a null
            // config uid throws here, as it does in equals.
            return new HashCodeBuilder(_configUid.hashCode()).toHashCode();
        }
    }
    /**
     * Stateless singleton behind the one-argument parseXML; the private constructor leaves
     * INSTANCE as the only object.
     */
    public static class DefaultSchemaConfigurationFactory implements SchemaConfigurationFactory
    {
        private static final SchemaConfigurationFactory INSTANCE= new DefaultSchemaConfigurationFactory();

        private DefaultSchemaConfigurationFactory() {
        }

        public static SchemaConfigurationFactory getInstance() { return INSTANCE; }

        @Override
        public SchemaConfiguration createSchemaConfiguration(final SchemaIdentifier identifier, final boolean release, final String remote)
        {
            // Every configuration it creates has id 0, and the remote argument goes unused because
            // the identifier already carries it.
            final SchemaConfiguration schemaConfiguration= new SchemaConfiguration(0L, identifier);
            schemaConfiguration.setRelease(release);
            return schemaConfiguration;
        }
    }
}
