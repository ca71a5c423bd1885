/*
 * Connects elements in a browser-rendered page that carry editor, button or template markers to
 * client actions. process walks an FsElementCollection, builds an FsElementNode for each element
 * from its editor, button and template identifiers, and registers the non-empty ones with a node
 * handler bound to this object. That handler then calls back here for context menus, clicks,
 * drag-enter, drag-leave and drops. Drops are checked against transfer constraints and then either
 * run a button's drop script or open the owning element and hand the commodities to the matching
 * form editor. A template context action opens TemplateInspector, a draggable translucent popup
 * that lists the nested templates around the element and opens each one at its source position.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButton;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.ModuleAdminAgentImpl;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.SystemModuleAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorNode;
import de.galbevo.firstspirit.client.FocusUtil;
import de.galbevo.firstspirit.client.FsButtonIdentifier;
import de.galbevo.firstspirit.client.FsTemplateIdentifier;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.text.PlainString;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.generate.TransferConstraintUtil;
import de.galbevo.firstspirit.generate.TransferTypeConstraint;
import de.galbevo.firstspirit.store.StoreElementTypes;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferWrappingCommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetTransferRequest;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;
import de.galbevo.firstspirit.ui.views.swing.templatestore.TextFocus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLElement;

/**
 * Acts as action provider, drop decorator and drop handler for every node it registers, so all
 * handler callbacks for those nodes end up in this class.
 */
