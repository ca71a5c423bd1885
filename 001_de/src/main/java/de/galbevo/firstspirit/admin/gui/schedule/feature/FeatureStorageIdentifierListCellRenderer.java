package de.galbevo.firstspirit.admin.gui.schedule.feature;

import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a {@link FeatureStorageIdentifier} by its description (by its identifier if it has
 * none), in lists and for auto completion.
 */
public class FeatureStorageIdentifierListCellRenderer extends DefaultListCellRenderer implements ComparableRenderer<String> {

  private static final long serialVersionUID = 1L;

  /**
   * @param broker the broker of the calling dialog
   */
  public FeatureStorageIdentifierListCellRenderer(final SpecialistsBroker broker) {
    // The broker is not kept; rendering needs nothing but the object.
    super();
  }

  @Override
  public String render(final Object object) {
    if (object instanceof FeatureStorageIdentifier) {
      final FeatureStorageIdentifier identifier = (FeatureStorageIdentifier) object;
      final String description = identifier.getDescription();
      // Example: an identifier with an empty description is shown by getIdentifier().
      return description != null && !description.isEmpty() ? description : identifier.getIdentifier();
    }
    // null renders as an empty string rather than "null".
    return object == null ? "" : object.toString();
  }

  @Override
  public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                final boolean isSelected, final boolean cellHasFocus) {
    // The default renderer receives the rendered text instead of the object, so lists and auto
    // completion show the same string.
    return super.getListCellRendererComponent(list, render(value), index, isSelected, cellHasFocus);
  }
}
