/*
 * Links a project media file to an online document held through the GData client. It logs in with
 * stored or dialog-entered credentials, makes sure a root folder and a per-project folder exist,
 * then finds or uploads the document and opens it in an embedded browser tab. Login state lives in
 * the user name, password and _isAuthenticated fields, which every login path writes and
 * isAuthenticated reads together. syncDocument stores the remote entry in the shared GDataContext,
 * and onSave reads it back from there; onSave also needs the modification context that
 * updateFileAccessor creates. Browser callbacks then hide the remote save controls, can switch the
 * page to read-only and can fill in the remote login form.
 */
package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.docs.DocumentEntry;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.LoginPanel;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.DocumentGoneException;
import de.galbevo.firstspirit.client.gui.applications.FileAccessor;
import de.galbevo.firstspirit.client.gui.applications.Location;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserListener;
import de.galbevo.firstspirit.client.gui.media.GDataTabApplication;
import de.galbevo.firstspirit.client.gui.media.MediaFileAccessor;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@findbugs.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
public class GDataClient implements DocsModificationContext.ContextListener, BrowserListener {

    /**
     * The class object itself is passed to every Logging call as the log category.
     */
    private static final Class<?> LOGGER = GDataClient.class;

    private final GuiHost _host;

    /**
     * A null user name or password means the credentials are unknown, and authenticate(boolean)
     * then shows the login dialog instead of logging in directly.
     */
    private String _userName = null;
    private char[] _password = null;
    private ApplicationTab<BrowserApplication> _tab;
    private MediaFileAccessor _fileAccessor;
    private final GDataContext _context;
    private DocsModificationContext _modificationContext;
    /**
     * Set only by login attempts; isAuthenticated also requires both credential fields to be
     * non-null, so clearing them logs the client out at once.
     */
    private boolean _isAuthenticated;
    private GDataTabApplication _application;

    /**
     * Preloads the credentials stored for the accessor's project so that authenticate() can log in
     * without a dialog; _isAuthenticated stays false until a login actually succeeds.
     */
    public GDataClient(final ApplicationTab<BrowserApplication> tab, final MediaFileAccessor fileAccessor) {
        _host = LookUp.getNotNull(GuiHost.class);
        _tab = tab;
        _fileAccessor = fileAccessor;
        _context = new GDataContext("FirstSpirit-GDataApp");
        final Pair<String, String> credentials = ClientUtil.getGDataApiCredentials(fileAccessor.getMedia().getProject());
        _userName = credentials.getKey();
        _password = credentials.getValue().toCharArray();
    }

    /**
     * Used only by testLogin; tab and file accessor stay null, so an instance built this way
     * supports nothing beyond the login helpers.
     */
    private GDataClient() {
        _host = LookUp.getNotNull(GuiHost.class);
        _context = new GDataContext("FirstSpirit-GDataApp");
    }


    /**
     * Checks credentials against a fresh context on a throwaway client, so no open session is
     * touched. A captcha dialog may appear, parented on loginPanel, and any authentication failure
     * becomes false.
     */
    public static boolean testLogin(final String userName, final char[] password, final LoginPanel loginPanel) {
        try {
            return new GDataClient().authenticate(new GDataContext("FirstSpirit-GDataApp"), userName, password, loginPanel);
        } catch (AuthenticationException e) {
            Logging.logDebug("Login failed. username=" + userName, e, LOGGER);
            Logging.logError("Login failed. username=" + userName, e, LOGGER);
            return false;
        }
    }


    /**
     * With no entry, falls back to the service's start page; otherwise returns the entry's own
     * document link.
     */
    public static Location getHomeLocation(final DocumentListEntry documentListEntry) {
        if (documentListEntry != null) {
            final String href = documentListEntry.getDocumentLink().getHref();
            return new Location(href);
        }
        return new Location("https://docs.google.com");
    }

    /**
     * Does nothing when already logged in; after a successful login the tab navigates to the
     * default start page, because no document entry is passed.
     */
    public void authenticate() {
        if (!isAuthenticated()) {
            final boolean authenticated = authenticate(false);
            if (authenticated) {
                _tab.getApplication().openUrl(getHomeLocation(null));
            }
        }
    }

