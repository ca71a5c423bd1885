package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;

import java.util.Collection;

/**
 * Erzeugen von Sectionformularen
 */
public interface SectionFormsProducer extends FormDataProducer {

    /**
     * Creates form data for the given section template.
     */
    public IdProvidingFormData create(SectionTemplate t);

    /**
     * Liefert alle Templates, die für die Formularerzeugung erlaubt sind.
     *
     * @return alle erlaubten Templates
     */
    public Collection<SectionTemplate> getAllowedTemplates();
}