class BrowserNodeHandlerFsElements
	implements BrowserNodeActionProvider<BrowserNodeHandlerFsElements.FsElementNode>,
	           BrowserNodeHandlerBuilder.ElementDropDecorator<BrowserNodeHandlerFsElements.FsElementNode>,
	           BrowserNodeHandlerBuilder.DropHandler<BrowserNodeHandlerFsElements.FsElementNode> {
	/**
	 * Browser whose page is processed; it also evaluates button parameter expressions and runs
	 * button result callbacks.
	 */
	private Browser _browser;
	private SpecialistsBroker _broker;

	/**
	 * Must run before process, because process, the handler callbacks and every FsElementNode read
	 * both fields.
	 */
	public void init(Browser browser, SpecialistsBroker broker) {
		_browser = browser;
		_broker = broker;
	}

	/**
	 * Does nothing unless the browser supports node events. One handler is bound for all entries
	 * with selection disabled, each entry gets its own node, and the template store is looked up
	 * once and reused to resolve button templates.
	 */
	public void process(FsElementCollection elements) {
		if(_browser instanceof BrowserNodeEventSupporting) {
			final BrowserNodeEventSupporting events = (BrowserNodeEventSupporting)_browser;
			final BrowserNodeHandlerBuilder<FsElementNode> builder = events.createNodeHandlerBuilder();
			builder.setActionProvider(this);
			builder.setElementDropDecorator(this);
			builder.addDropHandler(this);
			builder.setSelectionMode(BrowserNodeHandlerBuilder.SelectionMode.NONE);
			final BrowserNodeHandler<FsElementNode> handler = builder.bind();

			final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
			final Store templatestore = storeAgent.getStore(Store.Type.TEMPLATESTORE);

			for(final FsElementCollection.FsElementEntry entry : elements.getAll()) {
				final Element element = entry.getElement();
				final FsElementNode node = new FsElementNode(element);
				final EditorIdentifier editorIdentifier = entry.getEditorIdentifier();
				if(editorIdentifier != null) {
					TransferConstraint constraint = null;
					TransferTypeConstraint types = null;
					// initEditor runs only when at least one of the two attributes is non-empty;
					// otherwise the editor identifier is not stored and does not count toward the
					// node being non-empty.
					final String constraintAttr = element.getAttribute("data-fs-transfer-constraint");
					if(!StringUtil.isEmpty(constraintAttr)) {
						constraint = TransferConstraint.decode(constraintAttr);
					}
					final String typesAttr = element.getAttribute("data-fs-transfer-types");
					if(!StringUtil.isEmpty(typesAttr)) {
						types = TransferTypeConstraint.decode(typesAttr);
					}

					if(constraint != null || types != null) {
						node.initEditor(editorIdentifier, constraint, types);
					}
				}
				final FsButtonIdentifier buttonIdentifier = entry.getButtonIdentifier();
				if(buttonIdentifier != null) {
					final String editorName = buttonIdentifier.getEditorName();
					final long templateId = buttonIdentifier.getTemplateId();
					// A button is wired only when its identifier names an editor, has a
					// non-negative template id, the template exists and the named form element is
					// a GomButton; in any other case the button part stays unset.
					if(editorName != null && templateId > -1) {
						final Template template = (Template)templatestore.getStoreElement(templateId);
						if(template != null) {
							final GomFormElement gom = template.getGomProvider().findEditor(editorName);
							if(gom instanceof GomButton) {
								node.initButton(buttonIdentifier, (GomButton)gom);
							}
						}
					}
				}

				final FsTemplateIdentifier templateIdentifier = entry.getTemplateIdentifier();
				if(templateIdentifier != null) {
					node.initTemplate(templateIdentifier);
				}

				// Elements with none of the three parts are not registered, so they get no menu,
				// click or drop behaviour.
				if(!node.isEmpty()) {
					handler.register(element, node);
				}
			}
		}
	}

	/**
	 * When several nodes are passed, only the first node's menu is used; a null menu from that
	 * node becomes an empty list.
	 */
	public List<Action> onContextMenu(List<FsElementNode> nodes) {
		if(nodes != null && !nodes.isEmpty()) {
			final List<Action> actions = nodes.get(0).contextMenu();
			if(actions != null) {
				return actions;
			}
		}

		return Collections.emptyList();
	}

	/**
	 * FsElementNode.click returns null for nodes without a button part.
	 */
	public Action onClick(FsElementNode node) {
		return node.click(_browser);
	}

	/**
	 * Adds the drop border class only when the node would accept the dragged commodities, so the
	 * highlight matches what onDrop will accept.
	 */
	public void onDragEnter(Element element, FsElementNode node, CommodityContainer commodities) {
		if(node.isAllowed(commodities)) {
			addStyle((HTMLElement)element, FsHtmlBorder.DROP);
		}
	}

	/**
	 * Runs without an acceptance check; removeStyle leaves the class attribute untouched when the
	 * class is absent.
	 */
	public void onDragLeave(Element element, FsElementNode node) {
		removeStyle((HTMLElement)element, FsHtmlBorder.DROP);
	}

	/**
	 * Re-checks acceptance before dropping, so a node that rejects the commodities receives
	 * nothing.
	 */
	public void onDrop(CommodityContainer commodities, FsElementNode node) throws TransferException {
		if(node.isAllowed(commodities)) {
			node.drop(_browser, commodities);
		}
	}

	/**
	 * Splits the class attribute on runs of whitespace and looks for an exact token: "a  x"
	 * contains x, "a  xy" does not. A null class attribute contains nothing.
	 */
	private static boolean hasStyle(final String className, final String searchFor) {
		return className != null && Arrays.asList(className.split("\\s+")).contains(searchFor);
	}

	/**
	 * Appends the border's style class after one space, or uses it alone when the class is empty.
	 * Nothing changes if the token is already present, so repeated drag-enter events do not stack
	 * it. DocumentGoneException is ignored.
	 */
	private static void addStyle(final HTMLElement element, final FsHtmlBorder type) {
		try {
			String css = element.getClassName();
			if(!hasStyle(css, type.style(true))) {
				css = StringUtil.isEmpty(css) ? "" : css + ' ';
				css += type.style(true);
				element.setClassName(css);
			}
		} catch(DocumentGoneException e) {
			/* nop */
		}
	}

	/**
	 * Removes the first matching token and rewrites the class with single spaces, so "a  x b"
	 * becomes "a b" when x is removed. When the token is absent the attribute is not rewritten.
	 */
	private static void removeStyle(final HTMLElement htmlElement, final FsHtmlBorder type) {
		try {
			String css = htmlElement.getClassName();
			css = StringUtil.isEmpty(css) ? "" : css;
			final List<String> list = new ArrayList<String>(Arrays.asList(css.split("\\s+")));
			if(list.remove(type.style(true))) {
				css = StringUtil.implode(list, " ").trim();
				htmlElement.setClassName(css);
			}
		} catch(DocumentGoneException e) {
			/* nop */
		}
	}

	/**
	 * Per-element state for one registered element. It is an inner class because its methods read
	 * the enclosing _broker and _browser. Any mix of button, editor and template parts may be set,
	 * and the button part takes precedence over the editor part for drop checks and drops.
	 */
	class FsElementNode {
		private final Element                   _element;
		private       GomButton                 _buttonEditor;
		private       FsButtonIdentifier        _buttonIdentifier;
		private       TransferConstraint        _buttonConstraint;
		private       List<TransferType<?>>     _buttonTransferTypes;
		private       EditorIdentifier          _editorIdentifier;
		private       TransferConstraint        _editorConstraint;
		private       TransferTypeConstraint    _editorTypeConstraint;
		private       FsTemplateIdentifier      _templateIdentifier;

		FsElementNode(final Element element) {
			_element = element;
		}

		public void initButton(final FsButtonIdentifier buttonIdentifier, final GomButton buttonEditor) {
			_buttonEditor = buttonEditor;
			_buttonIdentifier = buttonIdentifier;
			// Constraint and transfer types are read once here from the button definition, and
			// later acceptance checks use these cached values.
			_buttonConstraint = buttonEditor.getTransferConstraints(_broker);
			_buttonTransferTypes = buttonEditor.getTransferTypes(_broker);
		}

		public void initEditor(final EditorIdentifier editorIdentifier, final TransferConstraint editorConstraint, final TransferTypeConstraint editorTypeConstraint) {
			_editorIdentifier = editorIdentifier;
			_editorConstraint = editorConstraint;
			_editorTypeConstraint = editorTypeConstraint;
		}

		public void initTemplate(final FsTemplateIdentifier templateIdentifier) {
			_templateIdentifier = templateIdentifier;
		}

		public boolean isEmpty() {
			return _editorIdentifier == null && _buttonIdentifier == null && _templateIdentifier == null;
		}

		/**
		 * A configured button decides alone; the editor is consulted only when the button has
		 * neither a constraint nor transfer types. drop follows the same order, so the part that
		 * approved a drag is the part that receives it.
		 */
		public boolean isAllowed(final CommodityContainer commodities) {
			if(_buttonIdentifier != null && (_buttonConstraint != null || _buttonTransferTypes != null)) {
				return isAllowedOnButton(commodities);
			}
			if(_editorIdentifier != null && (_editorConstraint != null || _editorTypeConstraint != null)) {
				return isAllowedOnEditor(commodities);
			}

			return false;
		}

		public void drop(final Browser browser, final CommodityContainer commodities) {
			if(_buttonIdentifier != null && (_buttonConstraint != null || _buttonTransferTypes != null)) {
				dropOnButton(browser, commodities);
			} else if(_editorIdentifier != null && (_editorConstraint != null || _editorTypeConstraint != null)) {
				dropOnEditor(commodities);
			}
		}

		/**
		 * Only buttons react to clicks; the returned action runs the click script when it is
		 * performed, not now.
		 */
		public Action click(final Browser browser) {
			if(_buttonIdentifier != null) {
				return clickButton(browser);
			}

			return null;
		}

		public List<Action> contextMenu() {
			if(_templateIdentifier != null) {
				return contextMenuTemplate();
			}

			return null;
		}

		/**
		 * Looks only at store elements in the container. The first element whose type the
		 * constraint allows decides: media pass if their picture-or-not kind is allowed, datasets
		 * if their table template's entity type name is allowed, and any other type passes
		 * outright. Later elements are not examined once one matches, and a null constraint or no
		 * matching element gives false.
		 */
		private boolean isAllowed(final CommodityContainer commodities, final TransferConstraint constraint) {
			if(constraint != null) {
				final TransferTypeImpl<StoreElement> type = TransferAgentImpl.get().getPrimaryType();
				final List<StoreElement> elements = commodities.get(type);
				for(final StoreElement element : elements) {
					final StoreElementType elementType = StoreElementTypes.from(element);
					if(constraint.isElementTypeAllowed(elementType)) {
						if(element instanceof Media) {
							return constraint.isMediaTypeAllowed(((Media)element).getType() == Media.PICTURE);
						} else if(element instanceof Dataset) {
							return constraint.isEntityTypeAllowed(((Dataset)element).getTableTemplate().getEntityType().getName());
						} else {
							return true;
						}
					}
				}
			}

			return false;
		}

		private List<Action> contextMenuTemplate() {
			{
				// The action is hidden when the user lacks the fsdebugger module permission in the
				// current project. If the check itself throws, the error is only logged and the
				// action is still offered.
				final ModuleAdminAgentImpl moduleAdminAgent = (ModuleAdminAgentImpl)_broker.requireSpecialist(ModuleAdminAgent.TYPE);
				try {
					if(!moduleAdminAgent.isAllowed(_broker.<UserAgent>requireSpecialist(UserAgent.TYPE).getUser(), ((ProjectAgentImpl)_broker.requireSpecialist(ProjectAgent.TYPE)).getProject(), "fsdebugger")) {
						return Collections.emptyList();
					}
				} catch(final Exception e) {
					Logging.logDebug("could not open debugger - " + e, BrowserNodeHandlerFsElements.class);
				}
			}
			// Performing the action opens the inspector first. Then, in a later event-queue turn,
			// it loads the debugger service class from the fsdebugger module, fetches that service
			// and calls startApp by reflection; any failure there is only logged and leaves the
			// inspector open.
			return Collections.<Action>singletonList(new AbstractAction("Template Inspection") {
				public void actionPerformed(final ActionEvent ae) {
					TemplateInspector.inspect(_broker, _browser, _element, _templateIdentifier);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								final SystemModuleAgent systemModuleAgent = _broker.<SystemModuleAgent>requireSpecialist(SystemModuleAgent.TYPE);
								final Class<?> clazz = systemModuleAgent.loadClass("fsdebugger", "de.galbevo.firstspirit.debugger.client.TemplateDebuggerService");
								final Object service = _broker.<ServicesBroker>requireSpecialist(ServicesBroker.TYPE).getService(clazz);
								final Method startApp = clazz.getMethod("startApp");
								startApp.invoke(service);
							} catch(final Exception e) {
								Logging.logDebug("could not open debugger - " + e, BrowserNodeHandlerFsElements.class);
							}
						}
					});
				}
			});
		}

		/**
		 * The element-based constraint is checked first. Otherwise, if the container can report
		 * its transfer types, those types are turned into a constraint and matched against the
		 * editor's type constraint.
		 */
		private boolean isAllowedOnEditor(final CommodityContainer commodities) {
			if(isAllowed(commodities, _editorConstraint)) {
				return true;
			} else if(_editorTypeConstraint != null && commodities instanceof TransferWrappingCommodityContainer) {
				final Set<TransferType<?>> containingTransferTypes = ((TransferWrappingCommodityContainer)commodities).getContainingTransferTypes();
				final TransferTypeConstraint typeConstraint = TransferConstraintUtil.create(new ArrayList<TransferType<?>>(containingTransferTypes));
				if(_editorTypeConstraint.matches(typeConstraint)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Each guard returns silently: no editor node or one inside an item node, an unknown
		 * language abbreviation, a target that is not a DataProvider, or an editor name missing
		 * from its form.
		 */
		private void dropOnEditor(final CommodityContainer commodities) {
			final EditorNode editorNode = _editorIdentifier.getEditorNode();
			if(editorNode == null || editorNode.getItemNode() != null) {
				return;
			}

			final String abbreviation = EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION.get(_editorIdentifier);
			final LanguageAgent languageAgent = _broker.requireSpecialist(LanguageAgent.TYPE);
			final Language language = languageAgent.getProjectLanguages(false).get(abbreviation);
			if(language == null) {
				return;
			}

			final IDProvider element = FocusUtil.retrieveNode(_broker, _editorIdentifier);
			if(!(element instanceof DataProvider)) {
				return;
			}

			final DataProvider provider = (DataProvider)element;
			final FormData formData = provider.getFormData();
			final GomEditorProvider form = formData.getForm();
			final String editorName = editorNode.getName();
			final GomFormElement editor = form.findEditor(editorName);
			if(editor == null) {
				return;
			}

			// The element is opened in the foreground with the language's form view focused on the
			// editor. The transfer runs in the callback once opening is done, because only then is
			// the editorial control for the element requested.
			final UIStoreAgent storeAgent = _broker.requireSpecialist(UIStoreAgent.TYPE);
			final GuiStoreElement uiElement = storeAgent.getUiElement(element);
			assert uiElement != null;

			final UIViewAgent uiViewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
			final View.Identifier identifier = uiViewAgent.getIdentifier(language);
			final FormViewFocus formFocus = new FormViewFocus(_editorIdentifier, true, false);
			final ViewFocus viewFocus = uiViewAgent.createFocus(identifier, formFocus);

			ClientUtil.show(uiElement).openInForeground(true).focusOn(viewFocus).callBack(new DoneCallback.Adapter() {
				public void onDone() {
					final EditorialViewControlAgent controlAgent = _broker.requireSpecialist(EditorialViewControlAgent.TYPE);
					final EditorialViewControlAgent.UIControl uiControl = controlAgent.requireControl(element);
					final SwingGadgetRequestHandler requestHandler = uiControl.getAspect(SwingGadgetRequestHandler.TYPE);
					if(requestHandler == null) {
						return;
					}

					// Remembers whether the element was already locked, so it is unlocked
					// afterwards only if this drop locked it. A failed lock aborts the drop after
					// lock has shown an error.
					final boolean wasLocked = uiElement.isLocked();
					if(!wasLocked && !lock(uiElement)) {
						return;
					}

					// Sends the transfer request for the editor in the chosen language, then
					// saves. Any failure is logged, and the finally block restores the earlier
					// lock state even when the transfer or save throws.
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						public void run() {
							try {
								final GadgetIdentifier gadgetIdentifier = GadgetIdentifier.from(editor).forLanguage(language);
								requestHandler.handle(new SwingGadgetTransferRequest(gadgetIdentifier, commodities));
								uiElement.save("Transfer receiving...", false);
							} catch(Exception e) {
								Logging.logError(e.getMessage(), e, BrowserNodeHandlerFsElements.class);
							} finally {
								if(!wasLocked) {
									unlock(uiElement);
								}
							}
						}
					});
				}
			}).execute();
		}

		/**
		 * Returns true when locking succeeded; lock and deletion failures are logged, shown in an
		 * error dialog and turned into false.
		 */
		private boolean lock(final GuiStoreElement tabElement) {
			try {
				tabElement.lock(false);
				return true;
			} catch(final LockException e) {
				Logging.logError(e.getMessage(), e, BrowserNodeHandlerFsElements.class);
				CMSDialog.showErrorDialog(e);
			} catch(final ElementDeletedException e) {
				Logging.logError(e.getMessage(), e, BrowserNodeHandlerFsElements.class);
				CMSDialog.showErrorDialog(e);
			}

			return false;
		}

		/**
		 * Unlike lock, failures here are only logged and no dialog is shown.
		 */
		private void unlock(final GuiStoreElement tabElement) {
			try {
				tabElement.unlock(false, "unlock", false);
			} catch(final LockException e) {
				Logging.logError(e.getMessage(), e, BrowserNodeHandlerFsElements.class);
			} catch(final ElementDeletedException e) {
				Logging.logError(e.getMessage(), e, BrowserNodeHandlerFsElements.class);
			}
		}

		/**
		 * The element-based constraint is checked first. Otherwise the drop is accepted as soon as
		 * any transfer type in the container is in the button's list; an empty list is treated
		 * like no list.
		 */
		private boolean isAllowedOnButton(final CommodityContainer commodities) {
			if(isAllowed(commodities, _buttonConstraint)) {
				return true;
			} else if(_buttonTransferTypes != null && !_buttonTransferTypes.isEmpty() && commodities instanceof TransferWrappingCommodityContainer) {
				final Set<TransferType<?>> containingTransferTypes = ((TransferWrappingCommodityContainer)commodities).getContainingTransferTypes();
				for(final TransferType<?> type : containingTransferTypes) {
					if(_buttonTransferTypes.contains(type)) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Does nothing when the button defines no drop script. The commodities go into the script
		 * parameters, which is how the script can tell a drop from a click.
		 */
		private void dropOnButton(final Browser browser, final CommodityContainer commodities) {
			final Executable executable = _buttonEditor.getDropExecutable(_broker);
			if(executable != null) {
				final Map<String, Object> parameter = getButtonParameter(browser, _broker, commodities);
				executeButton(browser, executable, parameter);
			}
		}

		/**
		 * The click script is looked up when the action is performed rather than when it is
		 * created, and a missing script makes the action do nothing.
		 */
		private Action clickButton(final Browser browser) {
			return new AbstractAction() {
				public void actionPerformed(final ActionEvent e) {
					final Executable executable = _buttonEditor.getClickExecutable(_broker);
					if(executable != null) {
						final Map<String, Object> parameter = getButtonParameter(browser, _broker, null);
						executeButton(browser, executable, parameter);
					}
				}
			};
		}

		/**
		 * After the script runs, its result is passed to the button's JavaScript callback, if one
		 * is set, by building a call expression: callback text cb and converted result r give
		 * "(cb)(r);". The parentheses let the callback be a function expression as well as a name.
		 * A failing callback is only logged as a warning.
		 */
		private void executeButton(final Browser browser, final Executable executable, final Map<String, Object> parameter) {
			final Object result = executable.execute(parameter);
			final String callback = _buttonIdentifier.getCallback();
			if(callback != null) {
				// process result
				final StringBuilder script = new StringBuilder();
				script.append('(');
				script.append(callback);
				script.append(")(");
				script.append(browser.convertToScript(result));
				script.append(");");

				try {
					browser.executeScript(script.toString());
				} catch(final Exception e) {
					Logging.logWarning("Failed to invoke button javascript result callback: " + callback, BrowserNodeHandlerFsElements.class);
				}
			}
		}

		/**
		 * Builds the script parameters in layers, where a later put overwrites an earlier value
		 * with the same key. The order is identifier parameters, then language and element, then
		 * the button's own params, and finally drop, dropdata and context.
		 */
		private Map<String, Object> getButtonParameter(final Browser browser, final SpecialistsBroker broker, final CommodityContainer commodities) {
			final Map<String, Object> parameter = new HashMap<String, Object>();
			final Map<String, Object> identifierParameter = _buttonIdentifier.getParameter();
			if(identifierParameter != null) {
				for(final Map.Entry<String, Object> entry : identifierParameter.entrySet()) {
					final String key = entry.getKey();
					Object value = entry.getValue();
					// PlainString values are JavaScript expressions evaluated in the page; if
					// evaluation throws, the PlainString itself stays as the value. Null values,
					// including null evaluation results, are left out.
					if(value instanceof PlainString) {
						try {
							value = browser.evaluateScript(value.toString());
						} catch(final Exception e) {
							Logging.logWarning("Failed to evaluate button javascript parameter: " + key + "=>" + value.toString(), BrowserNodeHandlerFsElements.class);
						}
					}

					if(value != null) {
						parameter.put(key, value);
					}
				}
			}

			final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);

			Language language = null;
			FormData formData = null;
			// Language and element come from the editor identifier when the node has one. Form
			// data is passed only for a DataProvider whose editor node is absent or not inside an
			// item node.
			if(_editorIdentifier != null) {
				final String abbreviation = EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION.get(_editorIdentifier);
				if(abbreviation != null) {
					language = languageAgent.getProjectLanguages(false).get(abbreviation);
					if(language != null) {
						parameter.put("language", language);
					}
				}
				final IDProvider element = FocusUtil.retrieveNode(_broker, _editorIdentifier);
				if(element != null) {
					parameter.put("element", element);
					if(element instanceof DataProvider) {
						final EditorNode editorNode = _editorIdentifier.getEditorNode();
						if(editorNode == null || editorNode.getItemNode() == null) {
							formData = ((DataProvider)element).getFormData();
						}
					}
				}
			}

			// When no project language was found, params gets the master language instead.
			if(language == null) {
				language = languageAgent.getMasterLanguage();
			}

			parameter.putAll(_buttonEditor.params(formData, language));

			// A click gives env PREVIEW and FS_BUTTON with drop=false and no dropdata; a drop adds
			// DROP, sets drop=true and passes the container as dropdata.
			final EnumSet<BaseContext.Env> env = EnumSet.of(BaseContext.Env.PREVIEW, BaseContext.Env.FS_BUTTON);
			if(commodities != null) {
				env.add(BaseContext.Env.DROP);
				parameter.put("dropdata", commodities);
			}
			parameter.put("drop", commodities != null);
			parameter.put("context", BaseContextImpl.createContext(broker, env.toArray(new BaseContext.Env[env.size()])));

			return parameter;
		}
	}

	/**
	 * Popup window for one inspection. It is owned by the application window, uses a
	 * translucency-capable configuration and is made non-opaque so the panel's rounded shape
	 * shows. It closes on its close button, when the browser component stops showing, or on a page
	 * location change, and while open it keeps one page element highlighted.
	 */
	private static class TemplateInspector extends SelfDisposingWindow implements ActionListener, Browser.Listener, HierarchyListener {
		private final SpecialistsBroker _broker;
		private final Browser           _browser;
		private final TemplateStackPanel _panel;

		/**
		 * Creation and opening are handed to GuiUtil.execute together, so the window is built and
		 * shown in the same run.
		 */
		public static void inspect(final SpecialistsBroker broker, final Browser browser, final Element element, final FsTemplateIdentifier identifier) {
			GuiUtil.execute(new Runnable() {
				public void run() {
					new TemplateInspector(broker, browser).open(element, identifier);
				}
			});
		}

		TemplateInspector(final SpecialistsBroker broker, final Browser browser) {
			super(broker.<UIAgent>requireSpecialist(UIAgent.TYPE).getApplicationWindow(), AWTUtilitiesWrapper.getTranslucencyCapableGC());
			_broker = broker;
			_browser = browser;

			AWTUtilitiesWrapper.setWindowOpaque(this, false);
			setFocusableWindowState(true);

			_panel = new TemplateStackPanel(this);
			setContentPane(_panel);
		}

		/**
		 * Adds one row for each stack entry whose template id resolves in the template store and
		 * skips unknown ids without notice. It then packs, so getHeight below reflects the rows.
		 */
		public void open(final Element element, final FsTemplateIdentifier identifier) {
			for(final Pair<Element, FsTemplateIdentifier> entry : getTemplateStack(element, identifier)) {
				final Element entryElement = entry.getKey();
				final FsTemplateIdentifier templateIdentifier = entry.getValue();
				final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
				final Store templatestore = storeAgent.getStore(Store.Type.TEMPLATESTORE);
				final IDProvider template = templatestore.getStoreElement(templateIdentifier.getTemplateId());
				if(template != null) {
					_panel.addStackElement(entryElement, templateIdentifier, template);
				}
			}
			pack();

			// Places the window above the element with its bottom at the element's top, clamped to
			// the screen top: an element at y 80 with a window 150 high gives y 0. Without a
			// position the window is centred on the browser component, e.g. a component 800 wide
			// at x 100 and a window 300 wide give x 350, and the pointer arrow is hidden because
			// there is no target to point at.
			Point targetLocationOnScreen = null;
			if(element instanceof BrowserNode) {
				targetLocationOnScreen = ((BrowserNode)element).getLocationOnScreen();
				if(targetLocationOnScreen != null) {
					targetLocationOnScreen.y = Math.max(0, targetLocationOnScreen.y - getHeight());
				}
			}
			if(targetLocationOnScreen == null) {
				Component component = _browser.getBrowserComponent();
				Point location = component.getLocationOnScreen();
				targetLocationOnScreen = new Point();
				targetLocationOnScreen.x = location.x + (component.getWidth() - getWidth()) / 2;
				targetLocationOnScreen.y = location.y + (component.getHeight() - getHeight()) / 2;

				_panel._arrowHidden = true;
			}

			setLocation(targetLocationOnScreen);
			setVisible(true);

			// Listeners are attached only after the window is shown; close removes the same two
			// listeners.
			_browser.getBrowserComponent().addHierarchyListener(this);
			_browser.addBrowserListener(this);
			_panel.setHighlighting(element);
		}

		/**
		 * Reverses open: hides the window, sends followResistance(false) to undo the true sent by
		 * showTemplate, detaches both listeners and clears the highlight.
		 */
		public void close() {
			setVisible(false);

			_broker.<ActionEventsAgent>requireSpecialist(ActionEventsAgent.TYPE).process(FocusEvents.followResistance(false), null);
			_browser.getBrowserComponent().removeHierarchyListener(this);
			_browser.removeBrowserListener(this);
			_panel.clearHighlighting();
		}

		public void actionPerformed(final ActionEvent e) {
			close();
		}

		public void hierarchyChanged(final HierarchyEvent e) {
			// Closes only when a showing change leaves the browser component hidden, not on other
			// hierarchy changes.
			if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED && !e.getChanged().isShowing()) {
				close();
			}
		}

		public void onDocumentLoad(final String url) {
		}

		public void onDocumentComplete(final String url) {
		}

		public void onLocationChange(final String url) {
			close();
		}

		public void onFocusChange(final EnumSet<Browser.Modifier> modifiers, final Map<String, String> attributes) {
		}

		public boolean onBeforeLocationChange(final String url) {
			return false;
		}

		private void showTemplate(final FsTemplateIdentifier templateIdentifier, final IDProvider template) {
			_broker.<ActionEventsAgent>requireSpecialist(ActionEventsAgent.TYPE).process(FocusEvents.followResistance(true), null);

			final UIViewAgent uiViewAgent = _broker.requireSpecialist(UIViewAgent.TYPE);
			final View.Identifier identifier = uiViewAgent.getIdentifier(getTemplateSet(template, templateIdentifier));
			final ViewFocus focus = uiViewAgent.createFocus(identifier, TextFocus.create(templateIdentifier.getTemplateLine() - 1, templateIdentifier.getTemplateColumn() - 1));

			ClientUtil.show(template).openInForeground(true).focusOn(focus).execute();
		}

		/**
		 * Returns the chain of template markers from the outermost ancestor down to the given
		 * element, which is always last with the identifier it was given. The parent walk stops at
		 * the first node that is not an Element, and each ancestor with a data-fs-template-id
		 * attribute is prepended. For html > div > p > span, where div and p carry the attribute,
		 * the result is div, p, span.
		 */
		private static List<Pair<Element, FsTemplateIdentifier>> getTemplateStack(final Element element, final FsTemplateIdentifier identifier) {
			List<Pair<Element, FsTemplateIdentifier>> path = new ArrayList<Pair<Element, FsTemplateIdentifier>>();
			path.add(Pair.create(element, identifier));

			Node tmp = element;
			while((tmp = tmp.getParentNode()) != null && tmp instanceof Element) {
				if(((Element)tmp).hasAttribute("data-fs-template-id")) {
					final String templateId = ((Element)tmp).getAttribute("data-fs-template-id");
					if(templateId != null) {
						path.add(0, Pair.create((Element)tmp, new FsTemplateIdentifier(templateId)));
					}
				}
			}

			return path;
		}

		/**
		 * Picks the template set whose id matches the identifier and falls back to the project's
		 * first template set when none matches.
		 */
		private static TemplateSet getTemplateSet(final IDProvider template, final FsTemplateIdentifier templateIdentifier) {
			TemplateSet templateSet = null;
			final List<TemplateSet> templateSets = template.getProject().getTemplateSets();
			for(final TemplateSet entry : templateSets) {
				if(entry.getId() == templateIdentifier.getTemplateSetId()) {
					templateSet = entry;
					break;
				}
			}

			if(templateSet == null) {
				templateSet = templateSets.get(0);
			}
			return templateSet;
		}

		/**
		 * Content pane drawn as a rounded bubble with a pointer arrow at the bottom left; dragging
		 * its header moves the whole window. Rows are grouped under one header for each template.
		 */
		private class TemplateStackPanel extends JPanel implements MouseListener, MouseMotionListener {
			/**
			 * Both sizes feed the insets set in the constructor as well as the geometry in
			 * paintComponent, so changing one means checking both places.
			 */
			private static final int ARC_SIZE = 10;
			private static final int ARROW_SIZE = 20;
			private final JPanel _content;

			/**
			 * _template and _indention track the current group: rows for consecutive entries with
			 * the same template share one header and each indents one step further.
			 */
			private IDProvider _template;
			private int _indention;
			private Element _highlight;
			/**
			 * Set by open when the window has no anchor and by the first drag, after which the
			 * arrow no longer points at its target; nothing in this class sets it back to false.
			 */
			private boolean _arrowHidden;
			/**
			 * Screen positions captured on mouse press; while they are null, no drag is in
			 * progress.
			 */
			private Point _mouseStart;
			private Point _popupStart;

			TemplateStackPanel(final ActionListener closing) {
				setLayout(new BorderLayout());
				setOpaque(false);
				// The bottom inset of ARC_SIZE here and the content's bottom inset of ARROW_SIZE
				// keep the rows clear of the rounded corner and the arrow painted in
				// paintComponent.
				setBorder(BorderFactory.createEmptyBorder(0, 1, ARC_SIZE, 1));

				final JPanel header = new JPanel(new BorderLayout(0, 0));
				header.addMouseListener(this);
				header.addMouseMotionListener(this);
				final JLabel title = new JLabel("Template Inspection", StoreElementIcons.getIcon(TemplateStoreRoot.class), SwingConstants.LEADING);
				title.setBorder(BorderFactory.createEmptyBorder(3, 10, 0, 7));
				title.setIconTextGap(7);
				title.setOpaque(false);
				title.setForeground(new Color(8421504));
				title.setFont(title.getFont().deriveFont(Font.BOLD));
				header.add(title, BorderLayout.WEST);
				final JButton close = new JButton(IconLibrary.tabCloseActive);
				close.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 7));
				close.setRolloverIcon(IconLibrary.tabCloseActiveHover);
				close.setBorderPainted(false);
				close.setContentAreaFilled(false);
				close.addActionListener(closing);
				header.add(close, BorderLayout.EAST);
				header.add(new StoreLinePanel(Store.Type.TEMPLATESTORE), BorderLayout.SOUTH);
				add(header, BorderLayout.NORTH);

				_content = new JPanel();
				_content.setLayout(new BoxLayout(_content, BoxLayout.Y_AXIS));
				_content.setBorder(BorderFactory.createEmptyBorder(0, 0, ARROW_SIZE, 0));
				add(_content, BorderLayout.CENTER);
			}

			/**
			 * Clears any earlier highlight first, so at most one element carries the HOVER style.
			 */
			public void setHighlighting(final Element highlight) {
				clearHighlighting();

				_highlight = highlight;
				addStyle((HTMLElement)_highlight, FsHtmlBorder.HOVER);
			}

			public void clearHighlighting() {
				if(_highlight != null) {
					removeStyle((HTMLElement)_highlight, FsHtmlBorder.HOVER);
					_highlight = null;
				}
			}

			/**
			 * A new group header is added when the template differs from the previous entry's, and
			 * the indent is reset. Each row indents 7 pixels per level: entries A, A, B give
			 * header A, a row at 0, a row at 7, header B and a row at 0. Releasing the mouse on a
			 * row opens that template; hovering highlights its page element and shades the row.
			 */
			public void addStackElement(final Element element, final FsTemplateIdentifier identifier, final IDProvider template) {
				if(_template == null || !_template.equals(template)) {
					final JPanel panel = new JPanel(new BorderLayout());
					panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
					panel.setOpaque(false);

					final JLabel header = new JLabel(_broker.<UIAgent>requireSpecialist(UIAgent.TYPE).getDisplayName(template));
					header.setOpaque(true);
					header.setBorder(BorderFactory.createEmptyBorder(3, 9, 0, 6));
					header.setIconTextGap(7);
					header.setIcon(StoreElementIcons.getIcon(template));
					header.setAlignmentX(Component.LEFT_ALIGNMENT);
					header.setForeground(new Color(6579047));
					header.setBackground(new Color(-1999054632, true));
					panel.add(header, BorderLayout.CENTER);
					_content.add(panel);

					_template = template;
					_indention = 0;
				}

				final JPanel node = new JPanel(new BorderLayout());
				node.setBorder(BorderFactory.createEmptyBorder(3, 10, 0, 7));
				node.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						showTemplate(identifier, template);
					}

					@Override
					public void mouseExited(MouseEvent e) {
						clearHighlighting();
						node.setOpaque(false);
						node.setBackground(null);
						repaint();
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						setHighlighting(element);
						node.setOpaque(true);
						node.setBackground(new Color(1624824024, true));
						repaint();
					}
				});
				// The leading html tag makes the label render HTML, so the angle brackets are
				// escaped to show the node name as a literal tag.
				final JLabel nodeName = new JLabel("<html>&lt;" + element.getNodeName() + "&gt;");
				nodeName.setOpaque(false);
				nodeName.setIconTextGap(7);
				nodeName.setBorder(BorderFactory.createEmptyBorder(0, _indention * 7, 0, 0));
				nodeName.setIcon(IconLibrary.jxbrowserTemplateInspectionIndention);
				nodeName.setAlignmentX(Component.LEFT_ALIGNMENT);
				nodeName.setForeground(new Color(6579047));
				node.add(nodeName, BorderLayout.CENTER);
				// Shows the template position as (line:column), one-based as stored in the
				// identifier.
				final JLabel nodePosition = new JLabel("(" + identifier.getTemplateLine() + ':' + identifier.getTemplateColumn() + ')');
				nodePosition.setOpaque(false);
				nodePosition.setAlignmentX(Component.LEFT_ALIGNMENT);
				nodePosition.setPreferredSize(new Dimension(70, 15));
				nodePosition.setForeground(new Color(6579047));
				node.add(nodePosition, BorderLayout.EAST);
				_content.add(node);

				++_indention;
			}

			/**
			 * Paints the bubble with ARC_SIZE 10 and ARROW_SIZE 20: a flat top band with
			 * quarter-circle corners, a gradient body, a rounded bottom-left corner and, unless
			 * hidden, a triangle with corners (20, h-21), (20, h-1) and (40, h-21) for height h.
			 * The outline is then traced with the same coordinates, and the bottom edge runs
			 * straight across when the arrow is hidden.
			 */
			@Override
			protected void paintComponent(final Graphics g) {
				super.paintComponent(g);

				final int width = getWidth();
				final int height = getHeight();

				g.setColor(new Color(15526893));
				g.fillArc(0, 0, ARROW_SIZE, ARROW_SIZE, 90, 90);
				g.fillRect(ARROW_SIZE/2, 0, width - 2 * ARC_SIZE, ARROW_SIZE/2);
				g.fillArc(width - ARROW_SIZE - 1, 0, ARROW_SIZE, ARROW_SIZE, 0, 90);
				g.fillRect(0, ARROW_SIZE/2, width, ARROW_SIZE + 10);
				((Graphics2D)g).setPaint(new LinearGradientPaint(0, ARROW_SIZE + 10, 0, height, new float[]{0.0f, 1.0f}, new Color[]{new Color(16645629), new Color(14606046)}));
				// The gradient spans y 30 to the bottom; this rectangle starts at y 31 and is h-60
				// high, so it stops above the bottom corner band painted next.
				g.fillRect(0, ARROW_SIZE + 11, width, height - ARC_SIZE - ARROW_SIZE - (ARROW_SIZE + 10));
				g.fillArc(0, height - ARROW_SIZE - ARROW_SIZE - 1, ARROW_SIZE, ARROW_SIZE, 180, 90);
				g.fillRect(ARROW_SIZE/2, height - ARC_SIZE - ARROW_SIZE - 1, width - ARC_SIZE, ARC_SIZE);

				int arrowX = ARROW_SIZE;
				int arrowY = height - ARROW_SIZE - 1;
				if(!_arrowHidden) {
					final Polygon arrow = new Polygon();
					arrow.addPoint(arrowX, arrowY);
					arrow.addPoint(arrowX, height - 1);
					arrow.addPoint(arrowX + ARROW_SIZE, arrowY);
					g.fillPolygon(arrow);
				}

				g.setColor(new Color(9605778));
				g.drawArc(0, 0, ARROW_SIZE, ARROW_SIZE, 90, 90);
				g.drawLine(ARROW_SIZE/2, 0, width - ARROW_SIZE/2, 0);
				g.drawArc(width - ARROW_SIZE - 1, 0, ARROW_SIZE, ARROW_SIZE, 0, 90);
				g.drawLine(0, ARROW_SIZE/2, 0, height - ARC_SIZE - ARROW_SIZE);
				g.drawLine(width - 1, ARROW_SIZE/2, width - 1, arrowY);
				g.drawArc(0, height - ARROW_SIZE - ARROW_SIZE - 1, ARROW_SIZE, ARROW_SIZE, 180, 90);
				if(!_arrowHidden) {
					g.drawLine(ARROW_SIZE/2, arrowY, arrowX, arrowY);
					g.drawLine(arrowX, arrowY, arrowX, height - 1);
					g.drawLine(arrowX, height - 1, arrowX + ARROW_SIZE, arrowY);
					g.drawLine(arrowX + ARROW_SIZE, arrowY, width - 1, arrowY);
				} else {
					g.drawLine(ARROW_SIZE/2, arrowY, width - 1, arrowY);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			/**
			 * Records where the drag started on screen and where the window was at that moment.
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				_mouseStart = e.getLocationOnScreen();
				_popupStart = TemplateInspector.this.getLocation();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				_mouseStart = null;
				_popupStart = null;
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			/**
			 * Leaving the header clears the start points, so a drag that moves off the header
			 * stops moving the window.
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				_mouseStart = null;
				_popupStart = null;
			}

			/**
			 * Moves the window by the mouse offset since the press: window at (100,200), press at
			 * (150,210) and mouse now at (170,240) give (120,230). The first drag also hides the
			 * arrow and repaints.
			 */
			@Override
			public void mouseDragged(MouseEvent e) {
				if(_mouseStart == null || _popupStart == null) {
					return;
				}

				if(!_arrowHidden) {
					_arrowHidden = true;
					repaint();
				}

				final Point mouseCurrent = e.getLocationOnScreen();
				final int x = _popupStart.x + mouseCurrent.x - _mouseStart.x;
				final int y = _popupStart.y + mouseCurrent.y - _mouseStart.y;
				TemplateInspector.this.setLocation(x, y);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
			}
		}
	}
}
