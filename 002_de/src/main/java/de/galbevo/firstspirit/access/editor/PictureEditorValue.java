package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.GraphicalMedium;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;

/**
 * Provides access to the editor values of form <code>GomPicture</code> elements, of type {@link GraphicalMedium}.
 *
 * @deprecated Please use {@link MediumEditorValue} instead.
 */
@Deprecated
public interface PictureEditorValue extends MediumEditorValue<GraphicalMedium> {

  /**
   * The key of the element that contains the pixel width as integer (of type {@link Integer}).
   */
  String WIDTH_KEY = "WIDTH";

  /**
   * The key of the element that contains the pixel height as integer (of type {@link Integer}).
   */
  String HEIGHT_KEY = "HEIGHT";

  /**
   * The key of the element that contains the horizontal space value (of type {@link Integer}).
   */
  String HSPACE_KEY = "HSPACE";

  /**
   * The key of the element that contains the vertical space value (of type {@link Integer}).
   */
  String VSPACE_KEY = "VSPACE";

  /**
   * The key of the element that contains the border width value (of type {@link Integer}).
   */
  String BORDER_KEY = "BORDER";

  /**
   * {@inheritDoc}.
   */
  @Override
  GomPicture getForm();

  /**
   * Returns a {@link GraphicalMedium} from this editor value, providing access to meta-information of a picture.
   *
   * @return a GraphicalMedium that can be used to retrieve the media or the media's information.
   */
  @Override
  GraphicalMedium get(Language lang);
}
