/*
 * Shows a schedule log in a read-only, monospaced, searchable dialog. Every public constructor
 * passes to the private one, which stores the stream and the optional execution context and then
 * calls initGui. initGui builds the style sheet and the editor and reads the whole stream once
 * through updateText. It then lays out the window and finally shows it. updateText turns each line
 * into an element whose tag picks its style; lines tagged stack get an indented LogStyle from this
 * class, which acts as the StyleFactory. When an execution context is given, two buttons can open
 * a monitoring page or save the log to a local file.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.admin.gui.FileDownload;
import de.galbevo.firstspirit.client.CMSExplorerURLHandler;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import jalnevia.EditorPane;
import jalnevia.SearchableEditorPane;
import jalnevia.editor.Editor;
import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.Selection;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogFileDialog extends SelfDisposingDialog implements StyleFactory {
  /**
   * Log content, read to the end and closed by updateText during construction.
   */
  private InputStream _inputStream;
  private EditorPane _editorPane;
  private SearchableEditorPane _searchable;
  /**
   * Maximum number of lines rendered; once 20000 lines are in, reading stops and a truncation
   * notice replaces the rest.
   */
  private static final int PAGING_SIZE = 20000;
  /**
   * Execution context; when it is null, as with the stream-only constructor, no button panel is
   * built and the remaining context fields are not read.
   */
  private ScheduleEntryControl _entryControl;
  /**
   * Null means the log of the whole execution, otherwise that of one task; this choice drives the
   * monitoring URL, the suggested file name and the download source.
   */
  private TaskResult _taskResult;
  private Connection _connection;
  private ServerManager _serverManager;

  /**
   * Plain viewer: all context is null, so only the text pane is shown.
   */
  public LogFileDialog(final Dialog parent, InputStream inputStream) {
    this(parent, inputStream, null, null, null, null);
  }

  public LogFileDialog(final Dialog parent, ScheduleEntryControl scheduleEntryControl, final Connection connection, ServerManager serverManager) throws FileNotFoundException {
    // Shows the log of the whole execution, taken from the control's state.
    this(parent, scheduleEntryControl.getState().getLogfile(), scheduleEntryControl, null, connection, serverManager);
  }

  public LogFileDialog(final Dialog parent, ScheduleEntryControl scheduleEntryControl, TaskResult taskResult, final Connection connection, ServerManager serverManager) throws FileNotFoundException {
    // Shows the log of a single task of the execution.
    this(parent, taskResult.getLogfile(), scheduleEntryControl, taskResult, connection, serverManager);
  }
  
  /**
   * The fields must be assigned before initGui, because it reads them while it builds the text and
   * the buttons.
   */
  private LogFileDialog(final Dialog parent, InputStream inputStream, ScheduleEntryControl scheduleEntryControl, TaskResult taskResult, final Connection connection, ServerManager serverManager) {
    super(parent, true);
    _inputStream = inputStream;
    _entryControl = scheduleEntryControl;
    _taskResult = taskResult;
    _connection = connection;
    _serverManager = serverManager;
    initGui();
  }

  //region initGUI
  private void initGui() {
    this.setTitle(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleEntryDetailDialog.LogFileDialog_Title"));
    
    this.setSize(600, 400);
    // Style sheet keyed by element tag: updateText emits r as the root and one of p, fatal, error,
    // warn or stack per line, so every tag used there needs an entry here.
    StyleSheet styles = new StyleSheet(XmlUtilities.nparse(
            "<r>" +
            "<style cdata='1' tag='r' view='block'>" +
            "<attr name='font' value='Monospaced'/>" +
            "<attr name='font-size' value='12'/>" +
            "<attr name='border-spacing' value='-3'/>" + 
            "</style>" +
            "<style cdata='1' tag='p' view='flow'>" +
            "</style>" +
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
            "<style cdata='1' tag='stack' view='stack'>" +
            "</style>" +
            "</r>"
    ));
    // Sends the stack view to createStyle below, so stack lines get LogStyle's margins.
    styles.registerStyleFactory("stack", this);
    // Starts with an empty root; updateText later replaces it with the real document.
    _editorPane = new EditorPane(XmlUtilities.nparse("<r/>"), styles) {
      @Override
      public void copy() {
          Editor ed = getEditor();
          Selection sel = ed.getSelection();
          // Copies only the selected text as a plain string, and does nothing when there is no
          // active selection.
          if (sel.isActive()) {
              Clipboard clip = getToolkit().getSystemClipboard();
              StringSelection contents = new StringSelection(ed.getSelectionString(sel));
              clip.setContents(contents, contents);
          }
      }
    };
    // The keymap support passes the default shortcut through the user's active keymap and holds
    // client actions registered by id.
    final KeymapSupport keymapSupport = KeymapSupporter.support(_editorPane);
    final Keymap activeKeymap = keymapSupport.getActiveKeymap();

    _editorPane.setEditable(false);
    _editorPane.enableCaret();

    // Ctrl+F, converted through the active keymap, opens the find dialog, and only while the pane
    // has focus.
    _editorPane.registerKeyboardAction(
        new AbstractAction("find") {
          private static final long serialVersionUID = 2191671709945651557L;
          public void actionPerformed(ActionEvent e) {
            getFindReplace().showFindDialog(false);
          }
        },
        activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK)),
        JComponent.WHEN_FOCUSED
        );

    final Action findNext = new AbstractAction("find next") {
      private static final long serialVersionUID = -256351465478867816L;

      public void actionPerformed(ActionEvent e) {
        getFindReplace().findNext();
      }
    };
    // Registered by id rather than by a fixed keystroke, so the keymap decides the shortcut.
    keymapSupport.registerClientAction("de.galbevo.firstspirit.admin.gui.schedule.LogFileViewer_findNext", findNext);

    Action findPrevious = new AbstractAction("find next") {
      private static final long serialVersionUID = -6579029244948620082L;

      public void actionPerformed(ActionEvent e) {
        getFindReplace().findPrevious();
      }
    };
    keymapSupport.registerClientAction("de.galbevo.firstspirit.admin.gui.schedule.LogFileViewer_findPrevious", findPrevious);

    // A read failure is logged and the dialog still opens, showing the empty initial document,
    // because updateText sets the document only at its end.
    try {
      updateText();
    } catch (IOException e) {
      Logging.logError("unable to read logfile - " + e, e, ScheduleEntryDetailDialog.class);
    }

    JScrollPane scrollPane = new JScrollPane(_editorPane);
    scrollPane.setOpaque(false);
    scrollPane.setPreferredSize(new Dimension(600, 400));

    scrollPane.getVerticalScrollBar().setUnitIncrement(15);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    // Both button handlers dereference _entryControl and _connection, so the buttons exist only
    // with an execution context.
    if (_entryControl != null) {
      final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      btnPanel.setOpaque(false);

      final JButton open = new FsButton(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.LogFileDialog_ViewLogInServerMonitor"));
      open.setOpaque(false);
      open.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The URL handler comes from the user bindings first, then from the filetype bindings;
          // if neither has one, or display returns false, the URL is shown again with an empty
          // handler.
          String url = createMonitoringUrl(_serverManager, _connection, _entryControl, _taskResult);
          String urlHandler = _connection.getUser().getUserBindings().get("url");
          if (urlHandler == null) {
            urlHandler = _connection.getUser().getFiletypeBindings().get("url");
          }

          if ((urlHandler == null) || !CMSExplorerURLHandler.display(url, urlHandler, null, null)) {
            CMSExplorerURLHandler.display(url, "", null, null);
          }
        }
      });
      btnPanel.add(open);

      final FsButton download = new FsButton(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.LogFileDialog_DownloadLogFile"));
      download.setOpaque(false);
      download.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final JFileChooser chooser = CMSFileChooser.create();
          // Here the connection must be a ServerConnection, or the cast fails.
          ServerConnection serverConnection = (ServerConnection) _connection;
          ScheduleManager scheduleManager = serverConnection.getManager(ScheduleManager.class);
          ScheduleEntry scheduleEntry = _entryControl.getScheduleEntry();
          String logFilePath;
          if (_taskResult != null) {
            // A task log is addressed by the position of the task result in the state's result
            // list.
            logFilePath = scheduleManager.getLogfilePath(scheduleEntry.getId(), _entryControl.getId(), _entryControl.getState().getTaskResults().indexOf(_taskResult));
          } else {
            logFilePath = scheduleManager.getLogfilePath(scheduleEntry.getId(), _entryControl.getId());
          }
          // Proposes only the part after the last separator; with no separator lastIndexOf gives
          // -1 and the whole path is used, e.g. a path ending in logs/run.log proposes run.log.
          String logFileName = logFilePath.substring(logFilePath.lastIndexOf(File.separatorChar) + 1);
          chooser.setSelectedFile(new File(logFileName));

          final int result = chooser.showSaveDialog(LogFileDialog.this);
          if (result == JFileChooser.APPROVE_OPTION) {
            final File selectedFile = chooser.getSelectedFile();
            FileOutputStream fileOutputStream;
            try {
              // false makes it overwrite an existing file rather than append.
              fileOutputStream = new FileOutputStream(selectedFile, false);
              final FileDownload download;
              if (_taskResult != null) {
                download = new FileDownload(LogFileDialog.this, _taskResult.getLogfile(), _taskResult.getLogfileSize(), fileOutputStream, selectedFile.getName()) {
                  @Override
                  protected void onFinish() {
                  }

                  @Override
                  protected void onAbort() {
                    // An aborted download removes the partly written file.
                    selectedFile.delete();
                  }
                };
              } else {
                download = new FileDownload(LogFileDialog.this, _entryControl.getState().getLogfile(), _entryControl.getState().getLogfileSize(), fileOutputStream, selectedFile.getName()) {
                  @Override
                  protected void onFinish() {
                  }

                  @Override
                  protected void onAbort() {
                    selectedFile.delete();
                  }
                };
              }
              download.start();
            } catch (final FileNotFoundException fe) {
              Logging.logError("log file not found", fe, LogFileDialog.class);
              CMSDialog.showErrorDialog(LogFileDialog.this, fe.getMessage(), fe);
            }
          }
        }
      });
      btnPanel.add(download);

      getContentPane().add(btnPanel, BorderLayout.SOUTH);
    }

    // Sizes the dialog to its contents, centres it on its owner and shows it as the last step of
    // construction.
    pack();
    GuiUtil.centerComponentOnScreenFromParentComponent(this, this.getOwner());

    setVisible(true);
  }

  private FindReplace getFindReplace() {
    // The searchable wrapper is created on the first search and reused; the FindReplace helper for
    // it is fetched on each call.
    if (_searchable == null) {
      _searchable = new SearchableEditorPane(_editorPane);
    }

    return FindReplace.getInstance(_searchable, CMSResourceBundle.getResourceBundle());
  }

  /**
   * Builds the URL from the server base URL, the web monitor path property and a page name ending
   * in the UI language. The query carries the project id (0 without a project), the execution id,
   * start and finish times in milliseconds, the task name for a task log, the INFO level and a
   * ticket when connected. Example: with a German UI the page is Historie_2.de.jsp.
   */
  private static String createMonitoringUrl(ServerManager serverManager, Connection connection, ScheduleEntryControl scheduleEntryControl, TaskResult taskResult) {
    final Project project = scheduleEntryControl.getScheduleEntry().getProject();

    StringBuffer urlBuffer = new StringBuffer();
    urlBuffer.append(AccessImplUtil.getTrimmedBaseUrl(serverManager));
    urlBuffer.append(serverManager.getProperty("WEBAPP_WEBMON_URL"));
    urlBuffer.append("/Monitoring/logs/byRelease/Historie_2/Historie_2.");
    // Lowercases with a fixed locale so that the page name does not depend on the case rules of
    // the default locale.
    urlBuffer.append(CMSResourceBundle.getResourceBundle().getLocale().getLanguage().toLowerCase(Locale.ENGLISH));
    urlBuffer.append(".jsp");
    urlBuffer.append("?pid=");
    urlBuffer.append(project != null ? project.getId() : 0);
    urlBuffer.append("&sid=");
    urlBuffer.append(scheduleEntryControl.getId());
    urlBuffer.append("&sstart=");
    urlBuffer.append(scheduleEntryControl.getStartTime().getTime());
    urlBuffer.append("&sfinish=");
    urlBuffer.append(scheduleEntryControl.getFinishTime().getTime());
    if (taskResult != null) {
      urlBuffer.append("&tname=");
      urlBuffer.append(taskResult.getTask().getName());
    }
    urlBuffer.append("&logLevel=");
    urlBuffer.append(LogLevel.INFO);
    if (connection != null) {
      urlBuffer.append("&login.ticket=");
      urlBuffer.append(connection.createTicket(true));
    }

    return urlBuffer.toString();
  }

  /**
   * Reads the stream as UTF-8 line by line into a fresh document, which replaces the pane's
   * document in a single step.
   */
  private void updateText() throws IOException {
    Document doc = XmlUtilities.createDocument();
    doc.appendChild(doc.createElement("r"));
  
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(_inputStream, "UTF-8"), 256);
    String line;
    int lineCount = 0;
    while ((line = reader.readLine()) != null) {

      // Checked before the current line is handled, so exactly PAGING_SIZE lines are shown and the
      // notice appears only when at least one more line exists.
      if (lineCount >= PAGING_SIZE) {
        appendLine(doc, "p", "");
        appendLine(doc, "p", "log file truncated...");
        break;
      }
      
      // The first matching test wins. Level prefixes count only on lines longer than 30
      // characters, so a bare WARN falls through to stack. ERROR: and Caused by count at any
      // length, and anything else, such as stack frames, is rendered as stack.
      if (line.startsWith("ERROR: ")) {
        appendLine(doc, "error", line);
      } else if (line.length() > 30 && line.startsWith("ERROR")) {
        appendLine(doc, "error", line);
      } else if (line.length() > 30 && line.startsWith("WARN")) {
        appendLine(doc, "warn", line);
      } else if (line.length() > 30 && line.startsWith("FATAL")) {
        appendLine(doc, "fatal", line);
      } else if ((line.length() > 30 && (line.startsWith("INFO") || line.startsWith("DEBUG") || line.startsWith("TRACE"))) || line.startsWith("Caused by")) {
        appendLine(doc, "p", line);
      } else {
        appendLine(doc, "stack", line);
      }
      lineCount++;
    }
    reader.close();
    _editorPane.setDocument(doc);
  }

  /**
   * Appends one element holding the line as text under the root; the tag selects the style.
   */
  private Element appendLine(Document doc, String tag, String line) {
    Element e = doc.createElement(tag);
    doc.getDocumentElement().appendChild(e);
    e.appendChild(doc.createTextNode(line));
    return e;
  }
  //endregion

  @Override
  public Style createStyle(ViewKit viewKit, Style parent, StyleDesc styleDesc) {
    // Reached only for the stack view registered in initGui; every style returned is a LogStyle.
    return new LogStyle(parent, viewKit, styleDesc);
  }

  @Override
  public void initializeStyle(StyleDesc styleDesc) {
  }
  
  /**
   * Indents stack lines with a left margin of 40 and a margin of 3 above and below, setting them
   * apart from the level lines.
   */
  private static class LogStyle extends Style {
    
    private LogStyle(Style parent, ViewKit viewKit, StyleDesc sdesc) {
      super(parent, viewKit, sdesc);
      m_marginLeft = 40;
      m_marginBottom = 3;
      m_marginTop = 3;
    }
    
    /**
     * Lays out each stack line as flowing text, like the other per-line tags.
     */
    public View createView(ContainerView containerView, Element element) {
      return new FlowView(containerView, element, this);
    }
  }
}
