package de.galbevo.firstspirit.launcher.ui.dialogs;

import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.ui.buttons.CloseButton;
import de.galbevo.firstspirit.launcher.ui.buttons.CopyButton;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.panels.BorderedContentPanel;
import de.galbevo.firstspirit.launcher.ui.textpane.ScrollingTextPane;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.StringUtils;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class displays an error message if something unexpected happened. The error message shows
 * a brief text together with the stacktrace, which can be hidden or shown again by clicking on
 * the details label.
 * <p>
 * This dialog makes use of {@link UIUtils#createHoverListener}
 * and {@link CloseButton}
 * <p>
 * It is possible to create it with a given owner ({@link Window}) to display the dialog on top of it.
 * If it is created without an owner ({@code null}) then the dialog is centered on the screen.
 *
 */
public class FSErrorDialog extends FSTitlelessDialog {
  private static final long serialVersionUID = 1L;
  private static final String DIALOG_TITLE = "FSErrorDialog.title";
  private static final String DIALOG_SHORT_MESSAGE = "FSErrorDialog.shortMessage";
  private static final String DIALOG_MORE_DETAILS = "FSErrorDialog.moreDetails";
  private static final String DIALOG_HIDE_DETAILS = "FSErrorDialog.hideDetails";

  private static final String LINEBREAK = "\n";
  private static final String LINEBREAK_HTML = "<br/>";

  private Throwable _throwable;
  private BorderedContentPanel _errorContentPanel;

  /**
   * Create the FS error dialog
   *
   * @param throwable The throwable, when the error occurred
   */
  public FSErrorDialog(@NotNull Throwable throwable) {
    // Without an owner, setLocationRelativeTo(null) in createUI centers the dialog on the screen.
    this(null, throwable);
  }


  /**
   * Create the FS error dialog with a given owner, if any.
   *
   * @param owner     The parent owner or {@code null}, if no parent is assigned
   * @param throwable The throwable, when the error occurred
   */
  public FSErrorDialog(@Nullable Window owner, @NotNull Throwable throwable) {
    // The localized title is passed as the taskbar title, so the dialog gets Type.NORMAL and a
    // taskbar entry even though its title bar is hidden.
    super(owner, Localization.getString(DIALOG_TITLE));

    setIconImages(UIUtils.getTitleIcons(UIIcon.UI_ICON_ERROR));
    getContentPanel().setLayout(new GridBagLayout());

    // The throwable must be set before createUI, because building the text pane and the copy
    // action both read it.
    _throwable = throwable;
    createUI();
  }


  /**
   * Creates the user interface
   */
  private void createUI() {
    createMessage();
    createClickForMoreButton();
    createCopyButton();

    final ScrollingTextPane errorTextPane = createTextPane();
    // The minimum width follows the stack trace pane's preferred width plus a margin: 400 + 60 =
    // 460 pixels. The height minimum stays small so the dialog can shrink when the details are
    // hidden.
    setMinimumSize(new Dimension(errorTextPane.getPreferredSize().width + 60, 50));

    // Centering must happen after all components are added, so the size used for positioning is
    // final.
    setLocationRelativeTo(getOwner());

    // This runs last so the close button ends up in column 2 of the first row, beside the icon and
    // the short message.
    updateCloseButton();
  }


  /**
   * Update the positions of the close button
   */
  private void updateCloseButton() {
    final CloseButton closeButton = getCloseButton();
    final Container closeParent = closeButton.getParent();
    // The button is detached from the container it was placed in by the superclass before being
    // added to the content panel's grid.
    closeParent.remove(closeButton);

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.NONE);
    builder.xy(2, 0);
    builder.weights(0.0d, 1.0d);
    builder.insets(20, 20, 10, 20);

    getContentPanel().add(closeButton, builder.create());
  }


  /**
   * Creates a label to display a short error message
   */
  private void createMessage() {
    // Column 0 of the first row holds the icon. The message goes in column 1 and the close button
    // in column 2.
    final JLabel iconLabel =
        UIUtils.createFSLauncherLabel(UIIcon.UI_ICON_SMILIE_UNSATISFIED.getIcon(new Dimension(
            42, 42)));
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.NONE);
    builder.xy(0, 0);
    builder.weights(0.0d, 1.0d);
    builder.insets(15, 20, 10, 10);

    getContentPanel().add(iconLabel, builder.create());

    final JLabel descLabel = UIUtils.createFSLauncherLabel(Localization.getString(
        DIALOG_SHORT_MESSAGE));
    descLabel.setForeground(Colors.WHITE.getColor());
    descLabel.setFont(descLabel.getFont().deriveFont(Font.BOLD, 14.0f));

    final GridBagConstraintsBuilder descBuilder = GridBagConstraintsBuilder.builder();
    // Horizontal fill with weight 1 lets the message take up all spare width between the icon and
    // the close button.
    descBuilder.fill(GridBagConstraints.HORIZONTAL);
    descBuilder.xy(1, 0);
    descBuilder.weights(1.0d, 1.0d);
    descBuilder.insets(20, 0, 10, 10);

    getContentPanel().add(descLabel, descBuilder.create());
  }


  /**
   * Creates the content panel for the error stacktrace.
   */
  private void createContentPanel() {
    _errorContentPanel = new BorderedContentPanel();
    _errorContentPanel.setLayout(new GridBagLayout());

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    // The stack trace panel sits in the third row and spans all three columns.
    builder.xy(0, 2);
    builder.width(3);
    builder.fill(GridBagConstraints.BOTH);
    builder.weights(1.0d, 1.0d);
    builder.insets(0, 20, 10, 20);

    getContentPanel().add(_errorContentPanel, builder.create());
  }


  /**
   * Creates the clickable label to show or hide the stacktrace
   */
  private void createClickForMoreButton() {
    // The label starts in the "hide" state because the details panel is visible when the dialog
    // opens. The arrow and the text must be kept in step with the toggle below.
    final JLabel clickForMoreLabel = UIUtils.createFSLauncherLabel("\u25b2 "
        + Localization.getString(DIALOG_HIDE_DETAILS));
    clickForMoreLabel.setForeground(Colors.WHITE.getColor());
    clickForMoreLabel.setFont(clickForMoreLabel.getFont().deriveFont(Font.BOLD, 11.0f));
    UIUtils.createHoverListener(getEventManager(), clickForMoreLabel);

    getEventManager().addEventHandler(HoverEvent.TYPE, new HoverEventHandler(clickForMoreLabel) {
      @Override
      public void onHoverBegin() {
        getComponent().setForeground(Colors.LIGHT_BLUE.getColor());
      }


      @Override
      public void onHoverEnd() {
        getComponent().setForeground(Colors.WHITE.getColor());
      }
    });

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    // Anchor 21 aligns the label to the left edge of its two-column cell.
    builder.anchor(GridBagConstraints.LINE_START);
    builder.xy(0, 1);
    builder.width(2);
    builder.weights(1.0d, 0.0d);
    builder.insets(10, 20, 10, 15);

    getContentPanel().add(clickForMoreLabel, builder.create());

    clickForMoreLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The toggle is queued on the event dispatch thread. This avoids relayout inside the mouse
        // event handling.
        SwingUtilities.invokeLater(() -> {
          // The label text is chosen from the new visibility, so repeated clicks always alternate
          // between the two states.
          _errorContentPanel.setVisible(!_errorContentPanel.isVisible());
          if (_errorContentPanel.isVisible()) {
            clickForMoreLabel.setText("\u25b2 " + Localization.getString(DIALOG_HIDE_DETAILS));
          } else {
            clickForMoreLabel.setText("\u25b6 " + Localization.getString(DIALOG_MORE_DETAILS));
          }

          // pack recomputes the dialog size so it grows or shrinks with the details panel.
          pack();
          UIUtils.revalidateAndRepaint(FSErrorDialog.this);
        });
      }
    });
  }


  /**
   * Creates the copy button which allows to copy the stacktrace to the clipboard
   */
  private void createCopyButton() {
    final CopyButton copyButton = new CopyButton(getEventManager());
    copyButton.addActionListener(e -> {
      // The clipboard gets the plain-text form, with real line breaks and no HTML tags.
      final StringSelection stringSelection = new StringSelection(exceptionToString(false));
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, null);
    });

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    // The copy button shares the second row with the toggle label, in the column below the close
    // button.
    builder.xy(2, 1);
    builder.weights(0.0d, 0.0d);
    builder.insets(10, 0, 10, 0);

    getContentPanel().add(copyButton, builder.create());
  }


  /**
   * Creates the scrolling text panel to display the exception stack trace.
   *
   * @return The scrolling text area in which the stacktrace is displayed.
   */
  @NotNull
  private ScrollingTextPane createTextPane() {
    // This must run first, because the text pane is added to _errorContentPanel, which is created
    // here.
    createContentPanel();

    final ScrollingTextPane scrollingTextPane = new ScrollingTextPane(getEventManager());
    scrollingTextPane.getTextPane().setContentType("text/html");
    // This makes the HTML pane use the component's font and colors rather than the editor's
    // defaults.
    scrollingTextPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
    scrollingTextPane.setBorder(BorderFactory.createEmptyBorder());
    // The HTML form is used here; messages and stack frames are escaped so characters like < and &
    // show literally.
    scrollingTextPane.setText(exceptionToString(true));
    scrollingTextPane.setEditable(false);
    // This preferred width also drives the dialog's minimum width in createUI.
    scrollingTextPane.setPreferredSize(new Dimension(400, 230));

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(0, 0);
    builder.weights(1.0d, 1.0d);
    builder.insets(5, 5, 5, 5);
    _errorContentPanel.add(scrollingTextPane, builder.create());

    // The scroll reset is deferred until after the pending layout, because setting the text can
    // leave the view scrolled away from the start.
    SwingUtilities.invokeLater(() -> {
      // scroll to top.
      scrollingTextPane.getVerticalScrollBar().setValue(0);
      scrollingTextPane.getHorizontalScrollBar().setValue(0);
    });

    return scrollingTextPane;
  }


  /**
   * Converts the throwable to a string
   *
   * @param asHtml if as html or not
   * @return The throwable as string
   */
  @NotNull
  private String exceptionToString(boolean asHtml) {
    final StringBuilder builder = new StringBuilder();

    if (asHtml) {
      builder.append(
          "<html><body style=\"font-family: sans-serif; font-size: 11pt;>\">");
    }

    // A throwable without a message skips the highlighted headline and the blank line after it;
    // the output starts at "Stacktrace:".
    if (_throwable.getMessage() != null) {
      if (asHtml) {
        builder.append("<span style=\"font-weight: bold; font-size: 13pt;>\">");
      }
      builder.append(asHtml ? StringUtils.escapeHTML(_throwable.getMessage()) : _throwable.getMessage());
      if (asHtml) {
        builder.append("</span>");
      }
      builder.append(asHtml ? LINEBREAK_HTML : LINEBREAK);
      builder.append(asHtml ? LINEBREAK_HTML : LINEBREAK);
    }

    if (asHtml) {
      builder.append("<b>");
    }
    builder.append("Stacktrace:");
    if (asHtml) {
      builder.append("</b>");
    }
    builder.append(asHtml ? LINEBREAK_HTML : LINEBREAK);
    appendThrowable(builder, _throwable, asHtml);

    if (asHtml) {
      builder.append("</body></html>");
    }

    return builder.toString();
  }


  /**
   * Appends the {@link Throwable} and its stack trace to the string builder. Recursively
   * calling the method if the {@link Throwable} has another cause
   *
   * @param builder   The string builder
   * @param throwable The most outer throwable to append
   * @param asHtml    True if the string has to be escaped to html, otherwise false
   */
  private void appendThrowable(@NotNull StringBuilder builder, @NotNull final Throwable throwable,
                               boolean asHtml) {
    // toString gives the class name plus the message, so each cause is labeled even when it has no
    // message.
    builder.append(asHtml ? StringUtils.escapeHTML(throwable.toString()) : throwable.toString());
    final StackTraceElement[] stackTrace = throwable.getStackTrace();
    for (final StackTraceElement element : stackTrace) {
      // The separator comes before each frame, so an empty stack trace adds nothing after the
      // throwable line.
      builder.append(asHtml ? LINEBREAK_HTML : LINEBREAK);
      builder.append("at ");
      builder.append(asHtml ? StringUtils.escapeHTML(element.toString()) : element.toString());
    }

    // Causes are appended in order, from the outermost throwable to the root, each prefixed with
    // "Caused by: ".
    if (throwable.getCause() != null) {
      builder.append(asHtml ? LINEBREAK_HTML : LINEBREAK);
      builder.append("Caused by: ");
      appendThrowable(builder, throwable.getCause(), asHtml);
    }
  }
}
