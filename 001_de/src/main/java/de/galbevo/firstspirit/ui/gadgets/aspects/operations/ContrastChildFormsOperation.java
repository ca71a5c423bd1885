/*
 * Operation type for comparing two child forms. Setters supply the comparison information provider
 * and the child form context, and perform receives one form together with the form it is compared
 * against.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;

public interface ContrastChildFormsOperation {

    public static final OperationType<ContrastChildFormsOperation> TYPE = new OperationType<ContrastChildFormsOperation>() {};

    void setComparisonInformation(ComparisonInformationProvider comparisonInformationProvider);
    void setChildFormContext(ChildFormContext childFormContext);
    void perform(ChildForm fsChildForm, ChildForm compareChildForm);
}
