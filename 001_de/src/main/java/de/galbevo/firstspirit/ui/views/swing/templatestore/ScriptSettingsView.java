/*
 * Edits a template-store script: its uid (read-only), comment, keyboard shortcut, activation
 * scope, always-active flag and activation logic. createComponent builds the Swing fields and
 * wires their listeners. loadView copies the element into those fields, so it depends on them
 * already existing. Listeners report edits through notifyModification and notifyValidation, and a
 * StoringAware aspect checks the logic's syntax before storeView writes everything back and
 * re-registers the shortcut. The fields _alwaysActive and _oldKeyStroke carry state between
 * loading, user edits and storing.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ShortcutAgent;
import de.galbevo.firstspirit.client.action.ShortcutAction;
import de.galbevo.firstspirit.client.action.StartScriptAction;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.ui.NotificationPopup;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.KeyStrokeField;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.text.NoWrapEditorKit;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ScriptSyntax;
import de.galbevo.firstspirit.ui.views.controls.templatestore.Syntax;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXRadioGroup;

/**
 * Eigenschaftsansicht bzw. Konfigurationsansicht für Skript.
 *
 */
public class ScriptSettingsView extends AbstractSettingsView<Script> {

  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_UNIQUE_NAME = "ScriptProperties.uniqueName";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_COMMENT = "ScriptProperties.comment";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_SCRIPT_TYPE = "ScriptProperties.scriptType";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_ACTIVATION_SCRIPT = "ScriptProperties.activationScript";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_ACTIVATION_TYPE = "ScriptProperties.activationType";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_SHORTCUT_RESET = "ScriptProperties.shortcutReset";
  /** Kommando für den UI-Test (Konstruktion). */
  public static final String SCRIPT_PROPERTIES_SHORTCUT = "ScriptProperties.shortcut";

  // -- Members -------------------------------------------------------------------------------------------------------

  /** {group config, Skript Einstellungen} */
  private final ScriptSyntax _scriptSyntax;
  /**
   * Passed to every syntax check; it forwards the reported source text as the message and the
   * error range to showScriptError.
   */
  private final Syntax.ErrorHandler _scriptErrorHandler;

  /**
   * The keystroke registered for this script, read in loadView and replaced in storeView. It is
   * the baseline that shortcut changes are compared against.
   */
  private KeyStroke _oldKeyStroke;

  /** Hilfsvariable für Logic/AlwaysActive */
  private boolean _alwaysActive;

  /* Komponenten */
  private FsTextField _uniqueName;
  private FsTextArea _comment;
  /** {group config, Aktivierung definieren} */
  private WideComboBox _activationScope;
  /** {group config, Aktivierung definieren} */
  private JXRadioGroup<Boolean> _activationType;
  /** {group config, Aktivierung definieren Script} */
  private SyntaxArea _activationLogic;
  /** {group config, Shortcut} */
  private KeyStrokeField _shortcut;
  /** {group config, Shortcut} */
  private AbstractAction _shortcutReset;


  // -- Construction ----------------------------------------------------------------------------

  /**
   * Enumeration der Skripttypen.
   */
  private enum ScriptType {
    /**
     * Declaration order sets the combo's item order, so TEMPLATE is listed first. The codes are
     * the values stored on the element and are not in list order.
     */
    TEMPLATE("firstspirit.gui.client.script.view.template", 0),
    MENU("firstspirit.gui.client.script.view.menu", 1),
    MENU_AND_HOMEPAGE("firstspirit.gui.client.script.view.menuAndHomepage", 4),
    /**
     * No constant has code 3; loadView and getActivationScope treat that code separately as
     * "uninterpreted".
     */
    CONTEXT_MENU("firstspirit.gui.client.script.view.kontextmenu", 2);

    /**
     * Localization key that ScriptTypeRenderer turns into the visible label.
     */
    private final String _key;
    private final int _code;

    ScriptType(String key, int code) {
      _key = key;
      _code = code;
    }

    public String getKey() {
      return _key;
    }

    public int getCode() {
      return _code;
    }

