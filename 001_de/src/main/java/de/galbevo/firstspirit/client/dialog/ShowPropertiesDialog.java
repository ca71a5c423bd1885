/*
 * Shows the editorial details, the technical details and, for some kinds of element, the stored
 * URLs of one store element in a non-modal dialog. The user can copy these details to the
 * clipboard or turn them into a system report. The nested GuiStoreElementInfos gathers the data
 * into ordered key/value maps. The dialog renders those maps as HTML tables in a tabbed pane, and
 * the clipboard and report code turn them into plain text and report sections. At construction the
 * dialog wraps the given host in a delegating host with its own element cache and action
 * processor, and registers itself for SHOW_IN_TAB events; such an event swaps in the new element
 * and rebuilds the whole content on the Swing event thread, and closing unregisters the dialog and
 * tears the processor down.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.client.ActionProcessorImpl;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.DelegatingGuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.ClientExceptionCollector;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.LogEntry;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementBreadcrumb;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.report.ClientXmlReportDataImpl;
import de.galbevo.firstspirit.common.DeadLockDetector;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsEditorPane;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.Report;
import de.galbevo.firstspirit.report.ReportSection;
import de.galbevo.firstspirit.report.ReportSubSection;
import de.galbevo.firstspirit.report.XmlReportData;
import de.galbevo.firstspirit.report.XmlSystemReportImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.java.dev.designgridlayout.DesignGridLayout;

/**
 * A dialog which shows all available informations for a given element.
 */
