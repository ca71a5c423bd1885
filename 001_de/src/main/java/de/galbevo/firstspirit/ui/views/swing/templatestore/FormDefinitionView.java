/*
 * Edits a template's form definition source in a syntax-highlighting Swing editor and keeps the
 * form's default values alongside it. loadView copies the element's source into the editor and its
 * defaults, as XML, into _formDefaults. Each edit drops the parsed model cached in FormImpl so it
 * is rebuilt from the current text. Before a store, ensureForm parses and validates the text and
 * vetoes the store on error, and storeView then writes the source and merged defaults back and
 * reloads. Other views obtain the parsed model by filing a FormRequest, and the defaults dialog
 * gets its ruleset through the request clerk.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultValidationContext;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElementRegistry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModuleKindProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperationImpl;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;

import java.awt.BorderLayout;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import jsyntaxpane.FormDefinitionLexer;
import jsyntaxpane.FormSyntaxKit;

/**
 * Settings view for a GomSourceProvider, with view aspects registered in the constructor and UI
 * aspects registered once the component is built.
 */
public class FormDefinitionView extends AbstractSettingsView<GomSourceProvider> {
  ////////////////////////////////////////////////////////////// Attributes /////////////////////////////////////////////////////////////////
  public static final String FORM_DEFINITION_DEFAULTS = "FormDefinition.defaults";

  /**
   * Form backed by this view's text; it caches the parsed module until the next edit clears it.
   */
  private final FormImpl _form = new FormImpl();

  /**
   * Null until createComponent runs, so code that may run earlier checks for null or falls back to
   * the element's stored source.
   */
  private SyntaxArea _formEditor;

  /**
   * Created lazily by getFormDefaultsAction and then reused.
   */
  private AbstractAction _formDefaultsAction;

  /**
   * Default values kept as XML and turned back into FormData against the element's GOM provider
   * whenever they are read.
   */
  private String _formDefaults;

  /**
   * Set through the ViewRequestFiling aspect; getRuleset files its request through it, so the
   * defaults dialog needs it to have been set.
   */
  private ViewRequestFiling.Clerk _clerk;

  //////////////////////////////////////////////////////////// Object Life-Cycle //////////////////////////////////////////////////////////////

  public FormDefinitionView(GomSourceProvider sourceProvider, ViewContext viewContext) {
    super(sourceProvider, viewContext);
    registerViewAspects(sourceProvider);
  }


