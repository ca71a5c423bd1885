package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Supplies the form data, and a Swing form view over it, for an element in a given revision during
 * comparison. It is registered as an aspect under TYPE.
 */
public interface DataProvider {
    /**
     * The anonymous subclass is a distinct aspect key that carries the DataProvider type.
     */
    AspectType<DataProvider> TYPE = new AspectType<DataProvider>() {};

    /**
     * Returns the form data of this data provider.
     *
     * @param information    information for the element
     * @param revision       the revision
     * @param failIfIsLocked whether to fail if the element is locked
     * @return <code>FormData</code> object of the data provider
     */
    FormData getData(ComparisonInformationProvider information, Revision revision, boolean failIfIsLocked);

    /**
     * Resets the data of this data provider.
     */
    void resetData();


    /**
     * Creates a <code>SwingMultiFormView</code> for this data provider.
     *
     * @param broker         the broker
     * @param information    information for the element
     * @param revision       the revision
     * @param failIfIsLocked whether to fail if the element is locked
     * @return Instance of <code>SwingMultiFormView</code>
     */
    SwingMultiFormView createFormView(SpecialistsBroker broker, ComparisonInformationProvider information,
                                      Revision revision, boolean failIfIsLocked);
}
