package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Marking one subform unchanged keeps the model changed while another subform is still modified. */
public class SubFormModelOperationImplTest {

  @Test
  public void modelStaysChangedWhileAnotherSubFormIsModified() {
    final DefaultSubFormModel<Long, DefaultSubForm> model = new DefaultSubFormModel<>();
    final SubFormModelOperationImpl operation = new SubFormModelOperationImpl(model, null, null);
    operation.setChanged(true, 1L);
    operation.setChanged(true, 2L);

    operation.setChanged(false, 1L);

    assertTrue(model.getModified().contains(2L));
    assertTrue(model.hasChanged());
  }
}
