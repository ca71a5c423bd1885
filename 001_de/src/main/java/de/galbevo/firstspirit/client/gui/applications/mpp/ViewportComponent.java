/*
 * Draws a horizontal bar of fixed-width cells for choosing a preview viewport: the first cell
 * stands for the standard view with no viewport, and each further cell stands for one entry of the
 * model's viewport list. A click maps its x coordinate to a cell and sets the model selection, and
 * the model's listener call then repaints the bar. Hovering uses the same mapping to build a
 * localized tooltip. Icons follow the viewport's icon type, with an active variant for the
 * selected cell.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Swing-based widget for a viewport bar.
 */
class ViewportComponent extends JComponent implements ViewportModel.SelectionListener, MouseListener {

	/** The serial version UID   */
	private static final long serialVersionUID = 1L;

	/**
	 * Cell height and width in pixels; every cell, the standard one included, is WIDTH wide.
	 */
	private final static int HEIGHT = 29;
	private final static int WIDTH = 32;


	private final ViewportModel _model;
	private final SpecialistsBroker _broker;


	ViewportComponent(final ViewportModel model, final SpecialistsBroker broker) {
		_model = model;
		// Registers for selection changes so that the highlight is redrawn after any setSelection,
		// including calls from other code.
		_model.addSelectionListener(this);

		_broker = broker;

		addMouseListener(this);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Registering with the shared tooltip manager is what makes Swing query getToolTipText.
		ToolTipManager.sharedInstance().registerComponent(this);
	}


	@Override
	public void onSelect(final PreviewViewport viewport) {
		repaint();
	}


	@Override
	public Dimension getPreferredSize() {
		// One cell for the standard view plus one per viewport, so three viewports give 128 by 29
		// pixels; minimum and maximum match this, so layouts keep the bar at that size.
		return new Dimension(
			(1 + _model.getViewports().size()) * WIDTH,
			HEIGHT
		);
	}


	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}


	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}


	@Override
	protected void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D)g;

		g2.setColor(new Color(0xebebf7));
		g2.fillRect(0, 0, getWidth(), getHeight());

		// Each cell is drawn at the origin while the graphics shifts one cell right per viewport,
		// then shifts back by the total so the caller's origin is restored.
		this.paint(g, null);
		for (final PreviewViewport viewport : _model.getViewports()) {
			g.translate(WIDTH, 0);
			this.paint(g, viewport);
		}
		g.translate(-(WIDTH * _model.getViewports().size()), 0);

		super.paintComponent(g);
	}


	private void paint(final Graphics g, final PreviewViewport viewport) {
		final Graphics2D g2 = (Graphics2D)g;

		// A null viewport matches a null selection, so the standard cell is highlighted whenever
		// nothing is selected.
		final boolean selected = NullSafe.equal(viewport, _model.getSelection());
		if (selected) {
			g2.setColor(new Color(0xa31a65));
			// The fill stops one pixel short so the separator line drawn at WIDTH - 1 stays
			// visible.
			g2.fillRect(0, 0, WIDTH - 1, HEIGHT);
		}

		final ImageIcon icon = getIcon(viewport, selected);
		g2.drawImage(
			icon.getImage(),
			0, 0,
			icon.getIconWidth(), icon.getIconHeight(),
			this
		);

		// Restores the previous color afterwards so every cell starts from the same state.
		final Color color = g2.getColor();
		g2.setColor(new Color(0xc9c8cb));
		g2.drawLine(WIDTH - 1, 0, WIDTH - 1, HEIGHT - 1);
		g2.setColor(color);
	}


	private ImageIcon getIcon(final PreviewViewport viewport, final boolean active) {
		// A null viewport, a missing icon type or an unlisted type falls back to the default icon.
		if (viewport != null) {
			final PreviewViewport.ViewportIcon icon = viewport.getIcon();
			if (icon != null) {
				switch (icon) {
					case DESKTOP:
						if (active) {
							return IconLibrary.getIcon("mpp/viewport_icon_desktop_active.png");
						} else {
							return IconLibrary.getIcon("mpp/viewport_icon_desktop.png");
						}
					case NOTEBOOK:
						if (active) {
							return IconLibrary.getIcon("mpp/viewport_icon_notebook_active.png");
						} else {
							return IconLibrary.getIcon("mpp/viewport_icon_notebook.png");
						}
					case TABLET:
						if (active) {
							return IconLibrary.getIcon("mpp/viewport_icon_tablet_active.png");
						} else {
							return IconLibrary.getIcon("mpp/viewport_icon_tablet.png");
						}
					case SMARTPHONE:
						if (active) {
							return IconLibrary.getIcon("mpp/viewport_icon_smartphone_active.png");
						} else {
							return IconLibrary.getIcon("mpp/viewport_icon_smartphone.png");
						}
				}
			}
		}

		if (active) {
			return IconLibrary.getIcon("mpp/viewport_icon_default_active.png");
		} else {
			return IconLibrary.getIcon("mpp/viewport_icon_default.png");
		}
	}


	@Override
	public String getToolTipText(final MouseEvent event) {
		final int x = event.getX();
		// Cell index minus one: x from 0 to 31 gives -1, the standard cell, and x from 32 to 63
		// gives 0, the first viewport.
		final int index = ((int)(x / (float)WIDTH)) - 1;
		
		final LocalizationAgent localizationAgent =
			_broker.requireSpecialist(LocalizationAgent.TYPE);

		if (index == -1) {
			return localizationAgent.getMessage(
				"fs-resource.fs.client.gui.applications.mpp.ViewportComponent_StandardViewport"
			);
		}

		final List<PreviewViewport> viewports = _model.getViewports();
		// Positions past the last cell fall through to the component's own tooltip.
		if (index >= 0 & index < viewports.size()) {
			final PreviewViewport viewport = viewports.get(index);
			final String title = this.getTitle(viewport);

			return localizationAgent.getMessage(
				"fs-resource.fs.client.gui.applications.mpp.ViewportComponent_ViewportTitle",
				new String[]{
					title
				}
			);
		}

		return super.getToolTipText(event);
	}


	private String getTitle(final PreviewViewport viewport) {
		// Builds text such as 1024x768px (100%), followed by the template set's display name when
		// one is set.
		String title = viewport.getWidth() + "x" + viewport.getHeight() + "px"
			+ " (" + viewport.getScaling() + "%)";
		
		final TemplateSet templateSet = viewport.getTemplateSet();
		if (templateSet != null) {
			title += " - " + _broker.requireSpecialist(UIAgent.TYPE)
				.getDisplayName(templateSet);
		}
		
		return title;
	}


	@Override
	public void mouseClicked(final MouseEvent e) {
		// Uses the same cell mapping as the tooltip; clicks past the last cell change nothing.
		final int index = ((int)(e.getX() / (float)WIDTH)) - 1;
		if (index == -1) {
			_model.setSelection(null);
		} else if (index >= 0 && index < _model.getViewports().size()) {
			_model.setSelection(_model.getViewports().get(index));
		}
	}


	@Override
	public void mousePressed(final MouseEvent e) {}


	@Override
	public void mouseReleased(final MouseEvent e) {}


	@Override
	public void mouseEntered(final MouseEvent e) {}


	@Override
	public void mouseExited(final MouseEvent e) {}

}
