/*
 * Edits rich-text DOM values in a Swing editor pane, and the constructor registers the gadget
 * under each aspect interface it implements. getComponent must run first: it lazily builds the
 * pane and derives the paragraph and inline style lists from the format templates. getValue,
 * setValue, toolbar assembly, validation and the transfer handlers all read _jalneViaPane and so
 * depend on that. Dropped, pasted and gadget-transferred data passes through validateDomFragment,
 * which turns tables, links, lists and formats the form does not allow into plain text and
 * collects the removed text per key for an info dialog. Editor changes reach the framework through
 * stateChanged and the host's onModification, and both call notifyValueChange.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Cache;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.value.AbstractDomNode;
import de.galbevo.firstspirit.access.editor.value.DefaultDomNode;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.DomNodeRootFactory;
import de.galbevo.firstspirit.access.editor.value.DomNodes;
import de.galbevo.firstspirit.access.editor.value.LinkDomNode;
import de.galbevo.firstspirit.access.editor.value.ListDomNode;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.editor.value.TableDomNode;
import de.galbevo.firstspirit.access.editor.value.TextDomNode;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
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
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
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
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.JalneViaSwingButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.ImportWordButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.InsertLinkButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.InsertListButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.InsertTableButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.LimitLabelModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.ParagraphSelectorModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.SimpleFormatButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.TagSelectorModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.ToggleBorderModel;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.UndoRedoSplitButtonModel;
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
import java.awt.RenderingHints;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Gadget for working with {@link DomElement} values
 */
