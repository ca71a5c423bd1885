/*
 * Contract for renderers that show and edit one FormData entry as a value of type T, per language.
 * A renderer supplies both a display component sized to the cell and an editor component, and
 * reports the value as typed and as text. The store type, broker and GOM are passed in through
 * setters.
 */
package de.galbevo.firstspirit.ui.gadgets.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;

import javax.swing.JComponent;

public interface FormDataCellRenderer<T> {
  JComponent getRendererComponent(final FormData value, final boolean selected, final boolean hasFocus, final int rowIndex, final int vColIndex, final int width, final int height, final Language language);
  boolean isEditable();
  JComponent getEditorComponent(final FormData data);
  Class<T> getType();
  void setValue(final FormData value, final Language language);
  T getValue();
  String getStringValue();
  void updateValue(final FormData data, final Language language, final Object value);
  void setStoreType(final Store.Type storeType);
  void setBroker(final SpecialistsBroker broker);
  void setGom(final GomFormElement gom);
}
