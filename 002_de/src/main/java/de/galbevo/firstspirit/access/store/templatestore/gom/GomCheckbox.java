/*
 * Checkbox form field for the CMS_INPUT_CHECKBOX tag; the option factory inherited from its
 * grid-select superclass is what gives it both its choices and its labels.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.client.access.editor.CollectionLabelFactory;

/**
 * Checkbox form field.
 *
 * @since 2.0
 */
@GomDoc(
        description = "Checkbox form field.",
        since = "2.0"
)
public class GomCheckbox extends AbstractGomGridSelect implements LabelFactoryProvider, TextGomFormElement
{
  private static final long serialVersionUID = 1L;

  /**
   * The XML tag representing {@code this} class.
   */
  public static final String TAG = "CMS_INPUT_CHECKBOX";

  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  /**
   * A new CollectionLabelFactory is built on each call around the current result of
   * getOptionFactory, so nothing is cached here.
   */
  @Override
  public LabelFactory<? extends Label> getLabelFactory()
  {
    return new CollectionLabelFactory(getOptionFactory());
  }
}
