/*
 * Shows the live state of a store search: a loading icon, a "searching" prefix, the path of the
 * element just searched or found, and a line with result and searched-element counts. The search
 * operation drives it through the progress listener callbacks: onSearchStarted resets the counters
 * and the labels, onProgress and onResult refresh the path and counts, and onSearchFinished stops
 * the icon. Both start and finish launch a short delay thread that hides the path, prefix and icon
 * once no search is running. The running flag and the two counters are atomics because the
 * callbacks and the delay thread can run off the event thread.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.common.gui.FsColors;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

class SearchProgressPanel extends JPanel implements SearchStoreElementsOperation.ProgressListener {

    /**
     * Set true at search start and false at finish; the delay thread reads it to decide whether to
     * hide the labels.
     */
    private final AtomicBoolean _searchRunning; // Is current search running?
    private JLabel _progressLabelIcon; // Label with loading indicator
    private JLabel _searchPathLabel; // Label with path containing the name of the currently searched(!) element
    private JLabel _searchResultInformation; // Label with result information about amount of elements and search results
    private final SpecialistsBroker _broker;
    /**
     * Latest delay thread; the thread clears this reference itself after its wait completes
     * normally.
     */
    private transient Thread _displayResultDelayThread;
    /**
     * Extends the delay thread's wait in one-second steps while true; onSearchStarted sets it
     * false, so a running delay thread stops after its current step.
     */
    private boolean _delayThreadRunning;
    /**
     * Last mouse-move over the path label, re-dispatched so a tooltip that is already showing
     * redraws with new text.
     */
    private MouseEvent _mouseEvent; // Mouse event, for wrapped element path/name
    private JToolTip _toolTip; // Tooltip for wrapped element path/name
    /**
     * Full, unshortened path; the label may show a shortened form, while the tooltip always gets
     * this value.
     */
    private String _currentSearchPath; // Path information
    private JLabel _searchingLabel; // Label with the "searching" title prefix
    private AtomicInteger _resultCount = new AtomicInteger(0);
    private AtomicInteger _searchElementsCount = new AtomicInteger(0);

    /**
     * Constructor to create SearchProgressPanel.
     *
     * @param broker Broker
     */
    SearchProgressPanel(SpecialistsBroker broker) {
        _searchRunning = new AtomicBoolean(false);
        _broker = broker;
        initGui();
    }

    private void initGui() {

        final Color resultColor = new Color(128, 128, 128);
        final Font smallFont = new Font(this.getFont().getFontName(), Font.PLAIN, 10);
        final double border = 00.0;
        final double rowsGap = 00.0;
        final double colsGap = 01.0;
        // Columns: 9 px margin, icon, 10 px gap, prefix, 1 px gap, path (fills the rest), zero
        // border; rows: border, first line, zero gap, second line, border.
        final double[][] size = {{9.0, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, colsGap, TableLayout.FILL,
                border},
                {border, TableLayout.PREFERRED, rowsGap, TableLayout.PREFERRED, border}};

        final TableLayout layout = new TableLayout(size);
        // The panel stays hidden until onSearchStarted makes it visible.
        setVisible(false);
        setLayout(layout);
        setName("searchProgressPanel");
        // The icon spans both text rows (row 1 to row 3) in column 1.
        this.add(getProgressLabelIcon(), "1, 1, 1, 3");
        String searchingTitlePrefix = _broker.requireSpecialist(LocalizationAgent.TYPE)
                .getMessage("fs-resource.fs.client.dialog.search.SearchPanel.SearchProgress_Searching");
        _searchingLabel = new JLabel(searchingTitlePrefix);
        _searchingLabel.setFont(smallFont);
        _searchingLabel.setForeground(FsColors.Font.LIGHTGREY);
        this.add(_searchingLabel, "3, 1, 3, 1");
        // Overridden to keep a handle on the created tooltip and on the last mouse-move event,
        // which updateTooltipText uses.
        _searchPathLabel = new JLabel() {
            @Override
            public JToolTip createToolTip() {
                _toolTip = super.createToolTip();
                return _toolTip;
            }

            @Override
            protected void processMouseMotionEvent(MouseEvent e) {
                if (e != null) {
                    super.processMouseMotionEvent(e);
                    if (e.getID() == MouseEvent.MOUSE_MOVED) {
                        _mouseEvent = e;
                    }
                }
            }
        };
        // Any property change on the label, such as its text, resets the tooltip to the full path,
        // so a shortened label still shows the whole path on hover.
        _searchPathLabel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateTooltipText(_currentSearchPath);
            }
        });
        _searchPathLabel.setFont(smallFont);
        _searchPathLabel.setForeground(resultColor);
        this.add(_searchPathLabel, "5, 1, 5, 1");
        _searchResultInformation = new JLabel();
        _searchResultInformation.setFont(smallFont);
        _searchResultInformation.setForeground(resultColor);
        // The result line spans the prefix and path columns on the second row.
        this.add(_searchResultInformation, "3, 3, 5, 3");
    }

    /**
     * Created on first use, then the same 24 px indicator is returned on every later call.
     */
    JLabel getProgressLabelIcon() {
        if (_progressLabelIcon == null) {
            _progressLabelIcon = new LoadingIndicator(24);
        }

        return _progressLabelIcon;
    }

    private void setCurrentSearchPath(String path) {
        _currentSearchPath = path;
        // The label shows a width-fitted form with an empty key, so only the prefix, icon, insets
        // and margin reduce the space.
        path = stripToPanelWidth("", path, _searchPathLabel);
        _searchPathLabel.setText(path);
    }

    private void updateResultInformation() {
        // Fills the localized message with the found count and the searched count, in that order.
        _searchResultInformation.setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.search.SearchPanel.SearchProgress_Results", String.valueOf(_resultCount.get()), String.valueOf(_searchElementsCount.get())));
    }
    
    void updateTooltipText(String path) {
        _searchPathLabel.setToolTipText(path);
        // A tooltip already on screen does not update by itself; revalidating it and replaying the
        // last mouse move makes it show the new path.
        if (_toolTip != null && _toolTip.isShowing()) {
            _toolTip.revalidate();
            _searchPathLabel.dispatchEvent(_mouseEvent);
        }
    }

    public void onSearchStarted() {
        // Counters are reset before anything else so the first progress or result event counts
        // from zero.
        _resultCount.set(0);
        _searchElementsCount.set(0);
        // Set here, not in the queued UI reset, so a search that finishes before the reset has run
        // on the event thread is not marked running again.
        _searchRunning.set(true);
        if (_displayResultDelayThread != null && _displayResultDelayThread.isAlive()) {
            _delayThreadRunning = false;
        }
        final SwingWorker<SearchProgressPanel> runner = new SwingWorker<SearchProgressPanel>() {

            @Override
            public SearchProgressPanel construct() throws Exception {
                // invokeAndWait makes construct block until the labels are reset on the event
                // thread, so finished only starts the delay thread after the reset.
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentSearchPath("");
                        updateResultInformation();
                        getProgressLabelIcon().setVisible(true);
                        _searchPathLabel.setVisible(true);
                        _searchingLabel.setVisible(true);
                        setResultCounterVisible(true);
                        setVisible(true);
                    }
                });
                return SearchProgressPanel.this;
            }

            @Override
            public void finished(SearchProgressPanel value) {
                // After the reset, the delay thread hides the labels only if the search has
                // already ended by the time it wakes.
                delayedResultDisplay(1500);
            }
        };
        runner.start();
    }

    @Override
    public void onSearchFinished() {
        // Cleared first so the delay thread started below sees the search as ended and hides the
        // labels.
        _searchRunning.set(false);
        EventDispatchThreadHelper.invokeLater(new Runnable() {

            @Override
            public void run() {
                getProgressLabelIcon().setVisible(false);
                delayedResultDisplay(1500);
            }
        });
    }

    @Override
    public void onResult(IDProvider element) {
        // The path shows the found element's parents; the counter rises by one per result.
        StringBuilder path = getRootPath(element);
        setCurrentSearchPath(path.toString());
        _resultCount.incrementAndGet();
        updateResultInformation();
    }

    @Override
    public void onProgress(SearchStoreElementsOperation.Progress progress) {
        final IDProvider element = progress.getCurrentSearchedElement();
        // Progress may carry no current element; then only the searched count changes and the path
        // label keeps its text.
        if (element != null) {
            StringBuilder path = getRootPath(element);
            setCurrentSearchPath(path.toString());
        }
        _searchElementsCount.set(progress.getSearchedElementCount().intValue());
        updateResultInformation();
    }

    public AtomicBoolean getSearchRunning() {
        synchronized (_searchRunning) {
            return _searchRunning;
        }
    }

    /**
     * Waits ms, then at least one more second, and longer while _delayThreadRunning stays true;
     * e.g. 1500 ms gives at least 2.5 s. If the search is then not running, it hides the path,
     * prefix and icon on the event thread; the result counts stay visible.
     */
    private void delayedResultDisplay(final int ms) {
        _displayResultDelayThread = new Thread(
            new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(ms);
                        do {
                            Thread.sleep(1000);
                        } while (_delayThreadRunning);
                        _displayResultDelayThread = null;
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                    } finally {
                        if (!_searchRunning.get()) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    _searchPathLabel.setVisible(false);
                                    _searchingLabel.setVisible(false);
                                    getProgressLabelIcon().setVisible(false);
                                }
                            });
                        }
                    }
                }
            }, getClass().getName()
        );
        _displayResultDelayThread.start();
    }

    /**
     * @return <code>true</code> if search is running, otherwise <code>false</code>
     */
    public boolean isSearchRunning() {
        return _searchRunning.get();
    }

    /**
     * Measures key and value with this panel's font; if the value needs at least the free width,
     * it counts how many leading characters fill that width, keeps that many trailing characters,
     * and prefixes a quote and an ellipsis. E.g. parent 400 px wide, no insets, icon 24 px, prefix
     * 60 px, empty key: maxWidth = 400 - 0 - 24 - 60 - 25 = 291 px.
     */
    private String stripToPanelWidth(final String key, String value, final JComponent panel) {
        final FontMetrics fm = panel.getFontMetrics(this.getFont());
        final Rectangle2D rect = fm.getStringBounds(key, getGraphics());
        final int strBounds = (int) rect.getWidth();
        final Rectangle2D rectvalue = fm.getStringBounds(value, getGraphics());
        final int valueBounds = (int) rectvalue.getWidth();
        final int width = getParent().getWidth();
        final int maxWidth = width - strBounds - getProgressLabelIcon().getWidth() - _searchingLabel.getWidth() - getParent().getInsets().right - getParent().getInsets().left
            - 25;
        // Does the value need at least the available panel width?
        if (valueBounds >= maxWidth) {
            StringBuilder fitted = new StringBuilder("");
            int charIndex = 0;
            // Appends characters until their width reaches maxWidth; the resulting count becomes
            // the number of trailing characters kept.
            while (fm.stringWidth(fitted.toString()) < maxWidth) {
                fitted.append(value.toCharArray()[charIndex]);
                charIndex++;
            }
            int start = value.length() - (fitted.length());
            value = "\"..." + value.substring(start, value.length());
        }
        return value;
    }

    /**
     * Covers the path, prefix and result line only; the loading icon is shown and hidden
     * separately.
     */
    public void setResultCounterVisible(boolean visible) {
        _searchPathLabel.setVisible(visible);
        _searchingLabel.setVisible(visible);
        _searchResultInformation.setVisible(visible);
    }

    /**
     * Collects ancestors from the direct parent up to the root, in that order; an element without
     * a parent gives an empty list.
     */
    private static List<StoreElement> getAllParents(StoreElement element) {
        StoreElement parent = element.getParent();
        if (parent != null) {
            // cache each parent in a list
            List<StoreElement> parentList = Collections.synchronizedList(new LinkedList<StoreElement>());
            do {
                parentList.add(parent);
                parent = parent.getParent();
            } while (parent != null);
            return parentList;
        }
        return Collections.emptyList();
    }

    /**
     * Builds "project/parent/.../parent" from the store's project name and the element's
     * ancestors, root first; the element's own name is not included. A store root whose display
     * name is "root" is replaced by the store type name. For example, parents [B, A, root] give
     * "Project/StoreType/A/B". Each ancestor is cast to IDProvider.
     */
    private StringBuilder getRootPath(IDProvider element) {
        StringBuilder fullElementPath = new StringBuilder();
        fullElementPath.append(element.getStore().getProject().getName());
        // Walk the parents starting at the root
        final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
        final List<StoreElement> allParents = getAllParents(element);
        // getAllParents lists nearest parent first, so iterating backwards from the end walks from
        // the root down.
        ListIterator<StoreElement> iter = allParents.listIterator(allParents.size());
        while (iter.hasPrevious()) {
            final IDProvider idProvider = (IDProvider) iter.previous();
            String displayName = uiAgent.getDisplayName(idProvider);
            // Is element the root of his store?
            if ("root".equals(displayName)) {
                // Get the display name of this store
                displayName = idProvider.getStore().getType().getName();
            }
            // Append the path with the (store) element
            fullElementPath.append('/');
            fullElementPath.append(displayName);
        }
        return fullElementPath;
    }
}
