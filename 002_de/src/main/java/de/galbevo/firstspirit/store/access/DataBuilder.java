package de.galbevo.firstspirit.store.access;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.DataCorruptException;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransformer;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds {@link DataImpl} instances.
 */
public class DataBuilder {

	private final SpecialistsBroker _specialistsBroker;
	/**
	 * All flags default to false and all references to null until the fluent setters are called;
	 * each setter returns this builder so calls can be chained.
	 */
	private boolean _meta;
	private boolean _default;
	private IDProvider _owner;
	private boolean _release;
	private GomEditorProvider _gomProvider;
	private Node _dataNode;
	private Monoglot _monoglot;

	/**
	 * Constructs a {@code DataBuilder} using the given broker to access the editors.
	 *
	 *@param specialistsBroker Broker is used to create and access data editors specialists etc.
	 */
	public DataBuilder(final SpecialistsBroker specialistsBroker) {
		_specialistsBroker = specialistsBroker;
	}

	public DataBuilder forMeta(final boolean meta) {
		_meta = meta;
		return this;
	}

	public DataBuilder forDefault(final boolean aDefault) {
		_default = aDefault;
		return this;
	}

	public DataBuilder forRelease(final boolean release) {
		_release = release;
		return this;
	}

	public DataBuilder ownedBy(final IDProvider owner) {
		_owner = owner;
		return this;
	}

	public DataBuilder basedOn(final GomEditorProvider gomProvider) {
		_gomProvider = gomProvider;
		return this;
	}

	/**
	 * Creates a GOM editor provider based on the given GOM XML and uses this provider as base for
	 * the new data builder.
	 *
	 * @param gomXml Plain GOM xml.
	 *
	 * @return Returns builder instance.
	 */
	public DataBuilder basedOn(final String gomXml) {
		// The parsed module replaces any provider set earlier, because the last basedOn call wins.
		return basedOn(GomParser.on(_specialistsBroker).parseModule(gomXml));
	}

	/**
	 * Tries to retrieve the GOM editor provider from the given source provider.<br/>
	 * This method handily encapsulates null checks.
	 *
	 * @param gomProvider GOM source to retrieve the provider from.
	 *
	 * @return Returns data builder instance.
	 */
	public DataBuilder basedOn(final GomSourceProvider gomProvider) {
		// A null source keeps the current provider instead of clearing it.
		if (gomProvider != null) {
			_gomProvider = gomProvider.getGomProvider();
		}
		return this;
	}

	/**
	 * Sets the data node to initialize the new data object with.
	 *
	 * @param dataNode Data XML node.
	 *
	 * @return Returns builder instance.
	 */
	public DataBuilder from(final Node dataNode) {
		_dataNode = dataNode;
		return this;
	}

	/**
	 * Converts the given data XML into an XML node and sets this as data node.
	 *
	 * @param dataXml Plain data XML
	 *
	 * @return Returns data builder instance.
	 */
	public DataBuilder from(final String dataXml) {
		// A null or empty string yields a null node, so no values are read from XML.
		return from(xml2element(dataXml));
	}

	/**
	 * Sets the monoglot configuration for this data object.
	 *
	 * @param monoglot The monoglot configuration.
	 *
	 * @return Returns data builder instance.
	 */
	public DataBuilder monoglot(final Monoglot monoglot) {
		_monoglot = monoglot;
		return this;
	}

	/**
	 * Constructs the actual data object. This object is a new instance on every call.
	 *
	 * @return new data object instance, never {@code null}.
	 */
	public DataImpl toData() {
		// The monoglot setting must be assigned before this line, because determineForm reads it
		// to decide whether to clone the form.
		final DataImpl data = new DataImpl(_specialistsBroker, _owner, determineForm(_gomProvider), _release);
		data.setMeta(_meta);
		data.setDefault(_default);
		data.setMonoglot(_monoglot);

		// process data node
		if (_dataNode != null) {
			try
			{
				// Only direct CMS_VALUE children of the data node are read; other nodes, such as
				// whitespace text, are skipped.
				for (Node node = _dataNode.getFirstChild(); node != null; node = node.getNextSibling())
				{
					if ("CMS_VALUE".equals(node.getNodeName()))
					{
						final Element value = (Element)node;
						final String name = value.getAttribute("name");

						try
						{
							// A name that the form does not define raises IllegalArgumentException
							// and that value is dropped. If the same name appears twice, the later
							// value overwrites the earlier one.
							data.create(name, value);
						}
						catch (final IllegalArgumentException e) {
							// Data contains an unknown variable, so ignore it
						}
					}
				}
			}
			catch (final RuntimeException e) { throw e; }
			catch (final Exception e)
			{
				// Runtime exceptions are rethrown unchanged; only checked exceptions are wrapped
				// as DataCorruptException.
				throw new DataCorruptException("Unable to parse DataXML: " + e, e);
			}
		}
		final List<String> dataXmlNames = new ArrayList<String>();
		for (DataValue dataValue : data) {
			dataXmlNames.add(dataValue.getName());
		}

		// look up all variables in the given form, that are currently not part of the data set
		// and create them
		for (String name : data.getVariableNames()) {
			if (!dataXmlNames.contains(name)) {
				try {
					data.create(name, null);
				} catch (final RuntimeException e) {
					throw e;
				} catch (final Exception e) {
					throw new DataCorruptException("Unable to create editor " + name, e);
				}
			}
		}

		return data;
	}

	/**
	 * Determines the actual GOM form to use for the new data. If a monoglot configuration is set a
	 * clone of the given form is returned with monoglot settings applied.
	 *
	 * @param form The form potentially on which the returned form is based.
	 *
	 * @return Returns the GOM form to use.
	 */
	private GomEditorProvider determineForm(final GomEditorProvider form) {
		if (form == null) {
			return null;
		}
		// A clone is made only when a monoglot setting with a language is present; otherwise the
		// shared form is used as it is.
		if (_monoglot != null && _monoglot.getLanguage() != null) {
			return createMonoglotClone(form);
		}
		return form;
	}

	/**
	 * Clones the given GOM form, switching all language options to false. Overridden default values which are set in the original GOM will be
	 * transfered to the clone GOM.
	 *
	 * @param form The form to clone.
	 *
	 * @return Returns clone form.
	 */
	final GomModule createMonoglotClone(final GomEditorProvider form) {
		// The form is copied by serializing it and parsing it again, so the original form is not
		// modified by the changes below.
		final GomTransformer transformer = new GomTransformer(_specialistsBroker);
		final String formDefinition = transformer.transformGomElement(form);
		final GomModule reform = GomParser.on(_specialistsBroker).parseModule(formDefinition);
		for (GomFormElement formElement : reform.forms()) {
			if (formElement instanceof AbstractGomFormElement) {
				((AbstractGomFormElement) formElement).setUseLanguages(YesNo.NO);
			}
			// Default values are copied from the original form by editor name; where the original
			// has no default, the parsed default stays.
			final GomFormElement formerElement = form.findEditor(formElement.name());
			if (formerElement != null) {
				final EditorValue<?> defaultValue = formerElement.getDefaultValue();
				if (defaultValue != null) {
					formElement.setDefaultValue(defaultValue);
				}
			}
		}
		return reform;
	}

	private static Element xml2element(final String dataXML) {
		if (dataXML == null || dataXML.isEmpty()) {
			return null;
		}

		return XmlUtilities.nparse(dataXML).getDocumentElement();
	}
}
