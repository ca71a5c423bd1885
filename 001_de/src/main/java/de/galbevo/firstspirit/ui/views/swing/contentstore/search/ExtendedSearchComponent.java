/*
 * Wraps a query wizard panel, bound to the template's schema session and entity type, so the user
 * can freely build a select and use it as the search filter. Every wizard change is reported to
 * the context. The wizard's select is what store returns, what load replaces and what applyTo
 * installs. createComponent must run first because it creates the wizard.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.search;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;

import de.galbevo.firstspirit.agency.ContentSettingsAgent.ContentSettings;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryWizardPanel;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.or.Session;
import de.galbevo.or.query.Select;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExtendedSearchComponent implements SearchComponent<Select> {
    private final SearchContext _context;
    private QueryWizardPanel _queryWizardPanel;

    public ExtendedSearchComponent(final SearchContext context) {
        _context = context;
    }

    @Override
    public String getDisplayName() {
        return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.contentsearch.extended");
    }

    @Override
    public JComponent createComponent() {
        final JPanel component = GridBag.panel(_context);
        final Session session = _context.getTemplate().getSchema().getSession();
        _queryWizardPanel = new QueryWizardPanel(session, _context.getTemplate().getEntityType());
        _queryWizardPanel.setEnabled(true);
        // The observer forwards every wizard change so the context can re-check validity and the
        // filter.
        _queryWizardPanel.addObserver(new Observer() {
            @Override
            public void update(final Observable o, final Object arg) {
                _context.notifyModification(ExtendedSearchComponent.this);
            }
        });
        component.add(_queryWizardPanel, forRemainingCells().vertical(1.0).fillBoth().getConstraints());
        final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
        component.add(new JLabel(localizationAgent.getMessage("global_Hint") + ": " + localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentSearchComponent_InputsAreCaseSensitive")),
                forRemainingCells().anchorToFirstLineEnd().fillNone().getConstraints());
        return component;
    }

    @Override
    public boolean isValid() {
        // Always valid; when the wizard yields a null select, applyTo removes the filter instead.
        return true;
    }

    @Override
    public void applyTo(final ContentSettings settings) {
        Select select = _queryWizardPanel.getSelect();
        if (select != null) {
            // The settings receive a clone rather than the wizard's own instance, labelled with
            // this component's display name.
            settings.setSearchFilter(select.clone(), getDisplayName());
        } else {
            settings.unsetSearchFilter();
        }
    }

    @Override
    public void load(final Select settings) {
        _queryWizardPanel.setSelect(settings);
    }

    @Override
    public Select store() {
        // Unlike applyTo, this returns the wizard's instance without cloning it.
        return _queryWizardPanel.getSelect();
    }
}
