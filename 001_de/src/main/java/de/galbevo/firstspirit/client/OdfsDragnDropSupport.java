/*
 * Adds drag-and-drop of example code to online documentation pages for forms, whose URLs contain
 * one of two fixed help paths: once such a page finishes loading, the listener injects CSS, binds
 * a node handler and registers every matching code block as a drag source. Each registered element
 * carries a GomXmlDraggable holding the example text, which getExample builds from the block's
 * text nodes and reflows. The element decorator marks registered elements with a CSS class, marker
 * images and a border. The drag listener hands the first dragged payload to the transfer as a
 * string and renders it into a preview image. The marker images are read from the classpath on
 * first use and cached per instance.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.gui.applications.BrowserNode;
import de.galbevo.firstspirit.client.gui.applications.BrowserNodeHandler;
import de.galbevo.firstspirit.client.gui.applications.BrowserNodeHandlerBuilder;
import de.galbevo.firstspirit.client.gui.applications.DocumentGoneException;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserListener;
import de.galbevo.firstspirit.common.FileUtilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLElement;

public class OdfsDragnDropSupport extends BrowserListener.Adapter {
  /**
   * The class object serves as the logging category for every trace and debug call here.
   */
  public static final Class<OdfsDragnDropSupport> LOGGER = OdfsDragnDropSupport.class;

  /**
   * PNG bytes of the marker images, loaded lazily by getMarkerLine and getMarkerIcon and kept for
   * the lifetime of this listener.
   */
  private byte[] _dragDropMarkerLine;
  private byte[] _dragDropMarkerIcon;
  /**
   * Matches a closing and the following opening angle bracket with only whitespace between them,
   * capturing that whitespace so getExample can keep it after an inserted line break.
   */
  private static Pattern EMPTY_BRACKET_PATTERN = Pattern.compile(">(\\s*)<");
  /**
   * Matches a run of whitespace between a quote or letter and a following letter; getExample
   * collapses each match to one space.
   */
  private static Pattern OBSOLETE_WHITESPACES = Pattern.compile("([\"a-zA-Z])(\\s+)([a-zA-Z])");

  private final BrowserApplication _browserApplication;

  public OdfsDragnDropSupport(final BrowserApplication browserApplication) {
    _browserApplication = browserApplication;
  }

  public static void install(final BrowserApplication application) {
    application.addBrowserListener(new OdfsDragnDropSupport(application));
  }

  @Override
  public void onDocumentComplete(final String url) {
    try {
      // Every other URL is ignored, so pages outside the two form help paths get no CSS and no
      // handlers.
      if (url != null && isFormUrl(url)) {

        // The rules target the gomXmlDraggable class that onRegister adds, so they only affect
        // elements that were registered below.
        _browserApplication.injectCSS(".gomXmlDraggable{min-height:22px !important;}"
                + ".object.gomXmlDraggable{text-align:left !important;padding:0;}"
                + ".object.gomXmlDraggable a{display:inline-block;width:100%;text-align:center;padding:3px;}"
                + ".gomXmlDraggable img{position:absolute;z-index:1;margin:-1px 0 0 -1px;padding:0;display:block;}"
                + ".code.gomXmlDraggable{padding:10px;padding-top:17px;}"
                + ".code.gomXmlDraggable img{margin:-18px 0 0 -11px;}"
                + ".gomXmlDraggable:hover{background-color:#EAB9CC;}");

        // The start time is only taken when trace logging is on, and the duration at the end is
        // only computed under the same check.
        long start = -1;
        if (Logging.isTraceEnabled(LOGGER)) {
          start = System.nanoTime();
          Logging.logTrace("document complete - starting gom xml d&d handler binding ... - " + start, LOGGER);
        }

        final BrowserNodeHandlerBuilder<GomXmlDraggable> builder = _browserApplication.createNodeHandlerBuilder();
        builder.setSelectionMode(BrowserNodeHandlerBuilder.SelectionMode.NONE);
        builder.setElementDecorator(new BrowserNodeHandlerBuilder.ElementDecorator<GomXmlDraggable>() {
          @Override
          @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
          public void onRegister(final Element element, final GomXmlDraggable examplePage) {
            try {
              // The marker class is appended rather than replacing the attribute, so "code" stays
              // and the ".code.gomXmlDraggable" rules can match.
              String classname = element.getAttribute("class");
              classname = StringUtil.isEmpty(classname) ? "gomXmlDraggable" : classname + " gomXmlDraggable";
              element.setAttribute("class", classname);

              // The icon is only inserted when a payload is present; it becomes the first child so
              // it is positioned at the top-left by the injected CSS.
              if (examplePage != null) {
                final Element icon = element.getOwnerDocument().createElement("img");
                icon.setAttribute("src", "data:image/png;base64," + Base64.encode(getMarkerIcon(), false));
                icon.setAttribute("draggable", "true");
                element.insertBefore(icon, element.getFirstChild());
              }

              // The draggable attribute is dropped from the element itself, leaving the inserted
              // icon as the element marked draggable.
              element.removeAttribute("draggable");

              final Map<String, String> attributes = new HashMap<String, String>();
              attributes.put("backgroundPosition", "left -1px");
              attributes.put("backgroundRepeat", "repeat-x");
              attributes.put("backgroundImage", "url(data:image/png;base64," + Base64.encode(getMarkerLine(), false) + ')');
              attributes.put("border", "1px solid #CFCFCF");
              ((BrowserNode) element).setStyleAttributes(attributes);
            } catch (DocumentGoneException e) {
              Logging.logTrace("document gone during decorating of gom xml D&D nodes - " + e, LOGGER);
            } catch (RuntimeException e) {
              Logging.logTrace("error during decorating of gom xml D&D nodes - document seems to be gone - " + e, LOGGER);
            }
          }

          @Override
          public void onUnregister(final Element element, final GomXmlDraggable examplePage) {
          }

          @Override
          public void onSelect(final Element element, final GomXmlDraggable examplePage, final boolean state) {
          }
        });

        builder.setDragListener(new BrowserNodeHandlerBuilder.DragListener<GomXmlDraggable>() {
          @Override
          public void onDrag(final List<GomXmlDraggable> nodes, final BrowserNodeHandlerBuilder.DragContext context) {
            // Only the first dragged node is used; additional nodes in the list are ignored.
            if (!nodes.isEmpty()) {
              final GomXmlDraggable gomXmlDraggable = nodes.get(0);
              if (gomXmlDraggable != null) {
                final String gomXml = gomXmlDraggable.getGomXml();
                context.addTransferItem(TransferAgentImpl.get().getStringType(), gomXml);

                // The preview is a 300 by 180 text pane showing the raw example text, painted
                // off-screen into an image that becomes the drag image.
                final JTextPane textPane = new JTextPane();
                textPane.setSize(300, 180);
                textPane.setText(gomXml);

                Graphics2D g2d = null;
                try {
                  final int iconWidth = textPane.getWidth();
                  final int iconHeight = textPane.getHeight();
                  // Width and height are clamped to at least 1 because BufferedImage rejects
                  // non-positive sizes with an IllegalArgumentException.
                  final int w = iconWidth < 1 ? 1 : iconWidth;
                  final int h = iconHeight < 1 ? 1 : iconHeight;
                  final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
                  g2d = image.createGraphics();

                  textPane.paint(g2d);
                  g2d.drawRenderedImage(image, null);
                  context.setDragImage(image);
                } catch (final IllegalArgumentException e) {
                  Logging.logDebug("Error creating the image.", e, LOGGER);
                } finally {
                  // The graphics context is released in every case, including when image creation
                  // fails before it was obtained.
                  if (g2d != null) {
                    g2d.dispose();
                  }
                }
              }
            }
          }
        });

        // Decorator and drag listener must be set before bind, because the handler returned here
        // applies them to each element registered afterwards.
        final BrowserNodeHandler<GomXmlDraggable> nodeHandler = builder.bind();
        final Document currentDocument = _browserApplication.getCurrentDocument();

        GomXmlDraggable firstExampleGomXml = null;
        final NodeList preTags = currentDocument.getElementsByTagName("pre");
        final int foundTagsSize = preTags.getLength();
        for (int i = 0; i < foundTagsSize; i++) {
          final HTMLElement pre = (HTMLElement) preTags.item(i);
          final String className = pre.getClassName();
          // The class name must equal "code" exactly; a pre element with several classes is
          // skipped.
          if ("code".equals(className)) {
            final Node firstChild = pre.getFirstChild();
            if (firstChild != null && firstChild.getNodeType() == Node.TEXT_NODE) {
              final String id = pre.getId();
              final String textContent = firstChild.getTextContent();
              // The trimmed text of the first child must start with "<CMS_" or "<FS_"; the example
              // itself is then taken from all text nodes of the block, not just the first child.
              if ((!StringUtil.isEmpty(textContent) && textContent.trim().startsWith("<CMS_")) || textContent.trim().startsWith("<FS_")) {

                final String example = getExample(pre);
                final GomXmlDraggable draggable = new GomXmlDraggable(example);
                // The first matching block is kept unless a later block has the id "main_example",
                // which replaces it; for blocks A, B with that id, and C, B's example is used.
                if (firstExampleGomXml == null || Objects.equal("main_example", id)) {
                  firstExampleGomXml = new GomXmlDraggable(example);
                }
                nodeHandler.register(pre, draggable);
              }
            }
          }
        }

        // The first or main example is also attached to the parent of the first link whose href
        // contains "#example"; the loop stops after that one link.
        if (firstExampleGomXml != null) {
          final NodeList ahrefs = currentDocument.getElementsByTagName("a");
          final int length = ahrefs.getLength();
          for (int i = 0; i < length; i++) {
            final HTMLElement ahref = (HTMLElement) ahrefs.item(i);
            final String ref = ahref.getAttribute("href");
            if (ref != null && ref.contains("#example")) {
              nodeHandler.register((Element) ahref.getParentNode(), firstExampleGomXml);
              break;
            }
          }
        }

        if (Logging.isTraceEnabled(LOGGER)) {
          final long duration = System.nanoTime() - start;
          Logging.logTrace("gom d&d handler binding finished in " + TimeUnit.NANOSECONDS.toMillis(duration) + " ms", LOGGER);
        }
      }
    } catch (DocumentGoneException e) {
      Logging.logTrace("document gone during registration of gom xml D&D - " + e, LOGGER);
    } catch (RuntimeException e) {
      Logging.logTrace("error during d&d handler binding - document seems to be gone - " + e, LOGGER);
    }
  }

  private boolean isFormUrl(final String url) {
    // Both the German and the English help path are accepted.
    return (url.contains("help/odfs/vorlagenentwick/formulare/") || url.contains("help/odfs/template-develo/forms/"));
  }

  private byte[] getMarkerLine() {
    if (_dragDropMarkerLine == null) {
      // Loaded through the JavaClient class from an absolute classpath path; later calls return
      // the same cached array.
      _dragDropMarkerLine = FileUtilities.inputStreamToByteArray(JavaClient.class.getResourceAsStream("/de/galbevo/firstspirit/plaf/synthetica/lightgray/icons/applications/marker_line.png"));
    }
    return _dragDropMarkerLine;
  }

  private byte[] getMarkerIcon() {
    if (_dragDropMarkerIcon == null) {
      _dragDropMarkerIcon = FileUtilities.inputStreamToByteArray(JavaClient.class.getResourceAsStream("/de/galbevo/firstspirit/plaf/synthetica/lightgray/icons/applications/marker_icon.png"));
    }
    return _dragDropMarkerIcon;
  }

  /**
   * Reformats the block text in two passes; for example "<CMS_A>  <CMS_B>" becomes "<CMS_A>", a
   * line break and "  <CMS_B>", and "x=\"1\"\n   y" becomes "x=\"1\" y".
   */
  static String getExample(final Node pre) {
    final StringBuilder buf = new StringBuilder();
    fillExample(pre, buf);

    final StringBuffer replacedEmptyBrackets = new StringBuffer();
    final Matcher matcher = EMPTY_BRACKET_PATTERN.matcher(buf.toString());
    while (matcher.find()) {
      matcher.appendReplacement(replacedEmptyBrackets, ">\n" + matcher.group(1) + '<');
    }
    matcher.appendTail(replacedEmptyBrackets);

    final StringBuffer result = new StringBuffer();
    final Matcher emptyWhiteSpaces = OBSOLETE_WHITESPACES.matcher(replacedEmptyBrackets.toString());
    while (emptyWhiteSpaces.find()) {
      emptyWhiteSpaces.appendReplacement(result, emptyWhiteSpaces.group(1) + ' ' + emptyWhiteSpaces.group(3));
    }
    emptyWhiteSpaces.appendTail(result);
    return result.toString();
  }

  /**
   * Depth-first walk that appends text nodes in document order and descends into elements;
   * comments and other node types contribute nothing.
   */
  private static void fillExample(final Node pre, final StringBuilder buf) {
    final NodeList childNodes = pre.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      final Node item = childNodes.item(i);
      if (item != null) {
        switch (item.getNodeType()) {
          case Node.ELEMENT_NODE: {
            fillExample(item, buf);
            break;
          }
          case Node.TEXT_NODE: {
            buf.append(item.getTextContent());
            break;
          }
        }
      }
    }
  }

  /**
   * Immutable payload attached to each registered element and read back by the drag listener.
   */
  private static class GomXmlDraggable {
    private final String _gomXml;

    private GomXmlDraggable(final String gomXml) {
      _gomXml = gomXml;
    }

    public String getGomXml() {
      return _gomXml;
    }
  }
}
