/*
 * Lays out a vertical stack of application panels inside a scrolling, translucent content panel,
 * with a stretching filler label below the last panel that shows a subclass-supplied text when the
 * stack is empty. The constructor builds the UI at once, so the content panel exists before any
 * subclass constructor code runs. _applicationPanels holds the top-to-bottom order.
 * createApplicationPanel and removeApplicationPanel change it under _lock, rebuild every panel's
 * grid row from that order, call updateFiller and then revalidate and repaint. Subclasses supply
 * the empty text and may extend panel creation or the filler.
 */
package de.galbevo.firstspirit.launcher.ui.views;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.ui.panels.ApplicationPanel;
import de.galbevo.firstspirit.launcher.ui.panels.ScrollingContentPane;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

import org.jdesktop.jxlayer.JXLayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applications list view base class
 */
abstract class ApplicationsView extends View {

	private static final long serialVersionUID = 1L;
	/**
	 * Guards each list change together with the relayout of _contentPanel that follows it, so an
	 * add or remove and its row reassignment happen as one step.
	 */
	private final Object _lock = new Object();
	/**
	 * Copy-on-write, so code iterating the list returned by getApplicationPanels works on a
	 * snapshot while a panel is added or removed.
	 */
	private final List<ApplicationPanel> _applicationPanels = new CopyOnWriteArrayList<>();

	private JPanel _contentPanel;
	private JLabel _fillerBox;

	ApplicationsView(final @NotNull LauncherContext context, final @NotNull String name,
					 final @Nullable Icon icon) {
		super(context, name, icon);
		createUI();
	}

	@NotNull
	JPanel getContentPanel() {
		return _contentPanel;
	}

	@NotNull
	List<ApplicationPanel> getApplicationPanels() {
		return _applicationPanels;
	}

	@NotNull
	private void createUI() {
		// The JXLayer wraps the scrolling pane so that its glass pane can carry the vertical
		// scroll bar as an overlay on top of the content.
		final JXLayer<JComponent> jxLayer = new JXLayer<>();
		_contentPanel = UIUtils.createTranslucentPanel(new GridBagLayout());
		final ScrollingContentPane contentPane = new ScrollingContentPane(getContext(), _contentPanel);
		jxLayer.setView(contentPane);
		add(jxLayer, BorderLayout.CENTER);
		jxLayer.setGlassPane(initializeVerticalScrollBar(contentPane));
	}

	@NotNull
	private JPanel initializeVerticalScrollBar(final @NotNull ScrollingContentPane contentPane) {
		final JPanel result = UIUtils.createTranslucentPanel(new GridBagLayout());
		final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
		gbc.xy(0, 0);
		gbc.weights(1, 1);
		gbc.fill(GridBagConstraints.BOTH);
		result.add(Box.createGlue(), gbc.create());
		// The scroll bar is taken out of the scroll pane and placed in column 1 of the overlay.
		// The glue in column 0 has weights 1,1 and takes all spare width, which pushes the bar to
		// the right edge, 3 px in from it.
		final JScrollBar vScrollBar = contentPane.getVerticalScrollBar();
		contentPane.remove(vScrollBar);
		gbc.fill(GridBagConstraints.VERTICAL);
		gbc.weights(0, 1);
		gbc.insets(0, 0, 0, 3);
		gbc.xy(1, 0);
		result.add(vScrollBar, gbc.create());
		return result;
	}

	/**
	 * Removes the application panel at the specified position from the overview and refreshes the view.
	 * @param indexToRemove the position of the item to be removed
	 */
	void removeApplicationPanel(final int indexToRemove) {
		synchronized (_lock) {
			// An index outside 0..size-1 throws IndexOutOfBoundsException before the layout is
			// touched.
			_applicationPanels.remove(indexToRemove);
			// removeAll also takes out the filler, and updateFiller puts it back. Each remaining
			// panel gets row i, with a 5 px top gap for every row except the first. For example,
			// removing index 1 from A,B,C leaves A in row 0 and C in row 1 with a 5 px gap.
			_contentPanel.removeAll();
			final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
			for (int i = 0; i < _applicationPanels.size(); i++) {
				final ApplicationPanel applicationPanel = _applicationPanels.get(i);
				if (i == 0) {
					gbc.insets(0, 0, 0, 0);
				} else {
					gbc.insets(5, 0, 0, 0);
				}
				gbc.fill(GridBagConstraints.HORIZONTAL);
				gbc.weights(1, 0);
				gbc.xy(0, i);
				_contentPanel.add(applicationPanel, gbc.create());
			}
			updateFiller();
			UIUtils.revalidateAndRepaint(_contentPanel);
		}
	}