    /**
     * force drops the stored credentials, which routes the call to the login dialog. The result is
     * read from isAuthenticated() after the dialog or the direct login.
     */
    public boolean authenticate(final boolean force) {
        if (force) {
            _password = null;
            _userName = null;
        }

        if (_password == null || _userName == null) {
            showLoginDialog();
        } else {
            try {
                // The boolean result is not needed here because a failed login arrives as an
                // exception, which sends the user to the dialog.
                authenticate(_context, _userName, _password, null);
                _isAuthenticated = true;
            } catch (AuthenticationException ignore) {
                _isAuthenticated = false;
                showLoginDialog();
            }
        }

        return isAuthenticated();
    }


    /**
     * Success stores the credentials used on this instance. On a captcha challenge, the captcha
     * image and an answer field are shown; if the user confirms, the login is retried with the
     * token and the answer, and a failing retry propagates its own exception. When the user
     * declines, the image URL cannot be read, or the failure is not a captcha, the client is
     * marked unauthenticated and the original exception is rethrown.
     */
    private boolean authenticate(final GDataContext context, final String userName, final char[] password, final LoginPanel loginPanel) throws AuthenticationException {
        try {
            context.login(userName, new String(password));
            _userName = userName;
            _password = password;
            return true;
        } catch (AuthenticationException e) {
            if (e instanceof GoogleService.CaptchaRequiredException) {
                final GoogleService.CaptchaRequiredException requiredException = (GoogleService.CaptchaRequiredException) e;
                final String captchaToken = requiredException.getCaptchaToken();

                final JLabel image = new JLabel();
                try {
                    image.setIcon((new ImageIcon(new URL(requiredException.getCaptchaUrl()))));
                    final JTextComponent field = new FsTextField();
                    // The field starts with an instruction text from the bundle; whatever it holds
                    // when the dialog closes is sent as the captcha answer.
                    field.setText(getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.CaptureException_WriteLetters"));

                    final JComponent panel = new JPanel(new BorderLayout());
                    panel.add(image, BorderLayout.CENTER);
                    panel.add(field, BorderLayout.SOUTH);

                    // loginPanel supplies the dialog parent when present. The stored-credential
                    // path passes null, so the dialog is shown without a parent there.
                    final int result = CMSDialog.showYesNoDialog(loginPanel != null ? loginPanel.getComponent() : null, "", panel, true);
                    if (result == CMSDialog.YES) {
                        context.login(userName, new String(password), captchaToken, field.getText());
                        _userName = userName;
                        _password = password;
                        return true;
                    }
                } catch (IOException ioe) {
                    final String message = getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.CaptureException_ParsingError");
                    image.setText(message);
                    Logging.logError(message, ioe, LOGGER);
                }
            }
            // Reached for every path that did not return, so a rejected captcha or a non-captcha
            // failure both leave the client logged out.
            _isAuthenticated = false;
            throw e;
        }
    }


    public boolean isAuthenticated() {
        return _isAuthenticated && _userName != null && _password != null;
    }


    /**
     * The callback writes _isAuthenticated itself, so a login made through the dialog counts for
     * later isAuthenticated checks; exceptions are left to LoginPanel.
     */
    private void showLoginDialog() {
        final LoginPanel.LoginService loginService = new LoginPanel.LoginService() {
            @Override
            public boolean authenticate(final String userName, final char[] password, final LoginPanel loginPanel) throws Exception {
                _isAuthenticated = GDataClient.this.authenticate(_context, userName, password, loginPanel);
                return _isAuthenticated;
            }
        };

        final LoginPanel loginPanel = new LoginPanel(loginService, IconLibrary.FSlogoConnection);
        loginPanel.asDialog(getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.LoginDialog_Title"));
    }


    /**
     * The order matters. First the folders are ensured (FirstSpirit, then the project folder).
     * Then the document is found by search, with a fallback to a lookup in the project folder.
     * With forceUpload, whatever entry is found is deleted and a fresh upload takes its place.
     * Exceptions are logged and not rethrown, and the progress frame is always hidden. Returns
     * whether the sync succeeded.
     */
    public boolean syncDocument(final boolean forceUpload) {
        // The outcome of the login is not checked; if it failed, the remote calls below throw, and
        // the catch block turns that into a false result.
        if (!isAuthenticated()) {
            authenticate();
        }


        // Created before the try so that the finally block can hide the frame on every exit.
        final ProgressBarFrame progress = createProgressFrame("");
        try {
            final String filename = Util.makeFilename(_fileAccessor);

            final String syncDocument = getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.ProgressText_SyncDocument", filename);
            Logging.logDebug(syncDocument, LOGGER);
            progress.setText(syncDocument);

            final Project project = _fileAccessor.getMedia().getProject();
            final DocumentListEntry rootFolder = createFolderIfAbsent(progress, "", "FirstSpirit");
            // The project folder is named after the project's name with its id in brackets;
            // project "Demo" with id 42 gives "Demo(42)".
            final DocumentListEntry projectFolder = createFolderIfAbsent(progress, rootFolder.getResourceId(), project.getName() + '(' + project.getId() + ')');

            final Search search = new Search(_context);
            DocumentListEntry documentListEntry = search.find(filename);

            // Cases: found and forceUpload, the entry is deleted and re-uploaded in the else-if
            // branch; not found, the project folder is searched, and a hit is kept unless
            // forceUpload deletes it; nothing found at all, the document is uploaded.
            if (forceUpload) {
                // delete existing doc
                deleteEntry(documentListEntry);
            }

            if (documentListEntry == null) {
                documentListEntry = getEntry(projectFolder.getTitle().getPlainText(), filename);

                if (forceUpload) {
                    deleteEntry(documentListEntry);
                }

                if (documentListEntry == null || forceUpload) {
                    final ClientDocumentUpload documentUpload = new ClientDocumentUpload(progress, filename, projectFolder).invoke();
                    documentListEntry = documentUpload.getDocumentListEntry();
                }
            } else if (forceUpload) {
                final ClientDocumentUpload documentUpload = new ClientDocumentUpload(progress, filename, projectFolder).invoke();
                documentListEntry = documentUpload.getDocumentListEntry();
            }

            // update the representation of the document
            progress.setText(getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.ProgressText_UpdatingRepresentation", filename));
            // The entry is stored in the shared context whether or not it was refreshed, because
            // onSave takes the remote document from there.
            if (Util.needsUpdate(documentListEntry, _fileAccessor)) {
                documentListEntry = Util.updateDocument(_context, documentListEntry, _fileAccessor);
            }
            _context.setDocument(documentListEntry);


            // open in browser
            progress.setText(getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.ProgressText_OpeningDocument", filename));
            // Captured for the listener below, which compares completed page URLs against this
            // exact link.
            final String documentHref = documentListEntry.getDocumentLink().getHref();
            _tab.getApplication().openUrl(documentHref);

            // A one-shot listener: it acts on the first completed page whose URL matches the
            // document link and then removes itself, so later navigation does not re-run the
            // scripts.
            _tab.getApplication().addBrowserListener(new BrowserListener() {
                @Override
                public void onLocationChange(final String url) {
                }

                @Override
                public void onDocumentComplete(final String url) {
                    int idx = url.lastIndexOf('#');
                    final String uri = idx > -1 ? url.substring(0, idx) : url;
                    if (documentHref.equals(uri)) {
                        if (_fileAccessor.isReadOnly()) {
                            setReadOnly();
                        }

                        hideGoogleDocsSaveButton();

                        _tab.getApplication().removeBrowserListener(this);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            Logging.logError("Failed processing document!", e, LOGGER);
            return false;
        } finally {
            progress.setVisible(false);
        }
    }


    /**
     * A null entry, meaning nothing was found, is ignored, so callers need not check before
     * deleting.
     */
    private void deleteEntry(DocumentListEntry documentListEntry) throws IOException, ServiceException {
        if (documentListEntry != null) {
            new Delete(_context).invoke(documentListEntry.getResourceId());
        }
    }

    /**
     * Takes the first folder with an exactly matching title among all listed folders; the parent
     * is not compared, so a same-named folder elsewhere is reused. Progress text changes only when
     * a folder must be created.
     */
    private DocumentListEntry createFolderIfAbsent(final ProgressBarFrame progress, final String parentFolderResourceId, final String folderName) throws IOException, ServiceException {
        // check for folder first
        DocumentListEntry folder = null;

        final ListFeed listFeed = new ListFeed(_context);
        for (final DocumentListEntry folderEntry : listFeed.listFolders()) {
            if (folderEntry.getTitle().getPlainText().equals(folderName)) {
                folder = folderEntry;
                break;
            }
        }

        // create folder if none existed
        if (folder == null) {
            progress.setText(getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.ProgressText_CreatingFolder", parentFolderResourceId + '/' + folderName));
            final New newHandler = new New(_context);
            folder = newHandler.createFolder(folderName, parentFolderResourceId);
        }
        return folder;
    }


    /**
     * Looks inside each folder whose title equals folderTitle and returns the first child with an
     * exactly equal title. Remote errors are logged and give null, which syncDocument treats as
     * absent and answers with an upload.
     */
    private DocumentListEntry getEntry(final String folderTitle, final String title) {
        final ListFeed listFeed = new ListFeed(_context);

        try {
            final List<DocumentListEntry> documentListEntryList = listFeed.listFolders();

            for (final DocumentListEntry documentListEntry : documentListEntryList) {
                String title1 = documentListEntry.getTitle().getPlainText();
                if (title1.equals(folderTitle)) {
                    final List<DocumentListEntry> contents = listFeed.listContents(documentListEntry.getResourceId());
                    for (final DocumentListEntry listEntry : contents) {
                        final String title2 = listEntry.getTitle().getPlainText();
                        if (title2.equals(title)) {
                            return listEntry;
                        }
                    }

                }
            }
        } catch (IOException e) {
            Logging.logError("Getting an entry with the specified title=" + title + " failed.", e, LOGGER);
        } catch (ServiceException e) {
            Logging.logError("Getting an entry with the specified title=" + title + " failed.", e, LOGGER);
        }

        return null;
    }

    /**
     * The bar is indeterminate because the remote steps report no progress; the initial text names
     * the file until callers replace it.
     */
    private ProgressBarFrame createProgressFrame(final String title) {
        final ProgressBarFrame progress = new ProgressBarFrame(GuiUtil.getActiveFrame(), title, true, true, 100, true);
        progress.setIndeterminate(true);
        progress.setText("Processing document (" + _fileAccessor.getFileName() + ')');
        progress.setVisible(true);
        return progress;
    }

    @Override
    public void onChange() {
    }


    /**
     * Round trip on save: the remote document is refreshed from the accessor, exported into a temp
     * file and written back into the accessor. The entry then gets the media's last-change time
     * and revision as its version, is pushed again and stored in the context, and the modified
     * flag is reset. It needs syncDocument to have stored an entry and updateFileAccessor to have
     * created the modification context.
     */
    @Override
    @findbugs.SuppressWarnings({"OBL_UNSATISFIED_OBLIGATION", "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE"})
    public void onSave() {
        DocumentListEntry documentListEntry = _context.getDocument();
        if (documentListEntry == null) {
            throw new IllegalStateException("Remote DocumentListEntry not found.");
        }

        File tempFile = null;
        FileInputStream stream = null;
        try {
            // update remote doc with _fileAccessor
            documentListEntry = Util.updateDocument(_context, documentListEntry, _fileAccessor);

            // download for updating _fileAccessor
            final Download download = new Download(_context);

            final String filename = _fileAccessor.getFileName();
            // The download API writes to a path, so the content passes through a temp file named
            // after the accessor's file.
            tempFile = FileUtilities.createTempFile(filename);

            Logging.logDebug("Saving - oldRevision=" + _fileAccessor.getMedia().getRevision().getId(), LOGGER);
            download.invoke(documentListEntry.getResourceId(), tempFile.getAbsolutePath());

            stream = new FileInputStream(tempFile);
            _fileAccessor.write(stream, tempFile.length());

            // update documentListEntry
            final DateTime dateTime = new DateTime(_fileAccessor.getMedia().getLastChanged(), TimeZone.getDefault().getRawOffset() / 60000);
            documentListEntry.setUpdated(dateTime);
            documentListEntry.setVersionId(Util.getRevisionString(_fileAccessor));

            _context.setDocument(Util.updateDocument(_context, documentListEntry, _fileAccessor));

            _modificationContext.resetModfied();

            Logging.logDebug("Saved - uid=" + _fileAccessor.getMedia().getUid(), LOGGER);

            // Only set when a tab application was registered through setApplication; tearDown
            // clears it again.
            if (_application != null) {
                _application.updateRevisionCache(_fileAccessor);
            }
        } catch (IOException e) {
            Logging.logError("Saving failed.", e, LOGGER);
        } catch (ServiceException e) {
            Logging.logError("Saving failed.", e, LOGGER);
        } finally {
            // The stream is closed before the temp file is deleted, so no open handle remains on
            // the file at delete time.
            IoUtil.safeClose(stream);

            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    @Override
    public void onLocationChange(final String url) {
    }

    @Override
    public void onDocumentComplete(final String s) {
        // Gives the browser tab keyboard focus whenever a page finishes loading.
        _tab.getApplication().focus();
    }


    public ApplicationTab<BrowserApplication> getTab() {
        return _tab;
    }

    public MediaFileAccessor getFileAccessor() {
        return _fileAccessor;
    }


    /**
     * The first call creates the modification context and registers this client with it, so
     * onChange and onSave arrive here; later calls only point the existing context at the new
     * accessor. The accessor is given the context in both cases.
     */
    public void updateFileAccessor(final MediaFileAccessor fileAccessor) {
        _fileAccessor = fileAccessor;
        if (_modificationContext == null) {
            _modificationContext = new DocsModificationContext(_context, _fileAccessor);
            _modificationContext.addContextListener(this);
        }

        _modificationContext.setAccessor(fileAccessor);
        _fileAccessor.inject(_modificationContext);
    }


    /**
     * Acts only after updateFileAccessor ran, because only then was there a context listener to
     * detach; it also removes this client from the browser's listeners.
     */
    public void tearDown() {
        if (_modificationContext != null) {
            _modificationContext.removeContextListener(this);
            _tab.getApplication().removeBrowserListener(this);
            _modificationContext.tearDown();
            _application = null;
        }
    }

    ExtendedResourceBundle getRessourceBundle() {
        return _host.getResourceBundle();
    }

    /**
     * The statements run in an immediately invoked function; if either element is absent the
     * script fails, and that is logged at debug level only.
     */
    public void hideGoogleDocsSaveButton() {
        final BrowserApplication application = _tab.getApplication();
        final StringBuilder buf = new StringBuilder();
        buf.append("(function(){");
        buf.append("document.getElementById('docs-titlebar-save').style.visibility = 'hidden';");
        buf.append("document.getElementById('docs-notice').style.visibility = 'hidden';");
        buf.append("})();");
        try {
            application.executeScript(buf.toString());
        } catch (Exception e) {
            Logging.logDebug("Script Error: could not hide save button.", e, LOGGER);
        }
    }


    /**
     * Fills the remote login form with the stored credentials and submits it. Called with 0, a
     * replaced page leads to retries with 1 and 2, and the call with 3 only logs, so there are at
     * most three attempts. A page with a captcha input is left alone so that the user can type the
     * answer.
     */
    public void tryInjectCredentials(int retryCount) {
        if (retryCount == 3) {
            Logging.logError("Retry count (3) exceeded.", LOGGER);
            return;
        }

        final BrowserApplication application = _tab.getApplication();
        // Fetched once per attempt; if the page is replaced meanwhile, DOM access throws
        // DocumentGoneException and the retry below reads the new document.
        org.w3c.dom.Document document = application.getCurrentDocument();

        try {
            final NodeList inputs = document.getElementsByTagName("input");
            for (int j = 0; j < inputs.getLength(); j++) {
                Element input = (Element) inputs.item(j);
                if ("logincaptcha".equals(input.getAttribute("id"))) {
                    return; // skip auto-login, user has to enter captcha
                }
            }

            final NodeList forms = document.getElementsByTagName("form");
            for (int i = 0; i < forms.getLength(); i++) {
                final Element form = (Element) forms.item(i);
                if ("gaia_loginform".equals(form.getAttribute("id"))) {
                    String username = _userName;

                    final String action = form.getAttribute("action");
                    // For forms whose action contains that text only the part of the user name
                    // before the first '@' is sent.
                    if (action.contains("service=wise")) {
                        username = _userName.split("@")[0];
                    }
                    final StringBuilder buf = new StringBuilder();
                    buf.append("(function(){");
                    buf.append("var form=document.getElementById('gaia_loginform');");
                    // convertToScript turns each value into a script literal before it is placed
                    // in the form.
                    buf.append("form.elements['Email'].value=").append(application.convertToScript(username)).append(';');
                    buf.append("form.elements['Passwd'].value=").append(application.convertToScript(String.valueOf(_password))).append(';');
                    // Where document.all exists the form is submitted directly; otherwise a
                    // synthetic mouse click is sent to the sign-in button.
                    buf.append("if (document.all) { ");
                    buf.append("form.submit();");
                    buf.append("} else { ");
                    buf.append("var evt=document.createEvent('MouseEvents');");
                    buf.append("evt.initMouseEvent('click',true,true,window,0,0,0,0,0,false,false,false,false,0,null);");
                    buf.append("form.elements['signIn'].dispatchEvent(evt);");
                    buf.append('}');
                    buf.append("})();");

                    try {
                        application.executeScript(buf.toString());
                    } catch (Exception e) {
                        Logging.logDebug("Script Error: may be login form changed.", e, LOGGER);
                    }
                    // Only the first form with the matching id is filled.
                    break;
                }
            }
        } catch (DocumentGoneException ignore) {
            // Seems as if the document has exchanged since this method got called,
            //  so let's fetch the new document and retry.
            tryInjectCredentials(retryCount + 1);
        }
    }

    /**
     * Runs the bundled script on the current page; a missing resource or a script error is logged
     * at debug level and the page stays editable.
     */
    private void setReadOnly() {
        final BrowserApplication application;
        try {
            application = _tab.getApplication();
            application.executeScript(getScript("googledocs.js"));
        } catch (Exception e) {
            Logging.logDebug("Script Error: could net set read only mode.", e, LOGGER);
        }
    }

    /**
     * Resolves the name relative to this class's package and reads it as UTF-8. A missing resource
     * or a failed read ends in IllegalStateException.
     */
    private static String getScript(String filename) {
        final InputStream resourceAsStream = GDataClient.class.getResourceAsStream(filename);
        if (resourceAsStream != null) {
            try {
                return IoUtil.streamToString(resourceAsStream, "UTF-8");
            } catch (IOException e) {
                Logging.logDebug("Could not load '" + filename + '\'', e, LOGGER);
            } finally {
                IoUtil.safeClose(resourceAsStream);
            }
        }
        throw new IllegalStateException("Could not load '" + filename + '\'');
    }

    /**
     * Registering the application makes onSave refresh its revision cache after each save.
     */
    public void setApplication(final GDataTabApplication application) {
        _application = application;
    }


    /**
     * One-shot upload helper: invoke copies the accessor's content into a temp file, uploads it
     * into the project folder and applies the accessor's state to the new entry.
     * getDocumentListEntry returns null until invoke has completed.
     */
    private class ClientDocumentUpload {

        private final ProgressBarFrame _progress;
        private final String _filename;
        private final DocumentListEntry _projectFolder;
        private DocumentListEntry _documentListEntry;


        private ClientDocumentUpload(final ProgressBarFrame progress, final String filename, final DocumentListEntry projectFolder) {
            _progress = progress;
            _filename = filename;
            _projectFolder = projectFolder;
        }

        public DocumentListEntry getDocumentListEntry() {
            return _documentListEntry;
        }

        @findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
        public ClientDocumentUpload invoke() throws IOException, ServiceException {
            final String msg = getRessourceBundle().getMessage("fs-resource.fs.client.gui.media.GDataClient.ProgressText_TransferDocument", _filename);
            _progress.setText(msg);

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug(msg, LOGGER);
            }

            InputStream stream = null;
            File tempFile = null;
            try {
                stream = createStream(_fileAccessor);
                tempFile = FileUtilities.createTempFile(_filename);
                IoUtil.copyStream(stream, new FileOutputStream(tempFile));

                // The upload API takes a file path, which is why the content is copied to disk
                // first.
                _documentListEntry = Util.updateDocument(_context, uploadNewDocument(tempFile), _fileAccessor);
            } finally {
                // The temp file is deleted whether or not the upload succeeded.
                if (tempFile != null) {
                    tempFile.delete();
                }

                IoUtil.safeClose(stream);
            }

            return this;
        }


        /**
         * When the accessor yields no stream, the content is fetched from the URL that the
         * accessor creates.
         */
        private InputStream createStream(FileAccessor fileAccessor) throws IOException {
            InputStream stream = fileAccessor.read();
            if (stream == null) {
                final String string = fileAccessor.createUrl();
                final URL url = new URL(string);
                stream = url.openStream();
            }
            return stream;
        }


        /**
         * The version id carries the accessor's revision, and the edit flags mirror its read-only
         * state, so a read-only media file becomes an immutable, non-editable remote document.
         */
        private DocumentListEntry uploadNewDocument(final File tempFile) throws IOException, ServiceException {
            final DocumentEntry newDocument = new DocumentEntry();
            newDocument.setVersionId(Util.getRevisionString(_fileAccessor));
            newDocument.setCanEdit(!_fileAccessor.isReadOnly());
            newDocument.setImmutable(_fileAccessor.isReadOnly());

            return new Upload(_context).invoke(newDocument, tempFile.getAbsolutePath(), _filename, _projectFolder.getResourceId());
        }
    }
}
