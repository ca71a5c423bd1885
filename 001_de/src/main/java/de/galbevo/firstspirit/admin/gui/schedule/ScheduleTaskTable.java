/*
 * Shows a list of schedule tasks as a four-column Swing table with an active flag, a display name,
 * a parallel flag and a fault-execution flag. The inner model reads from and writes to the
 * ScheduleTask objects in the list given to the constructor, so a checkbox edit changes the task
 * immediately and nothing here saves it. Both renderers get each row's task through the model's
 * column -1 sentinel and colour the row from it. A row is red when its template cannot be found
 * and yellow when it runs in parallel, and a template-based task is shown in italics.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.DateTimeTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Localized Table containing a ScheduleEntryPools tasks
 */
public class ScheduleTaskTable
        extends JTable
{
    /**
     * Backing list held by reference: model row i is element i, and no change events are fired
     * here when the list changes.
     */
    private final List<ScheduleTask> _tasks;


    public ScheduleTaskTable(List<ScheduleTask> scheduleTasks)
    {
        _tasks = scheduleTasks;

        // init needs _tasks to be set already, because the model it installs reads the list on
        // every call.
        init();
    }


    private void init()
    {
        setOpaque(false);
        // The model must be installed before the column model is read below, because the table
        // builds its columns from the model's four columns.
        setModel(new ScheduleTaskTableModel());
        setSelectionModel(new DefaultListSelectionModel());
        DateTimeTableCellRenderer.config( this );

        TableColumnModel columnModel = getColumnModel();
        TableColumn column = columnModel.getColumn(0);
        column.setPreferredWidth(50);
        column = columnModel.getColumn(1);
        column.setPreferredWidth(250);
        column = columnModel.getColumn(2);
        column.setPreferredWidth(50);
        column = columnModel.getColumn(2);
        column.setPreferredWidth(50);

        // Column 1 reports String, and JTable looks up renderers through the superclass chain, so
        // it reaches the Object renderer; columns 0, 2 and 3 report Boolean and get the checkbox
        // renderer.
        setDefaultRenderer(Object.class,  new DefaultCellRenderer());
        setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
    }


    /**
     * Provides the actual model to display.
     */
    protected class ScheduleTaskTableModel
            extends AbstractTableModel
    {

        @Override
        public String getColumnName(int col)
        {
            // Localized header per column index; any index outside 0 to 3 gives "???".
            switch (col)
            {
                case 0:
                    return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_Active");
                case 1:
                    return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Action");
                case 2:
                    return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_Parallel");
                case 3:
                    return CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleTaskTable_ExecuteInFault");
                default:
                    return "???";
            }
        }


        @Override
        public int getRowCount()
        {
            return _tasks.size();
        }


        @Override
        public int getColumnCount()
        {
            return 4;
        }


        @Override
        public Class<?> getColumnClass(int col)
        {
            // Reporting Boolean for columns 0, 2 and 3 makes JTable use the Boolean renderer
            // registered in init and its checkbox editor for them.
            switch (col)
            {
                case 0:
                case 2:
                case 3:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }


        @Override
        public void setValueAt(Object value, int row, int col)
        {
            // Column -1 is the model's sentinel, which returns the row's ScheduleTask itself
            // instead of a cell value.
            final ScheduleTask task = (ScheduleTask) getValueAt(row, -1);
            // Edits go straight into the task object. Column 1 is never editable, so it has no
            // branch, and the value is cast to Boolean as the checkbox editor supplies it.
            if (col == 0)
            {
                task.setActive((Boolean) value);
            }
            else if (col == 2)
            {
                task.setExecuteParallel((Boolean) value);
            }
            else if (col == 3)
            {
                task.setExecuteInFault((Boolean) value);
            }
        }


        @Override
        public Object getValueAt(int row, int col)
        {
            // The row must be within the list; an out-of-range row throws from List.get before any
            // column is checked.
            final ScheduleTask task = _tasks.get(row);
            switch (col)
            {
                // This sentinel is used by setValueAt and both renderers to reach the task; it is
                // not one of the four visible columns.
                case -1:
                    return task;
                case 0:
                    return task.isActive();
                case 1:
                {
                    String name = task.getName();
                    // Template-based tasks get a suffix. For a task "Nightly" with a project
                    // template the cell reads "Nightly - " plus the localized local label, a
                    // central template gives the central label, and a template that getTemplate
                    // cannot resolve gives the not-found text.
                    if (task.hasTemplate())
                    {
                        final ScheduleTaskTemplate template = task.getTemplate();
                        name += " - ";
                        if (template != null)
                        {
                            name += template.isProjectTaskTemplate() ?
                                    CMSResourceBundle.getResourceBundle().getString("global_Local") :
                                    CMSResourceBundle.getResourceBundle().getString("global_Central");
                        }
                        else
                        {
                            name += CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleTaskTable_ScheduleTaskTemplateNotFound");
                        }
                    }
                    return name;
                }
                case 2:
                    return task.getExecuteParallel();
                case 3:
                    return task.getExecuteInFault();
                default:
                    return "???";
            }
        }


        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Only the name column is read-only; the three Boolean columns can be toggled in
            // place.
            return col != 1;
        }
    }


    /**
     * Renderes a table cell as Object.
     */
    private static class DefaultCellRenderer
            extends DefaultTableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int col)
        {
            // The superclass call sets the text and default colours first, and the font and
            // colours set after it override them for this cell.
            final Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            final ScheduleTask task = (ScheduleTask) table.getValueAt(row, -1);
            // Deriving from the current font keeps its family and size and changes only the style:
            // italic for template-based tasks, plain otherwise.
            comp.setFont(comp.getFont().deriveFont(task.hasTemplate() ? Font.ITALIC : Font.PLAIN));
            comp.setForeground(isSelected == true ? table.getSelectionForeground() : table.getForeground());

            // Background priority is selection first, then a missing template (red), then parallel
            // execution (yellow), else the table background. The Boolean renderer repeats the same
            // order, so a row has one colour across all columns.
            if (isSelected == true)
            {
                comp.setBackground(table.getSelectionBackground());
            }
            else
            {
                if (task.hasTemplate() && task.getTemplate() == null)
                {
                    comp.setBackground(Color.RED);
                }
                else
                {
                    if (task.getExecuteParallel())
                    {
                        comp.setBackground(Color.YELLOW);
                    }
                    else
                    {
                        comp.setBackground(table.getBackground());
                    }
                }
            }
            return comp;
        }
    }


    /**
     * Renderes a table cell as Boolean.
     */
    private static class BooleanCellRenderer
            extends JCheckBox
            implements TableCellRenderer
    {

        BooleanCellRenderer()
        {
            // The component is centred and opaque so that the background set for each cell is
            // actually painted behind the checkbox.
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(true);
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
        {
            // Same row-colouring rules as DefaultCellRenderer, with the task looked up through the
            // column -1 sentinel.
            final ScheduleTask task = (ScheduleTask) table.getValueAt(row, -1);
            if (isSelected == true)
            {
                setBackground(table.getSelectionBackground());
            }
            else
            {
                if (task.hasTemplate() && task.getTemplate() == null)
                {
                    setBackground(Color.RED);
                }
                else
                {
                    if (task.getExecuteParallel())
                    {
                        setBackground(Color.YELLOW);
                    }
                    else
                    {
                        setBackground(table.getBackground());
                    }
                }
            }

            setForeground(isSelected == true ? table.getSelectionForeground() : table.getForeground());

            // The component name records whether the cell is editable, which for this model
            // follows col != 1.
            if (table.isCellEditable(row, col))
            {
                this.setName("checkBoxTableRendererReadWrite");
            }
            else
            {
                this.setName("checkBoxTableRendererReadOnly");
            }
            // Only Boolean.TRUE checks the box; null or any other value leaves it unchecked.
            setSelected(Boolean.TRUE.equals(value));
            // One checkbox instance paints every Boolean cell, so its state is set again on each
            // call instead of carrying over from the previous cell.
            setEnabled(true);
            return this;
        }
    }


}
