/*
 * Two list cell renderers that show the name of a schema object instead of its toString text.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ORMapperUtil {
  private ORMapperUtil() {
  }

  /**
   * Values must be EntityType or null. The name replaces the value before the default renderer
   * formats it, and null passes through as null.
   */
  public static class TableListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(final JList jList, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      value = value != null ? ((EntityType) value).getName() : null;
      return super.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
    }
  }

  /**
   * Works like the table renderer, but values must be Attribute instances or null.
   */
  public static class ColumnListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(final JList jList, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      value = value != null ? ((Attribute) value).getName() : null;
      return super.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
    }
  }
}
