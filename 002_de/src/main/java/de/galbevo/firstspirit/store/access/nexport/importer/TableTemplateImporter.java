package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate.Mapping;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports the mappings of a table template.
 *
 */
public class TableTemplateImporter extends AbstractImporter {

  @Override
  public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
    final IDProvider targetElement = importElement.getTargetElement();
    if (targetElement instanceof TableTemplate) {
      final String mappingXml = ExportUtil.getStringFileContent(context, importElement, false, "Mapping.xml");
      if (mappingXml != null && !mappingXml.isEmpty()) {
        Mapping[] mappings;
        // "<CLASSES>" marks the format read by XmlSerializer; anything else goes through
        // XmlSerializerUtil with the connection's class loader.
        if (mappingXml.contains("<CLASSES>")) {
          mappings = (Mapping[])XmlSerializer.fromXml(mappingXml);
        } else {
          mappings = (Mapping[])XmlSerializerUtil.fromXml(mappingXml, context.getConnection().getClassLoader());
        }
        if (mappings != null) {
          // noinspection unchecked
          final List<Language> sourceLanguages = (List<Language>)context.getAttribute("sourceLanguages");
          // The attribute must have been set by an earlier import step; the assert only checks
          // this when assertions are enabled.
          assert sourceLanguages != null;
          final TableTemplate tableTemplate = (TableTemplate)targetElement;
          // Current mappings are read before setMappings replaces them.
          targetAdjustMappings(getCurrentMappings(tableTemplate), mappings, sourceLanguages, context.getProject().getLanguages());
          tableTemplate.setMappings(mappings);
        }
      }
    }
  }

  /**
   * For every target language that is not a source language, copies the attribute reference of the current mapping
   * with the same name into the imported mapping, if the current mapping has one and the imported mapping has none.
   *
   * @param currentMappings  The current mappings of the table template, by name.
   * @param importedMappings The imported mapping. Wanted mappings are copied into this object.
   * @param sourceLanguages  The languages of the source project.
   * @param targetLanguages  The languages of the target project.
   */
  public static void targetAdjustMappings(final Map<String, Mapping> currentMappings, final Mapping[] importedMappings, final List<Language> sourceLanguages, final List<Language> targetLanguages) {
    // Example: source languages DE and EN, target DE, EN and FR. Only FR is checked, and an
    // imported "title" mapping without an FR reference takes the FR reference of the current
    // "title". DE and EN stay exactly as imported, even when null.
    for (final Mapping mapping : importedMappings) {
      for (final Language language : targetLanguages) {
        if (sourceLanguages.contains(language)) continue;
        final String[] importedAttributeReference = mapping.getAttributeReference(language.getAbbreviation());
        final Mapping existingMapping = currentMappings.get(mapping.getName());
        if (existingMapping != null) {
          final String[] attributeReference = existingMapping.getAttributeReference(language.getAbbreviation());
          if (attributeReference != null && importedAttributeReference == null) {
            mapping.setAttributeReference(attributeReference, language.getAbbreviation());
          }
        }
      }
    }
  }

  /**
   * Keyed by mapping name, so with duplicate names the last mapping wins.
   */
  public static Map<String, Mapping> getCurrentMappings(final TableTemplate tableTemplate) {
    final Map<String, Mapping> currentMappings = new HashMap<>();
    final Mapping[] mappings = tableTemplate.getMappings();
    for (final Mapping mapping : mappings) {
      currentMappings.put(mapping.getName(), mapping);
    }
    return currentMappings;
  }
}
