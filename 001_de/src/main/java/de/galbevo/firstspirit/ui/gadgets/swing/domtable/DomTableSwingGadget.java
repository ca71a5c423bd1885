/*
 * Wraps a rich-text table editor pane (JalneViaPane) as a form gadget whose value is a Table.
 * setValue imports the table's DOM element into a fresh document, and getValue reads it back as a
 * deep clone wrapped in a TableImpl. getComponent builds the scroll pane and editor pane lazily;
 * initializeStyles also fills the tag and forbidden style sets, and assemble later reads those
 * sets to build the toolbar, so most methods need getComponent to have run first. Copy, paste and
 * drag-and-drop go through suppliers for fragments, text and raw values and through two handlers.
 * handleTransfer inserts at a drop point or the caret, and handleGadgetTransfer replaces the whole
 * content. Incoming fragments pass through validateDomFragment, which turns disallowed tables,
 * links, lists and formats into plain text and records them for an info message.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.domtable;

import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.value.AbstractDomNode;
import de.galbevo.firstspirit.access.editor.value.DefaultDomNode;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.DomNodeRootFactory;
import de.galbevo.firstspirit.access.editor.value.LinkDomNode;
import de.galbevo.firstspirit.access.editor.value.ListDomNode;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TableDomNode;
import de.galbevo.firstspirit.access.editor.value.TextDomNode;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormatProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.DomContrast;
import de.galbevo.firstspirit.client.access.editor.FormatTemplateAccessor;
import de.galbevo.firstspirit.client.access.editor.TableImpl;
import de.galbevo.firstspirit.client.access.editor.swing.DomNodeValidationProcess;
import de.galbevo.firstspirit.client.access.editor.swing.SpellService;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaHost;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.access.editor.swing.dom.SpellCheckExecutor;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.opt.office.client.Importer;
import de.galbevo.firstspirit.opt.office.client.ImporterImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.DumpDomAction;
import de.galbevo.firstspirit.ui.gadgets.swing.SeparateEditable;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormWrappingBroker;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.BrokerBasedTableStyleProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.JalneViaUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.DomFragment;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.StyleDescs;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.JalneViaSwingButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.ImportWordButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.InsertLinkButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.InsertListButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.SimpleFormatButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.TagSelectorModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.ToggleBorderModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.UndoRedoSplitButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.domtable.toolbar.ImportButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.domtable.toolbar.ShowPropertiesButtonModel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import jalnevia.editor.Editor;
import jalnevia.editor.Import;
import jalnevia.view.AttrDesc;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.SpellChecker;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java SWING gadget for DOM tables.
 */
