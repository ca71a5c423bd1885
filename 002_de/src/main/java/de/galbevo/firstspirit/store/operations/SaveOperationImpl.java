/*
 * Stores save settings from setters and applies them in perform. It accepts only saveable store
 * elements, records a usage hit through the broker, then saves with the stored comment, recursion
 * and validation flags. Settings stay on the instance between calls.
 */
package de.galbevo.firstspirit.store.operations;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.store.access.SaveableStoreElement;

/**
 * Implementation of the {@link SaveOperation}.
 */
public class SaveOperationImpl implements SaveOperation {

  private final SpecialistsBroker _broker;
  private String _comment;
  private boolean _recursive;
  /**
   * Validation is on by default; the comment starts null and recursion off, matching the interface
   * defaults.
   */
  private boolean _validate = true;

  public SaveOperationImpl(final SpecialistsBroker broker) {
    _broker = broker;
  }

  @Override
  public void setComment(final String comment) {
    _comment = comment;
  }

  @Override
  public void setRecursionEnabled(final boolean enable) {
    _recursive = enable;
  }

  @Override
  public void setValidationEnabled(final boolean enable) {
    _validate = enable;
  }

  @Override
  public void perform(final StoreElement element) throws ElementValidationReportsException, IllegalArgumentException {
    // A null element fails the instanceof test, so the else branch's element.getClass() throws a
    // NullPointerException.
    if (element instanceof SaveableStoreElement) {
      // Tracking comes before the save, so a save that then throws a validation exception is still
      // counted.
      TrackingUtil.track(_broker, UsageTrackingPoint.API_SAVE_OPERATION, HitCategory.API);
      final SaveableStoreElement saveable = (SaveableStoreElement) element;
      saveable.save(_comment, _recursive, _validate);
    } else {
      throw new IllegalArgumentException("Elements of type '" + element.getClass() + "' not supported.");
    }
  }

}
