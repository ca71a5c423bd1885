/*
 * Non-modal, resizable dialog that shows each status bar plugin's detail view as a tab, with that
 * plugin's extensions placed inside its tab. Construction runs initGui, which builds the content
 * pane around the lazily created tab pane and installs the Escape binding. It then calls
 * addPlugins, which inserts one tab per plugin at its getTabIndex and hands that index to
 * addPluginExtension, where the extensions are sorted by their own tab index. Closing only hides
 * the dialog.
 */
package de.galbevo.firstspirit.client.gui.statusbar;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class DetailViewDialog extends SelfDisposingDialog
{
  /**
   * Owner frame for the dialog and for positioning, and the source of the resource bundle used for
   * the title.
   */
  private final GuiHost _host;
  /**
   * Unmodifiable view of the caller's list, not a copy; addPlugins walks it once during
   * construction, in list order.
   */
  private final List<StatusBarPlugin> _plugins;
  private JPanel _contentPane;
  private JTabbedPane _tabPane;

  private static final String ACTION_CLOSE_ON_ESC = "ESC";
  private static final Color VIEW_BG_COLOR = new Color(248, 248, 248);

  public DetailViewDialog(GuiHost host, List<StatusBarPlugin> plugins) throws HeadlessException
  {
    super(host.getMasterFrame());
    _host = host;
    _plugins = Collections.unmodifiableList(plugins);

    initGui();
  }

  private void initGui()
  {
    setBounds(0, 0, 580, 680);

    setModal(false);
    setResizable(true);
    setAlwaysOnTop(false);
    setTitle(_host.getResourceBundle().getString("fs-resource.fs.client.dialog.ShowPropertiesDialog_Informations"));
    // Closing the window, like the Escape action, only hides the dialog, so it can be shown again
    // with its tabs intact.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    GuiUtil.centerComponentOnScreenFromParentComponent(this, _host.getMasterFrame());
    requestFocusInWindow();

    _contentPane = new JPanel();
    _contentPane.setLayout(new BorderLayout());
    setContentPane(_contentPane);
    _contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // The tab pane must exist before addPlugins runs, because extensions are later attached to a
    // plugin's tab through getTabPane().getComponentAt(index).
    _contentPane.add(getTabPane(), BorderLayout.CENTER);

    installActions();

    addPlugins();
  }

  private JTabbedPane getTabPane()
  {
    if (_tabPane == null)
    {
      _tabPane = newTabPane();
    }

    return _tabPane;
  }

  private void addPlugins()
  {
    for (StatusBarPlugin plugin : _plugins)
    {
      // insertTab accepts only indices from 0 to the current tab count, so the plugins' tab
      // indices must be reachable in list order: indices 0 then 1 work, while 1 on an empty pane
      // throws IndexOutOfBoundsException.
      int insertIndex = plugin.getTabIndex();
      addPluginView(plugin, insertIndex);
    }
  }

  private void addPluginView(StatusBarPlugin plugin, int insertIndex)
  {
    // use the tabbed-pane as soon as at least one plugin is installed
    if (_plugins.size() >= 1)
    {
      final JPanel view = plugin.getDetailsView();
      final Container container = newViewContainer();

      if (view != null)
      {
        setViewBackground(view);

        container.add(view, BorderLayout.CENTER);
        getTabPane().insertTab(plugin.getName(), plugin.getIcon(), container, "", insertIndex);
        // 48 is the key code of '0', so the mnemonic is the tab's digit: insertIndex 2 gives 50,
        // the key '2'.
        getTabPane().setMnemonicAt(insertIndex, 48 + insertIndex);
        getTabPane().setBackgroundAt(getTabPane().indexOfTab(plugin.getName()), VIEW_BG_COLOR);
        getTabPane().revalidate();
        getTabPane().repaint();
      }
      else
      {
        // A plugin without its own view still gets a tab holding an empty container, so the tab
        // count grows by one per plugin and later tab indices stay reachable.
        getTabPane().insertTab(plugin.getName(), null, newViewContainer(), "", insertIndex);
      }
    }
    else
    {
      JPanel view = plugin.getDetailsView();
      if (view != null)
      {
        final Container container = newViewContainer();
        setViewBackground(view);

        container.add(view, BorderLayout.CENTER);
        _contentPane.add(view);
      }
    }

    // anmeldeextensions plugins
    addPluginExtension(plugin, insertIndex);
  }

  @Override
  public void setVisible(boolean visible)
  {
    // Centering runs on every call, hiding included, so each time the dialog is shown it is placed
    // on the screen again.
    GuiUtil.centerWindowOnScreen(this);
    super.setVisible(visible);
  }

  private void addPluginExtension(StatusBarPlugin plugin, int index)
  {
    // Anmeldeextensions-Plugins hinzufügen
    List<StatusBarPluginExtension> pluginExtensions = plugin.getExtensions();
    List<StatusBarPluginExtension> sortedExtensions = new ArrayList<StatusBarPluginExtension>(pluginExtensions);  // wichtig für eine neue Liste, da Sortierung sonst in der eingesetzten Liste verändert wird
    // Sorts ascending by getTabIndex; Collections.sort is stable, so extensions with equal indices
    // keep their getExtensions order, e.g. indices 2, 0, 2 become 0, 2, 2.
    Collections.sort(sortedExtensions, new SortedExtensionComparator());

    // Two or more extensions get their own nested tab pane, exactly one is shown without tabs, and
    // an empty list adds nothing.
    if (sortedExtensions.size() > 1)
    {
      final JTabbedPane tabPane = newTabPane();
      for (int i = 0; i < sortedExtensions.size(); i++)
      {
        final StatusBarPluginExtension extension = sortedExtensions.get(i);
        final JPanel extView = extension.getDetailsView();
        // The plugin's own view decides the placement: if it has one, the extensions go into the
        // plugin's tab container at index; if not, they are added to the content pane.
        final JPanel pluginView = plugin.getDetailsView();
        if (extView != null && pluginView != null)
        {
          final Container container = newViewContainer();
          setViewBackground(extView);

          container.add(extView, BorderLayout.CENTER);
          tabPane.addTab(extension.getName(), extension.getIcon(), container);
          tabPane.setBackgroundAt(tabPane.indexOfTab(extension.getName()), VIEW_BG_COLOR);
          // The mnemonic digit follows the loop index i, the sorted position; it is set on the tab
          // just added.
          tabPane.setMnemonicAt(tabPane.getTabCount() - 1, 48 + i);
          ((JComponent)getTabPane().getComponentAt(index)).add(tabPane, BorderLayout.CENTER);

          _contentPane.revalidate();
          _contentPane.repaint();
        }
        else if (pluginView == null && extView != null)
        {
          final JPanel container = (JPanel) newViewContainer();
          container.add(tabPane, BorderLayout.CENTER);
          setViewBackground(extView);
          // In this branch the extension view itself becomes the tab, with no wrapping container
          // and no mnemonic.
          tabPane.addTab(extension.getName(), extension.getIcon(), extView);
          tabPane.setBackgroundAt(tabPane.indexOfTab(extension.getName()), VIEW_BG_COLOR);
          _contentPane.add(container);

          _contentPane.revalidate();
          _contentPane.repaint();
        }
      }
    }
    else if (!sortedExtensions.isEmpty())
    {
      // A single extension is taken from the first list position.
      final JPanel extView = sortedExtensions.get(0).getDetailsView();
      final JPanel pluginView = plugin.getDetailsView();
      if (extView != null && pluginView != null)
      {
        // Adds into the plugin's tab container.
        ((JComponent)getTabPane().getComponentAt(index)).add(extView, BorderLayout.CENTER);
        _contentPane.revalidate();
        _contentPane.repaint();
      }
      else if (pluginView == null && extView != null)
      {
        final JPanel container = (JPanel) newViewContainer();
        setViewBackground(extView);
        container.add(extView, BorderLayout.CENTER);
        _contentPane.add(container);

        _contentPane.revalidate();
        _contentPane.repaint();
      }
    }
  }

  private static void setViewBackground(JComponent extView)
  {
    /* Damit das Hintergrundbild für das Konfig-Panel nicht durch die Synthetica-Tabbed-Pane im
     * Properties-Fenster überlagert wird, muss das "OPAQUE" der Komponente auf "true" gesetzt sein,
     * die die "setContent"-Methode des ContentPane aufrufen.
     */
    extView.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
    extView.setOpaque(true);
    extView.setBackground(VIEW_BG_COLOR);
  }

  private static JTabbedPane newTabPane()
  {
    // Used both for the top-level pane and for each plugin's nested extension pane, so both share
    // the background and have no border.
    final JTabbedPane tabPane = new JTabbedPane();
    tabPane.setOpaque(true);
    tabPane.setBackground(VIEW_BG_COLOR);
    tabPane.setBorder(null);
    return tabPane;
  }

  private static Container newViewContainer()
  {
    // Typed as Container for callers but always a BorderLayout JPanel, which the casts in
    // addPluginExtension rely on.
    final JComponent panel = new JPanel(new BorderLayout());
    setViewBackground(panel);
    return panel;
  }

  private void installActions()
  {
    final Action closeOnEscapeAction = new AbstractAction()
    {
      private static final long serialVersionUID = 0L;

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        setVisible(false);
      }
    };

    final JRootPane jRootPane = getRootPane();
    final ActionMap actions = jRootPane.getActionMap();
    // The WHEN_IN_FOCUSED_WINDOW map fires Escape whenever any component of the dialog has focus.
    final InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
    actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);

    jRootPane.setActionMap(actions);
    // The same input map is also installed for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, and the action
    // map is set back unchanged.
    jRootPane.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
  }

  private static class SortedExtensionComparator implements Comparator<StatusBarPluginExtension>, Serializable
  {
    private static final long serialVersionUID = 0L;

    @Override
    public int compare(StatusBarPluginExtension o1, StatusBarPluginExtension o2)
    {
      // Compares with relational operators instead of subtracting, so extreme tab index values
      // such as Integer.MIN_VALUE cannot overflow the result.
      if (o1.getTabIndex() > o2.getTabIndex())
      {
        return 1;
      }

      if (o1.getTabIndex() < o2.getTabIndex())
      {
        return -1;
      }

      return 0;
    }
  }
}