    /**
     * Scans the constants in turn. For example, from(4) returns MENU_AND_HOMEPAGE, while from(3)
     * or any other unknown code throws, which loadView catches.
     */
    public static ScriptType from(int code) throws IllegalArgumentException {
      for (ScriptType scriptType : ScriptType.values()) {
        if (scriptType.getCode() == code) {
          return scriptType;
        }
      }

      throw new IllegalArgumentException("Invalid type ordinal '" + code + "'.");
    }
  }

  /**
   * Standard constructor.
   *
   * @param script Skript
   * @param context View-Kontext
   */
  public ScriptSettingsView(Script script, final ViewContext context) {
    super(script, context);

    // One syntax checker for this view, used by the StoringAware aspect before each store.
    _scriptSyntax = new ScriptSyntax(context);
    _scriptErrorHandler = new Syntax.ErrorHandler() {
      @Override public void handle(String source, Range range) {
        showScriptError(range, source);
      }
    };

    // Registers external editing of the activation logic as BeanShell ("bsh"). getSyntaxArea reads
    // the field on each call because _activationLogic is still null until createComponent runs.
    _aspects.put(ExternalEditable.TYPE, new SyntaxAreaExternalEditable("bsh", _localizationAgent.getMessage("firstspirit.gui.client.script.viewLogic")) {
      @Override public SyntaxArea getSyntaxArea() {
        return _activationLogic;
      }
    });
  }

  @Override
  public Icon getIcon() {
    return IconLibrary.viewsTabIconProperties;
  }

  // -- Methods ---------------------------------------------------------------------------------------------------------

