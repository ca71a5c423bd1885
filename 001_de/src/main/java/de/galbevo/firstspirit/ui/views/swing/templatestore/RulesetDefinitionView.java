package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.tools.Strings;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.rules.FailureHandler;
import de.galbevo.firstspirit.forms.rules.RuleParser;
import de.galbevo.firstspirit.forms.rules.RuleParsingContext;
import de.galbevo.firstspirit.store.templatestore.source.RulesetDefinitionContext;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.BorderLayout;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jsyntaxpane.RulesetDefinitionLexer;
import jsyntaxpane.SyntaxKit;

/**
 * View of ruleset definition.
 */
public class RulesetDefinitionView extends AbstractSettingsView<RulesetContainer> {
	/* Line tag for empty/no rules definition. */
	private static final String EMPTY_RULES_TAG = "<RULES/>";

	/* Open rules definition. */
	private static final String OPEN_RULES_TAG = "<RULES>\n</RULES>";

	/* ruleset definition editor */
	private SyntaxArea _rulesetEditor;

	/* clerk for filing view requests */
	private ViewRequestFiling.Clerk _clerk;

	/* The form the ruleset definition belongs to or null. */
	private GomModule _form;

	/**
	 * Creates the view without its Swing component, so every aspect registered here reads the
	 * container directly and must allow _rulesetEditor and _clerk to still be null.
	 */
	public RulesetDefinitionView(final RulesetContainer rulesetContainer, final ViewContext viewContext) {
		super(rulesetContainer, viewContext);

		_aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
			@Override
			public void setClerk(final Clerk clerk) {
				_clerk = clerk;
			}
		});
		_aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
			@Override
			public boolean handle(final ViewRequest<?> request) {
				return answer(request);
			}
		});
		// Runs before every store, so an unparsable definition raises a Veto and the store is
		// refused, and a parsable one is written back to the editor pretty printed.
		_aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
			@Override
			public void onBeforeStore() throws Veto {
				validateAndPrettyPrint();
			}
		});
		_aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
			@Override
			public void onAfterShow() {
				// request the corresponding form
				if (_clerk != null) {
					// The form arrives asynchronously through FormRequest, so editor names stay
					// unavailable (null) until the response sets _form.
					_clerk.fileLater(new FormRequest());
				}

				if (_rulesetEditor != null) {
					_rulesetEditor.updateActionStates();
				}
			}
		});
		// Searches the stored definition because no editor exists yet; registerUIAspects later
		// replaces this entry with one that searches and highlights the editor text.
		_aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
			@Override
			public boolean canHighlight(final Pattern pattern) {
				return pattern.matcher(_element.getRulesetDefinition()).find();
			}

			@Override
			public void highlight(final Pattern pattern) {}

			@Override
			public void clearHighlights() {}
		});
		// Preview is delegated to the form view's identifier; this view contributes nothing of its
		// own to the preview host.
		_aspects.put(PreviewableView.TYPE, new PreviewableView() {
			@Override
			public View.Identifier getIdentifier() {
				return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.FORM);
			}

			@Override
			public void preview(final PreviewHost host) {
			}
		});
	}



	/**
	 * Must only run after _rulesetEditor is created, because both aspects dereference it without a
	 * null check.
	 */
	private void registerUIAspects() {
		// Overwrites nothing from the constructor but replaces its MatchesHighlighting entry under
		// the same key.
		_aspects.put(ExternalEditable.TYPE, new SyntaxAreaExternalEditable("xml") {
			@Override
			public SyntaxArea getSyntaxArea() {
				return _rulesetEditor;
			}
		});

		_aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
			@Override
			public boolean canHighlight(final Pattern pattern) {
				return pattern.matcher(_rulesetEditor.getText()).find();
			}

			@Override
			public void highlight(final Pattern pattern) {
				GuiUtil.highlightMatches(_rulesetEditor.getEditor(), pattern);
			}

			@Override
			public void clearHighlights() {
				// Passing a null pattern to the highlighter is how existing highlights are
				// removed.
				highlight(null);
			}
		});
	}



	/**
	 * Answers only RulesetDefinitionRequest and reports every other request as unhandled by
	 * returning false.
	 */
	private boolean answer(final ViewRequest<?> request) {
		if (request instanceof RulesetDefinitionRequest) {
			final RulesetDefinitionRequest backend = (RulesetDefinitionRequest)request;
			backend.onSuccess(new RulesetDefinitionRequest.Response() {
				@Override
				public String getRulesetDefinition() {
					return RulesetDefinitionView.this.getRulesetDefinition();
				}
			});
			return true;
		}
		return false;
	}



	@Override
	public Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.RULES);
	}



	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconRulesetDefinition;
	}



	@Override
	protected void loadView() {
		final String rulesetDefinition = _element.getRulesetDefinition();
		_rulesetEditor.setText(prettyPrint(rulesetDefinition));
	}



	/**
	 * An empty definition pretty prints to a self-closing tag, which is replaced by an open pair
	 * so the user has a line between the tags to type rules into.
	 */
	private String prettyPrint(final String rulesetDefinition) {
		String result = rulesetDefinition;
		result = XmlUtilities.prettyPrint(result);
		if (EMPTY_RULES_TAG.equals(result)) {
			result = OPEN_RULES_TAG;
		}
		return result;
	}



	@Override
	protected void storeView() {
		// Writes back only when the editor reports a change, so merely loading and reformatting
		// the definition does not alter the container.
		if (_rulesetEditor.isChanged()) {
			_element.setRulesetDefinition(_rulesetEditor.getText());
		}
	}



	@Override
	protected void updateViewStates() {
		_rulesetEditor.setEnabled(isEnabled());
	}



	/**
	 * Creates _rulesetEditor, which loadView, storeView and updateViewStates all rely on being
	 * set.
	 */
	@Override
	protected JComponent createComponent(final TransferHost editorTransferHost) {
		final JPanel result = new JPanel(new BorderLayout(0, 0));

		// 1) Create the editor
		_rulesetEditor = new SyntaxArea(new SyntaxKit(new RulesetDefinitionLexer(_context, new RulesetDefinitionContextImpl())), _context);

		// 2) Add the editor
		result.add(_rulesetEditor.getComponent(), BorderLayout.CENTER);

		// 3) Add the toolbar
		result.add(createToolbar(_rulesetEditor), BorderLayout.NORTH);

		// 4) Init editor transfer handling
		_rulesetEditor.initTransferHandling(editorTransferHost);

		// 5) Register change listener to notify the modification
		_rulesetEditor.addChangeListener(new SignalListener() {
			@Override
			public void onEvent() {
				notifyModification("RulesetDefinition.ruleset", _rulesetEditor.isChanged(), false);
			}
		});

		// 6) Fix focus traversal
		result.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
		// Lets the panel provide its own traversal policy so Tab moves between editor and toolbar
		// buttons inside this panel.
		result.setFocusTraversalPolicyProvider(true);

		// 7) Register view aspects for user interface
		registerUIAspects();

		return result;
	}



	/**
	 * Creates the toolbar for the editor.
	 *
	 * @param editor
	 *            Reference to the editor.
	 * @return Component with the toolbar
	 */
	private JComponent createToolbar(final SyntaxArea editor) {
		final JPanel result = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		result.add(Box.createHorizontalStrut(4));

		// Add find/replace and undo/redo buttons from standard editor actions
		addButton(result, editor, SyntaxArea.EditAction.FIND);
		addButton(result, editor, SyntaxArea.EditAction.REPLACE);
		addButton(result, editor, SyntaxArea.EditAction.FIND_NEXT);
		addButton(result, editor, SyntaxArea.EditAction.FIND_PREVIOUS);
		addSeparator(result);
		addButton(result, editor, SyntaxArea.EditAction.UNDO);
		addButton(result, editor, SyntaxArea.EditAction.REDO);

		// Push all elements to the left
		result.add(Box.createHorizontalGlue());

		return result;
	}



	/**
	 * Adds a button using the given action key to the container. For building the button the action from the editor is
	 * reused, as is the icon of the action key.
	 *
	 * @param container
	 *            Reference to the container in which the button is added.
	 * @param editor
	 *            Reference to the editor.
	 * @param action
	 *            Reference to action key to retrieve corresponding resources for button.
	 */
	private void addButton(final JPanel container, final SyntaxArea editor, final SyntaxArea.EditAction action) {
		final StoreHoverButton button = new StoreHoverButton(editor.getAction(action), Store.Type.TEMPLATESTORE, action.icon());
		// The test name is the enum constant lower-cased with an English locale, e.g. FIND_NEXT
		// becomes "RulesetDefinition.find_next", independent of the user's default locale.
		GuiUtil.setGuiTestName(button, "RulesetDefinition." + action.name().toLowerCase(Locale.ENGLISH));
		container.add(button);
	}



	/**
	 * Adds a spacing in the container to separate different groups of commands.
	 *
	 * @param container
	 *            Reference to the container in which the spacing is added.
	 */
	private static void addSeparator(final JPanel container) {
		container.add(Box.createHorizontalStrut(8));
	}



	/**
	 * Validates (parsing) the ruleset definition and pretty prints it.
	 *
	 * @throws Veto
	 *             if the ruleset definition cannot be parsed.
	 */
	private void validateAndPrettyPrint() {
		// Does nothing before the component exists, so storing an unshown view is never vetoed
		// here.
		if (_rulesetEditor != null) {
			String xml = _rulesetEditor.getText();
			if (Strings.isEmpty(xml)) {
				// An empty editor is parsed and stored as the empty rules tag rather than as an
				// empty string.
				xml = EMPTY_RULES_TAG;
			}
			try {
				// Reported later as veto if the rules can not be parsed
				RuleParser.parse(xml, RuleParsingContext.create(new FailureHandler.Adapter()));
			}
			catch (RuntimeException e) {
				// The error dialog is deferred into the Veto's runnable, leaving its display to
				// whoever handles the veto.
				throw new Veto(this, new Runnable() {
					@Override
					public void run() {
						handleError(e);
					}
				});
			}

			// Reached only when parsing succeeded; it reformats what the user typed, including
			// replacing an empty text by the open rules pair.
			_rulesetEditor.setText(prettyPrint(xml));
		}
	}



	/**
	 * Shows an error dialog for the ruleset syntax error.
	 * 
	 * @param e
	 *            Instance of an exception indicating a concrete ruleset syntax problem.
	 */
	private void handleError(final RuntimeException e) {
		// Focus is returned to the editor after the error dialog's own event processing, so the
		// user can fix the rules right away.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_rulesetEditor.requestFocus();
			}
		});
		final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(_localizationAgent.getMessage("fs-resource.fs.client.templatestore.rulset_failure", new String[]{e.getMessage()}));

	}



	/**
	 * The current ruleset definition.
	 *
	 * @return The ruleset definition
	 */
	private String getRulesetDefinition() {
		String xml;
		// Before the component exists the stored definition is returned; afterwards the possibly
		// unsaved editor text is.
		if (_rulesetEditor == null) {
			xml = _element.getRulesetDefinition();
		}
		else {
			xml = _rulesetEditor.getText();
		}
		return xml;
	}



	// ---------------------------------------------------------------------------------------------------------------------
	// Other helper
	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * Request collecting the form of the ruleset container, if available.
	 */
	private class FormRequest implements de.galbevo.firstspirit.ui.views.swing.templatestore.FormRequest {
		@Override
		public void onSuccess(final Response feedback) {
			_form = feedback.getForm();
		}



		@Override
		public void onFailure() {}



		@Override
		public void onReject() {}
	}



	private class RulesetDefinitionContextImpl implements RulesetDefinitionContext {
		@Override
		public RulesetContainer getRulesetContainer() {
			return _element;
		}



		@Override
		public List<String> getEditorNames() {
			if (_form != null) {
				// May still be null, meaning no editor names are known yet.
				return _form.appendEditorNames(null);
			}
			return null;
		}
	}
}
