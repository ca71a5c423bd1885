/*
 * Exports the project's languages and editorial languages as two XML files, Languages.xml and
 * EditorialLanguages.xml, in a "Project" directory. isExporterFrom recognises those files by path
 * on the way back. exportFiles reads both language lists from the project DTO at once, but
 * serialises each list with XmlSerializerUtil only when its BufferedFileInfo content is loaded.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguagesExporter extends AbstractGlobalExporter {

  public static final String LANGUAGES_NAME = "Languages.xml";
  public static final String EDITORIAL_LANGUAGES_NAME = "EditorialLanguages.xml";

  public static final String GID_TYPE_LANGUAGE = "Language";
  public static final String GID_TYPE_EDITORIAL_LANGUAGE = "EditorialLanguage";

  public LanguagesExporter() {
    super(ExportUtil.GlobalExport.LANGUAGES);
  }

  @Override
  public boolean isExporterFrom(List<String> path) throws IOException {
    if (path.size() >= 2) {
      String dir = path.get(path.size() - 2);
      String name = path.get(path.size() - 1);
      if ("Project".equals(dir)) {
        return LANGUAGES_NAME.equals(name) || EDITORIAL_LANGUAGES_NAME.equals(name);
      }
    }
    return false;
  }

  @Override
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    // The cast requires the context's project to be a ProjectImpl, since the language lists come
    // from its DTO.
    final ProjectImpl project = (ProjectImpl) context.getProject();
    final List<LanguageDTO> languages = project.getDTO().getLanguages();
    final List<LanguageDTO> editorialLanguages = project.getDTO().getEditorialLanguages();

    final BufferedFileInfo languagesInfo = new BufferedFileInfo(LANGUAGES_NAME, false, getLastModified(context), "text/xml", "Project") {
      @Override
      public void loadContent(FileBufferedOutputStream buffer) throws IOException {
        Writer writer = null;
        try {
          writer = new OutputStreamWriter(buffer, "UTF-8");
          // A copy of the DTO list is serialised, wrapped in an ArrayList; closing the writer in
          // finally flushes the UTF-8 encoder into the buffer.
          XmlSerializerUtil.save(new ArrayList<>(languages), writer);
        } finally {
          IoUtil.safeClose(writer);
        }
      }
    };

    final BufferedFileInfo editorialLanguagesInfo = new BufferedFileInfo(EDITORIAL_LANGUAGES_NAME, false, getLastModified(context), "text/xml", "Project") {
      @Override
      public void loadContent(FileBufferedOutputStream buffer) throws IOException {
        Writer writer = null;
        try {
          writer = new OutputStreamWriter(buffer, "UTF-8");
          XmlSerializerUtil.save(new ArrayList<>(editorialLanguages), writer);
        } finally {
          IoUtil.safeClose(writer);
        }
      }
    };

    return Arrays.asList(languagesInfo, editorialLanguagesInfo);
  }
}