	/**
	 * Creates an application panel and adds the panel to the overview.
	 * Also inserts all necessary fillers for Swing to display the panel correctly.
	 * @param applicationDTO the application description from which the panel should be created
	 * @param insertAtBeginning adds the created panel at the beginning of the list
	 * @return the created application panel
	 */
    @NotNull
	ApplicationPanel createApplicationPanel(final @NotNull ApplicationDTO applicationDTO, final boolean insertAtBeginning) {
		final ApplicationPanel applicationPanel;
		synchronized (_lock) {
			final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
			// These constraints are provisional. updateApplicationPanels below reassigns every
			// panel's row and inset from the list order, so a panel inserted at row 0 does not
			// stay sharing that row with the former first panel.
			if (_applicationPanels.isEmpty()) {
				gbc.insets(0, 0, 0, 0);
			} else {
				gbc.insets(5, 0, 0, 0);
			}
			gbc.fill(GridBagConstraints.HORIZONTAL);
			gbc.weights(1, 0);
			if (insertAtBeginning) {
				gbc.xy(0, 0);
			} else {
				gbc.xy(0, _applicationPanels.size());
			}
			applicationPanel = new ApplicationPanel(getContext(), applicationDTO);
			if (insertAtBeginning) {
				_applicationPanels.add(0, applicationPanel);
			} else {
				_applicationPanels.add(applicationPanel);
			}
			_contentPanel.add(applicationPanel, gbc.create());

			// A new panel starts with progress 0 of 100 and its progress panel hidden. Subclasses
			// show it when they need it.
			applicationPanel.setProgressMax(100);
			applicationPanel.setProgressValue(0);
			applicationPanel.hideProgressPanel();

			updateApplicationPanels();
			updateFiller();
			UIUtils.revalidateAndRepaint(_contentPanel);
		}
		return applicationPanel;
	}

	/**
	 * GridBagLayout only takes constraints when a component is added, so each panel is removed and
	 * re-added with its row taken from its list position.
	 */
	private void updateApplicationPanels() {
		final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
		gbc.fill(GridBagConstraints.HORIZONTAL);
		gbc.weights(1, 0);
		int currentY = 0;
		for (ApplicationPanel applicationPanel : _applicationPanels) {
			_contentPanel.remove(applicationPanel);
			if (currentY == 0) {
				gbc.insets(0, 0, 0, 0);
			} else {
				gbc.insets(5, 0, 0, 0);
			}
			gbc.xy(0, currentY++);
			_contentPanel.add(applicationPanel, gbc.create());
		}
	}

	@NotNull
	JLabel getFillerBox() {
		// The label is created once, so every call returns the same component and updateFiller can
		// remove and re-add that exact instance.
		if (_fillerBox == null) {
			_fillerBox = new JLabel("");
			_fillerBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
			_fillerBox.setForeground(Colors.SECONDARY_COLOR.getColor());
			_fillerBox.setHorizontalAlignment(SwingConstants.CENTER);
			UIUtils.createHoverListener(getContext(), _fillerBox);
		}
		return _fillerBox;
	}

	/**
	 * The filler sits in row size() with weights 1,1 and fill BOTH, so it takes all leftover
	 * height and keeps the panels at the top. With three panels it goes in row 3. Removing it
	 * before adding keeps a single copy. The empty text appears only when there are no panels;
	 * otherwise the centered html block is empty.
	 */
	void updateFiller() {
		final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
		gbc.insets(0, 0, 0, 0);
		gbc.fill(GridBagConstraints.BOTH);
		gbc.weights(1, 1);
		gbc.xy(0, _applicationPanels.size());

		final Component fillerBox = getFillerBox();
		_contentPanel.remove(fillerBox);
		_contentPanel.add(fillerBox, gbc.create());
		getFillerBox().setText("<html><div style='text-align: center;'>"
				+ (_applicationPanels.isEmpty() ? getEmptyViewText() : "") + "</div></html>");
	}

    @NotNull
	abstract String getEmptyViewText();
}
