/*
 * Shows schedule task templates in a sortable five-column table and picks one of two models when
 * it is built: the server model when no project is given, the project model otherwise. Both models
 * read straight from the template list passed in and from each template's task, and both use
 * getTypeString for the type column. A template counts as owned when its getProject() is the same
 * object as the table's project, which is null for the server table. Only owned templates can be
 * edited, and each edit locks the template, changes one flag, saves it and unlocks it in a finally
 * block.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.DateTimeTableCellRenderer;

import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table displaying schedule task templates. If a project gets passed to the constructor,
 * a project table model will be used. Otherwise the server table model.
 */
class ScheduleTaskTemplateTable
        extends JTable
{
    /**
     * List held by reference; the models index it directly by row.
     */
    private final List<ScheduleTaskTemplate> _taskTemplates;
    /**
     * Null selects the server model. It is also the value each template's project is compared
     * against, by reference, to decide ownership. Being transient keeps it out of the table's
     * serialized form.
     */
    private final transient Project _project;


    ScheduleTaskTemplateTable(final List<ScheduleTaskTemplate> templates,
                              final Project p)
    {
        _taskTemplates = templates;
        _project = p;

        init();
    }


    private void init()
    {
        setOpaque(false);

        // The chosen model is wrapped in a sorter, and the sorter, not the model, becomes the
        // table's model below.
        final TableSorter tableSorter;
        if (_project == null)
        {
            tableSorter = new TableSorter(new ServerTableModel());
        }
        else
        {
            tableSorter = new TableSorter(new ProjectTableModel());
        }
        // String columns are compared case-insensitively through toString, so "backup" and
        // "Backup" compare as equal.
        tableSorter.setColumnComparator(String.class, new Comparator()
        {
            public int compare(final Object o1,
                               final Object o2)
            {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });
        setModel(tableSorter);
        TableColumnModel columnModel = getColumnModel();
        // col is advanced after each width so that when it reaches 3 it also names the Name column
        // for the initial sort status.
        int col = 0;
        TableColumn column = columnModel.getColumn(col);
        column.setPreferredWidth(65);
        col++;
        column = columnModel.getColumn(col);
        column.setPreferredWidth(65);
        col++;
        column = columnModel.getColumn(col);
        column.setPreferredWidth(175);
        col++;
        column = columnModel.getColumn(col);
        column.setPreferredWidth(200);
        // The initial sorting status is set on column 3, the Name column.
        tableSorter.setSortingStatus(col, 1);
        col++;
        column = columnModel.getColumn(col);
        column.setPreferredWidth(100);

        // With auto-resize off, the preferred widths (605 pixels in total) stay the actual widths
        // instead of being stretched to the viewport.
        setAutoResizeMode(AUTO_RESIZE_OFF);
        DateTimeTableCellRenderer.config( this );

        setSelectionModel(new DefaultListSelectionModel());
        // The header is handed to the sorter only after the sorter has been installed as the
        // table's model.
        tableSorter.setTableHeader(getTableHeader());
    }


    private String getResourceString(final String key)
    {
        // Every label in this class is looked up by key in the shared resource bundle.
        return CMSResourceBundle.getResourceBundle().getString(key);
    }


    /**
     * Builds the type text from the task's runtime class. A deploy task gets the deploy label plus
     * ": " and a File, FTP or Servlet label, so an FTP target gives "<deploy>: <ftp>", or just the
     * bare label when it has no target. Script and mail tasks get their own labels, and any other
     * case, including a null task, gives an empty string.
     */
    private String getTypeString(final ScheduleTask task)
    {
        if (task instanceof DeployTask)
        {
            String type = getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeDeployment");
            final DeployTarget target = ((DeployTask) task).getTarget();
            if (target == null)
            {
                return type;
            }
            if (target.getTargetType() == DeployTask.Target.File)
            {
                return type + ": " + getResourceString("global_File");
            }
            else if (target.getTargetType() == DeployTask.Target.FTP)
            {
                return type + ": " + getResourceString("global_Ftp");
            }
            else if (target.getTargetType() == DeployTask.Target.Servlet)
            {
                return type + ": " + getResourceString("global_Servlet");
            }
        }
        else if (task instanceof ScriptTask)
        {
            return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeScript");
        }
        else if (task instanceof MailTask)
        {
            return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeMail");
        }
        return "";
    }

    /**
     * Table model to manage the server table.
     * (Access to all templates)
     */
    protected class ServerTableModel
            extends AbstractTableModel
    {
        /**
         * The serial version UID of this class. Needed for serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * {@inheritDoc}
         */
        public String getColumnName(final int col)
        {
            // Column order is public flag, copy-allowed flag, type, name and usage count; unknown
            // indexes give "???".
            switch (col)
            {
                case 0 :
                    return getResourceString("global_Public");
                case 1:
                    return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_AllowCopy");
                case 2:
                    return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateType");
                case 3:
                    return getResourceString("global_Name");
                case 4:
                    return getResourceString("global_Usages");
            }
            return "???";
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount()
        {
            return _taskTemplates.size();
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            return 5;
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getColumnClass(int col)
        {
            // Columns 0 and 1 are checkboxes, column 4 reports Number for the usage count, and the
            // rest are text.
            switch (col)
            {
                case 0:
                case 1:
                    return Boolean.class;
                case 4:
                    return Number.class;
                default:
                    return String.class;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setValueAt(final Object value,
                               final int row,
                               final int col)
        {
            // Only the two flag columns are written; edits to any other column are ignored.
            if (col == 0 || col == 1)
            {
                final ScheduleTaskTemplate template = _taskTemplates.get(row);
                // Ownership is checked by reference. This model is used only when _project is
                // null, so only templates whose getProject() returns null are changed here.
                if (template.getProject() == _project)
                {
                    try
                    {
                        // The template is locked before it is changed and saved. If another user
                        // holds the lock, the LockException skips both steps and is only logged.
                        template.lock();
                        if (col == 1)
                        {
                            final Boolean copyAllowed = (Boolean) value;
                            template.setCopyAllowed(copyAllowed);
                        }
                        else
                        {
                            template.setPublic((Boolean) value);
                        }
                        template.save();
                    }
                    catch (LockException e)
                    {
                        Logging.logError("schedule task template already locked by another user", e,
                                ScheduleTemplatesManagePanel.class);
                    }
                    finally
                    {
                        // This runs on every path, so unlock is called whether the change was
                        // saved or the lock failed.
                        template.unlock();
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt(int row, int col)
        {
            // getTask may return null; columns 2 and 3 allow for that and give an empty type and a
            // null name.
            final ScheduleTaskTemplate template = _taskTemplates.get(row);
            final ScheduleTask task = template.getTask();
            switch (col)
            {
                // Sentinel column -1 returns the template itself instead of a cell value.
                case -1:
                    return template;
                case 0 :
                    // Templates not owned by this table give null instead of their public flag.
                    return (template.getProject() == _project ? template.isPublic() : null);
                case 1 :
                    return template.isCopyAllowed();
                case 2 :
                    return getTypeString(task);
                case 3 :
                    return task != null ? task.getName() : null;
                case 4:
                    return template.getUsageCount();
            }
            return "???";
        }

        /**
         * {@inheritDoc}
         */
        public boolean isCellEditable(final int row,
                                      final int col)
        {
            // Editable only for the two flag columns of templates owned by this table.
            return (col <= 1 && _taskTemplates.get(row).getProject() == _project);
        }
    }

    /**
     * Table model to manage the project table.
     * (Access to locally available templates)
     */
    protected class ProjectTableModel
            extends AbstractTableModel
    {
        /**
         * The serial version UID of this class. Needed for serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * {@inheritDoc}
         */
        public String getColumnName(final int col)
        {
            // Same layout as the server model except column 0, which shows where the template
            // comes from instead of a public flag.
            switch (col)
            {
                case 0:
                    return getResourceString("global_Sort");
                case 1:
                    return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_AllowCopy");
                case 2:
                    return getResourceString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateType");
                case 3:
                    return getResourceString("global_Name");
                case 4:
                    return getResourceString("global_Usages");
            }
            return "???";
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount()
        {
            return _taskTemplates.size();
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            return 5;
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getColumnClass(int col)
        {
            // Column 0 is text here, not a checkbox, because it holds the local or central label.
            switch (col)
            {
                case 1:
                    return Boolean.class;
                case 4:
                    return Number.class;
                default:
                    return String.class;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setValueAt(final Object value,
                               final int row,
                               final int col)
        {
            final ScheduleTaskTemplate template = _taskTemplates.get(row);
            // Only the copy-allowed flag of a template owned by this project can be changed; the
            // project table offers no edit of the public flag.
            if ( col == 1 && template.getProject() == _project )
            {
                try
                {
                    // Same lock, change and save sequence as the server model; a LockException is
                    // logged and the change is dropped.
                    template.lock();
                    final Boolean copyAllowed = (Boolean) value;
                    template.setCopyAllowed(copyAllowed);
                    template.save();
                }
                catch (LockException e)
                {
                    Logging.logError("schedule task template already locked by another user", e,
                            ScheduleTemplatesManagePanel.class);
                }
                finally
                {
                    template.unlock();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt(int row, int col)
        {
            final ScheduleTaskTemplate template = _taskTemplates.get(row);
            final ScheduleTask task = template.getTask();
            switch (col)
            {
                case -1:
                    return template;
                case 0 :
                    // Owned templates are labelled local and all others central; for example, a
                    // template whose getProject() is this project shows the local label.
                    return template.getProject() == _project ?
                            getResourceString("global_Local") : getResourceString("global_Central");
                case 1 :
                    return template.isCopyAllowed();
                case 2 :
                    return getTypeString(task);
                case 3 :
                    return task != null ? task.getName() : null;
                case 4:
                    return template.getUsageCount();
            }
            return "???";
        }

        /**
         * {@inheritDoc}
         */
        public boolean isCellEditable(final int row,
                                      final int col)
        {
            // Only column 1 of owned rows is editable, which matches the single branch in
            // setValueAt.
            return (col == 1 && _taskTemplates.get(row).getProject() == _project);
        }
    }
}
