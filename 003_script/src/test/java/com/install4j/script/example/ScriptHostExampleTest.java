package com.install4j.script.example;

import com.install4j.api.context.ControlButtonType;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Runs the updater's scripts through the example host against the example update descriptor.
 */
public class ScriptHostExampleTest {

    /** Base64 SHA-256 of src/test/resources/example/update.sh. */
    private static final String SHA256 = "2G+XvM8SRzwzex+qSYON5Qw5Paob4QML77svtlvFgXs=";

    @Rule
    public final TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void scriptsRunInGuiMode() throws Exception {
        final ScriptHostExample host = host(false, SHA256);
        final String launcherConfig = _temp.newFile("launcher.cfg").getPath();
        host.setVariable("launcherConfigPath", launcherConfig);
        host.setVariable("updaterOpenDmg", "true");

        final Map<String, Object> results = host.runScripts();

        assertEquals(16, results.size());
        assertEquals(new File(_temp.getRoot(), "download" + File.separator + "update.sh").getPath(), results.get("I4jScript_Internal_166"));
        assertEquals(true, results.get("I4jScript_Internal_167"));
        assertEquals(true, results.get("I4jScript_Internal_168"));
        assertEquals(true, results.get("I4jScript_Internal_169"));
        assertArrayEquals(new String[]{"-dir", host.getInstallationDirectory().getPath(), "-VlauncherConfigPath=" + launcherConfig},
                          (Object[]) results.get("I4jScript_Internal_170"));
        assertEquals(true, results.get("I4jScript_Internal_171"));
        assertEquals(true, results.get("I4jScript_Internal_173"));
        assertEquals(false, results.get("I4jScript_Internal_176"));
        assertEquals(true, results.get("I4jScript_Internal_177"));
        assertEquals(true, results.get("I4jScript_Internal_178"));
        assertFalse(host.isControlButtonVisible(ControlButtonType.NEXT));
        assertFalse(host.isControlButtonVisible(ControlButtonType.PREVIOUS));
        assertEquals(1, host.getScreen());
    }

    @Test
    public void unattendedDmgUpdateWithWrongChecksum() throws Exception {
        final ScriptHostExample host = host(true, "d3Jvbmc=");
        host.setVariable("isArchive", "true");
        host.setVariable("isDmg", "true");

        final Map<String, Object> results = host.runScripts();

        assertEquals(false, results.get("I4jScript_Internal_167"));
        assertEquals(false, results.get("I4jScript_Internal_168"));
        assertEquals(false, results.get("I4jScript_Internal_169"));
        assertArrayEquals(new String[]{"-q", "-wait", "20", "-splash", "Installing", "-dir", host.getInstallationDirectory().getPath()},
                          (Object[]) results.get("I4jScript_Internal_170"));
        assertEquals(false, results.get("I4jScript_Internal_173"));
        assertEquals(true, results.get("I4jScript_Internal_176"));
    }

    private ScriptHostExample host(boolean unattended, String sha256) throws Exception {
        final ScriptHostExample host = new ScriptHostExample(false, unattended, _temp.newFolder("install"));
        host.setVariable("updateURL", getClass().getResource("/example/updates.xml").toString());
        host.setVariable("updaterDownloadLocation", _temp.newFolder("download").getPath());
        host.setVariable("updaterLaunchSelection", 0);
        host.setVariable("sha256", sha256);
        return host;
    }
}
