/*
 * Runs an in-app merge of two texts through ThreeWayMerge. It labels the inputs with the headers
 * set in the constructor and the result pane with a localized merge-result title, then returns
 * whatever the merge view yields.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.diff.ThreeWayMerge;

public class OpenMergeDialogOperationImpl extends AbstractComparisionDialogOperation implements OpenMergeDialogOperation {

	public OpenMergeDialogOperationImpl(final SpecialistsBroker broker) {
		super(broker);
		final LocalizationAgent i18N = broker.requireSpecialist(LocalizationAgent.TYPE);
		setDialogTitle(i18N.getMessage("fs-resource.global_Merge"));
		setOriginalHeader(i18N.getMessage("fs-resource.fs.client.access.editor_SourceObject"));
		setModifiedHeader(i18N.getMessage("fs-resource.fs.client.access.editor_ReferenceObject"));
	}

	@Override
	public String perform(final String originalObject, final String modifiedObject) {
		final ThreeWayMerge threeWayMerge = new ThreeWayMerge(getBroker());
		final LocalizationAgent i18N = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		threeWayMerge.setOriginalHeader(getOriginalHeader());
		threeWayMerge.setResultHeader(i18N.getMessage("fs-resource.fs.common.gui.RevisionDiffDialog_MergeResult"));
		threeWayMerge.setModifiedHeader(getModifiedHeader());
		// Uses the two-argument perform, unlike MergeOperationImpl, which passes three texts.
		return threeWayMerge.perform(originalObject, modifiedObject);
	}

}
