package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.module.GadgetContext;
import de.galbevo.firstspirit.store.access.DataImpl;

/**
 * Helper class for a {@link FormDataCellRenderer} to render sections in the section selection mode.
 *
 */
final class SectionModeHelper {

    /**
     * Form with four fields used for each section row: a toggle, the hidden uid, a read-only
     * display name and a label.
     */
    private static final String GUI_XML = "<CMS_MODULE>"
        + "<CMS_INPUT_TOGGLE name='selected' useLanguages='no'><LANGINFOS><LANGINFO lang='*' label='selected'/></LANGINFOS></CMS_INPUT_TOGGLE>"
        + "<CMS_INPUT_TEXT name='uid' hidden='yes'><LANGINFOS><LANGINFO lang='*' label='uid'/></LANGINFOS></CMS_INPUT_TEXT>"
        + "<CMS_INPUT_TEXT name='displayName' editable='no' useLanguages='no'><LANGINFOS><LANGINFO lang='*' label='displayname'/></LANGINFOS></CMS_INPUT_TEXT>"
        + "<CMS_INPUT_TEXT name='label' useLanguages='no'><LANGINFOS><LANGINFO lang='*' label='label'/></LANGINFOS></CMS_INPUT_TEXT>"
        + "</CMS_MODULE>";

    /**
     * Creates a FormData for the given Section.
     *
     * @param specialistsBroker
     * @param dataFactory
     * @param section The data for this section will be returned.
     * @return The FormData for the given section.
     */
    public static IdProvidingFormData create(final SpecialistsBroker specialistsBroker, final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory,
                                             final Section section) {
        final GomParser gomParser = GomParser.on(specialistsBroker);
        final GomModule gomModule = gomParser.parseModule(GUI_XML);
        // Every variable of the parsed module gets a value so that the later get calls for uid,
        // displayName and label find one.
        final Data data = new DataImpl(specialistsBroker, null, gomModule, false);
        for (final String name : data.getVariableNames()) {
            data.createDataValue(name);
        }
        return dataFactory.create(data, section.getTemplate());
    }

    /**
     * Creates a FormData for the given Section and fills in its uid, display name and label.
     *
     * @param broker
     * @param section   The data for this section will be returned.
     * @param context   The context of the current form list.
     * @return The FormData for the given section.
     */
    public static IdProvidingFormData create(final SpecialistsBroker broker, final Section<?> section,
                                             final GadgetContext<GomFsList> context) {
        final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory = context.getGom().getDataFactory();
        FormData formData = create(broker, dataFactory, section);
        // The factory may return null; this is turned into an error naming the factory class.
        if (formData == null) {
            throw new IllegalStateException("Can not create FormData from the given factory '" + dataFactory.getClass().getSimpleName() + '\'');
        }
        // uid and displayName are language independent; only the label is stored under the
        // persistency language.
        formData.get(EditorValue.SOLE_LANGUAGE, "uid").set(section.getName());
        final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
        final String displayName = uiAgent.getDisplayName(section);
        formData.get(EditorValue.SOLE_LANGUAGE, "displayName").set(displayName);
        formData.get(context.getPersistencyLanguage(), "label").set(section.getDisplayName(context.getPersistencyLanguage()));
        // Assumes the factory returns IdProvidingFormData; otherwise the cast throws.
        return ((IdProvidingFormData) formData);
    }
}
