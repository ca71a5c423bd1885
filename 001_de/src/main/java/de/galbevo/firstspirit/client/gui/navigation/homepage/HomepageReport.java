/*
 * Shows one homepage report as a card: a dark top bar, a title with the model's icon, and an entry
 * list with a "more" indicator and a "show all" link, under a glass pane that can show a loading
 * indicator. refresh starts the model's provider on a single-thread executor. Then, on the event
 * thread, it builds a renderer and a LoadingReportListModel and installs both only after the first
 * 20 entries load. Dragging the selected entry builds a transferable from the suppliers registered
 * by the model's transfer handler, and a single left click hands the entry to the model's click
 * procedure.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.HomepageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;

import org.jdesktop.jxlayer.JXLayer;

/**
 * The class HomepageReport.
 * 
 * @param <T> the generic type
 */
public class HomepageReport<T> extends JPanel implements DragGestureListener, HomepageReportTransferHandler.SupplierHost<T>, DragSourceListener, ComponentListener {

	/** The _supplier. */
	private final OrderDecoratingMap<TransferType<?>, HomepageReportTransferHandler.SupplierHost.Supplier<T, ?>> _supplier;
	
	/** The _context. */
	private final BaseContext _context;
	
	/** The _model. */
	private final HomepageReportModel<T> _model;
	
	/** The _container. */
	private final JXLayer<JPanel> _container;
	
	/** The _list. */
	private final HomepageReportList<T> _list;
	
	/** The _executor. */
	private final ExecutorService _executor;
	
	/** The _has more. */
	private final JLabel _hasMore;
	
	/** The _list panel. */
	private final JPanel _listPanel;

	/** The _list model. */
	private HomepageReportListModel<T> _listModel;
	
	/** The _list renderer. */
	private HomepageReportRenderer<T> _listRenderer;
	
	/** The _refreshed once. */
	private boolean _refreshedOnce;

