package de.galbevo.firstspirit.launcher.ui.dialogs;

import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.EventManagerImpl;
import de.galbevo.firstspirit.launcher.event.EventType;
import de.galbevo.firstspirit.launcher.ui.borders.CustomLineBorder;
import de.galbevo.firstspirit.launcher.ui.buttons.CloseButton;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Images;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.VERTICAL;

/**
 * Dialog that is used for the functionality of a warning and information popup windows. It consists of a title bar and
 * a content panel. In addition it has a line at the bottom which contains buttons in the center.
 */
public class FSDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  private TitleBar _titleBar;
  private JPanel _contentPanel;
  private JPanel _buttonPanel;

  private final EventManager _eventManager;

  /**
   * Enum of all possible results that can be returned by {@link #getResult()}.
   *
   * @see Buttons
   */
  public enum Result {
    /**
     * If cancel was invoked aka initiated
     */
    CANCEL,
    /**
     * If ok was invoked aka initiated
     */
    OK
  }

  /**
   * Button that can be added to the button row.
   *
   * @see #Button(Result, String)
   */
  public static final class Button {

    /**
     * Default button with {@link Result#OK}
     */
    public static final Button OK = new Button(Result.OK, Localization.getString("global_ok"));

    /**
     * Default button with {@link Result#CANCEL}
     */
    public static final Button CANCEL = new Button(Result.CANCEL, Localization.getString("global_cancel"));

    private final Result _result;
    private final String _text;
    private final Runnable _runnable;

    /**
     * Creates a new button with the given result.
     *
     * @param result The result of this button.
     * @param text   The text on the button.
     */
    public Button(@NotNull Result result, @NotNull String text) {
      // Delegates with a null runnable, so clicking only reports the result.
      this(result, text, null);
    }

    /**
     * Creates a new button with the given result.
     *
     * @param result   The result of this button.
     * @param text     The text on the button.
     * @param runnable Runnable that will be invoked additionally when clicking the button.
     */
    public Button(@NotNull Result result, @NotNull String text, @Nullable Runnable runnable) {
      _result = result;
      _text = text;
      _runnable = runnable;
    }

    @NotNull
    private Result getResult() {
      return _result;
    }

    @NotNull
    private String getText() {
      return _text;
    }

    @Nullable
    private Runnable getRunnable() {
      return _runnable;
    }
  }

  /**
   * Buttons that will be shown in the dialog.
   *
   * @see Button
   */
  public static final class Buttons {

    /**
     * Use the default {@link Button#OK} button.
     */
    public static final Buttons OK = new Buttons(Button.OK);

    /**
     * Use the default {@link Button#CANCEL} button.
     */
    public static final Buttons CANCEL = new Buttons(Button.CANCEL);

    /**
     * Use the default {@link Button#OK} and {@link Button#CANCEL} button.
     */
    public static final Buttons OK_CANCEL = new Buttons(Button.OK, Button.CANCEL);

    private final List<Button> _buttons;

    /**
     * Creates a new Buttons from the given buttons list.
     *
     * @param buttons Buttons to show on the dialog.
     */
    public Buttons(@NotNull Button... buttons) {
      _buttons = new ArrayList<>();
      // The varargs array is copied into a new list, so later changes to the caller's array do not
      // alter the buttons. An empty argument list is allowed and hides the button row.
      _buttons.addAll(Arrays.asList(buttons));
    }

    @NotNull
    private List<Button> getButtons() {
      return _buttons;
    }
  }

  // global dialog result of dialog
  private AtomicReference<FSDialog.Result> _result;

  /**
   * Creates a new FS dialog.
   */
  public FSDialog() {
    this(null, null);
  }

  /**
   * Creates a new FS dialog with the given title.
   *
   * @param title Title of the dialog.
   */
  public FSDialog(@Nullable String title) {
    this(null, title);
  }

  /**
   * Creates a new FS dialog for the given window.
   *
   * @param owner window of the owner.
   */
  public FSDialog(@Nullable Window owner) {
    this(owner, null);
  }

  /**
   * Creates a new FS dialog for the given window with the given title.
   *
   * @param owner window of the owner.
   * @param title Title of the dialog.
   */
  public FSDialog(@Nullable Window owner, @Nullable String title) {
    // A null owner gives an ownerless dialog, and getResult then centres it on the screen.
    super(owner);

    _result = new AtomicReference<>();

    final JPanel contentPanel = UIUtils.createPanel(new GridBagLayout (), Colors.LAUNCHER_BLUE.getColor());
    contentPanel.setBorder(BorderFactory.createLineBorder(Colors.LAUNCHER_BORDER.getColor()));
    setContentPane(contentPanel);

    setIconImages(UIUtils.getFSIconImages());

    // Must exist before createUI, because the title bar, buttons and hover listeners all register
    // on this manager.
    _eventManager = new EventManagerImpl();

    createUI();
    createEventHandlers();

    // setUndecorated must run before the dialog is first displayed, or Swing throws
    // IllegalComponentStateException. The custom TitleBar takes the place of the system frame.
    setUndecorated(true);
    final Dimension size = new Dimension(300, 100);
    setMinimumSize(size);
    setSize(size);
    // Modal, so setVisible(true) in getResult blocks until dispose is called.
    setModal(true);

    // Must come after createUI, because the overridden setTitle also writes to the title bar,
    // which would not yet exist.
    setTitle(title);
  }

  private void createEventHandlers() {
    _eventManager.addEventHandler(ResultEvent.TYPE, event -> {
      _result.set(event.getResult());
      // Every button and the close button end up here. Disposing releases the modal block in
      // getResult, which then reads the result just stored.
      dispose();
    });
  }

  private void createUI() {
    // Rows: 0 title bar, 1 content panel (takes all extra height), 2 button row.
    setLayout(new GridBagLayout());

    createTitleBar();
    createContentPanel();
    // Must come before the hover listener is installed, so that all child components exist when it
    // is attached.
    createButtons();

    // add hover listeners
    UIUtils.createHoverListener(_eventManager, this);
  }


  private void createTitleBar() {
    _titleBar = new TitleBar(this, "", _eventManager);
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.xy(0, 0);
    builder.fill(HORIZONTAL);
    builder.weights(1, 0);
    add(_titleBar, builder.create());
  }

  private void createContentPanel() {
    _contentPanel = UIUtils.createPanel(new FlowLayout(), Colors.LAUNCHER_BLUE.getColor());
    final CustomLineBorder border = new CustomLineBorder(Colors.SERVER_APPLICATION_PANEL_HOVERED.getColor());
    border.setShowBorders(false, false, true, false);
    _contentPanel.setBorder(border);
    _contentPanel.setMinimumSize(new Dimension(200, 200));

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.xy(0, 1);
    builder.fill(BOTH);
    builder.weights(1, 1);
    add(_contentPanel, builder.create());
  }

  private void createButtons() {
    final FlowLayout layoutManager = new FlowLayout();
    layoutManager.setAlignment(FlowLayout.CENTER);
    layoutManager.setHgap(15);
    layoutManager.setVgap(7);

    _buttonPanel = UIUtils.createPanel(layoutManager, Colors.LAUNCHER_BLUE.getColor());
    final CustomLineBorder border = new CustomLineBorder(Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());
    border.setShowBorders(true, false, false, false);
    _buttonPanel.setBorder(border);

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.xy(0, 2);
    builder.weights(1, 0);
    builder.fill(BOTH);
    add(_buttonPanel, builder.create());

    // A dialog shows an OK button until a subclass calls setButtons.
    setButtons(Buttons.OK);
  }

  /**
   * Set the buttons that will be shown on the bottom row of this dialog.
   *
   * @param buttons Buttons to show on the dialog.
   * @see Buttons#Buttons(Button...)
   * @see Button#Button(Result, String)
   */
  protected void setButtons(@NotNull Buttons buttons) {
    // remove all buttons
    _buttonPanel.removeAll();

    // and recreate
    for (final Button button : buttons.getButtons()) {
      // Buttons are added in the order given, left to right.
      addButton(button.getResult(), button.getText(), button.getRunnable());
    }

    // reset the visibility of the panel
    _buttonPanel.setVisible(!buttons.getButtons().isEmpty());
  }

  private void addButton(@NotNull Result result, @NotNull String text, @Nullable Runnable runnable) {
    final JButton button = UIUtils.createFSLauncherButton(getEventManager(), text);
    button.addActionListener(e -> {
      if (runnable != null) {
        // Any custom action runs before the result is sent, so it sees the dialog still open. If
        // it throws, no result is sent and the dialog stays open.
        runnable.run();
      }
      sendResult(result);
    });
    getButtonPanel().add(button);
  }

  private void sendResult(@NotNull Result result) {
    _eventManager.fireEvent(new ResultEvent(result));
  }

  /**
   * Block until a button is clicked and use it's return value as the result of the warning popup.
   *
   * @return Result of the clicked button. ie. {@link Result#OK} when the ok button is clicked.
   */
  @NotNull
  public Result getResult() {
    // pack runs on every call, so content a subclass changed after construction is measured before
    // the dialog is shown.
    pack();

    setLocationRelativeTo(getOwner());
    setVisible(true);
    // Null if the dialog was closed in a way that fired no result event, despite the @NotNull
    // annotation.
    return _result.get();
  }

  @Override
  public void setTitle(@Nullable String title) {
    super.setTitle(title);
    getTitleBar().setTitle(title);
  }

  /**
   * Set the visibility of the title bar.
   *
   * @param visible Var to set it to true or false.
   */
  protected void setTitleBarVisible(boolean visible) {
    getTitleBar().setVisible(visible);
  }

  @NotNull
  protected EventManager getEventManager() {
    return _eventManager;
  }

  @NotNull
  private TitleBar getTitleBar() {
    return _titleBar;
  }

  @NotNull
  protected CloseButton getCloseButton() {
    return getTitleBar().getCloseButton();
  }

  @NotNull
  protected JPanel getContentPanel() {
    return _contentPanel;
  }

  @NotNull
  protected JPanel getButtonPanel() {
    return _buttonPanel;
  }

  /**
   * Titlebar of the dialog that holds the label with text and icon and one close button.
   */
  public static class TitleBar extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Only the height of 26 matters here; the width comes from the HORIZONTAL fill in the dialog
     * grid.
     */
    private static final Dimension SIZE = new Dimension(0, 26);

    private final JLabel _title;
    private Point _moveStartLocation;
    private Point _moveEndLocation;
    private CloseButton _closeButton;

    TitleBar(@NotNull FSDialog dialog, @NotNull String title, @NotNull EventManager eventManager) {
      UIUtils.overrideSize(this, SIZE);
      final CustomLineBorder border = new CustomLineBorder(Colors.LAUNCHER_BORDER.getColor());
      border.setShowBorders(false, false, true, false);
      setBorder(border);
      UIUtils.setBackground(this, Colors.LAUNCHER_BLUE.getColor());
      setLayout(new GridBagLayout());

      _title = createTitle(title);

      createFiller();
      createCloseButton(eventManager);

      UIUtils.createHoverListener(eventManager, this);
      setCursor(new Cursor(Cursor.MOVE_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Clearing the start point ends a drag, so the next drag measures from its own first
          // point and does not jump by the distance the mouse moved in between.
          _moveEndLocation = null;
          _moveStartLocation = null;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          _moveEndLocation = null;
          _moveStartLocation = null;
        }
      });
      addMouseMotionListener(new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
          if (_moveStartLocation == null) {
            // The first drag event only records the start point and gives a zero offset; movement
            // is applied from the next event on.
            _moveStartLocation = e.getLocationOnScreen();
          }
          _moveEndLocation = e.getLocationOnScreen();

          if (_moveEndLocation != null && _moveStartLocation != null) {
            // Works in screen coordinates, because the title bar moves with the dialog and
            // coordinates relative to the bar would shift under the mouse. E.g. moving from
            // (100,50) to (110,45) gives offsets -10 and 5, which moves the dialog 10 right and 5
            // up.
            final int xOffset = _moveStartLocation.x - _moveEndLocation.x;
            final int yOffset = _moveStartLocation.y - _moveEndLocation.y;
            final Point location = dialog.getLocation();
            location.x -= xOffset;
            location.y -= yOffset;
            dialog.setLocation(location);
            // Each event applies only the step since the last one, so the deltas add up to the
            // total drag without any error building up.
            _moveStartLocation = _moveEndLocation;
          }
        }
      });
    }

    @NotNull
    private JLabel createTitle(@NotNull String title) {
      final JLabel result = new JLabel(title, Images.ICON_16x16.getIcon(), SwingConstants.LEADING);
      result.setForeground(Colors.WHITE.getColor());
      result.setFont(new Font("SansSerif", Font.BOLD, 12));

      final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
      builder.fill(VERTICAL);
      builder.xy(0, 0);
      builder.weights(0, 1);
      builder.insets(4, 7, 3, 8);
      add(result, builder.create());

      return result;
    }

    private void createFiller() {
      final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
      builder.fill(BOTH);
      builder.xy(1, 0);
      builder.weights(1, 1);
      // The glue in column 1 takes all horizontal weight and pushes the close button to the right
      // edge.
      add(Box.createHorizontalGlue(), builder.create());
    }

    private void createCloseButton(@NotNull EventManager eventManager) {
      final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
      builder.xy(2, 0);
      builder.weights(0, 0);
      builder.insets(0, 0, 0, 3);

      _closeButton = new CloseButton(eventManager, false);
      add(_closeButton, builder.create());
      // Closing through the title bar counts as CANCEL and goes through the same handler as the
      // buttons, so the dialog is disposed the same way.
      _closeButton.addActionListener(e -> eventManager.fireEvent(new ResultEvent(Result.CANCEL)));
      // Overrides the move cursor inherited from the title bar, so the button does not look like a
      // drag handle.
      _closeButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void setTitle(@Nullable String title) {
      // Null is shown as an empty title.
      _title.setText(title == null ? "" : title);
      UIUtils.revalidateAndRepaint(this);
    }

    /**
     * @return the close button of the title bar
     */
    @NotNull
    public CloseButton getCloseButton() {
      return _closeButton;
    }

  }

  private static class ResultEvent implements Event {

    /**
     * Anonymous subclass, so this type is a single unique instance; the handler is registered
     * against this exact object.
     */
    public static final EventType<ResultEvent> TYPE = new EventType<ResultEvent>() {
    };
    private final FSDialog.Result _result;

    ResultEvent(@NotNull FSDialog.Result result) {
      _result = result;
    }

    @NotNull
    FSDialog.Result getResult() {
      return _result;
    }

    @NotNull
    @Override
    public EventType<?> getType() {
      return TYPE;
    }
  }
}