public class DomSwingGadget
    extends AbstractValueHoldingSwingGadget<DomElement, GomDom>
    implements Resizable, SeparateEditable, ToolbarAssembling, ChangeListener, TransferSupplying, TransferHandling, TransferValidating, SequencesHighlightable, PropertyProcessing, ChangeManaging<DomElement>, SubFormContaining, IntegrityValidating, StringRepresentableValue, DifferenceVisualizing,
    StringRepresentableValueType {
  /**
   * The type name is built from the class's simple name, giving x-firstspirit/DomFragment. The
   * same static type registers the fragment supplier, and both transfer handlers look for it
   * first.
   */
  private static final TransferTypeImpl<DomFragment> DOM_FRAGMENT_TRANSFER_TYPE =
      TransferAgentImpl.get().getType("x-firstspirit/" + DomFragment.class.getSimpleName(), DomFragment.class);
  /**
   * Pixel size of the bold and italic caption icons drawn by createCaptionIcon; their halves, 11
   * and 12 by integer division, are the centring reference.
   */
  private static final int CAPTION_WIDTH = 23;
  private static final int CAPTION_HEIGHT = 25;
  /**
   * Static, so all gadget instances share it: parsed style-sheet roots keyed by the complete
   * format-template XML string, so an identical template set is parsed once. Entries are copied
   * before use because initializeStyles alters the StyleSheet it gets.
   */
  private static final Cache<String, Element> STYLE_SHEET_CACHE = Cache.Factory.create(4);

  // === INJECTED SELF === //

  private final IDProvider _owner;
  /**
   * Only feeds the SubFormWrappingBroker built by DomGadgetEditorHost; the host itself reports the
   * page store.
   */
  private final Store.Type _storeType;
  /**
   * Supplies the format templates, the XML for the style sheet, and the template lookups behind
   * every deferred DomElementImpl this gadget builds.
   */
  private final FormatTemplateAccessor _formatTemplateAccessor;
  /**
   * Serves as the editor's DOM node checker and as the source of validateIntegrity; invalidate is
   * called after every wholesale replacement or clearing of the document.
   */
  private final DomNodeValidationProcess _domNodeValidationProcess;

  // === OWN STATE === //

  private boolean _editable;
  /**
   * Filled by initializeStyles: styles of templates the user may not see, the paragraph-level
   * styles and the inline styles offered in the toolbar selectors. All three stay null until
   * getComponent has built the pane.
   */
  private HashSet<StyleDesc> _forbiddenStyles;
  private List<StyleDesc> _paragraphStyles;
  private List<StyleDesc> _tagStyles;
  /**
   * Both are created once in getComponent; _component is the scroll pane around _jalneViaPane and
   * also serves as the already-built flag.
   */
  private WheelingScrollPane _component;
  private JalneViaPane _jalneViaPane;
  /**
   * Set by the callback of the SubFormWrappingBroker in DomGadgetEditorHost; while null,
   * getSubForm throws.
   */
  private SubForm _subForm;

  /**
   * The form must also be a GomFormatProvider for the accessor cast to succeed. A missing
   * specialist broker fails at once with a NullPointerException that carries the given message.
   * The release flag goes to both the accessor and the validation process.
   */
  public DomSwingGadget(final SwingGadgetContext<GomDom> context) {
    super(context);
    _owner = context.getElement();
    _storeType = context.getStoreType();
    addAspect(Resizable.TYPE, this);
    addAspect(SeparateEditable.TYPE, this);
    addAspect(ToolbarAssembling.TYPE, this);
    addAspect(TransferSupplying.TYPE, this);
    addAspect(TransferHandling.TYPE, this);
    addAspect(TransferValidating.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
    addAspect(PropertyProcessing.TYPE, this);
    addAspect(ChangeManaging.TYPE, this);
    addAspect(SubFormContaining.TYPE, this);
    addAspect(IntegrityValidating.TYPE, this);
    addAspect(StringRepresentableValue.TYPE, this);
    addAspect(StringRepresentableValueType.TYPE, this);
    addAspect(DifferenceVisualizing.TYPE, this);
    final boolean release = context.isRelease();
    final SpecialistsBroker broker = Objects.requireNonNull(getBroker(), "no specialist broker provided");
    _formatTemplateAccessor = new FormatTemplateAccessor(broker, (GomFormatProvider)getForm(), release);
    // The factory captures _owner and the broker, so the validation process can turn any editor
    // element into a DomNode tree bound to this gadget's owner, for whichever language and release
    // flag it passes.
    final DomNodeRootFactory rootBuilder = new DomNodeRootFactory() {
      @Override
      public DefaultDomNode getRoot(final Element document, final Language language, final boolean release) {
        return DomNodes.getRoot(document, language, _owner, broker, release);
      }
    };
    _domNodeValidationProcess = new DomNodeValidationProcess(rootBuilder, release);
  }

  // === VALUE HOLDING GADGET === //

  @Override
  public DomElement getValue() {
    // A new deferred element is built from the live editor document on every call, so repeated
    // calls reflect later edits. This requires getComponent to have run first, because
    // _jalneViaPane is null until then.
    DomElementImpl deferred = DomElementImpl.createDeferred(_jalneViaPane.getDocument().getDocumentElement(), _formatTemplateAccessor);
    deferred.setBroker(getBroker());
    deferred.setOwner(_owner);
    return deferred;
  }

  /**
   * Package-private access to the editor pane; null until getComponent has run.
   */
  JalneViaPane getEditorPane() {
    return _jalneViaPane;
  }

  @Override
  public String toStringRepresentation(final Object data) {
    return getValue().toText(false);
  }

  @Override
  public void setValue(final DomElement value) {
    setElement(value == null ? null : value.get());
  }

  /**
   * Loads a deep copy of the element into a fresh document, so later edits do not touch the
   * caller's element. When the root's first child is a text node, its tag-like text is parsed into
   * elements by convertTextNode. If that throws, the document is rebuilt from the unconverted
   * element.
   */
  private void setElement(final Element element) {
    Document doc = XmlUtilities.createDocument();
    if (element != null) {
      final Node aImported = doc.importNode(element, true);
      doc.appendChild(aImported);

      try { // on failure fall back to the unconverted element
        if (aImported.getFirstChild() instanceof Text) {
          convertTextNode((Text)aImported.getFirstChild());
        }
      } catch (final Exception ignore) {
        doc = XmlUtilities.createDocument();
        doc.appendChild(doc.importNode(element, true));
      }
    } else {
      final Element rootNode = doc.createElement("DOM");
      doc.appendChild(rootNode);
    }
    // The gadget stops listening while the document is swapped, so loading a value is not reported
    // as a user change; the finally block re-adds the listener even if setDocument fails.
    _jalneViaPane.removeChangeListener(this);
    try {
      _jalneViaPane.setDocument(doc);
      // Earlier validation results are marked outdated once the new document is in place.
      _domNodeValidationProcess.invalidate();
    } finally {
      _jalneViaPane.addChangeListener(this);
    }
  }

  /**
   * Builds a deferred value from the live document on each call; needs getComponent first.
   */
  public boolean isEmpty() {
    return getValue().isEmpty();
  }

  /**
   * Before getComponent this only stores the flag; getComponent calls this method again once the
   * pane exists.
   */
  public void setEditable(final boolean editable) {
    _editable = editable;
    if (_jalneViaPane == null) {
      return;
    }
    _jalneViaPane.setEditable(_editable);
    final JalneViaPane.CMSEditor editor = _jalneViaPane.getEditor();
    final Selection selection = editor.getSelection();
    selection.update(); // update selection to refresh the editor state
  }

  /**
   * Tries to find all known format tags in the given text element and create DomElements of them.
   *
   * @param textNode the TextNode to be parsed for format tags
   */
  private void convertTextNode(Text textNode) {
    // Only these tag names become elements; anything else between angle brackets stays literal
    // text. Matching lower-cases with Locale.ENGLISH, so <B> and <b> behave alike.
    final Set<String> convertableTags = new HashSet<String>();
    convertableTags.add("p");
    convertableTags.add("br");
    convertableTags.add("pre");
    convertableTags.add("i");
    convertableTags.add("b");
    convertableTags.add("u");
    convertableTags.add("ul");
    convertableTags.add("li");

    // Tags in this set are lifted out of the current paragraph and appended to its parent, so a
    // <pre> block becomes a sibling of the surrounding <p> rather than nested in it.
    final Set<String> paragraphTags = new HashSet<String>();
    paragraphTags.add("pre");

    final String text = textNode.getNodeValue();
    final Document doc = textNode.getOwnerDocument();
    // The original text node moves, emptied, into a new <p> in its old place and becomes the first
    // write target; textNode always points at the text node that receives the next plain token.
    final Element paragraph = doc.createElement("p");
    textNode.getParentNode().replaceChild(paragraph, textNode);
    textNode.setData("");
    paragraph.appendChild(textNode);

    // Delimiters are returned as tokens, so a<b>bold</b>c yields a, <, b, >, bold, <, /b, >, c.
    // Traced through the loop this gives <p>a<b>bold</b>c</p>: a is appended, <b> opens a b
    // element holding a new text node, bold fills it, </b> continues in a new text node appended
    // to the p, and c lands there.
    final StringTokenizer tokenizer = new StringTokenizer(text, "<>", true);
    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();
      if ("<".equals(token) && tokenizer.hasMoreTokens()) {
        final String tag = tokenizer.nextToken();
        boolean closingTag = tag.startsWith("/");
        boolean recognizedTag = closingTag ? convertableTags.contains(tag.toLowerCase(Locale.ENGLISH).substring(1)) : convertableTags.contains(tag.toLowerCase(Locale.ENGLISH));
        // A tag is converted only when the next token is '>'. For 'a < b' the tag token is ' b'
        // with no closer, so '< b' is appended unchanged. For '<b<' the second '<' is consumed as
        // the closer and written literally, so it cannot open a tag.
        final String close = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        if (">".equals(close) && recognizedTag) {
          // A closing tag climbs from the current text node's parent to that parent's parent,
          // whatever name the closing tag carries, and writing continues in a new text node there.
          if (closingTag) {
            final Node parent = textNode.getParentNode().getParentNode();
            textNode = doc.createTextNode("");
            parent.appendChild(textNode);
          } else {
            final Element e = doc.createElement(tag.toLowerCase(Locale.ENGLISH));
            Node parent = textNode.getParentNode();
            // For pre the element goes one level higher unless the current parent already sits
            // directly under the document.
            if (paragraphTags.contains(e.getTagName()) && parent.getParentNode() != doc) {
              parent = parent.getParentNode();
            }
            parent.appendChild(e);
            textNode = doc.createTextNode("");
            // A br gets no content, so the following text continues in a new sibling node after
            // it; other elements hold the new text node as their content.
            if ("br".equals(e.getTagName())) {
              parent.appendChild(textNode);
            } else {
              e.appendChild(textNode);
            }
          }
        } else {
          // Unrecognised or unclosed tags are put back exactly as read, including the closer token
          // or the empty string when there is none.
          textNode.appendData('<' + tag + close);
        }
      } else {
        textNode.appendData(token);
      }
    }
  }

  // === CHANGE MANAGING GADGET === //

  @Override
  public void stateChanged(final ChangeEvent e) {
    // Fired by the editor pane on content changes; setElement detaches this listener, so
    // programmatic loads do not reach notifyValueChange.
    notifyValueChange(getGadgetId());
  }

  // === SWING GADGET === //

  @Override
  public JComponent getComponent() {
    // The editor pane and scroll pane are created lazily on the first call. Methods that use
    // _jalneViaPane depend on this having happened.
    if (_component == null) {
      final GomDom form = getForm();
      _jalneViaPane = createJalneViaPane();
      // The form's maxCharacters becomes the editor's text limit; getProperty for LENGTH later
      // reports the count from these text limits.
      _jalneViaPane.getEditor().setTextLimit(form.maxCharacters());
      _component = new WheelingScrollPane(_jalneViaPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // Height grows by 17 pixels per configured row plus one: a form with 5 rows gets 60 + 17 * 6
      // = 162 pixels, width 100.
      _component.setPreferredSize(new Dimension(100, 60 + 17 * (form.rows() + 1)));
      // Applies an editable state that was set before the pane existed.
      setEditable(_editable);
    }
    return _component;
  }

  /**
   * Starts the pane on an empty document with a single DOM root; real content arrives later
   * through setValue. initializeStyles runs here, so the style lists the toolbar needs are ready
   * by the time assemble is called.
   */
  private JalneViaPane createJalneViaPane() {
    final Document doc = XmlUtilities.createDocument();
    final Element e = doc.createElement("DOM");
    doc.appendChild(e);
    final JalneViaHost host = new DomGadgetEditorHost();
    // The generator defers reading the editor until the table style provider asks for it. It goes
    // through getEditor, which reads _jalneViaPane, so it only works after getComponent has stored
    // the returned pane.
    final BrokerBasedTableStyleProvider tableStyles = new BrokerBasedTableStyleProvider(host.getBroker(),
        new Generator<Editor>() {
          @Override
          public Editor invoke() {
            return getEditor();
          }
        });
    final JalneViaPane jalneViaPane = new JalneViaPane(host, doc, initializeStyles(), tableStyles);
    jalneViaPane.enableCaret();
    final JalneViaPane.CMSEditor editor = jalneViaPane.getEditor();
    editor.setCaretPosition(editor.getCaretPosition());
    // The validation process that validateIntegrity queries also checks nodes inside the editor.
    editor.setDomNodeChecker(_domNodeValidationProcess);
    // Text direction follows the locale of the persistency language.
    GuiUtil.configureComponentOrientation(jalneViaPane, getPersistencyLanguage().getLocale());
    DumpDomAction.register(jalneViaPane, editor);
    // The spell checker is attached later through the event queue, so the pane is returned before
    // it is in place.
    installSpellChecker(jalneViaPane);
    installImporter(jalneViaPane);
    return jalneViaPane;
  }

  private JalneViaPane.CMSEditor getEditor() {
    return _jalneViaPane.getEditor();
  }

  /**
   * Starts from a copy of the cached style sheet and creates the three style collections anew on
   * each call.
   */
  private StyleSheet initializeStyles() {
    final StyleSheet styles = getStyleSheet();
    _forbiddenStyles = new HashSet<StyleDesc>();
    _paragraphStyles = new ArrayList<StyleDesc>();
    _tagStyles = new ArrayList<StyleDesc>();
    // HTML label shown instead of the display name for styles whose templates the user may not
    // see: red and without wrapping.
    final String unknown = "<html><span style='color:red;white-space:nowrap;'>" + getMessage("fs-resource.global_Unknown") + "</span>";

    final List<String> formatTags = new ArrayList<String>();
    // Each visible template adds its tag to formatTags and its display name to its style. A
    // template the user cannot see keeps its style, but that style is labelled unknown and
    // recorded as forbidden. System templates are skipped unless their tag is p, pre or u.
    for (FormatTemplate template : getFormatTemplates()) {
      final String formatTag = template.getFormatTag();
      if (template.isSystem() && !"p".equals(formatTag) && !"pre".equals(formatTag) && !"u".equals(formatTag)) {
        continue;
      }
      final StyleDesc styleDesc = styles.getStyleDesc(formatTag);
      if (template.getPermission().canSee()) {
        formatTags.add(formatTag);
        if (styleDesc != null) {
          //noinspection ConstantConditions
          StyleDescs.setDisplayName(styleDesc, getUiAgent().getDisplayName(template));
        }
      } else {
        if (styleDesc != null) {
          StyleDescs.setDisplayName(styleDesc, unknown);
          _forbiddenStyles.add(styleDesc);
        }
      }
    }
    //no border spacing for list items and tables
    for (final String tag : new String[] {
        "li", "table" }) {
      final StyleDesc styleDesc = styles.getStyleDesc(null, tag);
      if (styleDesc != null) {
        styleDesc.addAttr(new AttrDesc("border-spacing", "0"));
      }
    }
    // render tables inline
    final StyleDesc tableStyleDesc = styles.getStyleDesc("table");
    if (tableStyleDesc != null) {
      tableStyleDesc.getElement().setAttribute("type", "inline");
    }
    //add style config for lists so that type can be selected
    final StyleDesc desc = styles.getStyleDesc(null, "ul");
    if (desc != null) {
      desc.addAttr(new AttrDesc("editableProperties", getListProperties()));
      desc.addAttr(new AttrDesc("defaultProperties", getDefaultListProperties()));
    }
    //add invisible style for the root element
    final Element styleElement = XmlUtilities.nparse("<style name='DOM' tag='DOM' view='block' visible='0'/>").getDocumentElement();
    final StyleDesc valuelessStyleDesc = new StyleDesc(styles, styleElement);
    styles.addStyleDesc(valuelessStyleDesc);
    // If p is among the visible tags it stays the default paragraph; otherwise the first
    // paragraph-style tag in template order becomes the default. For visible tags h1 and pre
    // without p, h1 becomes the default.
    boolean pTagIncluded = formatTags.contains("p");
    for (final String tag: formatTags){
      StyleDesc styleDesc = styles.getStyleDesc(null, tag);
      // A style is offered only when its own tag name is a visible format tag and it is not marked
      // visible='0', which keeps the invisible DOM root style out of the lists.
      if (styleDesc != null && formatTags.contains(styleDesc.getTagName()) && !"0".equals(styleDesc.getElement().getAttribute("visible"))) {
        if (styleDesc.isParagraphStyle()) {
          _paragraphStyles.add(styleDesc);
          // Paragraph styles get border spacing 1, while list items and tables were set to 0
          // above.
          styleDesc.addAttr(new AttrDesc("border-spacing", "1"));
          if (!pTagIncluded) {
            pTagIncluded = true;
            styles.setDefaultParagraph(tag);
          }
        } else {
          _tagStyles.add(styleDesc);
        }
      }
    }
    // With no paragraph style offered, the default paragraph's style becomes the only choice. It
    // is added as is when no format template exists for that tag, and added with its display name
    // when its template is visible. When the template is hidden it is left out, so the toolbar
    // gets no paragraph selector.
    if (_paragraphStyles.isEmpty()) {
      StyleDesc defaultStyleDesc = styles.getStyleDesc(styles.getDefaultParagraph());
      if (defaultStyleDesc != null) {
        FormatTemplate defaultFormatTemplate = _formatTemplateAccessor.getFormatTemplatesProvider().getFormatTemplate(styles.getDefaultParagraph());
        if (defaultFormatTemplate == null) {
          _paragraphStyles.add(defaultStyleDesc); // fall back to the default paragraph style
        } else if (defaultFormatTemplate.getPermission().canSee()) {
          StyleDescs.setDisplayName(defaultStyleDesc, getUiAgent().getDisplayName(defaultFormatTemplate));
          _paragraphStyles.add(defaultStyleDesc);
        }
      }
    }
    return styles;
  }

  /**
   * Service and project lookups run through GuiUtil.execute, and the finished checker is set on
   * the editor through EventDispatchThreadHelper.invokeLater. Any RuntimeException leaves the
   * editor without a spell checker and is not reported.
   */
  private void installSpellChecker(final JalneViaPane editorPane) {
    GuiUtil.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final long projectId = getBroker().requireSpecialist(ProjectAgent.TYPE).getId();
          final SpellService spellService = getBroker().requireSpecialist(ServicesBroker.TYPE).getService(SpellService.class);
          final SpellChecker spellChecker = SpellCheckExecutor.create(spellService, getPersistencyLanguage().getLocale(), projectId);
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              editorPane.getEditor().setSpellChecker(spellChecker);
            }
          });
        } catch (final RuntimeException ignored) {
          // ignored
        }
      }
    });
  }

  private void installImporter(final JalneViaPane jalneViaPane) {
    final Importer importer = new ImporterImpl(getBroker(), getForm());
    final Import.Instance importerInstance = importer.createInstance(jalneViaPane);
    jalneViaPane.setImportInstance(importerInstance);
  }

  /**
   * A cache miss parses and stores the XML; a hit skips parsing. Any exception while fetching,
   * parsing or copying yields a style sheet over a new empty document, so the gadget still gets a
   * style sheet.
   */
  private StyleSheet getStyleSheet() {
    try {
      final String xml = _formatTemplateAccessor.getFormatTemplatesProvider().toXml();
      Element element = STYLE_SHEET_CACHE.get(xml);
      if (element == null) {
        element = XmlUtilities.nparse(xml).getDocumentElement();
        STYLE_SHEET_CACHE.set(xml, element);
      }
      // The cached element is shared between gadgets, so each StyleSheet wraps a fresh copy of it.
      final Document copy = XmlUtilities.createDocument();
      copy.appendChild(copy.importNode(element, true));
      return new StyleSheet(copy.getDocumentElement());
    } catch (final Exception e) {
      return new StyleSheet(XmlUtilities.createDocument());
    }
  }

  /**
   * @return A list of all format templates available for the current template context.
   * @throws UncheckedException if a network problem occurs
   */
  private List<FormatTemplate> getFormatTemplates() {
    // Turns an IOException into an UncheckedException with a localized no-connection message key;
    // initializeStyles and validateDomFragment do not catch it.
    try {
      return _formatTemplateAccessor.getFormatTemplates();
    } catch (final IOException e) {
      throw new UncheckedException(e, "de.galbevo.firstspirit.client_NoConnectionToServerMsg");
    }
  }

  private String getDefaultListProperties() {
    // A null list default config becomes an empty string for the ul style attribute.
    final String listDefaultConfig = getForm().getListDefaultConfig();
    return listDefaultConfig == null ? "" : listDefaultConfig;
  }

  private String getListProperties() {
    // Without a list config, a localized message text is used as the editable list properties.
    final String listConfig = getForm().getListConfig();
    return listConfig == null ? getMessage("firstspirit.editorcomponent.change_ListType.dialog") : listConfig;
  }

  /**
   * Only checked when the JVM runs with assertions enabled.
   */
  private void assertInitialized() {
    assert _jalneViaPane != null : "Wrong order of invocation. Must load component first!";
  }

  private String getMessage(final String key) {
    return getLocalizationAgent().getMessage(key);
  }

  // === TOOLBAR ASSEMBLING === //

  @Override
  public void assemble(final ToolbarHost host) {
    // The standard toolbar comes first, then the optional table toolbar, each created as a
    // separate top toolbar on the host.
    assertInitialized();
    assembleStandardToolbar(host);
    assembleTableToolbar(host);
  }

  private void assembleStandardToolbar(final ToolbarHost host) {
    // standard toolbar
    final Toolbar toolbar = host.create(ToolbarHost.Position.TOP, ToolbarHost.StyleType.OFFICE);
    // The boolean selects undo (true) or redo (false) for otherwise identical models.
    toolbar.addSplitButton(new UndoRedoSplitButtonModel(_jalneViaPane, true, getBroker(), getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.print.control.actions.UndoAction.Name")));
    toolbar.addSplitButton(new UndoRedoSplitButtonModel(_jalneViaPane, false, getBroker(), getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.print.control.actions.RedoAction.Name")));
    // Selectors appear only when initializeStyles found styles of that kind; both also receive the
    // forbidden styles.
    if (!_paragraphStyles.isEmpty()) {
      toolbar.addSelector(new ParagraphSelectorModel(_jalneViaPane, _paragraphStyles, _forbiddenStyles, getBroker()));
    }
    if (!_tagStyles.isEmpty()) {
      toolbar.addSelector(new TagSelectorModel(_jalneViaPane, _tagStyles, _forbiddenStyles, getBroker()));
    }

    // The bold and italic icons are rendered from localized caption text in this font, as bold and
    // as bold-italic, rather than loaded from the icon library.
    final Font font = new Font("Serif", Font.PLAIN, 15);
    if (getForm().showsBold()) {
      final String operation = getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabBold");
      final String caption = getMessage("firstspirit.gui.client.explorer_HTMLPanel.bold.caption");
      final ImageIcon icon = createCaptionIcon(caption, font.deriveFont(Font.BOLD));
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.bold");
      toolbar.addToggleButton(new SimpleFormatButtonModel(_jalneViaPane, operation, icon, "b", tooltip));
    }
    if (getForm().showsItalic()) {
      final String operation = getMessage("de.galbevo.firstspirit.client_FormatTemplatePropTabItalic");
      final String caption = getMessage("firstspirit.gui.client.explorer_HTMLPanel.italic.caption");
      final ImageIcon icon = createCaptionIcon(caption, font.deriveFont(Font.BOLD | Font.ITALIC));
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.italic");
      toolbar.addToggleButton(new SimpleFormatButtonModel(_jalneViaPane, operation, icon, "i", tooltip));
    }
    // The link button appears only when at least one usable link template exists, see
    // allowsLinkCreation.
    if (allowsLinkCreation()) {
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.ref");
      toolbar.addButton(new InsertLinkButtonModel(_jalneViaPane, getForm().linkEditors(), getPersistencyLanguage(), tooltip, getBroker()));
    }
    if (getForm().showsList()) {
      toolbar.addButton(new InsertListButtonModel(_jalneViaPane, getMessage("firstspirit.gui.client.explorer_HTMLPanel.list")));
    }
    if (getForm().showsEnableImport()) {
      final String tooltip = getMessage("firstspirit.gui.client.explorer_HTMLPanel.importWord");
      toolbar.addButton(new ImportWordButtonModel(_jalneViaPane, tooltip, getBroker(), (AbstractGomDom)getForm()));
    }
    toolbar.addGlue();
    toolbar.addToggleButton(new ToggleBorderModel(_jalneViaPane, getMessage("fs-resource.fs.client.access.editor.swing.DomGuiEditor_toggleBorder")));
    toolbar.addLabel(new LimitLabelModel(_jalneViaPane));
    // The test name resolves to DomToolbar.StyleType.OFFICE.
    de.galbevo.common.gui.GuiUtil.setGuiTestName(toolbar.getComponent(), "DomToolbar." + ToolbarHost.StyleType.class.getSimpleName() + '.' + ToolbarHost.StyleType.OFFICE.name());
  }

  /**
   * An empty linkEditors set allows every template. Returns true on the first template that is not
   * hidden, uses the genericLink editor and is allowed. For example, with linkEditors {a} a
   * visible genericLink template with uid b does not count.
   */
  private boolean allowsLinkCreation() {
    final TemplateStoreRoot templateStore = (TemplateStoreRoot)getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    Set<String> uids = getForm().linkEditors();
    boolean includeAllLinkTypes = uids.size() == 0;
    for (final LinkTemplate linkTemplate : templateStore.getLinkTemplates().getChildren(LinkTemplate.class, true)) {
      if (!linkTemplate.isHidden() && "genericLink".equals(linkTemplate.getEditorName()) && (includeAllLinkTypes || uids.contains(linkTemplate.getUid()))) {
        return true;
      }
    }
    return false;
  }

  private void assembleTableToolbar(final ToolbarHost host) {
    // The form hiding tables means no table toolbar at all.
    if (!getForm().showsTable()) {
      return;
    }
    final Toolbar toolbar = host.create(ToolbarHost.Position.TOP, ToolbarHost.StyleType.OFFICE);
    // table toolbar
    ImageIcon icon = IconLibrary.TABLE_insert;
    String tooltip = getMessage("fs-resource.fs.client.access.editor.swing.DomGuiEditor_insert_table_tooltip");
    final InsertTableButtonModel insertTableModel = new InsertTableButtonModel(_jalneViaPane, getPersistencyLanguage(), icon, tooltip, getBroker());
    toolbar.addButton(insertTableModel);
    icon = IconLibrary.TABLE_rowin_normal;
    tooltip = getMessage("firstspirit.gui.client.explorer_AddRowMsg");
    // Each remaining button forwards a named table command to the pane, such as table.addRow,
    // together with its icon and localized tooltip.
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.addRow", icon, tooltip));
    icon = IconLibrary.TABLE_rowout_normal;
    tooltip = getMessage("firstspirit.gui.client.explorer_DeleteRowMsg");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.removeRow", icon, tooltip));
    icon = IconLibrary.TABLE_columnin_normal;
    tooltip = getMessage("firstspirit.gui.client.explorer_AddColumnMsg");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.addColumn", icon, tooltip));
    icon = IconLibrary.TABLE_columnout_normal;
    tooltip = getMessage("firstspirit.gui.client.explorer_DeleteColumnMsg");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.removeColumn", icon, tooltip));
    icon = IconLibrary.TABLE_merge;
    tooltip = getMessage("firstspirit.gui.client.merge_cells");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.mergeCells", icon, tooltip));
    icon = IconLibrary.TABLE_splitcells_normal;
    tooltip = getMessage("firstspirit.gui.client.split_cell");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.splitCell", icon, tooltip));
    icon = IconLibrary.HTML_wrap_normal;
    tooltip = getMessage("jalnevia.undo.change_cell_attributes");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.editProperties", icon, tooltip));
    icon = IconLibrary.TABLE_delete;
    tooltip = getMessage("fs-resource.fs.client.access.editor.swing.DomGuiEditor_delete_table_tooltip");
    toolbar.addButton(new JalneViaSwingButtonModel(_jalneViaPane, "table.remove", icon, tooltip));
    // Resolves to DomTableToolbar.StyleType.OFFICE.
    de.galbevo.common.gui.GuiUtil.setGuiTestName(toolbar.getComponent(), "DomTableToolbar." + ToolbarHost.StyleType.class.getSimpleName() + '.' + ToolbarHost.StyleType.OFFICE.name());
  }

  /**
   * Draws the caption in black with anti-aliasing on a transparent 23 by 25 image.
   */
  private static ImageIcon createCaptionIcon(final String caption, final Font font) {
    final BufferedImage image = new BufferedImage(CAPTION_WIDTH, CAPTION_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    final AttributedString attributedString = new AttributedString(caption);
    attributedString.addAttribute(TextAttribute.FONT, font);
    attributedString.addAttribute(TextAttribute.FOREGROUND, Color.black);
    final Graphics2D graphics2D = (Graphics2D)image.getGraphics();
    graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    final TextLayout textLayout = new TextLayout(attributedString.getIterator(), graphics2D.getFontRenderContext());
    final Rectangle2D textBounds = textLayout.getBounds();
    // Centres the text bounds on the image using integer halves 11 and 12: for bounds 10 wide and
    // 11 high, x = 11 - 5 = 6 and the baseline y = 12 + 5.5 = 17.5.
    final float x = (float)((CAPTION_WIDTH / 2) - (textBounds.getWidth() / 2));
    final float y = (float)((CAPTION_HEIGHT / 2) + (textBounds.getHeight() / 2));
    textLayout.draw(graphics2D, x, y);
    return new ImageIcon(image);
  }

  // === INTEGRITY VALIDATING === //

  @Override
  public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
    // Needs the pane; problems are computed for the persistency language.
    return _domNodeValidationProcess.getProblems(_jalneViaPane, getPersistencyLanguage());
  }

  // === TRANSFER SUPPLYING === //

  @Override
  public void registerSuppliers(final SupplierHost host) {
    // The fragment and text suppliers are bound to the pane and serve its selection; the two value
    // suppliers are registered without a component and serve the whole value.
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

    final SupplierHost.ErasureSupportingSupplier<DomFragment> fragmentSupplier = new SupplierHost.ErasureSupportingSupplier<DomFragment>() {
      @Override
      public List<DomFragment> supply() {
        // Always supplies exactly one fragment, built from the editor.
        return Collections.singletonList(JalneViaUtil.createDomFragment(getEditor(), false, false));
      }

      @Override
      public void erase() {
        // Erase requests go through eraseSelection, which does nothing while the gadget is not
        // editable.
        eraseSelection();
      }
    };
    host.register(_jalneViaPane, DOM_FRAGMENT_TRANSFER_TYPE, fragmentSupplier);

    final SupplierHost.ErasureSupportingSupplier<String> textSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
      @Override
      public List<String> supply() {
        final Editor editor = getEditor();
        final Selection selection = editor.getSelection();
        // Supplies nothing when there is no selection or its text is empty, so an empty string is
        // never offered.
        if (selection.hasContent()) {
          final String text = editor.getSelectionString(selection);
          if (!StringUtil.isEmpty(text)) {
            return Collections.singletonList(text);
          } else {
            return Collections.emptyList();
          }
        }
        return Collections.emptyList();
      }

      @Override
      public void erase() {
        eraseSelection();
      }
    };
    // One supplier serves the all-texts, string and plain-text types.
    host.register(_jalneViaPane, transferAgent.getAllTextsType(), textSupplier);
    host.register(_jalneViaPane, transferAgent.getStringType(), textSupplier);
    host.register(_jalneViaPane, transferAgent.getPlainTextType(), textSupplier);

    final SupplierHost.Supplier<DomElement> valueSupplier = new SupplierHost.Supplier<DomElement>() {
      @Override
      public List<DomElement> supply() {
        // The whole value, independent of any selection; getValue needs the pane built.
        return Collections.singletonList(getValue());
      }
    };
    host.register(transferAgent.getRawValueType(DomElement.class), valueSupplier);

    final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        // Text form of the whole value via toText(false), as in toStringRepresentation.
        return Collections.singletonList(getValue().toText(false));
      }
    };
    host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);
  }

  /**
   * Erases only when editable and then reports the change itself.
   */
  private void eraseSelection() {
    if (_editable) {
      _jalneViaPane.erase();
      notifyValueChange(getGadgetId());
    }
  }

  // === TRANSFER HANDLING === //

  @Override
  public void registerHandlers(final HandlerHost host) {
    assertInitialized();
    // For section-reference owners no handler is registered at all, so nothing can be dropped or
    // pasted into the gadget through the host.
    if (!(_owner instanceof SectionReference)) {
      // The pane-level handler inserts at a drop point or the caret via handleTransfer; the
      // gadget-level handler below replaces the whole content via handleGadgetTransfer. Both
      // accept the same type set.
      final HandlerHost.Handler transferHandler = new HandlerHost.Handler() {
        @Override
        public void handle(final CommodityContainer commodities, final Point location) {
          handleTransfer(commodities, location);
        }
      };
      final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
      // A set keeps each type once even if two agent calls return the same type.
      final Collection<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
      transferTypes.add(transferAgent.getAllTextsType());
      transferTypes.add(transferAgent.getType("text/html", String.class));
      transferTypes.add(transferAgent.getStringType());
      transferTypes.add(DOM_FRAGMENT_TRANSFER_TYPE);
      transferTypes.add(transferAgent.getRawValueToStringType());
      final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
      transferTypes.add(rawValueType);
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

  // === TRANSFER VALIDATING === //

  @Override
  public void registerValidator(final ValidatorHost host) {
    // Accepts every commodity at any location; filtering happens later in validateDomFragment and
    // in the handlers' insertion checks.
    final ValidatorHost.Validator validator = new ValidatorHost.Validator() {
      @Override
      public boolean accept(final CommodityContainer commodities, final Point location) {
        return true;
      }
    };
    host.register(validator);
  }

  /**
   * Reads the fragment as a DomNode tree for this gadget's owner and rewrites nodes the form does
   * not allow into plain text. Each removal is recorded in strippedNodes under a tag name or
   * template uid. The returned fragment holds the rewritten element together with the incoming
   * fragment string unchanged.
   */
  private DomFragment validateDomFragment(final DomFragment domFragment, Map<String, String> strippedNodes) {
    final DomElementImpl domElement = DomElementImpl.createDeferred(domFragment.getFragment(), _formatTemplateAccessor);
    domElement.setBroker(getBroker());
    domElement.setOwner(_owner);
    final DefaultDomNode root = domElement.getRoot();
    // Fetched once per call; without a server connection this throws UncheckedException.
    final List<FormatTemplate> allowedFormatTemplates = getFormatTemplates();
    for (final DomNode child : root.getChildren(true)) {
      if (child instanceof TableDomNode) {
        final TableDomNode tableDomNode = (TableDomNode)child;
        // Tables are flattened only when the form hides tables and the table renders to a
        // non-empty string; the table's tag name is the key.
        if (!getForm().showsTable()) {
          final String result = JalneViaUtil.toString(tableDomNode, getBroker());
          if (!result.isEmpty()) {
            final DomNode parent = child.getParent();
            if (parent != null) {
              final String text = JalneViaUtil.toText(child);
              _appendToStrippedNodes(strippedNodes, text, child.getTagName());
              parent.replaceChild(child, text);
            }
          }
        }
      } else if (child instanceof LinkDomNode) {
        final Set<String> definedLinkTemplates = getForm().linkEditors();
        // Links are checked only when the form names link templates; with an empty set every link
        // passes. The key is the template uid, or the template name when the link has no resolved
        // template.
        if (!definedLinkTemplates.isEmpty()) {
          final Link link = ((LinkDomNode)child).getLink();
          final LinkTemplate linkTemplate = link.getTemplate();
          final String uidOfLinkTemplate = linkTemplate != null ? linkTemplate.getUid() : link.getTemplateName();
          if (!definedLinkTemplates.contains(uidOfLinkTemplate)) {
            final DomNode parent = child.getParent();
            if (parent != null) {
              parent.replaceChild(child, link.getText());
              _appendToStrippedNodes(strippedNodes, link.getText(), uidOfLinkTemplate);
            }
          }
        }
      } else if (child instanceof ListDomNode) {
        final FormatTemplate formatTemplate = child.getFormatTemplate();
        // keep lists that are allowed in this gadget
        if (getForm().showsList() && (allowedFormatTemplates.contains(formatTemplate) || getEditor().getStyleSheet().getStyleDesc(null, child.getTagName()) != null)) {
          continue;
        }
        final DomNode parent = child.getParent();
        if (parent != null) {
          final String text = JalneViaUtil.toText(child);
          _appendToStrippedNodes(strippedNodes, text, child.getTagName());
          parent.replaceChild(child, text);
        }
      } else {
        // Other nodes are checked against every format template nested in them; for each one not
        // allowed, their text descendants are inspected.
        final Set<FormatTemplate> formatTemplates = JalneViaUtil.getNestedFormatTemplates(child);
        for (final FormatTemplate formatTemplate : formatTemplates) {
          if (formatTemplate != null && !allowedFormatTemplates.contains(formatTemplate)) {
            final DomNode parent = child.getParent();
            if (parent != null) {
              for (final DomNode domNode : child.getChildren(true)) {
                if (domNode instanceof TextDomNode) {
                  // First case: text inside italic while italic is off, or inside bold while bold
                  // is off. Such text is left alone when the node's parent is a list, table or
                  // table row.
                  if ((!getForm().showsItalic() && JalneViaUtil.isMemberOfItalicDomNode(domNode)) || (!getForm().showsBold() && JalneViaUtil.isMemberOfBoldDomNode(domNode))) {
                    final String text = ((TextDomNode)domNode).getText();
                    if (JalneViaUtil.isListDomNode(parent) || JalneViaUtil.isTableDomNode(parent) || JalneViaUtil.isTableRowDomNode(parent)) {
                      continue;
                    }
                    final FormatTemplate template = JalneViaUtil.getNearestFormatTemplate(domNode);
                    // Messages group by the text's nearest format template, falling back to the
                    // disallowed template's uid.
                    final String key = template != null ? template.getUid() : formatTemplate.getUid();
                    final DomNode domNodeParent = domNode.getParent();
                    // Two unwrapping strategies. If the text's parent is neither child nor a
                    // sibling of child, and child itself uses the disallowed template, child is
                    // replaced by its first child. Otherwise, if the text's direct parent uses
                    // that template, that parent is replaced by the plain text.
                    if (domNodeParent != null && domNodeParent != child) {
                      if (domNodeParent.getParent() != parent && child.getFirstChild() != null && child.getFormatTemplate() == formatTemplate) {
                        ((AbstractDomNode)parent).replaceChild(child, child.getFirstChild());
                        _appendToStrippedNodes(strippedNodes, text, key);
                      } else if (domNodeParent.getFormatTemplate() == formatTemplate) {
                        // When the text's parent has no parent of its own, the replacement is
                        // tried on child's parent instead.
                        final DomNode parentParent = domNodeParent.getParent() != null ? domNodeParent.getParent() : parent;
                        parentParent.replaceChild(domNodeParent, text);
                        _appendToStrippedNodes(strippedNodes, text, key);
                      }
                    }
                  } else {
                    // strip the disallowed format outside of lists and tables
                    if (!JalneViaUtil.isListDomNode(parent) && !JalneViaUtil.isTableDomNode(parent) && !JalneViaUtil.isTableRowDomNode(parent) && ((!getForm().showsItalic() || !JalneViaUtil.isMemberOfItalicDomNode(domNode)) && (!getForm().showsBold() || !JalneViaUtil.isMemberOfBoldDomNode(domNode)))) {
                      // Combined with the failed first case, the test above holds exactly when the
                      // text is in neither an italic nor a bold node. Italic text with italic
                      // shown fails both tests and stays. The unwrapping below mirrors the first
                      // case.
                      final String text = ((TextDomNode)domNode).getText();
                      final FormatTemplate template = JalneViaUtil.getNearestFormatTemplate(domNode);
                      final String key = template != null ? template.getUid() : formatTemplate.getUid();
                      final DomNode domNodeParent = domNode.getParent();
                      if (domNodeParent != null && domNodeParent != child) {
                        if (domNodeParent.getParent() != parent && child.getFirstChild() != null && child.getFormatTemplate() == formatTemplate) {
                          ((AbstractDomNode)parent).replaceChild(child, child.getFirstChild());
                          _appendToStrippedNodes(strippedNodes, text, key);
                        } else if (domNodeParent.getFormatTemplate() == formatTemplate) {
                          final DomNode parentParent = domNodeParent.getParent() != null ? domNodeParent.getParent() : parent;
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
    return new DomFragment(domElement.get(), domFragment.getFragmentString());
  }

  /**
   * Joins texts under the same key with a comma: adding Intro and then Outro under h1 leaves h1
   * mapped to 'Intro, Outro'.
   */
  private void _appendToStrippedNodes(Map<String, String> strippedNodes, String text, String key) {
    final String value = strippedNodes.get(key);
    if (value != null) {
      strippedNodes.put(key, value + ", " + text);
    } else {
      strippedNodes.put(key, text);
    }
  }

  /**
   * Replaces the whole editor content with the first usable commodity. It tries a DomFragment,
   * then a raw DomElement, then strings of plain, string, raw-value-string and html type, in that
   * order, and uses only the first item of a list. A fragment or element that fails the insertion
   * check at the caret is dropped without trying the lower-priority types.
   */
  private void handleGadgetTransfer(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final List<DomFragment> domFragments = commodities.get(DOM_FRAGMENT_TRANSFER_TYPE);
    if (!domFragments.isEmpty()) {
      final Map<String, String> strippedNodes = new HashMap<String, String>();
      if (JalneViaUtil.insertionPositionValid(domFragments.get(0), _jalneViaPane.getCaretPosition(), _jalneViaPane.getEditor())) {
        final DomFragment domFragment = validateDomFragment(domFragments.get(0), strippedNodes);
        final Node frag = _jalneViaPane.importFragment(domFragment);
        // A null import result ends the transfer silently, with no message.
        if (frag == null) {
          return;
        }
        // Only after a successful import is the content replaced and the stripped-node message
        // shown.
        JalneViaUtil.replaceAll(getEditor(), frag);
        showStrippedNodeMessage(strippedNodes);
      }
      return;
    }
    final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
    final List<DomElement> domElements = commodities.get(rawValueType);
    if (!domElements.isEmpty()) {
      final DomElement domElement = domElements.get(0);
      final Map<String, String> strippedNodes = new HashMap<String, String>();
      // The element is wrapped as a fragment with its text form, so it takes the same check,
      // validation and import path as a fragment.
      final DomFragment fragment = new DomFragment(domElement.get(), domElement.toText(false));
      if (JalneViaUtil.insertionPositionValid(fragment, _jalneViaPane.getCaretPosition(), _jalneViaPane.getEditor())) {
        final DomFragment domFragment = validateDomFragment(fragment, strippedNodes);
        final Node frag = _jalneViaPane.importFragment(domFragment);
        if (frag == null) {
          return;
        }
        JalneViaUtil.replaceAll(getEditor(), frag);
        showStrippedNodeMessage(strippedNodes);
      }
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
        // Strings clear the editor first and are then imported with the flavor's human-presentable
        // name.
        JalneViaUtil.deleteAll(getEditor());
        final String text = strings.get(0);
        _jalneViaPane.importText(text, type.getDataFlavor().getHumanPresentableName());
        return;
      }
    }
  }

  /**
   * Inserts a commodity at a drop point, or at the caret when location is null. A DomFragment is
   * handled first, but only together with a location. A raw DomElement comes next. After that,
   * text goes to the importer when the form enables import; otherwise the first non-empty of
   * plain, html, string and raw-value-string is pasted. A fragment arriving without a location
   * falls through to these later branches.
   */
  private void handleTransfer(final CommodityContainer commodities, final Point location) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final List<DomFragment> domFragments = commodities.get(DOM_FRAGMENT_TRANSFER_TYPE);
    if (!domFragments.isEmpty() && location != null) {
      final Map<String, String> strippedNodes = new HashMap<String, String>();
      // The drop point is converted to a model position for the insertion check.
      if (!JalneViaUtil.insertionPositionValid(domFragments.get(0), getEditor().viewToModel(location.x, location.y), _jalneViaPane.getEditor())) {
        return;
      }
      final DomFragment domFragment = validateDomFragment(domFragments.get(0), strippedNodes);
      // Focus and caret drawing are set before importing and stay set even when a later check
      // stops the insertion.
      getEditor().setFocus();
      _jalneViaPane.requestFocusInWindow();
      getEditor().setDrawCaret(true);
      final Node fragment = _jalneViaPane.importFragment(domFragment);
      if (fragment == null) {
        return;
      }
      // A location outside the editor component stops the insertion after the import.
      if (!getEditor().getComponent().contains(location)) {
        return;
      }
      final Selection selection = getEditor().getSelection();
      if (selection.isActive()) { // we have a selection we can replace
        // replace() decides whether the selection is overwritten; the start position is taken
        // before deleteSelection runs and is where the fragment then goes.
        final boolean replace = commodities.replace();
        final Position startPosition = selection.getStartPosition();
        if (replace) {
          getEditor().deleteSelection();
        }
        // Without replacement the selection is kept and the fragment goes to the drop point.
        final Position insert = getEditor().insertFragment(replace ? startPosition : determineCaretPosition(location), fragment);
        getEditor().setCaretPosition(insert);
      } else { // no selection
        final Position insert = getEditor().insertFragment(determineCaretPosition(location), fragment);
        getEditor().setCaretPosition(insert);
      }
      showStrippedNodeMessage(strippedNodes);
      return;
    }
    final TransferType<DomElement> rawValueType = transferAgent.getRawValueType(DomElement.class);
    final List<DomElement> domElements = commodities.get(rawValueType);
    if (!domElements.isEmpty()) {
      final DomElement domElement = domElements.get(0);
      final Map<String, String> strippedNodes = new HashMap<String, String>();
      final DomFragment fragment = new DomFragment(domElement.get(), domElement.toText(false));
      if (!JalneViaUtil.insertionPositionValid(fragment, location != null ? getEditor().viewToModel(location.x, location.y) : getEditor().getCaretPosition(), _jalneViaPane.getEditor())) {
        return;
      }
      final DomFragment domFragment = validateDomFragment(fragment, strippedNodes);
      final Node frag = _jalneViaPane.importFragment(domFragment);
      if (frag == null) {
        return;
      }
      // The update lock and a single paste operation wrap the insert and the message; the finally
      // block releases both even on failure, so the editor is not left locked.
      getEditor().lockUpdate();
      getEditor().startOperation("paste", true);
      try {
        getEditor().setCaretPosition(getEditor().insert(frag));
        // The same dialog as showStrippedNodeMessage, built inline while the operation is still
        // open.
        if (!strippedNodes.isEmpty()) {
          final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
          final RequestOperation operation = getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
          if (operation != null) {
            final RequestOperation.Answer ok = operation.addOk();
            operation.setInitialAnswer(ok);
            operation.setKind(RequestOperation.Kind.INFO);
            operation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Title"));
            final StringBuilder stripped = new StringBuilder();
            for (final Map.Entry<String, String> entry : strippedNodes.entrySet()) {
              stripped.append('<').append(entry.getKey()).append('>').append(": ").append(entry.getValue()).append('\n');
            }
            operation.perform(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Message") + "\n\n" + stripped.toString());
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
    Collection<TransferType<String>> types = new ArrayList<TransferType<String>>();
    // With import enabled, html and plain text reach the pane's paste through a Transferable view
    // of the commodities. Drop-import mode starts only for drops, but endDropImport runs in every
    // case.
    if (getForm().isImportEnabled()) {
      try {
        if (location != null) {
          _jalneViaPane.startDropImport();
        }
        final Transferable transferable = new CommoditiesWrappingTransferable(commodities, htmlType, plainType);
        _jalneViaPane.paste(transferable, plainType.getDataFlavor().getHumanPresentableName(), htmlType.getDataFlavor().getHumanPresentableName());
      } finally {
        _jalneViaPane.endDropImport();
      }
      return;
    }
    // The fallback order differs from handleGadgetTransfer: plain, html, string, raw value string.
    // Only the first non-empty type is pasted, as a reader.
    types.add(plainType);
    types.add(htmlType);
    types.add(transferAgent.getStringType());
    types.add(transferAgent.getRawValueToStringType());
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
   * Shows nothing when no node was stripped or no RequestOperation is available. Each line reads
   * like '<h1>: Intro, Outro', in HashMap order.
   */
  private void showStrippedNodeMessage(final Map<String, String> strippedNodes) {
    if (!strippedNodes.isEmpty()) {
      final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      final RequestOperation operation = getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
      if (operation != null) {
        final RequestOperation.Answer ok = operation.addOk();
        operation.setInitialAnswer(ok);
        operation.setKind(RequestOperation.Kind.INFO);
        operation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Title"));
        final StringBuilder stripped = new StringBuilder();
        for (final Map.Entry<String, String> entry : strippedNodes.entrySet()) {
          stripped.append('<').append(entry.getKey()).append('>').append(": ").append(entry.getValue()).append('\n');
        }
        operation.perform(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_InvalidFormats_Message") + "\n\n" + stripped);
      }
    }
  }

  /**
   * Keeps the caret when its on-screen top-left corner equals the location exactly; any other
   * point is converted with viewToModel. A caret drawn at (40,12) with a drop at (40,12) is kept,
   * while a drop at (41,12) is recomputed.
   */
  private Position determineCaretPosition(final Point location) {
    Position pos = getEditor().getCaretPosition();
    final Rectangle rectangle = getEditor().modelToView(getEditor().getCaretPosition());
    if (!new Point(rectangle.x, rectangle.y).equals(location)) {
      pos = getEditor().viewToModel(location.x, location.y);
    }
    return pos;
  }

  // === SEQUENCES HIGHLIGHTABLE === //

  @Override
  public boolean highlightSequences(final String regExp) {
    return _jalneViaPane.findAndHighlight(regExp);
  }

  // === CHANGE MANAGING === //

  @Override
  public boolean hasChanges() {
    // Any recorded undo group counts as a change; content is not compared.
    return !getEditor().getUndoManager().undoGroups().isEmpty();
  }

  @Override
  public void replaceValue(final DomElement value) {
    // Null clears; otherwise the content is replaced through the editor. Both paths invalidate
    // validation results, and unlike setValue the change listener stays attached.
    if (value == null) {
      clearValue();
    } else {
      final JalneViaPane.CMSEditor editor = getEditor();
      JalneViaUtil.replaceAll(editor, value.get());
      _domNodeValidationProcess.invalidate();
    }
  }

  @Override
  public void clearValue() {
    JalneViaUtil.deleteAll(getEditor());
    _domNodeValidationProcess.invalidate();
  }

  // === PROPERTY PROCESSOR === //

  @Override
  public boolean setProperty(final String name, final Object value) throws PropertyProcessing.NoSuchPropertyException {
    // No property can be set; every name throws.
    throw new PropertyProcessing.NoSuchPropertyException();
  }

  @Override
  public Object getProperty(final String name) throws PropertyProcessing.NoSuchPropertyException {
    // LENGTH is the only readable property and reports the count from the editor's text limits;
    // needs the pane.
    if (GadgetProperty.LENGTH.hasName(name)) {
      return getEditor().getTextLimits().getCount();
    }
    throw new PropertyProcessing.NoSuchPropertyException();
  }

  // === SUBFORM CONTAINING === //

  @Override
  public SubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {
    // The identifier is not consulted: there is at most one sub-form, the last one delivered by
    // the host broker callback.
    if (_subForm == null) {
      throw new NoSuchSubFormException(subFormIdentifier);
    }
    return _subForm;
  }

  // === VALUE VALIDATION === //

  @Override
  public boolean requireValidation() {
    return true;
  }

  // === VALUE IDENTIFICATION === //

  @Override
  public boolean supportsIdentification() {
    return false;
  }

  // === GADGET VISUALIZING === //

  @Override
  public void visualizeDifferences(final List<Difference> differences) {
    // Only the first difference is shown, and only when it is a real modification; its contrast
    // must be a DomContrast. Loading goes through setElement, so it does not count as a user
    // change.
    if (!differences.isEmpty()) {
      final Difference difference = differences.get(0);
      if (!Modification.NONE.equals(difference.getModification())) {
        final DomContrast contrast = (DomContrast)difference.getContrast();
        setElement(contrast.getDifference());
      }
    }
  }

  @Override
  public String toStringTypeRepresentation(final Object data) {
    LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    // Strings starting with <fragment> count as DOM data and other strings as text; non-strings
    // always get the DOM label.
    if (data instanceof String && !String.valueOf(data).startsWith("<fragment>")) {
      return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
    }
    return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.dom_DeferredDomElementValueType");
  }

  /**
   * Exposes the commodity container to the pane's paste as a Transferable offering an html and a
   * plain-text flavor, both taken from the TransferAgentImpl singleton.
   */
  private static class CommoditiesWrappingTransferable implements Transferable {

    private final CommodityContainer _commodities;
    private final TransferType<String> _htmlType;
    private final TransferType<String> _plainType;
    public DataFlavor[] _dataFlavors;

    private CommoditiesWrappingTransferable(final CommodityContainer commodities, final TransferType<String> htmlType, final TransferType<String> plainType) {
      _commodities = commodities;
      _htmlType = htmlType;
      _plainType = plainType;
      _dataFlavors = new DataFlavor[] {
          TransferAgentImpl.get().getHtmlTextType().getDataFlavor(),
          TransferAgentImpl.get().getPlainTextType().getDataFlavor()
      };
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // A copy is returned, so changes by callers do not alter the supported flavors.
      return _dataFlavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      // Uses DataFlavor.equals, whereas getTransferData compares presentable names only.
      for (final DataFlavor _dataFlavor : _dataFlavors) {
        if (flavor.equals(_dataFlavor)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Object getTransferData(final DataFlavor flavor) {
      // Flavors are matched by presentable name, and any other flavor is answered with plain text.
      // An empty commodity list is answered with an empty text.
      if (TransferAgentImpl.get().getHtmlTextType().getDataFlavor().getHumanPresentableName().equals(flavor.getHumanPresentableName())) {
        final List<String> html = _commodities.get(_htmlType);
        return new StringReader(html.isEmpty() ? "" : html.get(0));
      } else {
        final List<String> plain = _commodities.get(_plainType);
        return new StringReader(plain.isEmpty() ? "" : plain.get(0));
      }
    }
  }

  /**
   * Connects the editor pane back to the gadget: language, owner, form and modifications come from
   * the outer instance. Broker requests go through a SubFormWrappingBroker whose callback stores
   * each created sub-form in _subForm.
   */
  private class DomGadgetEditorHost implements JalneViaHost {
    private final SpecialistsBroker _broker;

    private DomGadgetEditorHost() {
      _broker = new SubFormWrappingBroker(DomSwingGadget.this.getBroker(), ContainerType.CMS_INPUT_DOM, _storeType, new UnaryProcedure<SubForm>() {
        @Override
        public void invoke(final SubForm subForm) {
          _subForm = subForm;
        }
      });
    }

    @Override
    public SpecialistsBroker getBroker() {
      return _broker;
    }

    @Override
    public Language getLanguage() {
      return DomSwingGadget.this.getPersistencyLanguage();
    }

    @Override
    public Store.Type getStoreType() {
      // Always the page store, whatever store type the gadget context supplied.
      return Store.Type.PAGESTORE;
    }

    @Override
    public IDProvider getOwner() {
      return _owner;
    }

    @Override
    public void onModification(final boolean modified) {
      // The modified flag is ignored; every call notifies a value change.
      DomSwingGadget.this.notifyValueChange(DomSwingGadget.this.getGadgetId());
    }

    @Override
    public GomDom getForm() {
      return DomSwingGadget.this.getForm();
    }
  }
}
