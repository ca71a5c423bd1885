/*
 * Serves file-transfer requests over HTTP in two phases, a challenge and login handshake and then
 * encrypted object-stream commands. A client first requests a challenge for a user name and then
 * logs in with a response computed from that challenge and the user's configured password. After
 * login, each request carries an encrypted object stream that names a command such as list,
 * upload, download or rename, or an access-control-database operation. Users, allowed client
 * addresses and allowed directories come from a properties file that init loads and a timer
 * re-reads each minute when the file's length or modification time changes. Each command notifies
 * the registered TransferListeners before and after the work, and passes address and path checks
 * against the profiles. The servlet stores itself in the servlet context so other code can look it
 * up and register listeners.
 */
package de.galbevo.firstspirit.client.io.crc;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.ArcfourInputStream;
import de.galbevo.common.crypto.ArcfourOutputStream;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.service.permission.Priority;
import de.galbevo.firstspirit.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * CRC Transfer Servlet
 */
@SuppressWarnings({"initialization", "ClassWithoutConstructor"})
public class CRCTransferServlet extends HttpServlet {

    // Passed as the source argument to every Logging call in this class.
    private static final Class<?> LOGGER = CRCTransferServlet.class;

    // Name of the servlet-context attribute that holds this instance, set in init and removed in
    // destroy.
    private static final String CRC_TRANSFER_SERVLET = "CRCTransferServlet";
    private static final String INI_FILE_NAME = "crcTransfer.ini";
    // HTTP session attribute keys: CHALLENGE and USER exist only between the challenge and login
    // steps, and CRC_SESSION exists from a successful login until logout.
    private static final String CRC_SESSION = "crcSession";
    private static final String USER = "user";
    private static final String CHALLENGE = "challenge";

    // Used as both the initial delay and the repeat period of the reload timer, so the first
    // re-check happens one minute after init.
    private static final long CHECK_INTERVAL = 60L * 1000L; // 60 sec

    private static final String ENCODING = "UTF-8";

    // Login name to password, filled from the USERS property; loadIniFile clears and refills it,
    // and login reads it.
    private final Map<String, String> _users;
    // Profiles in the order they appear in PROFILES; checkIp and checkFile grant access when any
    // profile that lists the user matches.
    private final List<Profile> _profiles;
    // Gives each challenge a distinct prefix, even when the same user and host ask twice within
    // one millisecond.
    private final AtomicLong _authChallengeCounter;
    // A concurrent queue, so listeners can be added or removed while requests are iterating over
    // it.
    private final Queue<TransferListener> _listeners;
    // Length XOR lastModified of the ini file at its last successful load; it starts at 0 and is
    // compared on each reload attempt.
    private long _iniFileHash;
    private Timer _timer;


    // The collections are created once here; init and destroy only clear them, so the final
    // references never change.
    public CRCTransferServlet() {
        _users = new HashMap<String, String>();
        _profiles = new ArrayList<Profile>();
        _authChallengeCounter = new AtomicLong();
        _listeners = new ConcurrentLinkedQueue<TransferListener>();
    }

    @Override
    @SuppressWarnings({"AssignmentToSuperclassField", "CallToSuspiciousStringMethod"})
    public void init(ServletConfig config) throws ServletException {
        // Must run first, because loadIniFile and the attribute registration below need the config
        // and context that super.init stores.
        super.init(config);
        _users.clear();
        _profiles.clear();
        _listeners.clear();

        // A load failure is logged but not rethrown, so the servlet still starts; with empty
        // tables every login ends in "Unknown user!".
        try {
            loadIniFile();
        } catch (Exception e) {
            Logging.logError("Error loading IniFile - " + e, e, LOGGER);
        }

        getServletContext().setAttribute(CRC_TRANSFER_SERVLET, this);
        // Starts the periodic reload check; init itself performs the first load.
        startTimer();
    }

