/*
 * Imports the languages global export, which holds Languages.xml and EditorialLanguages.xml under
 * the Project directory. analyse turns both lists into references whose name GIDs use the kinds
 * Language and EditorialLanguage, so the same abbreviation in both lists gives two distinct
 * references. importFiles writes each loaded list into the new project settings, marks the project
 * as changed, and registers languages the server does not yet know.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LanguagesImporter extends AbstractGlobalImporter
{
  private static final Class<?> LOGGER = LanguagesImporter.class;

  public LanguagesImporter()
  {
    super(ExportUtil.GlobalExport.LANGUAGES);
  }

  @Override
  public Set<NamedObjectReference> analyse(final BaseImportContext context, final FileHandleProvider provider) throws IOException
  {
    final Set<NamedObjectReference> result = new HashSet<NamedObjectReference>();

    // A null result skips that list; the raw List cast relies on the file holding LanguageDTO
    // entries.
    final List<LanguageDTO> languages = (List) load(context, provider, "Languages.xml", "Project");
    if (languages != null)
    {
      for (LanguageDTO language : languages)
      {
        result.add(new NamedObjectReference(Language.class, context.getNameGid("Language", language.getAbbreviation())));
      }
    }

    final List<LanguageDTO> editorialLanguages = (List) load(context, provider, "EditorialLanguages.xml", "Project");
    if (editorialLanguages != null)
    {
      for (LanguageDTO language : editorialLanguages)
      {
        result.add(new NamedObjectReference(Language.class, context.getNameGid("EditorialLanguage", language.getAbbreviation())));
      }
    }

    return result;
  }

  @Override
  public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException
  {
    final ProjectDTO project = getNewProject(context);
    final LanguageManager languageManager = context.getManager(LanguageManager.class);
    final List<String> supportedEncodings = context.getManager(ServerManager.class).getSupportedEncodings();

    // Each list is applied on its own, so either file may be absent without affecting the other
    // one.
    final List<LanguageDTO> languages = (List) load(context, fileHandleProvider, "Languages.xml", "Project");
    if (languages != null)
    {
      project.setLanguages(languages);
      ProjectImporter.setProjectChanged(context, true);

      addMissingLanguages(context, languageManager, supportedEncodings, languages);
    }

    final List<LanguageDTO> editorialLanguages = (List) load(context, fileHandleProvider, "EditorialLanguages.xml", "Project");
    if (editorialLanguages != null)
    {
      project.setEditorialLanguages(editorialLanguages);
      ProjectImporter.setProjectChanged(context, true);

      addMissingLanguages(context, languageManager, supportedEncodings, editorialLanguages);
    }
  }

  /**
   * Adds each language whose abbreviation the LanguageManager does not know and leaves known ones
   * untouched. An HTML encoding missing from the server's supported encodings only produces a
   * warning; the language is still added with its name and locale.
   */
  static void addMissingLanguages(final BaseImportContext context, final LanguageManager languageManager, final List<String> supportedEncodings, final List<LanguageDTO> languages)
  {
    for (LanguageDTO lang : languages)
    {
      if (languageManager.getLanguage(lang.getAbbreviation()) == null)
      {
        // issue warning about unsupported HTML encoding
        if (!supportedEncodings.contains(lang.getHTMLEncoding()))
        {
          context.logWarning("Warning: Language '" + lang.getName() + "' uses an unsupported HTML encoding (" +
              lang.getHTMLEncoding() + ')', LOGGER);
        }

        languageManager.addNewLanguage(lang.getAbbreviation(), lang.getName(), lang.getLocale());
      }
    }
  }
}
