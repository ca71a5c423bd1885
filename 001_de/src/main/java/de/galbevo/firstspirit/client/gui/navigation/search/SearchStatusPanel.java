/*
 * Shows live search progress in a small hidden-by-default panel: a title, the path of the element
 * being searched and a localized result count. As a progress listener it resets the count and
 * shows the panel on start, updates path and count on each result or progress report, and switches
 * the title on finish. Start and finish each launch a background thread through
 * delayedResultDisplay that waits and then hides the path label if no search is running. The path
 * label's tooltip follows the current path, and a visible tooltip is refreshed by replaying the
 * last mouse move.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.search.NSearchStoreElementsOperation;
import de.galbevo.firstspirit.client.search.SearchProgress;
import de.galbevo.firstspirit.common.gui.FsColors;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * This class provides the search status.
 *
 */
class SearchStatusPanel extends JPanel implements NSearchStoreElementsOperation.SearchProgressListener {

	/** for testing */
	public static final String TEST_NAME = SearchStatusPanel.class.getName();

	/**
	 * Class passed to Logging when a delay thread is interrupted.
	 */
	private static final Class<?> LOGGER = SearchStatusPanel.class;

	/**
	 * Read in each delay thread's finally block to decide whether the path label may be hidden.
	 */
	private final AtomicBoolean _searchRunning;
	private JLabel _searchPathLabel;
	private JLabel _searchResultInformation;
	private final SpecialistsBroker _broker;

	/**
	 * Latest delay thread; while _delayThreadRunning is true it keeps sleeping in one-second
	 * steps, and onSearchStarted clears the flag to end a still-alive thread.
	 */
	private transient Thread _displayResultDelayThread;
	private boolean _delayThreadRunning;
	/**
	 * Last MOUSE_MOVED event over the path label, replayed in updateTooltipText.
	 */
	private MouseEvent _mouseEvent;
	private JToolTip _toolTip;
	private String _currentSearchPath;
	private JLabel _searchingLabel;
	/**
	 * Results reported since the last start; getResultCount exposes the counter itself, so other
	 * code can read and change it.
	 */
	private final AtomicInteger _resultCount = new AtomicInteger(0);

	/**
	 *
	 * @param broker broker
	 */
	SearchStatusPanel(SpecialistsBroker broker) {
		super();

		_searchRunning = new AtomicBoolean(false);
		_broker = broker;
		initGui();
	}

