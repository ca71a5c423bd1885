package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.xml.XmlUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generates a fingerprint identifying the server system configuration. The fingerprint is based on the
 * attribute values of MBeans registered at the platform MBean server.
 * <p>
 * The information on MBeans and attributes that form the base for fingerprint generation is
 * provided by a xml configuration file bundled with this class.
 *
 */
public class WebServerFingerprint {

	private static final Class<WebServerFingerprint> LOGGER = WebServerFingerprint.class;

	private static final String NODE_MBEAN      = "mbean";
	private static final String NODE_ATTRIBUTE  = "attribute";
	private static final String ATTRIBUTE_NAME  = "name";
	private static final String ATTRIBUTE_QUERY = "query";

	/**
	 * Creates the server fingerprint. Will not throw any exception or error;
	 * failures are logged.
	 *
	 * @return The server fingerprint or null in case of errors
	 * @see #generate()
	 */
	public static String create() {
		try {
			return new WebServerFingerprint().generate();
		}
		catch (Throwable e) {
			Logging.logWarning("Generating fingerprint failed: " + e, e, LOGGER);
			return null;
		}
	}

	/**
	 * Generates a fingerprint identifying the server system configuration.
	 * The MBeans to query as well as their attributes are taken from the
	 * xml file bundled with this class.
	 *
	 * @return the MD5 fingerprint string.
	 */
	public String generate() throws MalformedObjectNameException, IntrospectionException, IOException, InstanceNotFoundException, SAXException, ReflectionException, AttributeNotFoundException, MBeanException {
		// The resource is resolved relative to this class's package.
		InputStream config = WebServerFingerprint.class.getResourceAsStream( "WebServerFingerprint.xml" );
		final Definition definition = parse(config);
		final MBeanServer connection = ManagementFactory.getPlatformMBeanServer();
		final List<Object> objects = getValues(connection, definition);
		// Values are hashed in collection order, so the result depends on XML order and on the
		// order in which the query matches come back.
		return Fingerprint.generate(objects);
	}

	private static List<Object> getValues(final MBeanServerConnection connection, final Definition definition) {
		final List<Object> objects = new ArrayList<Object>();
		for (final MBean fragment : definition.fragments) {
			// A query takes precedence over a name; an entry with neither adds nothing.
			if (fragment.query != null) {
				try {
					final ObjectName query = new ObjectName(fragment.query);
					try {
						// A null query expression means every matching MBean is read with no
						// further filter.
						final Set<ObjectInstance> matches = connection.queryMBeans(query, null);
						for (final ObjectInstance match : matches) {
							final ObjectName mbean = match.getObjectName();
							final List<Object> values = getValues(connection, mbean, fragment.attributes);
							objects.addAll(values);
						}
					} catch (IOException e) {
						Logging.logWarning("Querying mbeans for query string '" + fragment.query + "' failed", e, LOGGER);
					}
				} catch (MalformedObjectNameException e) {
					Logging.logWarning("Invalid mbean query '" + fragment.query + "' specified in configuration xml.", LOGGER);
				}
			} else if (fragment.name != null) {
				try {
					final ObjectName mbean = new ObjectName(fragment.name);
					final List<Object> values = getValues(connection, mbean, fragment.attributes);
					objects.addAll(values);
				} catch (MalformedObjectNameException e) {
					Logging.logWarning("Invalid mbean name '" + fragment.name + "' specified in configuration xml.", LOGGER);
				}
			}
		}
		return objects;
	}

	/**
	 * Unregistered MBeans and unreadable attributes are skipped, so the fingerprint covers only
	 * the values that could be read.
	 */
	private static List<Object> getValues(final MBeanServerConnection connection, final ObjectName mbean, final List<Attribute> attributes) {
		final List<Object> objects = new ArrayList<Object>();
		try {
			if (connection.isRegistered(mbean)) {
				for (final Attribute attribute : attributes) {
					try {
						// A null attribute value is added here but later skipped by update().
						objects.add(connection.getAttribute(mbean, attribute.name));
					} catch (Throwable e) {
						// Java 9+ This attribute is not supported by this MXBean implementation
						if (OsUtil.isJava9orNewer() && "BootClassPath".equals(attribute.name)) {
							Logging.logDebug("Java9: Accessing mbean attribute 'BootClassPath' failed. Not supported by this jvm.", LOGGER);
						} else {
							Logging.logDebug("Accessing mbean attribute failed: " + e, e, LOGGER);
						}
					}
				}
			}
		}
		catch (IOException e) {
			// ignore
		}
		return objects;
	}

