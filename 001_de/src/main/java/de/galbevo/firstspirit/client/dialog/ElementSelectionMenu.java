/*
 * Builds a popup menu for picking store elements under one or more start nodes, with the menu
 * content built eagerly in the constructor. Folders become submenus whose children are loaded
 * once, on a SwingWorker, the first time the submenu is selected. Content2 nodes expand into an
 * embedded content view with OK and Cancel buttons for choosing datasets. Each pick is appended to
 * a shared list that getResult and getSelection expose. show() opens a zero-sized undecorated
 * dialog at the requested point, and that dialog triggers the real popup; a DialogDisposer
 * disposes the dialog once the popup hides.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.LookUp;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.PopupFactory;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentView;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuDragMouseEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@findbugs.SuppressWarnings({"SE_INNER_CLASS", "SE_BAD_FIELD_STORE", "SE_BAD_FIELD"})
public class ElementSelectionMenu<T extends IDProvider> extends ScrollablePopupMenu {
  private final GuiHost _host;
  // Picks accumulate here in the order chosen. The list is never replaced, so the unmodifiable
  // views handed out by getResult and getSelection always reflect later additions and clears.
  private final List<T> _elements;
  // The count decides the layout in addStartNodes. More than one node gets a project-root header,
  // and exactly one gets a header for that node itself.
  private final Set<IDProvider> _startNodes;
  // Decides which folders may be descended into; null accepts everything (see
  // navigationFilterAccept). Builder.setDisplayFilter supplies it.
  private final StoreElementFilter _navigationFilter;
  // Decides which non-folder elements are offered for picking; null accepts everything.
  private final StoreElementFilter _selectionFilter;
  // Set to the last Content2 reached while building, just before addContentMenu, which copies it
  // when it schedules its work.
  private Content2 _content2;
  // Passed to the content view's selection aspect. When it is false, losing focus also clears the
  // picks.
  private final boolean _multiSelect;
  // When true, folder contents are inlined into the parent menu instead of being nested as
  // submenus, as far as the popup-level addChildren goes.
  private final boolean _flat;

  // Non-null only on Mac OS X before Java 7. It is then switched to the JDK default popups in the
  // constructor and switched back with useThisOne whenever the menu hides.
  private PopupFactory _popupFactory;

  private ElementSelectionMenu(final Set<IDProvider> startNodes, StoreElementFilter navigationFilter,
                               StoreElementFilter selectionFilter, boolean multiSelect, boolean flat) {
    GuiUtil.setGuiTestName(this, ElementSelectionMenu.this.getClass().getSimpleName());
    // On that platform, the shared Swing popup factory is cast to the project's PopupFactory and
    // set to the JDK default for as long as this menu is in use.
    if (OsUtil.isMacOSX() && !OsUtil.isJava7orNewer()) {
      PopupFactory popupFactorySharedInstance = (PopupFactory) javax.swing.PopupFactory.getSharedInstance();
      _popupFactory = popupFactorySharedInstance;
      popupFactorySharedInstance.useJdkDefault();
    }
    _host = LookUp.getNotNull(GuiHost.class);
    _elements = new ArrayList<T>(3);
    _startNodes = startNodes;
    _navigationFilter = navigationFilter;
    _selectionFilter = selectionFilter;
    _multiSelect = multiSelect;
    _flat = flat;
    // Must run after all fields above are assigned, because building reads the filters, flags and
    // start nodes.
    addStartNodes();
    // Losing focus closes the menu. In single-select mode it first discards any pick, so the
    // caller gets an empty list.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (!_multiSelect) {
          clearSelection();
        }
        setVisible(false);
      }
    });

  }

  @Override
  public void setVisible(boolean b) {
    // Restores the custom popup factory that the constructor replaced. This happens on every hide,
    // including hides from Escape, OK, Cancel or a header's close icon.
    if (!b && _popupFactory != null) {
      _popupFactory.useThisOne();
    }
    super.setVisible(b);
  }

  @Override
  public void show(final Component invoker, final int x, final int y) {
    // The popup is not shown on the invoker directly. A hidden button inside a zero-sized dialog
    // at (x, y) acts as its anchor, and x and y are used as screen coordinates for the dialog
    // bounds.
    final JButton auxiliaryButton = new JButton();
    auxiliaryButton.setName(ElementSelectionMenu.this.getClass().getSimpleName() + "$AuxiliaryButton");
    auxiliaryButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
        // Shows the menu relative to the hidden button at (0, 0), so it appears at the dialog's
        // screen position. It then selects the path to the first enabled entry so keyboard
        // navigation starts there. Header items always report disabled, so they are skipped.
        ElementSelectionMenu.super.show(auxiliaryButton, 0, 0);
        for(final MenuElement menuElement:getSubElements()) {
          if(menuElement != null && menuElement.getComponent().isEnabled()){
            MenuSelectionManager.defaultManager().setSelectedPath(
                new MenuElement[]{ElementSelectionMenu.this, menuElement});
            break;
          }
        }
      }
    });

    final Window window = SwingUtilities.windowForComponent(invoker);
    // The dialog is owned by the invoker's window, or by no window if windowForComponent returns
    // null.
    final SelfDisposingDialog auxiliaryDialog = new SelfDisposingDialog(window, true);
    auxiliaryDialog.setName(ElementSelectionMenu.this.getClass().getSimpleName() + "$AuxiliaryDialog");

    auxiliaryDialog.setUndecorated(true);
    auxiliaryDialog.add(auxiliaryButton);
    // Zero width and height keep the dialog invisible while still giving the popup a screen
    // location.
    auxiliaryDialog.setBounds(x, y, 0, 0);
    auxiliaryDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(@SuppressWarnings("unused") WindowEvent e) {
        // The click is deferred until the dialog window is actually open, so the popup anchors to
        // a displayed component.
        auxiliaryButton.doClick();
      }
    });

    // One disposer per show call; it removes itself and disposes this call's dialog when the popup
    // hides or is cancelled.
    addPopupMenuListener(new DialogDisposer(auxiliaryDialog));

    // Escape anywhere in the focused window hides the menu, which also triggers the disposer and
    // restores the popup factory.
    registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
        setVisible(false);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    auxiliaryDialog.setVisible(true);
  }

  private boolean navigationFilterAccept(StoreElement element) {
    // A missing navigation filter accepts every element.
    return _navigationFilter == null || _navigationFilter.accept(element);
  }

  private boolean selectionFilterAccept(StoreElement element) {
    // A missing selection filter accepts every element.
    return _selectionFilter == null || _selectionFilter.accept(element);
  }

  // Multiple roots get a project-root header, then each node that is visible and passes navigation
  // is inlined, nested or added as a leaf. A node that fails those checks but is a ContentFolder
  // still offers its visible Content2 children that pass the selection filter. A single root gets
  // its own header. A ContentFolder root lists its Content2 children and adds a no-access label
  // when none qualify; any other root is expanded only if it has visible children or is itself a
  // Content2.
  private void addStartNodes() {
    //Special handling for multiple roots
    if (_startNodes.size() > 1) {
      // The header shows the project name and has a close icon that hides the menu.
      add(createLabelItem(_host, new GuiProjectRoot.ProjectRootElement(_host.getProject()), true));
      for (final IDProvider node : _startNodes) {
        if (node.getPermission().canSee() && navigationFilterAccept(node)) {
          if (node.isFolder()) {
            if (_flat) {
              addChildren(node, ElementSelectionMenu.this);
            } else {
              final JMenu menu = createFolder(node);
              add(menu);
            }
          } else {
            add(createLeaf(node));
          }
        } else if (node instanceof ContentFolder) {
          final Listable<Content2> content2Listable = node.getChildren(Content2.class);
          for (final Content2 content2 : content2Listable) {
            if (content2.getPermission().canSee() && selectionFilterAccept(content2)) {
              if (_flat) {
                addChildren(content2, ElementSelectionMenu.this);
              } else {
                addFolder(ElementSelectionMenu.this, content2);
              }
            }
          }
        }
      }
    } else {
      for (final IDProvider node : _startNodes) {
        add(createLabelItem(_host, node, true));
        if (node instanceof ContentFolder) {
          final Listable<Content2> content2Listable = node.getChildren(Content2.class);
          // Starts true and stays true only while every child seen so far is hidden or filtered.
          // For example, a folder with three Content2 children that all fail canSee gets the
          // no-access label. An empty folder gets it as well, since the loop never runs.
          boolean noAccess = true;
          for (final Content2 content2 : content2Listable) {
            final boolean canSee = content2.getPermission().canSee() && navigationFilterAccept(content2);
            noAccess = noAccess && !canSee;
            if (canSee) {
              if (_flat) {
                addChildren(content2, ElementSelectionMenu.this);
              } else {
                addFolder(ElementSelectionMenu.this, content2);
              }
            }

          }
          if (noAccess) {
            add(new JLabel(AccessImplUtil.getNoAccessLabel(_host)));
          }
        } else {

          if (node.getPermission().canSee() && navigationFilterAccept(node)) {
            // A Content2 root is expanded even without visible children, because addChildren turns
            // it into the dataset picker.
            if (hasVisibleChilds(node) || (node instanceof Content2)) {
              addChildren(node, ElementSelectionMenu.this);
            }
          }
        }
      }
    }
  }

  // Adds entries directly to the top-level popup. A Content2 becomes the embedded dataset picker.
  // Any other element's children are sorted by their natural order, and hidden children are
  // skipped. Folders that pass navigation are inlined recursively when flat, except Content2
  // folders, which get their own submenu holding a picker; otherwise they become lazy submenus.
  // Remaining children that pass the selection filter become a Content2 submenu or a leaf.
  private void addChildren(StoreElement folder, JPopupMenu parent) {
    if (folder instanceof Content2) {
      _content2 = (Content2) folder;
      addContentMenu(parent);

    } else {
      List<IDProvider> children = folder.getChildren(IDProvider.class).toList();
      Collections.sort(children);
      for (IDProvider child : children) {
        if (!child.getPermission().canSee()) {
          continue;
        }
        if (child.isFolder() && navigationFilterAccept(child)) {
          if (_flat) {
            if (child instanceof Content2) {
              _content2 = (Content2) child;
              // addFolder never returns null for a Content2, so the picker always has a submenu to
              // go into.
              addContentMenu(addFolder(parent, child));
            } else {
              addChildren(child, parent);
            }
          } else {
            addFolder(parent, child);
          }
        } else if (selectionFilterAccept(child)) {
          if (child instanceof Content2) {
            _content2 = (Content2) child;
            addFolder(parent, child);
          } else {
            addLeaf(parent, child);
          }
        }
      }
    }
  }


  // Adds the submenu synchronously. It returns null and adds nothing when the node is not a
  // Content2 and has no visible or selectable child.
  private JMenu addFolder(JPopupMenu popupMenu, IDProvider node) {
    if (!hasVisibleChilds(node) && !(node instanceof Content2)) {
      return null;
    }
    final JMenu menu = createFolder(node);
    popupMenu.add(menu);
    return menu;
  }

  private void addLeaf(JPopupMenu parent, IDProvider node) {
    JMenuItem menuItem = createLeaf(node);
    parent.add(menuItem);
  }

  // Creates a pickable item colored for the node's store. Pressing it records the node only if the
  // item is in its selected state, which the mouse listener below sets on entry and clears on
  // exit. The menu hides either way.
  private JMenuItem createLeaf(final IDProvider node) {
    final GuiStoreElement guiStoreElement = _host.getGuiStoreElement(node);
    final IDProviderMenuItem<T> menuItem = new IDProviderMenuItem<T>(
        GUIResources.getColor(guiStoreElement.getStoreType(), "font"), guiStoreElement.getStoreColor(),
        AccessImplUtil.getDisplayName(_host, node), (T) node);
    menuItem.setIcon(StoreElementIcons.getSimpleIcon(node.getClass()));
    menuItem.setOpaque(true);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(@SuppressWarnings("unused") ActionEvent ev) {
        if (menuItem.isSelected()) {
          _elements.add((T) node);
        }
        ElementSelectionMenu.this.setVisible(false);
      }
    });
    menuItem.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        Component component = e.getComponent();
        menuItem.setSelected(true);
        ((AbstractButton) component).setSelected(true);
        component.repaint();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        Component component = e.getComponent();
        menuItem.setSelected(false);
        ((AbstractButton) component).setSelected(false);
        component.repaint();
      }
    });
    return menuItem;
  }

  // Submenu variant, called from the SwingWorker in createFolder and therefore off the event
  // thread. Folders always become nested submenus here, whatever _flat says, and addFolder and
  // addLeaf queue the actual additions onto the event thread.
  private void addChildren(StoreElement folder, JMenu parent) {
    if (folder instanceof Content2) {
      _content2 = (Content2) folder;
      addContentMenu(parent);

    } else {
      List<IDProvider> children = folder.getChildren(IDProvider.class).toList();
      Collections.sort(children);
      for (IDProvider child : children) {
        if (!child.getPermission().canSee()) {
          continue;
        }
        if (child.isFolder() && navigationFilterAccept(child)) {
          addFolder(parent, child);
        } else if (selectionFilterAccept(child)) {
          if (child instanceof Content2) {
            _content2 = (Content2) child;
            addFolder(parent, child);
          } else {
            addLeaf(parent, child);
          }
        }
      }
    }
  }

  // Builds the dataset picker on the event thread. It reads _content2 when it is scheduled, not
  // when the runnable runs. A null value means nothing is added.
  private void addContentMenu(final JComponent parent) {
    final Content2 content2 = _content2;
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (content2 == null) {
          return;
        }
        // Panel holding the content view and a button row, inset by 10 pixels on every side.
        final JComponent root = new JPanel(new BorderLayout());
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final ViewContext viewContext = ViewContextImpl.from(GuiHostDelegatingSpecialistsBroker.from(_host));
        // Settings come from the Content2's template, so the view lists that template's datasets.
        final ContentSettingsAgent.ContentSettings settings =
            viewContext.requireSpecialist(ContentSettingsAgent.TYPE).createSettings(
                content2.getTemplate(), false, null);
        final ContentView contentView = new ContentView(viewContext, settings, null);
        contentView.setLimitationEnabled(true);
        @SuppressWarnings("unchecked")
        final SelectionAware selectionAware = contentView.getAspect(SelectionAware.TYPE);
        // Without a selection aspect, OK collects nothing and just closes the menu.
        if (selectionAware != null) {
          selectionAware.setMultiSelectionEnabled(_multiSelect);
        }

        final JComponent buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(false);
        final AbstractButton okButton = new FsButton(_host.getResourceBundle().getString("global_OK"));
        okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
            // All-or-nothing: if any selected object is not a Dataset, the list is emptied and
            // nothing is added. For example, a selection of [Dataset, Dataset] adds both, while
            // [Dataset, other] adds none.
            final List<T> datasets = new ArrayList<T>();
            if (selectionAware != null) {
              for (Object element : selectionAware.getSelection()) {
                if (element instanceof Dataset) {
                  @SuppressWarnings("unchecked")
                  final T dataset = (T) element;
                  datasets.add(dataset);
                } else {
                  datasets.clear();
                  break;
                }
              }
            }

            // Appends to earlier picks rather than replacing them.
            _elements.addAll(datasets);
            ElementSelectionMenu.this.setVisible(false);
          }
        });
        okButton.setOpaque(false);
        buttonPanel.add(okButton);

        final AbstractButton cancelButton = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
        cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
            ElementSelectionMenu.this.setVisible(false);
          }
        });
        cancelButton.setOpaque(false);
        buttonPanel.add(cancelButton);

        root.add(contentView.getComponent(), BorderLayout.CENTER);
        root.add(buttonPanel, BorderLayout.SOUTH);

        // The view is attached before it loads, and the parent is revalidated afterwards so the
        // menu resizes to the panel.
        parent.add(root);
        contentView.onBeforeLoad();
        contentView.load();
        parent.revalidate();
        parent.repaint();
      }
    });
  }

  // Creates the submenu on the calling thread but attaches it to the parent later on the event
  // thread, so the returned menu may not yet be in the parent. It returns null under the same rule
  // as the popup variant.
  private JMenu addFolder(final JMenu parent, final IDProvider node) {
    if (!(node instanceof Content2) && !hasVisibleChilds(node)) {
      return null;
    }
    final JMenu menu = createFolder(node);
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        parent.add(menu);
        parent.revalidate();
        parent.repaint();
      }
    });
    return menu;
  }

  // Recursive: a child counts if it is a visible, non-empty folder with visible descendants that
  // passes navigation, or if it is visible and passes the selection filter. Only the first match
  // matters, because the result tests getFirst for null.
  private boolean hasVisibleChilds(StoreElement node) {
    @SuppressWarnings({"unchecked", "rawtypes"})
    final Listable<IDProvider> childs = node.getChildren(new TypedFilter<IDProvider>(IDProvider.class) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean accept(IDProvider element) {
        return (element.isFolder() && hasVisibleChilds(element) && element.getPermission().canSee()
            && element.getChildCount() > 0 && navigationFilterAccept(element))
            || (element.getPermission().canSee() && selectionFilterAccept(element));
      }

    }, false);
    return childs.getFirst() != null;
  }

  // Builds a submenu whose children load lazily. A filtered Content2 gets an overlay icon and its
  // query label in parentheses, e.g. a content named News with a query labelled Latest becomes
  // "News (Latest)". When AccessImplUtil yields no query label, the query's name in the GUI
  // language is used.
  private JMenu createFolder(final IDProvider node) {
    Icon icon = StoreElementIcons.getSimpleIcon(node.getClass());
    String displayName = AccessImplUtil.getDisplayName(_host, node);

    if (node instanceof Content2) {
      final Content2 content = (Content2) node;
      final boolean isFiltered = content.isFiltered();

      if (isFiltered) {
        icon = new OverlayIcon(StoreElementIcons.getIcon(node.getClass()), IconLibrary.CONTENTSTORE_CONTENT_FILTERED);
        final Query query = content.getContent2Params().getQuery();
        final String queryLabel = AccessImplUtil.getDisplayName(_host, query);
        displayName += " (" + (queryLabel != null ? queryLabel : query.getDisplayName(_host.getGuiLanguage())) + ')';
      }
    }

    final JMenu menu = new JMenu(displayName);
    menu.setIcon(icon);

    // Per-menu state: _subElementsLoaded makes loading happen once, and _loading ignores further
    // selections while a worker is running.
    menu.addMenuListener(new MenuListener() {
      public IDProvider _folder;
      public AtomicBoolean _subElementsLoaded = new AtomicBoolean();
      public AtomicBoolean _loading = new AtomicBoolean();

      @Override
      public void menuSelected(MenuEvent e) {
        if (_subElementsLoaded.get()) {
          return;
        }

        if (_loading.get()) {
          return;
        }
        // A 16-pixel loading indicator stays in the submenu until the worker finishes.
        final LoadingIndicator mni = new LoadingIndicator(16);
        menu.add(mni);
        menu.revalidate();
        menu.repaint();

        _folder = node;
        final SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
          @Override
          protected Object doInBackground() throws Exception {
            _loading.set(true);
            // Runs on the worker thread; every menu change it makes is queued to the event thread
            // through addFolder and addLeaf.
            addChildren((StoreElement) _folder, menu);
            return null;
          }

          @Override
          protected void done() {
            // done runs on the event thread. It marks the menu loaded, removes the indicator and
            // packs the popup, so the submenu fits its new children.
            _subElementsLoaded.set(true);
            _loading.set(false);
            menu.remove(mni);
            // force re-layout
            menu.getPopupMenu().revalidate();
            menu.getPopupMenu().repaint();
            menu.getPopupMenu().pack();
          }
        };
        worker.execute();
      }

      @Override
      public void menuDeselected(@SuppressWarnings("unused") MenuEvent e) {
      }

      @Override
      public void menuCanceled(@SuppressWarnings("unused") MenuEvent e) {
      }
    });
    return menu;
  }

  // Like the popup variant, but the item is attached later on the event thread because this path
  // runs from the background loader.
  private void addLeaf(final JMenu parent, final IDProvider child) {
    final JMenuItem menuItem = createLeaf(child);
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        parent.add(menuItem);
        parent.revalidate();
        parent.repaint();
      }
    });
  }

  // Derives the invoker and the screen point from the event currently being dispatched, then shows
  // the menu there. The list returned is an unmodifiable view of the pick list, so it tracks later
  // picks.
  public List<T> getResult() {
    final AWTEvent event = EventQueue.getCurrentEvent();
    final Object source = event.getSource();
    final Point location;
    if (event instanceof MouseEvent) {
      MouseEvent mouseEvent = (MouseEvent) event;
      // A mouse point is relative to its source component and is converted to screen coordinates
      // below.
      location = mouseEvent.getPoint();
    } else {
      // Without a mouse event, the pointer's position is already in screen coordinates.
      location = MouseInfo.getPointerInfo().getLocation();
    }

    final Component invoker;
    if (source instanceof Component) {
      invoker = (Component) source;
    } else {
      // Falls back to the host's active window when the event source is not a component.
      invoker = de.galbevo.firstspirit.client.gui.util.GuiUtil.getActiveWindow(_host.getMasterFrame());
    }

    // getLocationOnScreen requires a showing component, so an invoker that is not showing leaves
    // the point untranslated.
    if (event instanceof MouseEvent && invoker.isShowing()) {
      final Point locationOnScreen = invoker.getLocationOnScreen();
      location.translate(locationOnScreen.x, locationOnScreen.y);
    }

    show(invoker, location.x, location.y);

    return Collections.unmodifiableList(_elements);
  }

  // Builds a non-interactive header row. Section templates with a resource key use the translated
  // key, stores use getStoreDisplayAttributes, and anything else uses its display name. In flat
  // mode with a single ContentFolder root, the header takes the Content2 icon.
  private JMenuItem createLabelItem(final GuiHost host, final IDProvider iDProvider, final boolean showCloseAction) {
    final String key = StoreElements.getFeatures(iDProvider.getClass()).getResourceKey();
    final String displayName;
    final Icon icon;
    if (key != null && iDProvider instanceof SectionTemplates) {
      displayName = host.getResourceBundle().getString(key);
      icon = StoreElementIcons.getIcon(iDProvider.getClass());
    } else {
      if (iDProvider instanceof Store) {
        final Pair<String, Icon> pair = getStoreDisplayAttributes(iDProvider.getStore(), _host.getProject().getName());
        displayName = pair.getKey();
        icon = pair.getValue();
      } else {
        displayName = AccessImplUtil.getDisplayName(host, iDProvider);
        if (_flat && iDProvider instanceof ContentFolder && _startNodes.size() == 1) {
          icon = StoreElementIcons.getIcon(Content2.class);
        } else {
          icon = StoreElementIcons.getIcon(iDProvider.getClass());
        }
      }
    }
    final String renamedDisplayName;
    if (iDProvider instanceof GuiProjectRoot.ProjectRootElement) {
      // The project root header always shows the project name, replacing whatever display name was
      // computed above.
      renamedDisplayName = _host.getProject().getName();
    } else {
      renamedDisplayName = displayName;
    }
    final GuiStoreElement guiElement = host.getGuiStoreElement(iDProvider);
    // The overrides below keep the header permanently unarmed, disabled and unselected, whatever
    // setters are called.
    final JMenuItem item = new JMenuItem(renamedDisplayName) {
      @Override
      public boolean isArmed() {
        return false;
      }

      @Override
      public void setEnabled(boolean b) {
      }

      @Override
      public boolean isEnabled() {
        return false;
      }

      @Override
      public boolean isRolloverEnabled() {
        return false;
      }

      @Override
      public boolean isSelected() {
        return false;
      }

      @Override
      public void processMouseEvent(MouseEvent event, MenuElement[] path, MenuSelectionManager manager) {
        // clearSelection resolves to the enclosing menu's method, so any menu mouse event on a
        // header discards the picks so far.
        clearSelection();
        event.consume();
      }

      @Override
      public void processMenuDragMouseEvent(MenuDragMouseEvent event) {
        event.consume();
      }

      // Custom painting: store-colored background, icon vertically centered at x=2, text 5 pixels
      // after the icon, and the close icon flush right and vertically centered.
      @Override
      protected void paintComponent(final Graphics g) {
        de.galbevo.firstspirit.client.gui.util.GuiUtil.configureGraphics(g);

        super.paintComponent(g);
        g.setColor(guiElement == null ? FsColors.Background.LIGHTESTGREY : guiElement.getStoreColor());
        final int height = getHeight();
        g.fillRect(0, 0, getWidth(), height);
        getIcon().paintIcon(this, g, 2, height / 2 - getIcon().getIconHeight() / 2);

        g.setFont(guiElement != null ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN));
        g.setColor(guiElement == null ? FsColors.Font.GREY : GUIResources.getColor(guiElement.getStoreType(), "font"));
        final FontMetrics metrics = g.getFontMetrics(getFont());
        final String text = getText();
        final Rectangle2D rect = metrics.getStringBounds(text, g);
        // For example, with ascent 12, descent 3 and string bounds 15 high, topInset is (12-3)/2 =
        // 4, and the text is drawn at y = 19.
        final int topInset = (metrics.getAscent() - metrics.getDescent()) / 2;
        g.drawString(text, getIcon().getIconWidth() + 5, rect.getBounds().height + topInset);

        if (showCloseAction) {
          int y = getPreferredSize().height / 2 - IconLibrary.workflowCloseIcon.getIconHeight() / 2;
          g.drawImage(IconLibrary.workflowCloseIcon.getImage(), getWidth() - IconLibrary.workflowCloseIcon.getIconWidth(), y, null);
        }
      }

      @Override
      public Dimension getPreferredSize() {
        final Dimension preferredSize = super.getPreferredSize();
        if (showCloseAction) {
          // Reserves room on the right for the close icon so the text never runs under it.
          preferredSize.width += IconLibrary.workflowCloseIcon.getIconWidth();
        }
        return preferredSize;
      }
    };

    item.setRequestFocusEnabled(false);
    item.setSelected(false);
    item.setFocusPainted(false);
    item.setRolloverEnabled(false);
    item.setFocusable(false);
    item.setArmed(false);
    // setEnabled is overridden to ignore calls, so the header stays disabled only through the
    // isEnabled override.
    item.setEnabled(false);

    item.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    item.setBackground(guiElement == null ? FsColors.Font.LIGHTESTGREY : guiElement.getStoreColor());
    item.setForeground(guiElement == null ? FsColors.Font.GREY : GUIResources.getColor(guiElement.getStoreType(), "font"));
    item.setFont(item.getFont().deriveFont(Font.BOLD));

    if (showCloseAction) {
      item.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(final MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            // The hit area is the top-right rectangle the size of the close icon: a left press
            // within the icon's height from the top and its width from the right edge hides the
            // menu.
            if (e.getY() <= IconLibrary.workflowCloseIcon.getIconHeight() && e.getX() >= item.getWidth() - IconLibrary.workflowCloseIcon.getIconWidth()) {
              setVisible(false);
            }
          }
        }
      });
    }

    // The same icon is set for the disabled states, so the always-disabled header shows its normal
    // icon.
    if (icon != null) {
      item.setIcon(icon);
      item.setDisabledIcon(icon);
      item.setDisabledSelectedIcon(icon);
    }

    return item;
  }

  public List<T> getSelection() {
    return Collections.unmodifiableList(_elements);
  }

  // Empties the pick list in place; previously returned views become empty too.
  private void clearSelection() {
    _elements.clear();
  }

  // A null store stands for the project root and gets the root icon and the project name. Known
  // store types get their root icon and translated name. Any other type keeps a null icon and an
  // empty name. With the host's UID labelling switched on, the store's UID is appended in
  // parentheses.
  public Pair<String, Icon> getStoreDisplayAttributes(Store store, String projectName) {
    Icon icon = null;
    String displayName = "";

    if (store != null) {
      switch (store.getType()) {
        case CONTENTSTORE:
          icon = IconLibrary.CONTENTSTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_contentStore");
          break;
        case GLOBALSTORE:
          icon = IconLibrary.GLOBALSTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_globalStore");
          break;
        case MEDIASTORE:
          icon = IconLibrary.MEDIASTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_mediaStore");
          break;
        case PAGESTORE:
          icon = IconLibrary.PAGESTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_pageStore");
          break;
        case SITESTORE:
          icon = IconLibrary.SITESTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_siteStore");
          break;
        case TEMPLATESTORE:
          icon = IconLibrary.TEMPLATESTORE_ROOT;
          displayName = _host.getResourceBundle().getString("fs-resource.fs.stores_templateStore");
          break;
        default:
          break;
      }
      // show the store's uid if configured
      if (_host.showUidAsTreeLabel()) {
        displayName += " (" + store.getUid() + ")";
      }
    } else {
      icon = IconLibrary.rootIcon;
      displayName = projectName;
    }

    return new Pair<String, Icon>(displayName, icon);
  }

  // Collects options for the menu. The display filter becomes the navigation filter, and the start
  // nodes must be set because the constructor reads their count.
  public static class Builder<T extends IDProvider> {
    private Set<IDProvider> _startNodes;
    private StoreElementFilter _displayFilter;
    private StoreElementFilter _selectionFilter;
    private boolean _release;
    private Set<Store.Type> _storeTypes;

    private boolean _multiSelect;
    private boolean _flat;

    public Builder<T> setStartNodes(Set<IDProvider> startNodes) {
      _startNodes = startNodes;
      return this;
    }

    public Builder<T> setDisplayFilter(StoreElementFilter displayFilter) {
      _displayFilter = displayFilter;
      return this;
    }

    public Builder<T> setSelectionFilter(StoreElementFilter selectionFilter) {
      _selectionFilter = selectionFilter;
      return this;
    }

    public Builder<T> release(boolean release) {
      _release = release;
      return this;
    }

    public Builder<T> storeTypes(Set<Store.Type> storeTypes) {
      _storeTypes = storeTypes;
      return this;
    }

    public Builder<T> multiSelect(boolean multiSelect) {
      _multiSelect = multiSelect;
      return this;
    }

    public Builder<T> flat(boolean flat) {
      _flat = flat;
      return this;
    }

    /**
     * Building runs addStartNodes, so the top level of the menu is created right here, not when it
     * is shown.
     */
    public ElementSelectionMenu<T> build() {
      return new ElementSelectionMenu<T>(_startNodes, _displayFilter, _selectionFilter, _multiSelect, _flat);
    }
  }

  // Pickable item that shows bold text in the store's colors while selected. When deselected it
  // switches to plain black text; the background color is not reset.
  private static class IDProviderMenuItem<T> extends JMenuItem {
    private final T _element;
    private final Color _foregroundColor;
    private final Color _backgroundColor;

    private IDProviderMenuItem(Color foregroundColor, Color backgroundColor, String displayName, T element) {
      super(displayName);
      _element = element;
      _backgroundColor = backgroundColor;
      _foregroundColor = foregroundColor;
      setOpaque(true);
      setFocusPainted(false);
      setRolloverEnabled(false);

    }

    public T getElement() {
      return _element;
    }

    @Override
    public void setSelected(boolean b) {
      super.setSelected(b);
      if (b) {
        setFont(getFont().deriveFont(Font.BOLD));
        setBackground(_backgroundColor);
        setForeground(_foregroundColor);
      } else {
        setFont(getFont().deriveFont(Font.PLAIN));
        setForeground(Color.BLACK);
      }
      repaint();
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("IDProviderMenuItem");
      sb.append("{_element=").append(_element);
      sb.append(", _foregroundColor=").append(_foregroundColor);
      sb.append(", _backgroundColor=").append(_backgroundColor);
      sb.append('}');
      return sb.toString();
    }
  }

  // Ties the lifetime of the anchor dialog to one popup showing. Either way the popup goes away,
  // it unregisters itself and hides and disposes the dialog, so listeners do not pile up across
  // repeated show calls.
  private class DialogDisposer implements PopupMenuListener {
    private final SelfDisposingDialog _dialog;

    DialogDisposer(final SelfDisposingDialog dialog) {
      _dialog = dialog;
    }

    @Override
    public void popupMenuWillBecomeVisible(@SuppressWarnings("unused") PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      ElementSelectionMenu.this.removePopupMenuListener(this);
      _dialog.setVisible(false);
      _dialog.dispose();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
      ElementSelectionMenu.this.removePopupMenuListener(this);
      _dialog.setVisible(false);
      _dialog.dispose();
    }
  }
}