  /**
   * Anzeige eines Fehlers mit Fokus-Verschiebung ins Eingabefeld (nach einer vollständigen Aktion).
   *
   * @param range Fehlerbereich (kann {@code null} sein)
   * @param message Meldung zur Fehlerbeschreibung
   */
  private void showScriptError(final Range range, String message) {
    // Queued on the event thread, so focus and selection happen after the current event has been
    // handled rather than inside it.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {

        _activationLogic.requestFocus();
        // A null range only moves focus and selects nothing.
        if (range != null) {
          _activationLogic.setSelection(range.start, range.end);
        }
      }
    });

    // requireNonNull fails at once with a NullPointerException if the operation agent offers no
    // RequestOperation.
    RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
    operation.setKind(RequestOperation.Kind.ERROR);
    operation.addOk();
    operation.perform(message);
  }

  @Override
  protected void loadView() {
    _uniqueName.setText(_element.getUid());
    _comment.setText(_element.getComment());

    // Looked up by element id; null means the script has no shortcut. The value becomes the
    // baseline for conflict handling and for storeView.
    _oldKeyStroke = _context.requireSpecialist(ShortcutAgent.TYPE).get(_element.getId());
    _shortcut.setKeyStroke(_oldKeyStroke);
    // Logic
    _alwaysActive = _element.isAlwaysActive();
    // The flag is also cached in _alwaysActive, so forcing the radio to true for TEMPLATE scope
    // does not lose the stored choice.
    _activationType.setSelectedValue(_alwaysActive);
    _activationLogic.setText(_element.getViewScript());

    try {
      ScriptType scriptType = ScriptType.from(_element.getType());
      // Throws for any code without a constant, which sends control to the fallback below.
      _activationScope.setSelectedItem(scriptType);
    } catch (IllegalArgumentException e) {
      // Type == Uninterpreted (3)
      if (3 == _element.getType()) {
        // Making the combo briefly editable lets it show a label that is not one of its items. It
        // is locked again right after.
        _activationScope.setEditable(true);
        _activationScope.setSelectedItem(_localizationAgent.getMessage("firstspirit.gui.client.script.view.uninterpreted"));
        _activationScope.setEditable(false);
        // Marked invalid after the label is selected, so this state follows any state that
        // selecting triggers. Only choosing a real scope clears it again.
        setScriptTypeValidation(ValueState.ERROR);

      } else {
        // Any other unknown code is shown as TEMPLATE and will be stored as code 0 on the next
        // store.
        _activationScope.setSelectedItem(ScriptType.TEMPLATE);
      }
    }

  }

  /** Template-Skripte gelten immer als aktiv. */
  private boolean isImpliedActive() {
    // Identity comparison works for enum constants. The uninterpreted label or a null selection
    // gives false.
    return _activationScope.getSelectedItem() == ScriptType.TEMPLATE;
  }

  @Override
  protected void storeView() {
    _element.setUid(_uniqueName.getText());
    _element.setComment(_comment.getText());

    final KeyStroke keyStroke = _shortcut.getKeyStroke();
    ShortcutAgent shortcutAgent = _context.requireSpecialist(ShortcutAgent.TYPE);
    // NullSafe.equal accepts null on either side, so "no shortcut before and none now" counts as
    // unchanged and touches nothing.
    final boolean keyStrokeChanged = !NullSafe.equal(keyStroke, _oldKeyStroke);
    if (keyStrokeChanged) {
      final long elementId = _element.getId();

      ShortcutAgent.ActionRegistrar actionRegistrar = shortcutAgent.getActionRegistrar(StartScriptAction.class);
      if (_oldKeyStroke != null) {
        // The old keystroke is removed from both the agent and the action registrar before a new
        // one is added, so it no longer starts this script.
        shortcutAgent.unregister(elementId, _oldKeyStroke);
        actionRegistrar.unregister(_element, _oldKeyStroke);
      }

      if (keyStroke != null) {
        // The baseline moves to the new keystroke, so later edits are compared against what was
        // just registered.
        _oldKeyStroke = keyStroke;
        shortcutAgent.register(elementId, keyStroke);
        actionRegistrar.register(_element, keyStroke);
      }
    }

    // Activation
    _element.setAlwaysActive(_alwaysActive);

    // Logic
    _element.setViewScript(_activationLogic.getText());
    // Stores 0, 1, 2 or 4 for a real scope and 3 for the uninterpreted label.
    _element.setType(getActivationScope());
  }

  /**
   * Maps the selection to a stored code. For example, CONTEXT_MENU gives 2, null gives the
   * TEMPLATE code 0, and any non-enum item (the uninterpreted label) gives 3.
   */
  private int getActivationScope() {
    Object item = _activationScope.getSelectedItem();
    if (item instanceof ScriptType) {
      ScriptType scriptType = (ScriptType) item;
      return scriptType.getCode();
    } else if (item == null) {
      return ScriptType.TEMPLATE.getCode();
    } else {
      return 3;
    }
  }

  @Override
  protected void updateViewStates() {
    // The uid is never editable in this view, whatever the enabled state.
    _uniqueName.setEditable(false);
    _comment.setEditable(isEnabled());
    _shortcut.setEditable(isEnabled());
    _shortcutReset.setEnabled(isEnabled());
    updateActivationDefinition();
  }

  private void updateActivationDefinition() {
    _activationScope.setEnabled(isEnabled());
    // The radio group only applies to the three menu scopes.
    final boolean showActivationType = isActivationType();
    _activationType.setEnabled(isEnabled() && showActivationType);
    // Logic is user-defined only when the radio shows false ("via logic"). For example, with MENU
    // and false selected the editor is enabled, while with TEMPLATE both the radio group and the
    // editor are disabled.
    final boolean userDefined = showActivationType && !_activationType.getSelectedValue();
    _activationLogic.setEnabled(isEnabled() && userDefined);
  }

  /**
   * Returns true only for MENU, MENU_AND_HOMEPAGE and CONTEXT_MENU; TEMPLATE, the uninterpreted
   * label and null give false.
   */
  private boolean isActivationType() {
    Object item = _activationScope.getSelectedItem();
    if (item instanceof ScriptType) {
      switch ((ScriptType) item) {
        case MENU:
        case MENU_AND_HOMEPAGE:
        case CONTEXT_MENU:
          return true;
        default:
          return false;
      }
    }

    return false;
  }

  @Override
  protected JComponent createComponent(final TransferHost transferHost) {
    ViewPanel pnl = GridBag.panel(_context);

    pnl.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);

    // --- Eigenschaften ---

    _uniqueName = new FsTextField("", 30);
    // The generator reads the uid from the element each time it is invoked, not once at
    // registration.
    registerModificationSource(_uniqueName, SCRIPT_PROPERTIES_UNIQUE_NAME, new Generator<String>() {
      @Override
      public String invoke() {
        return _element.getUid();
      }
    });
    registerValidationSource(_uniqueName, SCRIPT_PROPERTIES_UNIQUE_NAME);
    final JLabel uniqueNameLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name"));
    uniqueNameLabel.setLabelFor(_uniqueName);
    pnl.add(uniqueNameLabel, GridBag.forLabel().getConstraints());
    pnl.add(_uniqueName, GridBag.forRemainingCells().getConstraints());

    _comment = new FsTextArea(3, 30);
    _comment.setLineWrap(true);
    registerModificationSource(_comment, SCRIPT_PROPERTIES_COMMENT, new Generator<String>() {
      @Override
      public String invoke() {
        return _element.getComment();
      }
    });
    registerValidationSource(_comment, SCRIPT_PROPERTIES_COMMENT);
    final WheelingScrollPane commentScrollPane = new WheelingScrollPane(_comment);
    // Scrolls ten pixels per wheel or arrow step.
    commentScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    final JLabel commentLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_CommentMsg"));
    commentLabel.setLabelFor(_comment);
    pnl.add(commentLabel, GridBag.forLabel().getConstraints());
    pnl.add(commentScrollPane, GridBag.forRemainingCells().getConstraints());

    _shortcut = new KeyStrokeField();
    // Each keystroke change runs the conflict check and the modification report in
    // onShortcutChange.
    _shortcut.addKeyStrokeChangeListener(new SignalListener() {
      @Override
      public void onEvent() {
        onShortcutChange();
      }
    });
    registerValidationSource(_shortcut, SCRIPT_PROPERTIES_SHORTCUT);

    _shortcutReset = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(final ActionEvent ae) {
        onShortcutErasure();
      }
    };
    _shortcutReset.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.global_Reset"));
    // The hover button triggers _shortcutReset, which clears the shortcut field.
    final StoreHoverButton shortcutEraser = new StoreHoverButton(_shortcutReset, Store.Type.TEMPLATESTORE, IconLibrary.clearField);
    GuiUtil.setGuiTestName(shortcutEraser, SCRIPT_PROPERTIES_SHORTCUT_RESET);
    final String shortcutMsg = _localizationAgent.getMessage("fs-resource.global_Shortcut");
    final JLabel shortcutLabel = new JLabel(shortcutMsg);
    shortcutLabel.setLabelFor(_shortcut);
    pnl.add(shortcutLabel, GridBag.forLabel().getConstraints());
    // The shortcut field takes all extra width, and the eraser button next to it takes none.
    pnl.add(_shortcut, GridBag.forCell().horizontal(1.0).getConstraints());
    pnl.add(shortcutEraser, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

    pnl.closeGroup();

    pnl.insertSpacer();

    pnl.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activation"), Store.Type.TEMPLATESTORE);

    // Items are the enum constants themselves; ScriptTypeRenderer shows their localized labels.
    _activationScope = new WideComboBox(ScriptType.values());
    _activationScope.setRenderer(new ScriptTypeRenderer());
    _activationScope.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        onActivationScopeChange();
      }
    });
    registerValidationSource(_activationScope, SCRIPT_PROPERTIES_SCRIPT_TYPE);
    JLabel activationScopeLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationScope"));
    activationScopeLabel.setLabelFor(_activationScope);

    // Two buttons keyed by value: true means always active, false means activation via the logic
    // script.
    _activationType = new JXRadioGroup<Boolean>(new Boolean[] { true, false });
    _activationType.setLayoutAxis(BoxLayout.Y_AXIS);

    _activationType.getChildButton(true).setOpaque(false);
    _activationType.getChildButton(true).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationAlwaysActive"));

    _activationType.getChildButton(false).setOpaque(false);
    _activationType.getChildButton(false).setText(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationViaLogic"));

    _activationType.addActionListener(new AbstractAction() {
      private static final long serialVersionUID = 1L;
      @Override public void actionPerformed(final ActionEvent ae) {
        // Null events are ignored, so only real action events update the flag.
        if (ae != null) {
          onActivationTypeChange();
        }
      }
    });
    registerValidationSource(_activationType, SCRIPT_PROPERTIES_ACTIVATION_TYPE);

    // NoWrapEditorKit keeps the script lines from wrapping.
    _activationLogic = new SyntaxArea(new NoWrapEditorKit(), _context);
    _activationLogic.addChangeListener(new SignalListener() {
      @Override
      public void onEvent() {
        // Reports the editor's own changed flag instead of comparing text against the element.
        notifyModification(SCRIPT_PROPERTIES_ACTIVATION_SCRIPT, _activationLogic.isChanged(), false);
      }
    });
    JPanel scriptPane = new JPanel(new BorderLayout());
    // A 24-pixel left inset indents the editor below the radio buttons.
    scriptPane.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
    scriptPane.add(_activationLogic.getComponent(), BorderLayout.CENTER);

    pnl.add(activationScopeLabel, GridBag.forLabel().getConstraints());
    pnl.add(_activationScope, GridBag.forRemainingCells().getConstraints());

    pnl.add(_activationType, GridBag.forRemainingCells().getConstraints());
    // The logic editor takes the remaining vertical space and fills its cell in both directions.
    pnl.add(scriptPane, GridBag.forRemainingCells().vertical(1.0).fillBoth().getConstraints());

    pnl.closeGroup();
    // Registered after the components exist, because the aspect reads _activationLogic when a
    // store begins.
    registerUiAspects();

    return wrapInScrollpane(pnl);
  }

  private void registerUiAspects() {
    _aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
      @Override
      public void onBeforeStore() throws Veto {
        // Any Veto from the syntax check propagates and stops the store. Errors are reported
        // through _scriptErrorHandler, which shows the message and selects the faulty range.
        _scriptSyntax.check(_activationLogic.getText(), ScriptSettingsView.this, _scriptErrorHandler);
      }
    });
  }

  private void onShortcutErasure() {
    _shortcut.setKeyStroke(null);
  }

  private void onShortcutChange() {
    final KeyStroke keyStroke = _shortcut.getKeyStroke();

    // An empty shortcut is always valid.
    if (keyStroke == null) {
      setShortcutValidation(ValueState.OK);
    } else {
      // check for "shortcut conflict" against other shortcuts in the keymap:
      ShortcutAgent shortcutAgent = _context.requireSpecialist(ShortcutAgent.TYPE);
      // Conflicts come back as the ids of other actions bound to the same keystroke.
      Set<String> conflictIds = shortcutAgent.findConflicts(keyStroke);
      if (conflictIds.isEmpty()) {
        // no shortcut conflict with other shortcuts in the keymap so we just need to reserve the keystroke in the shortcut manager
        if (shortcutAgent.reserve(_element.getId(), keyStroke)) {
          setShortcutValidation(ValueState.OK);
        } else {
          setShortcutValidation(ValueState.ERROR);
          if (isEnabled()) {
            NotificationPopup.FACTORY.createWarningPopup(_shortcut, "", "could not reserve shortcut", "", "", null, 4000, 4);
          }
        }
      } else {
        // A conflict with this script's own StartScriptAction counts as no conflict, for example
        // when the keystroke is the one already stored for this script.
        if (containsScriptActionOnly(conflictIds, keyStroke)) {
          // the conflict is "only" with the StartScriptAction of this script, so we just ignore it
          setShortcutValidation(ValueState.OK);
        } else {
          setShortcutValidation(ValueState.ERROR);
          if (isEnabled()) {
            // we show an error message because a shortcut conflict occurred with another action:
            final KeyboardShortcut shortcut = new KeyboardShortcut(keyStroke);
            String headline = _localizationAgent.getMessage("fs-resource.fs.client.keymap.DuplicateShortcutException");
            StringBuilder msg = new StringBuilder();
            // One conflict line is appended for each conflicting id.
            for (String id : conflictIds) {
              msg.append(_localizationAgent.getMessage("fs-resource.fs.client.keymap.KeymapUtil_ConflictMessage", KeymapUtil.getShortcutDisplayText(shortcut), id));
            }
            final String footer = "";
            NotificationPopup.FACTORY.createWarningPopup(_shortcut, "", headline, msg.toString(), footer, null, 4000, 4);
          }
        }
      }
    }
    // Reports the change against the baseline whatever the validation result was.
    notifyModification(SCRIPT_PROPERTIES_SHORTCUT, keyStroke, _oldKeyStroke);
  }


  /**
   * Returns true if set contains only the id of this script.
   */
  private boolean containsScriptActionOnly(final Set<String> idSet, final KeyStroke keyStroke) {
    // Exactly one id is required. Two ids give false even if one of them belongs to this script.
    if (idSet.size() == 1) {
      final String existingId = idSet.iterator().next();
      // Builds the identifier this script's start action would have for the keystroke, to compare
      // with the conflicting id.
      String scriptActionId = ShortcutAction.createIdentifier(StartScriptAction.class, keyStroke, _element);
      return scriptActionId.equals(existingId);
    }
    return false;
  }

  private void onActivationTypeChange() {
    // Under TEMPLATE the radio is forced to true, so the cached flag is left alone and the user's
    // last choice survives.
    if (!isImpliedActive()) {
      _alwaysActive = _activationType.getSelectedValue();
    }

    // Compares the radio value with the element's stored flag, not with the cached one.
    notifyModification(SCRIPT_PROPERTIES_ACTIVATION_TYPE, _activationType.getSelectedValue(), _element.isAlwaysActive());
    updateActivationDefinition();
  }

  private void onActivationScopeChange() {
    if (isImpliedActive()) {
      // Template scripts always count as active, so the radio is forced to true.
      _activationType.setSelectedValue(true);
    } else {
      // The XOR is true when the radio and the cached flag differ. For example, cached false and a
      // switch from TEMPLATE (radio true) to MENU sets the radio back to false.
      if (_activationType.getSelectedValue() ^ _alwaysActive) {
        _activationType.setSelectedValue(_alwaysActive);
      }
    }

    // Compares the newly selected code with the element's stored type.
    notifyModification(SCRIPT_PROPERTIES_SCRIPT_TYPE, getActivationScope(), _element.getType());
    // Choosing a scope clears the error set for an uninterpreted type.
    setScriptTypeValidation(ValueState.OK);
    updateActivationDefinition();
  }

  private void setShortcutValidation(final ValueState state) {
    // Only the color change is queued on the event thread; the validation notice below is sent at
    // once.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (state == ValueState.ERROR) {
          // Uses the invalid-value border color as the text color; null restores the default
          // foreground.
          _shortcut.setForeground(Mark.INVALID_VALUE.getBorderColor());
        } else {
          _shortcut.setForeground(null);
        }
      }
    });

    notifyValidation(SCRIPT_PROPERTIES_SHORTCUT, state, _localizationAgent.getMessage("fs-resource.global_Shortcut"));
  }

  private void setScriptTypeValidation(final ValueState state) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (state == ValueState.ERROR) {
          // Same marking as setShortcutValidation, applied to the scope combo.
          _activationScope.setForeground(Mark.INVALID_VALUE.getBorderColor());
        } else {
          _activationScope.setForeground(null);
        }
      }
    });

    notifyValidation(SCRIPT_PROPERTIES_SCRIPT_TYPE, state, _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationScope"));
  }

  private class ScriptTypeRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Enum items are replaced by their localized label. Other values, such as the uninterpreted
      // label string, are shown as they are.
      if (value instanceof ScriptType) {
        value = _localizationAgent.getMessage(((ScriptType) value).getKey());
      }

      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }
}
