package de.galbevo.firstspirit.server.clientapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientApplicationTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Resource names are relative to the common and OS directories, even under a folder named like them. */
    @Test
    public void resourceNamesUnderAFolderNamedCommon() throws Exception {
        // The base dir sits under folders named "common" and "linux", so names cut at the first
        // such folder would come out wrong.
        final File baseDir = new File(_tmp.newFolder("common", "linux"), "app");
        write(new File(baseDir, "common/lib/a.jar"));
        write(new File(baseDir, "linux/b.so"));

        final List<String> names = new ArrayList<>();
        for (final ResourceFile resource : new ClientApplication("app", baseDir).getResources("linux")) {
            names.add(resource.getPath());
        }
        // Common resources come first, then those of the OS directory, each relative to its own
        // directory.
        assertEquals(Arrays.asList("lib/a.jar", "b.so"), names);
    }

    private static void write(final File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
    }
}
