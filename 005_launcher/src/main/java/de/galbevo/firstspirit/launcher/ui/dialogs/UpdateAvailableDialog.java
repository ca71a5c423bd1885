/*
 * Shows an informational dialog telling the user that a newer launcher version is available, with
 * one button that opens the update's download URL and one cancel button. The constructor gives the
 * titleless base class a localized title, then installs the buttons, the window icons and a fixed
 * content size, and finally calls createUI. createUI fills a grid layout with a large icon on the
 * left and a translucent panel on the right. That panel holds a bold headline and a detail line.
 */
package de.galbevo.firstspirit.launcher.ui.dialogs;

import com.install4j.api.update.UpdateDescriptorEntry;

import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The update dialog is shown as information if there is a newer version of the launcher available.
 * The update descriptor entry is submitted as parameter.
 */
public class UpdateAvailableDialog extends FSTitlelessDialog {
  private static final long serialVersionUID = 1L;

  /**
   * Create the update dialog
   *
   * @param update The update descriptor entry to update to the newest version
   */
  public UpdateAvailableDialog(@NotNull UpdateDescriptorEntry update) {
    // A non-null title makes FSTitlelessDialog choose Type.NORMAL instead of UTILITY, so this
    // dialog gets a taskbar entry.
    super(Localization.getString("UpdateAvailableDialog.title"));
    // The OK button's action opens the update entry's URL through UIUtils.browse. Button.CANCEL is
    // offered as the alternative.
    setButtons(new Buttons(
        new Button(Result.OK, Localization.getString("UpdateAvailableDialog.download"),
            () -> UIUtils.browse(update.getURL().toString())),
        Button.CANCEL));

    setIconImages(UIUtils.getTitleIcons(UIIcon.UI_ICON_UPDATE_AVAILABLE));

    // The content panel asks for 400 by 100 pixels, which is what the pack-based sizing in the
    // base dialog would work from.
    final Dimension size = new Dimension(400, 100);
    getContentPanel().setPreferredSize(size);

    createUI();
  }


  /**
   * Creates the user interface
   */
  private void createUI() {
    // The layout must be a GridBagLayout before the components below are added, because each one
    // is added with GridBagConstraints.
    getContentPanel().setLayout(new GridBagLayout());

    final JLabel iconLabel =
        UIUtils.createFSLauncherLabel(UIIcon.UI_ICON_UPDATE_AVAILABLE.getIcon(new Dimension(48, 48)));
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.NONE);
    builder.xy(0, 0);
    // A horizontal weight of 0 keeps the icon column at its natural width. The description panel
    // at weight 1 takes all extra width.
    builder.weights(0.0d, 1.0d);
    builder.insets(15, 20, 10, 10);
    getContentPanel().add(iconLabel, builder.create());


    final JPanel descriptionPanel = UIUtils.createTranslucentPanel(new GridBagLayout());
    final GridBagConstraintsBuilder panelBuilder = GridBagConstraintsBuilder.builder();
    panelBuilder.fill(GridBagConstraints.HORIZONTAL);
    panelBuilder.xy(1, 0);
    panelBuilder.weights(1.0d, 1.0d);
    panelBuilder.insets(20, 0, 10, 10);
    getContentPanel().add(descriptionPanel, panelBuilder.create());

    final JLabel description =
        UIUtils.createFSLauncherLabel(Localization.getString("UpdateAvailableDialog.description"));
    description.setForeground(Colors.WHITE.getColor());
    description.setFont(description.getFont().deriveFont(Font.BOLD, 16.0f));
    final GridBagConstraintsBuilder descriptionBuilder = GridBagConstraintsBuilder.builder();
    descriptionBuilder.fill(GridBagConstraints.BOTH);
    descriptionBuilder.weights(1.0d, 1.0d);
    descriptionPanel.add(description, descriptionBuilder.create());

    final JLabel detailDescription =
        UIUtils.createFSLauncherLabel(Localization.getString("UpdateAvailableDialog.detail"));
    detailDescription.setForeground(Colors.WHITE.getColor());
    final GridBagConstraintsBuilder detailBuilder = GridBagConstraintsBuilder.builder();
    detailBuilder.fill(GridBagConstraints.BOTH);
    // The detail line sits in row 1 of the description panel, and a 4-pixel top inset spaces it
    // from the content above.
    detailBuilder.xy(0, 1);
    detailBuilder.weights(1.0d, 1.0d);
    detailBuilder.insets(4, 0, 0, 0);
    descriptionPanel.add(detailDescription, detailBuilder.create());
  }
}
