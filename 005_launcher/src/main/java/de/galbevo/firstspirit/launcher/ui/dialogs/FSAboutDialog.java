/*
 * Builds a small about window that shows the launcher's name, version, operating system and Java
 * runtime, next to an info icon and a button that copies the same details. The constructor adds a
 * single OK button, sets the window icons and a fixed preferred content size, and fills the
 * content panel in one grid row: the icon in column 0, the text panel in column 1 and the copy
 * button in column 2. Both the text pane and the clipboard text come from getLauncherInformation,
 * so they always show the same values.
 */
package de.galbevo.firstspirit.launcher.ui.dialogs;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.ui.buttons.CopyButton;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.textpane.ScrollingTextPane;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.NORTH;

/**
 * About dialog of fsl
 */
public class FSAboutDialog extends FSTitlelessDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Used for the dialog title, the bold heading and the first line of the copied text.
   */
  private static final String FIRST_SPIRIT_LAUNCHER = "FirstSpirit Launcher";

  /**
   * creates a new dialog for the given {@link LauncherContext}
   */
  public FSAboutDialog(@NotNull LauncherContext context) {
    super(FIRST_SPIRIT_LAUNCHER);

    setButtons(Buttons.OK);
    setIconImages(UIUtils.getTitleIcons(UIIcon.UI_ICON_INFO));
    // A fixed 370 by 210 preferred size lets the grid share out the space below among the three
    // columns.
    getContentPanel().setPreferredSize(new Dimension(370, 210));

    createUI(context);
    // A null argument centres the window on the screen rather than over a parent window.
    setLocationRelativeTo(null);
  }

  private void createUI(@NotNull LauncherContext context) {
    getContentPanel().setLayout(new GridBagLayout());

    createIcon();
    createAboutInfo(context);
    createCopyButton(context);
  }

  private void createIcon() {
    final JLabel icon = UIUtils.createFSLauncherLabel(UIIcon.UI_ICON_INFO.getIcon(new Dimension(48, 48)));
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(NONE);
    builder.xy(0, 0);
    builder.anchor(NORTH);
    // A horizontal weight of 0 keeps the icon column at its natural width, and the NORTH anchor
    // pins the icon to the top as the row grows taller.
    builder.weights(0, 1);
    builder.insets(15, 20, 10, 20);
    getContentPanel().add(icon, builder.create());
  }

  private void createAboutInfo(@NotNull LauncherContext context) {

    final JPanel panel = UIUtils.createTranslucentPanel(new GridBagLayout());
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(BOTH);
    builder.xy(1, 0);
    // As the only column with horizontal weight 1, the text panel takes all extra width.
    builder.weights(1, 1);
    builder.insets(20, 0, 10, 10);
    getContentPanel().add(panel, builder.create());

    final JLabel launcherLabel = UIUtils.createFSLauncherLabel(FIRST_SPIRIT_LAUNCHER);
    launcherLabel.setForeground(Colors.WHITE.getColor());
    launcherLabel.setFont(launcherLabel.getFont().deriveFont(Font.BOLD, 16f));
    final GridBagConstraintsBuilder labelBuilder = GridBagConstraintsBuilder.builder();
    labelBuilder.fill(BOTH);
    // A vertical weight of 0 keeps the heading at its natural height, so the text pane below, with
    // weight 1, gets the extra height.
    labelBuilder.weights(1, 0);
    labelBuilder.insets(10, 3, 0, 0);
    panel.add(launcherLabel, labelBuilder.create());

    final ScrollingTextPane textPane = new ScrollingTextPane(context);
    textPane.setOpaque(false);
    textPane.setForeground(Colors.WHITE.getColor());
    final GridBagConstraintsBuilder textPaneBuilder = GridBagConstraintsBuilder.builder();
    textPaneBuilder.fill(BOTH);
    textPaneBuilder.xy(0, 1);
    textPaneBuilder.weights(1, 1);
    textPaneBuilder.insets(8, 0, 0, 0);
    panel.add(textPane, textPaneBuilder.create());

    final String info = getLauncherInformation(context);
    textPane.setText(info);
    textPane.setEditable(false);
    // This small preferred size only sets a base; the fill and weights stretch the pane to the
    // space that is left.
    textPane.setPreferredSize(new Dimension(150, 50));

    // Deferred until the events already queued have run, so the scroll position is reset to the
    // top-left corner after the text and layout updates.
    SwingUtilities.invokeLater(() -> {
      textPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      textPane.getVerticalScrollBar().setValue(0);
      textPane.getHorizontalScrollBar().setValue(0);
    });
  }

  private void createCopyButton(@NotNull LauncherContext context) {
    // Built once when the dialog is created: the heading, a newline, then the same details that
    // the text pane shows.
    final StringBuilder textToCopy = new StringBuilder(FIRST_SPIRIT_LAUNCHER).append('\n');
    textToCopy.append(getLauncherInformation(context));

    final CopyButton copyButton = new CopyButton(getEventManager());
    copyButton.addActionListener(e -> {
      final StringSelection stringSelection = new StringSelection(textToCopy.toString());
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      // A null owner means no callback runs when another program later replaces the clipboard
      // contents.
      clipboard.setContents(stringSelection, null);
    });

    final GridBagConstraintsBuilder copyButtonBuilder = GridBagConstraintsBuilder.builder();
    copyButtonBuilder.anchor(NORTH);
    copyButtonBuilder.xy(2, 0);
    // With no fill and a NORTH anchor, the button keeps its natural size at the top of the last
    // column.
    copyButtonBuilder.weights(0, 1);
    copyButtonBuilder.insets(30, 0, 20, 30);
    getContentPanel().add(copyButton, copyButtonBuilder.create());
  }

  @NotNull
  private String getLauncherInformation(@NotNull LauncherContext context) {
    // The three system properties are joined with single spaces, for example "Linux 5.15 amd64".
    final String currentOS = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    // The localized pattern gets three arguments in this order: the launcher version, the
    // operating system string and the Java version.
    return String.format(Localization.getString("UpdateAvailableDialog.textField"), context.getVersion(), currentOS, System.getProperty("java.version"));
  }
}
