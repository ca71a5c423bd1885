package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.or.util.Attributes;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * This dialog will be shown to choose the relationships
 * that are configured for the template table store. This
 * Dialog is used by other classes.
 */
public class RefChooserDialog
        extends SelfDisposingDialog {

  /**
   * Status code for a valid choice.
   */
  public static final int STATUS_OK = 1;
  /**
   * Status code for a canceled action.
   */
  public static final int STATUS_CANCEL = 2;
  /**
   * Control symbol for the back item.
   */
  public static final String BACKWARD_ITEM = ";;;1";
  /**
   * Control symbol for the none item.
   */
  public static final String NONE_ITEM = ";;;2";
  /**
   * Control symbol for the all item.
   */
  public static final String ALL_ITEM = ";;;3";
  /**
   * Context object decoration key.
   */
  public static final String REF_BY_NAME_DECO = "ref.by.name";


  private AttributeFilter _attributeFilter;
  private int _status;

  private EntityType _startTable;
  private List<String> _references;
  private List<String> _currRefKey;
  private Stack<String> _history;
  private Map<List<String>, EntityType> _tablesByReference;

  // GUI

  private final DefaultListModel _attrLM;

  private Map<String, Map> _contextDecorations;
  private final JButton _okBT;
  private final JButton _cancelBT;
  private final JButton _forwardBT;
  private final JButton _backBT;
  private final FsTextField _referenceTF;
  private final FsTextField _currTableTF;
  private final JList _attrJL;
  private final JScrollPane _attrSC;

  /**
   * Creates a new dialog using a {@link DefaultAttributeFilter}.
   *
   * @param parent The parent component.
   */
  public RefChooserDialog(final Window parent) {
    this(parent, new DefaultAttributeFilter());
  }

  /**
   * Create a new dialog.
   *
   * @param parent          The parent component.
   * @param attributeFilter Attribute filter used to calculate available choices.
   */
  public RefChooserDialog(final Window parent, final AttributeFilter attributeFilter) {
    super(parent, CMSResourceBundle.getString("fs.client.gui.tree.store.templatestore.RefChooserDialog_Title"), true);

    // initialize fields
    setAttributeFilter(attributeFilter);
    setContextDecorations(new Hashtable<String, Map>());
    setContextDecoration(REF_BY_NAME_DECO, new Hashtable<String, String>());

    JPanel contentPane = new JPanel(new BorderLayout());
    JPanel refChooserPN = new BgrdPanel(new GridBagLayout());
    contentPane.add(refChooserPN, BorderLayout.CENTER);
    JPanel buttonPN = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    contentPane.add(buttonPN, BorderLayout.SOUTH);
    getContentPane().add(contentPane);

    final GBCFactory constraints = new GBCFactory(new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

    // center panel: references input
    refChooserPN.add(new JLabel(
                    CMSResourceBundle.getString("fs.client.gui.tree.store.templatestore.RefChooserDialog_Ref")),
            constraints.create(0, 0));
    refChooserPN.add(_referenceTF = new FsTextField(), constraints.create(1, 0, 1, 1, 1.0, 0.0));
    refChooserPN.add(_backBT = new JButton(IconLibrary.MonthButtonLIcon), constraints.create(2, 0));
    refChooserPN.add(_forwardBT = new JButton(IconLibrary.MonthButtonRIcon), constraints.create(3, 0));
    refChooserPN.add(new JLabel(
                    CMSResourceBundle.getString("fs.client.gui.tree.store.templatestore.RefChooserDialog_Table")),
            constraints.create(0, 1));
    refChooserPN.add(_currTableTF = new FsTextField(), constraints.create(1, 1, 3, 1, 1.0, 0.0));
    refChooserPN.add(_attrSC = new JScrollPane(_attrJL = new JList()), constraints.create(0, 2, 4, 1, 1.0, 1.0,
            GridBagConstraints.BOTH));

    // south panel: buttons
    _okBT = new FsButton(CMSResourceBundle.getString("global_OK"));
    _cancelBT = new FsButton(CMSResourceBundle.getString("global_Cancel"));
    buttonPN.add(_okBT);
    buttonPN.add(_cancelBT);

    // GUI overrides
    refChooserPN.setOpaque(false);
    _forwardBT.setOpaque(false);
    _backBT.setOpaque(false);
    buttonPN.setOpaque(false);
    _okBT.setOpaque(false);
    _cancelBT.setOpaque(false);
    _attrSC.setOpaque(false);
    _referenceTF.setOpaque(false);
    _currTableTF.setOpaque(false);
    this.getContentPane().setBackground(new Color(243, 243, 243));

    _forwardBT.setBorder(null);
    _backBT.setBorder(null);
    _attrSC.setBorder(
            BorderFactory.createTitledBorder(CMSResourceBundle.getString("fs.client.gui.tree.store.templatestore" +
                    ".RefChooserDialog_List")));
    _referenceTF.setEditable(false);
    _currTableTF.setEditable(false);
    _backBT.setMargin(new Insets(0, 0, 0, 0));
    _forwardBT.setMargin(new Insets(0, 0, 0, 0));

    // listeners:
    _okBT.addActionListener(e -> handleOk());

    _backBT.addActionListener(e -> handleBackward());

    _forwardBT.addActionListener(e -> handleForward());

    // attr list:
    _attrJL.addListSelectionListener(e -> {
      // A simple attribute in the current table becomes the final element of the path and enables
      // OK; the path stays on the same table.
      if (getCurrentEntityType().isSimpleAttribute((String) _attrJL.getSelectedValue())) {
        handleAttribute((String) _attrJL.getSelectedValue());
        _okBT.setEnabled(true);
      }
      else if (_attrJL.getSelectedValue() == BACKWARD_ITEM) {
        // Going back from the list drops only a trailing simple attribute and shows the shortened
        // path; the table and history are not changed here.
        List<String> refs = withoutTrailingReferenceAttribute(_references);
        showReference(refs.toArray(new String[refs.size()]));
        _okBT.setEnabled(false);
      }
      else {
        // Selecting a reference only previews the path in the text field; the jump into the target
        // table happens on double click or Enter.
        List<String> refs = withoutTrailingReferenceAttribute(_references);
        refs.add((String) _attrJL.getSelectedValue());
        showReference(refs.toArray(new String[refs.size()]));
        _okBT.setEnabled(false);
      }
    });

    _attrJL.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click on a simple attribute confirms the dialog; on anything else it tries to
        // navigate.
        if (e.getClickCount() == 2) {
          if (getCurrentEntityType().isSimpleAttribute((String) _attrJL.getSelectedValue())) {
            handleOk();
          }
          else {
            handleJumpAttempt((String) _attrJL.getSelectedValue());
          }
        }
      }
    });

    _attrJL.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Enter behaves like a double click: it confirms on a simple attribute and otherwise tries
        // to navigate.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          if (getCurrentEntityType().isSimpleAttribute((String) _attrJL.getSelectedValue())) {
            handleOk();
          }
          else {
            handleJumpAttempt((String) _attrJL.getSelectedValue());
          }
        }
      }
    });

    _attrJL.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _attrJL.setModel(_attrLM = new DefaultListModel());
    _attrJL.setCellRenderer(new AttributeListCellRenderer());

    // window handling
    this.setSize(500, 400);
    // One listener serves both the Cancel button and Escape, so both end with STATUS_CANCEL.
    ActionListener cancelAction = e -> RefChooserDialog.this.handleCancel();

    _cancelBT.addActionListener(cancelAction);
    ((JComponent) getContentPane()).registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Shows the dialog.
   *
   * @param startTable Root entity type.
   * @return Selected option.
   */
  public int show(EntityType startTable) {
    setStartTable(startTable);
    setStatus(STATUS_CANCEL);
    // The dialog is modal, so this call blocks until handleOk or handleCancel hides it, and the
    // status read next is from that run.
    show();
    return getStatus();
  }


  @Override
  public void show() {
    // center relative to the owner window
    setLocationRelativeTo(getOwner());
    super.show();
  }

  private void setContextDecorations(Map<String, Map> decos) {
    _contextDecorations = decos;
  }


  private Map<String, Map> getContextDecorations() {
    return _contextDecorations;
  }

  private void setContextDecoration(String decoKey, Map decoObj) {
    getContextDecorations().put(decoKey, decoObj);
  }

  private void setAttributeFilter(AttributeFilter filter) {
    _attributeFilter = filter;
  }

  private AttributeFilter getAttributeFilter() {
    return _attributeFilter;
  }

  private void setStartTable(EntityType startTable) {
    // The state is reset only when a different start table is given, so reopening with the same
    // table keeps the previous path and history.
    if (getStartTable() != startTable) {
      this.reset(startTable);
    }
  }

  private EntityType getStartTable() {
    return _startTable;
  }

  /**
   * Gets the selected reference which is nothing else than a combination of attributes up to the final
   * simple attribute.
   *
   * @return The final reference.
   */
  public String[] getReference() {
    return getCurrentReference();
  }

  /**
   * Gets the selected {@link EntityType}.
   *
   * @return The chosen {@link EntityType}.
   */
  public EntityType getEntityType() {
    return getCurrentEntityType();
  }

  /**
   * Sets the status of the dialog.
   *
   * @param status The status to set.
   */
  protected void setStatus(final int status) {
    this._status = status;
  }

  /**
   * Gets the status for the latest dialog run.
   *
   * @return Status of latest action.
   */
  public int getStatus() {
    return _status;
  }

  /**
   * Resolves an composed attribute using the given name.
   *
   * @param from          Entity type the attribute is contained.
   * @param attributeName Name of the composed attribute of the entity type.
   * @return Related entity type.
   */
  private static EntityType resolveReference(final EntityType from, final String attributeName) {
    final Attribute attribute = from.getAttribute(attributeName);
    if (attribute instanceof ComposedAttribute) {
      return ((ComposedAttribute) attribute).getTargetType();
    }
    else {
      return null;
    }
  }

  /**
   * Resolves an reference to the final {@link Attribute} or {@link EntityType}
   *
   * @param from      Start {@link EntityType}.
   * @param reference The reference to resolve the final object for.
   * @return The final object which can be either an {@link EntityType} or an {@link Attribute}.
   */
  public static Object resolve(EntityType from, String[] reference) {
    // The start table may not be null, because every step below dereferences it.
    if (from == null)
      throw new NullPointerException("provided table is null");

    // An empty path resolves to the start table itself.
    if ((reference == null) || (reference.length == 0)) {
      return from;
    }

    final int last = reference.length - 1;

    // Every element except the last must name a composed attribute; otherwise resolveReference
    // returns null and the next step fails.
    for (int i = 0; i < last; i++) {
      from = resolveReference(from, reference[i]);
    }

    // resolve remaining attribute
    if (from.isComposedAttribute(reference[last])) {
      return resolveReference(from, reference[last]);
    }
    else {
      final Attribute attribute = from.getAttribute(reference[last]);
      if (attribute == null) {
        throw new NullPointerException("attribute " + reference[last]
                + " not found: " + from.getName() + "->" + Arrays.asList(reference));
      }
      return attribute;
    }
  }

  /**
   * Resets the dialog using the given {@link EntityType} as root.
   *
   * @param startTable The root {@link EntityType}.
   */
  public void reset(EntityType startTable) {
    this._startTable = startTable;

    // reference path
    this._references = new ArrayList<>();
    // The cached key must be cleared whenever _references changes, because getCurrentReferenceKey
    // reuses it.
    this._currRefKey = null;

    // history
    this._history = new Stack<>();
    this._forwardBT.setEnabled(false);
    this._backBT.setEnabled(false);

    // keys to tables mapping
    this._tablesByReference = new Hashtable<>();
    // With an empty path the key is the empty list, so the start table is mapped as the table of
    // the empty path.
    List<String> currRefKey = getCurrentReferenceKey();
    if (currRefKey != null) {
      if (startTable != null) {
        this._tablesByReference.put(currRefKey, startTable);
      }
      else {
        this._tablesByReference.remove(currRefKey);
      }
    }

    // GUI
    this.showTable(startTable);
    // showReference reads _startTable for the leading name, so the field must be assigned first.
    this.showReference(getCurrentReference());

    this.checkValidChoice();
  }

  private void showReference(final String[] reference) {
    // reference input text field
    StringBuffer ref = new StringBuffer(_startTable.getName());
    for (String anAttrLM : reference) {
      ref.append('.').append(anAttrLM);
    }
    this._referenceTF.setText(ref.toString());
  }

  private void showTable(final EntityType entityType) {
    this._currTableTF.setText(entityType != null ? entityType.getName() : "");

    // show attributes to be selected
    this._attrLM.clear();
    List<String> names = getListForTable(entityType);
    for (String name : names) {
      this._attrLM.addElement(name);
    }
    // If nothing is selected, the first entry is selected, which runs the selection listener for
    // that entry.
    if (this._attrJL.getSelectedIndex() == -1) {
      this._attrJL.setSelectedIndex(0);
    }
  }

  private List<String> getListForTable(EntityType entityType) {
    // terminator attributes and references to be selected
    List<String> references = new ArrayList<>();
    List<String> others = new ArrayList<>();

    AttributeFilter filter = getAttributeFilter();
    final Collection<? extends Attribute> attrs = entityType != null
            ? entityType.getAttributes()
            : Collections.<Attribute>emptyList();
    for (Attribute attribute : attrs) {
      final String name = attribute.getName();
      // The filter decides which attributes appear; references and simple attributes are kept
      // apart so that the references come first in the list.
      if (filter.isAvailable(entityType, name, this)) {
        if (attribute instanceof ComposedAttribute) {
          references.add(name);
        }
        else {
          others.add(name);
        }
      }
    }
    // sort alphabetically
    Collections.sort(references);
    Collections.sort(others);

    List<String> result = new ArrayList<>();
    // add control symbols
    if (filter.isAvailable(entityType, BACKWARD_ITEM, this)) {
      result.add(BACKWARD_ITEM);
    }
    if (filter.isAvailable(entityType, NONE_ITEM, this)) {
      result.add(NONE_ITEM);
    }
    if (filter.isAvailable(entityType, ALL_ITEM, this)) {
      result.add(ALL_ITEM);
    }
    result.addAll(references);
    result.addAll(others);
    return result;
  }

  private void handleCancel() {
    this.setStatus(STATUS_CANCEL);
    this.setVisible(false);
  }

  private void handleOk() {
    this.setStatus(STATUS_OK);
    this.setVisible(false);
  }

  private void handleJumpAttempt(String symName) {
    EntityType entityType = getCurrentEntityType();
    if (BACKWARD_ITEM.equals(symName)) {
      handleBackward();
    }
    else if (entityType.isComposedAttribute(symName)) {
      handleReference(symName);
    }
    else if (symName == null || symName.equals(NONE_ITEM)) {
      handleNone();
    }
  }


  private void handleAttribute(String attrName) {
    // A new selection makes the forward history invalid.
    this.resetHistory();
    EntityType entityType = getCurrentEntityType();
    // Any earlier simple attribute is replaced, so the path holds at most one, and only at its
    // end.
    this._references = withoutTrailingReferenceAttribute(_references);
    this._references.add(attrName);
    this._currRefKey = null;
    // A simple attribute does not change the table, so the extended key maps to the same table as
    // before.
    this._tablesByReference.put(getCurrentReferenceKey(), entityType);
    showReference(getCurrentReference());
  }


  private void handleReference(String refName) {
    this.resetHistory();
    EntityType before = getCurrentEntityType();

    // The path stores tables per key, so the target table of the new key is resolved from the
    // table before the step.
    this._references = withoutTrailingReferenceAttribute(_references);
    this._references.add(refName);
    this._currRefKey = null;
    // map the new reference key to the target table
    this._tablesByReference.put(getCurrentReferenceKey(), resolveReference(before, refName));
    // After a jump there is always at least one element to go back over.
    this._backBT.setEnabled(true);
    this.showReference(getCurrentReference());
    this.showTable(getCurrentEntityType());
  }

  private void handleNone() {
    this.resetHistory();
    this._references.clear();
    this._currRefKey = null;
    this._backBT.setEnabled(false);
    this.showReference(getCurrentReference());
    this.showTable(getCurrentEntityType());
    this.checkValidChoice();
  }

  private void handleForward() {
    // fetch next item from stack, add to reference:
    String next = _history.pop();
    this._references.add(next);
    this._currRefKey = null;
    this._backBT.setEnabled(true);
    this._forwardBT.setEnabled(!_history.empty());
    this.showReference(getCurrentReference());
    // Forward reuses the table mapping stored when this path was first visited, so no resolving is
    // needed.
    this.showTable(getCurrentEntityType());
    this.checkValidChoice();
  }

  private void handleBackward() {
    // calculate index of item to go/remove:
    this._references = withoutTrailingReferenceAttribute(_references);
    int lastIndex = _references.size() - 1;
    // move last to top of history stack:
    this._history.push(this._references.remove(lastIndex));
    this._currRefKey = null;
    // Back stays enabled only while at least one reference element remains; for example, a path of
    // size 2 leaves lastIndex 1.
    this._backBT.setEnabled(lastIndex > 0);
    this._forwardBT.setEnabled(true);
    this.showReference(getCurrentReference());
    this.showTable(getCurrentEntityType());
    this.checkValidChoice();
  }

  /**
   * Checks for a valid choice of attribute and reference and enables the OK button accordingly.
   *
   * @return <code>true</code> if the choice is valid
   */
  private boolean checkValidChoice() {
    EntityType table = this.getEntityType();
    String[] ref = this.getReference();
    // The last path element is checked against the current table; an empty path passes null, which
    // the default filter rejects.
    String last = (ref.length > 0) ? ref[ref.length - 1] : null;
    boolean validChoice = getAttributeFilter().isValidChoice(table, last, this);
    _okBT.setEnabled(validChoice);
    return validChoice;
  }

  /**
   * @param refs List of references
   * @return New list without a trailing simple attribute
   */
  private List<String> withoutTrailingReferenceAttribute(List<String> refs) {
    ArrayList<String> resultRefs = new ArrayList<>(refs);
    int last = resultRefs.size() - 1;
    // The current table is taken from the unchanged path, so this must run before _references is
    // replaced.
    if (last > -1 && getCurrentEntityType().isSimpleAttribute(resultRefs.get(last))) {
      resultRefs.remove(last);
    }
    return resultRefs;
  }

  @SuppressWarnings( {"UnusedDeclaration"})
  public interface AttributeFilter {

    /**
     * Returns if the given attribute is available as a choice for the user for the given
     * context. This method can also be called for the attribute names {@link #ALL_ITEM},
     * {@link #NONE_ITEM} and {@link #BACKWARD_ITEM} by the GUI.
     *
     * @param context       the current table of the choice
     * @param attributeName the name of the attribute
     * @param dialog        reference to the RefChooserDialog instance using this filter
     * @return if the given attribute is available as a choice
     */
    public boolean isAvailable(EntityType context, String attributeName, RefChooserDialog dialog);

    /**
     * Returns if the given selection is a valid choice for the given context
     *
     * @param context       the current table
     * @param attributeName the name of the attribute
     * @param dialog        reference to the RefChooserDialog instance using this filter
     * @return if the given selection is a valid choice
     */
    public boolean isValidChoice(EntityType context, String attributeName, RefChooserDialog dialog);

  }

  public static class DefaultAttributeFilter
          implements AttributeFilter {
    @Override
    public boolean isAvailable(EntityType context, String attributeName, RefChooserDialog dialog) {
      // Back is offered only when the path is non-empty; none and all are never offered by this
      // filter, because they are not attributes of the table.
      return (dialog.getReference().length > 0 && BACKWARD_ITEM.equals(attributeName)) ||
              (context.containsAttribute(attributeName) &&
                      (context.getAttribute(attributeName).isVisible() || context.getAttribute(attributeName).isKey()));
    }

    @Override
    public boolean isValidChoice(EntityType context, String attributeName, RefChooserDialog dialog) {
      if (attributeName != null) {
        Attribute attribute = context.getAttribute(attributeName);
        return attribute != null && (attribute.isVisible() || attribute.isKey());
      }
      return false;
    }
  }

  private class AttributeListCellRenderer
          extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object val, int idx, boolean sel, boolean foc) {
      // Identity comparison relies on the control constants being the exact instances in the
      // model.
      if (val == BACKWARD_ITEM) {
        val = CMSResourceBundle.getString("fs.client.gui.tree.store.templatestore.RefChooserDialog_BackItem");
      }
      else if (val == NONE_ITEM) {
        val = CMSResourceBundle.getResourceBundle().getString(
                "fs.client.gui.tree.store.templatestore.RefChooserDialog_NoItem");
      }
      else if (val == ALL_ITEM) {
        val = CMSResourceBundle.getResourceBundle().getString(
                "fs.client.gui.tree.store.templatestore.RefChooserDialog_AllItems");
      }
      else {
        EntityType entityType = getCurrentEntityType();
        String attributeName = (String) val;
        Attribute<?> attribute = entityType.getAttribute(attributeName);
        if (attribute instanceof ComposedAttribute) {
          final String cardinal;
          // An EntityAttribute is shown as a single reference and any other composed attribute as
          // a multiple one, followed by the name of the target table.
          if (attribute instanceof EntityAttribute) {
            cardinal = " - 1";
          }
          else {
            cardinal = " - N";
          }
          val = attributeName + " [" + resolveReference(entityType, attributeName).getName() + cardinal + "]" + "   ...";
        }
        else if (attribute != null) {
          // If the type name cannot be resolved, the plain attribute name is shown.
          try {
            String typeName = Attributes.getTypeDisplayName(attribute);
            val = attributeName + " [" + typeName + ']';
          }
          catch (Exception ignored) {
          }
        }
      }
      return super.getListCellRendererComponent(list, val, idx, sel, foc);
    }
  }

  private EntityType getCurrentEntityType() {
    // Tables are looked up by the whole path as a list key; a path never reached by navigation
    // yields null.
    return _tablesByReference.get(getCurrentReferenceKey());
  }

  private List<String> getCurrentReferenceKey() {
    List<String> list;
    if (_currRefKey != null) {
      list = _currRefKey;
    }
    else {
      // Arrays.asList gives a list with value-based equals and hashCode, so equal paths map to the
      // same table entry.
      list = _currRefKey = Arrays.asList(getCurrentReference());
    }
    return list;
  }

  private String[] getCurrentReference() {
    return _references.toArray(new String[_references.size()]);
  }

  private void resetHistory() {
    this._history.clear();
    this._forwardBT.setEnabled(false);
  }

}