	private static Definition parse(final InputStream config) throws IOException, SAXException {
		final Definition definition = new Definition();
		try {
			final Document document = XmlUtilities.parse(config);
			final Element root = document.getDocumentElement();
			final NodeList fragments = root.getChildNodes();
			for (int i = 0; i < fragments.getLength(); i++) {
				Node node = fragments.item(i);
				// Only direct <mbean> children of the root element and their direct <attribute>
				// children are read; other nodes are ignored.
				if (node instanceof Element && NODE_MBEAN.equals(node.getNodeName())) {
					MBean bean = new MBean();
					bean.name = getAttribute((Element) node, ATTRIBUTE_NAME);
					bean.query = getAttribute((Element) node, ATTRIBUTE_QUERY);
					NodeList attributes = node.getChildNodes();
					for (int j = 0; j < attributes.getLength(); j++) {
						Node attribute = attributes.item(j);
						if (attribute instanceof Element && NODE_ATTRIBUTE.equals(attribute.getNodeName())) {
							Attribute attr = new Attribute();
							attr.name = getAttribute((Element) attribute, ATTRIBUTE_NAME);
							bean.attributes.add(attr);
						}
					}
					definition.fragments.add(bean);
				}
			}
		}
		finally {
			// Closing a null stream throws here when the resource is missing; create() then
			// returns null.
			config.close();
		}
		return definition;
	}

	private static String getAttribute(final Element node, final String attribute) {
		return node.hasAttribute(attribute) ? node.getAttribute(attribute) : null;
	}

	// -------------------------------------------------------------------------------------------------
	// Helper Classes

	private static class Definition {
		public final List<MBean> fragments = new ArrayList<MBean>();
	}

	private static class MBean {
		public String name;
		public String query;
		public final List<Attribute> attributes = new ArrayList<Attribute>();
	}

	private static class Attribute {
		public String name;
	}

	// -------------------------------------------------------------------------------------------------
	// Helper helper Classes

	/**
	 * Generates a fingerprint from a sequence of objects.
	 * All types that should be taken into account need to implement
	 * {@link Serializable}.
	 *
	 * You can call {@link #update(Object)} once or multiple
	 * times, calling {@link #print()} afterwards returns the fingerprint
	 * of the MD5 hash as string.
	 */
	static class Fingerprint {

		/**
		 * The stream that all written objects are serialized to.
		 */
		private final ObjectOutputStream   _out;
		/**
		 * The byte stream that all written data is directed to.
		 */
		private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

		/**
		 * Creates a new fingerprint generator.
		 * @throws IOException In case of an I/O error.
		 */
		Fingerprint() throws IOException {
			_out = new ObjectOutputStream(_bytes);
		}

		/**
		 * Generates a fingerprint from the given values.
		 *
		 * @param objects All values to form the fingerprint from.
		 * @return the MD5 fingerprint string.
		 * @throws IOException in case of an I/O error.
		 */
		public static String generate(final List<Object> objects) throws IOException {
			Fingerprint fingerprint = new Fingerprint();
			for (final Object object : objects) {
				fingerprint.update(object);
			}
			return fingerprint.print();
		}

		/**
		 * Updates the fingerprint by a new object.
		 *
		 * @param object The object to add to the fingerprint. Note: The class of the object
		 *               must implement {@link Serializable}, other objects are skipped.
		 * @throws IOException In case of an I/O error.
		 */
		public void update(final Object object) throws IOException {
			// Java serialization output is hashed, so class and serialization details affect the
			// fingerprint, not just the values.
			if (object instanceof Serializable) {
				_out.writeObject((Serializable)object);
			} else if (object != null) {
				Logging.logWarning("Unsupported object specified. Expected Serializable, got: " + object.getClass().getName(), LOGGER);
			}
		}

		/**
		 * Returns the current fingerprint as string.
		 *
		 * @return the MD5 fingerprint string.
		 */
		public String print() {
			MessageDigest digest = getMD5();
			// Every object written so far is included, so print() can be called again after
			// further updates.
			digest.update(this._bytes.toByteArray());
			final byte[] hash = digest.digest();
			return CryptoUtilities.bytesToString(hash);
		}

		private static MessageDigest getMD5() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e); // should never happen: MD5 must be available
			}
		}
	}
}
