/*
 * Swing editor for an ordered list of page sections, shown as a table whose rows are
 * ContentSection working copies held in a SectionListModel. A set of ListActions (add, delete,
 * move up and down, edit, rename) changes that model, and the selection model refreshes their
 * enabled state on every selection change through updateActions. adopt loads the model from the
 * stored SectionList of one language, and save clears that list and recreates it from the model.
 * computeDifference refills the model with contrasted sections whose Modification the
 * DifferenceHighlighter colours, and getSubElement wraps a single section as an EditorSectionImpl
 * for external handlers, optionally with data from historic revisions. The table model and Swing
 * parts exist only after getEditorComponent has built the GUI, so save, adopt, validate and
 * computeDifference do nothing before then.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ContentAreaListValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentAreaList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNamedEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTemplateReferenceEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTemplateReferenceList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariableList;
import de.galbevo.firstspirit.client.access.editor.Contrastable;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.EditorSectionImpl;
import de.galbevo.firstspirit.client.access.editor.Validatable;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.GomModuleDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataXMLParser;
import de.galbevo.firstspirit.ui.gadgets.ComponentConstructionException;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.w3c.dom.Element;

/**
 * Editor für Listen von Seitenbereichen.
 */
public class ContentAreaListGuiEditor
                       extends AbstractValueGuiEditor
                    implements SubElementProvider, ChangeManaging<SectionList> {

  /**
   * Resource key for the edit tooltip; updateEditData uses the same key as a literal when the
   * editor is locked.
   */
  static final String EDIT_TOOLTIP = "de.galbevo.firstspirit.client.views.ContentView.SectionContent.editSection";
  /**
   * Resource key for the tooltip of the edit button when the editor is not locked and the button
   * only shows a section.
   */
  static final String SHOW_TOOLTIP = "fs-resource.global_Show";

  /**
   * Default locale date-time format used by the table cell renderer for cells whose value is a
   * Date.
   */
  protected final DateFormat formatter = DateFormat.getDateTimeInstance();

  /**
   * Column key meaning "show the section name"; it is the single column when the form defines no
   * variables, and getDisplayString matches it before any data lookup.
   */
  private final static String NAME_KEY    = " #NAME# ";
  /**
   * Column key that getDisplayString answers with the template name instead of a data value.
   */
  private final static String TEMPLATE_KEY = "template";

  /**
   * Working copy of the section list; created once by buildGuiEditor and kept across later builds,
   * null until then.
   */
  protected SectionListModel  _listModel;
  /**
   * Single-selection model whose change events drive updateActions; replaced on each
   * buildGuiEditor.
   */
  protected ListSelectionModel _selectionModel;
  /**
   * Actions keyed by "up", "down", "delete" and "rename", plus per-language "edit_" and "add_"
   * keys that buildGuiEditor adds.
   */
  private Map<String, ListAction> _actions;
  /**
   * Template UIDs taken from the form sources; empty means every section template in the template
   * store may be added.
   */
  protected final List<String> _allowedTemplates;
  /**
   * Upper bound on rows from the form; 0 means unlimited, as isAddPossible checks.
   */
  private int                   _maxEntries;
  /**
   * True unless the form defines variables; controls the name column, the rename button and the
   * name prompt when adding.
   */
  protected boolean             _requestName  = true;

  /**
   * Table showing one row per section and one column per display key of the model.
   */
  protected JXTable              _contentAreaList;

  /**
   * Toolbar panel holding the action buttons; setLock enables or disables it.
   */
  private JPanel _top;


  /**
   * Built editor component, cached so getEditorComponent builds only once.
   */
  private JPanel                _component;

  /**
   * When set, ContentSection.edit hands editing to this handler instead of opening its own dialog.
   */
  SubElementHandler _subElementHandler;

  /**
   * Edit button whose icon and tooltip switch between edit and show mode depending on the lock
   * state.
   */
  private JButton _editData;

  /**
   * Highlighter colouring rows by Modification; null until the table exists, which setLock checks.
   */
  private DifferenceHighlighter _differenceHighlighter;

  /**
   * Creates the shared actions before any selection model exists, so this updateActions call does
   * nothing; the GUI itself is built later on demand.
   */
  public ContentAreaListGuiEditor() {
    super();
    _allowedTemplates = new ArrayList<String>();
    initActions();
    updateActions();
  }

  @Override
  protected ContentAreaListValue getEditorValue() {
    return (ContentAreaListValue)super.getEditorValue();
  }

  /**
   * Liefert die Action mit dem angegebenen Bezeichner.
   *
   * @param name
   *          Bezeichner
   *
   * @return Action
   */
  public ListAction getAction(final String name) {
    // Returns null for unknown names; the language-specific edit_ and add_ keys exist only after
    // buildGuiEditor.
    return _actions.get(name);
  }


  /**
   * Creates the four language-independent actions; each reads the current row from
   * _selectionModel, so they are only usable after buildGuiEditor.
   */
  private void initActions() {
    _actions = new HashMap<String, ListAction>();

    _actions.put("up", new ListAction() {
      public void actionPerformed(final ActionEvent e) {
        // up
        final int index = _selectionModel.getMaxSelectionIndex()-1;
        // Swaps the selected row with the one above and keeps the moved row selected: selection 3
        // gives swap(2,3) and selects 2; no selection gives index -2, which swap rejects.
        if (_listModel.swap(index, index+1)) {
          _selectionModel.setSelectionInterval(index, index);
          setChanged(true);
        }
      }

      // Enabled only while locked (editable) and when a row other than the first is selected.
      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        setEnabled(isLocked() && index>0);
      }
    }); // ACTION_UP


    _actions.put("down", new ListAction() {
      public void actionPerformed(final ActionEvent e) {
        // down
        final int index = _selectionModel.getMaxSelectionIndex()+1;
        // Swaps with the row below: selection 3 gives swap(3,4) and selects 4; on the last row b
        // equals the size and swap returns false; no selection gives swap(-1,0), also false.
        if (_listModel.swap(index-1, index)) {
          _selectionModel.setSelectionInterval(index, index);
          setChanged(true);
        }
      }

      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        setEnabled(isLocked() && index!=-1 && index<_listModel.getRowCount()-1);
      }
    }); // ACTION_DOWN


    _actions.put("delete", new ListAction() {
      public void actionPerformed(final ActionEvent e) {
        // Explicit lock check so the list cannot change while not locked, whichever way the action
        // is triggered.
        if (!isLocked()) {
          return;
        }

        // rauswerfen
        int index = _selectionModel.getMaxSelectionIndex();
        // delete returns false for -1 or an out-of-range index, leaving selection and change flag
        // untouched.
        if (_listModel.delete(index)) {
          // Selektion neu bestimmen
          index = Math.min(index, _listModel.getRowCount()-1);
          // Keeps a row selected at the same position, or the new last row: deleting row 4 of 5
          // leaves rows 0 to 3 and selects min(4,3)=3.
          _selectionModel.setSelectionInterval(index, index);
          setChanged(true);
        }
      }

      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        setEnabled(isLocked() && index!=-1);
      }
    }); // ACTION_DELETE


    _actions.put("rename", new ListAction() {
      public void actionPerformed(final ActionEvent e) {
        //umbenennen
        final int index = _selectionModel.getMaxSelectionIndex();
        // Enabled only with a selection, so index refers to an existing row; the dialog is preset
        // with the current name.
        final ContentSection section = _listModel.get(index);
        final PropertyDialog dlg =
            new PropertyDialog(getOwnerFrame(), getHost().getResourceBundle().getString("fs.client_ReferenceNameMsg"));
        final PropertyDialog.InputComponent nameField = dlg.addEditor("name", getHost().getResourceBundle().getString("global_Name"), PropertyDialog.TEXT);
        nameField.setValue(section.getName());
        // Only a confirmed dialog renames; the model fires a row update so the name column
        // repaints.
        if (dlg.getResult()) {
          _listModel.rename(index, dlg.getValue("name").toString());
          setChanged(true);
        }
      }

      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        setEnabled(isLocked() && index!=-1);
      }
    }); // ACTION_RENAME

  }



  protected JPanel getComponent() {
    return _component;
  }

  /**
   * Liefert die Editor-Komponente.
   *
   * @return Editor-Komponente
   */
  public JComponent getEditorComponent() {
    // Builds the GUI lazily on first request; values using the default definition are refused with
    // an info-level construction exception instead.
    if (_component == null) {
      if (getEditorValue().isDefault()) {
        throw new ComponentConstructionException(ComponentConstructionException.Level.INFO, getResource("de.galbevo.firstspirit.client.access.editor_DefaultDefinitionUnsupported"));
      }

      buildGuiEditor();
    }
    return _component;
  }

  private void buildGuiEditor() {
    final ContentAreaListValue  editorValue = getEditorValue();

    // Wert validieren
    if (editorValue instanceof Validatable) {
      ((Validatable)editorValue).validate();
    }

    // Reads the form definition that drives templates, row limit, visible rows and columns.
    final GomContentAreaList form         = editorValue.getForm();
    assert form != null;
    // Visible row count, 5 when not configured; used below for the preferred height, e.g. 5 rows
    // give 42+16*5 = 122 pixels.
    final int                     rowCount     = form.rows(5);

    // allowedTemplates abfuellen
      final GomTemplateReferenceList sources     = form.getSources();
      // Only a non-empty source list replaces the allowed templates; otherwise the list keeps its
      // previous content, initially empty meaning all templates.
      if (!sources.isEmpty()) {
      _allowedTemplates.clear();
      for (GomTemplateReferenceEntry reference : sources) {
        _allowedTemplates.add(reference.name());
      }
    }

   // Reads the entry limit with 0 as default, which isAddPossible treats as unlimited.
   _maxEntries = form.maxEntries(0);

    //Spaltenbezeichnungen ermitteln
    if (_listModel==null) {
      // Columns are fixed only when the model is first created; later builds reuse the existing
      // model and its columns.
      final Vector<String> displayNames = new Vector<String>();

      final GomVariableList variables = form.getVariables();
      // Without variables the table shows only the section name; with variables each variable
      // becomes a column and sections get no separate name.
      if (variables.isEmpty()) {
        displayNames.add( NAME_KEY);
      }
      else {
        _requestName = false;
        for (final GomNamedEntry entry: variables) {
          displayNames.add( entry.getName());
      }
      }

      _listModel = new SectionListModel( new Vector<ContentSection>(), displayNames);
    }

    // Every selection change, including programmatic ones from the actions, refreshes the enabled
    // state of all actions.
    _selectionModel = new DefaultListSelectionModel() {
      protected void fireValueChanged(final int firstIndex, final int lastIndex, final boolean isAdjusting) {
        super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
        updateActions();
      }
    }; // DefaultListSelectionModel
    // Single selection keeps getMaxSelectionIndex equal to the one selected row, which every
    // action relies on.
    _selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Komponenten anlegen
    final JPanel editor = new JPanel( new BorderLayout());
    // Preferred height grows 16 pixels per configured row on top of a 42 pixel base for the
    // toolbar.
    GuiUtil.setPreferredHeight( editor, 42+16*rowCount);
    editor.setBorder(BorderFactory.createEmptyBorder(0,4,4,4));
    editor.setOpaque(false);

    // Toolbar row for the buttons, left-aligned in reading direction.
    _top = new JPanel(new FlowLayout( FlowLayout.LEADING));
    _top.setOpaque(false);

    // ACTIONs erzeugen und konfigurieren

    final ListAction EDIT_ACTION = new ListAction() {


      // Edits the selected section; called also from double-click, Enter and Ctrl+E, so the
      // missing-selection case returns early.
      public void actionPerformed(final ActionEvent e) {
        // Edit
        final int index = _selectionModel.getMaxSelectionIndex();
        if (index<0) {
          return;
        }
        final ContentSection section = _listModel.get(index);
        // Existing section, so initiallyModified is false; the editor is marked changed only when
        // the dialog or handler reports a change.
        section.edit(getComponent(), getLanguage(), false, new UnaryProcedure<Boolean>() {
          @Override
          public void invoke(Boolean parameter) {
            if (parameter) {
              setChanged(true);
            }
          }
        });

      }

      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        boolean hasSelection = index!=-1;
        // Edit stays enabled whenever a row is selected, even when not locked; the button then
        // switches to show mode and the dialog opens locked.
        updateEditData( isLocked());
        setEnabled(hasSelection);
      }
    }; // ACTION_EDIT

    // Registered under a key with the editor language so getAction can find the edit action of
    // this language.
    _actions.put("edit_" + getLanguage().getAbbreviation(), EDIT_ACTION);

    // Adds a new section after the selected row via addSection.
    final ListAction ADD_ACTION = new ListAction() {
      public void actionPerformed(final ActionEvent e) {
        // add
        addSection();
      }

      // Enabled only while locked and below the entry limit.
      public void setSelectedIndex(final int index) {
        // Enable/Disable aktualisieren
        setEnabled(isLocked() && isAddPossible());
      }
    }; // ACTION_ADD


    _actions.put("add_" + getLanguage().getAbbreviation(), ADD_ACTION);


    // Buttons angelegen
    final JButton moveUp = new StoreHoverButton( getAction("up"), getStoreType(), IconLibrary.UP);
    // Each button wraps one action, so its enabled state follows the action's setEnabled calls.
    moveUp.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionUp"));
    final JButton moveDown = new StoreHoverButton( getAction("down"), getStoreType(), IconLibrary.DOWN);
    moveDown.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.moveSectionDown"));
    final JButton addSection = new StoreHoverButton( ADD_ACTION, getStoreType(), IconLibrary.NEW);
    addSection.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.addSection"));
    final JButton deleteSection = new StoreHoverButton( getAction("delete"), getStoreType(), IconLibrary.TRASH);
    deleteSection.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.deleteSection"));
    // The edit button is kept in a field so updateEditData can swap its icon later.
    _editData = new StoreHoverButton( EDIT_ACTION, getStoreType(), IconLibrary.EDIT);
    // Sets the initial icon and tooltip, since the action's setSelectedIndex runs only on later
    // updates.
    updateEditData( isLocked());                         // Icon richtig setzten

    final JButton renameSection = new StoreHoverButton( getAction("rename"), getStoreType(), IconLibrary.RENAME);
    renameSection.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.renameSection"));

    // The table reads rows and cells from the shared list model.
    _contentAreaList = new JXTable( _listModel);
    GuiUtil.setStoreType(getStoreType(), _contentAreaList);
    // Created after the table because its constructor reads the table's colours.
    _differenceHighlighter = new DifferenceHighlighter();
    _contentAreaList.addHighlighter( _differenceHighlighter);

    // Shows null as empty text and Date values through the editor's formatter; all other values
    // use the default rendering.
    _contentAreaList.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      @Override
      public final void setValue(Object value) {
        if (value==null) {
          setText("");
        }
        else if (value instanceof Date) {
          setText(formatter.format(value));
        }
        else {
          super.setValue(value);
        }
      }
    });

    _contentAreaList.setOpaque(false);
    // The table uses the editor's selection model so actions and table share one selection.
    _contentAreaList.setSelectionModel(_selectionModel);

    // Scrolls the first row reported as changed by the selection event into view, using its first
    // column's rectangle.
    _selectionModel.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(final ListSelectionEvent e) {

        // Scroll to selected row.
        _contentAreaList.scrollRectToVisible(_contentAreaList.getCellRect(e.getFirstIndex(), 0, true));
      }
    });

    // Listener hinzufuegen
    _contentAreaList.addMouseListener(new MouseAdapter() {
      // Double-click runs the edit action directly; its own check handles clicks without a
      // selection.
      public void mouseClicked(final MouseEvent e) {
        // Double-Click
        if (e.getClickCount()>1) {
          // Passing null is enough because the action ignores its event.
          EDIT_ACTION.actionPerformed(null);
        }
      }
    });

    // KeyListener Actions
    _contentAreaList.registerKeyboardAction(getAction("up"), KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
    // Key bindings: Shift+Up and Shift+Down move, Delete and Backspace delete, Enter and Ctrl+E
    // edit, Ctrl+N adds, all only while the table has focus.
    _contentAreaList.registerKeyboardAction(getAction("down"), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

    _contentAreaList.registerKeyboardAction(getAction("delete"), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
    _contentAreaList.registerKeyboardAction(getAction("delete"), KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
    _contentAreaList.registerKeyboardAction(EDIT_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

    _contentAreaList.registerKeyboardAction(EDIT_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
    _contentAreaList.registerKeyboardAction(ADD_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);

    // Buttons ins Panel hängen

    _top.add(addSection);
    // Buttons are added in toolbar order: add, delete, up, down, edit, and rename last.
    _top.add(deleteSection);


    _top.add(moveUp);
    _top.add(moveDown);

    _top.add(_editData);

    // Rename button and Ctrl+R binding exist only when sections carry a name column.
    if (_requestName) {
      _contentAreaList.registerKeyboardAction(getAction("rename"), KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);
      _top.add(renameSection);
    }

    editor.add( BorderLayout.NORTH, _top);
    editor.add( BorderLayout.CENTER, new WheelingScrollPane(_contentAreaList));
    // No header is shown; columns appear without titles.
    _contentAreaList.setTableHeader(null);


    // Focus einrichten
    getContext().registerForFocus("EditorFocusDefault", _contentAreaList);

    // The framed panel becomes the cached editor component returned by getEditorComponent.
    _component = getFrame(editor, GuiUtil.getPreferredEditorWidth(), true);

    // Now that the selection model exists, sets the initial enabled state of all actions before
    // the value is loaded.
    updateActions();
    undo();
  }

  /**
   * Diese Methode wird aufgerufen, wenn diese Editor-Komponente den Fokus
   * bekommen soll.
   */
  protected void focusRequested() {
    // Requires the built GUI, since the table field is null before buildGuiEditor.
    _contentAreaList.requestFocusInWindow();
  }


  /**
   * Collects the candidate templates, picks a default, optionally asks for name and template, then
   * opens the section editor; the section is inserted only if that edit reports a change.
   */
  void addSection() {

    // Adding is only possible while locked, whichever action or key triggers it.
    if (!isLocked()) {
      return;
    }

    // Menü für Auswahl der Vorlage zusammenstellen

    // Hier sollen nun neue Vorlagen eingefügt werden können
     final Map<String, SectionTemplate> allTemplates = new HashMap<String, SectionTemplate>();
    // Default template for the new section; stays null if no candidate is found.
    SectionTemplate template = null;
    List<SectionTemplate> allowedTemplates = new LinkedList<SectionTemplate>();

    // Candidate pool: section templates from the template store root, queried by type.
    Listable<SectionTemplate> templates = getHost().getTemplateStoreRoot().getSectionTemplates().getChildren(SectionTemplate.class, true);

    // Without configured templates every template is a candidate and the first one returned
    // becomes the default.
    if (_allowedTemplates.size()==0) {
      for (SectionTemplate aTemplate:templates) {
        allowedTemplates.add(aTemplate);
        if (template==null) {
          template = aTemplate;
        }
      }
    }
    else {
      // alle Vorlagen nach UID in der Map ablegen

      for (SectionTemplate tmpl:templates) {
        // Indexes templates by UID because the allowed list holds UIDs taken from the form
        // sources.
        allTemplates.put(tmpl.getUid(), tmpl);
      }
    }
    if (_allowedTemplates.size()>0) {
      // Keeps the configured order and skips unknown UIDs: sources [a, x, b] with x missing give
      // [a, b] and default a.
      for (String name:_allowedTemplates) {
        SectionTemplate tmpl = allTemplates.get(name);
        if (tmpl!=null) {
          allowedTemplates.add(tmpl);
        }
      }
      if (allowedTemplates.size()>0) {
        template = allowedTemplates.get(0);
      }
    }

    // No usable template at all: shows an error naming the configured list and adds nothing.
    if (template==null) {
      CMSDialog.showErrorDialog( CMSResourceBundle.getString( "de.galbevo.firstspirit.client.views.ContentView.SectionContent.TemplateNotFound", new String[]{_allowedTemplates.toString()}));
      return;
    }

   ContentSection section;

    // Without a name column and with at most one template there is nothing to ask, so the section
    // gets an empty name.
    if (!_requestName && allowedTemplates.size()<=1) {
      section = new ContentSection("", template);
    }
    else {
      // Es soll ein Name vergeben werden können

      final PropertyDialog dlg;


      // The dialog is parented to the window containing the editor, whether frame or dialog,
      // falling back to the owner frame.
      Window container = GuiUtil.getWindow(getComponent());


      if (container instanceof Frame) {
         dlg = new PropertyDialog((Frame)container, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.EditDialogTitle"));
      }
      else if (container instanceof Dialog) {
         dlg = new PropertyDialog((Dialog)container, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.EditDialogTitle"));
      }
      else {
        dlg = new PropertyDialog(getOwnerFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.EditDialogTitle"));
      }



      // Name field appears only when sections have a name column.
      if (_requestName) {
        dlg.addEditor("name", getHost().getResourceBundle().getString("global_Name"), PropertyDialog.TEXT);
      }

      // Template choice appears only with more than one candidate.
      if ( allowedTemplates.size()>1) {

        // Sorted case-insensitively by name for the drop-down; the preselected default stays the
        // one picked before sorting, i.e. first in configured order.
        Collections.sort(allowedTemplates, new Comparator<StoreElement>() {
          public int compare(StoreElement o1, StoreElement o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
          }
        });

        // Drop-down filled with the sorted template objects themselves, so the chosen value can be
        // cast back to SectionTemplate.
        final PropertyDialog.InputComponent fieldTemplate = dlg.addEditor("template", getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_TemplatesMsg"), PropertyDialog.DROP_DOWN);
        fieldTemplate.init(allowedTemplates);

        // Template als Text in der Liste darstellen
        ((JComboBox)fieldTemplate.getComponent()).setRenderer(new BasicComboBoxRenderer() {
          private static final long serialVersionUID = 1L;
          // Shows each template by its display name in the editor language, or by its UID when
          // that name is empty.
          public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            if (value instanceof Template) {
              final Template t = (Template)value;
              String displayName = t.getDisplayName(getLanguage());
              if (StringUtil.isEmpty(displayName)) {
                displayName = t.getUid();
              }
              value = displayName;
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          }
        });
        // Preselects the default template computed earlier.
        fieldTemplate.setValue(template);
      }
      // Cancelling leaves section null, so nothing is edited or inserted.
      if (dlg.getResult()) {
        if ( allowedTemplates.size()>1) {
          // The template is only read back when the drop-down was shown; otherwise the single
          // default is used.
          template = (SectionTemplate)dlg.getValue("template");
        }
        String name = "";
        if (_requestName ) {
           name = dlg.getValue("name").toString();
        }
        section = new ContentSection( name, template);
      }
      else {
        section = null;
      }
    }

    // jetzt die Section in der GUI editieren
    if (section != null) {

      // New section, so initiallyModified is true and a plain confirmation counts as a change.
      section.edit(getComponent(), getLanguage(), true, new UnaryProcedure<Boolean>() {
        @Override
        public void invoke(Boolean parameter) {
          if (parameter) {
            // Inserts right after the current selection and selects it: selection 2 inserts at 3;
            // no selection gives -1+1 = 0, inserting at the top.
            final int index = _selectionModel.getMaxSelectionIndex() + 1;
            _listModel.insert(section, index);
            _selectionModel.setSelectionInterval(index, index);
            setChanged(true);
          }
        }
      });
    }
  }

  /**
   * Entry limit check: with a limit of 3 and 3 rows adding is refused; a limit of 0 never refuses.
   */
  protected boolean isAddPossible () {
    return  isLocked() && (_maxEntries==0 || getListModel().getRowCount()<_maxEntries);
  }

  protected SectionListModel getListModel() {
    return _listModel;
  }

  /**
   * Locking means editable here; refreshes actions, the toolbar and the text colour of the
   * highlighter, each only if already built.
   */
  @Override
  public void setLock(final boolean locked) {
    super.setLock(locked);
    updateActions();
    if (_top!=null) {
      _top.setEnabled(locked);
    }
    // Normal table text colour when locked, inactive text colour otherwise.
    if (_differenceHighlighter!=null) {
      _differenceHighlighter.setForeground(isLocked()?
                                               UIManager.getColor("Table.foreground"):
                                               UIManager.getColor("textInactiveText"));
    }
  }

  /**
   * Passes the selected row, -1 when none, to every action; does nothing before the selection
   * model exists.
   */
  void updateActions() {
    if (_selectionModel!=null) {
      final int index = _selectionModel.getMaxSelectionIndex();
      for (ListAction listAction: _actions.values()) {
        listAction.setSelectedIndex( index);
      }
    }
  }

  /**
   * Does nothing before the button exists; otherwise switches between edit icon and tooltip
   * (locked) and show icon and tooltip (not locked).
   */
  void updateEditData(final boolean lock) {
    if (_editData != null) {
      final ImageIcon imageIcon;
      final String toolTip;

      if (lock) {
        imageIcon = IconLibrary.EDIT;
        toolTip = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.ContentView.SectionContent.editSection");
      }
      else {
         imageIcon = IconLibrary.CST_viewpreviewpage_normal;
         toolTip = getHost().getResourceBundle().getString(SHOW_TOOLTIP);
      }
       _editData.setIcon( imageIcon);
       _editData.setToolTipText( toolTip);
    }
  }

  /**
   * Replaces the stored section list of the given language completely with the model's sections;
   * does nothing before the GUI is built.
   */
  @Override
  protected void save(final Language language) throws InvalidValueException {
    if (_listModel != null) {
      SectionList sections = getEditorValue().get(language);
      // Clearing first means sections removed from the model are also removed from the stored
      // list.
      sections.clear();
      sections.createAll( _listModel);
    }
  }


  /**
   * Reloads the model from the stored list of the given language; the new working copies carry
   * Modification NONE and keep the stored data and IDs.
   */
  @Override
 protected void adopt(Language from) {
    if (_listModel != null) {
      SectionList list = getEditorValue().get(from);
      _listModel.clear();
      for (Section<?> section: list) {
        _listModel.add( new ContentSection(section));
      }
    }
  }

  /**
   * Fails with EmptyNotAllowedException when the form forbids an empty list and the model has no
   * rows; unbuilt editors never fail.
   */
  @Override
  public void validate() throws InvalidValueException {
    if (_listModel != null) {
      final GomContentAreaList form = getEditorValue().getForm();
      if (form       != null &&
          !form.allowsEmpty() &&
          _listModel.getRowCount()==0)
        {
          throw new EmptyNotAllowedException( getEditorValue());
        }
    }
  }

  /**
   * Reloading the own language replaces the contrasted rows and drops all Modification markers.
   */
  @Override
  protected void resetDifference() {
    adopt(getLanguage());
  }


  /**
   * Replaces the model with the contrast against the reference value and reports whether any row
   * differs; non-contrastable values leave the model as is and return false.
   */
  @Override
  public boolean computeDifference(Object referenceValue) {
    if (_listModel != null) {
      final ContentAreaListValue contentAreaEditor = getEditorValue();
      if (contentAreaEditor instanceof Contrastable) {
        final List<Difference> differences = ((Contrastable)contentAreaEditor).contrastWith(getLanguage(), referenceValue);
        boolean isDifferent = false;
        // Each difference becomes a row with its Modification, which the highlighter later
        // colours.
        _listModel.clear();
        for (Difference difference:differences) {
          // diff content
          Section<?> section = (Section<?>)difference.getContrast();
          Modification modification = difference.getModification();
          _listModel.add( new ContentSection( section, modification));
          // One modification other than NONE is enough to report a difference.
          isDifferent = isDifferent || Modification.NONE!=modification;
        }
        return isDifferent;
      }
    }
    return false;
  }



  /**
   * Colours a row by its section's Modification, falling back to the table's normal colours for
   * unchanged rows.
   */
  public class DifferenceHighlighter extends ColorHighlighter {

    /**
     * Takes the table's colours at construction, so the table must already exist.
     */
    public DifferenceHighlighter() {
      super( _contentAreaList.getBackground(),
             _contentAreaList.getForeground(),
             _contentAreaList.getSelectionBackground(),
             _contentAreaList.getSelectionForeground());
    }


    @Override
    protected void applyBackground(Component renderer, ComponentAdapter adapter) {
      // Looks up the section of the rendered row in the list model.
      final ContentSection contentSection = _listModel.get(adapter.row);
      final Modification modification = contentSection.getModification();
      if (modification==Modification.NONE) {
        super.applyBackground(renderer, adapter);
      }
      else {
        // Changed rows use the colour of their Modification instead of the normal background.
        renderer.setBackground( modification.getColor());
      }
    }


    /**
     * Foreground is left to the base highlighter, whose colour setLock adjusts.
     */
    @Override
    protected void applyForeground(Component renderer, ComponentAdapter adapter) {
      super.applyForeground(renderer, adapter);
    }
  }


  /**
   * Exposes the editor's change flag for change management.
   */
  public boolean hasChanges() {
    return hasChanged();
  }

  /**
   * Replaces all rows with working copies of the given sections and marks the editor changed; null
   * leaves the list empty but still counts as a change.
   */
  public void replaceValue(final SectionList list) {
    _listModel.clear();
    if (list != null) {
      for (Section<?> section: list) {
        _listModel.add(new ContentSection(section));
      }
    }
    setChanged(true);
  }

  /**
   * Empties the list and marks the editor changed.
   */
  public void clearValue() {
    _listModel.clear();
    setChanged(true);
  }


  /**
   * A non-null handler takes over editing of sections from ContentSection.edit.
   */
  public void setSubElementHandler(SubElementHandler handler) {
    _subElementHandler = handler;
  }


  /**
   * Wraps a section as an editable EditorSectionImpl; a section with an ID is first resolved to
   * the model's own instance by equality, returning null if absent.
   */
  public DataProvider getSubElement(Object identifier, Revision ... historicRevisions) {
    if (identifier instanceof ContentSection) {
      ContentSection section;
      // Sections without an ID are used as passed, without a model lookup.
      if (((ContentSection)identifier).getId() != null) {
        int index = getListModel().indexOf((ContentSection)identifier);
        section = (index < 0) ? null : getListModel().get(index);
      } else {
        section = (ContentSection)identifier;
      }
      if (section != null) {
        // The wrapper starts on the section's current data, lazily created if it has none.
        final EditorSectionImpl editorSection = new EditorSectionImpl(getContext().getBroker(), section.getData(), section.getName(), section.getTemplate(), new HashMap<>());

        // Saving the wrapper copies its data back into the section's Data for all editor
        // languages.
        editorSection.defineSave(new UnaryProcedure<Revision>() {
          @Override
          public void invoke(Revision parameter) {
            final Data data = section.getData();
            DataUtil.copy(editorSection.getData(), data, data.getGomProvider(), getEditorLanguages());
          }
        });

        Long id = section.getId();
        editorSection.setStoreType(getStoreType());
        // Historic data is loaded only for sections with an ID and when revisions are requested.
        if (id != null && historicRevisions != null && historicRevisions.length > 0) {
          editorSection.setId(id);
          // Each revision reads this editor's value by name from the store element in that
          // revision and fetches the section with the same ID in the editor language.
          DataProvider element = (DataProvider)getStoreElement();
          for (Revision revision : historicRevisions) {
            DataProvider oldElement = (DataProvider)element.getInRevision(revision);
            Data oldData = oldElement.getData();
            if (oldData != null) {
              DataValue oldDataValue = oldData.get(getName());
              if (oldDataValue != null) {
                EditorValue editor = oldDataValue.getEditor();
                if (editor instanceof  ContentAreaListValue) {
                  ContentAreaListValue oldListEditor = (ContentAreaListValue)editor;
                  SectionList sectionList = oldListEditor.get(getLanguage());
                  // A section missing in that revision gives null data for the revision.
                  Section<?> historicSection = sectionList.fetch(id);
                  editorSection.setData(revision, historicSection == null ? null : historicSection.getData());

                }


              }

            }
          }
        }
        return editorSection;
      }
    }
    return null;
  }


  /**
   * Sets the revision data of a sub element from the first section in the provider's list whose
   * name equals the element's name; otherwise nothing is set.
   */
  public void setSubElementFromProviderData(DataProvider element, Revision revision, DataValue providerData) {
    if (element instanceof EditorSectionImpl) {
      if (providerData != null) {
        EditorSectionImpl subElement = (EditorSectionImpl)element;
        EditorValue editor = providerData.getEditor();
        // Only list values are searched, in the editor language.
        if (editor instanceof  ContentAreaListValue) {
          ContentAreaListValue listEditor = (ContentAreaListValue)editor;
          SectionList sectionList = listEditor.get(getLanguage());
          String name = element.getName();
          for (Section<?> section : sectionList) {
            if (name.equals(section.getName())) {
              subElement.setData(revision, section.getData());
              return;
            }
          }
        }
      }
    }
  }


  /**
   * Table model over the working sections; each column is a display key and each cell is the
   * section's display string for that key.
   */
  private static class SectionListModel extends AbstractTableModel implements Iterable<ContentSection> {
    List<ContentSection>  _sections;
    List<String>          _displayNames;

    SectionListModel(final List<ContentSection> sections, final List<String> displayNames) {
      _sections     = sections;
      _displayNames = displayNames;
    }

    /**
     * One row per section.
     */
    public int getRowCount() {
      return _sections.size();
    }

    public int getColumnCount() {
      return _displayNames.size();
    }

    /**
     * Cell text comes from the section for the column's key, so the name, the template or a data
     * variable is shown.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
      return _sections.get(rowIndex).getDisplayString(_displayNames.get(columnIndex));
    }

    public ContentSection get(final int index) {
      return _sections.get(index);
    }

    public int indexOf(final ContentSection section) {
      return _sections.indexOf(section);
    }

    /**
     * Renames in place and repaints only that row.
     */
    public void rename(final int index, final String newName) {
      final ContentSection section = get(index);
      section.setName(newName);
      fireTableRowsUpdated(index, index);
    }

    /**
     * Swaps in a new empty list instead of clearing the existing one, then reports deletion of
     * rows 0 to size-1 only when there were rows.
     */
    public void clear() {
      int size = _sections.size();
      _sections = new ArrayList<ContentSection>();
      if (size>0) {
        super.fireTableRowsDeleted(0,size-1);
      }
    }

    /**
     * Returns false for -1 or any index outside the list, leaving it unchanged.
     */
    public boolean delete(final int index) {
      if (index>-1 && index<_sections.size()) {
        _sections.remove(index);
        fireTableRowsDeleted(index, index);
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * Exchanges two rows: order is normalised first, so swap(4,3) becomes swap(3,4); a negative
     * index or one at or beyond the size returns false.
     */
    public boolean swap(final int a, final int b) {
      if (a>b) {
        return swap(b, a);
      }
      else if (a<0) {
        return false;
      }
      else if (b>=_sections.size()) {
        return false;
      }
      else {
        // Row count is unchanged, so two row updates are enough for the table.
        final ContentSection o = _sections.get(a);
        _sections.set(a, _sections.get(b));
        _sections.set(b, o);
        fireTableRowsUpdated(a, a);
        fireTableRowsUpdated(b, b);
        return true;
      }
    }

    /**
     * Accepts indexes from 0 to size; size appends.
     */
    public boolean insert(final ContentSection section, final int index) {
      if (index<0) {
        return false;
      }
      else if (index>_sections.size()) {
        return false;
      }
      else {
        _sections.add(index, section);
        fireTableRowsInserted(index, index);
        return true;
      }
    }

    /**
     * Appends at the end via insert, which always succeeds for index size.
     */
    public boolean add(final ContentSection o) {
      return insert(o, _sections.size());
    }

    public Iterator<ContentSection> iterator() {
      return _sections.iterator();
    }

  }

  /**
   * Action that also receives the selected row, -1 when none, to update its enabled state.
   */
  protected static abstract class ListAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /**
     * Setzt die aktuell ausgewählte Zeile.
     *
     * @param index
     *          Selektierte Zeile
     */
    public abstract void setSelectedIndex(final int index);
  }

  /**
   * Working copy of one section: template is required, data is created lazily, ID is null for new
   * sections, Modification comes from contrasting, and the edit dialog is cached softly.
   */
  private class ContentSection implements SectionList.DataSheet, ModificationAware {
    private final SectionTemplate   _template;
    private final Modification      _modification;
    private       String            _sectionName;
    private       Data              _data;
    /**
     * Soft reference lets the garbage collector drop the cached dialog, which edit then rebuilds.
     */
    private       SoftReference<GomModuleDialog> _editDialog;
    private       Long              _id;
    private       boolean           _modified;

    /**
     * A null template is rejected with a NullPointerException.
     */
    private ContentSection(final String name, final SectionTemplate template, final Data data, final Long id, final Modification modification ) {
      if (template == null) {
        throw new NullPointerException("Must provide a valid template!");
      }
      _sectionName = name;
      _template = template;
      _data     = data;
      _id       = id;
      // A missing modification means the section counts as unchanged.
      _modification = modification==null ? Modification.NONE : modification;
    }

    ContentSection( final String name, final SectionTemplate template) {
      this(name, template, null, null, null);
    }

    ContentSection(final Section<?> section) {
      this(section, null);
    }

    ContentSection(final Section<?> section, final Modification modification) {
      this(section.getName(), section.getTemplate(), section.getData(), section.getLongID(), modification);
    }

    public String getName() {
      return _sectionName;
    }

    public void setName(String value) {
      _sectionName = value;
    }

    /**
     * Resolves a column key in order: name key, template key, then a data variable of that name;
     * missing data or variable yields empty text.
     */
    public Object getDisplayString(final String name) {
      if (NAME_KEY.equals(name)) {
        return _sectionName;
      }
      if (TEMPLATE_KEY.equals(name)) {
        return getTemplate().getName();
      }
      if (getData()==null) {
        return "";
      }
      DataValue dataValue = getData().get(name);
      if (dataValue == null) {
        return "";
      }
      EditorValue<?>  editor  = dataValue.getEditor();
      GomFormElement  form    = editor.getForm();
      // Text fields whose display mode hides input are shown as asterisks instead of their value.
      if (form instanceof GomText && ((GomText)form).displayMode().isHiding()) {
        return "********";
      }
      // Values are read in the editor language; null becomes empty text.
      Object value = editor.get(getLanguage());
      return value==null ? "" : value.toString();
    }

    /**
     * Creates the data on first access from the template with no XML element, using the editor
     * value's default flag.
     */
    public Data getData() {
      if (_data == null) {
        _data = DataXMLParser.parseDataXML(
            (Element)null, getHost().getUserService(), getTemplate(), false, false, getEditorValue().isDefault());
      }
      return _data;
    }

    public Long getId() {
      return _id;
    }

    public String toString() {
      return _sectionName;
    }

    public SectionTemplate getTemplate() {
      return _template;
    }

    public Modification getModification() {
      return _modification;
    }

    public boolean isModified() {
      return _modified;
    }

    /**
     * Edits this section either through the sub-element handler or a dialog, then calls
     * changeHandler with whether something changed.
     */
    public void edit(final Component component, final Language language, final boolean initiallyModified, final UnaryProcedure<Boolean> changeHandler) {
      // Records the initial modified state; true for sections that are being added.
      _modified = initiallyModified;
      if (_subElementHandler == null) {
        // Reuses the cached dialog if it is still reachable; otherwise builds a new one for the
        // store element, data and template.
        GomModuleDialog dlg = _editDialog !=null ? _editDialog.get() : null;
        if( dlg == null )
        {
          final Window parent = GuiUtil.getWindow(component);

          GomModuleDialog.Builder builder = GomModuleDialog.getBuilder().parent( parent)
                                                                        .host(getHost())
                                                                        .element(getStoreElement())
                                                                        .data( getData())
                                                                        .gomSourceProvider( getTemplate());
          // For the sole-language value only that language is shown, without tabs; otherwise all
          // editor languages are shown in tabs.
          if (EditorValue.SOLE_LANGUAGE.equals(language)) {
            builder.languages(Collections.singletonList(language)).showTabs(false);
          }
          else {
            builder.languages(getEditorLanguages()).showTabs(true);
          }


           dlg = builder.build();
          _editDialog = new SoftReference<GomModuleDialog>( dlg);
        }
        // Language, title and lock are applied on every call, so a reused dialog matches the
        // current state; not locked opens it read-only.
        dlg.setVisibleLanguage( language );
        dlg.setTitle( getLabel() + ": " + getTemplate().getName() );
        dlg.setLock( isLocked());

        // The dialog's data is taken over only when the dialog reports a change.
        Data data = dlg.getResult();
        boolean hasChanged = dlg.hasChanged();
        if (hasChanged) {
          _data = data;
        }
        changeHandler.invoke(hasChanged);
      }
      else {
        // The handler receives this section and is responsible for calling changeHandler.
        _subElementHandler.edit(this, changeHandler);
      }
    }


    @Override
    public boolean equals(Object obj) {
      // Sections are equal when they are the same object or have equal IDs; getSubElement relies
      // on this to find the model's instance.
      return this==obj || obj instanceof ContentSection && Objects.equal(getId(), ((ContentSection)obj).getId());
    }

    @Override
    public int hashCode() {
      // Hash is built from the ID only, matching equals.
      return new HashCodeBuilder(31).append(getId()).toHashCode();
    }
  }
}
