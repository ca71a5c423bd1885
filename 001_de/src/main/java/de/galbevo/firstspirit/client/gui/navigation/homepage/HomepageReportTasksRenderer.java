/*
 * Renders Task entries of a homepage report list as three-line panels. The first line is a bold
 * title made from the workflow name and the task's store element, the second is the element's
 * parent with its icon, and the third is a localized priority. Two reusable panels are kept, one
 * for ordinary cells and one for the hover view. Each setTask call rewrites every label, the
 * border and the background before the panel is returned, so nothing from the previous task stays
 * visible. Colours follow the element's store type, with global-store colours used when the
 * element cannot be resolved.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

public class HomepageReportTasksRenderer implements HomepageReportRenderer<Task> {
    /**
     * Shared by every list cell: Swing paints it and it is then reconfigured for the next row.
     */
    private final EntryComponent _default;
    /**
     * A second instance so the hover panel and the painted cells do not overwrite each other's
     * task.
     */
    private final EntryComponent _mouseOver;

    public HomepageReportTasksRenderer(final SpecialistsBroker specialistsBroker) {
        _default = new EntryComponent(specialistsBroker);
        _mouseOver = new EntryComponent(specialistsBroker);
    }

    @Override
    public Component getMouseOverComponent(final JList<Task> list, final Task value, final int index) {
        _mouseOver.setTask(value, true);
        return _mouseOver;
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends Task> list, final Task value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        _default.setTask(value, isSelected || cellHasFocus);
        return _default;
    }

    /**
     * One FILL column with rows of fixed heights 18, 18 and 14, holding the title, the parent path
     * and the priority.
     */
    private static class EntryComponent extends JPanel {
        private final SpecialistsBroker _broker;
        private final JLabel _label;
        private final JLabel _path;
        private final JLabel _priority;

        /**
         * Hold the last task shown; _element is null when the element lookup fails.
         */
        private Task _task;
        private IDProvider _element;

        EntryComponent(final SpecialistsBroker broker) {
            _broker = broker;

            final TableLayout layout = new TableLayout();
            layout.setColumn(new double[]{TableLayout.FILL});
            this.setLayout(layout);
            this.setOpaque(true);

            // Starts at -1 because each row block increments first, giving rows 0, 1 and 2.
            int row = -1;

            row++;
            layout.insertRow(row, 18);
            _label = new JLabel(" ");
            _label.setOpaque(false);
            // The title and priority are indented by 5 pixels, while the path uses 2 because it
            // leads with an icon.
            _label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            _label.setFont(_label.getFont().deriveFont(Font.BOLD));
            this.add(_label, new TableLayoutConstraints(0, row));

            row++;
            layout.insertRow(row, 18);
            _path = new JLabel(" ");
            _path.setOpaque(false);
            _path.setIconTextGap(0);
            // The inactive-text colour comes from the current look and feel through UIManager.
            _path.setForeground(UIManager.getColor("textInactiveText"));
            _path.setFont(_path.getFont().deriveFont(11.0f));
            _path.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
            this.add(_path, new TableLayoutConstraints(0, row));

            row++;
            layout.insertRow(row, 14);
            _priority = new JLabel(" ");
            _priority.setOpaque(false);
            _priority.setIconTextGap(0);
            _priority.setForeground(UIManager.getColor("textInactiveText"));
            _priority.setFont(_priority.getFont().deriveFont(11.0f));
            this.add(_priority, new TableLayoutConstraints(0, row));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(super.getPreferredSize().width, 53);
        }

        /**
         * Resolves the task's store element, then fills all three labels and the border. A lookup
         * refused with AccessSecurityException is treated like a missing element.
         */
        public void setTask(final Task task, final boolean mouseOver) {
            _task = task;
            try {
                _element = TaskUtil.getStoreElement(_task);
            } catch (AccessSecurityException e) {
                _element = null;
            }

            _label.setText(getDisplayName(task, _element));
            _path.setIcon(null);
            // The " -" placeholder stays when there is no element or the element has no parent.
            _path.setText(" -");
            _priority.setText(getPriority(task));
            // Set on each call, so the priority inset never depends on earlier state.
            _priority.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

            if (_element != null) {
                // The title colour follows the element's store type.
                _label.setForeground(StoreTypeTreeColorProvider.INSTANCE.getColor(_element.getStore().getType()));

                final IDProvider parent = _element.getParent();
                if (parent != null) {
                    _path.setIcon(StoreElementIcons.getSimpleIcon(parent.getClass()));
                    // The parent's name comes from the UIAgent, the same source used for the
                    // title.
                    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
                    _path.setText(uiAgent.getDisplayName(parent));
                }

                final MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 16, 0, 0, FsColors.Generic.getColor(_element.getStore().getType()));
                // The outer border draws a one-pixel bottom separator line, and the inner border
                // draws a 16-pixel left stripe in the store-type colour.
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(12632256)), matteBorder));

                if (mouseOver) {
                    // The hover background is only possible when an element exists; otherwise the
                    // panel is always white.
                    this.setBackground(FlatTreeUI.HOVER_BACKGROUND);
                } else {
                    this.setBackground(Color.WHITE);
                }
            } else {
                // With no element, the colour provider is asked for the null store type.
                _label.setForeground(StoreTypeTreeColorProvider.INSTANCE.getColor(null));

                final MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 16, 0, 0, FsColors.Generic.GLOBALSTORE_COLOR);
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(12632256)), matteBorder));

                this.setBackground(Color.WHITE);
            }
        }

        /**
         * Builds "<PriorityLbl>: <level>" from localized messages, with the five enum values
         * mapped to levels 1 to 5. For example, HIGH gives the PriorityLbl text, then ": ", then
         * the PriorityLevel4 text. NORMAL and any other value fall through to level 3.
         */
        private String getPriority(final Task task) {
            final LocalizationAgent locAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
            final String prefix = locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLbl") + ": ";
            switch (task.getPriority()) {
                case VERY_LOW:
                    return prefix + locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel1");
                case LOW:
                    return prefix + locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel2");
                case HIGH:
                    return prefix + locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel4");
                case VERY_HIGH:
                    return prefix + locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel5");
                case NORMAL:
                default:
                    return prefix + locAgent.getMessage("de.galbevo.firstspirit.client.workflow.PriorityLevel3");
            }
        }

        /**
         * Returns the workflow name, followed by ": " and the element's name unless the mode is
         * NO_CONTEXT or the element is not an IDProvider. The workflow name is resolved outside
         * the try, so failures there reach the caller.
         */
        private String getDisplayName(final Task task, final StoreElement element) {
            final StringBuilder description = new StringBuilder();
            final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
            final String workflowDispName = uiAgent.getDisplayName(task.getWorkflow());
            try {
                description.append(workflowDispName);
                if (task.getMode() != Task.Mode.NO_CONTEXT && element instanceof IDProvider) {
                    description.append(": ").append(uiAgent.getDisplayName((IDProvider) element));
                }
            } catch (IllegalStateException e) {
                for (final Iterator<Task.VerifyError> iterator = task.verify().iterator(); iterator.hasNext(); ) {
                    final Task.VerifyError verifyError = iterator.next();
                    description.append(verifyError.getLocalizedMessage());
                    // The separator is only added between entries and never after the last one.
                    if (iterator.hasNext())
                        description.append(", ");
                }
            } catch (AccessSecurityException e) {
                // Replaces the element name with the host's no-access label. ENTITY-mode tasks
                // also get the localized persistent-object text.
                description.append(AccessImplUtil.getNoAccessLabel((Host) LookUp.getNotNull(GuiHost.class)));
                if (task.getMode() == Task.Mode.ENTITY) {
                    description.append(' ').append(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.link.ContentLink.PersistentObject"));
                }
            }
            return description.toString();
        }
    }
}
