package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * Optional interface for implementors of {@link de.galbevo.firstspirit.client.gui.Form} providing the
 * functionality to indicate modification for {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadgets} and
 * {@link GadgetGroup groups}.
 */
public interface FormFieldModificationAware {
  /**
   * Returns <code>true</code> if the form was modified.
   */
  boolean isModified();

  /**
   * Returns <code>true</code> if the content of the {@link GadgetCollection} or the
   * {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadget} specified by the given id was modified. The
   * modification state is handled individually for each gadget and each gadget group. If the given id doesn't
   * refer to a known {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadget} or {@link GadgetGroup group}, the
   * result will be <code>false</code>.
   *
   * @param id of the {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadget} or
   * {@link GadgetGroup group} to test
   * @return <code>true</code> if the modification state differs
   * according to the observations made since the last #clear() or #create() call.
   */
  boolean isModified(GadgetIdentifier id);

  /**
   * Returns <code>true</code> if the content of the {@link GadgetCollection} was modified. The modification
   * state is handled individually for each gadget and each gadget group. If the given id doesn't refer to a
   * known {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadget} or {@link GadgetGroup group}, a runtime
   * exception is thrown.
   *
   * @param id of the {@link de.galbevo.firstspirit.ui.gadgets.Gadget gadget} or
   * {@link GadgetGroup group} excluded from testing. If <code>null</code>, test for any modification.
   * @return <code>true</code> if the modification state differs according to
   * the observations made since the last #clear() or #create() call.
   */
  boolean isModifiedExceptOf(GadgetIdentifier id);
}
