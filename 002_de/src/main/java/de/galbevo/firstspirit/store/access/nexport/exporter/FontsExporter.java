/*
 * Exports the project's fonts as global files in the "Fonts" directory. The project's "Fonts"
 * custom properties name the fonts, and the font manager resolves each one to a buffered file info
 * whose bytes are streamed from the manager only when loadContent runs. On import, isExporterFrom
 * recognizes these files by their parent directory alone.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Exports the fonts configured for the project.
 */
public class FontsExporter extends AbstractGlobalExporter {

	public static final String PATH = "Fonts";
	public static final String FONT_EXTENSION = ".ttf";

	public FontsExporter() {
		super(ExportUtil.GlobalExport.FONTS);
	}

	@Override
	public boolean isExporterFrom(final List<String> path) throws IOException {
		// A path needs at least a directory and a name: ["Fonts", "Arial.ttf"] gives dir "Fonts"
		// and matches, and a one-element path returns false. Neither the file name nor its
		// extension is checked.
		if (path.size() >= 2) {
			final String dir = path.get(path.size() - 2);
			return PATH.equals(dir);
		}
		return false;
	}

	@SuppressWarnings("javadoc")
	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		final Map<String, String> projectFonts = context.getProject().getCustomProperties(PATH);
		if ((projectFonts != null) && !projectFonts.isEmpty()) {
			final FontManager fontManager = context.getManager(FontManager.class);

			final List<GlobalFileInfo> fontFileInfos = new ArrayList<GlobalFileInfo>();
			// Copying the property keys into a TreeSet makes the infos come out in name order, so
			// repeated exports list the fonts identically.
			final SortedSet<String> fontNames = new TreeSet<String>(projectFonts.keySet());
			for (final String projectFont : fontNames) {
				final CMSFont font = fontManager.getCMSFont(projectFont);
				// The font manager may not know a font; it is then skipped, so the list can be
				// shorter than the property map.
				if (font != null) {
					fontFileInfos.add(new BufferedFileInfo(font.getFileName(),
						false, getLastModified(context),
						ExportUtil.guessMimeType(font.getFileName()), PATH) {
						@Override
						public void loadContent(final FileBufferedOutputStream outputStream) throws IOException {
							InputStream is = null;
							try {
								is = fontManager.getInputStream(projectFont);
								// If the manager yields no stream, nothing is copied and the
								// exported file is empty.
								if (is != null) {
									IoUtil.copyStream(is, outputStream, true);
								}

							} finally {
								// Closes both the font stream and the target buffer, so the buffer
								// is closed once loadContent returns.
								IoUtil.safeClose(is, outputStream);
							}
						}
					});
				}
			}
			return fontFileInfos;
		}
		// Returned when the property map is null or empty.
		return Collections.emptyList();
	}

}