public class DomTableSwingGadget
  extends AbstractValueHoldingSwingGadget<Table, GomDomTable>
  implements TransferSupplying, TransferHandling, TransferValidating, ToolbarAssembling, SubFormContaining,
  ChangeManaging<Table>, SequencesHighlightable, IntegrityValidating, DifferenceVisualizing {

  /**
   * Transfer type for DOM fragments, built from a fixed prefix plus the simple name of
   * DomFragment. The fragment supplier and both handlers share it, so a fragment copied out of one
   * such gadget is recognised when it is dropped or pasted into another.
   */
  private static final TransferTypeImpl<DomFragment> DOM_FRAGMENT_TRANSFER_TYPE =
    TransferAgentImpl.get().getType(
      "x-firstspirit/" + DomFragment.class.getSimpleName(),
      DomFragment.class
    );

  /**
   * Pixel size of the images that createCaptionIcon draws for the bold and italic toolbar buttons.
   */
  private static final int CAPTION_WIDTH = 23;
  private static final int CAPTION_HEIGHT = 25;
  /**
   * Element that owns the edited value, taken from the context. It is handed to the editor host
   * and to DOM elements built in validateDomFragment. When it is a SectionReference,
   * registerHandlers registers no handlers at all.
   */
  private final IDProvider _owner;
  private final Store.Type _storeType;
  /**
   * Checks DOM nodes for the editor and reports integrity problems. It is invalidated whenever the
   * content is replaced wholesale, so the next check works on the new document.
   */
  private final DomNodeValidationProcess _domNodeValidationProcess;
  /**
   * Forwards every editor change as a value-change notification. setElement detaches it while it
   * loads a document.
   */
  private final ChangeListener _editorChangeListener;
  /**
   * Source of the format templates that validateDomFragment accepts. An IOException from it
   * becomes an UncheckedException in getFormatTemplates.
   */
  private final FormatTemplateAccessor _formatTemplateAccessor;

  /**
   * Kept even while no pane exists, so that getComponent can apply it once the pane has been
   * built.
   */
  private boolean _editable;
  /**
   * Character styles offered in the tag selector, filled by initializeStyles. assemble adds the
   * selector only when this list is not empty.
   */
  private List<StyleDesc> _tagStyles;
  /**
   * Styles whose format template the user may not see. They are displayed with the red "unknown"
   * label and passed to the tag selector.
   */
  private HashSet<StyleDesc> _forbiddenStyles;
  /**
   * Outer scroll pane; it stays null until getComponent first runs.
   */
  private WheelingScrollPane _component;
  private JalneViaPane _jalneViaPane;
  /**
   * Last sub-form reported through the host's wrapping broker. Until one is reported, getSubForm
   * throws NoSuchSubFormException.
   */
  private SubForm _subForm;

  /**
   * Creates a new {@link DomTableSwingGadget}.
   *
   * @param context the gadget creation context
   */
  public DomTableSwingGadget(final SwingGadgetContext<GomDomTable> context) {
    super(context);

    _owner = context.getElement();
    _storeType = context.getStoreType();

    // Resizable and SeparateEditable are registered as empty anonymous implementations. For every
    // other aspect the gadget registers itself.
    addAspect(Resizable.TYPE, new Resizable() {});
    addAspect(SeparateEditable.TYPE, new SeparateEditable() {});
    addAspect(ToolbarAssembling.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
    addAspect(ChangeManaging.TYPE, this);
    addAspect(SubFormContaining.TYPE, this);
    addAspect(IntegrityValidating.TYPE, this);
    addAspect(DifferenceVisualizing.TYPE, this);
    addAspect(TransferSupplying.TYPE, this);
    addAspect(TransferHandling.TYPE, this);
    addAspect(TransferValidating.TYPE, this);

    // Ignores its language and release arguments. It always builds a TableImpl with the context
    // element as owner, the gadget's persistency language and the context's release flag.
    DomNodeRootFactory rootBuilder = new DomNodeRootFactory() {
      @Override
      public DefaultDomNode getRoot(final Element dom, final Language language, final boolean release) {
        return new TableImpl(dom, context.getElement(), getBroker(), getPersistencyLanguage(), context.isRelease());
      }
    };

    _domNodeValidationProcess = new DomNodeValidationProcess(rootBuilder, context.isRelease());
    _editorChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          notifyValueChange(getGadgetId());
        }
      };

    final boolean release = context.isRelease();
    // The form must also implement GomFormatProvider; otherwise this cast throws
    // ClassCastException during construction.
    _formatTemplateAccessor = new FormatTemplateAccessor(getBroker(), (GomFormatProvider) getForm(), release);
  }

  private String getMessage(final String key) {
    return getLocalizationAgent().getMessage(key);
  }

  @Override
  public Table getValue() {
    // The document element is deep-cloned, so later edits in the pane do not change a Table
    // already returned. The copy gets no owner. This needs the pane, so it fails before
    // getComponent has run.
    return new TableImpl(
      (Element) _jalneViaPane.getDocument().getDocumentElement().cloneNode(true),
      null,
      getBroker(),
      getPersistencyLanguage(),
      isRelease()
    );
  }

  @Override
  public void setValue(final Table value) {
    // A null value still leaves a table in the pane, because setElement substitutes a default one.
    setElement(value == null ? null : value.getDom());
  }

  /**
   * Loads a whole new document into the pane without reporting a user change.
   */
  private void setElement(final Element element) {
    final Document doc;
    if (element == null) {
      // Null is replaced by one row with two empty cells.
      doc = XmlUtilities.nparse("<table><tr><td/><td/></tr></table>");
    } else {
      doc = XmlUtilities.createDocument();

      // A node that belongs to another document cannot be appended directly, so it is
      // deep-imported into the new document first.
      final Node imported = doc.importNode(element, true);
      doc.appendChild(imported);
    }

    // Detached so that loading a document does not fire a value change. The finally block
    // reattaches it even if setDocument throws.
    _jalneViaPane.removeChangeListener(_editorChangeListener);

    try {
      _jalneViaPane.setDocument(doc);
      // The validation results belong to the previous document and must be recomputed.
      _domNodeValidationProcess.invalidate();
    } finally {
      _jalneViaPane.addChangeListener(_editorChangeListener);
    }
  }

  public boolean isEmpty() {
    // Builds a full copy through getValue just to test for emptiness.
    return getValue().isEmpty();
  }

  public void setEditable(final boolean editable) {
    _editable = editable;
    // Before getComponent has run there is no pane; the stored flag is applied once the pane
    // exists.
    if (_jalneViaPane == null) {
      return;
    }
    _jalneViaPane.setEditable(_editable);
    final JalneViaPane.CMSEditor editor = _jalneViaPane.getEditor();
    final Selection selection = editor.getSelection();
    // The selection is updated after the editable switch.
    selection.update();
  }

  @Override
  public JComponent getComponent() {
    // The component and editor pane are created lazily on first request; methods that use
    // _jalneViaPane fail before this has run.
    if (_component == null) {
      _component = createComponent();
      // Applies an editable state that was set before the component existed.
      setEditable(_editable);
    }

    return _component;
  }

  private WheelingScrollPane createComponent() {
    final GomDomTable form = getForm();

    _jalneViaPane = createJalneViaPane();

    WheelingScrollPane component = new WheelingScrollPane(_jalneViaPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // Width 100, height 60 plus 17 pixels for each form row plus one. Example: height() = 5 gives
    // 60 + 17 * 6 = 162 pixels.
    final Dimension prefSize = new Dimension(100, 60 + 17 * (form.height() + 1));
    component.setPreferredSize(prefSize);

    return component;
  }

  private JalneViaPane createJalneViaPane() {
    // The pane starts with an empty table element; the real content arrives later through
    // setValue.
    final Document doc = XmlUtilities.createDocument();
    final Element e = doc.createElement("table");
    doc.appendChild(e);

    JalneViaHost host = new DomGadgetEditorHost();
    // A method reference is passed instead of the editor itself, because _jalneViaPane is only
    // assigned after this method returns.
    final BrokerBasedTableStyleProvider tableStyles = new BrokerBasedTableStyleProvider(getBroker(), this::getEditor);
    tableStyles.setForInlineTables(false);
    tableStyles.setCanChangeColumn(getForm().showsColumnChange());
    tableStyles.setCanChangeRow(getForm().showsRowChange());

    // initializeStyles also fills _tagStyles and _forbiddenStyles as a side effect, which assemble
    // later relies on.
    JalneViaPane editorPane = new JalneViaPane(host, doc, initializeStyles(), tableStyles);
    editorPane.enableCaret();
    JalneViaPane.CMSEditor editor = editorPane.getEditor();
    editor.setCaretPosition(editor.getCaretPosition());
    // Lets the validation process check nodes while the user edits.
    editor.setDomNodeChecker(_domNodeValidationProcess);
    DumpDomAction.register(editorPane, editor);
    // Installed asynchronously; the editor works without a spell checker until it arrives, or for
    // good if setup fails.
    installSpellChecker(editorPane);
    installImporter(editorPane);

    return editorPane;
  }

  private JalneViaPane.CMSEditor getEditor() {
    return _jalneViaPane.getEditor();
  }

  /**
   * Builds the editor style sheet from the XML of the template store's format templates and labels
   * each style. It also decides which character styles the tag selector offers and sets up the
   * list configuration on the ul style.
   */
  private StyleSheet initializeStyles() {
    final GomDomTable form = getForm();

    final TemplateStoreRoot root = (TemplateStoreRoot) getBroker().
      requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
    final FormatTemplates formatTemplates = root.getFormatTemplates();
    final StyleSheet styleSheet = new StyleSheet(XmlUtilities.nparse(formatTemplates.toXml()));
    // HTML label in red, not wrapped, shown for styles whose template the user may not see.
    final String unknown = "<html><span style='color:red;white-space:nowrap;'>" + getMessage("fs-resource.global_Unknown") + "</span>";

    _forbiddenStyles = new HashSet<StyleDesc>();
    // Only templates that have a style in the sheet are labelled. Visible ones get the UI display
    // name; the others get the red label and are marked as forbidden.
    for (FormatTemplate template : formatTemplates.getChildren(FormatTemplate.class, true)) {
      final String formatTag = template.getFormatTag();

      final StyleDesc styleDesc = styleSheet.getStyleDesc(formatTag);
      if (styleDesc != null) {
        if (template.getPermission().canSee()) {
          StyleDescs.setDisplayName(styleDesc, getUiAgent().getDisplayName(template));
        } else {
          StyleDescs.setDisplayName(styleDesc, unknown);
          _forbiddenStyles.add(styleDesc);
        }
      }
    }

    // Null means the form sets no format restriction, so every character style passes the first
    // test below.
    final List<String> formats = form.hasFormats() ? form.formats() : null;

    _tagStyles = new ArrayList<StyleDesc>();
    for (Iterator<?> iter = styleSheet.styles(); iter.hasNext(); ) {
      final StyleDesc styleDesc = (StyleDesc) iter.next();

      // Skips a style when a format list exists and does not contain its tag, or when it is not
      // "u" and is either a paragraph style or marked system="1". Examples: "p" as a paragraph
      // style is dropped, "b" with system="1" is dropped, and "u" with system="1" is kept.
      if ((formats != null && !formats.contains(styleDesc.getTagName())) // format is not allowed
        || (!"u".equals(styleDesc.getTagName()) && (styleDesc.isParagraphStyle() || "1".equals(styleDesc.getElement().getAttribute("system"))))) { // no char style
        continue;
      }

      _tagStyles.add(styleDesc);
    }

    // The form's list configuration wins; otherwise a localized default text is used. An unset
    // default configuration becomes the empty string.
    final String listProperties;
    if (form.getListConfig() != null) {
      listProperties = form.getListConfig();
    } else {
      listProperties = getLocalizationAgent().getMessage("firstspirit.editorcomponent.change_ListType.dialog");
    }

    final String defaultListProperties;
    if (form.getListDefaultConfig() != null) {
      defaultListProperties = form.getListDefaultConfig();
    } else {
      defaultListProperties = "";
    }

    // Only the style sheet's ul style receives the list attributes; if there is none, they are not
    // attached anywhere.
    final StyleDesc desc = styleSheet.getStyleDesc(null, "ul");
    if (desc != null) {
      desc.addAttr(new AttrDesc("editableProperties", listProperties));
      desc.addAttr(new AttrDesc("defaultProperties", defaultListProperties));
    }

    return styleSheet;
  }

  private void installSpellChecker(final JalneViaPane editorPane) {
    // The checker is created inside GuiUtil.execute, and the finished checker is handed to the
    // editor through EventDispatchThreadHelper.invokeLater.
    GuiUtil.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final long projectId = getBroker().requireSpecialist(ProjectAgent.TYPE).getId();

          SpellService spellService = getBroker().requireSpecialist(ServicesBroker.TYPE).getService(SpellService.class);
          final SpellChecker spellChecker =
            SpellCheckExecutor.create(spellService, getPersistencyLanguage().getLocale(), projectId);

          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              editorPane.getEditor().setSpellChecker(spellChecker);
            }
          });
        } catch (RuntimeException e) {
          // the editor then works without spell checker
        }
      }
    });
  }

  private void installImporter(final JalneViaPane editorPane) {
    // Connects the form-specific importer to the pane, so import and paste of external content use
    // the form's settings.
    final Importer importer = new ImporterImpl(getBroker(), getForm());
    final Import.Instance importerInstance = importer.createInstance(editorPane);
    editorPane.setImportInstance(importerInstance);
  }

  @Override
  public void assemble(final ToolbarHost host) {
    final Toolbar toolbar = host.create(ToolbarHost.Position.TOP, ToolbarHost.StyleType.OFFICE);
    toolbar.addSplitButton(new UndoRedoSplitButtonModel(
      _jalneViaPane, true, getBroker(), getMessage("de.galbevo.firstspirit.client.print.control.actions.UndoAction.Name")
    ));
    toolbar.addSplitButton(new UndoRedoSplitButtonModel(
      _jalneViaPane, false, getBroker(), getMessage("de.galbevo.firstspirit.client.print.control.actions.RedoAction.Name")
    ));
    if (!_tagStyles.isEmpty()) {
      toolbar.addSelector(new TagSelectorModel(_jalneViaPane, _tagStyles, _forbiddenStyles, getBroker()));
    }
    // Base font, size 15; the bold and italic captions are drawn with styled variants of it.
    final Font font = new Font(null, Font.PLAIN, 15);

    if (getForm().showsBold()) {
      final String op = getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabBold");
      final String caption = getMessage("firstspirit.gui.client.explorer_HTMLPanel.bold.caption");
      final ImageIcon icon = createCaptionIcon(caption, font.deriveFont(Font.BOLD));
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.bold");
      toolbar.addToggleButton(new SimpleFormatButtonModel(_jalneViaPane, op, icon, "b", tooltip));
    }
    if (getForm().showsItalic()) {
      final String op = getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabItalic");
      final String caption = getMessage("firstspirit.gui.client.explorer_HTMLPanel.italic.caption");
      final ImageIcon icon = createCaptionIcon(caption, font.deriveFont(Font.ITALIC));
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.italic");
      toolbar.addToggleButton(new SimpleFormatButtonModel(_jalneViaPane, op, icon, "i", tooltip));
    }
    // A link button appears only when at least one usable link template or folder exists.
    if (allowsLinkCreation()) {
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.ref");
      toolbar.addButton(new
        InsertLinkButtonModel(_jalneViaPane, getForm().linkEditors(), getPersistencyLanguage(), tooltip, getBroker()));
    }
    if (getForm().showsList()) {
      toolbar.addButton(new
        InsertListButtonModel(_jalneViaPane, getMessage("firstspirit.gui.client.explorer_HTMLPanel.list")));
    }

    if (getForm().showsRowChange()) {
      ImageIcon icon = IconLibrary.TABLE_rowin_normal;
      String tooltip = getMessage("firstspirit.gui.client.explorer_AddRowMsg");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.addRow", icon, tooltip));
      icon = IconLibrary.TABLE_rowout_normal;
      tooltip = getMessage("firstspirit.gui.client.explorer_DeleteRowMsg");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.removeRow", icon, tooltip));
    }

    if (getForm().showsColumnChange()) {
      ImageIcon icon = IconLibrary.TABLE_columnin_normal;
      String tooltip = getMessage("firstspirit.gui.client.explorer_AddColumnMsg");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.addColumn", icon, tooltip));
      icon = IconLibrary.TABLE_columnout_normal;
      tooltip = getMessage("firstspirit.gui.client.explorer_DeleteColumnMsg");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.removeColumn", icon, tooltip));
    }

    if (getForm().showsCombine()) {
      ImageIcon icon = IconLibrary.TABLE_merge;
      String tooltip = getMessage("firstspirit.gui.client.merge_cells");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.mergeCells", icon, tooltip));

      icon = IconLibrary.TABLE_splitcells_normal;
      tooltip = getMessage("firstspirit.gui.client.split_cell");
      toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.splitCell", icon, tooltip));
    }

    if (getForm().showsProperties()) {
      final String tooltip = getMessage("jalnevia.undo.change_cell_attributes");
      toolbar.addButton(new ShowPropertiesButtonModel(_jalneViaPane, tooltip, getForm().
        getPropertyConfig(), getBroker()));
    }

    if (getForm().showsEnableImport()) {
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.importWord");
      toolbar.addButton(new ImportWordButtonModel(_jalneViaPane, tooltip, getBroker(), (AbstractGomDom) getForm()));
    }

    if (getForm().showsImport()) {
      final String tooltip = getMessage("de.galbevo.firstspirit.client_ImportMsg");
      toolbar.addButton(new ImportButtonModel(_jalneViaPane, tooltip, getBroker()));
    }

    toolbar.addGlue();
    toolbar.addToggleButton(new ToggleBorderModel(
      _jalneViaPane,
      getMessage("fs-resource.fs.client.access.editor.swing.DomGuiEditor_toggleBorder"))
    );
  }

  /**
   * Returns true when a visible link template with editor name "genericLink" is allowed, searching
   * the template tree with getChildren(..., true). Otherwise it returns true when a visible link
   * template folder among the direct children is allowed, and false when neither is found.
   */
  private boolean allowsLinkCreation() {
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final TemplateStoreRoot templateStore = (TemplateStoreRoot) storeAgent.getStore(Store.Type.TEMPLATESTORE);
    final Set<String> uids = getForm().linkEditors();
    // An empty linkEditors set means the form does not restrict link types, so every template or
    // folder counts.
    final boolean includeAllLinkTypes = uids.size() == 0;

    for (LinkTemplate lt : templateStore.getLinkTemplates().getChildren(LinkTemplate.class, true)) {
      if (lt.isHidden()) {
        continue;
      }

      if (("genericLink".equals(lt.getEditorName())) &&
        (includeAllLinkTypes || uids.contains(lt.getUid()))) {
        return true;
      }
    }

    for (LinkTemplateFolder linkTemplateFolder : templateStore.getLinkTemplates().getChildren(LinkTemplateFolder.class)) {
      if (linkTemplateFolder.isHidden()) {
        continue;
      }

      if (includeAllLinkTypes || uids.contains(linkTemplateFolder.getUid())) {
        return true;
      }
    }

    return false;
  }

  private static ImageIcon createCaptionIcon(final String caption, final Font font) {
    // Transparent image of CAPTION_WIDTH x CAPTION_HEIGHT pixels with the caption drawn in black
    // and centred.
    final BufferedImage image = new BufferedImage(CAPTION_WIDTH, CAPTION_HEIGHT, BufferedImage.TYPE_INT_ARGB);

    final AttributedString attributedString = new AttributedString(caption);
    attributedString.addAttribute(TextAttribute.FONT, font);
    attributedString.addAttribute(TextAttribute.FOREGROUND, Color.black);

    final Graphics2D graphics2D = (Graphics2D) image.getGraphics();
    final TextLayout textLayout = new TextLayout(attributedString.getIterator(), graphics2D.getFontRenderContext());
    final Rectangle2D textBounds = textLayout.getBounds();
    // The halves use integer division, so 23 / 2 = 11 and 25 / 2 = 12. Example: text bounds 8 wide
    // and 10 high give x = 11 - 4 = 7 and a baseline at y = 12 + 5 = 17.
    final float x = (float) (CAPTION_WIDTH / 2 - textBounds.getWidth() / 2);
    final float y = (float) (CAPTION_HEIGHT / 2 + textBounds.getHeight() / 2);
    textLayout.draw(graphics2D, x, y);

    return new ImageIcon(image);
  }

  @Override
  public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
    // Problems come from the validation process, checked against the current pane document and the
    // persistency language.
    return _domNodeValidationProcess.getProblems(_jalneViaPane, getPersistencyLanguage());
  }

  @Override
  public SubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {
    // The identifier is not consulted. The one recorded sub-form is returned, or an exception is
    // thrown if none has been reported yet.
    if (_subForm == null) {
      throw new NoSuchSubFormException(subFormIdentifier);
    }

    return _subForm;
  }

  @Override
  public boolean requireValidation() {
    return true;
  }

  @Override
  public boolean supportsIdentification() {
    return false;
  }

  @Override
  public void visualizeDifferences(final List<Difference> differences) {
    // Only the first difference is shown. When its modification is not NONE, the contrast's
    // difference element is loaded through setElement, so no value change is reported.
    if (!differences.isEmpty()) {
      final Difference difference = differences.get(0);
      if (Modification.NONE != difference.getModification()) {
        final DomContrast contrast = (DomContrast) difference.getContrast();
        setElement(contrast.getDifference());
      }
    }
  }

  @Override
  public boolean highlightSequences(final String regExp) {
    // Delegates to the pane; the result reports whether the pane found and highlighted a match.
    return _jalneViaPane.findAndHighlight(regExp);
  }

  @Override
  public boolean hasChanges() {
    // A change means at least one undo group is recorded in the editor.
    return !getEditor().getUndoManager().undoGroups().isEmpty();
  }

  @Override
  public void replaceValue(final Table value) {
    // Null clears the content; it does not load the default table that setValue would use.
    if (value == null) {
      clearValue();
    } else {
      final JalneViaPane.CMSEditor editor = getEditor();
      // Replaces the content through the editor while the change listener stays attached, unlike
      // setValue, which detaches it.
      JalneViaUtil.replaceAll(editor, value.getDom());
      _domNodeValidationProcess.invalidate();
    }
  }

  @Override
  public void clearValue() {
    // Deletes the content through the editor and then invalidates the validation results for the
    // new state.
    JalneViaUtil.deleteAll(getEditor());
    _domNodeValidationProcess.invalidate();
  }

  /**
   * Host that gives the pane its broker, language, store type, owner and form. The wrapping broker
   * reports every sub-form it handles back into _subForm.
   */
  private class DomGadgetEditorHost implements JalneViaHost {
    private final SpecialistsBroker broker;

    private DomGadgetEditorHost() {
      broker = new SubFormWrappingBroker(
        DomTableSwingGadget.this.getBroker(),
        ContainerType.CMS_INPUT_DOMTABLE,
        _storeType,
        new UnaryProcedure<SubForm>() {
          @Override
          public void invoke(final SubForm subForm) {
            _subForm = subForm;
          }
        }
      );
    }

    @Override
    public SpecialistsBroker getBroker() {
      return broker;
    }

    @Override
    public Language getLanguage() {
      return DomTableSwingGadget.this.getPersistencyLanguage();
    }

    @Override
    public Store.Type getStoreType() {
      return _storeType;
    }

    @Override
    public IDProvider getOwner() {
      return _owner;
    }

    @Override
    public void onModification(final boolean modified) {
      // Edits reported by the pane become the same value-change notification that the change
      // listener sends.
      notifyValueChange(getGadgetId());
    }

    @Override
    public GomDomTable getForm() {
      return DomTableSwingGadget.this.getForm();
    }
  }



  @Override
  public void registerSuppliers(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

    final SupplierHost.ErasureSupportingSupplier<DomFragment> fragmentSupplier = new SupplierHost.ErasureSupportingSupplier<DomFragment>() {
      @Override
      public List<DomFragment> supply() {
        // Each call builds a new fragment from the current editor state, so later edits do not
        // change what was already supplied.
        return Collections.singletonList(JalneViaUtil.createDomFragment(getEditor(), false, false));
      }

      @Override
      public void erase() {
        eraseSelection();
      }
    };
    host.register(_jalneViaPane, DOM_FRAGMENT_TRANSFER_TYPE, fragmentSupplier);

    final SupplierHost.ErasureSupportingSupplier<String> textSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
      @Override
      public List<String> supply() {
        final Editor editor = getEditor();
        final Selection selection = editor.getSelection();
        // With no selected content, or with selected content that yields empty text, the supplier
        // returns an empty list and offers nothing.
        if (selection.hasContent()) {
          final String text = editor.getSelectionString(selection);
          if (!StringUtil.isEmpty(text)) {
            return Collections.singletonList(text);
          }
        }

        return Collections.emptyList();
      }

      @Override
      public void erase() {
        eraseSelection();
      }
    };

    // One supplier instance serves all three text types.
    host.register(_jalneViaPane, transferAgent.getAllTextsType(), textSupplier);
    host.register(_jalneViaPane, transferAgent.getStringType(), textSupplier);
    host.register(_jalneViaPane, transferAgent.getPlainTextType(), textSupplier);

    final SupplierHost.Supplier<Table> valueSupplier = new SupplierHost.Supplier<Table>() {
      @Override
      public List<Table> supply() {
        return Collections.singletonList(getValue());
      }
    };

    // Unlike the selection suppliers, this one is registered without a component and always
    // supplies the whole value.
    host.register(transferAgent.getRawValueType(Table.class), valueSupplier);

    final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        // getValue returns a TableImpl, and this cast requires it to be a TableDomNode; otherwise
        // a ClassCastException is thrown.
        return Collections.singletonList(JalneViaUtil.toString((TableDomNode) getValue(), getBroker()));
      }
    };

    host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);
  }

  private void eraseSelection() {
    // In read-only mode a cut copies without removing anything and without a change notification.
    if (_editable) {
      _jalneViaPane.erase();
      notifyValueChange(getGadgetId());
    }
  }

  private void assertInitialized() {
    // Checked only when assertions are enabled; without them a missing pane surfaces later as a
    // NullPointerException.
    assert _jalneViaPane != null : "Wrong order of invocation. Must load component first!";
  }

  @Override
  public void registerHandlers(final HandlerHost host) {
    assertInitialized();

    // Owners that are section references get no handlers, so nothing can be dropped or pasted into
    // them.
    if (!(_owner instanceof SectionReference)) {
      final HandlerHost.Handler transferHandler = new HandlerHost.Handler() {
        @Override
        public void handle(final CommodityContainer commodities, final Point location) {
          handleTransfer(commodities, location);
        }
      };

      final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
      // Both handlers below accept the same set of types: all texts, HTML, string, DOM fragment,
      // raw value as string, and raw DomElement.
      Collection<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
      transferTypes.add(transferAgent.getAllTextsType());
      transferTypes.add(transferAgent.getType("text/html", String.class));
      transferTypes.add(transferAgent.getStringType());
      transferTypes.add(DOM_FRAGMENT_TRANSFER_TYPE);
      transferTypes.add(transferAgent.getRawValueToStringType());
      final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
      transferTypes.add(rawValueType);

      // The pane handler inserts at the drop point or caret through handleTransfer. The gadget
      // handler replaces the whole content through handleGadgetTransfer.
      host.registerHandler(_jalneViaPane, transferHandler, transferTypes);

      final HandlerHost.Handler gadgetTransferHandler = new HandlerHost.Handler() {
        @Override
        public void handle(final CommodityContainer commodities, final Point location) throws TransferException {
          handleGadgetTransfer(commodities);
        }
      };
      host.registerGadgetHandler(gadgetTransferHandler, transferTypes);
    }
  }

  @Override
  public void registerValidator(final ValidatorHost host) {
    final ValidatorHost.Validator validator = new ValidatorHost.Validator() {
      @Override
      public boolean accept(final CommodityContainer commodities, final Point location) {
        // Every offered commodity and location is accepted here; filtering happens later in the
        // handlers and in validateDomFragment.
        return true;
      }
    };

    host.register(validator);
  }

  private List<FormatTemplate> getFormatTemplates() {
    try {
      return _formatTemplateAccessor.getFormatTemplates();
    } catch (IOException e) {
      // The IOException is rethrown unchecked with a localization key for the message about a
      // missing server connection.
      throw new UncheckedException(e, "de.galbevo.firstspirit.client_NoConnectionToServerMsg");
    }
  }

  /**
   * Rebuilds the fragment as a DomElement and turns content the form does not allow into plain
   * text. For every replaced node it adds the lost text to strippedNodes under a key. It returns a
   * new fragment holding the changed element and the unchanged original fragment string.
   */
  private DomFragment validateDomFragment(final DomFragment domFragment, final Map<String, String> strippedNodes) {
    DomElementImpl domElement = DomElementImpl.createDeferred(
      domFragment.getFragment(), _formatTemplateAccessor);
    domElement.setBroker(getBroker());
    domElement.setOwner(_owner);
    DefaultDomNode root = domElement.getRoot();

    List<FormatTemplate> allowedFormatTemplates = getFormatTemplates();

    // Each node returned by root.getChildren(true) is checked in turn; four branches handle
    // tables, links, lists and everything else. Nodes without a parent are left in place.
    for (DomNode child : root.getChildren(true)) {
      if (child instanceof TableDomNode) {
        TableDomNode tableDomNode = (TableDomNode) child;
        // A nested table is flattened only when its text form is not empty, and it is recorded
        // under its tag name.
        String result = JalneViaUtil.toString(tableDomNode, getBroker());
        if (!result.isEmpty()) {
          DomNode parent = child.getParent();
          if (parent != null) {
            String text = JalneViaUtil.toText(child);
            _appendToStrippedNodes(strippedNodes, text, child.getTagName());
            parent.replaceChild(child, text);
          }
        }
      } else if (child instanceof LinkDomNode) {
        // Links are checked only when the form names link templates. The key is the template's
        // UID, or the template name when the link has no template object. A link whose key is not
        // in the set is replaced by its link text.
        Set<String> definedLinkTemplates = getForm().linkEditors();
        if (!definedLinkTemplates.isEmpty()) {
          Link link = ((LinkDomNode) child).getLink();
          LinkTemplate linkTemplate = link.getTemplate();
          String uidOfLinkTemplate = linkTemplate != null ? linkTemplate.getUid() : link.getTemplateName();
          if (!definedLinkTemplates.contains(uidOfLinkTemplate)) {
            DomNode parent = child.getParent();
            if (parent != null) {
              parent.replaceChild(child, link.getText());
              _appendToStrippedNodes(strippedNodes, link.getText(), uidOfLinkTemplate);
            }
          }
        }
      } else if (child instanceof ListDomNode) {
        FormatTemplate formatTemplate = child.getFormatTemplate();
        // A list is flattened when the form hides lists, or when its template is not allowed and
        // the style sheet has no style for its tag.
        if (!getForm().showsList() ||
          (!allowedFormatTemplates.contains(formatTemplate) && getEditor().getStyleSheet()
            .getStyleDesc(null, child.getTagName()) == null)) {
          DomNode parent = child.getParent();
          if (parent != null) {
            String text = JalneViaUtil.toText(child);
            _appendToStrippedNodes(strippedNodes, text, child.getTagName());
            parent.replaceChild(child, text);
          }
        }
      } else {
        // For every other node, each nested format template that is not allowed triggers a scan of
        // the node's text nodes. The affected wrappers are unwrapped around those text nodes.
        Set<FormatTemplate> formatTemplates =
          JalneViaUtil.getNestedFormatTemplates(child);

        for (FormatTemplate formatTemplate : formatTemplates) {
          if (formatTemplate != null && !allowedFormatTemplates.contains(formatTemplate)) {
            DomNode parent = child.getParent();
            if (parent != null) {
              for (DomNode domNode : child.getChildren(true)) {
                if (domNode instanceof TextDomNode) {
                  // First case: the text lies in italic or bold that the form hides. Text directly
                  // under a list, table or row parent is left untouched.
                  if ((!getForm().showsItalic() && JalneViaUtil.isMemberOfItalicDomNode(domNode)) ||
                    (!getForm().showsBold() && JalneViaUtil.isMemberOfBoldDomNode(domNode))) {
                    String text = ((TextDomNode) domNode).getText();
                    if (JalneViaUtil.isListDomNode(parent) ||
                      JalneViaUtil.isTableDomNode(parent) ||
                      JalneViaUtil.isTableRowDomNode(parent)) {
                      // do nothing
                    } else {
                      FormatTemplate template = JalneViaUtil.getNearestFormatTemplate(domNode);
                      // The entry is recorded under the nearest template around the text, or under
                      // the disallowed template when there is none.
                      String key = template != null ? template.getUid() : formatTemplate.getUid();
                      DomNode domNodeParent = domNode.getParent();
                      if (domNodeParent != null && domNodeParent != child) {
                        // When the text's wrapper is not a direct child of the outer parent, the
                        // node is replaced by its first child. Otherwise, only a wrapper that uses
                        // the disallowed template is replaced by the bare text.
                        if (domNodeParent.getParent() != parent && child.getFirstChild() != null &&
                          child.getFormatTemplate() == formatTemplate) {
                          ((AbstractDomNode) parent).replaceChild(child, child.getFirstChild());
                          _appendToStrippedNodes(strippedNodes, text, key);
                        } else {
                          if (domNodeParent.getFormatTemplate() == formatTemplate) {
                            DomNode parentParent = domNodeParent.getParent() != null ? domNodeParent.getParent() : parent;
                            parentParent.replaceChild(domNodeParent, text);
                            _appendToStrippedNodes(strippedNodes, text, key);
                          }
                        }
                      }
                    }
                  } else if (JalneViaUtil.isListDomNode(parent) ||
                    JalneViaUtil.isTableDomNode(parent) ||
                    JalneViaUtil.isTableRowDomNode(parent) ||
                    ((getForm().showsItalic() &&
                      JalneViaUtil.isMemberOfItalicDomNode(domNode)) ||
                      (getForm().showsBold() && JalneViaUtil.isMemberOfBoldDomNode(domNode)))) {
                    // do nothing
                  } else {
                    // Second case: any text node that is neither kept by the list, table or row
                    // rule nor inside a bold or italic format the form shows. It is unwrapped with
                    // the same two rules as above.
                    String text = ((TextDomNode) domNode).getText();
                    FormatTemplate template = JalneViaUtil.getNearestFormatTemplate(domNode);
                    String key = template != null ? template.getUid() : formatTemplate.getUid();
                    DomNode domNodeParent = domNode.getParent();
                    if (domNodeParent != null && domNodeParent != child) {
                      if (domNodeParent.getParent() != parent && child.getFirstChild() != null &&
                        child.getFormatTemplate() == formatTemplate) {
                        ((AbstractDomNode) parent).replaceChild(child, child.getFirstChild());
                        _appendToStrippedNodes(strippedNodes, text, key);
                      } else {
                        if (domNodeParent.getFormatTemplate() == formatTemplate) {
                          DomNode parentParent = domNodeParent.getParent() != null ? domNodeParent.getParent() : parent;
                          parentParent.replaceChild(domNodeParent, text);
                          _appendToStrippedNodes(strippedNodes, text, key);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // The fragment string is copied unchanged from the input; only the element reflects the
    // replacements.
    return new DomFragment(domElement.get(), domFragment.getFragmentString());
  }

  private void _appendToStrippedNodes(final Map<String, String> strippedNodes, final String text, final String key) {
    // Texts under the same key are joined with a comma. Example: "foo" and then "bar" under key
    // "b" give "foo, bar".
    String value = strippedNodes.get(key);
    if (value != null) {
      strippedNodes.put(key, value + ", " + text);
    } else {
      strippedNodes.put(key, text);
    }
  }

  /**
   * Replaces the whole pane content with the first usable commodity. It tries a DOM fragment
   * first, then a raw DomElement, then strings in the order plain text, string, raw value as
   * string, and HTML.
   */
  private void handleGadgetTransfer(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final List<DomFragment> domFragments = commodities.get(DOM_FRAGMENT_TRANSFER_TYPE);

    if (!domFragments.isEmpty()) {

      Map<String, String> strippedNodes = new HashMap<String, String>();

      // check insertion position
      if (!JalneViaUtil.insertionPositionValid(domFragments.get(0), _jalneViaPane.getCaretPosition(),
        _jalneViaPane.getEditor())) {
        return;
      }

      final DomFragment domFragment = validateDomFragment(domFragments.get(0), strippedNodes);

      final Node frag = _jalneViaPane.importFragment(domFragment);
      // A null result from the import means the fragment could not be brought into the pane, and
      // nothing changes.
      if (frag == null) {
        return;
      }

      JalneViaUtil.replaceAll(getEditor(), frag);

      // show message to user
      showStrippedNodeMessage(strippedNodes);
      return;
    }

    final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
    final List<DomElement> domElements = commodities.get(rawValueType);

    if (!domElements.isEmpty()) {
      DomElement domElement = domElements.get(0);

      Map<String, String> strippedNodes = new HashMap<String, String>();

      // The raw element is wrapped as a fragment, with its text form as the fragment string, so it
      // takes the same path as a copied fragment.
      DomFragment fragment = new DomFragment(domElement.get(), domElement.toText(false));

      // check insertion position
      if (!JalneViaUtil.insertionPositionValid(fragment, _jalneViaPane.getCaretPosition(),
        _jalneViaPane.getEditor())) {
        return;
      }

      final DomFragment domFragment = validateDomFragment(fragment, strippedNodes);

      final Node frag = _jalneViaPane.importFragment(domFragment);
      if (frag == null) {
        return;
      }
      JalneViaUtil.replaceAll(getEditor(), frag);

      // show message to user
      showStrippedNodeMessage(strippedNodes);
      return;
    }

    final List<TransferType<String>> types = Arrays.asList(
      transferAgent.getType("text/plain", String.class),
      transferAgent.getStringType(),
      transferAgent.getRawValueToStringType(),
      transferAgent.getType("text/html", String.class));

    for (final TransferType<String> type : types) {
      final List<String> strings = commodities.get(type);
      if (!strings.isEmpty()) {
        // The old content is deleted first, and the text is then imported using the type's
        // human-presentable flavour name as its format.
        JalneViaUtil.deleteAll(getEditor());
        final String text = strings.get(0);
        _jalneViaPane.importText(text, type.getDataFlavor().getHumanPresentableName());
        return;
      }
    }
  }

  /**
   * Inserts a transfer at the drop location, or at the caret when location is null. Fragments from
   * this kind of gadget are handled only for drops; raw DomElements work for both; strings go
   * through the importer or a plain paste depending on the form.
   */
  private void handleTransfer(final CommodityContainer commodities, final Point location) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final List<DomFragment> domFragments = commodities.get(DOM_FRAGMENT_TRANSFER_TYPE);

    if (!domFragments.isEmpty() && location != null) {

      Map<String, String> strippedNodes = new HashMap<String, String>();

      // check insertion position
      if (!JalneViaUtil.insertionPositionValid(domFragments.get(0), getEditor().viewToModel(location.x, location.y),
        _jalneViaPane.getEditor())) {
        return;
      }

      DomFragment domFragment = validateDomFragment(domFragments.get(0), strippedNodes);

      // Focus and caret are activated before the fragment is imported, so the insertion below has
      // a visible caret.
      getEditor().setFocus();
      _jalneViaPane.requestFocusInWindow();
      getEditor().setDrawCaret(true);

      final Node fragment = _jalneViaPane.importFragment(domFragment);

      if (fragment == null) {
        return;
      }

      // A drop point outside the editor component ends the transfer after the import, without
      // inserting anything.
      if (!getEditor().getComponent().contains(location)) {
        return;
      }

      final Selection selection = getEditor().getSelection();

      if (selection.isActive()) {
        // With an active selection, a replacing transfer deletes the selection and inserts at its
        // old start. A non-replacing transfer inserts at the position computed from the drop
        // point.
        final boolean replace = commodities.replace();
        final Position startPosition = selection.getStartPosition();

        if (replace) {
          getEditor().deleteSelection();
        }

        final Position insert = getEditor().insertFragment(
          replace ? startPosition : determineCaretPosition(location),
          fragment);
        getEditor().setCaretPosition(insert);
      } else {
        final Position insert = getEditor().insertFragment(determineCaretPosition(location), fragment);
        getEditor().setCaretPosition(insert);
      }

      showStrippedNodeMessage(strippedNodes);
      return;
    }

    final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
    final List<DomElement> domElements = commodities.get(rawValueType);

    if (!domElements.isEmpty()) {

      DomElement domElement = domElements.get(0);

      Map<String, String> strippedNodes = new HashMap<String, String>();

      DomFragment fragment = new DomFragment(domElement.get(), domElement.toText(false));

      // check insertion position
      if (!JalneViaUtil.insertionPositionValid(fragment,
        location != null ? getEditor().viewToModel(location.x, location.y) : getEditor().getCaretPosition(), _jalneViaPane.getEditor())) {
        return;
      }

      DomFragment domFragment = validateDomFragment(fragment, strippedNodes);

      final Node frag = _jalneViaPane.importFragment(domFragment);

      if (frag == null) {
        return;
      }

      // Screen updates are locked and the insert is grouped as one "paste" operation, so it can be
      // undone in one step. The finally block ends the operation and unlocks updates even if the
      // insert or the message fails.
      getEditor().lockUpdate();
      getEditor().startOperation("paste", true);

      try {
        getEditor().setCaretPosition(getEditor().insert(frag));
        // Builds the same info message as showStrippedNodeMessage, here while the paste operation
        // is still open.
        if (!strippedNodes.isEmpty()) {
          LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
          OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);

          RequestOperation operation =
            operationAgent.getOperation(RequestOperation.TYPE);
          if (null != operation) {
            RequestOperation.Answer ok = operation.addOk();
            operation.setInitialAnswer(ok);
            operation.setKind(RequestOperation.Kind.INFO);

            operation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Title"));

            StringBuilder stripped = new StringBuilder();
            for (Map.Entry<String, String> entry : strippedNodes.entrySet()) {
              stripped.append('<').append(entry.getKey()).append('>').append(": ").append(entry.getValue()).
                append('\n');
            }
            String message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Message") + "\n" +
              "\n" + stripped.toString();
            operation.perform(message);
          }
        }
      } finally {
        getEditor().endOperation();
        getEditor().unlockUpdate();
      }
      return;
    }

    final TransferType<String> htmlType = transferAgent.getType("text/html", String.class);
    final TransferType<String> plainType = transferAgent.getType("text/plain", String.class);
    final Collection<TransferType<String>> types;
    // With import enabled, the commodities are wrapped as a Transferable and pasted with both
    // flavour names, so the importer can pick HTML or plain text.
    if (getForm().isImportEnabled()) {
      try {
        if (location != null) {
          // The drop-import mode starts only for drops, but the finally block always ends it, also
          // after a keyboard paste.
          _jalneViaPane.startDropImport();
        }
        final Transferable transferable =
          new CommoditiesWrappingTransferable(commodities, htmlType, plainType);
        _jalneViaPane.paste(
          transferable,
          plainType.getDataFlavor().getHumanPresentableName(),
          htmlType.getDataFlavor().getHumanPresentableName()
        );
      } finally {
        _jalneViaPane.endDropImport();
      }
      return;
    } else {
      // Without import, the first non-empty type wins, in the order plain text, HTML, string, raw
      // value as string.
      types = new ArrayList<TransferType<String>>();
      types.add(plainType);
      types.add(htmlType);
      types.add(transferAgent.getStringType());
      types.add(transferAgent.getRawValueToStringType());
    }

    for (final TransferType<String> type : types) {
      final List<String> strings = commodities.get(type);
      if (!strings.isEmpty()) {
        final StringReader text = new StringReader(strings.get(0));
        _jalneViaPane.paste(text, type.getDataFlavor().getHumanPresentableName());
        return;
      }
    }
  }

  /**
   * Shows one info dialog that lists every stripped entry as "<key>: texts" on its own line, below
   * a localized message. Example: key "b" with "foo, bar" gives the line "<b>: foo, bar". Nothing
   * is shown when the map is empty or no request operation is available.
   */
  private void showStrippedNodeMessage(final Map<String, String> strippedNodes) {
    if (!strippedNodes.isEmpty()) {
      LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);

      RequestOperation operation =
        operationAgent.getOperation(RequestOperation.TYPE);
      if (null != operation) {
        RequestOperation.Answer ok = operation.addOk();
        operation.setInitialAnswer(ok);
        operation.setKind(RequestOperation.Kind.INFO);

        operation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Title"));

        StringBuilder stripped = new StringBuilder();
        for (Map.Entry<String, String> entry : strippedNodes.entrySet()) {
          stripped.append('<').append(entry.getKey()).append('>').append(": ").append(entry.getValue()).
            append('\n');
        }
        String message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Message") + "\n" +
          "\n" + stripped;
        operation.perform(message);
      }
    }
  }

  /**
   * Keeps the caret when the location equals the top-left corner of the caret's view rectangle.
   * Otherwise it converts the location to a model position. Example: with the caret drawn at (40,
   * 12), a drop at (40, 12) keeps the caret, while a drop at (41, 12) uses viewToModel.
   */
  private Position determineCaretPosition(final Point location) {
    Position pos = getEditor().getCaretPosition();
    Rectangle rectangle = getEditor().modelToView(getEditor().getCaretPosition());
    if (!new Point(rectangle.x, rectangle.y).equals(location)) {
      pos = getEditor().viewToModel(location.x, location.y);
    }
    return pos;
  }

  /**
   * Exposes the HTML and plain-text commodities to the pane's paste in the two flavours it
   * advertises, and returns each as a StringReader.
   */
  private static class CommoditiesWrappingTransferable implements Transferable {

    private final CommodityContainer _commodities;
    private final TransferType<String> _htmlType;
    private final TransferType<String> _plainType;
    public DataFlavor[] _dataFlavors;

    private CommoditiesWrappingTransferable(
      final CommodityContainer commodities,
      final TransferType<String> htmlType,
      final TransferType<String> plainType) {
      _commodities = commodities;
      _htmlType = htmlType;
      _plainType = plainType;
      _dataFlavors = new DataFlavor[]{
        TransferAgentImpl.get().getHtmlTextType().getDataFlavor(),
        TransferAgentImpl.get().getPlainTextType().getDataFlavor()
      };
    }

    public DataFlavor[] getTransferDataFlavors() {
      // A clone is returned, so callers cannot change the array this object checks against.
      return _dataFlavors.clone();
    }

    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      // Support is tested with DataFlavor.equals, while getTransferData matches by presentable
      // name only.
      for (DataFlavor _dataFlavor : _dataFlavors) {
        if (flavor.equals(_dataFlavor)) {
          return true;
        }
      }
      return false;
    }

    public Object getTransferData(final DataFlavor flavor) {
      // Flavours are matched by presentable name; any flavour other than HTML is served from the
      // plain text commodity. The first item of the matching list is used, or an empty text if
      // that list is empty.
      if (TransferAgentImpl.get().getHtmlTextType().getDataFlavor().getHumanPresentableName().
        equals(flavor.getHumanPresentableName())) {
        final List<String> html = _commodities.get(_htmlType);
        return new StringReader(html.isEmpty() ? "" : html.get(0));
      } else {
        final List<String> plain = _commodities.get(_plainType);
        return new StringReader(plain.isEmpty() ? "" : plain.get(0));
      }
    }
  }
}
