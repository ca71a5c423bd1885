/*
 * Builds the scrollable homepage surface: a vertically scrolling pane whose view is a centred,
 * transparent panel holding one HomepageContent. It rejects every drag that passes over it. Its
 * addReport, init and refresh calls go straight through to that content.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;

import javax.swing.JPanel;

/**
 * The class HomepagePanel.
 */
public class HomepagePanel extends WheelingScrollPane {
	
	/** The _content. */
	private final HomepageContent _content;

	private static final String GUI_TEST_IDENTIFIER = HomepagePanel.class.getSimpleName();

	/**
	 * Instantiates a new homepage panel.
	 *
	 * @param broker the broker
	 */
	public HomepagePanel(final SpecialistsBroker broker) {
		GuiUtil.setGuiTestName(this, GUI_TEST_IDENTIFIER);
		setOpaque(false);
		setBackground(new Color(0x6dffffff, true));

		setBorder(null);

		// Horizontal scrolling is switched off, so the content must fit the viewport width.
		setHorizontalScrollBarPolicy(WheelingScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(WheelingScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		getVerticalScrollBar().setOpaque(true);
		getVerticalScrollBar().setBackground(Color.WHITE);

		// Rejecting in dragOver means no drag over the homepage is accepted as a drop here.
		final DropTarget target = new DropTarget() {
			private static final long serialVersionUID = 1L;
			@Override
			public synchronized void dragOver(final DropTargetDragEvent dtde) {
				dtde.rejectDrag();
			}
		};
		setDropTarget(target);

		_content = new HomepageContent(broker);
		final JPanel viewportView = new JPanel();
		viewportView.setOpaque(false);
		// A centred FlowLayout keeps the content at its preferred size and centres it horizontally
		// in the viewport.
		viewportView.setLayout(new FlowLayout(FlowLayout.CENTER));

		viewportView.add(_content);
		setViewportView(viewportView);
	}

	/**
	 * Adds the report.
	 *
	 * @param report the report
	 */
	public void addReport(final HomepageReport<?> report) {
		_content.addReport(report);
	}

	/**
	 * Initializes the content.
	 */
	public void init() {
		_content.init();
	}

	/**
	 * Refresh.
	 */
	public void refresh() {
		_content.refresh();
	}
}
