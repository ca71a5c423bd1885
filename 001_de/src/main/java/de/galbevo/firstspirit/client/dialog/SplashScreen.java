/*
 * Builds an undecorated startup dialog from the broker's specialists: the constructor reads
 * release, user, project (Site Architect mode only), license type, licensee and server name, then
 * lays them out as a header, a hoverable text block and a hidden south panel. After construction,
 * setDetails fills and attaches a collapsible details pane, and addComponent appends extra
 * widgets; both re-pack the window. Hover feedback (a border plus a copy icon) runs only after
 * setDetails has received non-null text, because _hoverSupported gates setHoverEnabled. Clicking
 * the copy icon puts the basic text plus the details text on the system clipboard.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.ui.common.swing.GridBag;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * This class represents a splash screen that should be shown while initializing the client.
 */
public class SplashScreen extends SelfDisposingDialog {
  /**
   * Limit for the "(licensee) - server" text; an 80-character string is cut to its first 72
   * characters plus "...", giving exactly 75.
   */
  private static final int LICENSEE_AND_SERVER_NAME_MAXLENGTH = 75;

  /**
   * Holds the basic text pane in cell (0,0) and the copy icon in (1,0); setDetails adds the
   * details panel across row 1. Its border doubles as the hover indicator.
   */
  private final JPanel _textContainer;
  /**
   * Toggle label above the details text pane; setDetails attaches it to _textContainer or removes
   * it.
   */
  private final JPanel _detailsPanel;
  /**
   * Hidden until the toggle label is clicked; its text is appended to what the copy icon puts on
   * the clipboard.
   */
  private final JTextPane _detailsTextPane;
  private final SpecialistsBroker _broker;
  /**
   * South panel that stays hidden until the first addComponent call.
   */
  private final JPanel _additionalComponents;
  /**
   * False until setDetails gets non-null text; while false, setHoverEnabled returns at once, so
   * the copy icon never appears.
   */
  private boolean _hoverSupported;
  /**
   * The 5px empty border equals the active border's 1px line plus 4px padding, so toggling hover
   * does not shift the content.
   */
  private final static Border HOVER_INACTIVE_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
  private final static CompoundBorder HOVER_ACTIVE_BORDER = BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("textInactiveText")),
      BorderFactory.createEmptyBorder(4, 4, 4, 4));

  /**
   * Copy icon, shown only while hover is active.
   */
  private final JLabel _copyLabel;

  /**
   * When disposeOnClick is true, a click on the background or on either text pane hides and
   * disposes the window. On Windows, a translucency-capable graphics configuration is passed here
   * and the window is later made non-opaque; on other systems null is passed.
   */
  public SplashScreen(final Window owner, final SpecialistsBroker broker, final boolean disposeOnClick) {
    super(owner, "", false, OsUtil.isWindows() ? AWTUtilitiesWrapper.getTranslucencyCapableGC() : null);
    setUndecorated(true);

    _broker = broker;

    // Width is fixed at 560 on Windows and 501 elsewhere; the height still comes from the layout.
    final JPanel contentPane = new JPanel(new BorderLayout(0, 0)) {
      @Override
      public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        size.width = OsUtil.isWindows() ? 560 : 501;
        return size;
      }
    };

    final boolean isServerManager = isServerManager();
    // The name combines the OS variant and the client mode, e.g. "splashScreenLite_SiteArchitect"
    // off Windows when an ActionProcessor is registered.
    contentPane.setName((OsUtil.isWindows() ? "splashScreen" : "splashScreenLite") + (isServerManager ? "_ServerManager" : "_SiteArchitect"));

    setContentPane(contentPane);

    final JPanel container = new JPanel(new GridBagLayout());

    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    final JLabel clientLabel = new JLabel(localizationAgent.getMessage(isServerManager ? "fs-resource.client.dialog.SplashScreen_ServerManagerName" : "fs-resource.client.dialog.SplashScreen_SiteArchitectName"));
    clientLabel.setForeground(Color.WHITE);
    clientLabel.setFont(clientLabel.getFont().deriveFont(17f));
    clientLabel.setBorder(BorderFactory.createEmptyBorder());
    clientLabel.setIconTextGap(0);

    // Left inset of 25 + 4, the same value addComponent uses, so added components line up with
    // this label.
    container.add(clientLabel, GridBag.forRemainingCells().noInsets().left(25 + 4).right(5).getConstraints());

    final StringBuilder basicInformationBuilder = new StringBuilder();
    // Each further piece of basic information is appended as a new '\n'-separated line.
    basicInformationBuilder.append(
        localizationAgent.getMessage(
            "fs-resource.client.dialog.SplashScreen_Release",
            broker.requireSpecialist(ServerInformationAgent.TYPE).getServerVersion().getReleaseName()));
    basicInformationBuilder.append('\n').append(
        localizationAgent.getMessage(
            "fs-resource.client.dialog.SplashScreen_User",
            broker.requireSpecialist(UserAgent.TYPE).getUser().getName()));

    // requestSpecialist can yield null, which is checked here, unlike the requireSpecialist calls.
    // The project line appears only when a project exists and the client is not in server-manager
    // mode.
    final ProjectAgent projectAgent = broker.requestSpecialist(ProjectAgent.TYPE);
    if (projectAgent != null && !isServerManager) {
      basicInformationBuilder.append('\n').append(
          localizationAgent.getMessage("fs-resource.client.dialog.SplashScreen_Project", projectAgent.getName()));
    }

    final ManagerBroker managerBroker = broker.requireSpecialist(ManagerBroker.TYPE);
    String licenseType = managerBroker.getManager(LicenseManager.class).getLicenseType().name();
    // Turns the enum name into capitalized form: the first character is kept and the rest is
    // lower-cased, so a name like ABC becomes Abc.
    licenseType = licenseType.charAt(0) + licenseType.substring(1).toLowerCase(Locale.ENGLISH);
    String licensee = managerBroker.getManager(ServerManager.class).getLicenseUser();
    String serverName = broker.requireSpecialist(ServerInformationAgent.TYPE).getServerName();
    basicInformationBuilder.append('\n').append(
        localizationAgent.getMessage(
            "fs-resource.client.dialog.SplashScreen_License",
            licenseType + " (" + licensee + ')'));

    // license type, licensee and server name; shortened with a tooltip if too long
    final JPanel licensePanel = new JPanel();
    licensePanel.setName("splashScreenLicense");
    licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.X_AXIS));
    final String licenseeAndName = '(' + licensee + ") - " + serverName;
    // Only the licensee-and-server part is measured; the bold license type is added outside the
    // limit.
    final boolean cutLabel = licenseeAndName.length() > LICENSEE_AND_SERVER_NAME_MAXLENGTH;
    final JLabel licenseLabel = new JLabel("<html><b>"
        + licenseType + "</b> "
        + (cutLabel ? licenseeAndName.substring(0, LICENSEE_AND_SERVER_NAME_MAXLENGTH - 3) + "..." : licenseeAndName));
    if (cutLabel) {
      // The full untruncated text is offered as a tooltip only when the label was cut.
      licenseLabel.setToolTipText(licenseType + ' ' + licenseeAndName);
    }
    licenseLabel.setFont(licenseLabel.getFont().deriveFont(11f));
    licenseLabel.setForeground(Color.WHITE);
    licensePanel.add(licenseLabel);
    GuiUtil.setPreferredHeight(licensePanel, 25);
    container.add(licensePanel, GridBag.forRemainingCells().noInsets().top(5).bottom(5).fillNone().getConstraints());

    // Kept final so the clipboard listener below can capture the same text that is displayed.
    final String basicInformation = basicInformationBuilder.toString();

    // Columns: text fills the width and the copy icon takes its preferred size. Rows: basic
    // information, then the optional details panel.
    _textContainer = new JPanel(new TableLayout(
        new double[]{TableLayout.FILL, TableLayout.PREFERRED},
        new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED}));
    _textContainer.setBorder(HOVER_INACTIVE_BORDER);
    _textContainer.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(final MouseEvent e) {
        setHoverEnabled(true);
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        setHoverEnabled(false);
      }
    });
    // Moving within the container re-activates hover after the content pane's own move listener
    // turned it off.
    _textContainer.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(final MouseEvent e) {
        setHoverEnabled(true);
      }
    });
    // The container is passed as parent so that entering the text pane is redispatched to it,
    // keeping hover active over the text.
    _textContainer.add(createTextPane(basicInformation, _textContainer, disposeOnClick),
        new TableLayoutConstraints(0, 0));
    _copyLabel = new CopyLabel();
    _copyLabel.setVisible(false);
    _copyLabel.setToolTipText(localizationAgent.getMessage("fs-resource.client.dialog.SplashScreen_CopyToClipboard"));
    _copyLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Copies the basic information, a blank line, then the current details text; this runs
        // alongside CopyLabel's own click handler, which swaps the icon.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
                basicInformation + "\n\n" + _detailsTextPane.getText()),
            new ClipboardOwner() {
              @Override
              public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
                // nothing
              }
            });
      }
    });
    // The copy icon is pinned to the top-right of column 1 in row 0.
    _textContainer.add(_copyLabel, new TableLayoutConstraints(
        1, 0, 1, 0, TableLayoutConstraints.RIGHT, TableLayoutConstraints.TOP));

    _detailsPanel = new JPanel(new GridBagLayout());
    // Only the arrow icon flips on toggle; the label text stays the same.
    final UnderlinedLabel toggleDetailsLabel = new UnderlinedLabel(
        localizationAgent.getMessage("fs-resource.client.dialog.SplashScreen_ShowAllDetails"));
    toggleDetailsLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
    toggleDetailsLabel.setIcon(IconLibrary.splashArrowCollapse);
    toggleDetailsLabel.setForegroundHover(Color.WHITE);
    toggleDetailsLabel.addClickListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            // The icon is chosen from the visibility before the flip: a hidden pane gets the
            // expand icon and is then shown.
            toggleDetailsLabel.setIcon(!_detailsTextPane.isVisible()
                ? IconLibrary.splashArrowExpand
                : IconLibrary.splashArrowCollapse);
            _detailsTextPane.setVisible(!_detailsTextPane.isVisible());
            SplashScreen.this.revalidate();
            // Revalidate and pack so the window grows or shrinks to fit the toggled details.
            SplashScreen.this.pack();
          }
        });
      }
    });
    toggleDetailsLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(final MouseEvent e) {
        // Entering the toggle label is forwarded to the container so the hover border stays on.
        GuiUtil.redispatch(e, _textContainer);
      }
    });
    toggleDetailsLabel.setFont(toggleDetailsLabel.getFont().deriveFont(11f));
    toggleDetailsLabel.setForeground(Color.WHITE);
    _detailsPanel.add(toggleDetailsLabel, GridBag.forRemainingCells().noInsets().getConstraints());
    _detailsTextPane = createTextPane("", _textContainer, disposeOnClick);
    _detailsTextPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    _detailsTextPane.setVisible(false);
    _detailsPanel.add(_detailsTextPane, GridBag.forRemainingCells().noInsets().getConstraints());
    // Hidden and not yet attached; setDetails makes it visible and puts it into _textContainer.
    _detailsPanel.setVisible(false);

    // JDialog.add forwards to the content pane, so the header goes to its north area.
    add(container, BorderLayout.NORTH);

    final JPanel textContainerWrapper = new JPanel(new BorderLayout(0, 0));
    textContainerWrapper.add(_textContainer, BorderLayout.CENTER);
    textContainerWrapper.setBorder(BorderFactory.createEmptyBorder(25, 24, 0, 0));
    add(textContainerWrapper, BorderLayout.CENTER);

    _additionalComponents = new JPanel(new GridBagLayout());
    _additionalComponents.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
    _additionalComponents.setVisible(false);
    add(_additionalComponents, BorderLayout.SOUTH);

    // Moving over bare content-pane area, outside the text container, switches hover off.
    contentPane.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(final MouseEvent e) {
        setHoverEnabled(false);
      }
    });

    // register click listener for window disposal
    if (disposeOnClick) {
      // This listener sees clicks only on the content pane itself; the text panes handle their own
      // clicks in createTextPane.
      contentPane.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          setVisible(false);
          dispose();
        }
      });
    }

    if (OsUtil.isWindows()) {
      AWTUtilitiesWrapper.setWindowOpaque(this, false);
    }

    // Lays out and repaints the dialog every time it regains focus.
    addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowGainedFocus(final WindowEvent e) {
        revalidate();
        repaint();
      }
    });
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  protected boolean isServerManager() {
    // Server-manager mode is inferred from no ActionProcessor being registered in LookUp.
    return LookUp.get(ActionProcessor.class) == null;
  }

  private void setHoverEnabled(final boolean active) {
    if (!_hoverSupported) {
      return;
    }
    // The border and icon change is queued on the event thread, and the container is revalidated
    // and repainted so the new border shows.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _copyLabel.setVisible(active);
        if (active) {
          _textContainer.setBorder(HOVER_ACTIVE_BORDER);
        } else {
          _textContainer.setBorder(HOVER_INACTIVE_BORDER);
        }
        _textContainer.revalidate();
        _textContainer.repaint();
      }
    });
  }

  /**
   * Null text turns hover off and detaches the details panel; non-null text turns hover on and
   * attaches the panel once, across both columns of row 1. A repeated non-null call only replaces
   * the text.
   */
  public void setDetails(final String details) {
    _hoverSupported = details != null;
    _detailsTextPane.setText(details);
    _detailsPanel.setVisible(true);
    if (details != null && _detailsPanel.getParent() == null) {
      _textContainer.add(_detailsPanel, new TableLayoutConstraints(0, 1, 1, 1));
    } else if (details == null && _detailsPanel.getParent() != null) {
      _textContainer.remove(_detailsPanel);
    }
    revalidate();
    pack();
  }

  public void addComponent(final JComponent component) {
    _additionalComponents.add(component, GridBag.forRemainingCells().noInsets().left(25 + 4).right(5).getConstraints());
    // The south panel is revealed on the first added component; every call re-packs the window.
    if (!_additionalComponents.isVisible()) {
      _additionalComponents.setVisible(true);
    }
    revalidate();
    pack();
  }

  /**
   * Creates a JTextPane with some default styles applied.
   *
   * @param text           the String to show
   * @param parent         the parent to propagate mouse-entered events to
   * @param disposeOnClick whether a click disposes the window containing the parent
   * @return the newly created JTextPane
   */
  private static JTextPane createTextPane(final String text, final JPanel parent, final boolean disposeOnClick) {
    final JTextPane textPane = new JTextPane();
    textPane.setBorder(BorderFactory.createEmptyBorder());
    textPane.setOpaque(false);
    textPane.setEditable(false);
    // A fully transparent background (alpha 0), together with setOpaque(false), lets the dialog's
    // backdrop show through the text.
    textPane.setBackground(new Color(255, 255, 255, 0));
    textPane.setForeground(Color.WHITE);
    textPane.setFont(textPane.getFont().deriveFont(11f));
    textPane.setText(text);

    // Entries are forwarded to the parent to keep hover active. A click is handled here because
    // the text pane gets its own clicks, so the content pane's dispose listener never sees them.
    textPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(final MouseEvent e) {
        GuiUtil.redispatch(e, parent);
      }

      @Override
      public void mouseClicked(final MouseEvent e) {
        if (disposeOnClick) {
          // Null if the parent is not yet inside a window, in which case the click does nothing.
          final Window window = SwingUtilities.getWindowAncestor(parent);
          if (window != null) {
            window.setVisible(false);
            window.dispose();
          }
        }
      }
    });
    return textPane;
  }

  /**
   * Paints its icon at 70% opacity when idle; it shows full opacity while hovered and shows the
   * disabled (success) icon for a moment after a click.
   */
  private class CopyLabel extends JLabel {
    /**
     * True while the pointer is over the label; used in paintComponent to paint at full opacity.
     */
    private boolean _hoverEnabled;

    CopyLabel() {
      super(IconLibrary.splashCopyToClipboard);
      // The disabled icon is used as the success indicator after copying.
      setDisabledIcon(IconLibrary.splashCopyToClipboardSuccess);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(final MouseEvent e) {
          _hoverEnabled = true;
          GuiUtil.redispatch(e, _textContainer);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
          _hoverEnabled = false;
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
          // Disabling shows the success icon; enabling is restored through GuiUtil.schedule with a
          // delay argument of 1000, then applied on the event thread.
          setEnabled(false);
          revalidate();
          repaint();
          GuiUtil.schedule(new Runnable() {
            @Override
            public void run() {
              EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                  setEnabled(true);
                  revalidate();
                  repaint();
                }
              });
            }
          }, 1000);
        }
      });
    }

    @Override
    protected void paintComponent(final Graphics g) {
      final Graphics2D g2 = (Graphics2D) g;
      // The previous composite is restored after painting so the 0.7 alpha does not carry over to
      // later drawing with the same Graphics.
      final Composite oldCompsite = g2.getComposite();
      // Only the idle state is faded: a disabled label (success icon) or a hovered one paints
      // fully opaque.
      if (isEnabled() && !_hoverEnabled) {
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
      }
      super.paintComponent(g);
      g2.setComposite(oldCompsite);
    }
  }
}