    // Synchronized because init and the timer thread both call it. The path comes from the
    // "iniPath" init parameter, or else from the real path of /WEB-INF/crcTransfer.ini.
    private synchronized void loadIniFile() throws IOException {
        final ServletConfig servletConfig = getServletConfig();
        String path = servletConfig.getInitParameter("iniPath");
        if (path == null) {
            path = getServletContext().getRealPath("/WEB-INF/" + INI_FILE_NAME);
        }
        final File iniFile = new File(path);

        if (iniFile.exists()) {
            // Cheap change detection: altering the file's size or timestamp almost always changes
            // this value, so the file is reparsed only when it has actually been edited.
            final long hash = iniFile.length() ^ iniFile.lastModified();
            if (hash != _iniFileHash) {
                // The tables are emptied only when a changed file is about to be parsed; if the
                // file is missing, the previous tables stay in use and only an error is logged.
                _profiles.clear();
                _users.clear();
                final Properties props = new Properties();
                try (final FileInputStream fin = new FileInputStream(iniFile)) {
                    props.load(fin);
                }
                parseProperties(_users, _profiles, props);
                // Set only after parsing succeeds, so a file that failed to parse is tried again
                // on the next timer tick.
                _iniFileHash = hash;
                Logging.logInfo("IniFile loaded: " + path, LOGGER);
                Logging.logInfo(_users.size() + " user, " + _profiles.size() + " profiles", LOGGER);
            }
        } else {
            Logging.logError("IniFile not found: " + path, LOGGER);
        }
    }

    // Expects USERS as a comma list of login:password and PROFILES as a comma list of profile
    // names. Both keys must be present, because StringTokenizer cannot be built on a null string.
    // For each profile, the optional keys name.user, name.ip and name.dir each hold a comma list.
    @SuppressWarnings({"CallToStringEquals", "AssignmentToForLoopParameter"})
    static void parseProperties(final Map<String, String> users, final List<Profile> profiles, final Properties properties) {

        // Users...
        StringTokenizer st = new StringTokenizer(properties. getProperty("USERS"), ",");
        while (st.hasMoreTokens()) {
            final String token = st.nextToken().trim();
            // A token without a colon is skipped. The password is everything after the first
            // colon, so " bob:se:cret " trims to "bob:se:cret" and gives login "bob" and password
            // "se:cret". A repeated login overwrites the earlier password.
            final int i = token.indexOf(':');
            if (i != -1) {
                final String login = token.substring(0, i);
                final String password = token.substring(i + 1);
                users.put(login, password);
            }
        }

        // Profiles...
        final List<String> profileNames = new ArrayList<String>();
        st = new StringTokenizer(properties.getProperty("PROFILES"), ",");
        while (st.hasMoreTokens()) {
            profileNames.add(st.nextToken().trim());
        }

        // Each listed name yields a new Profile, so a name listed twice produces two profiles with
        // identical contents.
        for (String name : profileNames) {
            final Profile profile = new Profile(name);

            // Users
            String s = properties.getProperty(name + ".user");
            if (s != null) {
                st = new StringTokenizer(s, ",");
                while (st.hasMoreTokens()) {
                    final String user = st.nextToken().trim();
                    profile.addUser(user);
                }
            }

            // ip's
            s = properties.getProperty(name + ".ip");
            if (s != null) {
                st = new StringTokenizer(s, ",");
                while (st.hasMoreTokens()) {
                    final String ip = st.nextToken().trim();
                    profile.addIp(ip);
                }
            }

            // directories
            s = properties.getProperty(name + ".dir");
            if (s != null) {
                st = new StringTokenizer(s, ",");
                while (st.hasMoreTokens()) {
                    String dir = st.nextToken().trim();
                    // Brings each directory into the form checkFile compares against:
                    // system-property placeholders are replaced, then the text is lowercased,
                    // backslashes become slashes, and one trailing slash is dropped. For example,
                    // "C:\Data\Export\" becomes "c:/data/export".
                    dir = StringUtil.replaceSystemProperties(dir).toLowerCase(Locale.ENGLISH);
                    dir = dir.replace('\\', '/');
                    if (dir.endsWith("/")) {
                        dir = dir.substring(0, dir.length() - 1);
                    }
                    profile.addDir(dir);
                }
            }

            profiles.add(profile);
        }
    }