  /**
   * These aspects work without the Swing component, so they read the element directly where the
   * editor may not exist yet.
   */
  private void registerViewAspects(final GomSourceProvider sourceProvider) {
    _aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
      @Override
      public boolean handle(final ViewRequest<?> request) {
        return FormDefinitionView.this.answer(request);
      }
    });
    _aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
      @Override
      public void setClerk(final ViewRequestFiling.Clerk clerk) {
        _clerk = clerk;
      }
    });
    _aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
      @Override
      public void onBeforeStore() throws Veto {
        // Parses and validates the current text; a Veto thrown here stops the store and shows the
        // error.
        ensureForm();
      }
    });
    _aspects.put(PreviewableView.TYPE, new PreviewableView() {
      @Override
      public View.Identifier getIdentifier() {
        return FormDefinitionView.this.getIdentifier();
      }

      @Override
      public void preview(final PreviewableView.PreviewHost previewHost) {
        // Previewing this view opens the defaults dialog rather than rendering anything.
        showFormDefaults();
      }
    });
    _aspects.put(NavigationbarSettingUp.TYPE, new TextEditingViewNavigationbarSettingUp(_context));
    _aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
      @Override
      public boolean canHighlight(final Pattern pattern) {
        // Searches the element's stored source, since the editor may not exist yet;
        // registerUiAspects later puts a version under the same key that uses the editor text.
        final Matcher matcher = pattern.matcher(_element.getGomSource());
        return matcher.find();
      }

      @Override
      public void highlight(final Pattern pattern) {}

      @Override
      public void clearHighlights() {}
    });

    _aspects.put(Focusable.TYPE, new Focusable() {
      @Override
      public FormViewFocus getFocus() {
        return determineViewFocus(sourceProvider, false);
      }

      @Override
      public boolean setFocus(final Object focus) {
        return handleViewFocus(focus);
      }
    });
  }

  /**
   * Accepts any FormViewFocus, returning true even when it names no editor; any other object
   * returns false.
   */
  private boolean handleViewFocus(Object focus) throws IllegalArgumentException {
    if (focus instanceof FormViewFocus) {
      final FormViewFocus vf = (FormViewFocus)focus;
      final EditorIdentifier local = vf.focusedEditor;
      if (local != null) {
        final String name = local.getEditorName();
        if (name != null) {
          // Scrolling waits for a later event-queue run so the editor text and layout are in place
          // first.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              FormDefinitionView.this.scrollToEditor(name);
            }
          });
        }
      }
      return true;
    }
    return false;
  }


  /**
   * Looks for the attribute text ` name="<local>"`, so with local "title" the caret lands on the t
   * of title inside `name="title"`. A match at offset 0 is ignored, as is a name not found in the
   * text.
   */
  private void scrollToEditor(final String local) {
    final String txt = _formEditor.getText();
    final String searchFor = " name=\"";
    final int index = txt.indexOf(searchFor + local + '"');
    if (index > 0) {
      try {
        final JTextComponent editor = _formEditor.getEditor();
        editor.requestFocus();
        editor.setCaretPosition(index + searchFor.length());
        // Scrolls to the rectangle of the match start, the space before name=, which lies on the
        // same line as the caret.
        final Rectangle r2 = editor.modelToView(index);
        if (r2 != null) editor.scrollRectToVisible(r2);
      }
      catch (final BadLocationException e) {/*ok*/}
    }
  }

  /**
   * Builds focus from the element itself, with inheritance off and no further qualifier.
   */
  private FormViewFocus determineViewFocus(final IDProvider element, final boolean inheritted) {
    final EditorIdentifier local = EditorIdentifiers.derive(element, inheritted, null);
    return new FormViewFocus(local, true, true);
  }

  /////////////////////////////////////////////////////////////// Overridden //////////////////////////////////////////////////////////////

  @Override
  public View.Identifier getIdentifier() {
    return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.FORM);
  }

  @Override
  public Icon getIcon() {
    return IconLibrary.viewsTabIconFormDefinition;
  }

  @Override
  protected void loadView() {
    // Replaces the editor text with the stored source, which also resets the editor's view of what
    // counts as changed.
    _formEditor.setText(_element.getGomSource());

    // Defaults that cannot be read are only logged at debug level, leaving the previous
    // _formDefaults in place.
    try {
      setDefaultFormData(_element.getFormDefaults());
    }
    catch (final Exception e) {
      Logging.logDebug("failed to load defaults: " + e.getMessage(), FormDefinitionView.class);
    }
  }

  @Override
  protected void storeView() {
    // Source is written back only when the editor reports changes.
    if (_formEditor.isChanged()) _element.setGomSource(_formEditor.getText());

    // Fresh default data is built from the current model and overlaid with the stored defaults, so
    // defaults for fields that no longer exist are dropped.
    _element.setFormDefaults(applyData(getDefaultFormData(), _form.createFormData(true), getDefaultsLanguages()));
    // Reloading after the store makes the editor and _formDefaults match what the element now
    // holds.
    loadView();
  }

  private FormData getDefaultFormData() {
    return DataUtil.toFormData(_formDefaults, _element.getGomProvider(), true, false, _context);
  }

  private void setDefaultFormData(final FormData defaults) {
    _formDefaults = DataUtil.toXml(defaults, true, _context);
  }

  private LinkedList<Language> getDefaultsLanguages() {
    // All project languages are used, so defaults are merged and edited for each of them.
    return new LinkedList<Language>(_context.requireSpecialist(LanguageAgent.TYPE).getProjectLanguages(true).values());
  }

  @Override
  protected void updateViewStates() {
    _formEditor.setEnabled(isEnabled());
  }

  @Override
  protected JComponent createComponent(final TransferHost transferHost) {
    final JPanel component = new JPanel(new BorderLayout(0, 0));
    // The lexer is built for the element's module kind, so highlighting follows the kind returned
    // by getKind.
    _formEditor = new SyntaxArea(new FormSyntaxKit(new FormDefinitionLexer(getKind(), _context), _context), _context);
    component.add(_formEditor.getComponent(), BorderLayout.CENTER);
    component.add(createToolbar(_formEditor), BorderLayout.NORTH);
    _formEditor.initTransferHandling(transferHost);
    _formEditor.addChangeListener(new SignalListener() {
      @Override
      public void onEvent() {
        onFormChanged();
      }
    });
    // The panel supplies its own traversal policy for the editor and toolbar inside it.
    component.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
    component.setFocusTraversalPolicyProvider(true);

    // Add UI aspects.
    registerUiAspects();

    return component;
  }

  private void registerUiAspects() {
    _aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
      @Override
      public void onAfterShow() {
        _formEditor.updateActionStates();
      }
    });

    // Register external editable aspect.
    _aspects.put(ExternalEditable.TYPE, new SyntaxAreaExternalEditable("xml") {
      @Override
      public SyntaxArea getSyntaxArea() {
        return _formEditor;
      }
    });

    // Register matches highlighting aspect.
    _aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
      @Override
      public boolean canHighlight(final Pattern pattern) {
        // From here on, matching and highlighting use the live editor text, including unsaved
        // edits.
        final Matcher m = pattern.matcher(_formEditor.getText());
        return m.find();
      }

      @Override
      public void highlight(final Pattern pattern) {
        GuiUtil.highlightMatches(_formEditor.getEditor(), pattern);
      }

      @Override
      public void clearHighlights() {
        // Passing a null pattern to highlight is how existing highlights are cleared.
        highlight(null);
      }
    });
  }

  ////////////////////////////////////////////////////////////// Internals ////////////////////////////////////////////////////////////////

  private void onFormChanged() {
    // Drops the cached model so the next getModel parses the edited text again.
    _form.clearModel();
    // The flag passed on is the editor's own changed state, so undoing back to the loaded text can
    // report the view as unmodified.
    notifyModification("FormView." + "form", _formEditor.isChanged(), false);
  }

  private JComponent createToolbar(final SyntaxArea editor) {
    final JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    toolBar.add(Box.createHorizontalStrut(4));
    // Defaults button first, then search actions, then undo and redo, with 8-pixel gaps between
    // groups.
    addButton(toolBar, getFormDefaultsAction(), IconLibrary.getIcon("edit-defaults"), FORM_DEFINITION_DEFAULTS);
    addSeparator(toolBar);
    addButton(toolBar, editor, SyntaxArea.EditAction.FIND);
    addButton(toolBar, editor, SyntaxArea.EditAction.REPLACE);
    addButton(toolBar, editor, SyntaxArea.EditAction.FIND_NEXT);
    addButton(toolBar, editor, SyntaxArea.EditAction.FIND_PREVIOUS);
    addSeparator(toolBar);
    addButton(toolBar, editor, SyntaxArea.EditAction.UNDO);
    addButton(toolBar, editor, SyntaxArea.EditAction.REDO);
    toolBar.add(Box.createHorizontalGlue());

    return toolBar;
  }

  private Action getFormDefaultsAction() {
    // Built on first use with one localized name that serves as label, tooltip and long
    // description.
    if (_formDefaultsAction == null) {
      final String name = _localizationAgent.getMessage("fs-resource.fs.client.access.editor_DefineDefaults");
      _formDefaultsAction = new AbstractAction(name) {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent e) {
          showFormDefaults();
        }
      };
      _formDefaultsAction.putValue(Action.SHORT_DESCRIPTION, name);
      _formDefaultsAction.putValue(Action.LONG_DESCRIPTION, name);
    }

    return _formDefaultsAction;
  }

  private void addButton(final JPanel toolBar, final SyntaxArea editor, final SyntaxArea.EditAction action) {
    // The test name comes from the enum constant, so FIND_NEXT becomes "FormDefinition.find_next".
    // The English locale keeps lower-casing independent of the default locale.
    addButton(toolBar, editor.getAction(action), action.icon(), "FormDefinition." + action.name().toLowerCase(Locale.ENGLISH));
  }

  private void addButton(final JPanel toolBar, final Action action, final Icon icon, final String guitest) {
    final StoreHoverButton button = new StoreHoverButton(action, Store.Type.TEMPLATESTORE, icon);
    GuiUtil.setGuiTestName(button, guitest);
    toolBar.add(button);
  }

  private static void addSeparator(final JPanel toolBar) {
    toolBar.add(Box.createHorizontalStrut(8));
  }

  private GomModule.Kind getKind() {
    // Elements that cannot report a kind are treated as DATA modules.
    return _element instanceof GomModuleKindProvider ? ((GomModuleKindProvider)_element).getKind() : GomModule.Kind.DATA;
  }

  private boolean answer(final ViewRequest<?> request) {
    final ViewRequest<?> rq = request;
    boolean handled = false;

    // in case of parsing or validation errors the requesting view is informed by calling its 'onFailure' method.
    if (rq instanceof FormRequest) {
      final FormRequest fr = (FormRequest)rq;
      try {
        GomModule module = _form.getModel();
        fr.onSuccess(new MyResponse(module));
        handled = true;

      }
      catch (ParsingError | GomValidationError e) {
        fr.onFailure();
        handled = true;
      }
    }
    else if (request instanceof OpenFormDefaultsRequest) {
      final OpenFormDefaultsRequest op = (OpenFormDefaultsRequest)request;
      showFormDefaults();
      op.onSuccess(null);
    }

    return handled;
  }

  private void ensureForm() {
    // A fresh registry records the line and column of each parsed element, so a validation error
    // can later be mapped back to a position in the text.
    final GomElementRegistryImpl registry = new GomElementRegistryImpl();
    try {
      createForm(registry);
    }
    catch (final ParsingError e) {
      // The error report is passed to the Veto as a Runnable rather than shown here.
      throw new Veto(this, new Runnable() {
        @Override
        public void run() {
          handleParsingError(e);
        }
      });
    }
    catch (final GomValidationError e) {
      throw new Veto(this, new Runnable() {
        @Override
        public void run() {
          handleValidationError(e, registry);
        }
      });
    }
  }

  /**
   * Parsing is followed by validation against the element, so a text that parses can still fail
   * with GomValidationError.
   */
  private GomModule createForm(final GomElementRegistryImpl registry) throws ParsingError, GomValidationError {
    final GomParser parser = GomParser.on(_context).withElementRegistry(registry);
    final GomModule form = parser.parseModule(getFormDefinition(), true);
    form.validate(DefaultValidationContext.create(form, _context).with(_element));
    return form;
  }

  private String getFormDefinition() {
    // Before the component exists, the stored source is parsed instead of editor text.
    if (_formEditor == null) return _element.getGomSource();
    return _formEditor.getText();
  }

  private void handleParsingError(final ParsingError e) {
    final String code = _formEditor.getText();

    final int line = e.getLine();
    final int col = e.getColumn();
    // Turns the error's 1-based line and column into a character offset; -1 means no selection is
    // made.
    final int offset = computeIndex(code, line, col);

    Range p;
    if (offset == -1) p = null;
    else {
      p = new Range(offset, offset);

      // An error pattern, if any, is searched from the error offset onward. With a capturing group
      // only group 1 is selected, otherwise the whole match; with no match the selection is empty
      // at the offset.
      final String pattern = e.getPattern();
      if (pattern != null) {
        final Matcher matcher = Pattern.compile(pattern).matcher(code);
        if (matcher.find(offset)) {
          if (matcher.groupCount() > 0) p = new Range(matcher.start(1), matcher.end(1));
          else p = new Range(matcher.start(), matcher.end());
        }
      }
    }

    final StringBuilder sb = new StringBuilder();
    sb.append(_localizationAgent.getMessage("fs.client.gui.tree.store.templatestore.GuiTemplate_InvalidGomSyntax")).append('\n');
    // Localizable errors are rendered from their code and context; other errors fall back to their
    // raw message.
    if (e instanceof LocalizableError) sb.append(_localizationAgent.parseMessage(((LocalizableError)e).getErrorCode(), ((LocalizableError)e).getContext()));
    else sb.append(e.getMessage());
    showTemplateError(p, sb.toString());
  }

  private void handleValidationError(final GomValidationError e, final GomElementRegistryImpl registry) {
    final String invalidGom = _localizationAgent.getMessage("fs.client.gui.tree.store.templatestore.GuiTemplate_InvalidGomSemantic");

    // Null when the failing element was not recorded during parsing; the error then searches for
    // its position from the start of the text.
    int[] linecol = registry.get(e.getGom());
    String code = _formEditor.getText();
    final String msg = invalidGom + "\n" + _localizationAgent.parseMessage(e.getErrorCode(), e.getContext());
    if (linecol == null) {
      final Range p = e.findPosition(code, 0);
      showTemplateError(p, msg);
    }
    else {
      // For a recorded element the search starts at its parse position, so the first occurrence
      // after it is marked.
      final int off = computeIndex(code, linecol[0], linecol[1]);
      final Range p = e.findPosition(code, off);
      showTemplateError(p, msg);
    }
  }

  private int computeIndex(final String str, int line, int col) {
    int li = 1;
    int off = 0;
    while (li < line && off != -1) {
      off = str.indexOf('\n', off) + 1;
      li++;
    }
    off = off + col - 1;
    if (off == -1 || off >= str.length()) off = -1;
    return off;
  }

  private void showTemplateError(final Range p, final String msg) {
    // Focus and selection wait for a later event-queue run, while the error dialog below is shown
    // right away with an OK button only.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (_formEditor == null) return;
        _formEditor.requestFocus();
        if (p != null) _formEditor.setSelection(p.start, p.end);
      }
    });
    final RequestOperation ret = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
    ret.setKind(RequestOperation.Kind.ERROR);
    ret.addOk();
    ret.perform(msg);
  }

  /////////////////////////////////////////////////////////////// Inner Classes //////////////////////////////////////////////////////////////

  private static class GomElementRegistryImpl implements GomElementRegistry {
    /**
     * Maps each parsed element to its {line, column}.
     */
    private final LinkedHashMap<GomElement, int[]> _elements = new LinkedHashMap<GomElement, int[]>();

    @Override
    public void register(final GomElement gom, final int line, final int col) {
      _elements.put(gom, new int[] {line, col});
    }

    public int[] get(final GomElement gom) {
      return _elements.get(gom);
    }
  }

  private void showFormDefaults() {
    // If the view is not ready, the status shows WAITING and the call is repeated once it is
    // ready, with the status set back to RUNNING first.
    if (isReady()) {

      try {
        // Fetching the ruleset happens first; without one an AbortException ends the attempt
        // before the dialog opens.
        final String ruleset = getRuleset();
        final LinkedList<Language> languages = getDefaultsLanguages();
        // Stored defaults are laid over freshly built default data for the current model, for
        // every project language.
        final FormData defaultData = applyData(getDefaultFormData(), _form.createDefaultFormData(), languages);

        final ShowFormDialogOperationImpl op = new ShowFormDialogOperationImpl(_context);

        final String name = _element.getDisplayName(_context.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
        // A disabled view opens the dialog read-only with a different title.
        final boolean isEditing = isEnabled();
        if (isEditing) op.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_editFormDefaults", name));
        else op.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_currentFormDefaults", name));
        op.setUiStyle(Store.Type.TEMPLATESTORE);
        op.setContextElement(_element);
        op.setFormData(defaultData);
        op.setRuleset(ruleset);
        op.setValidation(false);
        op.setMultiLanguage(true);
        op.setDisabled(!isEditing);
        op.setDefaultMode(true);
        op.setOkText(_localizationAgent.getMessage("global_OK"));

        // A null result leaves the defaults as they were.
        FormData result = op.perform(_form, languages);
        if (result != null) {
          // Copies the dialog's values onto defaultData, so the stored XML is always based on the
          // current form's fields.
          result = applyData(result, defaultData, languages);
          setDefaultFormData(result);
          notifyModification(FORM_DEFINITION_DEFAULTS, true, false);
        }

      }
      catch (final ShowFormDialogOperation.InvalidRulesetDefinition err) {
      }
      catch (final AbortException abe) {
        // The abort message, such as the missing-ruleset text from getRuleset, is shown as an
        // error dialog when a request operation is available.
        final RequestOperation op = _context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
        if (op != null) {
          op.setKind(RequestOperation.Kind.ERROR);
          op.perform(abe.getMessage());
        }
      }
    }
    else {
      _context.requireSpecialist(UIAgent.TYPE).setStatus(UIAgent.Status.WAITING);

      invokeWhenReady(new Runnable() {
        @Override
        public void run() {
          _context.requireSpecialist(UIAgent.TYPE).setStatus(UIAgent.Status.RUNNING);
          showFormDefaults();
        }
      });
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private FormData applyData(final FormData source, final FormData target, final Collection<Language> languages) {
    if (source != null) {
      for (final GomFormElement e : target.getForm().forms()) {
        for (final Language language : languages) {
          try {
            final String name = e.name();
            final FormField src = source.get(language, name);
            final FormField tgt = target.get(language, name);
            if (!src.isSet()) {
              tgt.setToDefault();
            }
            else {
              tgt.set(src.get());
            }
          }
          catch (final InappropriateValueException e1) {
          }
          catch (final NoSuchFormFieldException e1) {
          }
        }
      }
    }

    return target;
  }

  private String getRuleset() throws AbortException {
    RulesetRequest request = new RulesetRequest();
    // Blocks until the request is answered; a failure leaves ruleset null and aborts with a
    // localized message.
    _clerk.fileAndWait(request);
    if (request.ruleset == null) throw new AbortException(_localizationAgent.getMessage("fs-resource.gui.ui.views.Forms_noDefaultsBecauseOfInvalidRules"));
    return request.ruleset;
  }

  private class FormImpl implements Form {

    /**
     * Holds the parsed module until clearModel; null means it must be rebuilt on next access.
     */
    private final AtomicReference<GomModule> _model = new AtomicReference<GomModule>();

    public String getDefinition() {
      return FormDefinitionView.this.getFormDefinition();
    }

    @Override
    public GomModule getModel() {
      GomModule model = _model.get();
      // The first access parses and validates the current definition without a position registry
      // and stamps the module with the element's UID.
      if (model == null) {
        model = FormDefinitionView.this.createForm(null);
        model.setUid(FormDefinitionView.this._element.getUid());

        _model.set(model);
      }
      return model;
    }

    private void clearModel() {
      _model.set(null);
    }

    @Override
    public FormData createFormData() {
      // Data created here starts from the model's regular values; createDefaultFormData builds
      // default-mode data instead.
      return ApiDelegatesFactory.createFormData(createFormData(false));
    }

    public IdentifiedFormData createFormData(final Long id) {
      final DataWrappingFormData form = createFormData(false);
      form.setId(id);
      return ApiDelegatesFactory.createIdentifiedFormData(form);
    }

    public FormData createDefaultFormData() {
      return createFormData(true);
    }

    private DataWrappingFormData createFormData(final boolean forDefault) {
      DataImpl data = new DataBuilder(FormDefinitionView.this._context).basedOn(getModel()).forDefault(forDefault).toData();
      return new DataWrappingFormData(data);
    }
  }

  private static class RulesetRequest implements RulesetDefinitionRequest {

    /**
     * Stays null until answered, and is set back to null by a failure.
     */
    public String ruleset;

    @Override
    public void onSuccess(final RulesetDefinitionRequest.Response response) {
      ruleset = response.getRulesetDefinition();
    }

    @Override
    public void onFailure() {
      ruleset = null;
    }

    @Override
    public void onReject() {
      // A rejected request yields an empty rules element, so the defaults dialog still opens, just
      // without rules.
      ruleset = "<RULES></RULES>";
    }
  }

  /**
   * Carries the parsed module back to a view that filed a FormRequest.
   */
  private static class MyResponse implements FormRequest.Response {

    private final GomModule _module;

    MyResponse(final GomModule module) {
      _module = module;
    }

    @Override
    public GomModule getForm() {
      return _module;
    }
  }
}
