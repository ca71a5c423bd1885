/*
 * Supplies Swing table cell renderers, either registered per value class through a receiver
 * callback or looked up by class. Text cells go through DefaultRenderer. It turns the value into a
 * string with a ValueMapper. It then lets a DefaultTableCellRenderer draw a single line, or, when
 * rows are taller, draws wrapped text itself in a text area. Both paths attach an HTML tooltip
 * when the text does not fit. Boolean cells use a checkbox, or a blank label for null or
 * not-queried values.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.client.gui.link.LinkEditorWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.AbstractContentModel;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.store.LabelRenderer;
import de.galbevo.firstspirit.store.access.templatestore.TableTemplateImpl;
import de.galbevo.or.schema.Entity;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class Renderer
{
  /**
   * Adapts the table's own setDefaultRenderer into the receiver callback, so the same
   * class-to-renderer list below is registered on this table.
   */
  public static void setDefaultRenderer(final JTable table)
  {
    setDefaultRenderer(new BinaryProcedure<Class<?>, TableCellRenderer>()
    {
      @Override
      public void invoke(final Class<?> type, final TableCellRenderer renderer)
      {
        table.setDefaultRenderer(type, renderer);
      }
    });
  }

  /**
   * Each class gets its own new renderer instance. Number and Double cells are right-aligned, and
   * only java.util.Date gets DateMapper. A JTable looks up renderers by exact class before
   * superclasses, so java.sql.Date and Time cells use the plain mapper here.
   */
  public static void setDefaultRenderer(BinaryProcedure<Class<?>, TableCellRenderer> receiver)
  {
    receiver.invoke(LinkEditorWrapper.class, new DefaultRenderer());
    receiver.invoke(EditorWrapper.class, new DefaultRenderer());
    receiver.invoke(Object.class, new DefaultRenderer());
    receiver.invoke(String.class, new DefaultRenderer());
    receiver.invoke(Number.class, new DefaultRenderer(DefaultValueMapper.INSTANCE, true));
    receiver.invoke(Double.class, new DefaultRenderer(new DoubleMapper(), true));
    receiver.invoke(Boolean.class, new BooleanRenderer());
    receiver.invoke(Date.class, new DefaultRenderer(new DateMapper(), false));
    receiver.invoke(java.sql.Date.class, new DefaultRenderer());
    receiver.invoke(Time.class, new DefaultRenderer());
    receiver.invoke(Entity.class, new DefaultRenderer());
  }

  /**
   * @param clazz The class to get the Renderer for. Should not be null.
   * @return a Renderer that uses a {@link ValueMapper} to be used as default renderer for the given class.
   * This Renderer handles the rendering and replacement of content for a table cell according to the size of the row
   * height.
   */
  public static TableCellRenderer getDefaultRenderer(final Class<?> clazz)
  {
    // Boolean is matched by identity, while Date and Number are matched by assignability. So
    // unlike the registration above, java.sql.Date and Time get DateMapper here, and Double gets
    // the default mapper rather than DoubleMapper; for example, Integer.class yields a
    // right-aligned default renderer.
    if (clazz == Boolean.class)
    {
      return new BooleanRenderer();
    }
    else if (Date.class.isAssignableFrom(clazz))
    {
      return new DefaultRenderer(new DateMapper(), false);
    }
    else if (Number.class.isAssignableFrom(clazz))
    {
      return new DefaultRenderer(DefaultValueMapper.INSTANCE, true);
    }
    else
    {
      return new DefaultRenderer();
    }
  }

  /**
   * The checkbox itself is the component returned for real values, and one instance serves every
   * cell, so name, state and colours are reset on each call.
   */
  private static class BooleanRenderer extends JCheckBox
      implements TableCellRenderer
  {
    private static final long serialVersionUID = 1L;

    private JComponent _nullComponent;

    BooleanRenderer()
    {
      super();
      setHorizontalAlignment(JLabel.CENTER);
    }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected, boolean hasFocus,
         int row, int column)
    {
      // The name is set on every call because the shared component moves between editable and
      // read-only cells.
      if (table.isCellEditable(row, column))
      {
        setName("checkBoxTableRendererReadWrite");
      }
      else
      {
        setName("checkBoxTableRendererReadOnly");
      }

      JComponent c;
      // Null and NOT_QUERIED show an empty label instead of an unchecked box, so a missing value
      // does not look like false. Any other value must be a Boolean, or the cast throws
      // ClassCastException.
      if (value == null || value == AbstractContentModel.NOT_QUERIED)
      {
        c = getNullComponent();
      }
      else
      {
        setSelected(((Boolean) value).booleanValue());
        setEnabled(true);
        c = this;
      }
      // Colours go on whichever component is returned, following the table's selection colours.
      c.setOpaque(true);
      if (isSelected)
      {
        c.setForeground(table.getSelectionForeground());
        c.setBackground(table.getSelectionBackground());
      }
      else
      {
        c.setForeground(table.getForeground());
        c.setBackground(table.getBackground());
      }
      return c;
    }

    /**
     * The blank label is created on first use and reused afterwards.
     */
    private JComponent getNullComponent()
    {
      if (_nullComponent == null)
      {
        _nullComponent = new JLabel();
      }
      return _nullComponent;
    }
  }

  private static class DateMapper implements ValueMapper
  {
    DateFormat formatter;

    @Override
    public Object mapValue(Object value)
    {
      // The formatter is created lazily on first use, in the default locale's date-time style.
      if (formatter == null)
      {
        formatter = DateFormat.getDateTimeInstance();
      }

      // treat Long#MAX_VALUE as some "infinite" number
      if (value instanceof Long && Long.MAX_VALUE == ((Long) value).longValue())
      {
        return CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.contentstore.Renderer_Unknown");
      }
      if(value instanceof String)
      {
        return value;
      }
      return formatter.format(value);
    }
  }

  private static class DoubleMapper implements ValueMapper
  {
    NumberFormat _formatter;

    @Override
    public Object mapValue(Object value)
    {
      // The cast assumes the default NumberFormat is a DecimalFormat. The pattern pads to at least
      // two integer digits and three decimals, so 3.14159 becomes "03.142".
      if (_formatter == null)
      {
        _formatter = NumberFormat.getInstance();
        final DecimalFormat df = (DecimalFormat) _formatter;
        df.applyPattern("00.000"); // TODO allow arbitrary length of decimal places?
      }
      return _formatter.format(value);
    }
  }

  static class DefaultValueMapper implements ValueMapper
  {
    /**
     * One shared mapper and LabelRenderer are used by every default renderer.
     */
    static final ValueMapper INSTANCE = new DefaultValueMapper();
    static final LabelRenderer LABEL_RENDERER = new LabelRenderer();

    public Object mapValue(Object value)
    {
      return LABEL_RENDERER.mapObject(value);
    }
  }

  /**
   * Use {@link #getDelegate()} to customize/change the {@link DefaultTableCellRenderer} used
   * for rendering the cell content.
   */
  public static class DefaultRenderer extends FsTextArea implements TableCellRenderer
  {
    private static final long serialVersionUID = 0L;
    /**
     * Caps the characters placed in the wrapped text area, while the tooltip still receives the
     * full string.
     */
    private static final int MAX_TEXT_LEN = 1000;
    private static final int MAX_TOOLTIP_TEXT_LEN = 500;

    private final ValueMapper _valueMapper;
    private final DefaultTableCellRenderer _delegate = new DefaultTableCellRenderer();
    /**
     * Bounds of the cell rendered most recently, kept so paintComponent can place the overflow
     * icon.
     */
    private Rectangle _rect;

    public DefaultRenderer()
    {
      this(DefaultValueMapper.INSTANCE, false);
    }

    DefaultRenderer(final ValueMapper valueMapper, boolean rightAligned)
    {
      super(false);
      // Top alignment keeps single-line text at the top of cells taller than one line.
      _delegate.setVerticalAlignment(SwingConstants.TOP);
      setLineWrap(true);
      setWrapStyleWord(true);
      _valueMapper = valueMapper;
      if (rightAligned)
      {
        _delegate.setHorizontalAlignment(SwingConstants.RIGHT);
      }
    }

    protected DefaultTableCellRenderer getDelegate()
    {
      return _delegate;
    }

    public Component getTableCellRendererComponent(JTable table, Object object, boolean selected, boolean focused, int row, int column)
    {
      final String s;
      // Null, NOT_QUERIED and a null mapping result all render as an empty string.
      if (object == null)
      {
        s = "";
      }
      else if (object == AbstractContentModel.NOT_QUERIED)
      {
        s = "";
      }
      else
      {
        Object mapped = mapValue(object);
        if (mapped == null)
        {
          s = "";
        }
        else
        {
          s = mapped.toString();
        }
      }

      _rect = table.getCellRect(row, column, false);

      // Row height alone chooses between single-line delegate mode and wrapped text-area mode.
      final boolean useDelegate = useDelegate(table);

      // The delegate is always called so it prepares colours, border and font for this cell. In
      // text-area mode it gets an empty string, and only its styling is copied.
      final JComponent c = (JComponent) _delegate.getTableCellRendererComponent(table, useDelegate ? s : "", selected, focused, row, column);

      if (useDelegate)
      {
        final int preferredWidth = c.getPreferredSize().width;
        // Example: in a 120 px cell, 180 px of text gets a plain tooltip because it is not wider
        // than 220. Text of 300 px gets a wrapped HTML tooltip 220 px wide.
        if (preferredWidth > _rect.width)
        {
          // only wrap the tooltip when the text is much wider than the cell
          final int width = _rect.width + 100;

          if (preferredWidth > width)
          {
            setToolTipText(c, width, s);
          }
          else
          {
            c.setToolTipText(s);
          }
        }
        else
        {
          c.setToolTipText(null);
        }
        return c;
      }
      else
      {
        setForeground(_delegate.getForeground());
        setBackground(_delegate.getBackground());
        setBorder(_delegate.getBorder());
        setFont(_delegate.getFont());
        TableColumnModel colModel = table.getColumnModel();
        // Fixing the width at the column width with unbounded height makes the preferred height
        // reflect the wrapped line count.
        setSize(colModel.getColumn(column).getWidth(), Integer.MAX_VALUE);
        if (s.length() > MAX_TEXT_LEN)
        {
          setText(s.substring(0, MAX_TEXT_LEN));
        }
        else
        {
          setText(s);
        }
        int neededHeight = getPreferredSize().height;
        // A tooltip appears only when the wrapped text needs more height than the cell offers.
        if (neededHeight > _rect.height)
        {
          setToolTipText(this, _rect.width + 7, s);
        }
        else
        {
          setToolTipText(null);
        }
        return this;
      }
    }

    private void setToolTipText(final JComponent c, final int width, String toolTipText)
    {
      // Text over 500 characters is cut at the first space at or after index 500, else the first
      // newline, else exactly at 500, and then "..." is appended. For example, 800 characters with
      // a space at 523 keep 523 characters.
      if (toolTipText.length() > MAX_TOOLTIP_TEXT_LEN)
      {
        int len = toolTipText.indexOf(' ', MAX_TOOLTIP_TEXT_LEN);
        if (len < 0)
        {
          len = toolTipText.indexOf('\n', MAX_TOOLTIP_TEXT_LEN);
        }
        if (len < 0)
        {
          len = MAX_TOOLTIP_TEXT_LEN;
        }
        toolTipText = toolTipText.substring(0, len) + "...";
      }
      // Escaping '<' and turning newlines into <br> makes the text show literally inside the HTML
      // table of the given width.
      c.setToolTipText(
          "<html><table width='" + width + "'><tr><td>" +
              toolTipText.replace("<", "&lt;").replace("\n", "<br>") +
              "</td></tr></table>"
      );
    }

    protected boolean useDelegate(final JTable table)
    {
      // Single-line mode applies when the row height is at most the template pixel row height plus
      // 2. Subclasses may override this choice.
      return table.getRowHeight() <= TableTemplateImpl.getPixelRowHeight() + 2;
    }

    /**
     * Subclasses can override this hook to map values differently from the mapper given at
     * construction.
     */
    protected Object mapValue(final Object value)
    {
      return _valueMapper.mapValue(value);
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
      super.paintComponent(g);
      final int neededHeight = getPreferredSize().height;
      // After the text is painted, a "more" icon is drawn in the cell's bottom-right corner when
      // the wrapped text overflows. This relies on _rect set by the last render call.
      if (g != null && neededHeight > _rect.height)
      {
        final ImageIcon icon = IconLibrary.tableCellMore;
        g.drawImage(icon.getImage(), _rect.width - icon.getIconWidth() - 1, _rect.height - icon.getIconHeight() - 1, null);
      }
    }
  }

  interface ValueMapper
  {
    /**
     * Returns the object whose toString is displayed; a null result shows as an empty cell.
     */
    Object mapValue(Object value);
  }
}