    // Any earlier timer is cancelled first, so calling init again does not leave two reload
    // threads running.
    private void startTimer() {
        if (_timer != null) {
            _timer.cancel();
        }
        final TimerTask iniReloadTimer = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Exceptions are caught inside run because an exception escaping a TimerTask
                    // kills the Timer thread and stops all later reloads.
                    loadIniFile();
                } catch (Exception e) {
                    Logging.logError("Error loading IniFile - " + e, e, LOGGER);
                }
            }
        };
        _timer = new Timer("CRCTransferServlet.reloadIni");
        // The thread created by new Timer(String) is not a daemon thread, so it keeps running
        // until stopTimer cancels it.
        _timer.schedule(iniReloadTimer, CHECK_INTERVAL, CHECK_INTERVAL);
    }

    private void stopTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    @SuppressWarnings({"AssignmentToNull"})
    public void destroy() {
        // The timer is stopped before the tables are cleared, so no further reload gets scheduled
        // to refill them.
        stopTimer();
        _users.clear();
        _profiles.clear();
        _listeners.clear();
        getServletContext().removeAttribute(CRC_TRANSFER_SERVLET);
    }

    // Listeners added here are called before and after each matching command in crcService; init
    // and destroy discard them.
    public void addTransferListener(TransferListener transferListener) {
        _listeners.add(transferListener);
    }

    public void removeTransferListener(TransferListener transferListener) {
        _listeners.remove(transferListener);
    }

    // The "action" parameter selects challenge, login or logout. Any other value, including a
    // missing one, is treated as an encrypted command request, which needs a completed login on
    // the same HTTP session.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        final HttpSession session = request.getSession();
        final String action = request.getParameter("action");

        try {
            // The challenge has the form counter-millis-user@remoteHost, for example
            // "7-<millis>-alice@h" for the seventh challenge, sent to alice from host h.
            if ("challenge".equals(action)) {
                String user = request.getParameter("user");
                if (user == null) {
                    throw new ServletException("Missing parameter: " + USER);
                }
                // A pending challenge blocks a new one and gives 403. The challenge is removed
                // only by a successful login or by logout, so a session whose login failed has to
                // log out before it can ask again.
                if (session.getAttribute(CHALLENGE) != null) {
                    throw new IllegalAccessException("Challenge error!");
                }
                final String challenge =
                        _authChallengeCounter.incrementAndGet() + "-" + System.currentTimeMillis() + '-' + user
                                + '@' + request.getRemoteHost();
                session.setAttribute(CHALLENGE, challenge);
                // The user is stored alongside the challenge, so login proves knowledge of the
                // password for the name given at challenge time and does not take a user from the
                // login request.
                session.setAttribute(USER, user);

                // The content length comes from the UTF-8 byte count rather than the character
                // count, which matters for non-ASCII user names.
                final byte[] bytes = challenge.getBytes(ENCODING);
                response.setContentType("text/plain; charset=" + ENCODING);
                response.setCharacterEncoding(ENCODING);
                response.setContentLength(bytes.length);
                response.getOutputStream().write(bytes);

            } else if ("login".equals(action)) {
                // Login needs the challenge and user saved by the challenge step, plus a
                // "response" parameter. Missing data raises a ServletException, which is rethrown,
                // while a wrong user or answer gives 403.
                final String challenge = (String) session.getAttribute(CHALLENGE);
                if (challenge == null) {
                    throw new ServletException("Missing session attribute: " + CHALLENGE);
                }
                final String user = (String) session.getAttribute(USER);
                if (user == null) {
                    throw new ServletException("Missing session attribute: " + USER);
                }
                final String authResponse = request.getParameter("response");
                if (authResponse == null) {
                    throw new ServletException("Missing parameter: response");
                }

                final String password = _users.get(user);
                if (password == null) {
                    throw new IllegalAccessException("Unknown user!");
                }

                // The expected answer is computed by CRCUtil from the stored challenge and
                // password, and the client's answer must match it exactly.
                final String proof = CRCUtil.getAuthResponse(challenge, password);
                if (!authResponse.equals(proof)) {
                    throw new IllegalAccessException("Login failed!");
                }

                // The session key comes from the challenge's auth id and the password, so each
                // login gets its own key, tied to this user and this client address.
                final long authId = CRCUtil.getAuthId(challenge);
                final CRCSessionImpl crcSession =
                        new CRCSessionImpl(user, request.getRemoteAddr(), CRCUtil.getSessionKey(authId, password));

                session.setAttribute(CRC_SESSION, crcSession);
                // Clearing the handshake attributes ends the challenge phase, so this session may
                // later request a new challenge.
                session.removeAttribute(USER);
                session.removeAttribute(CHALLENGE);

                final byte[] bytes = "ok".getBytes(ENCODING);
                response.setContentType("text/plain; charset=" + ENCODING);
                response.setCharacterEncoding(ENCODING);
                response.setContentLength(bytes.length);
                response.getOutputStream().write(bytes);

            } else if ("logout".equals(action)) {
                // Logout writes no body; invalidating the session discards the CRC session and any
                // pending challenge.
                session.removeAttribute(CRC_SESSION);
                session.invalidate();
            } else {
                // Without a logged-in CRC session, the request fails with a ServletException that
                // is rethrown to the container, not with a 403.
                final CRCSessionImpl crc = (CRCSessionImpl) session.getAttribute(CRC_SESSION);
                if (crc == null) {
                    throw new ServletException("No session!");
                }
                // The address is updated before checkIp, so the check uses the address of the
                // current request and not the one seen at login.
                crc.touch(request.getRemoteAddr());

                checkIp(crc);

                // The client nonce comes from the X-CrcNonce header, and a missing or non-numeric
                // value ends in a 500. The server replies with nonce+1, so each direction uses its
                // own derived key: a client nonce of 41 decrypts the request with a key from 41
                // and encrypts the reply with a key from 42.
                final long clientNonce = Long.parseLong(request.getHeader("X-CrcNonce"));
                final long serverNonce = clientNonce + 1;
                response.setHeader("X-CrcNonce", String.valueOf(serverNonce));

                // Constructing the ObjectInputStream reads the stream header from the decrypted
                // request, and constructing the ObjectOutputStream writes its header to the
                // encrypted response.
                final ObjectInputStream oin =
                        new ObjectInputStream(
                                new ArcfourInputStream(
                                        CRCUtil.getRequestKey(clientNonce, crc.getSessionKey()),
                                        request.getInputStream()));
                final ObjectOutputStream oout =
                        new ObjectOutputStream(
                                new ArcfourOutputStream(
                                        CRCUtil.getRequestKey(serverNonce, crc.getSessionKey()),
                                        response.getOutputStream()));

                crcService(crc, oin, oout);
                // Closing the output stream flushes the remaining buffered and encrypted bytes
                // into the response; if crcService throws, neither stream is closed here.
                oout.close();
                oin.close();
            }

        } catch (IllegalAccessException iae) {
            // Handshake failures, address checks and path checks all raise IllegalAccessException,
            // and each is answered with 403 and its message.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, iae.getMessage());
            Logging.logWarning("IllegalAccess: " + iae.getMessage(), iae, LOGGER);
        } catch (Exception e) {
            // A ServletException is logged and rethrown to the container, and any other failure
            // becomes a 500 with no message.
            e.printStackTrace();
            if (e instanceof ServletException) {
                Logging.logError("ServletException: " + e.getMessage(), e, LOGGER);
                throw (ServletException) e;
            }

            Logging.logError("CRCTransferServlet Error!", e, LOGGER);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

    // Reads a command name and then that command's arguments in a fixed order, which the client
    // must write in the same sequence. Most file commands follow the order: before-listeners,
    // checkFile, the operation, after-listeners. Before-listeners therefore also see requests that
    // are then denied, and after-listeners run only if everything succeeded. An unknown command
    // name writes nothing.
    private void crcService(final CRCSessionImpl session, final ObjectInputStream oin, final ObjectOutputStream oout)
            throws IOException, ServletException, IllegalAccessException, StorageException {

        final String action = oin.readUTF();

        // With a null filter, listFiles marks every entry as selected.
        if ("list".equals(action)) {
            final String dir = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeListFiles(session, dir);
            }
            checkFile(session, new File(dir));
            listFiles(new File(dir), null, oout);
            for (TransferListener listener : _listeners) {
                listener.afterListFiles(session, dir);
            }

        } else if ("list2".equals(action)) {
            // Reads a count followed by that many names, and entries of the directory whose names
            // appear in this set are flagged in the reply.
            final String dir = oin.readUTF();
            final int count = oin.readInt();
            final Set<String> fileNames = new HashSet<String>(count);
            
            for (int i = 0; i < count; ++i) {
            	fileNames.add(oin.readUTF());
            }
            
            for (TransferListener listener : _listeners) {
                listener.beforeListFiles(session, dir);
            }
            
            checkFile(session, new File(dir));
            listFiles(new File(dir), fileNames, oout);
            
            for (TransferListener listener : _listeners) {
                listener.afterListFiles(session, dir);
            }
        } else if ("getFile".equals(action)) {
            // Replies with a single CRCFile for the path, or null if it does not exist.
            final String dir = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeGetFile(session, dir);
            }
            checkFile(session, new File(dir));
            getFile(new File(dir), oout);
            for (TransferListener listener : _listeners) {
                listener.afterGetFile(session, dir);
            }

        } else if ("upload".equals(action)) {
            // Reads the path and the append flag; all remaining bytes of the decrypted stream are
            // the file content. Only non-append uploads are logged, so a file sent in several
            // appended chunks is logged once.
            final String path = oin.readUTF();
            final boolean append = oin.readBoolean();
            for (TransferListener listener : _listeners) {
                listener.beforeUpload(session, path, append);
            }

            final File file = new File(path);
            if (!append) {
                Logging.logInfo(session.getLastRemoteAddr() + " " + "Uploading   " + '\'' + file.getAbsolutePath()
                        + '\'', LOGGER);
            }
            checkFile(session, file);
            final File parent = file.getParentFile();
            // Missing parent directories are created; an existing parent, or a path with no
            // parent, needs no action.
            if ((parent != null) && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create directory: " + parent);
            }
            // Runs before the file is opened, so on Windows an existing file takes the requested
            // name case before it is written.
            updateWindowsFilenameCase(file, path);
            try (final OutputStream out = new FileOutputStream(file.getAbsolutePath(), append)) {
                FileUtilities.copyStream(oin, out);
            }
            for (TransferListener listener : _listeners) {
                listener.afterUpload(session, path, append);
            }

        } else if ("download".equals(action)) {
            // The reply holds the file length followed by its bytes, so the client knows how much
            // to read.
            final String path = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeDownload(session, path);
            }

            final File file = new File(path);
            Logging.logInfo(session.getLastRemoteAddr() + " " + "Downloading '" + file.getAbsolutePath() + '\'', LOGGER);
            checkFile(session, file);

            if (!file.exists()) {
                throw new ServletException("File '" + file.getName() + "' not found!");
            }

            oout.writeLong(file.length());
            try (final InputStream in = new FileInputStream(file)) {
                FileUtilities.copyStream(in, oout);
            }

            for (TransferListener listener : _listeners) {
                listener.afterDownload(session, path);
            }

        } else if ("delete".equals(action)) {
            // deleteTree can remove a whole directory and not only a single file, and a missing
            // path or a failed delete raises a ServletException.
            final String path = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeDelete(session, path);
            }

            final File file = new File(path);
            Logging.logInfo(session.getLastRemoteAddr() + " " + "Deleting    " + '\'' + file.getAbsolutePath() + '\'',
                    LOGGER);
            checkFile(session, file);
            if (!file.exists()) {
                throw new ServletException("File '" + file.getName() + "' not found!");
            }
            final boolean success = FileUtilities.deleteTree(file);
            if (!success) {
                throw new ServletException("Unable to delete file '" + file.getName() + "'!");
            }
            for (TransferListener listener : _listeners) {
                listener.afterDelete(session, path);
            }

        } else if ("exists".equals(action)) {
            // Writes whether the path exists after the path passes checkFile.
            final String path = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeExists(session, path);
            }

            final File file = new File(path);
            checkFile(session, file);
            oout.writeBoolean(file.exists());

            for (TransferListener listener : _listeners) {
                listener.afterExists(session, path);
            }

        } else if ("rename".equals(action)) {
            // Both the source and the target path must lie within an allowed directory. The source
            // must exist, and a false result from renameTo becomes a ServletException.
            final String oldPath = oin.readUTF();
            final String newPath = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeRename(session, oldPath, newPath);
            }

            final File oldfile = new File(oldPath);
            final File newfile = new File(newPath);
            Logging.logInfo(session.getLastRemoteAddr() + " " + "Renaming    " + '\'' + oldfile.getAbsolutePath()
                    + "' to '" + newfile.getAbsolutePath() + '\'', LOGGER);
            checkFile(session, oldfile);
            checkFile(session, newfile);

            if (!oldfile.exists()) {
                throw new ServletException("File '" + oldfile.getName() + "' not found!");
            }
            final boolean success = oldfile.renameTo(newfile);
            if (!success) {
                throw new ServletException("Unable to rename file '" + oldfile.getName() + "'!");
            }
            for (TransferListener listener : _listeners) {
                listener.afterRename(session, oldPath, newPath);
            }

        } else if ("mkdir".equals(action)) {
            // A directory that already exists is not an error; mkdirs is called only when the path
            // is missing.
            final String path = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeMkdir(session, path);
            }

            final File file = new File(path);
            Logging.logInfo(session.getLastRemoteAddr() + " " + "Creating    " + '\'' + file.getAbsolutePath() + '\'',
                    LOGGER);
            checkFile(session, file);
            if (!file.exists()) {
                final boolean success = file.mkdirs();
                if (!success) {
                    throw new ServletException("Unable to create dir '" + file.getName() + "'!");
                }
            }
            for (TransferListener listener : _listeners) {
                listener.afterMkdir(session, path);
            }

        } else if ("touch".equals(action)) {
            // setLastModified returns false for a missing file, so touching a path that does not
            // exist raises an IOException.
            final String path = oin.readUTF();
            final long time = oin.readLong();
            for (TransferListener listener : _listeners) {
                listener.beforeTouch(session, path, time);
            }

            final File file = new File(path);
            checkFile(session, file);
            updateWindowsFilenameCase(file, path);

            if (!file.setLastModified(time)) {
                throw new IOException("Unable to set last modified: " + file);
            }

            for (TransferListener listener : _listeners) {
                listener.afterTouch(session, path, time);
            }

        } else if ("switch".equals(action)) {
            // Swaps two existing files through a temporary name, newFile plus "_" plus the last
            // six digits of the current millis, for example "b.xml_123456". The steps rename
            // current to temp, then new to current, then temp to new.
            final String oldName = oin.readUTF();
            final String newName = oin.readUTF();
            for (TransferListener listener : _listeners) {
                listener.beforeSwitch(session, oldName, newName);
            }

            if ((oldName == null) || (newName == null)) {
                throw new IllegalArgumentException("Switching files not specified!");
            }

            // Only this command turns backslashes into slashes before building the File objects.
            final File currentFile = new File(oldName.replace('\\', '/'));
            final File newFile = new File(newName.replace('\\', '/'));

            Logging.logInfo(
                    session.getLastRemoteAddr() + " " + "Switching   " + '\'' + currentFile.getAbsolutePath()
                            + "' and '" + newFile.getAbsolutePath() + '\'', LOGGER);
            checkFile(session, currentFile);
            checkFile(session, newFile);

            if ((!currentFile.exists()) || (!newFile.exists())) {
                throw new ServletException("Switching files not found!");
            }

            boolean success = false;
            final String tmpDate = Long.toString(System.currentTimeMillis());
            final String tmpExtension = '_' + tmpDate.substring(tmpDate.length() - 6);
            final File tempFile = new File(newFile.getAbsolutePath() + tmpExtension);
            if (currentFile.renameTo(tempFile)) {
                if (newFile.renameTo(currentFile)) {
                    if (tempFile.renameTo(newFile)) {
                        success = true;
                    }
                } else {
                    // If the second rename fails, the current file is moved back from its
                    // temporary name; success stays false either way.
                    if (!tempFile.renameTo(currentFile)) {
                        // Restoring not possible.
                    }
                }
            }

            if (!success) {
                throw new ServletException("Unable to switch files!");
            }
            for (TransferListener listener : _listeners) {
                listener.afterSwitch(session, oldName, newName);
            }

        } else if ("ping".equals(action)) {
            // Writes the constant 1, giving the client a round trip through the session keys with
            // no file access.
            oout.writeInt(1);
        }

        else if ("AclAvail".equals(action)) {
            // The Acl commands use the AccessControlDb from the servlet context and do not call
            // checkFile. AclAvail only reports whether that database exists, while the other Acl
            // commands fail with IllegalStateException when it is absent.
            final AccessControlDb db = getAccessControlDb();
            oout.writeBoolean(db != null);

        } else if ("AclCreateAcl".equals(action)) {
            final AccessControlDb db = getAccessControlDb();
            if (db == null) {
                throw new IllegalStateException("No AccessControlDb found!");
            }
            try {
                // The arguments are read as objects in the order name, Priority, List and Map, and
                // the id of the new Acl is written back.
                final Acl acl = db.createAcl((String) oin.readObject(), (Priority) oin.readObject(),
                        (List) oin.readObject(), (Map) oin.readObject());
                oout.writeLong(acl.getId());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class not found - " + e, e);
            }

        } else if ("AclSetFile".equals(action)) {
            // Reads a count, then for each entry a path followed by the element id, uid, tag,
            // length, last-modified time, crc32, acl id and last-update time. The create and
            // update branches consume the same sequence, so the stream stays aligned whichever
            // branch runs.
            final AccessControlDb db = getAccessControlDb();
            if (db == null) {
                throw new IllegalStateException("No AccessControlDb found!");
            }
            try {
                final int count = oin.readInt();
                for (int i = 0; i < count; ++i) {
                    final String path = oin.readUTF();
                    final de.galbevo.firstspirit.acl.File file = db.getFile(path);
                    if (file == null) {
                        db.createFile(path, oin.readLong(), (String) oin.readObject(), (String) oin.readObject(),
                                oin.readLong(), oin.readLong(), oin.readLong(), oin.readLong(), oin.readLong());
                    } else {
                        file.setElementId(oin.readLong());
                        file.setElementUid((String) oin.readObject());
                        file.setElementTag((String) oin.readObject());
                        file.setLength(oin.readLong());
                        file.setLastModified(oin.readLong());
                        file.setCrc32(oin.readLong());
                        file.setAcl(oin.readLong());
                        file.touchLastUpdate(oin.readLong());
                        db.putFile(file);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class not found - " + e, e);
            }

        } else if ("AclFileExists".equals(action)) {
            final AccessControlDb db = getAccessControlDb();
            if (db == null) {
                throw new IllegalStateException("No AccessControlDb found!");
            }
            final de.galbevo.firstspirit.acl.File file = db.getFile(oin.readUTF());
            oout.writeBoolean(file != null);

        } else if ("DeleteOldAclFiles".equals(action)) {
            // Passes a String object and a long to deleteOldFiles, and writes no reply.
            final AccessControlDb db = getAccessControlDb();
            if (db == null) {
                throw new IllegalStateException("No AccessControlDb found!");
            }
            try {
                db.deleteOldFiles((String) oin.readObject(), oin.readLong());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class not found - " + e, e);
            }

        } else if ("DeleteUnusedAcls".equals(action)) {
            // Writes no reply; a failure surfaces only as an exception.
            final AccessControlDb db = getAccessControlDb();
            if (db == null) {
                throw new IllegalStateException("No AccessControlDb found!");
            }
            db.deleteUnusedAcls();
        }
    }

    // Returns null when no database is registered, but throws when one is registered and closed,
    // so AclAvail answers false only in the first case.
    AccessControlDb getAccessControlDb() {
        final AccessControlDb db = (AccessControlDb) getServletContext().getAttribute("AccessControlDb");
        if ((db != null) && (!db.isOpen())) {
            throw new IllegalStateException("AccessControlDb is closed.");
        }
        return db;
    }

    // Writes an int count followed by that many CRCFile objects. A directory yields one object per
    // entry, each flagged true when there is no filter or its name is in the filter. A file yields
    // a count of 1 with the file itself, and a missing path yields a count of 0. Nothing is
    // written when listFiles returns null or the path is neither a file nor a directory.
    private void listFiles(final File path, final Collection<String> fileNames, final ObjectOutputStream oout)
    		throws IOException {
    	if (path.exists()) {
            if (path.isDirectory()) {
            	final File[] files = path.listFiles();
                if (files != null) {
                	oout.writeInt(files.length);
                    for (File file : files) {
                        oout.writeObject(new CRCFile(file, fileNames == null || fileNames.contains(file.getName())));
                    }
                }
            } else if (path.isFile()) {
            	oout.writeInt(1);
                oout.writeObject(new CRCFile(path));
            }
        } else {
        	oout.writeInt(0);
        }
    }

    private void getFile(final File path, final ObjectOutputStream oout) throws IOException {
        if (path.exists()) {
            oout.writeObject(new CRCFile(path));
        } else {
            oout.writeObject(null);
        }
    }

    // Access is allowed when some profile lists the user and either has no addresses, meaning any
    // address, or contains the last remote address as an exact string. A user who appears in no
    // profile is denied.
    private void checkIp(final CRCSessionImpl session) throws IllegalAccessException {
        for (Profile profile : _profiles) {
            if (profile.containsUser(session.getUser())) {
                if ((profile.getAllowedIps().size() == 0) ||
                        profile.getAllowedIps().contains(session. getLastRemoteAddr())) {
                    return; // ACCESS ALLOWED
                }
            }
        }

        throw new IllegalAccessException("Access denied!");
    }

    // Path checks use the same lowercase, slash-separated form as the configured directories, so
    // comparison ignores case and separator style.
    private void checkFile(final CRCSessionImpl session, final File file) throws IllegalAccessException {
        for (Profile profile: _profiles) {
            if (profile.containsUser(session.getUser())) {
                // resolve '..' segments before comparing against the allowed directories
                String name = file.getAbsoluteFile().toPath().normalize().toString()
                        .toLowerCase(Locale.ENGLISH).replace('\\', '/');
                // One trailing slash is removed, so a request for the allowed directory itself is
                // compared equal to it.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                for (String dir : profile.getAllowedDirs()) {
                    // The added "/" stops sibling names that merely share a prefix from matching.
                    // With dir "c:/data", the path "C:\Data\x\..\y.txt" becomes "c:/data/y.txt"
                    // and is allowed, while "c:/database/z" is denied.
                    if (name.equals(dir) || name.startsWith(dir + "/")) {
                        return; // ACCESS ALLOWED
                    }
                }
            }
        }

        throw new IllegalAccessException("File access denied: " + file.getAbsolutePath());
    }

    /**
     * On Windows, renames an existing file so that its name gets the case given by <code>filePath</code>.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private static void updateWindowsFilenameCase(File file, String filePath) {
        if (OsUtil.isWindows()) {
            if (file.exists()) {
                // The result is ignored, so if the rename fails the old name case stays and the
                // caller carries on.
                file.renameTo(new File(filePath));
            }
        }
    }

    // Login state kept in the HTTP session: the user and session key are fixed for the session's
    // life, while the last-use time and address change with each request.
    private static class CRCSessionImpl implements CRCSession {

        private final String _user;
        private final long _created;
        private final byte[] _sessionKey;
        private long _lastUsed;
        private String _lastRemoteHost;

        CRCSessionImpl(final String user, final String remoteAddr, final byte[] sessionKey) {
            _user = user;
            _created = System.currentTimeMillis();
            _sessionKey = sessionKey;
            // Calling touch here makes the creation time and last-use time start out almost equal,
            // with the login address recorded.
            touch(remoteAddr);
        }

        public void touch(String remoteAddr) {
            _lastUsed = System.currentTimeMillis();
            _lastRemoteHost = remoteAddr;
        }

        public long getCreationTime() {
            return _created;
        }

        public long getLastUsageTime() {
            return _lastUsed;
        }

        public String getLastRemoteAddr() {
            return _lastRemoteHost;
        }

        public String getUser() {
            return _user;
        }

        /**
         * Returns the stored array itself; the servlet combines it with each request's nonce to
         * derive the stream keys.
         */
        byte[] getSessionKey() {
            return _sessionKey;
        }
    }

    // A named group of users, client addresses and directories, built from the ini file. The lists
    // keep values in the order added and accept duplicates.
    static class Profile {

        private final String _name;
        private final List<String> _users;
        private final List<String> _ips;
        private final List<String> _dirs;

        Profile(String name) {
            _name = name;
            _users = new ArrayList<String>();
            _ips = new ArrayList<String>();
            _dirs = new ArrayList<String>();
        }

        public String getName() {
            return _name;
        }

        protected void addUser(final String user) {
            _users.add(user);
        }

        void addIp(final String ip) {
            _ips.add(ip);
        }

        void addDir(final String dir) {
            _dirs.add(dir);
        }

        /**
         * An exact, case-sensitive match against the names given in name.user.
         */
        boolean containsUser(final String user) {
            return _users.contains(user);
        }

        public List<String> getAllowedUsers() {
            return _users;
        }

        /**
         * An empty list means any client address is accepted for this profile's users.
         */
        List<String> getAllowedIps() {
            return _ips;
        }

        /**
         * Holds the directories in the lowercased, slash-separated form without a trailing slash
         * that parseProperties produced.
         */
        List<String> getAllowedDirs() {
            return _dirs;
        }
    }

}
