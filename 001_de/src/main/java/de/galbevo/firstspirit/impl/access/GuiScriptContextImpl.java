package de.galbevo.firstspirit.impl.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.agency.ValidationAgentImpl;
import de.galbevo.firstspirit.client.gui.GomModuleDialog;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Script context for scripts started from the GUI. It adds access to the GuiHost, the script and
 * form dialogs built from the script's GOM source.
 */
public class GuiScriptContextImpl extends ClientScriptContextImpl implements GuiScriptContext {

	private static final Class<?> LOGGER = GuiScriptContextImpl.class;
	private final GuiHost _host;
	private final Script _script;
	private final SpecialistsBroker _broker;

	/**
	 * Constructor for script context used by scripts introduced via GUI-Editor.
	 * 
	 * @param host
	 *            Object holding informational data about Session / GUI frame /
	 *            ...
	 * @param script
	 *            Object representing script (if anyone needs it)
	 * @param storeElement
	 *            Store object whose context menu action called up the script
	 */
	protected GuiScriptContextImpl(final GuiHost host, final Script script, final StoreElement storeElement) {
		this(host, script, storeElement, new HashMap<String, Object>());
	}

	protected GuiScriptContextImpl(final GuiHost host, final Script script, final StoreElement storeElement,
			final Map<String, Object> properties) {
		super(host.getConnection(), host.getUserService(), storeElement, properties);
		_host = host;
		_script = script;
		// Specialist requests go through a broker bound to this host, not through the broker of
		// the superclass.
		_broker = GuiHostDelegatingSpecialistsBroker.from(host);
		setProperty("sessionId", _host.getSessionID());
	}

	/**
	 * Creates new scriptcontext object for given store element
	 * 
	 * @param host
	 *            the GuiHost
	 * @param script
	 *            the script
	 * @param storeElement
	 *            the store element
	 * @return a new GuiScriptContext
	 */
	public static GuiScriptContextImpl createContext(final GuiHost host, final Script script, final StoreElement storeElement) {
		return new GuiScriptContextImpl(host, script, storeElement, new HashMap<String, Object>());
	}

	@Override
	public <S> S requestSpecialist(final SpecialistType<S> type) {
		return _broker.requestSpecialist(type);
	}

	@Override
	public GuiHost getGuiHost() {
		return _host;
	}

	/**
	 * show (and return) a dialog for given GuiXml with optional skipped
	 * language tabs.
	 * 
	 * @param showLanguages
	 *            if false, only the master language is shown.
	 * @param name
	 *            the name of a CMS_GROUP to determine which group of data is shown in the GUI
	 * @return the {@link Data} entered in the dialog, may be null if the dialog was canceled.
	 */
	private Data showGui(final boolean showLanguages, final String name) {
		try {
			String guixml = getScript().getGomSource();
			if (guixml == null) {
				// A script without GOM source gets an empty module, so the dialog still opens with
				// no fields.
				guixml = "<CMS_MODULE>\n</CMS_MODULE>";
			}
			Element moduleRoot = XmlUtilities.nparse(guixml).getDocumentElement();

			Element namedNode = moduleRoot;

			// When a name is given, only a direct child CMS_GROUP with that name attribute becomes
			// the module root. Nested groups are not searched, and if nothing matches the whole
			// module is used.
			if (name != null) {
				Node currNode = moduleRoot.getFirstChild();
				while (currNode != null) {

					if (currNode.getNodeType() == Node.ELEMENT_NODE && "CMS_GROUP".equals(((Element) currNode).getTagName())) {
						Element elem = (Element) currNode;
						String nameAttr = elem.getAttribute("name");
						if (nameAttr != null && nameAttr.equals(name)) {
							NamedNodeMap attributes = elem.getAttributes();
							// the attribute map is live, so remove from the end
							for (int i = attributes.getLength() - 1; i >= 0; i--) {
								Node node = attributes.item(i);
								// All attributes of the chosen group are removed before it is
								// parsed as a module root, since the group's own attributes would
								// not fit there.
								elem.removeAttribute(node.getNodeName());
							}
							namedNode = elem;
							break;
						}
					}

					currNode = currNode.getNextSibling();
				}
			}

			final List<Language> languages;
			if (showLanguages) {
				// show all languages
				languages = null;
			} else {
				// show master only
				languages = Collections.singletonList(_broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage());
			}

			final GomModule module = new GomParser(getUserService()).parseModule(XmlUtilities.getXML(namedNode));
			module.setDefaults(getScript().getDefaults());

			GomModuleDialog dialog = GomModuleDialog.getBuilder()
					.host(getGuiHost())
					.gom(module)
					.gomSourceProvider(getScript())
					.ruleset(Rules.from(getScript()))
					.showTabs(showLanguages)
					.languages(languages)
					.validateOnOk()
					.build();
			// The dialog is opened locked, and getResult returns only after the user closes it.
			// Data is returned only when the user confirmed with OK; a cancel gives null.
			dialog.setLock(true);
			final Data result = dialog.getResult();
			return dialog.isOk() ? result : null;
		} catch (final Exception e) {
			// Any failure, whether in parsing or in the dialog, is logged and turned into a null
			// result, the same as a cancel.
			Logging.logError("Unable to load GuiXML!", e, LOGGER);
		}
		return null;
	}

	/**
	 * Shows a form (generated from the associated GuiXML) and returns the
	 * entered no multi language data.
	 * 
	 * @return a {@link de.galbevo.firstspirit.forms.FormData}
	 */
	@Override
	public FormData showForm() {
		return showForm(false);
	}

	/**
	 * Shows a form (generated from the associated GuiXML)
	 * and returns the entered data.
	 *
	 * @param showLanguages if true are registered languages of current
	 * project shown, otherwise is only base language shown
	 * @return a {@link de.galbevo.firstspirit.forms.FormData} object
	 */
	@Override
	public FormData showForm(final boolean showLanguages) {
		return showForm(showLanguages, null);
	}

	@Override
	public FormData showForm(final boolean showLanguages, final String name){
		// A null result from a cancel or an error is passed on as null instead of an empty
		// FormData.
		final Data data = showGui(showLanguages, name);
		if (data == null) {
			return null;
		}
		final DataWrappingFormData wrapper = new DataWrappingFormData(data);
		return ApiDelegatesFactory.createFormData(wrapper);
	}

	@Override
	public boolean isOnHomePage() {
		IDProvider node = getElement();
		// This is true only when the context element is the project root node of the GUI tree.
		return (node instanceof GuiProjectRoot.ProjectRootElement);
	}
	
	public boolean isWebClient() {
		return false;
	}

	@Override
	public Script getScript() {
		return _script;
	}

	/**
	 * Wraps a ValidationAgentImpl and creates it on the first call, so the context broker is used
	 * only when validation actually runs.
	 */
	private class DelegatingValidationAgent implements ValidationAgent {
		private ValidationAgent _delegate = null;

		private ValidationAgent getDelegate() {
			if (_delegate == null) {
				_delegate = new ValidationAgentImpl(_broker);
			}
			return _delegate;
		}

		@Override
		public MultiFormValidationReport validate(final IDProvider iElement, final ValidationScope iValidationScope) {
			return getDelegate().validate(iElement, iValidationScope);
		}

		@Override
		public MultiFormValidationReport validate(final FormData iFormData, final Iterable<Language> iLanguages, final ValidationScope iValidationScope) {
			return getDelegate().validate(iFormData, iLanguages, iValidationScope);
		}
	}
	
}
