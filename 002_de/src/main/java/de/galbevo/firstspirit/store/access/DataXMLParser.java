package de.galbevo.firstspirit.store.access;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.DataCorruptException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;

import org.w3c.dom.Element;

/**
 * Utility methods for parsing data xml.
 *
 */
public class DataXMLParser {

	/**
	 * Wraps the GUI element in a GomEditorProvider and forwards. Meta and default are always false
	 * here, and the data has no owner. A null guiXml reaches GomParser as an empty string.
	 */
	public static DataImpl parseDataXML(String dataXML, UserService userService, Element guiXml, boolean isRelease) throws DataCorruptException {
		return parseDataXML(dataXML, userService, new GomParser(userService).parseModule(element2Xml(guiXml)), isRelease, false, false);
	}

	public static DataImpl parseDataXML(String dataXML, UserService userService, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// Passes no owner. The XML string becomes a DOM element before the builder runs.
		return parseDataXML(null, dataXML, userService, guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Parses data xml.
	 *
	 * @param dataXML          The XML-Data to parse.
	 * @param broker           SpecialistsBroker
	 * @param guiProvider      The source for parsing the data xml.
	 * @param isRelease        {@code true} if the data is for release.
	 * @param isMeta           {@code true} if the data is meta data.
	 * @param isDefault        {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if data xml is corrupted
	 */
	public static DataImpl parseDataXML(String dataXML, SpecialistsBroker broker, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// Same as the UserService variant but with a broker supplied directly, so no UserService
		// adapter is created.
		return parseDataXML(null, dataXML, broker, guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Parses data xml.
	 *
	 * @param dataProvider     The owner of the returned Data object
	 * @param dataXML          The XML-Data to parse.
	 * @param broker           SpecialistsBroker
	 * @param guiProvider      The source for parsing the data xml.
	 * @param isRelease        {@code true} if the data is for release.
	 * @param isMeta           {@code true} if the data is meta data.
	 * @param isDefault        {@code true} if the data is default data.
	 * @return Data instance
	 */
	public static DataImpl parseDataXML(IDProvider dataProvider, String dataXML, SpecialistsBroker broker, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) {
		// An empty or null string reaches the builder as a null element; see xml2element.
		return parseDataXML(dataProvider, xml2element(dataXML), broker, guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Parses data xml.
	 *
	 * @param dataProvider     The owner of the returned Data object.
	 * @param dataXML       The XML-Data to parse.
	 * @param userService   UserService
	 * @param guiProvider   The source for parsing the data xml.
	 * @param isRelease     {@code true} if the data is for release.
	 * @param isMeta        {@code true} if the data is meta data.
	 * @param isDefault     {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if the data xml is in a wrong format
	 */
	public static DataImpl parseDataXML(IDProvider dataProvider, String dataXML, UserService userService, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		return parseDataXML(dataProvider, xml2element(dataXML), userService, guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Convenience method for parsing data xml.
	 *
	 * @param dataXMLNode    The root node of the data xml.
	 * @param userService   UserService
	 * @param template      The source for parsing the data xml.
	 * @param isRelease     {@code true} if the data is for release.
	 * @param isMeta        {@code true} if the data is meta data.
	 * @param isDefault     {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if data xml is corrupted
	 */
	public static DataImpl parseDataXML(Element dataXMLNode, UserService userService, Template template, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// Uses the template's GOM provider, so the template must not be null.
		return parseDataXML(dataXMLNode, userService, template.getGomProvider(), isRelease, isMeta, isDefault);
	}

	/**
	 * Convenience method for parsing data xml.
	 *
	 * @param dataXMLNode    The root node of the data xml.
	 * @param userService   UserService
	 * @param guiProvider   The source for parsing the data xml.
	 * @param isRelease     {@code true} if the data is for release.
	 * @param isMeta        {@code true} if the data is meta data.
	 * @param isDefault     {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if data xml is corrupted
	 */
	public static DataImpl parseDataXML(Element dataXMLNode, UserService userService, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// Passes no owner. Every overload without a dataProvider parameter passes null here, so
		// the final builder must accept a null owner.
		return parseDataXML(null, dataXMLNode, userService, guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Parses data xml.
	 *
	 * @param dataProvider    The owner of the returned Data object.
	 * @param dataXMLNode     The root node of the data xml.
	 * @param userService     UserService
	 * @param guiProvider    The source for parsing the data xml.
	 * @param isRelease      {@code true} if the data is for release.
	 * @param isMeta         {@code true} if the data is meta data.
	 * @param isDefault      {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if data xml is corrupted
	 */
	public static DataImpl parseDataXML(IDProvider dataProvider, Element dataXMLNode, UserService userService, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// All UserService-based overloads pass through here. They wrap the service in a broker so
		// that only one builder path exists.
		return parseDataXML(dataProvider, dataXMLNode, UserServiceDelegatingSpecialistsBroker.from(userService), guiProvider, isRelease, isMeta, isDefault);
	}

	/**
	 * Parses data xml.
	 *
	 * @param dataProvider     The owner of the returned Data object.
	 * @param dataXMLNode   The root node of the data xml.
	 * @param broker        SpecialistsBroker
	 * @param guiProvider   The source for parsing the data xml.
	 * @param isRelease     {@code true} if the data is for release.
	 * @param isMeta        {@code true} if the data is meta data.
	 * @param isDefault     {@code true} if the data is default data.
	 * @return Data instance
	 * @throws DataCorruptException if data xml is corrupted.
	 */
	public static DataImpl parseDataXML(IDProvider dataProvider, Element dataXMLNode, SpecialistsBroker broker, GomEditorProvider guiProvider, boolean isRelease, boolean isMeta, boolean isDefault) throws DataCorruptException {
		// Every overload ends in this builder chain. dataProvider may be null, and so may
		// dataXMLNode when the source string was null or empty.
		return new DataBuilder(broker)
				.ownedBy(dataProvider)
				.basedOn(guiProvider)
				.from(dataXMLNode)
				.forRelease(isRelease)
				.forMeta(isMeta)
				.forDefault(isDefault)
				.toData();
	}

    /**
     * Converts a given xml string to the root node of the DOM tree.
     * @param dataXML the xml to convert.
     * @return root node with all converted xml, or {@code null} for a null or empty string.
     */
	private static Element xml2element(String dataXML) {
        // The length check sends both null and "" to null instead of parsing. An empty string is
        // not well-formed XML.
        if (dataXML != null && dataXML.length() > 0) {
            return XmlUtilities.nparse(dataXML).getDocumentElement();
        }
        return null;
    } // #xml2element()

    /**
     * Converts a DOM tree to an xml string.
     * @param element root node of the DOM tree.
     * @return converted xml string if a node is given, otherwise empty.
     */
    private static String element2Xml(final Element element) {
	    // A null element becomes "" rather than null, so GomParser.parseModule always receives a
	    // string.
	    if (element != null) {
		    return XmlUtilities.getXML(element, false, false);
	    }
	    return "";
    } // #element2Xml()

}