	/**
	 * Instantiates a new homepage report.
	 *
	 * @param context the context
	 * @param model the model
	 * @param enabledByDefault the enabled by default
	 */
	@SuppressWarnings("unchecked")
	public HomepageReport(final BaseContext context, final HomepageReportModel<T> model, final boolean enabledByDefault) {
		GuiUtil.setGuiTestName(this, model.getIdentifier());
		_supplier = new OrderDecoratingMap<TransferType<?>, HomepageReportTransferHandler.SupplierHost.Supplier<T, ?>>();
		_context = context;
		_model = model;
		// One thread runs provider start-up, and the same executor is handed to the list model, so
		// tasks submitted to it run one at a time.
		_executor = PausableExecutorService.Executors.newSingleThreadExecutor();
		setEnabled(enabledByDefault);
		addComponentListener(this);

		// row starts at -1 and every insertRow uses ++row, so the top bar, title and list land in
		// rows 0, 1 and 2.
		int row = -1;
		final TableLayout layout = new TableLayout();
		layout.setColumn(new double[] {TableLayout.FILL});
		setLayout(layout);
		setOpaque(false);

		// top shade
		final JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 11, 3));
		top.setOpaque(true);
		top.setBackground(new Color(0x6f7073));

		layout.insertRow(++row, 12);
		add(top, new TableLayoutConstraints(0, row));

		// title bar
		final JLabel title = new JLabel(_model.getTitle());
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 17));
		title.setIconTextGap(14);
		title.setIcon(_model.getIcon());
		title.setOpaque(false);
		title.setForeground(Color.WHITE);
		
		layout.insertRow(++row, 50);
		add(title, new TableLayoutConstraints(0, row));
		
		// list
		final LocalizationAgent localizationAgent = context.requireSpecialist(LocalizationAgent.TYPE);
		
		_list = new HomepageReportList<T>();
		_list.setEmptyMessage(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.homepage.EmptyMessage"));

		// Without a transfer handler no drag recognizer is installed, so entries of that report
		// cannot be dragged.
		final HomepageReportTransferHandler<T> transferHandler = model.createTransferHandler();

		if (transferHandler != null) {
			final DragSource source = new DragSource();
			// Drag gestures on the list are reported to dragGestureRecognized below;
			// registerSuppliers then fills _supplier through registerSupplier.
			source.createDefaultDragGestureRecognizer(_list, DnDConstants.ACTION_COPY, this);
			transferHandler.registerSuppliers(this);
		}

		final HomepageReportModel.ClickProcedure<T> clickProcedure = model.createClickProcedure();
		if (clickProcedure != null) {
			_list.addMouseListener(new ClickListener(clickProcedure));
		}

		// "Show-all" button
		final UnderlinedLabel showAllButton = new UnderlinedLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.homepage.ShowAllButton"));

		showAllButton.setForeground(new Color(0xcacacc));
		showAllButton.setForegroundHover(new Color(0xf3f3f3));
		showAllButton.setBorder(null);
		showAllButton.setOpaque(false);
		showAllButton.setFocusable(false);

		showAllButton.addClickListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Opening the full view also deactivates the homepage through the HomepageAgent.
				model.open();
				final HomepageAgent homepageAgent = context.requireSpecialist(HomepageAgent.TYPE);
				homepageAgent.setActive(false);
			}
		});

		final JPanel showAll = new JPanel(new FlowLayout());
		showAll.setOpaque(true);
		showAll.setBackground(new Color(0x7a7b7f));
		showAll.add(showAllButton);
		// Width 1 leaves the width to the layout; the fixed 30-pixel height is what updateHasMore
		// subtracts from the list panel height.
		showAll.setPreferredSize(new Dimension(1, 30));

		_hasMore = new JLabel("...");
		// Hidden until updateHasMore finds more entries than fit in the visible list area.
		_hasMore.setVisible(false);
		_hasMore.setHorizontalAlignment(JLabel.CENTER);
		_hasMore.setOpaque(true);
		_hasMore.setBackground(new Color(0x7a7b7f));
		_hasMore.setForeground(new Color(0xffffff));
		_hasMore.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(12632256)));

		final JPanel listPanelFooter = new JPanel(new BorderLayout());
		listPanelFooter.add(_hasMore, BorderLayout.NORTH);
		listPanelFooter.add(showAll, BorderLayout.SOUTH);

		final TableLayout listPanelLayout = new TableLayout();
		listPanelLayout.setColumn(new double[] {TableLayout.FILL});
		listPanelLayout.setRow(new double[] {TableLayout.FILL, TableLayout.PREFERRED});

		_listPanel = new JPanel(listPanelLayout);
		_listPanel.add(_list, new TableLayoutConstraints(0, 0));
		_listPanel.add(listPanelFooter, new TableLayoutConstraints(0, 1));

		_container = new JXLayer<JPanel>();
		_container.setView(_listPanel);
		// A BorderLayout lets setLoading place the loading indicator in the centre of the glass
		// pane over the list.
		_container.getGlassPane().setLayout(new BorderLayout());
		layout.insertRow(++row, TableLayout.FILL);
		
		final JPanel listWrapper = new JPanel(new BorderLayout());
		listWrapper.setOpaque(false);
		listWrapper.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 17, 20, 17),
				BorderFactory.createLineBorder(new Color(12632256), 1)));
		listWrapper.add(_container, BorderLayout.CENTER);
		add(listWrapper, new TableLayoutConstraints(0, row));
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return _model.getTitle();
	}

	/**
	 * Gets the identifier.
	 *
	 * @return the identifier
	 */
	public String getIdentifier() {
		return _model.getIdentifier();
	}

	/**
	 * Checks if is initialized.
	 *
	 * @return true, if is initialized
	 */
	public boolean isInitialized() {
		return _refreshedOnce;
	}

	/**
	 * Refresh.
	 */
	public void refresh() {
		// The flag is set before loading starts, so isInitialized reports true while the first
		// load is still running.
		_refreshedOnce = true;
		setLoading(true);
		_executor.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor thread, keeping provider creation and start-up off the
				// event thread.
				final HomepageReportProvider<T> provider = _model.createProvider();
				provider.start(_context);
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Back on the event thread; the list keeps its old model and renderer
						// until the first batch has loaded.
						_listRenderer = _model.createRenderer(_list);
						_listRenderer.start();
						_listModel = new LoadingReportListModel(_executor, provider);
						// The completion callback is wrapped in another invokeLater, so the list
						// is updated on the event thread whichever thread finishes the load.
						_listModel.loadMore(20, new Runnable() {
							@Override
							public void run() {
								EventDispatchThreadHelper.invokeLater(new Runnable() {
									@Override
									public void run() {
										_list.setModel(_listModel);
										_list.setCellRenderer(_listRenderer);
										updateHasMore();
									}
								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Close.
	 */
	public void close() {
		// Both stay null until a refresh reaches the event thread, so calling close before that
		// does nothing.
		if (_listRenderer != null) {
			_listRenderer.close();
		}
		if (_listModel != null) {
			_listModel.close();
		}
	}

	@Override
	public void dragGestureRecognized(final DragGestureEvent dge) {
		// Only the single selected value is dragged; with nothing selected, no drag starts.
		final T selectedValue = (T) _list.getSelectedValue();
		if (selectedValue != null) {
			final HomepageTransferable<T> transferable = new HomepageTransferable<T>(_supplier, selectedValue);
			if (DragSource.isDragImageSupported()) {
				final int index = _list.getSelectedIndex();
				// The drag image comes from rendering the entry with the current renderer,
				// unselected, and stretched to the list width.
				final Component component = _listRenderer.getListCellRendererComponent(_list, selectedValue, index, false, false);
				if (component instanceof JComponent) {
					component.setPreferredSize(new Dimension(_list.getWidth(), component.getPreferredSize().height));
					final BufferedImage dragImage = ImageUtil.createComponentImage((JComponent)component);
					// The image origin is offset by 20 pixels in both directions from the cursor
					// hotspot.
					final Point imageOffset = new Point(20, 20);
					dge.startDrag(null, dragImage, imageOffset, transferable, this);
				} else {
					// On Mac, a transparent 1x1 image is used, so no drag image is visible; other
					// platforms start the drag without an image.
					if (OsUtil.isAnyMac()) {
						// On Mac, use a 1x1 transparent image as draggable image.
						dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable, this);
					} else {
						dge.startDrag(null, transferable, this);
					}
				}
			} else {
				if (OsUtil.isAnyMac()) {
					// On Mac, use a 1x1 transparent image as draggable image.
					dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable, this);
				} else {
					dge.startDrag(null, transferable, this);
				}
			}
			// The transferable is published globally while the drag runs; dragDropEnd sets it back
			// to null.
			TransferContext.getInstance().setCurrentTransferable(transferable);
		}
	}

	@Override
	public void dragEnter(final DragSourceDragEvent dsde) {
	}

	@Override
	public void dragOver(final DragSourceDragEvent dsde) {
	}

	@Override
	public void dropActionChanged(final DragSourceDragEvent dsde) {
	}

	@Override
	public void dragExit(final DragSourceEvent dse) {
	}

	@Override
	public void dragDropEnd(final DragSourceDropEvent dsde) {
		TransferContext.getInstance().setCurrentTransferable(null);
	}

	@Override
	public <A> void registerSupplier(final TransferType<A> type, final Supplier<T, A> supplier) {
		_supplier.put(type, supplier);
	}

	/**
	 * Update has more.
	 */
	private void updateHasMore() {
		// Example: a row height of 41 and a list panel height of 276 give (276 - 30) / 41 = 6
		// visible rows, so the indicator shows at 7 or more entries.
		int height = _list.getFixedCellHeight();
		// Without a fixed height, the first cell's bounds give the row height; an empty list or a
		// zero height falls back to 41, which also keeps the divisor above zero.
		if (height <= 0 && _list.getModel().getSize() > 0) {
			height = _list.getCellBounds(0, 0).height;
		}
		if (height <= 0) {
			height = 41;
		}
		_hasMore.setVisible(_list.getModel().getSize() > (_listPanel.getHeight() - 30) / height);
	}

	@Override
	public void componentResized(final ComponentEvent e) {
		// A resize changes how many rows fit, so the indicator is recomputed.
		updateHasMore();
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}

	/**
	 * Sets the loading.
	 *
	 * @param loading the new loading
	 */
	private void setLoading(final boolean loading) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Clearing the glass pane first means repeated calls with true do not stack
				// indicators, and a call with false leaves the pane empty.
				_container.getGlassPane().removeAll();
				if (loading) {
					_container.getGlassPane().add(new LoadingIndicator(32, true), BorderLayout.CENTER);
				}
				_container.repaint();
			}
		});
	}
	
	/**
	 * The class LoadingReportListModel.
	 */
	private class LoadingReportListModel extends HomepageReportListModel<T> implements HomepageReportListModel.ModelListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new loading report list model.
		 *
		 * @param executor the executor
		 * @param provider the provider
		 */
		LoadingReportListModel(final ExecutorService executor, final HomepageReportProvider<T> provider) {
			super(executor, provider);
			addListener(this);
		}

		@Override
		public void onLoading(final boolean loading) {
			// Only the end of loading is forwarded; refresh itself turns the indicator on.
			if (!loading) {
				HomepageReport.this.setLoading(false);
			}
		}
	}

	/**
	 * The class ClickListener.
	 */
	private class ClickListener extends MouseAdapter {
		
		/** The _procedure. */
		private final HomepageReportModel.ClickProcedure<T> _procedure;

		/**
		 * Instantiates a new click listener.
		 *
		 * @param procedure the procedure
		 */
		ClickListener(final HomepageReportModel.ClickProcedure<T> procedure) {
			_procedure = procedure;
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			// Only single left clicks count; the first click of a double click has a count of 1
			// and still triggers the procedure.
			if (e.getClickCount() > 1 || e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			final ListModel<T> model = _list.getModel();
			// Clicks are handled only after refresh has installed a HomepageReportListModel.
			if (model instanceof HomepageReportListModel) {
				final int index = _list.locationToIndex(e.getPoint());
				// locationToIndex gives -1 for an empty list; a click below the last row maps to
				// the nearest row.
				if (index > -1) {
					final T value = ((HomepageReportListModel<T>)model).getElementAt(index);
					if (value != null) {
						_procedure.onClick(value, e);
					}
				}
			}
		}
	}

}
