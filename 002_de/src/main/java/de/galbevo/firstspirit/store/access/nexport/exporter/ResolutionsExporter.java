/*
 * Exports the project's resolution list as one global XML file, Resolutions.xml in the Project
 * directory, and recognises that path when reading files back.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResolutionsExporter extends AbstractGlobalExporter {

	public static final String NAME = "Resolutions.xml";

	public static final String GID_TYPE_RESOLUTION = "Resolution";

	public ResolutionsExporter() {
		super(ExportUtil.GlobalExport.RESOLUTIONS);
	}

	@Override
	public boolean isExporterFrom(List<String> path) throws IOException {
		// Only the last two path segments count: ["x", "Project", "Resolutions.xml"] matches,
		// while a path with fewer than two segments returns false.
		if (path.size() >= 2) {
			String dir = path.get(path.size() - 2);
			String name = path.get(path.size() - 1);
			return "Project".equals(dir) && NAME.equals(name);
		}
		return false;
	}

	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		// The cast is needed for getDTO; any other Project implementation would fail here with a
		// ClassCastException.
		final ProjectImpl project = (ProjectImpl) context.getProject();
		// The list is fetched once here; loadContent later serialises a new ArrayList holding the
		// same DTOs, encoded as UTF-8.
		final List<ResolutionDTO> resolutions = project.getDTO().getResolutions();

		final BufferedFileInfo fileInfo = new BufferedFileInfo(NAME, false,
				getLastModified(context), "text/xml", "Project") {
			@Override
			public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
				Writer writer = null;
				try {
					writer = new OutputStreamWriter(buffer, "UTF-8");
					XmlSerializerUtil.save(new ArrayList<ResolutionDTO>(resolutions), writer);
				} finally {
					IoUtil.safeClose(writer);
				}
			}
		};

		return Collections.singletonList(fileInfo);
	}

}
