/*
 * Builds the homepage panel: a top icon, a welcome line with settings and close buttons, the
 * project logo and a grid of report components. Reports are registered with addReport and shown
 * only after init, which applies the user's saved order and enabled flags, adds the enabled
 * reports to the grid and schedules a layout sized to the enclosing JViewport. A settings popup
 * lets the user toggle reports and reorder them by drag and drop. Each change is written back as
 * an "identifier,enabled;…" string through an action event and the grid is rebuilt. Hierarchy
 * changes look up the nearest viewport again and listen to its size so the grid follows the
 * visible area.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.HomepageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;

/**
 * Homepage's content.
 */
public class HomepageContent extends JPanel implements ComponentListener, HierarchyListener {

	/**
	 * Used both as the report panel's minimum size and as the cell size of its
	 * FloatingTableLayout.
	 */
	static final int COLUMN_WIDTH = 277;
	static final int MIN_HEIGHT = 278;
	/**
	 * Empty border on all four sides; paintComponent and layoutReports subtract it through
	 * getInsets.
	 */
	static final int INSET = 30;

	private static final String GUI_TEST_IDENTIFIER = HomepageContent.class.getSimpleName();

	private final SpecialistsBroker _broker;
	/**
	 * Holds every registered report, enabled or not, in display order; this order is also the
	 * order that saveUserSettings writes.
	 */
	private final List<HomepageReport<?>> _reportList;
	/**
	 * Holds only the enabled reports; sortReports refills it from _reportList.
	 */
	private final JPanel _reportPanel;
	/**
	 * Nearest JViewport ancestor, or null while the panel is not inside one; layoutReports does
	 * nothing while this is null.
	 */
	private JViewport _viewport;

	/**
	 * Builds four rows of the single-column layout, in order: top icon, title bar, logo and report
	 * panel. rowIndex starts at -1 and is incremented before each insertRow, so the rows get
	 * indexes 0 to 3.
	 */
	public HomepageContent(final SpecialistsBroker broker) {
		super();

		JPanel panel;
		JPanel subPanel;
		JLabel label;
		JButton button;
		StoreAgent storeAgent;
		HomepageLogo logo;
		Project project;
		TableLayout layout;
		TableLayout titleLayout;
		int rowIndex = -1;

		_broker = broker;
		_reportList = new ArrayList<HomepageReport<?>>();

		GuiUtil.setGuiTestName(this, GUI_TEST_IDENTIFIER);

		layout = new TableLayout();
		layout.setHGap(0);
		layout.setVGap(0);
		layout.setColumn(new double[]{TableLayout.FILL});
		setLayout(layout);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(INSET, INSET, INSET, INSET));

		// The listener finds the viewport once the panel is placed in a scroll pane.
		addHierarchyListener(this);

		panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 18));
		panel.setOpaque(false);

		label = new JLabel(IconLibrary.homepageIconTop);
		panel.add(label);

		rowIndex++;
		layout.insertRow(rowIndex, TableLayout.PREFERRED);
		add(panel, new TableLayoutConstraints(0, rowIndex));

		panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 18, 5, 18));
		panel.setOpaque(false);

		titleLayout = new TableLayout();
		titleLayout.setHGap(0);
		titleLayout.setVGap(0);
		titleLayout.setRow(new double[]{TableLayout.PREFERRED});
		panel.setLayout(titleLayout);

		int columnIndex = -1;

		label = new JLabel();

		LocalizationAgent localizationAgent = broker.requireSpecialist(
				LocalizationAgent.TYPE);

		UserAgent userAgent = broker.requireSpecialist(UserAgent.TYPE);
		User user = userAgent.getUser();
		String userName = user.getRealname();
		// An empty or null real name falls back to the login name.
		if(userName == null || userName.length() == 0) {
			userName = user.getLoginName();
		}
		label.setText(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.homepage.WelcomeMessage", userName));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setForeground(Color.WHITE);
		label.setOpaque(false);

		columnIndex++;
		titleLayout.insertColumn(columnIndex, TableLayout.FILL);
		panel.add(label, new TableLayoutConstraints(columnIndex, 0));

		subPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		subPanel.setOpaque(false);

		// Declared final because its listener reads the button's own width and height to place the
		// popup.
		final JButton settings = new OpacityBasedButton(IconLibrary.homepageSettings);
		settings.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		settings.setOpaque(false);
		settings.setRolloverEnabled(true);
		settings.setFocusable(false);
		settings.setBorderPainted(false);
		settings.setContentAreaFilled(false);
		settings.setPreferredSize(new Dimension(20, 12));
		settings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final JPopupMenu popup;
				final HomepageSettings panel;

				panel = new HomepageSettings();

				// Aligns the popup's right edge with the button's right edge: with a 200 px wide
				// settings panel and a 20 px button, x = -200 + 20 = -180.
				int x = -panel.getPreferredSize().width + settings.getWidth();
				int y = settings.getHeight();

				popup = new JPopupMenu();
				popup.add(panel);
				popup.show(settings, x, y);
				popup.repaint();
			}
		});

		subPanel.add(settings);

		// The close button only deactivates the homepage through HomepageAgent; it removes no
		// components itself.
		button = new OpacityBasedButton(IconLibrary.homepageClose);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setOpaque(false);
		button.setRolloverEnabled(true);
		button.setFocusable(false);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setPreferredSize(new Dimension(13, 12));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final HomepageAgent homepageAgent;

				homepageAgent = broker.requireSpecialist(HomepageAgent.TYPE);
				homepageAgent.setActive(false);
			}
		});
		subPanel.add(button);

		columnIndex++;
		titleLayout.insertColumn(columnIndex, TableLayout.PREFERRED);
		panel.add(subPanel, new TableLayoutConstraints(columnIndex, 0));

		rowIndex++;
		layout.insertRow(rowIndex, TableLayout.PREFERRED);

		add(panel, new TableLayoutConstraints(0, rowIndex));

		storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		project = storeAgent.getStore(Store.Type.PAGESTORE).getUserService().getProject();

		logo = new HomepageLogo(project);
		logo.setBorder(BorderFactory.createEmptyBorder(0, 18, 18, 18));

		rowIndex++;
		layout.insertRow(rowIndex, TableLayout.PREFERRED);
		add(logo, new TableLayoutConstraints(0, rowIndex));

		_reportPanel = new JPanel();
		_reportPanel.setMinimumSize(new Dimension(COLUMN_WIDTH, MIN_HEIGHT));

		final FloatingTableLayout floatingTableLayout = new FloatingTableLayout();
		floatingTableLayout.setCellSize(new Dimension(COLUMN_WIDTH, MIN_HEIGHT));
		_reportPanel.setLayout(floatingTableLayout);
		_reportPanel.setOpaque(false);

		rowIndex++;
		// FILL gives the report panel all height left over by the three PREFERRED rows above it.
		layout.insertRow(rowIndex, TableLayout.FILL);
		add(_reportPanel, new TableLayoutConstraints(0, rowIndex));
	}

	/**
	 * Adds a new report component to be displayed on the homepage.
	 *
	 * @param component The report component.
	 */
	public void addReport(final HomepageReport<?> component) {
		// Only appends; nothing is displayed until init or a later sortReports adds enabled
		// reports to the report panel.
		_reportList.add(component);
	}

	/**
	 * Initialises the homepage.
	 */
	public void init() {
		// Order matters: loading settings sets the enabled flags and sorts _reportList before
		// sortReports copies the enabled reports into the panel, and layoutReports then sizes
		// them.
		loadUserSettings();
		sortReports();
		layoutReports();
	}

	/**
	 * Refreshes the content of all report components.
	 */
	public void refresh() {
		// Disabled reports are skipped, so they are not refreshed while hidden.
		for(HomepageReport<?> component : _reportList) {
			if(component.isEnabled()) {
				component.refresh();
			}
		}
	}

	/**
	 * Refreshes all not yet initialised report components.
	 */
	public void refreshUninitialized() {
		for(HomepageReport<?> component : _reportList) {
			// Used after a report is switched on in the settings popup, so only reports that have
			// not loaded yet are refreshed.
			if(component.isEnabled() && !component.isInitialized()) {
				component.refresh();
			}
		}
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);

		final Insets insets;
		final int width;
		final int height;
		final int topInset;

		insets = getInsets();
		width = getWidth();
		height = getHeight();
		// The rounded background starts 39 px below the top inset; the space above it holds the
		// top icon and the arrow.
		topInset = 39;

		// Color(int, true) reads the high byte as alpha, so the background and arrow are drawn
		// semi-transparent.
		g.setColor(new Color(0xD9696B70, true));
		{
			Polygon arrow;

			arrow = new Polygon();
			// Triangle pointing up at the settings button, with its tip 8 px above the background.
			// For a width of 600 and a right inset of 30 the inner edge is at 570, the tip is at x
			// 537, y 61 and the base runs from x 529 to 546 at y 69.
			arrow.addPoint((width - insets.right) - 24 - 9, insets.top + topInset - 8);
			arrow.addPoint((width - insets.right) - 24 - 17, insets.top + topInset);
			arrow.addPoint((width - insets.right) - 24, insets.top + topInset);

			g.fillPolygon(arrow);
		}
		{
			Graphics2D g2d;
			Object previousAntialiasing;

			g2d = (Graphics2D)g;
			// The previous hint is restored after drawing so later painting with the same Graphics
			// keeps its antialiasing setting.
			previousAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fillRoundRect(insets.left, insets.top + topInset, width - insets.left - insets.right, height - insets.top - insets.bottom - topInset, 8, 8);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing);
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// This listener is registered on the viewport, not on this panel, so resizing the visible
		// area triggers a new layout.
		layoutReports();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
		layoutReports();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		Container tmp;

		// Detaches from the old viewport first so a former ancestor no longer triggers layouts and
		// the listener is not added twice.
		if(_viewport != null) {
			_viewport.removeComponentListener(this);
		}

		_viewport = null;
		tmp = this;
		// Walks up the parents and stops at the first JViewport found; if there is none, _viewport
		// stays null.
		while((tmp = tmp.getParent()) != null) {
			if(tmp instanceof JViewport) {
				_viewport = (JViewport)tmp;
				_viewport.addComponentListener(this);
				break;
			}
		}
		layoutReports();
	}

	/**
	 * Linear search that returns the first report with that identifier, or null if no report has
	 * it.
	 */
	private HomepageReport<?> getReport(final String identifer) {
		for(HomepageReport<?> report : _reportList) {
			if(report.getIdentifier().equals(identifer)) {
				return report;
			}
		}

		return null;
	}

	private void sortReports() {
		// Clears the panel and re-adds only the enabled reports in list order, so disabled reports
		// disappear from the grid.
		_reportPanel.removeAll();

		for(HomepageReport<?> report : _reportList) {
			if(report.isEnabled()) {
				_reportPanel.add(report, new TableLayoutConstraints());
			}
		}
	}

	private void layoutReports() {
		// Deferred through EventDispatchThreadHelper, so _viewport and the sizes are read when the
		// task runs, not when it is scheduled.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				FloatingTableLayout layout;
				Dimension extentSize;
				int width;
				int height;
				Insets insets;

				if(_viewport != null) {
					layout = (FloatingTableLayout)_reportPanel.getLayout();
					extentSize = _viewport.getExtentSize();
					insets = getInsets();
					// The space for reports is the viewport extent minus this panel's insets,
					// minus 20 px, minus the preferred height of every other child. For example,
					// an 800×700 extent with 30 px insets gives a width of 740 and a height of 620
					// before the header rows are subtracted.
					width = extentSize.width - insets.left - insets.right;
					height = extentSize.height - insets.top - insets.bottom - 20;

					for(Component component : getComponents()) {
						if(!_reportPanel.equals(component)) {
							height -= component.getPreferredSize().height;
						}
					}

					layout.setViewSize(new Dimension(width, height));
					// The panel, and the whole window, are revalidated and repainted only when
					// channel reports true.
					if(layout.channel(_reportPanel)) {
						_reportPanel.revalidate();
						_reportPanel.repaint();

						Window window = de.galbevo.firstspirit.client.gui.util.GuiUtil.getWindow(_reportPanel);
						if(window != null) {
							window.repaint();
						}
					}
				}
			}
		});
	}

	private void loadUserSettings() {
		UserAgent userAgent;
		User user;
		Map<String, String> userBindings;

		userAgent = _broker.requireSpecialist(UserAgent.TYPE);
		user = userAgent.getUser();

		userBindings = user.getUserBindings();

		if(userBindings != null) {
			String homepageReports;

			// Expected format is "id,true;id2,false". Entries that do not split into exactly two
			// parts are skipped. Any value other than "true", ignoring case, disables the report.
			// Identifiers that match no report still enter the order list but change nothing.
			homepageReports = userBindings.get("jc.homepageReports");
			if(homepageReports != null && homepageReports.length() > 0) {
				List<String> order = new ArrayList<String>();
				for(String entry : homepageReports.split(";")) {
					String[] details;

					details = entry.split(",");
					if(details.length == 2) {
						String identifier = details[0];
						boolean enabled = Boolean.parseBoolean(details[1]);

						order.add(identifier);

						for(HomepageReport<?> report : _reportList) {
							if(identifier.equals(report.getIdentifier())) {
								report.setEnabled(enabled);
								break;
							}
						}
					}
				}

				if(!order.isEmpty()) {
					// Reports whose identifiers are missing from the saved order compare as 0 with
					// each other and sort after the known ones; Collections.sort is stable, so
					// they keep their relative order.
					Collections.sort(_reportList, new HomepageReportComparator(order));
				}
			}
		}
	}

	/**
	 * Writes every report, including disabled ones, in current list order with no trailing
	 * separator; for example, two reports give "news,true;tasks,false".
	 */
	private void saveUserSettings() {
		Iterator<HomepageReport<?>> iterator;
		HomepageReport<?> next;
		ActionEventsAgent actionEventsAgent;
		Pair<String, String> changedSetting;
		StringBuilder buffer = new StringBuilder();
		de.galbevo.common.base.control.ActionEvent event;

		iterator = _reportList.iterator();
		while(iterator.hasNext()) {
			next = iterator.next();
			buffer.append(next.getIdentifier());
			buffer.append(',');
			buffer.append(next.isEnabled());
			if(iterator.hasNext()) {
				buffer.append(';');
			}
		}

		actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
		changedSetting = Pair.create("jc.homepageReports", buffer.toString());
		event = UserSettingsHandler.changeUserSetting(changedSetting);
		actionEventsAgent.process(event, null);
	}

	/**
	 * Popup content with one row per report (checkbox, title, grip icon) plus a show-at-startup
	 * row. The panel is its own drop target so rows can be dragged to reorder the reports.
	 */
	private class HomepageSettings extends JPanel implements DropTargetListener {
		HomepageSettings() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			insertComponents();

			try {
				DropTarget dropTarget;

				dropTarget = new DropTarget();
				dropTarget.addDropTargetListener(this);
				setDropTarget(dropTarget);
			}
			catch(TooManyListenersException e) {
			}
		}

		private void insertComponents() {
			JPanel panel;
			JCheckBox checkBox;
			JLabel label;
			TableLayout layout;

			// Clears existing rows so the method can rebuild the list after a drop has changed the
			// order.
			removeAll();

			for(final HomepageReport<?> report : _reportList) {
				final String identifier = report.getIdentifier();

				layout = new TableLayout();
				layout.setRow(new double[]{TableLayout.PREFERRED});
				layout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED});

				final JPanel reportPanel = new JPanel(layout);
				// Tags the row with its report identifier; dragOver and drop read this property
				// from the component under the cursor to find the target report.
				reportPanel.putClientProperty(HomepageReport.class.getName(), identifier);

				checkBox = addCheckBox(reportPanel, report.isEnabled(), new UnaryProcedure<Boolean>() {
					@Override
					public void invoke(Boolean selected) {
						// The enabled flag is set first so the saved string and the rebuilt grid
						// both see it; refreshUninitialized then loads data for a report enabled
						// for the first time.
						report.setEnabled(selected);

						saveUserSettings();
						sortReports();
						layoutReports();
						refreshUninitialized();
					}
				});

				addTitleLabel(reportPanel, report.getTitle(), checkBox);

				label = new JLabel(IconLibrary.homepageGripGrey);
				label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
				reportPanel.add(label, new TableLayoutConstraints(2, 0));

				DragSource source = DragSource.getDefaultDragSource();
				source.createDefaultDragGestureRecognizer(reportPanel, DnDConstants.ACTION_MOVE, new DragGestureListener() {
					public void dragGestureRecognized(DragGestureEvent dge) {
						final HomepageReportTransferable transferable;

						transferable = new HomepageReportTransferable(identifier);
						// Shows the row itself as the drag image where the platform supports it.
						// Otherwise macOS gets a transparent 1×1 image at the DragHandler offset,
						// and other systems start the drag without an image.
						if(DragSource.isDragImageSupported()) {
							final BufferedImage dragImage = ImageUtil.createComponentImage(reportPanel);
							final Point imageOffset = new Point(20, 20);

							dge.startDrag(null, dragImage, imageOffset, transferable, null);
						}
						else if(OsUtil.isAnyMac()) {
							dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable, null);
						}
						else {
							dge.startDrag(null, transferable, null);
						}
					}
				});

				add(reportPanel);
			}

			add(new JPopupMenu.Separator());

			layout = new TableLayout();
			layout.setRow(new double[]{TableLayout.PREFERRED});
			layout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL});

			panel = new JPanel(layout);

			UserAgent userAgent;
			User user;

			userAgent = _broker.requireSpecialist(UserAgent.TYPE);
			user = userAgent.getUser();

			final UserSettingsModel userSettingsModel = new UserSettingsModel(user.getUserBindings());
			// Stored under its own key as "true" or "false", separate from the report list string.
			checkBox = addCheckBox(panel, userSettingsModel.isHomepageShowingAtStartup(), new UnaryProcedure<Boolean>() {
				@Override
				public void invoke(Boolean selected) {
					final ActionEventsAgent actionEventsAgent;
					final Pair<String, String> changedSetting;
					final de.galbevo.common.base.control.ActionEvent event;

					actionEventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
					changedSetting = Pair.create("jc.homepageShowAtStartup", Boolean.toString(selected));
					event = UserSettingsHandler.changeUserSetting(changedSetting);
					actionEventsAgent.process(event, null);
				}
			});

			LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
			addTitleLabel(panel, localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.homepage.ShowAtStartup"), checkBox);

			add(panel);

			revalidate();
			repaint();
		}

		/**
		 * The initial selection is set before the listener is added, so building the popup does
		 * not fire the callback. Later changes, including those from setSelected calls, do fire
		 * it.
		 */
		private JCheckBox addCheckBox(final JPanel panel, final boolean selected, final UnaryProcedure<Boolean> callBack) {
			JCheckBox checkBox;

			checkBox = new JCheckBox();
			checkBox.setName("checkBoxTableRendererReadOnly");
			checkBox.setSelected(selected);
			checkBox.setFocusPainted(false);
			checkBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					callBack.invoke(checkBox.isSelected());
				}
			});

			panel.add(checkBox, new TableLayoutConstraints(0, 0));

			return checkBox;
		}

		private void addTitleLabel(final JPanel panel, final String title, final JCheckBox checkBox) {
			JLabel label;

			label = new JLabel(title);
			// Clicking the title toggles the checkbox, which fires its ItemListener and therefore
			// the same callback as clicking the box.
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					checkBox.setSelected(!checkBox.isSelected());
				}
			});

			panel.add(label, new TableLayoutConstraints(1, 0));
		}

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			Transferable transferable;
			boolean accepted = false;

			if(dtde.isDataFlavorSupported(HomepageReportTransferable.TYPE)) {
				final JComponent component;

				// Rows without the identifier property (the separator, the startup row or this
				// panel itself) give a null targetId, so the drag is rejected over them.
				component = (JComponent)getComponentAt(dtde.getLocation());
				if(component != null) {
					transferable = dtde.getTransferable();

					try {
						String sourceId;
						String targetId;

						sourceId = (String)transferable.getTransferData(HomepageReportTransferable.TYPE);
						targetId = (String)component.getClientProperty(HomepageReport.class.getName());
						// A row dragged over itself is rejected, so only moves to another report
						// are accepted.
						if(targetId != null && !targetId.equals(sourceId)) {
							dtde.acceptDrag(DnDConstants.ACTION_MOVE);

							accepted = true;
						}
					}
					catch(UnsupportedFlavorException e) {
					}
					catch(IOException e) {
					}
				}
			}

			if(!accepted) {
				dtde.rejectDrag();
			}
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
		}

		@Override
		public void drop(DropTargetDropEvent dtde) {
			Transferable transferable;
			boolean dropped = false;

			if(dtde.isDataFlavorSupported(HomepageReportTransferable.TYPE)) {
				final JComponent component;

				component = (JComponent)getComponentAt(dtde.getLocation());
				if(component != null) {
					transferable = dtde.getTransferable();

					try {
						String sourceId;
						String targetId;

						sourceId = (String)transferable.getTransferData(HomepageReportTransferable.TYPE);
						targetId = (String)component.getClientProperty(HomepageReport.class.getName());
						if(targetId != null && !targetId.equals(sourceId)) {
							HomepageReport<?> source;
							HomepageReport<?> target;

							source = getReport(sourceId);
							target = getReport(targetId);

							if(source != null && target != null) {
								int targetIndex;

								dtde.acceptDrop(DnDConstants.ACTION_MOVE);

								dropped = true;
								// The target index is read before the source is removed. With
								// [A,B,C], dropping A on C gives index 2, then [B,C], then
								// [B,C,A]; dropping C on A gives index 0, then [A,B], then
								// [C,A,B]. So a row moved down lands after its target and a row
								// moved up lands before it.
								targetIndex = _reportList.indexOf(target);
								_reportList.remove(source);
								_reportList.add(targetIndex, source);

								saveUserSettings();
								// Rebuilds the popup rows so they show the new order, then
								// rebuilds and lays out the grid.
								insertComponents();
								sortReports();
								layoutReports();
							}
						}
					}
					catch(UnsupportedFlavorException e) {
					}
					catch(IOException e) {
					}
				}
			}

			// The drop is completed only after acceptDrop has been called; every other path
			// rejects it.
			if(dropped) {
				dtde.dropComplete(true);
			} else {
				dtde.rejectDrop();
			}
		}
	}

	/**
	 * Orders reports by the position of their identifier in the saved list and puts reports whose
	 * identifier is not in that list after all listed ones.
	 */
	private static class HomepageReportComparator implements Comparator<HomepageReport<?>> {

		private final List<String> _order;

		HomepageReportComparator(final List<String> order) {
			super();
			_order = order;
		}

		@Override
		public int compare(final HomepageReport<?> o1, final HomepageReport<?> o2) {
			int index1 = _order.indexOf(o1.getIdentifier());
			int index2 = _order.indexOf(o2.getIdentifier());

			if(index1 > -1 && index2 > -1) {
				return Integer.valueOf(index1).compareTo(Integer.valueOf(index2));
			}

			if(index1 == -1 && index2 > -1) {
				return 1;
			}

			if(index1 > -1 && index2 == -1) {
				return -1;
			}

			return 0;
		}
	}

	private static class HomepageReportTransferable implements Transferable {

		/**
		 * The flavor carries the dragged report's identifier as a String; both the transferable
		 * and the drop handlers check it.
		 */
		private static final DataFlavor TYPE = new DataFlavor(String.class, "HomepageReportIdentifier");

		private final String _identifier;

		HomepageReportTransferable(final String identifier) {
			super();
			_identifier = identifier;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{TYPE};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return TYPE.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if(TYPE.equals(flavor)) {
				return _identifier;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	/**
	 * Paints at 50% opacity when disabled, at 75% when not hovered and fully opaque on rollover,
	 * then restores the previous composite so painting after it is not affected.
	 */
	private static class OpacityBasedButton extends JButton {

		 OpacityBasedButton(Icon icon) {
			super(icon);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			Composite composite = ((Graphics2D) g).getComposite();
			if(!isEnabled()) ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			else if(!getModel().isRollover()) ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));

			super.paintComponent(g);
			((Graphics2D) g).setComposite(composite);
		}
	}
}
