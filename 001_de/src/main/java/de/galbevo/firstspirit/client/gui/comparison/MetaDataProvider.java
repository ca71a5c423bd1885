package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Stellt Metadaten für ein {@link ComparisonElement} bereit.
 */
public interface MetaDataProvider {

	/**
	 * {@link AspectType} zum Auslesen des <code>MetaDataProvider</code>.
	 */
	AspectType<MetaDataProvider> TYPE = new AspectType<MetaDataProvider>() {};

	/**
	 * Liefert die im angegebenen Revisionsstand enthaltenen {@link FormData} des Metadaten-Forms des Elements.
	 *
	 * @param revision die angeforderte Revision
	 * @param editable gibt an, ob bearbeitbare Daten geliefert werden sollen
	 * @return die {@link FormData} des Metadaten-Forms in der angeforderten Revision
	 */
	FormData getMetaData(Revision revision, boolean editable);

	/**
	 * Erstellt das SwingMultiFormView des Metadaten-Forms des ComparisonElements.
	 *
	 * @param broker                        der SpecialistsBroker
	 * @param comparisonInformationProvider liefert Informationen bezüglich der Auswahl der Vergleichsmethode
	 * @param revision                      die Revision für die das Form erstellt werden soll
	 * @param editable                      gibt an, ob das Form editierbar sein soll
	 * @return die SwingMultiFormView des Metadaten-Forms des ComparisonElements
	 */
	SwingMultiFormView createMetaFormView(
			final SpecialistsBroker broker,
			final ComparisonInformationProvider comparisonInformationProvider,
			final Revision revision,
			final boolean editable);
}
