/*
 * Downloads a log over HTTP on a background thread and shows it, line by line, in one shared
 * read-only editor window. Fatal, error and warning lines are coloured, and trace lines carrying
 * an element id or a row and column become clickable links. The public showLog adds a maxLines
 * segment to the URL and may show a progress dialog. Once loadText hands the text to the Swing
 * thread, showLog either opens or updates the window, or only tells the user no problems were
 * found. setText rebuilds an XML document of tagged lines and fills _positions, which LinkEditor
 * reads on a click to reload or open the referenced template.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Proxy;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.templatestore.TextFocus;

import jalnevia.EditorPane;
import jalnevia.Module;
import jalnevia.SearchableEditorPane;
import jalnevia.editor.Editor;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.ElementEditor;
import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.ViewKit;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.http.client.fluent.Request;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A very simple text viewer component with a method to load files from a url.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class PreviewLogComponent
    extends JScrollPane
    implements Module, StyleFactory {

  /**
   * Sent to the server as the maxLines value and used as the split limit in setText, so at most
   * 10001 pieces are produced and the last holds any remaining text unsplit.
   */
  private final static int MAX_LINE_COUNT = 10000;
  /**
   * Name under which this component registers itself as style factory, both in the constructor and
   * in initializeStyles.
   */
  private static final String STYLE_NAME = "a";
  /**
   * Registered for LinkEditor in initializeEditor; initializeStyle assigns the same literal to
   * styles without an editor.
   */
  private final static String EDITOR_NAME = "a";

  /**
   * The single shared window and its component; both are set back to null when the frame's
   * setVisible(false) runs, so the next showLog builds a new window.
   */
  private static JFrame _frame;
  private static PreviewLogComponent _plc;
  /**
   * Built on the first download and reused afterwards; its auto-auth and cookie jar are set up
   * from the first URL loaded.
   */
  private static HttpRequester _httpRequester;
  private final GuiHost _host;
  private final EditorPane _editorPane;
  private SearchableEditorPane _searchable;
  /**
   * Link element of the current document mapped to where a click leads; cleared and refilled by
   * each setText.
   */
  private final Map<Element, Target> _positions;
  /**
   * May be null; LinkEditor then falls back to the project's first template set.
   */
  private TemplateSet _templateSet;
  /**
   * Last URL shown; F5 and the reload link load it again.
   */
  private String _url;
  /**
   * Marker text: setText compares against it to show a localized progress line instead of log
   * content.
   */
  private static final String LOADING = "loading...";
  /**
   * Only set, to true, in the constructor; when one is false, setText drops lines of that level
   * and the trace lines after them.
   */
  private boolean _showWarning;
  private boolean _showInfo;
  private boolean _showDebug;

  private static final String MAX_LINES_ATTRIBUTE = "maxLines";

  /**
   * Load the string representation of an url and show this as a log.
   *
   * @param host             the gui host.
   * @param url              the url which points to a log.
   * @param title            the window title to show.
   * @param templateSet      the template set to relate.
   * @param silent           should we show a progress bar
   * @param displayLogMode   indicates if the log shall be displayed or not
   */
  public static void showLog(final GuiHost host, String url, final String title, final TemplateSet templateSet, final boolean silent, final Previewable.DisplayLogMode displayLogMode) {
    // A plain substring test; the recursive call then contains the name and goes on, so it
    // recurses at most once.
    if (!url.contains(MAX_LINES_ATTRIBUTE)) {
      showLog(host, url + '/' + MAX_LINES_ATTRIBUTE + '=' + Integer.toString(MAX_LINE_COUNT), title, templateSet, silent, displayLogMode);
      return;
    }

    // The dialog exists exactly when silent is false, which the callback relies on before closing
    // it.
    final IndeterminateProgressBarDialog progressBar;
    if (silent) {
      progressBar = null;
    } else {
      host.setStatus(GuiHost.STATUS_WAITING);
      progressBar = new IndeterminateProgressBarDialog(host.getMasterFrame(), title, true, 300);
      progressBar.setText(host.getResourceBundle().getString("de.galbevo.firstspirit.client_CalculatingPreviewErrors"));
      progressBar.setVisible(true);
    }
    // Runs on the Swing thread, since loadText delivers through invokeLater.
    final Callback callback = new Callback() {
      @Override
      public void call(final String log) {
        if (!silent) {
          progressBar.setVisible(false);
          progressBar.dispose();
          host.setStatus(GuiHost.STATUS_DEFAULT);
        }
        // Null means the download failed; loadText has already shown an error dialog.
        if (log == null) {
          return;
        }

        // contains any problems?
        final boolean hasWarnings = log != null && log.contains("WARN ");
        final boolean hasErrors = log != null && (log.contains("ERROR") || log.contains("FATAL "));

        // show the preview?
        if (!(hasErrors) && (!hasWarnings || displayLogMode != Previewable.DisplayLogMode.ALL)) {
          if (silent) {
            return;
          }
          final int option = CMSDialog.showQuestionDialog(host.getMasterFrame(),
              host.getResourceBundle().getString("de.galbevo.firstspirit.client_InformationMsg"),
              host.getResourceBundle().getString("de.galbevo.firstspirit.client_NoPreviewErrorsMsg"),
              host.getResourceBundle().getString("fs-resource.fs.client.guit.tree.pagestore.PreviewLogComponent_showLog"),
              host.getResourceBundle().getString("global_OK"));
          if (CMSDialog.OK == option) {
            return;
          }
        }
        showLog(host, title, templateSet, log, url);
      }
    };
    // Returns at once; everything above runs later in the callback.
    loadText(host, url, callback);
  }

  /*
   * load text asynchronously from given url and call callback later on in the gui thread (after success or exception!)
   */
  private static void loadText(final GuiHost host, final String url, final Callback callback) {
    /*
     *  inner class for running in background
     */
    final Runnable loader = new Runnable() {
      @Override
      public void run() {
      /*
         * first download the contents
         */
        HttpResponse response = null;
        try {
          if (Logging.isDebugEnabled(PreviewLogComponent.class)) {
            Logging.logDebug("preview: " + url, PreviewLogComponent.class);
          }
          // Created lazily here, on the background thread, and kept in the static field for all
          // later loads.
          if (_httpRequester == null) {
            final HttpRequester.Builder builder = HttpRequester.Builder.pooling(20);
            builder.setRedirectsEnabled(true);
            builder.setCircularRedirectsAllowed(true);
            builder.addAutoAuth(url);
            builder.setCookieSpec("easy");
            builder.setCookieStore(new HttpClientCookieJar(url));
            // With a proxy configured, requests go through it and get auto-auth for the proxy host
            // and port as well.
            final Proxy proxy = ConnectionManager.getProxy();
            if (proxy != null) {
              builder.setProxy(proxy.getHost(), proxy.getPort());
              builder.addAutoAuth(proxy.getHost(), proxy.getPort(), null);
            }
            _httpRequester = builder.build();
          }
          final Request get = Request.Get(url);
          response = _httpRequester.execute(get);
          // The body is decoded as UTF-8 here, off the Swing thread, and only the finished string
          // is passed on.
          final String log = response.contentToString("UTF-8");
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              callback.call(log);
            }
          });
        } catch (final IOException e) {
          // TODO use better error handling and i18n
          CMSDialog.showErrorDialog(host.getMasterFrame(), (url + ": " + e.toString()), e);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              callback.call(null);
            }
          });
          return;
        } finally {
          // Closes the response in every path; it is still null if execute threw.
          IoUtil.safeClose(response);
        }
      }
    };
    // Hands the loader to GuiUtil.execute so the download does not run in the caller.
    GuiUtil.execute(loader);
  }

  /*
   * open new log view
   */
  private static void showLog(final GuiHost host,
                              final String title,
                              final TemplateSet templateSet,
                              final String log,
                              String url) {
    // Keeps the stored URL in the same form as the public showLog uses, so setUrl's equality check
    // and F5 see one form.
    if (!url.contains(MAX_LINES_ATTRIBUTE)) {
      url = url + "/" + MAX_LINES_ATTRIBUTE + "=" + Integer.toString(MAX_LINE_COUNT);
    }
    final boolean requestFocus;
    if (_frame == null) {
      // create or show view
      _frame = new JFrame(title) {
        @Override
        public void setVisible(final boolean b) {
          super.setVisible(b);
          if (!b) {
            _frame = null; // force re-create
            _plc = null;
            this.dispose();
          }
        }
      };
      if (host != null) {
        _frame.setIconImage(host.getMasterFrame().getIconImage());
      }
      _frame.setSize(650, 400);
      _frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      // A new component is built only with a new frame; later calls reuse it through _plc.
      _plc = new PreviewLogComponent(host, templateSet);
      _plc._url = url;
      _plc.setText(log);
      _frame.getContentPane().add(_plc);
      GuiUtil.centerWindowOnScreen(_frame);
      requestFocus = true;
      _frame.setVisible(true);
    } else {
      // update view
      _frame.setTitle(title);
      _plc.setText(log);
      _plc._templateSet = templateSet;
      _plc._url = url;

      // A window that is already visible just gets the new text; focus is requested only when it
      // was hidden or newly created.
      requestFocus = !_frame.isVisible();
      _frame.setVisible(true);
    }
    if (requestFocus) {
      // Deferred to a later event so it runs after setVisible has been processed.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _frame.requestFocus();
        }
      });
    }
  }

  private PreviewLogComponent(final GuiHost host, final TemplateSet templateSet) {
    this._host = host;
    this._templateSet = templateSet;
    this._showWarning = true;
    this._showInfo = true;
    this._showDebug = true;
    this.setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_ALWAYS);
    this.setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
    this.getHorizontalScrollBar().setUnitIncrement(15);
    this.getVerticalScrollBar().setUnitIncrement(15);
    // Root r is monospaced 12pt; p is plain; fatal is white on red; error red; warn orange; a
    // underlined blue. Each tag matches one passed to appendLine.
    StyleSheet styles = new StyleSheet(
        XmlUtilities.nparse(
            "" +
                "<r>" +
                "<style cdata='1' tag='r' view='block'>" +
                "<attr name='font' value='Monospaced'/>" +
                "<attr name='font-size' value='12'/>" +
                "<attr name='border-spacing' value='-3'/>" +
                "</style>" +
                "<style cdata='1' tag='p' view='flow'></style>" +
                "<style cdata='1' tag='fatal' view='flow'>" +
                "<attr name='color' value='#FFFFFF'/>" +
                "<attr name='background-color' value='#FF0033'/>" +
                "</style>" +
                "<style cdata='1' tag='error' view='flow'>" +
                "<attr name='color' value='#FF0033'/>" +
                "</style>" +
                "<style cdata='1' tag='warn' view='flow'>" +
                "<attr name='color' value='#FF9900'/>" +
                "</style>" +
                "<style cdata='1' tag='a' view='a'>" +
                "<attr name='font-style' value='underline'/>" +
                "<attr name='color' value='#3300FF'/>" +
                "<attr name='border-spacing' value='-3'/>" +
                "</style>" +
                "</r>"));
    // Registers this component as style factory and module so the editor library can call
    // createStyle, initializeStyle, initializeEditor and initializeStyles.
    styles.registerStyleFactory(STYLE_NAME, this);
    styles.addModule(this);
    // copy puts only the selected text, as a plain string, on the system clipboard, and does
    // nothing without an active selection.
    _editorPane = new EditorPane(XmlUtilities.nparse("<r/>"), styles) {
      @Override
      public void copy() {
        final Editor ed = getEditor();
        final Selection sel = ed.getSelection();
        if (sel.isActive()) {
          final Clipboard clip = getToolkit().getSystemClipboard();
          final StringSelection contents = new StringSelection(ed.getSelectionString(sel));
          clip.setContents(contents, contents);
        }
      }
    };
    _editorPane.setStyleSheet(styles);
    final Style baseStyle = _editorPane.getEditor().getBaseStyle();
    // Base margins zeroed; LogStyle sets its own margins for the styles it creates.
    baseStyle.m_marginBottom = 0;
    baseStyle.m_marginTop = 0;
    // Not editable, but the caret stays on so text can be selected, copied and searched.
    _editorPane.setEditable(false);
    _editorPane.enableCaret();

    // Ctrl+F, F3 and Shift+F3 all go through getFindReplace, which shares one searchable wrapper.
    _editorPane.registerKeyboardAction(new AbstractAction("find") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        getFindReplace().showFindDialog(false);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), WHEN_FOCUSED);

    _editorPane.registerKeyboardAction(new AbstractAction("find next") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        getFindReplace().findNext();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), WHEN_FOCUSED);

    _editorPane.registerKeyboardAction(new AbstractAction("find next") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        getFindReplace().findPrevious();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

    _positions = new HashMap<Element, Target>();
    getViewport().add(_editorPane);
    // Registered on the scroll pane for the whole window, so F5 reloads the current URL wherever
    // focus is.
    registerKeyboardAction(new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        setUrl(_url);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * The searchable wrapper is made on first use and reused for later find calls.
   */
  private FindReplace getFindReplace() {
    if (_searchable == null) {
      _searchable = new SearchableEditorPane(_editorPane);
    }
    return FindReplace.getInstance(_searchable, _host.getResourceBundle());
  }

  /**
   * Load and show the string representation of an url.
   *
   * @param url the url which points to a log.
   */
  public void setUrl(final String url) {
    final Point location;
    // Reloading the same URL keeps the scroll position for restoring afterwards; a different URL
    // leaves it as the new document places it.
    if (url.equals(this._url)) {
      // Editor pane's parent is the viewport and its parent this scroll pane.
      location = ((JScrollPane) _editorPane.getParent().getParent()).getViewport().getViewRect().getLocation();
    } else {
      location = null;
    }
    this._url = url;
    // Shows the progress line and a wait cursor until the callback arrives.
    setText(LOADING);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    loadText(_host, url, new Callback() {
      @Override
      public void call(final String value) {
        // On a failed download value is null, setText returns early and the progress line stays,
        // but the cursor is still reset.
        setText(value);
        setCursor(Cursor.getDefaultCursor());
        if (location != null) {
          // Scrolls in a later event, after setText has replaced the document.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              ((JScrollPane) _editorPane.getParent().getParent()).getViewport().setViewPosition(location);
            }
          });
        }
      }
    });
  }

  public void setText(String log) {
    // Null leaves the current content and links as they are.
    if (log == null) {
      return;
    }
    // Old link elements belong to the replaced document and would never match again.
    this._positions.clear();

    final Document doc = XmlUtilities.createDocument();
    doc.appendChild(doc.createElement("r"));

    // For the marker text, log becomes "", which splits into one empty line that falls to the last
    // branch and, with _showDebug, adds one empty p.
    if (LOADING.equals(log)) {
      appendLine(doc, "p", _host.getResourceBundle().getString("de.galbevo.firstspirit.client_CalculatingPreviewErrors"));
      log = "";
    } else {
      // First line is a reload link; id -1 tells LinkEditor to reload instead of opening an
      // element.
      _positions.put(appendLine(doc, "a", "reload"), new Target(-1, 0, 0, 0));
    }
    final String[] lines = log.split("\n", MAX_LINE_COUNT + 1);

    {
      // State between lines: lastTarget is the element of the previous trace link, lastLine a
      // trace line waiting to be joined with the next, lastLineWasHidden whether the last log line
      // was filtered out.
      Target lastTarget = null;
      String lastLine = null;
      boolean lastLineWasHidden = false;
      for (final String line : lines) {

        boolean lineIsHidden = false; // to be set by one of the following switch statements

        // Cleared each time and restored only in the trace branch, so a target carries over only
        // to directly following trace lines.
        final Target tmpLastTarget = lastTarget;
        lastTarget = null;
        // An ERROR line at line start is handled before any trace handling.
        if (line.startsWith("ERROR")) {
          appendLine(doc, "error", line);
        } else if (lastLine != null || line.startsWith("\tinside of: ")) {
          // Skips without updating lastLineWasHidden, so every trace line after a hidden line is
          // dropped until a non-trace line comes.
          if (lastLineWasHidden) {
            continue; // if this was trace info after a hidden line, ignore the following lines until valid line marker ("inside of") is found
          }
          final String traceLine = lastLine != null ? (lastLine + line) : line;
          lastLine = null;
          lastTarget = tmpLastTarget;
          // Drops the 12-character tab and "inside of: " prefix; a joined line starts with that
          // prefix too.
          String s = traceLine.substring(12);
          // An element reference looks like "(id=4711)".
          final int idStartIndex = s.indexOf("(id=");
          // try to parse id
          if (idStartIndex == -1) {
            // try to parse method and line number
            if (tmpLastTarget == null) {
              appendLine(doc, "p", "     " + traceLine);
            } else {
              final long id = tmpLastTarget._id;
              try {
                // Expects "... at R, C"; for s "foo at 5, 7" the code gets row 4, column 6
                // (zero-based) and length 1, from the index of " at " minus 2.
                final int indexDelim = s.lastIndexOf(',');
                final int index = s.lastIndexOf(" at ");
                if (index != -1 && indexDelim != -1) {
                  final int row = Integer.parseInt(s.substring(index + 4, indexDelim)) - 1;
                  final int col = Integer.parseInt(s.substring(indexDelim + 2)) - 1;
                  final Element link = appendLine(doc, "a", traceLine);
                  // Uses the id of the preceding element and keeps the target, so further location
                  // lines link to the same element.
                  final Target target = new Target(id, row, col, index - 2);
                  lastTarget = target;
                  _positions.put(link, target);
                } else {
                  // Without " at " or a comma, the text plus a literal backslash and n waits and
                  // is joined with the next line.
                  lastLine = traceLine + "\\n";
                }
              } catch (final RuntimeException e) {
                appendLine(doc, "p", "     " + traceLine);
              }
            }
          } else {
            try {
              // The id is the text between "(id=" and the next ")", e.g. 4711.
              s = s.substring(idStartIndex + 4);
              final int idEndIndex = s.indexOf(')');
              final Target target = new Target(Long.parseLong(s.substring(0, idEndIndex)), 0, 0, 0);
              final Element link = appendLine(doc, "a", traceLine);
              _positions.put(link, target);
              lastTarget = target;
            } catch (final NumberFormatException e) {
              // A non-numeric id is only logged; the line is not shown.
              Logging.logError("cannot parse line (" + e.toString() + "):" + traceLine, PreviewLogComponent.class);
            }
          }
        } else if (line.startsWith("FATAL") || (line.length() > 29 && "FATAL".equals(line.substring(24, 29)))) {
          appendLine(doc, "fatal", line);
        } else if (line.startsWith("ERROR") || (line.length() > 29 && "ERROR".equals(line.substring(24, 29)))) {
          appendLine(doc, "error", line);
        } else if (line.startsWith("WARN") || (line.length() > 29 && "WARN".equals(line.substring(24, 28)))) {
          if (_showWarning) {
            appendLine(doc, "warn", line);
          } else {
            lineIsHidden = true;
          }
        } else if (line.startsWith("INFO") || (line.length() > 29 && "INFO".equals(line.substring(24, 28)))) {
          if (_showInfo) {
            appendLine(doc, "p", line);
          } else {
            lineIsHidden = true;
          }
        } else if (line.startsWith("DEBUG") || (line.length() > 29 && "DEBUG".equals(line.substring(24, 29)))) {
          if (_showDebug) {
            appendLine(doc, "p", line);
          } else {
            lineIsHidden = true;
          }
        } else {
          if (_showDebug) {
            appendLine(doc, "p", line);
          }
        }

        // Only filtered level lines set this; it decides whether the next trace lines are skipped.
        lastLineWasHidden = lineIsHidden; // set this variable to allow ignoring the following trace elements
      }
    }

    // Replaces the displayed content with the new document in one step.
    _editorPane.setDocument(doc);
  }

  @Override
  public Style createStyle(final ViewKit v, final Style pstyle, final StyleDesc sdesc) {
    // Every style this factory creates is a LogStyle.
    return new LogStyle(pstyle, v, sdesc);
  }

  @Override
  public void initializeStyle(final StyleDesc d) {
    // assign editor
    if (d.getAttr("editor") == null) {
      // Styles without an editor attribute get "a", the LinkEditor name.
      d.addAttr("editor", "a");
    }
  }

  @Override
  public void initializeEditor(final EditorEngine e) {
    // Links clicks in each editor engine to LinkEditor and so to _positions.
    e.registerEditor(EDITOR_NAME, new LinkEditor(e));
  }

  @Override
  public void initializeStyles(final StyleSheet s) {
    s.registerStyleFactory(STYLE_NAME, this);
  }

  /**
   * Each line becomes one child of root r; the element is returned so callers can key _positions
   * on it.
   */
  private Element appendLine(final Document doc, final String tag, final String line) {
    final Element element = doc.createElement(tag);
    doc.getDocumentElement().appendChild(element);
    element.appendChild(doc.createTextNode(line));
    return element;
  }

  /**
   * Indents lines by 40 and spaces them 3 above and below, laid out as flow views.
   */
  private static class LogStyle extends Style {
    private LogStyle(final Style parent, final ViewKit viewKit, final StyleDesc sdesc) {
      super(parent, viewKit, sdesc);
      this.m_marginLeft = 40;
      this.m_marginBottom = 3;
      this.m_marginTop = 3;
    }

    @Override
    public jalnevia.view.View createView(final ContainerView pv, final Element e) {
      return new FlowView(pv, e, this);
    }
  }

  /**
   * An inner class so clicks can read the enclosing component's _positions, _host and
   * _templateSet.
   */
  public final class LinkEditor extends ElementEditor {
    public LinkEditor(final EditorEngine e) {
      super(e);
    }

    @Override
    public boolean handleMouseAction(
        final Position pos,
        final Element e,
        final int x, final int y,
        final int clickCount,
        final int modifiers) {
      // Clicks at offset 0 or outside the element are not handled and are passed on.
      if (pos.getOffset() == 0 || pos.isOutside()) {
        return false;
      }
      // Only elements in _positions are links; returning true marks the click as handled.
      final Target target = _positions.get(pos.getElement());
      if (target == null) {
        return false;
      }
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // id -1 reloads through _plc, the component of the shared window; other ids are looked
          // up in the template store.
          if (target._id == -1) {
            _plc.setUrl(_url);
          } else {
            final IDProvider storeElement = _host.getTemplateStoreRoot().getStoreElement(target._id);
            final GuiStoreElement guiStoreElement = storeElement == null ? null : _host.getGuiStoreElement(storeElement);
            // Unknown ids or elements with no GUI counterpart do nothing.
            if (guiStoreElement != null) {
              _host.getMasterFrame().requestFocus();
              final SpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(_host);
              final UIViewAgent uiViewAgent = specialistsBroker.requireSpecialist(UIViewAgent.TYPE);
              final View.Identifier identifier = uiViewAgent.getIdentifier(getTemplateSet());
              // Opens the element in the template set's view with the text selection at the
              // target's zero-based line and column and its length.
              final ViewFocus focus = uiViewAgent.createFocus(identifier, TextFocus.create(target._line, target._column).selectionLength(target._len));
              ClientUtil.show(guiStoreElement).focusOn(focus).execute();
            }
          }
        }
      });
      return true;
    }

    private TemplateSet getTemplateSet() {
      // Falls back to the project's first template set when none was given.
      return _templateSet != null ? _templateSet : _host.getProject().getTemplateSets().get(0);
    }
  }

  /**
   * Where a link leads: _id -1 means reload; line and column are zero-based, _len the selection
   * length.
   */
  private static final class Target {
    final long _id;
    final int _line;
    final int _column;
    final int _len;

    private Target(final long id, final int line, final int column, final int len) {
      this._id = id;
      this._line = line;
      this._column = column;
      this._len = len;
    }

    @Override
    public String toString() {
      // Reports id, line and column; _len is not included.
      return super.toString() + "{id=" + _id + ",line=" + _line + ",column=" + _column + "}";
    }
  }

  /**
   * Gets the downloaded text, or null when loading failed; loadText calls it on the Swing thread.
   */
  private interface Callback {
    void call(final String log);
  }
}
