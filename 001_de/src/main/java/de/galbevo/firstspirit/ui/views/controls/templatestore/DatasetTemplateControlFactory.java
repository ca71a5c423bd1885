/*
 * Builds the editor control for a table template. It adds a properties view with an extra
 * webedit-supported yes/no choice and link and anchor extension columns, then form, mappings and
 * ruleset views, a snippet view when the template holds snippets, and one channel view per project
 * template set. The status bar gets the template's task and revision. The custom properties
 * mediator keeps the radio group in step with the template's flag through load and save, and
 * reports user changes to the properties view.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.DatasetTemplateMappingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.FormDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.MasterTemplatePropertiesView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.RulesetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SnippetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.AnchorColumn;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.LinkExtensionColumn;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXRadioGroup;

public class DatasetTemplateControlFactory extends IDProviderControlFactory<TableTemplate> {
    /**
     * Serves both as the key of the radio group's modification notices and as its GUI test name.
     */
    public static final String DATASET_PROPERTIES_USE_IN_WEBEDIT = "DatasetProperties.useInWebedit";

    @Override
    protected void setUp(final IDProviderControl<TableTemplate> control, final TableTemplate template, final ControlContext context) {
        // A single view context, derived from the control context, is shared by all views of this
        // control.
        final ViewContext viewContext = ViewContextImpl.from(context);

        control.addView(createPropertiesView(template, viewContext));
        control.addView(new FormDefinitionView(template, viewContext));
        control.addView(new DatasetTemplateMappingsView(template, viewContext));
        control.addView(new RulesetDefinitionView(template, viewContext));

        // Snippet definitions are offered only for templates that also implement SnippetContainer.
        if (template instanceof SnippetContainer) {
            control.addView(new SnippetDefinitionView(template, viewContext));
        }

        final ProjectAgent projectAgent = context.requireSpecialist(ProjectAgent.TYPE);
        final List<TemplateSet> templateSets = projectAgent.getTemplateSets();

        // Adds one ChannelView per template set, each with preview enabled; a project without
        // template sets gets no channel views.
        for (final TemplateSet templateSet : templateSets) {
            control.addView(new ChannelView(template, viewContext, templateSet, true));
        }

        // The status bar shows the template's task and revision, each resolved through the same
        // control context.
        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
            @Override
            public void setUp(final Statusbar statusbar) {
                IDProviderControls.Status.addTask(statusbar, template, context);
                IDProviderControls.Status.addRevision(statusbar, template, context);
            }
        });
    }

    /**
     * Creates the properties view under the PROPERTIES identifier, then appends the webedit
     * mediator and the two extension columns, all localized by one agent.
     */
    private MasterTemplatePropertiesView<TableTemplate> createPropertiesView(TableTemplate template, ViewContext viewContext) {
        final MasterTemplatePropertiesView<TableTemplate> view = new MasterTemplatePropertiesView<TableTemplate>(
            template, viewContext, viewContext.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.PROPERTIES), false);

        final LocalizationAgent localizationAgent = viewContext.requireSpecialist(LocalizationAgent.TYPE);

        // append custom properties
        view.appendCustomProperties(new DatasetTemplateCustomProperties(localizationAgent));

        // extension columns
        view.appendExtensionsColumn(new LinkExtensionColumn(localizationAgent));
        view.appendExtensionsColumn(new AnchorColumn(localizationAgent));

        return view;
    }

    @Override
    protected boolean isReadOnly(final TableTemplate model) {
        // Table templates are always editable here, whatever the model holds.
        return false;
    }

    /**
     * Holds the radio group built in appendComponents; setEditable, load and save use it without a
     * null check, so appendComponents must run first.
     */
    private static class DatasetTemplateCustomProperties implements MasterTemplatePropertiesView.CustomPropertiesMediator<TableTemplate> {
        private final LocalizationAgent _localizationAgent;

        private JXRadioGroup<Boolean> _useInWebedit;
        /**
         * Last value read by load or written by save; it is sent as the third argument of every
         * modification notice.
         */
        private boolean _webeditSupported;

        public DatasetTemplateCustomProperties(LocalizationAgent localizationAgent) {
            _localizationAgent = localizationAgent;
        }

        @Override
        public void appendComponents(final JPanel panel, final MasterTemplatePropertiesView<TableTemplate> host) {
            final JLabel useInWebeditLabel = new JLabel(_localizationAgent.getMessage(
                "de.galbevo.firstspirit.client.gui.tree.store.templatestore.TSTemplateView.PropertiesViewComponent.webeditSupported"));

            // Two choices, TRUE and FALSE, labeled Yes and No below, and made non-opaque so the
            // panel background shows through.
            _useInWebedit = new JXRadioGroup<Boolean>(new Boolean[] { Boolean.TRUE, Boolean.FALSE });

            AbstractButton yes = _useInWebedit.getChildButton(Boolean.TRUE);
            yes.setText(_localizationAgent.getMessage("global_Yes"));
            yes.setOpaque(false);

            AbstractButton no = _useInWebedit.getChildButton(Boolean.FALSE);
            no.setText(_localizationAgent.getMessage("global_No"));
            no.setOpaque(false);

            _useInWebedit.addActionListener(new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Notifies only when an event object is present. For example, after loading
                    // true, picking No sends false and true.
                    if (e != null) {
                        host.notifyModification(DATASET_PROPERTIES_USE_IN_WEBEDIT, _useInWebedit.getSelectedValue(), _webeditSupported);
                    }
                }
            });

            GuiUtil.setGuiTestName(_useInWebedit, DATASET_PROPERTIES_USE_IN_WEBEDIT);

            // The label takes a label cell, and the radio group spans the rest of the row.
            panel.add(useInWebeditLabel, GridBag.forLabel().getConstraints());
            panel.add(_useInWebedit, GridBag.forRemainingCells().getConstraints());
        }

        @Override
        public void setEditable(final boolean editable) {
            _useInWebedit.setEnabled(editable);
        }

        @Override
        public void load(final TableTemplate template) {
            // Remembers the loaded flag before showing it, so later notices carry this value.
            _webeditSupported = template.isWebeditSupported();
            _useInWebedit.setSelectedValue(_webeditSupported);
        }

        @Override
        public void save(final TableTemplate template) {
            // Copies the selection into both the field and the template, so notices after a save
            // carry the saved value.
            _webeditSupported = _useInWebedit.getSelectedValue();
            template.setWebeditSupported(_webeditSupported);
        }
    }
}