@SuppressWarnings("RefusedBequest")
@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class ShowPropertiesDialog extends SelfDisposingDialog implements ActionListener, ActionGrantor, ActionHandler {
	/**
	 * Class object passed to Logging as the log category for every message written here and in the
	 * nested classes.
	 */
	private static final Class<?> LOGGER = ShowPropertiesDialog.class;

	/** Date/Time Instance. */
	private static final transient DateFormat DATE_TIME_INSTANCE = SimpleDateFormat.getDateTimeInstance(
		SimpleDateFormat.MEDIUM,
		SimpleDateFormat.MEDIUM
	);

	/** The action command of the ok button. */
	private static final String ACTION_COMMAND_OK = "OK";

	/** The action command of the copy to clipboard button. */
	private static final String ACTION_COMMAND_COPY = "COPY";

	/** The action command of the report generation button. */
	private static final String ACTION_COMMAND_GENERATE_REPORT = "GENERATE_REPORT";

	/** The action key of the close on ESC action. */
	private static final String ACTION_CLOSE_ON_ESC = "ESC";

	/** Empty row marker. */
	private static final String EMPTY_ROW_MARKER = "emptyRow";

	/** The parent GuiHost. */
	private transient GuiHost _host;
	/** The GuiStoreElement whose properties should be shown. */
	private GuiStoreElement _guiStoreElement;
	/** The top panel which shows a default technical info about the current GuiStoreElement. */
	private JPanel _topPanel;
	/** The editorial infos. */
	private Map<String, String> _editorialInfosMap;
	/** The technical infos. */
	private Map<String, String> _technicalInfosMap;
	/** The action processor of this dialog. */
	private transient ActionProcessor _actionProcessor;
	/** The tabbed pane. */
	private JTabbedPane _tabbedPane;
	/** The guiStore element infos. This is the components model!!! */
	private transient GuiStoreElementInfos _elementInfos;
	/**
	 * Holds the OK, copy and report buttons so that enableButtons can switch them off while the
	 * comment panel is open; getMainPanel creates a new panel on every rebuild.
	 */
	private JPanel _buttonPanel;
	/**
	 * Created on the first report request and then reused, so its text area keeps what was typed
	 * before. It sits in the root pane's popup layer rather than in the content pane, so replacing
	 * the content pane during a rebuild leaves it in place.
	 */
	private JPanel _commentPanel;

	/**
	 * Creates a new ShowPropertiesDialog instance.
	 *
	 * @param host		  the parent GuiHost
	 * @param guiStoreElement element whose properties should be shown
	 *
	 * @throws java.awt.HeadlessException dialog cannot be shown
	 */
	public ShowPropertiesDialog(final GuiHost host, final GuiStoreElement guiStoreElement)
		throws HeadlessException {
		// The host's master frame becomes the dialog owner, so the host must not be null.
		super(host.getMasterFrame());
		_host = host;
		_guiStoreElement = guiStoreElement;

		// Must run after _host and _guiStoreElement are set, because it wraps _host and looks the
		// element up again through the wrapper. It must also run before the infos model is
		// created, so that the model reads from the delegating host.
		getActionProcessor();
		_elementInfos = new GuiStoreElementInfos(getHost(), getGuiStoreElement());

		// The 500x480 size at the origin is only a starting size; the centring call below moves
		// the dialog relative to the master frame.
		setBounds(0, 0, 500, 480);
		setModal(false);
		setResizable(true);
		// The title and all other texts of the model come from the host's resource bundle, read
		// through the infos model.
		setTitle(_elementInfos.getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations"));
		GuiUtil.centerComponentOnScreenFromParentComponent(this, host.getMasterFrame());
		// Closing through the window decoration goes through onClose, so the processor is
		// unregistered and torn down exactly as with the OK button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				onClose();
			}
		});
		// The content is built last, once the model, size and title exist.
		initGui();
	}

	// ---------------------------------------------------------------------
	// GUI Initialisation
	// ---------------------------------------------------------------------

	private void initGui() {
		// create/init components
		setContentPane(getMainPanel());

		// define actions
		final Action closeOnEscapeAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				onClose();
			}
		};

		// add the actions to be recognized
		final JRootPane jRootPane = this.getRootPane();
		final ActionMap actions = jRootPane.getActionMap();
		// Escape is mapped to the ESC action key, which the action map below resolves to
		// closeOnEscapeAction. The same input map object is also installed for the
		// ancestor-of-focused-component condition.
		final InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
		actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);
		jRootPane.setActionMap(actions);
		jRootPane.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
	}

	/**
	 * Rebuilds the infos model, the content pane and the tabs for the current _guiStoreElement.
	 * The work is queued with invokeLater, so it runs on the Swing event thread after the event
	 * that triggered it.
	 */
	private void reInitGui() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_elementInfos = null;
				_elementInfos = new GuiStoreElementInfos(getHost(), getGuiStoreElement());
				// The selected tab index is read before the pane is replaced and restored
				// afterwards when the new pane still has that tab, so the user stays on the same
				// tab position.
				final int index = _tabbedPane.getSelectedIndex();
				setContentPane(getMainPanel());
				// Example: the URLs tab (index 2) is selected and the new element gets only the
				// editorial and technical tabs. Then 2 is not below the count of 2, and the new
				// pane keeps its default selection.
				if (index < _tabbedPane.getTabCount()) {
					_tabbedPane.setSelectedIndex(index);
				}
				// Lays out the content pane that was just set.
				validate();

			}
		});

	}

	/**
	 * ActionProcessor.
	 *
	 * @return action processor
	 */
	private ActionProcessor getActionProcessor() {
		// The processor is created only once. The constructor calls this method first, and onClose
		// relies on getting the same instance back.
		if (_actionProcessor == null) {
			_actionProcessor = new ActionProcessorImpl("ShowPropertiesDialog");
			final DelegatingGuiHost guiHost = new DelegatingGuiHost(getHost());
			// The new element cache is bound to this dialog's processor and installed on the
			// delegating host that replaces _host.
			guiHost.setGuiStoreElementCache(new GuiStoreElementCache(guiHost, _actionProcessor));
			_host = guiHost;
			// Looks the element up again through the delegating host, so the dialog works on an
			// element object from the new cache.
			_guiStoreElement = _host.getGuiStoreElement(getGuiStoreElement().getStoreElement());
			// Registration makes the grantor and handler methods of this dialog receive
			// SHOW_IN_TAB events from this processor.
			_actionProcessor.register(this);
		}
		return _actionProcessor;
	}


	/**
	 * Returns the main panel of this dialog.
	 *
	 * @return main panel
	 */
	private Container getMainPanel() {
		// Builds a new panel on every call, including each rebuild, so the tabs, the top panel and
		// the buttons always reflect the current model.
		final JPanel mainPanel = new JPanel();

		// create, init and add top panel
		setTopPanel(new TopPanel(getGuiStoreElement(), _elementInfos));
		final DesignGridLayout layout = new DesignGridLayout(mainPanel);
		// From top to bottom, the DesignGridLayout rows are the element header, a blank row, the
		// tab pane and the button row.
		layout.margins(5, 5, 1, 5);
		layout.row().grid().add(_topPanel);
		layout.emptyRow();
		layout.row().grid().add(getTabbedPane());

		// ok button
		final JButton okBtn = new FsButton(_elementInfos.getResourceBundle().getString("global_OK"));
		// Each button carries an action command that actionPerformed dispatches on; the dialog
		// itself listens to all three buttons.
		okBtn.setActionCommand(ACTION_COMMAND_OK);
		okBtn.setDefaultCapable(true);
		okBtn.addActionListener(this);

		// export to clipboard
		final AbstractButton copyBtn = new FsButton(_elementInfos.getResourceBundle().getString("global_copyDetails"));
		copyBtn.setActionCommand(ACTION_COMMAND_COPY);
		copyBtn.addActionListener(this);

		// export to system report
		final AbstractButton reportBtn = new FsButton(getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_GenerateReport"));
		reportBtn.setActionCommand(ACTION_COMMAND_GENERATE_REPORT);
		reportBtn.addActionListener(this);

		// Kept in a field so that enableButtons can reach these three buttons later.
		_buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		_buttonPanel.add(okBtn);
		_buttonPanel.add(copyBtn);
		_buttonPanel.add(reportBtn);
		layout.row().grid().add(_buttonPanel);

		return mainPanel;
	}

	private void setTopPanel(final JPanel topPanel) {
		_topPanel = topPanel;
	}

	/**
	 * Returns the JTabbedPane-component.
	 *
	 * @return FsTabbedPane
	 */

	private JTabbedPane getTabbedPane() {
		// Creates a new pane on every call and stores it in _tabbedPane, which reInitGui reads for
		// the selected index.
		_tabbedPane = new JTabbedPane();
		_tabbedPane.setPreferredSize(new Dimension(430, 290));
		_tabbedPane.setName("tabbedPane");

		// EditorialInfos
		_tabbedPane.insertTab(_elementInfos.getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Editorial"), null,
			getEditorialTab(),
			null, 0);

		// The editorial tab is always at index 0 and the technical tab at index 1.
		_tabbedPane.insertTab(_elementInfos.getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Technical"), null,
			getTechnicalTab(),
			null, 1);

		// The URL tab is added only for page-reference folders, content producers, media folders
		// and media, which are the kinds getURLs can look up; it always takes index 2.
		final IDProvider element = getGuiStoreElement().getStoreElement();
		if (element instanceof PageRefFolder ||
			element instanceof ContentProducer ||
			element instanceof MediaFolder ||
			element instanceof Media) {
			// URLs
			final JScrollPane urls = new JScrollPane(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			urls.setOpaque(false);
			urls.setBorder(null);
			// Horizontal scrolling moves 15 pixels per step, the same as in the other two tabs.
			urls.getHorizontalScrollBar().setUnitIncrement(15);

			final StringBuilder buf = new StringBuilder();
			// getURLs may return plain text such as "&lt;none&gt;" or a resource message instead
			// of an HTML document; the editor pane renders either as HTML.
			buf.append(getURLs(element));

			final JEditorPane editorPane = getEditorPane(buf.toString(), false);
			urls.setViewportView(editorPane);
			_tabbedPane.insertTab(_elementInfos.getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_URLs"), null, urls, null, 2);
		}


		return _tabbedPane;

	}

	/**
	 * Returns HTML rows of stored URLs, one row per language/template-set pair or
	 * language/resolution pair. It returns "" when the global store has no URLProperties child,
	 * "&lt;none&gt;" when no URL is stored, and a resource message for a PageRef with
	 * content-to-params, no stored URLs and one record per page.
	 */
	private String getURLs(final IDProvider element) {
		// Stored URLs are read from the URLProperties child of the project's global store.
		final Store globalStore = element.getProject().getUserService().getStore(Store.Type.GLOBALSTORE, false);
		final URLProperties urlProperties = globalStore.getChildren(URLProperties.class).getFirst();
		// Without URL properties no lookup is possible, and the URL tab stays empty.
		if (urlProperties == null) {
			return "";
		}

		final StringBuffer buffer = new StringBuffer();
		// Folders make one lookup per language and template-set pair. For example, 2 languages and
		// 3 template sets give 6 lookups, and each lookup yields at most one row.
		if (element instanceof PageRefFolder) {
			for (Language language : element.getProject().getLanguages()) {
				for (TemplateSet templateSet : element.getProject().getTemplateSets()) {
					final String url = urlProperties.getStoredUrl((PageRefFolder) element, language, templateSet);
					append(buffer, language.getAbbreviation(), templateSet.getUid(), url);
				}
			}
		} else if (element instanceof ContentProducer) {
			for (Language language : element.getProject().getLanguages()) {
				for (TemplateSet templateSet : element.getProject().getTemplateSets()) {
					final String url = urlProperties.getStoredUrl((ContentProducer) element, language, templateSet, null);
					append(buffer, language.getAbbreviation(), templateSet.getUid(), url);
				}
			}
			// Only page references carry content-to-params settings, which can replace or annotate
			// the result.
			if (element instanceof PageRef) {
				final Content2Params content2Params = ((PageRef) element).getContent2Params();
				if (content2Params != null) {
					// When no URL was stored and each page shows one record, the whole result is
					// replaced by a resource message.
					if (buffer.length() == 0 && content2Params.getRecordCountPerPage() == 1) {
						return getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_no_content_urls");
					}
					// When pages hold records and the page count is not limited to one, a note is
					// inserted in front of the HTML that append opened.
					if ((content2Params.getRecordCountPerPage() > 0) && (content2Params.getMaxPageCount() != 1)) {
						buffer.insert(0, getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_content_urls_note"));
					}
				}
			}
		} else if (element instanceof MediaFolder) {
			for (Language language : element.getProject().getLanguages()) {
				final String url = urlProperties.getStoredUrl((MediaFolder) element, language);
				append(buffer, language.getAbbreviation(), null, url);
			}
		} else if (element instanceof Media) {
			final Media media = (Media) element;

			final List<Resolution> resolutions;
			// Pictures are looked up once per project resolution, other media once with a null
			// resolution. Language-independent media use a single null language. For example, a
			// language-independent picture with 3 resolutions gives 3 lookups, and each row shows
			// only the resolution UID and the URL, because append drops null columns.
			if (media.getType() == Media.PICTURE) {
				resolutions = element.getProject().getResolutions();
			} else {
				resolutions = Collections.singletonList(null);
			}
			final List<Language> languages;
			if (media.isLanguageDependent()) {
				languages = element.getProject().getLanguages();
			} else {
				languages = Collections.singletonList(null);
			}

			for (Language language : languages) {
				for (Resolution resolution : resolutions) {
					final String url = urlProperties.getStoredUrl(media, language, resolution);
					append(buffer, language != null ? language.getAbbreviation() : null, resolution != null ? resolution.getUid() : null, url);
				}
			}
		}
		// No lookup returned a URL, so append never opened a table.
		if (buffer.length() == 0) {
			return "&lt;none&gt;";
		}
		// A table opened by append starts after "<html><body>", at index 12, or later when a note
		// was inserted in front. This test is therefore true whenever a row was written, and only
		// then are the closing tags added.
		if (buffer.indexOf("<table ") > 0) {
			buffer.append("</table></body></html>");
		}
		return buffer.toString();
	}

	/**
	 * Writes a row only for a non-null URL. The first row also opens the html, body and table
	 * tags, which getURLs closes. Null columns are left out, so a row has two or three cells.
	 */
	private void append(final StringBuffer buffer, final String colA, final String colB, final String url) {
		if (url != null) {
			if (buffer.length() == 0) {
				buffer.append(
					"<html><body><table style='border: 1px black solid; background-color: black' width='100%' cellspacing='1' cellpadding='2'>");
			}
			String td = "<td style='background-color: white'>";
			buffer.append("<tr>");
			if (colA != null) {
				buffer.append(td).append(colA).append("</td>");
			}
			if (colB != null) {
				buffer.append(td).append(colB).append("</td>");
			}
			// Spaces become &nbsp; so a URL is not wrapped at its spaces inside the cell.
			buffer.append(td).append(url.replaceAll(" ", "&nbsp;")).append("</td></tr>");
		}
	}

	/**
	 * Stores the collected map, wraps its HTML table in a body and places it in a scroll pane.
	 * Stripping is off, so separator markers show as blank rows.
	 */
	private Component getEditorialTab() {
		_editorialInfosMap = _elementInfos.collectEditorialInfos(getGuiStoreElement());

		final JScrollPane editorialTab = new JScrollPane(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		editorialTab.setOpaque(false);
		editorialTab.setBorder(null);
		editorialTab.getHorizontalScrollBar().setUnitIncrement(15);

		final StringBuilder buf = new StringBuilder("<html><body width='100%'>");
		buf.append(_elementInfos.createHtmlTable(_editorialInfosMap, false, false));
		buf.append("</body></html>");
		final JEditorPane editorPane = getEditorPane(buf.toString(), false);
		editorialTab.setViewportView(editorPane);

		return editorialTab;
	}

	/**
	 * Works like the editorial tab, but the table may end with a view-template link, and a
	 * hyperlink listener reacts to it.
	 */
	private Component getTechnicalTab() {
		_technicalInfosMap = _elementInfos.collectTechnicalInfos(getGuiStoreElement());

		final JScrollPane technicalTab = new JScrollPane(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		technicalTab.setOpaque(false);
		technicalTab.setBorder(null);
		technicalTab.getHorizontalScrollBar().setUnitIncrement(15);


		final StringBuilder buf = new StringBuilder("<html><body width='100%'>");
		buf.append(_elementInfos.createHtmlTable(_technicalInfosMap, true, false));
		buf.append("</body></html>");
		final JEditorPane editorPane = getEditorPane(buf.toString(), true);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				// Only activation, that is a click, is handled; hover events are ignored. The only
				// link the table writes is the view-template one, so any activation opens the
				// current element's template.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					final IDProvider element = getGuiStoreElement().getStoreElement();
					if (element instanceof TemplateProvider) {
						final Template template = ((TemplateProvider) element).getTemplate();
						// Asks for a new tab rather than reusing an existing one for the template.
						ClientUtil.show(template).forceNewTab(true).execute();
					}
				}
			}
		});
		technicalTab.setViewportView(editorPane);
		editorPane.setText(editorPane.getText());

		return technicalTab;
	}

	private JEditorPane getEditorPane(final String html, final boolean viewTemplateIcon) {
		final JEditorPane pane = new FsEditorPane();
		pane.setName("tabbedPaneTab");
		// "__EndOfLine__" is the Swing document property for the line separator used when the text
		// is written out; setting it to "\n" gives the same line ends on every platform.
		pane.getDocument().putProperty("__EndOfLine__", "\n");
		pane.setAutoscrolls(true);
		pane.setEditable(false);
		pane.setDragEnabled(false);
		pane.setBackground(Color.WHITE);
		pane.setContentType("text/html");

		final HTMLEditorKit htmlEditorKit = new HTMLEditorKit();

		// Each pane gets its own style sheet for cell text colour and table margin. The kit is
		// installed before setText, so the HTML is parsed with these rules.
		final StyleSheet styleSheet = new StyleSheet();
		styleSheet.addRule("td {color: #4D504E;}");
		styleSheet.addRule("table {margin: 10px}");
		htmlEditorKit.setStyleSheet(styleSheet);

		pane.setEditorKit(htmlEditorKit);
		pane.setText(html);
		return pane;
	}

	/**
	 * Returns the GuiStoreElement associated with this instance.
	 *
	 * @return GuiStoreElement instance
	 */
	public GuiStoreElement getGuiStoreElement() {
		return _guiStoreElement;
	}

	// ---------------------------------------------------------------------
	// event handling
	// ---------------------------------------------------------------------

	private void exportToClipboard() {
		// Builds the text by collecting the infos again through the model, not from the maps held
		// for the tabs. It joins the editorial and technical sections with a rule line and puts
		// the result on the system clipboard.
		try {
			final StringBuilder buf = _elementInfos.editorialInfosToString();
			buf.append("\n____________________________________________________________\n");
			buf.append(_elementInfos.technicalInfosToString());
			Toolkit.getDefaultToolkit().getSystemClipboard().
				setContents(new StringSelection(buf.toString()), new ClipboardOwner() {
					@Override
					public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
						// ignore
					}
				}
			);
			// Tells the application's clipboard agent that the system clipboard has changed.
			ClipboardAgentImpl.INSTANCE.notifySystemClipboardMonitor();
		} catch (Exception ex) {
			// Any failure, such as a headless toolkit or an unavailable clipboard, is shown in an
			// error dialog instead of being thrown.
			CMSDialog.showErrorDialog(this, "Error copying details to system clipboard: " + ex.toString(), ex);
		}
	}

	/**
	 * This is convenience method to get a valid GuiHost, which holds the
	 * current Language, Project and Connection.
	 *
	 * @return instance of {@link GuiHost}
	 */
	private GuiHost getHost() {
		return _host;
	}

	/**
	 * @return the shared date/time format
	 */
	public static synchronized DateFormat getDateTimeInstance() {
		return DATE_TIME_INSTANCE;
	}

	// ---------------------------------------------------------------------
	// event handling
	// ---------------------------------------------------------------------

	/**
	 * Implementation of the ActionListener-interface method which
	 * evaluates the actioncommand of the pushed button and calls the
	 * corresponding method.
	 *
	 * @param e ActionEvent
	 */
	public void actionPerformed(final ActionEvent e) {
		final String cmdString = e.getActionCommand();

		// The OK button closes the dialog, the copy button exports, and the report button only
		// opens the comment panel; the report itself is created from that panel's OK button. Other
		// commands have no effect.
		if (cmdString.equals(ACTION_COMMAND_OK)) {
			onClose();
		} else if (cmdString.equals(ACTION_COMMAND_COPY)) {
			exportToClipboard();
		} else if (cmdString.equals(ACTION_COMMAND_GENERATE_REPORT)) {
			showCommentTextArea();
		}
	}

	/**
	 * Returns the author to be used for this report.
	 *
	 * @return author.
	 */
	private String getAuthor() {
		// Formats "real name(login name)" with no space in between. Without a current user, the
		// result is "(" plus the localized unknown text plus ")".
		final User user = getHost().getUserService().getUser();
		return (user != null ? user.getRealname() : "") +
			"(" + (user != null ? user.getLoginName() :
			getHost().getResourceBundle().getString("fs-resource.global_Unknown")) + ")";
	}

	/**
	 * Shows a panel above the main panel where the user can type
	 * some comments about the system problem.
	 */
	@SuppressWarnings("unchecked")
	public void showCommentTextArea() {
		// The main buttons are disabled first, so no second report or copy starts while the panel
		// is open; both panel buttons enable them again.
		enableButtons(false);
		if (_commentPanel == null) {
			// The panel goes into the layered pane of this dialog's root pane.
			final JRootPane jRootPane = SwingUtilities.getRootPane(this);
			final JLayeredPane jLayeredPane = jRootPane.getLayeredPane();
			_commentPanel = new JPanel(new BorderLayout());
			_commentPanel.setOpaque(true);
			_commentPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
			// The width follows the dialog's bounds at the moment the panel is first built, minus
			// 45 pixels. At the initial 500 pixels the panel is 455 wide and 220 high, and it is
			// not resized later.
			_commentPanel.setSize(new Dimension(getBounds().width - 45, 220));

			final JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			final FsTextArea textArea = new FsTextArea();
			textArea.setName("textArea");
			textArea.setBorder(BorderFactory.createTitledBorder(getHost().getResourceBundle().getString("fs-resource.fs.client.report.SystemReport_Comment")));
			textArea.setEditable(true);
			textArea.setRows(6);
			textArea.setColumns(10);

			scrollPane.setViewportView(textArea);
			_commentPanel.add(scrollPane, BorderLayout.CENTER);

			final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
			final FsButton okBtn = new FsButton(getHost().getResourceBundle().getString("global_OK"));
			// Creates the report through the model, then replaces the creator, time stamp and
			// comment that createReport set with the current user, the current time and the typed
			// text, and opens the report.
			okBtn.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					_commentPanel.setVisible(false);

					enableButtons(true);
					final Report report = _elementInfos.createReport();
					report.setCreator(getAuthor());
					report.setTimeStamp(System.currentTimeMillis());
					report.setComment(textArea.getText());
					openReport(report);
				}
			});
			// OK starts disabled; the document listener enables it once the text area has content.
			okBtn.setEnabled(false);

			buttonPanel.add(okBtn);

			final FsButton cancelBtn = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					_commentPanel.setVisible(false);
					enableButtons(true);
				}
			});
			buttonPanel.add(cancelBtn);

			_commentPanel.add(buttonPanel, BorderLayout.SOUTH);

			textArea.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(final DocumentEvent e) {
					// An insertion always leaves at least one character, so OK is enabled without
					// a check.
					okBtn.setEnabled(true);
				}

				// A removal may empty the area, so the current length decides whether OK stays
				// enabled.
				public void removeUpdate(final DocumentEvent e) {
					if (textArea.getText().length() > 0) {
						okBtn.setEnabled(true);
					} else {
						okBtn.setEnabled(false);
					}
				}

				public void changedUpdate(final DocumentEvent e) {
					if (textArea.getText().length() > 0) {
						okBtn.setEnabled(true);
					} else {
						okBtn.setEnabled(false);
					}
				}
			});

			// Placed 20 pixels from the left and 280 pixels above the bottom of the preferred
			// size. For example, with a preferred height of 500 the panel's top lies at y=220.
			_commentPanel.setLocation(20, getPreferredSize().height - 280);
			// POPUP_LAYER puts the panel above the content pane, so it covers the tabs without
			// changing their layout.
			jLayeredPane.add(_commentPanel, JLayeredPane.POPUP_LAYER);
		}

		// Shows the panel whether it was just built or is being reused; text from an earlier use
		// is still there.
		_commentPanel.setVisible(true);
	}

	private void enableButtons(final boolean enable) {

		// Toggles every component in the current button panel; after a rebuild these are the
		// buttons of the new panel.
		final Component[] componentArray = _buttonPanel.getComponents();
		for (Component component : componentArray) {
			component.setEnabled(enable);
		}
	}

	/**
	 * Creates the report file and opens it with the operating system.
	 *
	 * @param report the report to open
	 */
	private void openReport(final Report report) {
		try {
			// The host shows the waiting status while the file is written and handed to the
			// operating system; finally restores the default status even when creating or opening
			// fails.
			_host.setStatus(GuiHost.STATUS_WAITING);
			final File file = report.create();

			final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(getHost());
			// The OS agent comes from a broker built on the host, and it opens the file together
			// with the report's file extension.
			final OSAgent osAgent = broker.requireSpecialist(OSAgent.TYPE);
			osAgent.openFile(file.getAbsolutePath(), report.getFileExtension());
		} catch (Exception e) {
			// Failures are only logged; the user sees no error dialog.
			Logging.logError("Unable to load file - " + e, e, LOGGER);
		} finally {
			_host.setStatus(GuiHost.STATUS_DEFAULT);
		}
	}

	/**
	 * Closes this dialog.
	 */
	public void onClose() {
		// Hides and disposes the window first, then detaches from the processor.
		// getActionProcessor returns the instance created at construction, so no new processor is
		// made here.
		setVisible(false);
		dispose();
		getActionProcessor().unregister(this);
		getActionProcessor().tearDown();
	}


	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Collections.<ActionEventType>singleton(EditorialTabsEvents.SHOW_IN_TAB);
	}

	@Override
	public Grant<?> getGrant(final ActionProcess process, final de.galbevo.common.base.control.ActionEvent event) {
		// Grants every event it is asked about, without looking at the process or the event.
		return Grant.grant();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Collections.<ActionEventType>singleton(EditorialTabsEvents.SHOW_IN_TAB);
	}

	@Override
	public Handle<?> getHandle(final ActionProcess process, final de.galbevo.common.base.control.ActionEvent event) {
		// A SHOW_IN_TAB event whose data is an ElementTabConfiguration switches the dialog to that
		// configuration's element and rebuilds it. A null configuration leaves the dialog
		// unchanged, and the result is Handle.done() in every case.
		if (event.getType() == EditorialTabsEvents.SHOW_IN_TAB) {
			final ElementTabConfiguration config = (ElementTabConfiguration) event.getData();
			if (config != null) {
				_guiStoreElement = config.getGuiStoreElement();
				reInitGui();
			}
		}
		return Handle.done();
	}


	/**
	 * The top panel which shows a default technical info about the current GuiStoreElement.
	 */
	private static class TopPanel extends JPanel {
		/**
		 * The single column fills the width. The first two rows share the height between the
		 * element label and the breadcrumb, and a 7-pixel row below adds spacing.
		 */
		private TopPanel(final GuiStoreElement element, final GuiStoreElementInfos parent) {
			final double size[][] = {{TableLayout.FILL}, {TableLayout.FILL, TableLayout.FILL, 7}};
			final LayoutManager tbl = new TableLayout(size);
			this.setLayout(tbl);

			final IDProvider storeElement = element.getStoreElement();

			// create label
			final ImageIcon icon = parent.getIcon(storeElement, parent.getHost().getGuiLanguage());
			final JLabel elementLabel = new JLabel(parent.getDisplayName(storeElement));
			elementLabel.setForeground(Color.DARK_GRAY);
			elementLabel.setIcon(icon);

			// create breadcrumbs
			this.add(elementLabel, "0, 0"+ ", 0, 0");
			// The project root has no breadcrumb trail, so its second row shows the project name,
			// or stays empty when no project is available.
			if (!(storeElement instanceof GuiProjectRoot.ProjectRootElement)) {
				final GuiStoreElementBreadcrumb breadcrumb =
					new GuiStoreElementBreadcrumb(parent.getGuiStoreElement());
				this.add(breadcrumb, "0, 1" + ", 0, 1");
			} else { // Project node
				final Project project = parent.getHost().getProject();
				if (project != null) {
					this.add(new JLabel(project.getName()),
							 "0, 1" + ", 0, 1");
				}
			}
		}
	}

	/**
	 * The gui store element infos. This is the components model!
	 */
	public static class GuiStoreElementInfos implements ReportSection {
		/**
		 * Host and element are fixed at creation. The dialog builds a new instance whenever the
		 * element changes, and every collect, export and report method reads from these two
		 * fields.
		 */
		private final GuiHost _host;
		private final GuiStoreElement _guiStoreElement;

		public GuiStoreElementInfos(final GuiHost host, final GuiStoreElement element) {
			_host = host;
			_guiStoreElement = element;
		}

		public GuiHost getHost() {
			return _host;
		}

		/**
		 * Tag name that this report section gives to the report framework.
		 */
		public String getTagName() {
			return "REPORT";
		}

		public GuiStoreElement getGuiStoreElement() {
			return _guiStoreElement;
		}

		/**
		 * Converts a key-value-entry table to html format.
		 *
		 * @param map            The map to produce the table for.
		 * @param isTechnicalTab If set a link to view the template is appended, if the element has one.
		 * @param stripEmpytRows If set empty rows are skipped, only a table border is inserted.
		 *
		 * @return a html code string
		 */
		private StringBuilder createHtmlTable(final Map<String, String> map, final boolean isTechnicalTab, final boolean stripEmpytRows) {
			// Each row has three cells: the key (no wrap, top aligned), a 30-pixel spacer and the
			// value. Keys and values are inserted as markup as they are, so entities such as
			// &nbsp; inside path values render as spaces.
			final StringBuilder buf = new StringBuilder(
				"<table>");
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (EMPTY_ROW_MARKER.equals(entry.getValue())) {
					// With stripping, a separator ends the current table and starts a new one, so
					// a report shows separate tables instead of blank rows. Without stripping, it
					// becomes a row of non-breaking spaces.
					if (stripEmpytRows) {
						buf.append("</table>");
						buf.append("<table>");
						continue;
					}
					buf.append("<tr>");
					buf.append("<td class='left'>").append("&nbsp;").append("</td>");
					buf.append("<td>").append("<div width='30px'>&nbsp;</div>").append("</td>");
					buf.append("<td>").append("&nbsp;").append("</td>");
					buf.append("</tr>");
					continue;
				}
				buf.append("<tr>");
				buf.append("<td class='left' nowrap='nowrap' valign='top'>").append(entry.getKey()).append("&nbsp;</td>");
				buf.append("<td>").append("<div width='30px'>&nbsp;</div>").append("</td>");
				buf.append("<td>").append(entry.getValue()).append("</td>");
				buf.append("</tr>");
			}

			if (isTechnicalTab) {
				// technical infos can contain a template
				Template template = null;
				final IDProvider element = getGuiStoreElement().getStoreElement();
				if (element instanceof TemplateProvider) {
					final TemplateProvider templateProvider = (TemplateProvider) element;
					// Project properties supply a template only when one is defined, so
					// getTemplate is called on them only in that case.
					if (!(templateProvider instanceof ProjectProperties) || ((ProjectProperties) templateProvider).isTemplateDefined()) {
						template = templateProvider.getTemplate();
					}
				}

				// The view-template link is added only to unstripped tables, so report tables
				// never contain it.
				if (template != null && !stripEmpytRows) {
					buf.append("<tr>");
					buf.append("<td>").append("&nbsp;").append("</td>");
					buf.append("<td>").append("&nbsp;").append("</td>");
					buf.append("<td>").append("<u><a href='viewTemplate'>")
						.append(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_ViewTemplate"))
						.append("</a></u>").append("</td>");
					buf.append("</tr>");
				}
			}
			buf.append("</table>");
			return buf;
		}


		/**
		 * Returns the element's name in language-dependent format, if the element
		 * is language-dependent. In any other case (including language-independent
		 * but existing elements), the element's name will be returned.
		 *
		 * @param storeElement a <code>StoreElement</code> instance.
		 *
		 * @return a <code>String</code> object that represents the element's display name.
		 */
		public String getDisplayName(final StoreElement storeElement) {
			// Non-IDProvider elements use their plain name. A null element, or a null result from
			// the static helper, gives "".
			String name = null;
			if (storeElement != null) {
				if (storeElement instanceof IDProvider) {
					name = this.getDisplayName(_host, (IDProvider) storeElement, _host.getGuiLanguage());
				} else {
					name = storeElement.getName();
				}
			}
			if (name != null) {
				return name;
			}
			return "";
		}

		/**
		 * @param host     a <code>Host</code> instance.
		 * @param elem     a {@link IDProvider} instance.
		 * @param language a {@link Language} instance.
		 *
		 * @return a <code>String</code> object that represents the element's display name.
		 */
		public static String getDisplayName(final Host host, final IDProvider elem, final Language language) {
			// Elements the user cannot see get the no-access label. Otherwise, when the host shows
			// UIDs as labels, the UID is used, or the name for a section without a UID. If that
			// leaves nothing non-blank and a language is given, the display name in that language
			// is used. With a null language and no UID label, the result is null.
			if (elem.getPermission().canSee()) {
				String label = null;
				if (host.showUidAsTreeLabel()) {
					if (elem.hasUid()) {
						label = elem.getUid();
					} else if (elem instanceof Section) {
						// section are identified by the name (UID is always section name)
						label = elem.getName();
					}
				}
				if ((label == null || label.trim().length() == 0) && language != null) {
					label = elem.getDisplayName(language);
				}
				return label;
			}
			return AccessImplUtil.getNoAccessLabel(host);
		}

		/**
		 * Converts the ReleaseStatus of an IdProvider to a text.
		 *
		 * @param element The element which release status should be converted.
		 *
		 * @return translated release status text
		 */
		public String releaseStatusToText(final IDProvider element) {
			// Elements without release support always read as unknown. Statuses other than the
			// three known constants are shown as their number.
			if (element.isReleaseSupported()) {
				switch (element.getReleaseStatus()) {
					case IDProvider.RELEASED:
						return getResourceBundle().getString("de.galbevo.firstspirit.store.gui.release.released");
					case IDProvider.CHANGED:
						return getResourceBundle().getString("de.galbevo.firstspirit.store.gui.release.changed");
					case IDProvider.NEVER_RELEASED:
						return getResourceBundle().getString("de.galbevo.firstspirit.store.gui.release.neverReleased");
					default:
						return Integer.toString(element.getReleaseStatus());
				}
			} else {
				return getResourceBundle().getString("fs-resource.global_Unknown");
			}
		}

		/**
		 * Returns the author of the given <code>StoreElement</code>.
		 *
		 * @param element element
		 *
		 * @return author
		 */
		public String getAuthor(final StoreElement element) {
			// Uses the element's editor; when there is no editor, the unknown text is returned.
			final User user = element.getEditor();
			return user != null ? user.getRealname() : getResourceBundle().getString("fs-resource.global_Unknown");
		}

		/**
		 * Utility method. Returns the user name by which the page was released.
		 *
		 * @param element element
		 *
		 * @return author
		 */
		public String getReleasedBy(final IDProvider element) {
			// never released elements have no releaser
			if (element.isReleaseSupported() && (element.getReleaseStatus() == IDProvider.NEVER_RELEASED)) {
				// Never-released elements return an empty string instead of the unknown text.
				return "";
			}
			User releasedBy = null;
			// Think of document-entries without section but special RefElements
			// (like DocumentGroup etc...)
			if (element.isReleaseSupported()) {
				releasedBy = element.getReleasedBy();
			} else {
				final IDProvider parent = element.getParent();
				if (parent != null) {
					if (parent.isReleaseSupported()) {
						releasedBy = parent.getReleasedBy();
					} else if (parent.getParent() != null) {
						releasedBy = parent.getParent().isReleaseSupported() ? parent.getParent().getReleasedBy() : null;
					}
				}
			}

			// A missing releaser, including the case where neither parent nor grandparent supports
			// release, shows the unknown text.
			return new StringBuilder().append(
				releasedBy != null ? releasedBy.getRealname() : getResourceBundle().getString("fs-resource.global_Unknown"))
				.toString();
		}

		private ResourceBundle getResourceBundle() {
			// All localized texts come from the host's bundle; a missing host is reported as an
			// IllegalStateException.
			if (getHost() == null) {
				throw new IllegalStateException("host should not be null.");
			}
			return getHost().getResourceBundle();
		}

		private static DefaultStoreElement getDefaultStoreElement(final GuiStoreElement guiElement) {
			return getDefaultStoreElement(guiElement.getStoreElement());
		}

		/**
		 * Helper method to get the default store element from the given object.
		 *
		 * @param element The object to fetch / cast.
		 *
		 * @return the default store element or null.
		 */
		private static DefaultStoreElement getDefaultStoreElement(final Object element) {
			final DefaultStoreElement e;
			// Any other type, null included, gives null, so callers must check the result before
			// using it.
			if (element instanceof DefaultStoreElement) {
				e = (DefaultStoreElement) element;
			} else {
				e = null;
			}
			return e;
		}

		/**
		 * Puts all editorial informatation of the current element into a special map
		 * and returns it.
		 *
		 * @param guiStoreElement gui store element
		 */
		public Map<String, String> collectEditorialInfos(final GuiStoreElement guiStoreElement) {
			// LinkedHashMap keeps insertion order, which becomes the row order of the tab, the
			// clipboard text and the report.
			final Map<String, String> result = new LinkedHashMap<String, String>();
			if (guiStoreElement == null) {
				return result;
			}
			// A runtime exception part way through leaves the rows collected so far in the map,
			// and that map is returned. The failure is only logged at debug level, so a report can
			// still be built.
			try {
				final IDProvider element = guiStoreElement.getStoreElement();
				final Project project = getHost().getProject();
				// The assertion is checked only when assertions are enabled; otherwise a null
				// project fails at the next call and ends the collection through the catch.
				assert (project != null);

				// Page name in different editorial languages
				StringBuilder buf;
				// The separator keys "#0" to "#3" are distinct, so every marker survives. A
				// repeated key would replace the earlier value and keep the earlier position.
				result.put("#0", EMPTY_ROW_MARKER);
				final List<Language> languages = project.getEditorialLanguages();
				assert (element != null) : "StoreElement should not be null";

				for (Language language : languages) {
					// One row per editorial language, labelled with the page-name text plus the
					// abbreviation in parentheses, such as "(EN)". The value is empty when the
					// element has no info for that language.
					buf = new StringBuilder(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_PageName"));
					buf.append(" (").append(language.getAbbreviation()).append(")");
					String displayName = "";
					final LanguageInfo langInfo = element.getLanguageInfo(language);
					if (langInfo != null) {
						displayName = langInfo.getDisplayName();
					}
					result.put(buf.toString(), displayName);
				}

				result.put("#1", EMPTY_ROW_MARKER);
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_State"),
						   releaseStatusToText(element));

				// The revision row is added only for DefaultStoreElement instances, and the
				// element is taken from the model rather than from the parameter.
				final DefaultStoreElement defaultElement = getDefaultStoreElement(getGuiStoreElement());
				if (defaultElement != null) {
					result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_Revision"),
							   String.valueOf(defaultElement.getRevisionId()));
				}

				// Author of the element
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_Author"),
						   getAuthor(element));

				result.put("#2", EMPTY_ROW_MARKER);

				// Create date for this element
				final Date dateCreated = element instanceof DefaultStoreElement ?
					((DefaultStoreElement) element).getCreatedDate() : null;
				final String creationDate = dateCreated != null
					? ShowPropertiesDialog.getDateTimeInstance().format(dateCreated) : getResourceBundle().getString("fs-resource.global_Unknown");
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_Created"), creationDate);

				final Revision revision = element.getRevision();
				// The last save time and last editor are shown only when the element has a
				// revision.
				if (revision != null) {
					final Date dateSave = new Date(revision.getCommitOrCreationTime());
					result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_LastSave"),
							   ShowPropertiesDialog.getDateTimeInstance().format(dateSave));
					result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_LastEditor"),
							   revision.getEditor());
				}
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_ReleasedBy"),
						   getReleasedBy(element));

				result.put("#3", EMPTY_ROW_MARKER);
			} catch (RuntimeException e) {
				Logging.logDebug("Collecting the editorial infos of the current StoreElement failed. " +
					"(No system report problem, exception caught to generate a report nevertheless)", e, LOGGER);
			}
			return result;
		}

		/**
		 * Puts all technical informatation of the current element into a special map
		 * and returns it.
		 *
		 * @param guiStoreElement gui store element
		 */
		public Map<String, String> collectTechnicalInfos(final GuiStoreElement guiStoreElement) {
			// The map is ordered like the editorial one, and a runtime exception likewise ends
			// collection early with a partial result.
			final Map<String, String> result = new LinkedHashMap<String, String>();
			if (guiStoreElement == null) {
				return result;
			}
			try {
				final IDProvider element = guiStoreElement.getStoreElement();
				final Project project = getHost().getProject();
				assert (project != null);

				// Post-increment yields the keys "#0", "#1" and so on, in order. For example,
				// after the four fixed separators the counter is 4, so a workflow separator gets
				// "#4" and a following package separator gets "#5".
				int emptyRowIndex = 0;
				result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);

				// create label path
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_LabelPath"),
						   getStringPath(getLabelPath(guiStoreElement)));

				result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);

				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_UID"),
						   element != null && element.hasUid() ? element.getUid() : element != null ? element.getName() : "-");
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_UID_Path"),
						   getStringPath(getUidPath(guiStoreElement)));

				result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);

				// Datasets add the technical ID and the GID of their entity.
				if (element instanceof Dataset) {
					final Dataset dataset = (Dataset) element;
					final Entity entity = dataset.getEntity();
					result.put("FS_ID",
							   String.valueOf(ContentUtil.getTechnicalId(entity)));
					result.put("GID",
							   String.valueOf(entity.getGid()));
				}

				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_ID"),
						   element != null ? String.valueOf(element.getId()) : "-");
				result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_ID_Path"),
						   getStringPath(getIdPath(guiStoreElement)));

				result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);

				// Workflow rows, together with their trailing separator, appear only when the
				// element has a task with a workflow.
				Workflow workflow = null;
				if (element != null) {
					final Task task = element.getTask();
					if (task != null) {
						workflow = task.getWorkflow();
					}
				}
				if (workflow != null) {
					result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_WorkflowName"),
							   workflow.getName());
					result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_WorkflowID"),
							   String.valueOf(workflow.getWorkflowId()));

					result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);
				}
				// TemplateName
				if (element instanceof TemplateProvider || element instanceof Template) {
					if (element instanceof ProjectProperties) {
						final ProjectProperties templateProvider = (ProjectProperties) element;
						if (templateProvider.isTemplateDefined()) {
							result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateName"),
									   templateProvider.getTemplate().getName());
							result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateID"),
									   String.valueOf(templateProvider.getTemplate().getTemplateId()));
						}
					} else if (element instanceof TemplateProvider) {
						final Template template = ((TemplateProvider) element).getTemplate();
						if (template instanceof MasterTemplate) {
							result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateName"),
									   template.getName());
							result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateID"),
									   String.valueOf(((MasterTemplate) template).getTemplateId()));
						}
					} else if (element instanceof MasterTemplate) {
						final MasterTemplate template = (MasterTemplate) element;
						result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateName"),
								   template.getName());
						result.put(getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Element_TemplateID"),
								   String.valueOf(template.getTemplateId()));
					}
				}

				// package info
				if (element instanceof PackagePoolItem) {
					final PackagePoolItem poolElement = (PackagePoolItem) element;
					// Package items and subscribed items show the package name plus its ID when
					// the package object is available, otherwise just the stored package name. For
					// example, a package "News" with ID 7 gives "News (ID=7)".
					if (poolElement.isPackageItem() || poolElement.isSubscribedItem()) {
						final de.galbevo.firstspirit.access.packagepool.Package pck = poolElement.getPackage();
						final String packageName = pck != null ? pck.getName() : poolElement.getPackageName();
						final String pckId = pck != null ? " (ID=" + pck.getId() + ')' : "";
						final String pckLbl = packageName + pckId;
						if (poolElement.isPackageItem()) {
							result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);
							result.put(getResourceBundle().getString(
								"fs-resource.fs.client.dialog.ShowPropertiesDialog_PPoolElement_PackageElement"),
									   pckLbl);
						} else if (poolElement.isSubscribedItem()) {
							result.put("#" + emptyRowIndex++, EMPTY_ROW_MARKER);
							result.put(getResourceBundle().getString(
								"fs-resource.fs.client.dialog.ShowPropertiesDialog_PPoolElement_SubPackage"),
									   pckLbl);

							// The publisher stays unknown unless both the package and its
							// publisher project are available.
							String pubLbl = getResourceBundle().getString("fs-resource.global_Unknown");
							if (pck != null) {
								final Project publisher = pck.getPublisher();
								if (publisher != null) {
									pubLbl = publisher.getName() + " (ID=" + publisher.getId() + ')';
								}
							}
							result.put(getResourceBundle().getString(
								"fs-resource.fs.client.dialog.ShowPropertiesDialog_PPoolElement_Publisher"),
									   pubLbl);


						}
					}
				}
			} catch (RuntimeException e) {
				Logging.logDebug("Collecting the technical infos of the current StoreElement failed. " +
					"(no system report problem, exception caught to generate a report nevertheless)", e, LOGGER);
			}
			return result;
		}

		/**
		 * Builds up the label path of the current element
		 * (from the top-most predecessor to the current element).
		 *
		 * @param guiStoreElement current selected element
		 *
		 * @return the label path top-down as list
		 */
		public static Iterable<String> getLabelPath(final GuiStoreElement guiStoreElement) {
			// Walks from the element up through its parents and inserts each label at the front,
			// so the list starts at the root. For example, root "Site Store" above element "Home"
			// gives ["Site&nbsp;Store", "Home"].
			final List<String> labelPath = new ArrayList<String>();

			GuiStoreElement parent = guiStoreElement;

			while (parent != null) {
				try {
					final String label = parent.getLanguageSpecificLabel();
					labelPath.add(0, label.replaceAll(" ", "&nbsp;"));
					parent = parent.getParent();
				} catch (RuntimeException e) {
					Logging.logDebug("build label path failed. " +
						"(no system report problem, exception caught to generate a report nevertheless)", e, LOGGER);
					throw e;
				}
			}
			return labelPath;
		}

		/**
		 * Builds up the uid path of the current element
		 * (from the top-most predecessor to the current element).
		 *
		 * @param guiStoreElement current selected element
		 *
		 * @return the uid path top-down as list
		 */
		public static Iterable<String> getUidPath(final GuiStoreElement guiStoreElement) {
			final List<String> uidPath = new ArrayList<String>();
			GuiStoreElement parent = guiStoreElement;
			while (parent != null) {
				final StoreElement element = parent.getStoreElement();
				// Uses the UID where the element has one, otherwise the language-specific label;
				// unlike the label path, spaces are kept. The cast expects each non-null store
				// element in the chain to be an IDProvider.
				if (element != null && ((IDProvider) element).hasUid()) {
					uidPath.add(0, ((IDProvider) element).getUid());
				} else {
					try {
						uidPath.add(0, parent.getLanguageSpecificLabel());
					} catch (RuntimeException e) {
						Logging.logDebug("build uid path failed. " +
							"(no system report problem, exception caught to generate a report nevertheless)", e, LOGGER);
						throw e;
					}
				}
				parent = parent.getParent();
			}
			return uidPath;
		}

		/**
		 * Builds up the id path of the current element
		 * (from the top-most predecessor to the current element).
		 *
		 * @param guiStoreElement current selected element
		 *
		 * @return the id path top-down as list
		 */
		public static Iterable<Long> getIdPath(final GuiStoreElement guiStoreElement) {
			final List<Long> idPath = new ArrayList<Long>();
			GuiStoreElement parent = guiStoreElement;
			while (parent != null) {
				try {
					// Collects the ID of each GUI element, from the root down to the given
					// element.
					idPath.add(0, parent.getId());
					parent = parent.getParent();
				} catch (RuntimeException e) {
					Logging.logDebug("build id path failed. " +
						"(no system report problem, exception caught to generate a report nevertheless)", e, LOGGER);
					throw e;
				}
			}
			return idPath;
		}

		private static String getStringPath(final Iterable<?> path) {
			// Joins the parts with "/" and adds no leading or trailing slash. For example, [1, 42,
			// 97] gives "1/42/97", and an empty path gives "".
			final StringBuilder buf = new StringBuilder();
			for (final Iterator<?> iter = path.iterator(); iter.hasNext(); ) {
				buf.append(iter.next());
				if (iter.hasNext()) {
					buf.append("/");
				}
			}
			return buf.toString();
		}

		/**
		 * Converts the editorial infos into a {@link StringBuilder} object.
		 *
		 * @return The {@link StringBuilder} object with all infos.
		 */
		public StringBuilder editorialInfosToString() {
			// Writes a header, a rule line and the bracketed section title, then one "key, tab,
			// value" line per entry in map order; separators become empty lines.
			final StringBuilder buf = new StringBuilder(
				getResourceBundle().getString("fs-resource" +
					".fs.client.dialog.ShowPropertiesDialog_Informations")
			).append("\n");

			buf.append("____________________________________________________________\n\n");
			buf.append("[").append(getResourceBundle().getString(
				"fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Editorial")).append("]\n");
			for (final Map.Entry<String, String> entry :
				collectEditorialInfos(getGuiStoreElement()).entrySet()) {
				if (EMPTY_ROW_MARKER.equals(entry.getValue())) {
					buf.append("\n");
					continue;
				}
				final String key = entry.getKey();
				// Keys shorter than 8 characters get two tabs so that values line up. For example,
				// "UID" (3 characters) gets two tabs and "Revision" (8 characters) gets one.
				buf.append(key).append(key.length() < 8 ? "\t\t" : "\t").append(entry.getValue()).append("\n");
			}
			return buf;
		}

		/**
		 * Converts the technical infos into a {@link StringBuilder} object.
		 *
		 * @return The {@link StringBuilder} object with all infos.
		 */
		public CharSequence technicalInfosToString() {
			// Starts with a newline so that it follows the rule line appended by
			// exportToClipboard.
			final StringBuilder buf = new StringBuilder("\n");
			buf.append("[").append(getResourceBundle().getString(
				"fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Technical")).append("]\n");
			for (final Map.Entry<String, String> entry :
				collectTechnicalInfos(getGuiStoreElement()).entrySet()) {
				if (EMPTY_ROW_MARKER.equals(entry.getValue())) {
					buf.append("\n");
					continue;
				}
				final String key = entry.getKey();
				buf.append(key).append(key.length() < 8 ? "\t\t" : "\t").append(entry.getValue()).append("\n");
			}
			return buf;
		}

		/**
		 * Converts the current element to Html code.
		 *
		 * @return The report as html code.
		 */
		public String getHtml(final GuiStoreElement element) {
			// Concatenates the editorial table and the technical table for the given element,
			// neither stripped. The template check inside createHtmlTable uses the model's own
			// element, not the parameter.
			return createHtmlTable(collectEditorialInfos(element), true, false).append(
				createHtmlTable(collectTechnicalInfos(element), false, false)).toString();
		}


		/**
		 * Returns the icon for the currently selected element
		 *
		 * @param node     a {@link IDProvider} instance
		 * @param language a <code>Language</code> instance
		 *
		 * @return an <code>ImageIcon</code> instance or null
		 */
		public ImageIcon getIcon(final IDProvider node, final Language language) {
			// Returns null for a null node or one the user cannot read. Page references, document
			// groups, media and the project root get icons here; all other nodes go to
			// GuiUtil.getIcon.
			if (node != null && node.getPermission().canRead()) {
				if (node instanceof PageRef) {
					if (((PageRef) node).isStartNode()) {
						return IconLibrary.thumbnailPageRefStartNode;
					}
					return IconLibrary.thumbnailPageRef;
				} else if (node instanceof DocumentGroup) {
					return IconLibrary.thumbnailDocumentGroup;
				} else if (node instanceof Media) {
					final Media medium = (Media) node;

					if (medium.getType() == Media.FILE) {
						final de.galbevo.firstspirit.access.store.mediastore.File fileElem =
							(de.galbevo.firstspirit.access.store.mediastore.File) medium.getMediaContent(language);
						final String extension = fileElem == null ? null : fileElem.getExtension();
						// Files whose content is missing or whose extension is shorter than 2
						// characters get the generic leaf icon.
						if (extension == null || extension.length() < 2) {
							return IconLibrary.MEDIASTORE_LEAF;
						} else {
							if (medium.isLanguageDependent()) {
								return IconLibrary.MEDIASTORE_FILE_LANGUAGE;
							} else {
								return IconLibrary.MEDIASTORE_FILE;
							}
						}
					} else {// Picture
						// Non-file media are treated as pictures, and their extension comes from
						// the metadata at the resolution named "ORIGINAL". If reading the metadata
						// throws an IOException, it is logged and the extension falls back to "",
						// which gives the leaf icon.
						final Picture picElem = (Picture) medium.getMediaContent(language);
						final Project project = getHost().getProject();
						assert (project != null);
						final Resolution resolution = project.getResolutionByName("ORIGINAL");
						MediaMetaData metaData = null;
						try {
							metaData = picElem != null ? picElem.getPictureMetaData(resolution) : null;
						} catch (IOException e) {
							Logging.logDebug("Couldn't get picture meta data.", e, LOGGER);
						}
						final String extension = (metaData != null ? metaData.getExtension() : "");
						if (extension == null || extension.length() < 2) {
							return IconLibrary.MEDIASTORE_LEAF;
						}
						if (metaData != null) {
							if (medium.isLanguageDependent()) {
								return IconLibrary.MEDIASTORE_PICTURE_LANGUAGE;
							} else {
								return IconLibrary.MEDIASTORE_PICTURE;
							}
						}
					}
				} else if (node instanceof GuiProjectRoot.ProjectRootElement) {
					// For the project root, logo variant 2 is requested from the server, with the
					// root icon used when nothing comes back.
					final byte[] iconBytes = getLogoImage(2);
					if (iconBytes != null) {
						return new ImageIcon(iconBytes);
					} else {
						return IconLibrary.rootIcon;
					}
				}

				return GuiUtil.getIcon(getHost(), node, language);
			} else {
				return null;
			}
		}

		 /**
	     * Returns an image of the site root logo.
	     *
	     * @param logoId the id of the requested logo variant
	     *
	     * @return an image represented as byte array or {@code null} if logo with an appropriate {@code logoId} was not
	     * found or no connection is available
	     */
	    private byte[] getLogoImage( final int logoId ) {
	        // get a service connection
	        final GuiHost host = getHost();
	        // Returns null when there is no host or no connection. A runtime exception from the
	        // server manager is logged and also gives null, so getIcon falls back to the root
	        // icon.
	        if (host != null) {
	            final ServerConnection serverConnection = (ServerConnection) host.getConnection();
	            if (serverConnection != null) {
	                try {
	                    return serverConnection.getManager(ServerManager.class).getLogoImage(logoId);
	                } catch (RuntimeException e) {
	                    Logging.logError("getLogoImage - " + e, e, LOGGER);
	                    return null;
	                }
	            }
	        }
	        return null;
	    }

		  /**
		   * {@inheritDoc}
		   */
		  public String getSectionName() {
			  // Section title shown for this section in the report.
			  return getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Object_Informations");
		  }

		  /**
		   * {@inheritDoc}
		   */
		  public void setContent(final String value) {
			  // not implemented
		  }

		  /**
		   * {@inheritDoc}
		   */
		  public String getContent() {
			  // Empty; the tables of this section come from getSubSections.
			  return "";
		  }

		/**
		 * {@inheritDoc}
		 */
		public boolean isPreFormatted() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSubSection() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean showInToc() {
			// Lists this section in the report's table of contents.
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getId() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getFileReference() {
			return null;
		}

		public boolean insertBlankLineAfter() {
			return false;
		}

		public boolean insertBlankLineBefore() {
			return false;
		}

		public List<ReportSection> getSubSections() {
			// Builds a new list on every call, with both tables collected again and stripping on.
			// Separators therefore split tables, and no view-template link appears; the
			// sub-section IDs are "EDITORIALINFOS" and "TECHNICALINFOS".
			final List<ReportSection> result = new LinkedList<ReportSection>();
			result.add(
				new ReportSubSection(
					getResourceBundle().getString(
						"fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Editorial"),
					createHtmlTable(collectEditorialInfos(getGuiStoreElement()), true, true).toString(),
					"EDITORIALINFOS"));
			result.add(
				new ReportSubSection(
					getResourceBundle().getString(
						"fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations_Technical"),
					createHtmlTable(collectTechnicalInfos(getGuiStoreElement()), false, true).toString(),
					"TECHNICALINFOS"));
			return result;
		}

		public void setSubSections(final List<ReportSection> subsections) {
			getSubSections().addAll(subsections);
		}

		public void addSubSection(final ReportSection subSection) {
			getSubSections().add(subSection);
		}


		  /**
			* Creates an {@link Report}.
			*
			* @return system report instance with current exception list
			* and thread dump
			*/
		  public Report createReport() {
			  // The exception collector must be registered with LookUp; its log entries become the
			  // report's XML data.
			  final ClientExceptionCollector collector = LookUp.getNotNull(ClientExceptionCollector.class);
			  final List<LogEntry> entries = collector.getEntries();

			  final XmlReportData data = new ClientXmlReportDataImpl(this.getHost(), entries);
			  final Report systemReport = new XmlSystemReportImpl(getHost(), data);
			  // These creator, time stamp and default comment values stand unless the caller
			  // replaces them, as the dialog's comment panel does before opening the report.
			  systemReport.setCreator(getAuthor());
			  systemReport.setTimeStamp(System.currentTimeMillis());
			  systemReport.setComment("automatically generated report data.");

			  // Attaches the string produced by DeadLockMonitor.dumpAll, called with an empty
			  // ThreadInfo array, as the report's thread dump.
			  final String dumpString = DeadLockDetector.DeadLockMonitor.dumpAll(new ThreadInfo[0]);
			  systemReport.setThreadDump(dumpString);

			  return systemReport;
		  }

		/**
		 * Returns the author to be used for this report.
		 *
		 * @return author.
		 */
		private String getAuthor() {
			// Same format as the dialog's own getAuthor: the real name directly followed by the
			// login name in parentheses, or the unknown text in parentheses when there is no
			// current user.
			final User user = getHost().getUserService().getUser();
			return (user != null ? user.getRealname() : "") +
				"(" + (user != null ? user.getLoginName() :
				getHost().getResourceBundle().getString("fs-resource.global_Unknown")) + ")";
		}

	}
}
