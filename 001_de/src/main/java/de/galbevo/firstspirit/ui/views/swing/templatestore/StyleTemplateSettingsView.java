/*
 * Shows a style template's settings: its unique name, which is displayed but never editable, and a
 * preview image editor. createComponent builds both controls and must run before loadView,
 * storeView and updateViewStates, which use them. The name is only loaded and never written back,
 * while the preview image is both loaded and saved through the PreviewImageProvider interface. The
 * image editor's change listener feeds notifyModification.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class StyleTemplateSettingsView extends AbstractSettingsView<StyleTemplate> {
    public static final String STYLE_TEMPLATE_SETTINGS_UNIQUE_NAME = "StyleTemplateSettings.uniqueName";

    /**
     * Set in createComponent. It only displays the template's UID, since storeView never reads it.
     */
    private FsTextField _uniqueName;
    private PreviewImageView _previewImageView;

    public StyleTemplateSettingsView(final StyleTemplate template, ViewContext context) {
        super(template, context);
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.viewsTabIconProperties;
    }

    @Override
    protected void loadView() {
        _uniqueName.setText(_element.getUid());
        // The element is cast to PreviewImageProvider, so a StyleTemplate that does not also
        // implement that interface causes a ClassCastException here and in storeView.
        _previewImageView.load((PreviewImageProvider) _element);
    }

    @Override
    protected void storeView() {
        // Only the preview image is persisted, and the unique name field is left out of the store
        // step.
        _previewImageView.save((PreviewImageProvider) _element);
    }

    @Override
    protected void updateViewStates() {
        // The name stays read-only even when the view is enabled, while the image editor follows
        // isEnabled.
        _uniqueName.setEditable(false);
        _previewImageView.setEditable(isEnabled());
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final ViewPanel panel = GridBag.panel(_context);

        panel.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);

        final JLabel nameLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name"));
        _uniqueName = new FsTextField("", 30);
        // Ties the name field to its modification key, with the generator supplying the element's
        // current UID each time it is invoked.
        registerModificationSource(_uniqueName, STYLE_TEMPLATE_SETTINGS_UNIQUE_NAME, new Generator<String>() {
            @Override
            public String invoke() {
                return _element.getUid();
            }
        });
        GuiUtil.setGuiTestName(_uniqueName, STYLE_TEMPLATE_SETTINGS_UNIQUE_NAME);
        panel.add(nameLabel, GridBag.forLabel().getConstraints());
        panel.add(_uniqueName, GridBag.forRemainingCells().getConstraints());

        final JLabel imageLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_previewImage"));
        final JComponent imagePanel = createPreviewImagePanel(transferHost);
        final Component spacer = Box.createVerticalStrut(10);
        panel.add(imageLabel, GridBag.forLabel().getConstraints());
        // The image panel sits in its own cell without filling. The 10-pixel strut after it takes
        // the remaining cells with horizontal(0.0).
        panel.add(imagePanel, GridBag.forCell().left(0).fillNone().getConstraints());
        panel.add(spacer, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        panel.closeGroup();
        // The final spacer goes after the closed group in an expansion cell, which keeps the group
        // at the top of the panel.
        panel.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

        return wrapInScrollpane(panel);
    }

    private JComponent createPreviewImagePanel(final TransferHost transferHost) {
        // The field is assigned here, during createComponent, before loadView and storeView use
        // it.
        _previewImageView = new PreviewImageView(_context);
        _previewImageView.addChangeListener(new SignalListener() {
            @Override
            public void onEvent() {
                // Uses the literal key "PreviewImage.image" and the image view's isModified flag,
                // so reverting the image can report unmodified again.
                notifyModification("PreviewImage.image", _previewImageView.isModified(), false);
            }
        });
        return _previewImageView.getComponent(transferHost);
    }
}
