/*
 * Renders one application entry as a Swing row. A round icon sits in column 0 and an HTML summary
 * of the display name, server and project sits in column 1. A progress strip spanning both columns
 * sits in row 1 and starts hidden. Hover events swap the background colour and show or hide the
 * close button. Callers drive the strip through the progress setters and showProgressPanel or
 * hideProgressPanel, which switch the height between 75 and 100 pixels. setError turns the strip
 * into a clickable error display. Subclasses restyle the row through the protected getters, which
 * the constructor calls.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import static de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder.builder;
import static de.galbevo.firstspirit.launcher.utils.StringUtils.escapeHTML;
import static de.galbevo.firstspirit.launcher.utils.StringUtils.truncate;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.VERTICAL;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.application.WebClientStartedEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.event.icon.UpdateDynamicIconEvent;
import de.galbevo.firstspirit.launcher.ui.buttons.CloseButton;
import de.galbevo.firstspirit.launcher.ui.icons.DynamicIcon;
import de.galbevo.firstspirit.launcher.ui.icons.LauncherImage.Variant;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.progress.SimpleProgressBar;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.DynamicIconUtils;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Images;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class ApplicationPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int PANEL_HEIGHT = 75;
	/**
	 * The extra 25 pixels equal the preferred height given to the progress strip in
	 * addProgressPanel, so 75 + 25 = 100 is the row height with the strip visible.
	 */
	private static final int PANEL_FULL_HEIGHT = PANEL_HEIGHT + 25;

	private static final Dimension ICON_SIZE = new Dimension(56, 56);
	/**
	 * Used instead of ICON_SIZE when the icon is built for the server view.
	 */
	private static final Dimension ICON_SIZE_REDUCED = new Dimension(40, 40);

	final LauncherContext _context;
	final ApplicationDTO _applicationDTO;
	final boolean _isPrimaryApplication;

	private CloseButton _closeButton;
	private SimpleProgressBar _progressBar;
	private JPanel _applicationInfoPanel;
	private JPanel _progressPanel;
	private JLabel _progressLabel;
	private JLabel _progresStatusIcon;
	/**
	 * Holds the first throwable passed to setError; while it is null the error click listeners
	 * have not been attached yet.
	 */
	private Throwable _currentThrowable;

	public ApplicationPanel(@NotNull final LauncherContext context,
							@NotNull final ApplicationDTO applicationDTO)
	{
		// Rows built through this public constructor are always non-primary.
		this(context, applicationDTO, false);
	}

	ApplicationPanel(@NotNull final LauncherContext context,
					 @NotNull final ApplicationDTO applicationDTO,
					 final boolean isPrimaryApplication)
	{
		_context = context;
		_applicationDTO = applicationDTO;
		_isPrimaryApplication = isPrimaryApplication;

		setBorder(BorderFactory.createEmptyBorder());
		setLayout(new GridBagLayout());

		// createUI must run before the hover handler is registered, because that handler reads
		// _progressBar whenever a hover starts or ends.
		createUI();

		createMouseListener(this);

		// createUI already sized the row to PANEL_HEIGHT through hideProgressPanel; this applies
		// the overridable height instead. Because it is called from this constructor, a subclass
		// override runs before that subclass's own fields are assigned.
		updateSize(getPanelHeight());

		UIUtils.setBackground(this, getUnhoveredBackgroundColor());
	}

	@NotNull
	private void createUI()
	{
		addIconLabel();
		addInfoPanel();
		addProgressPanel();
		hideProgressPanel();
	}

	private void addIconLabel()
	{
		// The server-view flag is true when the runtime class is ServerViewApplicationPanel or a
		// subclass of it; the flag selects the smaller icon and a white disc.
		final JLabel applicationIcon = new ApplicationIcon(getApplicationIcon(), _context, _applicationDTO, ServerViewApplicationPanel.class.isAssignableFrom(getClass()));
		final GridBagConstraintsBuilder builder = builder();
		builder.insets(getIconInsets());
		builder.xy(0, 0);
		add(applicationIcon, builder.create());
	}

	private void addProgressPanel()
	{
		_progressPanel = UIUtils.createPanel(new GridBagLayout(), Colors.APPLICATION_PANEL_PROGRESS_PANEL.getColor());
		// Width 0 leaves the width to the grid fill, while the height stays fixed at 25.
		_progressPanel.setPreferredSize(new Dimension(0, 25));

		GridBagConstraintsBuilder builder = builder();
		builder.fill(BOTH);
		builder.weightX(1);
		builder.xy(0, 1);
		builder.width(2);
		// Row 1 spans both columns, so the strip runs under the icon and the info panel.
		add(_progressPanel, builder.create());
		UIUtils.createHoverListener(_context, _progressPanel, this);

		// The builder is reused for every child, so settings carry over; each block changes only
		// what differs from the previous add.
		_progressBar = new SimpleProgressBar();
		builder.fill(BOTH);
		builder.weightX(1);
		builder.xy(0, 0);
		builder.width(2);
		_progressPanel.add(_progressBar, builder.create());
		UIUtils.createHoverListener(_context, _progressBar, this);

		// Styles its tooltip the same way the panel's own createToolTip does.
		_progressLabel = new JLabel("")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public JToolTip createToolTip()
			{
				return UIUtils.updateToolTip(super.createToolTip());
			}
		};
		UIUtils.setTranslucent(_progressLabel);
		_progressLabel.setVerticalAlignment(SwingConstants.CENTER);
		_progressLabel.setFont(_progressLabel.getFont().deriveFont(9.0f));
		_progressLabel.setForeground(Colors.SERVER_APPLICATION_PANEL_FONT.getColor());
		// A left inset of 73 equals the icon column's left inset plus the icon width (17 + 56), so
		// the text starts at the icon's right edge.
		builder.insets(0, 73, 0, 0);
		builder.fill(BOTH);
		builder.weights(1, 1);
		builder.width(1);
		builder.xy(0, 1);
		_progressPanel.add(_progressLabel, builder.create());
		UIUtils.createHoverListener(_context, _progressLabel, this);

		// Shows a loading icon until setError swaps in the error icon.
		_progresStatusIcon = new JLabel(Images.UI_LOADING_16x16.getIcon());
		// Width 1 and weightY 1 carry over from the label; weightX 0 keeps this column only as
		// wide as the icon.
		builder.insets(0, 0, 0, 22);
		builder.fill(VERTICAL);
		builder.weightX(0);
		builder.xy(1, 1);
		_progressPanel.add(_progresStatusIcon, builder.create());
		UIUtils.createHoverListener(_context, _progresStatusIcon, this);
	}

	/**
	 * Builds a bold display name followed by optional server and project paragraphs, each
	 * HTML-escaped. With truncate set, each value is cut to 38 characters; the full form becomes
	 * the tooltip.
	 */
	@NotNull
	private String getHTML(@NotNull ApplicationDTO applicationDTO, boolean truncate)
	{
		final int maxLength = 38;
		String displayName = "<b>" + escapeHTML(truncate ? truncate(applicationDTO.getDisplayName(), maxLength) : applicationDTO.getDisplayName()) + "</b>";
		String description = "";
		// A null server name adds nothing, so with both values null the description stays empty.
		if (applicationDTO.getServerName() != null)
		{
			description = "<p style=\"padding-top:3;\">" + escapeHTML(truncate ? truncate(applicationDTO.getServerName(), maxLength) : applicationDTO.getServerName()) + "</p>";
		}
		if (applicationDTO.getProject() != null)
		{
			// Appends to any server paragraph, so the project always appears below the server.
			description += "<p style=\"padding-top:3;\">" + escapeHTML(truncate ? truncate(applicationDTO.getProject(), maxLength) : applicationDTO.getProject()) + "</p>";
		}
		return buildHTML(displayName, description);

	}

	private void addInfoPanel()
	{
		_applicationInfoPanel = UIUtils.createTranslucentPanel(new GridBagLayout());

		GridBagConstraintsBuilder builder = builder();
		builder.fill(HORIZONTAL);
		builder.xy(1, 0);
		builder.weights(1, 1);
		// Weights of 1 let the info panel take the spare width beside the icon.
		add(_applicationInfoPanel, builder.create());

		final JLabel textLabel = new JLabel(getHTML(_applicationDTO, true));
		// The label shows the truncated text, while the whole row's tooltip carries the full text.
		setToolTipText(getHTML(_applicationDTO, false));
		textLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
		textLabel.setForeground(getTextColor());

		// Weights (1, 1) carry over from the outer constraint; only fill and position change for
		// the inner grid.
		builder.fill(BOTH);
		builder.xy(0, 0);
		_applicationInfoPanel.add(textLabel, builder.create());
	}

	@Override
	public JToolTip createToolTip()
	{
		return UIUtils.updateToolTip(super.createToolTip());
	}

	private void createMouseListener(@NotNull JPanel contentPanel)
	{
		_context.addEventHandler(HoverEvent.TYPE, new HoverEventHandler(contentPanel)
		{
			@Override
			public void onHoverBegin()
			{
				// The close button is toggled only while the bar reports no error, so a button
				// created by setError is not hidden on hover end; a null button is skipped.
				if (!_progressBar.hasError() && _closeButton != null)
				{
					_closeButton.setVisible(true);
				}
				getComponent().setBackground(getHoveredBackgroundColor());
				UIUtils.revalidateAndRepaint(getComponent());
			}

			@Override
			public void onHoverEnd()
			{
				if (!_progressBar.hasError() && _closeButton != null)
				{
					_closeButton.setVisible(false);
				}
				getComponent().setBackground(getUnhoveredBackgroundColor());
				UIUtils.revalidateAndRepaint(getComponent());
			}
		});
		UIUtils.createHoverListener(_context, contentPanel);
	}

	private void updateSize(final int height)
	{
		// Width 0 lets the layout decide the width; only the height is forced.
		Dimension size = new Dimension(0, height);
		UIUtils.overrideSize(this, size);
	}

	protected Insets getIconInsets()
	{
		return new Insets(0, 17, 0, 10);
	}

	@NotNull
	protected Color getTextColor()
	{
		return Colors.DARK_GRAY.getColor();
	}

	@NotNull
	protected Color getHoveredBackgroundColor()
	{
		return Colors.CRYSTAL_BLUE.getColor();
	}

	@NotNull
	protected Color getUnhoveredBackgroundColor()
	{
		return Colors.WHITE.getColor();
	}

	@NotNull
	protected String buildHTML(@NotNull final String displayName, @NotNull final String description)
	{
		// The description follows the name inside a gray font tag.
		return "<html>" + displayName + "<font color=\"gray\">" + description + "</font></html>";
	}

	@NotNull
	protected DynamicIcon getApplicationIcon()
	{
		return DynamicIconUtils.getIcon(_context, _applicationDTO.getType(), Variant.WHITE);
	}

	protected int getPanelHeight()
	{
		return PANEL_HEIGHT;
	}

	public void setProgressValue(final int value)
	{
		_progressBar.setValue(value);
	}

	/**
	 * Sets the same text and tooltip on the bar and on the label.
	 */
	public void setProgressText(final String text)
	{
		_progressBar.setString(text);
		_progressBar.setToolTipText(text);
		_progressLabel.setText(text);
		_progressLabel.setToolTipText(text);
	}

	public void setError(@NotNull final Throwable throwable, @NotNull final Runnable closeButtonCallback)
	{
		_progresStatusIcon.setIcon(UIIcon.UI_ICON_ERROR.getIcon(new Dimension(16, 16)));
		createCloseButton(closeButtonCallback, true);
		_progressPanel.setVisible(true);
		// The bar is filled to its current maximum before it is marked as an error.
		_progressBar.setValue(_progressBar.getMaximum());
		_progressBar.setError(true);
		setProgressText(throwable.getMessage());

		// A new adapter is created on each call but attached only on the first error; after that,
		// clicks keep opening the dialog for the first throwable, while the text shows the latest
		// message.
		final MouseAdapter errorMouseAdapter = new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				UIUtils.showErrorDialog(throwable);
			}
		};
		if (_currentThrowable == null)
		{
			_currentThrowable = throwable;
			_progresStatusIcon.addMouseListener(errorMouseAdapter);
			_progressLabel.addMouseListener(errorMouseAdapter);
			_progressBar.addMouseListener(errorMouseAdapter);
			_progressPanel.addMouseListener(errorMouseAdapter);
		}

		// Raises the row to the full 100-pixel height.
		showProgressPanel();
	}

	public void createCloseButton(@NotNull final Runnable closeButtonCallback, final boolean visible)
	{
		// Removes any earlier button first, so the info panel holds at most one close button at
		// column 1.
		if (_closeButton != null)
		{
			_applicationInfoPanel.remove(_closeButton);
		}

		_closeButton = new CloseButton(_context, true);
		_closeButton.setToolTipText(Localization.getString("global_remove"));
		_closeButton.setVisible(visible);
		GridBagConstraintsBuilder builder = builder();
		builder.insets(0, 0, 0, 19);
		builder.fill(NONE);
		builder.xy(1, 0);
		builder.weights(0, 0);
		_applicationInfoPanel.add(_closeButton, builder.create());
		UIUtils.createHoverListener(_context, _closeButton, this);

		// The callback is deferred to the event dispatch thread after the current click finishes.
		_closeButton.addActionListener(e -> SwingUtilities.invokeLater(closeButtonCallback));
	}

	public void setProgressMax(final int max)
	{
		_progressBar.setMaximum(max);
	}

	public void showProgressPanel()
	{
		updateSize(PANEL_FULL_HEIGHT);
		_progressPanel.setVisible(true);
	}

	public void hideProgressPanel()
	{
		// Uses the constant PANEL_HEIGHT, not getPanelHeight, when collapsing the row.
		updateSize(PANEL_HEIGHT);
		_progressPanel.setVisible(false);
	}

	public void repaintProgressPanel()
	{
		UIUtils.revalidateAndRepaint(_progressPanel);
	}

	public void startApplicationOnClick()
	{
		// Each call adds another listener, so calling it twice starts the application twice per
		// click.
		addMouseListener(new StartApplicationOnClick(_context, _applicationDTO));
	}

	private static class StartApplicationOnClick extends MouseAdapter
	{
		private final EventManager _eventManager;
		private final ApplicationDTO _applicationDTO;

		private StartApplicationOnClick(@NotNull final EventManager eventManager,
										@NotNull final ApplicationDTO applicationDTO)
		{
			_eventManager = eventManager;
			_applicationDTO = applicationDTO;
		}

		@Override
		public void mouseClicked(final MouseEvent event)
		{
			SwingUtilities.invokeLater(() ->
			{
				// WebClientStartedEvent fires only when browse returns true and the type is not a
				// Java client.
				if (UIUtils.browse(_applicationDTO.getUrl()) && !UIUtils.isJavaClient(_applicationDTO.getType()))
				{
					_eventManager.fireEvent(new WebClientStartedEvent(_applicationDTO));
				}
			});
		}
	}

	/**
	 * A label that paints a filled disc behind its icon. The disc is white in the server view, and
	 * otherwise uses the primary or secondary colour according to the DTO.
	 */
	protected static class ApplicationIcon extends JLabel
	{
		private static final int ICON_RADIUS = 25;
		/**
		 * Disc diameters are 50 and 38 pixels, slightly smaller than the 56 and 40 pixel icons.
		 */
		private static final int ICON_RADIUS_REDUCED = 19;

		private static final long serialVersionUID = 1L;

		private final DynamicIcon _dynamicIcon;
		private final LauncherContext _context;
		private final ApplicationDTO _applicationDTO;
		private final boolean _inServerView;

		private ApplicationIcon(@NotNull final DynamicIcon icon,
								@NotNull final LauncherContext context,
								@NotNull final ApplicationDTO applicationDTO,
								final boolean inServerView)
		{
			super(getIcon(icon, inServerView));

			_dynamicIcon = icon;
			_context = context;
			_applicationDTO = applicationDTO;
			_inServerView = inServerView;
			createEventHandler();
		}

		private void createEventHandler()
		{
			_context.addEventHandler(UpdateDynamicIconEvent.TYPE, event ->
			{
				// Reloads the icon only when the updated icon equals this label's own icon.
				if (_dynamicIcon.equals(event.getDynamicIcon()))
				{
					setIcon(getIcon(_dynamicIcon, _inServerView));
				}
			});
		}

		@Override
		protected void paintComponent(final Graphics g)
		{
			final Graphics2D graphics2D = (Graphics2D) g;
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			if (_inServerView)
			{
				g.setColor(Colors.WHITE.getColor());
			}
			else if (_applicationDTO.isPrimaryApplication())
			{
				g.setColor(Colors.PRIMARY_COLOR.getColor());
			}
			else
			{
				g.setColor(Colors.SECONDARY_COLOR.getColor());
			}

			int iconRadius = _inServerView ? ICON_RADIUS_REDUCED : ICON_RADIUS;

			// Centres the disc: for a 56 by 56 label with radius 25, the oval starts at 28 - 25 =
			// 3 and is 50 pixels wide.
			g.fillOval(getWidth() / 2 - iconRadius, getHeight() / 2 - iconRadius, iconRadius * 2, iconRadius * 2);

			// Painted after the disc so the icon is drawn on top of it.
			super.paintComponent(g);
		}

		@NotNull
		private static Icon getIcon(@NotNull final DynamicIcon dynamicIcon, final boolean inServerView)
		{
			if (inServerView)
			{
				return dynamicIcon.getIcon(ICON_SIZE_REDUCED);
			}

			return dynamicIcon.getIcon(ICON_SIZE);
		}
	}
}
