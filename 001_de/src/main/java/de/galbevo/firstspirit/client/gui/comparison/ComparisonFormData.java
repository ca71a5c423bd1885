package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

/**
 * A {@link FormData} backed by a {@link Data} object and optionally a {@link GomEditorProvider}.
 */
class ComparisonFormData extends DataWrappingFormData
{
  /**
   * May be null; getForm() checks it on each call.
   */
  private final GomEditorProvider _gomProvider;
  
  /**
   * Create a new {@link ComparisonFormData}
   *
   * @param data the original form data
   * @param gomProvider the view to be used (or {@code null} to use the original view)
   */
  ComparisonFormData(final Data data, final GomEditorProvider gomProvider)
  {
    super(data);
    _gomProvider = gomProvider;
  }

  @Override
  public GomEditorProvider getForm()
  {
    // A null provider falls back to the form of the wrapped data, so passing null keeps the
    // original view unchanged.
    return _gomProvider != null ? _gomProvider : super.getForm();
  }
}
