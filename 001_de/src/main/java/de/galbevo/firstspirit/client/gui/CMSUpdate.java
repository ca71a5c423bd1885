/*
 * Replaces the client jar file with one downloaded from the server and keeps a backup to fall back
 * on. doUpdate resolves the target path, opens the download through ConnectionManager and hands
 * both to performUpdate. performUpdate saves a .old backup, writes the download to a .new file on
 * a CopyThread while a progress frame is shown, and then copies the .new file over the original.
 * Any exception in that sequence restores the backup, and doUpdate then returns null instead of
 * the path.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressStream;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A <CODE>CMSUpdate</CODE> handles the automatic update of the FirstSpirit client jar file.
 *
 */
public class CMSUpdate {
    private static boolean performUpdate(Frame frame, ConnectionManager.ClientJarInputStream clientJarInputStream, String filename) {
        // Fallback name used by the restore in the catch block when a failure happens before the
        // real backup path is computed.
        String backupFilename = "fs-client.old";

        try {
            // create backup of old client.jar file
            File f = new File(filename);
            File backup;
            backupFilename = f.getName() + ".old";
            // The prefix up to the file name is the directory part: for "/opt/fs/fs-client.jar"
            // the name starts at index 8, which gives "/opt/fs/fs-client.jar.old".
            backupFilename = filename.substring(0, filename.indexOf(f.getName())) + backupFilename;

            // Any existing backup is deleted before the copy; if the jar does not exist yet, no
            // backup is made and a later failure has nothing to restore.
            if (f.exists()) {
                backup = new File(backupFilename);
                if (backup.exists()) {
                    backup.delete();
                }

                FileUtilities.copyFile(filename, backupFilename);
            }

            // save the new client jar to this location
            String newFilename = f.getName() + ".new";
            newFilename = filename.substring(0, filename.indexOf(f.getName())) + newFilename;
            File newFile = new File(newFilename);

            ProgressBarFrame progressBarFrame = new ProgressBarFrame(
                frame,
                CMSResourceBundle.getString("fs-resource.fs.common.login.UpdateMsg"),
                false,
                true
            );

            // Opening the FileOutputStream with append set to false truncates any leftover .new
            // file.
            CopyThread worker = new CopyThread(
                progressBarFrame,
                clientJarInputStream,
                new FileOutputStream(newFilename, false),
                clientJarInputStream.getClientJarSize()
            );
            // The worker starts before the frame is shown and hides the frame in its finally
            // block; join waits for the copy to end and makes the worker's stored exception
            // visible to this thread.
            worker.start();
            progressBarFrame.setVisible(true);
            worker.join();
            // A download error is rethrown here so that the catch block restores the backup.
            if (worker.getIOException() != null) {
                throw worker.getIOException();
            }

            // The original is deleted and the new jar is copied onto its path; the .new file is
            // removed only after that copy.
            f.delete();
            FileUtilities.copyFile(newFilename, filename);
            newFile.delete();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            File old = new File(backupFilename);

            // The backup is restored only when it exists, and whatever partial jar sits at the
            // target is deleted first.
            if (old.exists()) {
                File bad = new File(filename);
                if (bad.exists()) {
                    bad.delete();
                }

                FileUtilities.copyFile(backupFilename, filename);
            }

            return false;
        }
    }

    /**
     * Treats the whole class path as one file and returns true only when it names an existing
     * path; a class path with several entries, or a missing property (new File(null) throws
     * NullPointerException, which is caught), gives false.
     */
    public static boolean isInJARFile() {
        Properties p = System.getProperties();
        // Locks the system Properties so the read is consistent with other code that synchronizes
        // on them; getUpdateFilename re-enters this same lock.
        synchronized (p) {
            String filename = p.getProperty("java.class.path");
            try {
                File f = new File(filename);
                if (!f.exists()) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private static String getUpdateFilename() {
        Properties p = System.getProperties();
        String filename;
        synchronized (p) {
            // check if we are in a JAR (and then use its file name) or we are in the classes
            // directory and then we calculate the standard file name of the client
            if (isInJARFile()) {
                filename = p.getProperty("java.class.path");
            } else {
                // Outside a jar, the target defaults to fs-client.jar in the working directory.
                filename = p.getProperty("user.dir") + File.separator + "fs-client.jar";
            }
        }
        return filename;
    }

    public static String doUpdate(Frame frame, String host, int port, int clientFlags) throws IOException {
        // Same as the five-argument form with no servlet zone.
        return doUpdate(frame, host, port, clientFlags, null);
    }

    public static String doUpdate(Frame frame, String host, int port, int clientFlags, String servletZone)
        throws IOException {
        String filename = getUpdateFilename();

        // update from FirstSpirit server
        ConnectionManager.ClientJarInputStream clientJarStream =
            ConnectionManager.downloadClientJar(
                host,
                port,
                clientFlags,
                servletZone
            );
        if (performUpdate(frame, clientJarStream, filename)) {
            return filename;
        }

        return null;
    }

    private static class CopyThread extends Thread {
        private final ProgressBarFrame _progressFrame;
        private final InputStream _in;
        private final OutputStream _out;
        private IOException _ioe;

        public CopyThread(ProgressBarFrame frame, InputStream in, OutputStream out, long size) {
            _progressFrame = frame;
            // The input is wrapped in a ProgressStream built from the expected jar size and the
            // progress frame.
            _in = new ProgressStream(in, size, frame);
            _out = out;
        }

        public IOException getIOException() {
            return _ioe;
        }

        @Override
        public void run() {
            try {
                FileUtilities.copyStream(_in, _out, true);
            } catch (IOException e) {
                _ioe = e;
            } finally {
                _progressFrame.setVisible(false);
            }
        }
    }
}
