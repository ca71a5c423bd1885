/*
 * Exports the project logo as one global file in the "Project" directory and recognises such files
 * again by their path. exportFiles reads the whole logo into memory once and guesses the file
 * extension and MIME type from those bytes. It wraps the bytes in a BufferedFileInfo whose
 * loadContent later writes that same captured array. The exporter is registered under the
 * PROJECT_PROPERTIES global export.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Exportiert das Projektlogo als Datei im Verzeichnis "Project". Der Dateiname beginnt mit
 * {@link #NAME_PREFIX}, die Endung wird aus dem Inhalt ermittelt.
 */
public class LogoExporter extends AbstractGlobalExporter {

    /**
     * Alle Dateien, deren Namen mit "{@value}" beginnen, werden hier exportiert.
     */
    public static final String NAME_PREFIX = "Logo.";

    public LogoExporter() {
        super(ExportUtil.GlobalExport.PROJECT_PROPERTIES);
    }

    @Override
    public boolean isExporterFrom(final List<String> path) throws IOException {
        // The path is read from its end, so the last two segments must be a "Project" directory
        // and a name starting with "Logo.". For example, [..., "Project", "Logo.png"] matches. A
        // path of fewer than two segments has no directory part and is rejected.
        if (path.size() >= 2) {
            final String dir = path.get(path.size() - 2);
            final String name = path.get(path.size() - 1);
            return "Project".equals(dir) && name.startsWith(NAME_PREFIX);
        } else {
            return false;
        }
    }

    @Override
    public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
        final Project project = context.getProject();
        // A project without a logo, a null stream or a logo of zero bytes each end in the empty
        // list, so no empty "Logo." file is ever exported.
        if (project.hasProjectLogo()) {
            InputStream in = null;
            try {
                in = project.getProjectLogo();
                if (in != null) {
                    final byte[] bytes = IoUtil.inputStreamToByteArray(in, -1, true);
                    if (bytes.length > 0) {
                        // The name is the prefix plus the extension guessed from the content, so
                        // the stored name follows the actual image format.
                        final String name = NAME_PREFIX + ExportUtil.guessExtension(bytes);
                        final String mimeType = ExportUtil.guessMimeType(bytes);
                        final BufferedFileInfo logoInfo = new BufferedFileInfo(name, false, getLastModified(context), mimeType, "Project") {
                            @Override
                            public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
                                // The bytes are already in memory at this point, so the stream
                                // read above is not needed again. The buffer is closed here after
                                // the write.
                                buffer.write(bytes);
                                buffer.close();
                            }
                        };
                        return Collections.singletonList(logoInfo);
                    }
                }
            } catch (final IOException e) {
                // exportFiles declares no checked exception, so a read failure is rethrown as an
                // unchecked IOError.
                throw new IOError(e);
            } finally {
                // Runs on every path, including the early return of the singleton list, so the
                // logo stream is always handed to safeClose.
                IoUtil.safeClose(in);
            }
        }
        return Collections.emptyList();
    }
}
