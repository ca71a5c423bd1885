package de.galbevo.firstspirit.server.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ExecutionManagerImpl;
import de.galbevo.firstspirit.server.FirstSpiritServer;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerManagerImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backup manager behind the licence check: started in the server's own manager host with the
 * server manager and the execution manager, which registers its backup listener at start as in the
 * server. The project list comes from a minimal ProjectManager (the real one needs the repositories).
 */
public class BackupManagerImplTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _root;
    private FirstSpiritServer _server;
    private BackupManager _backupManager;
    private ExecutionManager _executionManager;

    @Before
    public void startManagers() throws Exception {
        _root = _tmp.newFolder("cmsroot");
        // The backup directory receives the backup zip and the restore list, and conf receives
        // fs-server.conf, which the zip is checked for below.
        assertTrue(new File(_root, "backup").mkdirs() && new File(_root, "conf").mkdirs());
        // the configuration as the first start writes it from the shipped template
        try (InputStream template = ServerManagerImpl.class.getResourceAsStream("/fs-server.conf")) {
            // Backslashes of a Windows root become forward slashes before they replace the
            // %cmsroot% placeholder of the template.
            final String conf = new String(template.readAllBytes(), StandardCharsets.UTF_8);
            Files.write(new File(_root, "conf/fs-server.conf").toPath(),
                    conf.replace("%cmsroot%", _root.getAbsolutePath().replace('\\', '/')).getBytes(StandardCharsets.UTF_8));
        }

        final ProjectDTO project = new ProjectDTO();
        project.setName("Mithras Energy");
        // m_id is set by reflection; 4711 is the id the restore list must later hold for this
        // project.
        final Field id = ProjectDTO.class.getDeclaredField("m_id");
        id.setAccessible(true);
        id.setLong(project, 4711L);

        _server = new FirstSpiritServer(null, _root.getPath(), ManagerHost.ServerType.STANDALONE);
        _server.addManagerToHost(new ServerManagerImpl());
        _server.addManagerToHost(new BackupManagerImpl());
        _server.addManagerToHost(new ExecutionManagerImpl());
        _server.addManagerToHost(projectManager(Collections.singletonList(project)));
        // The tests call the managers as the host hands them out, not the instances added above.
        _executionManager = _server.getManager(ExecutionManager.class);
        _backupManager = _server.getManager(BackupManager.class);
    }

    @After
    public void stopManagers() {
        _server.shutdownManagerHost();
    }

    /** Prepare pauses the registered managers until done; a second prepare meanwhile is refused. */
    @Test
    public void preparePausesTheManagersUntilDone() throws Exception {
        // After this prepare the execution manager stays paused until serverBackupDone.
        _backupManager.serverBackupPrepare(0L, 100L);
        final Future<?> task = _executionManager.execute(() -> { }, "during backup");
        // 300 ms would be ample for the empty task to finish if execution were not paused.
        Thread.sleep(300L);
        assertFalse("execution goes on during the backup", task.isDone());
        try {
            // A second prepare while the first is still open must end in a TimeoutException.
            _backupManager.serverBackupPrepare(0L, 100L);
            fail("second prepare during a backup");
        } catch (final TimeoutException expected) {
            // the running backup blocks it
        }
        _backupManager.serverBackupDone();
        // The 10 s bound makes a still-paused execution fail the test instead of hanging it.
        task.get(10L, TimeUnit.SECONDS);
    }

    /** A server backup zips the root with the project list; the restore list is read back from it. */
    @Test
    public void serverBackupRunsToItsEndAndWritesTheRestoreList() throws Exception {
        assertNull("no restore list before a restore", _backupManager.getRestoreProjects());
        assertNull(_backupManager.getServerBackupProgress());

        _backupManager.startServerBackup(60000L, 100L);
        ServerBackupProgress progress;
        final StringBuilder log = new StringBuilder();
        // Polling stops at the first finished progress or after 60 s, whichever comes first.
        final long end = System.currentTimeMillis() + 60000L;
        do {
            Thread.sleep(100L);
            progress = _backupManager.getServerBackupProgress();
            // The log of each poll is collected, so a failed assertion shows what the backup
            // reported.
            log.append(progress.getLog());
        } while (!progress.isFinished() && System.currentTimeMillis() < end);
        assertTrue(log.toString(), progress.isFinished());
        assertNull(progress.getException());
        assertTrue(log.toString(), log.toString().contains("Server backup finished"));
        assertNotNull(progress.getServerBackupFile());

        // Only the name of the reported file is used; the zip is opened from the backup directory
        // of this root.
        final File backup = new File(_root, "backup/" + progress.getServerBackupFile().getName());
        try (ZipFile zip = new ZipFile(backup)) {
            assertNotNull(zip.getEntry("conf/fs-server.conf"));
            // a server restore unpacks the backup into the server root
            Files.copy(zip.getInputStream(zip.getEntry("backup/" + BackupManager.RESTORE_PROJECTS_FILE_NAME)),
                    new File(_root, "backup/" + BackupManager.RESTORE_PROJECTS_FILE_NAME).toPath());
        }
        // The restore list is read from the file copied into the backup directory just above.
        final List<Pair<Long, String>> restore = _backupManager.getRestoreProjects();
        assertEquals(1, restore.size());
        assertEquals(Long.valueOf(4711L), restore.get(0).getKey());
        assertEquals("Mithras Energy", restore.get(0).getValue());

        // the finished backup ended the backup mode: the next one may start
        _backupManager.serverBackupPrepare(0L, 10000L);
        _backupManager.serverBackupDone();
    }

    /** Only first-level directories under data and server are left out; deeper ones of the same name are kept. */
    @Test
    public void nestedDirectoriesNamedLikeSkippedOnesAreBackedUp() {
        // Only a one-element path "data" skips "projects"; under "data/media" the same name is
        // kept.
        assertTrue(ServerBackupRunner.skipDirectory(Collections.singletonList("data"), "projects"));
        assertFalse(ServerBackupRunner.skipDirectory(Arrays.asList("data", "media"), "projects"));
        assertFalse(ServerBackupRunner.skipDirectory(Arrays.asList("server", "lib"), "update"));
    }

    /**
     * The proxy answers only the calls listed here; every other method returns null.
     */
    private static CMSManager projectManager(final List<ProjectDTO> projects) {
        return (CMSManager) Proxy.newProxyInstance(BackupManagerImplTest.class.getClassLoader(),
                new Class<?>[]{CMSManager.class, ProjectManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName": return ProjectManager.NAME;
                        case "getManagerInterface": return ProjectManager.class;
                        case "isStarted": return Boolean.TRUE;
                        case "getProjects": return projects;
                        // hashCode and equals answer by identity; a null result for either would
                        // fail on unboxing to int or boolean.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return null;
                    }
                });
    }
}
