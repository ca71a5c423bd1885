/*
 * Adds previous and next buttons to a dataset control's navigation bar, which step through the
 * datasets the content settings list and wrap at both ends. The settings are resolved once in the
 * constructor for the given content and release state. Each press reads the list again, picks the
 * neighbour of this control's dataset and opens it through the display operation. If the control
 * was locked at the time of the press, the opened dataset is requested in editable mode.
 */
package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Button;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.KeyStroke;

public class DatasetNavigationbarSettingUp implements NavigationbarSettingUp {
    /**
     * Ctrl is the modifier shared by both navigation shortcuts.
     */
    private static final int SHORTCUT_MODIFIERS = InputEvent.CTRL_MASK;

    private final Dataset _dataset;
    private final ControlContext _context;
    private final ContentSettingsAgent.ContentSettings _settings;

    /**
     * Creates new instance.
     *
     * @param dataset the associated dataset
     * @param context the underlying context
     * @param content the content whose datasets are navigated
     * @param release whether the release state is used
     */
    public DatasetNavigationbarSettingUp(final Dataset dataset, final ControlContext context, final Content2 content, final boolean release) {
        _dataset = dataset;
        _context = context;
        _settings = context.requireSpecialist(ContentSettingsAgent.TYPE).getSettings(content, release);
    }

    @Override
    public void setUp(final Navigationbar navigationbar) {
        navigationbar.addButton(new Button.Model() {
            @Override
            public void setTool(final Button button) {
                button.setIcon(IconLibrary.viewsContentStorePrevious);
                button.setRolloverIcon(IconLibrary.viewsContentStorePreviousHover);
                button.setPressedIcon(IconLibrary.viewsContentStorePreviousPressed);
                button.setToolTipText(_context.requireSpecialist(LocalizationAgent.TYPE)
                        .getMessage("de.galbevo.firstspirit.client.views.ContentView.EditContent.previous"));
                // Ctrl+Page Up, triggered on key release because the last argument is true.
                button.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, SHORTCUT_MODIFIERS, true));
            }

            @Override
            public void onActivation(final ExecutionContext executionContext) {
                // Lock state is read at the time of the press, before navigation changes the
                // displayed element, and passed on so display can request editable mode.
                final boolean wasLocked = _context.getLockMediator().isLocked();
                previous(wasLocked);
            }
        });
        navigationbar.addButton(new Button.Model() {
            @Override
            public void setTool(final Button button) {
                button.setIcon(IconLibrary.viewsContentStoreNext);
                button.setRolloverIcon(IconLibrary.viewsContentStoreNextHover);
                button.setPressedIcon(IconLibrary.viewsContentStoreNextPressed);
                button.setToolTipText(_context.requireSpecialist(LocalizationAgent.TYPE)
                        .getMessage("de.galbevo.firstspirit.client.views.ContentView.EditContent.next"));
                button.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, SHORTCUT_MODIFIERS, true));
            }

            @Override
            public void onActivation(final ExecutionContext executionContext) {
                final boolean wasLocked = _context.getLockMediator().isLocked();
                next(wasLocked);
            }
        });
    }

    /**
     * Steps back with wrap-around. With [A, B, C]: from B the index is 0 and A opens; from A it is
     * -1 and C opens. If the dataset is not in the list, indexOf gives -1 and the index is -2, so
     * C opens too. An empty list does nothing.
     */
    private void previous(final boolean lock) {
        final List<Dataset> datasets = _settings.getDatasets();
        if (!datasets.isEmpty()) {
            final int index = datasets.indexOf(_dataset) - 1;
            final Dataset dataset;
            if (index > -1 && index < datasets.size() - 1) {
                dataset = datasets.get(index);
            } else {
                dataset = datasets.get(datasets.size() - 1);
            }
            display(dataset, lock);
        }
    }

    /**
     * Steps forward with wrap-around. With [A, B, C]: from B the index is 2 and C opens; from C it
     * is 3, past the end, so A opens. A dataset missing from the list gives index 0, which also
     * falls through to A. An empty list does nothing.
     */
    private void next(final boolean lock) {
        final List<Dataset> datasets = _settings.getDatasets();
        if (!datasets.isEmpty()) {
            final int index = datasets.indexOf(_dataset) + 1;
            final Dataset dataset;
            if (index > 0 && index < datasets.size()) {
                dataset = datasets.get(index);
            } else {
                dataset = datasets.get(0);
            }
            display(dataset, lock);
        }
    }

    /**
     * Opens the dataset; if no display operation is available, the press has no effect. A setup
     * failure is shown as an error request with the exception's localized message.
     */
    private void display(final Dataset dataset, final boolean lock) {
        final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
        final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);

        if (operation != null) {
            // Editable mode is requested only when the control was locked at the time of the
            // press; otherwise the operation's default applies.
            if (lock) {
                final JavaClientDisplayElementConfigurator configurator = operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
                configurator.setDisplayEditable();
            }

            try {
                operation.perform(dataset);
            } catch (final OperationSetupException e) {
                final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
                request.setKind(RequestOperation.Kind.ERROR);
                request.perform(e.getLocalizedMessage());
            }
        }
    }
}