	/**
	 * Initialize the UI.
	 *
	 */
	private void initGui() {
		GuiUtil.setGuiTestName(this, TEST_NAME);

		final Color resultColor = new Color(128, 128, 128);
		final Font smallFont = new Font(getFont().getFontName(), Font.PLAIN, 10);

		double border = 0;
		double rowsGap = 0;
		double colsGap = 1;
		// Columns are a zero edge, two preferred columns split by 1-pixel gaps, a fill column and
		// a zero edge; rows 1 and 3 are preferred. "1, 1, 1, 1" holds the title, "3, 1, 3, 1" the
		// path, and "1, 3, 3, 3" spans the result line across columns 1 to 3.
		double[][] size = {
				{ 00d, TableLayout.PREFERRED, 01d, TableLayout.PREFERRED, 01d, TableLayout.FILL, 00d },
				{ 00d, TableLayout.PREFERRED, 00d, TableLayout.PREFERRED, 00d } };

		LayoutManager layout = new TableLayout(size);
		// The panel stays hidden until onSearchStarted shows it.
		setVisible(false);
		setLayout(layout);
		setName("searchProgressPanel");

		final String searchingTitlePrefix = _broker.requireSpecialist(LocalizationAgent.TYPE).
				getMessage("fs-resource.fs.client.dialog.search.SearchPanel.SearchProgress_Searching");
		_searchingLabel = new JLabel(searchingTitlePrefix);
		_searchingLabel.setFont(smallFont);
		_searchingLabel.setBorder(null);
		_searchingLabel.setForeground(FsColors.Font.LIGHTGREY);
		add(_searchingLabel, "1, 1, 1, 1");

		this._searchPathLabel = new JLabel() {
			@Override
			public JToolTip createToolTip() {
				// Keeps the tooltip so updateTooltipText can tell whether it is showing and
				// revalidate it.
				_toolTip = super.createToolTip();
				return _toolTip;
			}

			@Override
			@findbugs.SuppressWarnings("DE_MIGHT_IGNORE")
			protected void processMouseMotionEvent(MouseEvent e) {
				// Exceptions from default motion handling are swallowed; moves are recorded either
				// way.
				if (e != null) {
					try  {
						super.processMouseMotionEvent(e);
					} catch (Exception ex ) {
						// ignore
					}
					if (e.getID() == MouseEvent.MOUSE_MOVED) {
						_mouseEvent = e;
					}
				}
			}
		};
		// Any property change on the label, including text set by setCurrentSearchPath, sets the
		// tooltip to the current path.
		_searchPathLabel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateTooltipText(_currentSearchPath);
			}
		});
		_searchPathLabel.setFont(smallFont);
		_searchPathLabel.setBorder(null);
		_searchPathLabel.setForeground(resultColor);
		add(_searchPathLabel, "3, 1, 3, 1");

		this._searchResultInformation = new JLabel();
		_searchResultInformation.setBorder(null);
		_searchResultInformation.setFont(smallFont);
		_searchResultInformation.setForeground(resultColor);
		add(_searchResultInformation, "1, 3, 3, 3");
	}

	private void setCurrentSearchPath(String searchPath) {
		_currentSearchPath = searchPath;
		_searchPathLabel.setText(searchPath);
	}

	/**
	 * @return search-path label
	 */
	JLabel getSearchPathLabel() {
		return _searchPathLabel;
	}

	/**
	 * @return searched results so far
	 */
	AtomicInteger getResultCount() {
		return _resultCount;
	}

	/**
	 * Updates the result-information label.
	 */
	private void updateResultInformation() {
		_searchResultInformation.setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.search.SearchProgress_Results", String.valueOf(_resultCount.get())));
	}

	/**
	 * @param tooltipText tooltip text
	 */
	void updateTooltipText(String tooltipText) {
		_searchPathLabel.setToolTipText(tooltipText);
		// Replaying the last mouse move makes the visible tooltip pick up the new text without the
		// user moving the pointer.
		if (_toolTip != null && _toolTip.isShowing()) {
			_toolTip.revalidate();
			_searchPathLabel.dispatchEvent(_mouseEvent);
		}
	}

	@Override
	public void onSearchStarted(final String ignored) {
		// Flag and counter are reset at once on the calling thread; label updates are queued for
		// the event queue.
		_searchRunning.set(true);
		_resultCount.set(0);
		if (_displayResultDelayThread != null && _displayResultDelayThread.isAlive()) {
			_delayThreadRunning = false;
		}
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setCurrentSearchPath("");
				updateResultInformation();
				_searchRunning.set(true);
				final String searchingTitlePrefix = _broker.requireSpecialist(LocalizationAgent.TYPE).
						getMessage("fs-resource.fs.client.dialog.search.SearchPanel.SearchProgress_Searching");
				_searchingLabel.setText(searchingTitlePrefix);
				_searchPathLabel.setVisible(true);
				_searchingLabel.setVisible(true);
				setResultCounterVisible(true);
				setVisible(true);

				// After 1.5 s the delay thread hides the path label only if the search has already
				// ended.
				GuiUtil.execute(new Runnable() {
					@Override
					public void run() {
						delayedResultDisplay(1500);
					}
				});
			}
		});
	}

	@Override
	public void onSearchFinished() {
		_searchRunning.set(false);
		final String searchingTitlePrefix = _broker.requireSpecialist(LocalizationAgent.TYPE).
				getMessage("fs-resource.fs.client.dialog.search.SearchPanel.SearchProgress_SearchFinished");
		// The finished title gets a trailing space.
		_searchingLabel.setText(searchingTitlePrefix + ' ');
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				delayedResultDisplay(1500);
			}
		});
	}

	@Override
	public void onSearchError(String errorMessage) {
		// TODO should be implemented
	}

	public void resetResultCount() {
		_resultCount.set(0);
	}

	@Override
	public void onResult(ResultEntryWrapper resultEntry) {
		// The path is the lower-cased store type, "/.../", the parentId data and the id, e.g.
		// PAGESTORE with parent 12 and id 34 gives "pagestore/.../12/34".
		setCurrentSearchPath(resultEntry.getStoreType().name().toLowerCase(Locale.ENGLISH) + "/.../" + resultEntry.getData("parentId") + '/' + resultEntry.getId());
		_resultCount.incrementAndGet();
		updateResultInformation();
	}

	@Override
	public void onProgress(SearchProgress searchProgress) {
		final ResultEntry element = searchProgress.getCurrentSearchedElement();
		if (element != null) {
			setCurrentSearchPath(element.getStoreType().name().toLowerCase(Locale.ENGLISH) + "/.../" + element.getData("parentId") + '/' + element.getId());
		}
		// The count text is refreshed even when no current element is reported.
		updateResultInformation();
	}

	/**
	 * Hides the search-path label after a delay if no search is running anymore.
	 *
	 * @param ms initial delay in milliseconds
	 */
	private void delayedResultDisplay(final int ms) {
		// Waits ms, then at least one more second, repeating while _delayThreadRunning is true, so
		// 1500 means at least 2.5 s.
		_displayResultDelayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(ms);
					do  {
						Thread.sleep(1000);
					} while (_delayThreadRunning);
					// The field is cleared only on normal completion, not after an interrupt.
					_displayResultDelayThread = null;
				} catch (InterruptedException e) {
					Logging.logDebug("Upps", e, LOGGER);
				} finally {
					// The finally block runs even after an interrupt, so the hide check always
					// happens; a search started in the meantime keeps the path label visible.
					if (!_searchRunning.get()) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								_searchPathLabel.setVisible(false);
							}
						});
					}
				}
			}
		}, getClass().getName());
		_displayResultDelayThread.start();
	}

	/**
	 *
	 * @param visible visible
	 */
	public void setResultCounterVisible(boolean visible) {
		// Toggles the three labels only; the panel's own visibility is unchanged.
		_searchPathLabel.setVisible(visible);
		_searchingLabel.setVisible(visible);
		_searchResultInformation.setVisible(visible);
	}
}
