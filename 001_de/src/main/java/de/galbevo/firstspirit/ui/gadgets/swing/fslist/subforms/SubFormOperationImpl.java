/*
 * Looks subforms up by Long identifier in a shared model and hands reload and store to each
 * subform's form handle. Also reports whether a subform is locked.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;

/**
 * Standard-Implementierung für Verwaltung von Operationen mit SubForms.
 * <p/>
 * Zu den Operationen gehören SubForm-Prüfungen, Suche, Laden und Speichern.
 *
 *
 * @see FsListDataModelImpl
 */
public class SubFormOperationImpl implements SubFormOperation {

  private final SubFormModel<Long, DefaultSubForm> _subFormModel;

  public SubFormOperationImpl(SubFormModel<Long, DefaultSubForm> subFormModel) {
    _subFormModel = subFormModel;
  }

  /**
   * Does nothing when the subform or its handle is missing; isRelease is passed through to load.
   */
  public void reload(Long identifier, boolean isRelease) {
    final DefaultSubForm subForm = _subFormModel.getSubForm(identifier);
    if (subForm != null) {
      final FormHandle formHandle = subForm.getFormHandle();
      if (formHandle != null) {
        formHandle.load(subForm.getFormData(), isRelease);
      }
    }
  }

  /**
   * Die Standardfunktionalität für Speichern von SubForms sieht vor,
   * dass das SubFormModel nach dem Speichern auf changed gesetzt wird.
   */
  public void store(Long identifier, FormData data) {
    // An unknown identifier is ignored, while a known subform without a handle throws
    // IllegalStateException.
    final DefaultSubForm subForm = _subFormModel.getSubForm(identifier);
    if (subForm != null) {
      final FormHandle formHandle = subForm.getFormHandle();
      if (formHandle != null) {
        formHandle.store(data);
        // Sets only the model's changed flag, notifying its listeners if it was false; the
        // modified set is left unchanged.
        _subFormModel.setChanged(true);
      } else {
        throw new IllegalStateException("SubForm storing failed. identifier=" + identifier);
      }
    }
  }

  public boolean isLocked(final IdProvidingFormData data) {
    return isLocked(data.getId());
  }

  public boolean isLocked(Long identifier) {
    final SubForm subForm = _subFormModel.getSubForm(identifier);
    // False for a missing subform or one that is not an AutonomousForm; otherwise the form's own
    // lock state decides.
    return subForm != null && (subForm instanceof AutonomousForm) && ((AutonomousForm) subForm).isLocked();
  }
}
