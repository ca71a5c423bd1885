/*
 * Preserves a section's output-inclusion flags for languages that the import does not carry.
 * beforeUpdate records whether the section is included in output for each target language missing
 * from the source languages, and stores that map under an id-based key. afterUpdate reads it back
 * and re-applies each flag by including or excluding the section for that language. For example,
 * with source languages DE and target languages DE and EN, only EN is recorded and restored, so
 * the imported DE setting stands.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionImportHandler extends AbstractPPoolImportHandler {
	private static final String SECTION_INCLUDE_OUTPUT_MAPPING_ATTR_PREFIX = "section_include_output_mapping_";

	@Override
	public void beforeUpdate(final PPoolImportContext context,
							 final DefaultStoreElement sourceElement,
							 final DefaultStoreElement targetElement) {

		if (targetElement instanceof Section) {
			final Map<Language, Boolean> outputIncludeMapping = new HashMap<>();
			final List<Language> sourceLangs = context.getSourceLanguages();
			for (final Language targetLang : context.getTargetLanguages()) {
				if (!sourceLangs.contains(targetLang)) {
					final boolean inOutputIncluded = ((Section) targetElement).isInOutputIncluded(targetLang);
					outputIncludeMapping.put(targetLang, inOutputIncluded);
				}
			}
			context.setAttribute(getKey(SECTION_INCLUDE_OUTPUT_MAPPING_ATTR_PREFIX, targetElement), outputIncludeMapping);
		}
	}

	@Override
	public void afterUpdate(final PPoolImportContext context,
							final DefaultStoreElement sourceElement,
							final DefaultStoreElement targetElement) {

		if (targetElement instanceof Section) {
			final Map<Language, Boolean> outputIncludeMapping = 
					(Map<Language, Boolean>) context.removeAttribute(getKey(SECTION_INCLUDE_OUTPUT_MAPPING_ATTR_PREFIX, targetElement));
			// Null when beforeUpdate stored nothing for this id; then no flag is changed.
			if (outputIncludeMapping != null) {
				for (final Map.Entry<Language, Boolean> lang2IncludeInOutput : outputIncludeMapping.entrySet()) {
					final Boolean include = lang2IncludeInOutput.getValue();
					// The values come from primitive booleans, so unboxing never meets null here.
					if (include) {
						((Section) targetElement).includeInOutput(lang2IncludeInOutput.getKey());
					} else {
						((Section) targetElement).excludeFromOutput(lang2IncludeInOutput.getKey());
					}
				}
			}
		}
	}
}
