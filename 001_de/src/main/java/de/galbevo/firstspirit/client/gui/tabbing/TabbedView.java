/*
 * Assembles a tab area from a button bar and a content area, and keeps both in step with the tab
 * model. Each listener callback is passed first to the TabButtonView and then to the
 * TabContentView, with the same arguments. The Swing panels are created lazily on first use: a top
 * panel holding the tab bar sits NORTH and the content panel CENTER, and an optional center
 * component goes above the tab content. Extra components can be appended to the right of the tab
 * bar, and drops on the bar are forwarded to the button panel.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TabbedView extends TabModelChangeListener.Adapter {

    public static String TEST_NAME_TABBED_VIEW = TabButtonView.class.getName();

    private final TabStyle          _tabStyle;
    private final TabButtonView     _tabButtonView;
    private final TabContentView    _tabContentView;

    /**
     * Created lazily by the getters below; _externalComponents stays null until the first
     * addComponentToTabBar call, and that null is what makes the first call add the glue column.
     */
    private JPanel              _panel;
    private List<Component>     _externalComponents;
    private JPanel              _topPanel;
    private JPanel              _contentPanel;
    private JComponent          _centerComponent;

    public TabbedView(final TabStyle tabStyle, final boolean enableDragAndDrop) {
        _tabStyle        = tabStyle;
        _tabButtonView   = new TabButtonView(tabStyle,  enableDragAndDrop);
        _tabContentView  = new TabContentView(tabStyle);
    }

    @Override
    public void tabClosed(final TabContext closedTab) {
        // Forwarded to both views so that the button bar and the content area stay in step; every
        // callback below follows the same pattern and order.
        _tabButtonView .tabClosed (closedTab);
        _tabContentView.tabClosed (closedTab);
    }

    @Override
    public void tabInserted(final TabContext insertedTabContext, final int index) {
        _tabButtonView  .tabInserted(insertedTabContext, index);
        _tabContentView .tabInserted(insertedTabContext, index);
    }

    @Override
    public void tabMoved(final TabContext movedTab, final int index) {
        _tabButtonView  .tabMoved  (movedTab, index);
        _tabContentView .tabMoved  (movedTab, index);
    }

    @Override
    public void tabReplaced(final TabContext newTab, final TabContext replacedTab) {
        _tabButtonView  .tabReplaced  (newTab, replacedTab);
        _tabContentView .tabReplaced  (newTab, replacedTab);
    }

    @Override
    public void tabSelected(final TabContext selectedTab) {
        _tabButtonView  .tabSelected  (selectedTab);
        _tabContentView .tabSelected  (selectedTab);
    }

    @Override
    public void tabInvalidated(final TabContext invalidatedTab) {
        _tabButtonView  .tabInvalidated  (invalidatedTab);
        _tabContentView .tabInvalidated  (invalidatedTab);
    }

    @Override
    public void tabPropertyChanged(final TabContext tabContext, final Object propertyKey) {
        _tabButtonView  .tabPropertyChanged  (tabContext, propertyKey);
        _tabContentView .tabPropertyChanged  (tabContext, propertyKey);
    }

    public void addComponentToTabBar(final Component component) {
        assert component != null;

        JPanel  topPanel  = getTopPanel();
        TableLayout  layout;
        int     column;

        layout = (TableLayout)topPanel.getLayout();
        // The top panel starts with one FILL column holding the tab bar. On the first call, column
        // goes from 0 to 1 for the glue column and then to 2 for the component, leaving three
        // columns. A second call starts at 2 and puts its component in column 3, so components
        // line up left to right after the bar.
        column = layout.getNumColumn() - 1;
        if (_externalComponents == null) {
            _externalComponents = new ArrayList<>();
            column++;
            // Each column takes its component's preferred width.
            layout.insertColumn(column, TableLayout.PREFERRED);
            topPanel.add(Box.createGlue(), new TableLayoutConstraints(column, 0));
        }
        column++;
        layout.insertColumn(column, TableLayout.PREFERRED);
        topPanel.add(component, new TableLayoutConstraints(column, 0));
        _externalComponents.add(component);
    }

    public JComponent getComponent() {
        return getPanel();
    }

    private JPanel getPanel() {
        // Built once; the two views are stored as client properties under their test-name keys so
        // they can be found from the panel, and the center slot takes whatever the overridable
        // getContentComponent returns.
        if (_panel == null) {
            _panel = new JPanel(new BorderLayout());
            _panel.putClientProperty(TabButtonView.TEST_NAME_TAB_BUTTON_VIEW, _tabButtonView);
            _panel.putClientProperty(TabContentView.TEST_NAME_TAB_CONTENT_VIEW, _tabContentView);
            _panel.add(getTopPanel(), BorderLayout.NORTH);
            _panel.add(getContentComponent(), BorderLayout.CENTER);
        }
        return _panel;
    }

    public void setCenterComponent(final JComponent component) {
        Container  parent;

        // The previous center component is detached from whatever parent it has now, not only from
        // the content panel; passing null just clears the slot.
        if (_centerComponent != null) {
            parent = _centerComponent.getParent();
            if (parent != null) {
                parent.remove(_centerComponent);
            }
        }
        _centerComponent = component;
        if (_centerComponent != null) {
            // NORTH places it above the tab content view, which fills CENTER of the same panel.
            getContentPanel().add(_centerComponent, BorderLayout.NORTH);
        }
        // The content panel may already be showing, so without revalidate and repaint an added or
        // removed component would not appear until some later layout pass.
        getContentPanel().revalidate();
        getContentPanel().repaint();
    }

    protected Component getContentComponent() {
        return getContentPanel();
    }

    public JPanel getContentPanel() {
        if (_contentPanel == null) {
            _contentPanel = new JPanel(new BorderLayout(0, 0));
            _contentPanel.add(_tabContentView.getComponent(), BorderLayout.CENTER);
        }
        return _contentPanel;
    }

    private JPanel getTopPanel() {
        JPanel  buttonPanelContainer;
        Dimension dim;
        TableLayout layout;

        if (_topPanel == null) {
            // The drop handler is installed in addNotify, so it is set up each time the container
            // joins a displayable hierarchy rather than at construction.
            buttonPanelContainer = new JPanel(new BorderLayout()) {
                @Override
                public void addNotify() {
                    super.addNotify();
                    installDropHandling();
                }

                public void installDropHandling() {
                    TransferDataHandler transferDataHandler = new TabbedViewTransferDataHandler();
                    IDProviderDndHelper.createDropHandler(this, transferDataHandler);
                }
            };
            buttonPanelContainer.setName("buttonPanelContainer");
            // An empty panel fills CENTER, while the tab button view is placed by whatever
            // constraint the style returns.
            buttonPanelContainer.add(new JPanel(), BorderLayout.CENTER);
            // TODO: What happens with this container of tab buttons and -button-view if a tab button is being detached???
            buttonPanelContainer.add(_tabButtonView.getComponent(), _tabStyle.getTabsBarLayoutConstraint());
            // The preferred width comes from the layout, but the height is forced to the style's
            // tab bar height.
            dim = buttonPanelContainer.getPreferredSize();
            dim.height = _tabStyle.getTabsBarHeight();
            buttonPanelContainer.setPreferredSize(dim);

            _topPanel = new JPanel();
            _topPanel.setOpaque(false);
            layout = new TableLayout();
            // One row and one column that stretch.
            layout.setRow(new double[] { TableLayout.FILL});
            layout.setColumn(new double[] { TableLayout.FILL });
            _topPanel.setLayout(layout);
            _topPanel.setName(_tabStyle.getName());
            _topPanel.add(buttonPanelContainer, new TableLayoutConstraints(0, 0));
        }
        return _topPanel;
    }

    private class TabbedViewTransferDataHandler implements TransferDataHandler {

        /**
         * @see TransferDataHandler#acceptTransfer(de.galbevo.firstspirit.client.datatransfer.TransferEvent)
         */
        @Override
        public boolean acceptTransfer(TransferEvent transferEvent) {
            // Accepting and consuming are both delegated to the button view's panel, which must
            // implement TransferDataHandler or the cast throws ClassCastException.
            TransferDataHandler delegate = (TransferDataHandler) _tabButtonView.getButtonPanel();
            assert delegate != null;
            return delegate.acceptTransfer(transferEvent);
        }

        /**
         * @see TransferDataHandler#consumeTransfer(de.galbevo.firstspirit.client.datatransfer.TransferEvent)
         */
        @Override
        public boolean consumeTransfer(TransferEvent transferEvent) {
            TransferDataHandler buttonPanel = (TransferDataHandler) _tabButtonView.getButtonPanel();
            assert buttonPanel != null;
            return buttonPanel.consumeTransfer(transferEvent);
        }

        /**
         * @see TransferDataHandler#hasTransferLock()
         */
        @Override
        public boolean hasTransferLock() {
            // Reports the lock as always held, and setTransferLock below ignores its argument, so
            // this handler keeps no lock state of its own.
            return true;
        }

        /**
         * @see TransferDataHandler#setTransferLock(boolean)
         */
        @Override
        public void setTransferLock(final boolean b) {
            // do nothing
        }

    }
}
