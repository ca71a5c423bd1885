package de.galbevo.firstspirit.ui.common.swing.text;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.SourceViewAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.TextEditingSettingsAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

/**
 * Can be used to add line numbers docked to a {@link JTextComponent} like a {@link javax.swing.JTextArea}.
 * <p/>
 * It also allows an additional display of custom icons on specific lines and displays tooltips for the text.
 * <p/>
 * <p>
 * To show line numbers just install this extender on the text component:
 * <pre>
 * {@code
 * JTextArea textArea = new JTextArea();
 * // any modifications here
 * LineNumberExtender lineNumberExtender = LineNumberExtender.installOn(textArea);
 * // more adjustments
 * JScrollPane scrollPane = new JScrollPane();
 * scrollPane.setViewportView(textArea);
 * }
 * </pre>
 * The line numbers are only shown if the {@link JTextComponent} provided to the {@link LineNumberExtender} is
 * embedded in a {@link JScrollPane}.
 * </p>
 *
 * <p>
 * To show icons you use the following interfaces after installing on the text component:
 * <ol>
 * <li>Create a {@link SourceViewAgent.SourceViewPlugin}.</li>
 * <li>
 * Set the {@link SourceViewAgent.SourceViewPlugin} using the {@link #setSourceViewPlugin(SourceViewAgent.SourceViewPlugin)} method.
 * </li>
 * </ol>
 * </p>
 *
 * @see SourceViewAgent
 * @see SourceViewAgent.SourceViewPlugin
 * @see SourceViewAgent.LineNumberPainter
 */
public class LineNumberExtender {

	/**
	 * The color of the line numbers.
	 *
	 * @see FsColors.Font
	 */
	private static final Color LINE_NUMBER_FONT_COLOR = FsColors.Font.GREY;

	/**
	 * The background color of the line number row header.
	 */
	private static final Color LINE_NUMBER_BACKGROUND_COLOR = new Color(0xe7e6ea);

	/**
	 * The text component used for this extender.
	 */
	private final JTextComponent _component;

	/**
	 * The specialists broker.
	 */
	private final SpecialistsBroker _broker;

	/**
	 * The text editing settings listener.
	 */
	private TextEditingSettingsAgent.Listener.Adapter _textEditingSettingsListener;

	/**
	 * The source view plugin.
	 */
	private SourceViewAgent.SourceViewPlugin _sourceViewPlugin;

	/**
	 * The line number row header for the line numbers. Is used as row header view of
	 * the text component's scroll pane.
	 */
	private LineNumberRowHeader _lineNumberRowHeader;

	/**
	 * Installs a <code>LineNumberExtender</code> on a <code>textComponent</code> that is contained by a {@link JScrollPane}.
	 *
	 * @param textComponent The textComponent to add the line numbers to
	 * @return A new <code>LineNumberExtender</code>
	 */
	public static LineNumberExtender installOn(final JTextComponent textComponent) {
		return new LineNumberExtender(textComponent, null);
	}

	/**
	 * Installs a <code>LineNumberExtender</code> on a <code>textComponent</code> that is contained by a {@link JScrollPane}.
	 *
	 * @param textComponent The textComponent to add the line numbers to
	 * @param broker        The specialists broker
	 * @return A new <code>LineNumberExtender</code>
	 */
	public static LineNumberExtender installOn(final JTextComponent textComponent, final SpecialistsBroker broker) {
		return new LineNumberExtender(textComponent, broker);
	}

	/**
	 * @param textComponent The text component used for this extender, not null
	 * @param broker        The specialists broker, may be null
	 */
	private LineNumberExtender(final JTextComponent textComponent, final SpecialistsBroker broker) {
		_component = textComponent;
		_broker = broker;

		// add hierarchy listener to the text component
		_component.addHierarchyListener(hierarchyEvent -> {
			// Only a parent change matters: the row header is a view of the enclosing scroll pane,
			// so it must be (re)attached whenever the component moves into or out of a viewport.
			if((hierarchyEvent.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				updateLineNumbers();
			}
		});
		updateLineNumbers();

		// install a text editing settings listener if possible
		final TextEditingSettingsAgent textEditingSettingsAgent = getTextEditingSettingsAgent(broker);
		if(textEditingSettingsAgent != null) {
			_textEditingSettingsListener = new TextEditingSettingsAgent.Listener.Adapter() {
				@Override
				public void onShowLineNumbersChanged() {
					updateLineNumbers();
				}
			};
			textEditingSettingsAgent.addListener(_textEditingSettingsListener);
		}
	}

	/**
	 * Updates the line numbers and ensures the EDT.
	 */
	private void updateLineNumbers() {
		final TextEditingSettingsAgent textEditingSettingsAgent = getTextEditingSettingsAgent(_broker);
		// Without a settings agent (null broker) line numbers are always shown; only an explicit
		// "off" setting removes the row header.
		if(textEditingSettingsAgent != null && !textEditingSettingsAgent.getShowLineNumbers()) {
			// no line numbers if disabled in the settings
			_lineNumberRowHeader = null;
		} else {
			// initialize the line number row header (-> install a document listener)
			_lineNumberRowHeader = new LineNumberRowHeader();
		}

		// The header object is built right away, but the scroll pane is changed on the EDT; the
		// lambda reads the field when it runs, so a later call's header wins.
		EventDispatchThreadHelper.invokeLater(() -> {
			final JScrollPane scrollPane = getScrollPane();
			if(scrollPane != null) {
				scrollPane.setRowHeaderView(_lineNumberRowHeader);

				if(_lineNumberRowHeader == null) {
					// Clearing the corner keeps a coloured patch from staying behind once the row
					// header is gone.
					scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, null);
				} else {
					// Set the lower left corner panel to the line number row header background color. Otherwise
					// the line number row header has a different background color then its lower left corner
					// (resp. the horizontal scrollbar).
					final JPanel lowerLeftCorner = new JPanel();
					lowerLeftCorner.setOpaque(true);
					lowerLeftCorner.setBackground(LINE_NUMBER_BACKGROUND_COLOR);
					scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, lowerLeftCorner);
				}
			}
		});
	}

	/**
	 * @param broker The specialist broker, may be null
	 * @return The text editing settings agent
	 */
	private TextEditingSettingsAgent getTextEditingSettingsAgent(final SpecialistsBroker broker) {
		return broker != null ? broker.requestSpecialist(TextEditingSettingsAgent.TYPE) : null;
	}

	/**
	 * @return The scroll pane, may be null
	 */
	private JScrollPane getScrollPane() {
		// The scroll pane is found only as the parent of a JViewport parent; a component placed
		// anywhere else gets no line numbers, and callers must handle null.
		final Container view = _component.getParent();
		if(view instanceof JViewport) {
			final Container pane = view.getParent();
			if(pane instanceof JScrollPane) {
				return (JScrollPane) pane;
			}
		}

		return null;
	}

	/**
	 * If set, registers this extender in the plugin and allows the use of icons in the line number column. Any
	 * previously set plugin is removed. Can be null to remove the plugin. If null events for line clicks and
	 * tooltips are not forwarded to the plugin.
	 *
	 * @param sourceViewPlugin The plugin to register or null to remove
	 */
	public void setSourceViewPlugin(final SourceViewAgent.SourceViewPlugin sourceViewPlugin) {
		// remove previously installed tooltip listeners
		for(final MouseMotionListener listener : _component.getMouseMotionListeners()) {
			// A TooltipMouseMotionListener is registered both as motion and as mouse listener, so
			// both lists are purged to keep one plugin from stacking on another.
			if(listener instanceof TooltipMouseMotionListener) {
				_component.removeMouseMotionListener(listener);
			}
		}
		for(final MouseListener listener : _component.getMouseListeners()) {
			if(listener instanceof TooltipMouseMotionListener) {
				_component.removeMouseListener(listener);
			}
		}

		// install event listeners
		_sourceViewPlugin = sourceViewPlugin;
		if(_sourceViewPlugin != null) {
			final TooltipMouseMotionListener listener = new TooltipMouseMotionListener(_sourceViewPlugin);
			_component.addMouseMotionListener(listener);
			_component.addMouseListener(listener);
		}

		// repaint line numbers
		if(_lineNumberRowHeader != null) {
			// The installed header is refreshed only when line numbers are showing; it reads the
			// current plugin when painting.
			_lineNumberRowHeader.invalidate();

			final JScrollPane scrollPane = getScrollPane();
			if(scrollPane != null) {
				scrollPane.invalidate();
				scrollPane.repaint();
			}
		}
	}

	/**
	 * Has no effect.
	 *
	 * @param enabled The enabled flag
	 */
	public void setEnabled(final boolean enabled) {
	}

	/**
	 * DocumentListener that informs the plugin about changed lines and refreshes the row header.
	 */
	private class SyntaxDocumentListener implements DocumentListener {

		private int _currentLinesAmount;

		private SyntaxDocumentListener(final LineNumberRowHeader lineNumberRowHeader) {
			// This writes the outer extender's field, not one of its own, so building a listener
			// replaces the extender's current header.
			_lineNumberRowHeader = lineNumberRowHeader;
			_currentLinesAmount = getLineCount(_component.getText());
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			updateBreakpoints(e.getDocument(), e.getOffset(), true);
			changedUpdate(e);
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			updateBreakpoints(e.getDocument(), e.getOffset(), false);
			changedUpdate(e);
		}

		private void updateBreakpoints(final Document document, final int offset, final boolean insert) {
			if(_sourceViewPlugin != null && !_sourceViewPlugin.isAdjusting()) {
				try {
					// The plugin is told only when the total line count changes; edits within one
					// line are not reported.
					final int newLinesAmount = getLineCount(document.getText(0, document.getLength()));
					if(newLinesAmount != _currentLinesAmount) {
						String prefix = _component.getText(0, offset);
						// The start line is 1-based: a prefix with no '\n' counts as line 1.
						int startLine = getLineCount(prefix);
						if(insert) {
							// Inserting a '\n' right after a blank or whitespace-only line counts
							// as inserting before the current line, so the start moves up by one.
							if(endsWithEmptyLine(prefix) && _component.getText(offset, 1).charAt(0) == '\n') {
								startLine--;
							}
						} else {
							String suffix = _component.getText(offset, _component.getText().length() - offset);
							// When the text following a removal begins with a blank line, the
							// removed lines are taken to begin one line further down.
							if(startsWithEmptyLine(suffix)) {
								startLine++;
							}
						}
						// Positive when lines were added, negative when lines were removed; for
						// example 10 lines becoming 7 gives -3.
						final int changedLinesAmount = newLinesAmount - _currentLinesAmount;
						if(_sourceViewPlugin.textChanged(startLine, changedLinesAmount)) {
							// repaint both the scroll pane and the row header for the plugin to take effect
							SwingUtilities.invokeLater(() -> {
								final JScrollPane scrollPane = getScrollPane();
								if(scrollPane != null) {
									scrollPane.revalidate();
									scrollPane.repaint();
								}
								if(_lineNumberRowHeader != null) {
									_lineNumberRowHeader.invalidate();
								}
							});
						}
					}
				} catch(BadLocationException e) {
					// do nothing
				}
			}
			try {
				// This runs even when the plugin is busy or absent, so the next change is compared
				// against the real current count.
				_currentLinesAmount = getLineCount(document.getText(0, document.getLength()));
			} catch(BadLocationException e) {
				// do nothing
			}
		}

		private boolean endsWithEmptyLine(String str) {
			for(int i = str.length() - 1; i >= 0; i--) {
				char chr = str.charAt(i);
				if(chr == '\n') return true;
				if(chr != '\t' && chr != ' ') return false;
			}
			// Empty or whitespace-only input counts as an empty line.
			return true;
		}

		private boolean startsWithEmptyLine(String str) {
			for(int i = 0; i < str.length(); i++) {
				char chr = str.charAt(i);
				if(chr == '\n') return true;
				if(chr != '\t' && chr != ' ') return false;
			}
			return true;
		}

		private int getLineCount(String str) {
			// The count is '\n' plus one, so "" gives 1 and "a\nb\n" gives 3.
			return (int) str.chars().filter(c -> c == '\n').count() + 1;
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			try {
				final Document document = e.getDocument();
				_currentLinesAmount = getLineCount(document.getText(0, document.getLength()));
			} catch(BadLocationException e1) {
				// do nothing
			}
			if(_lineNumberRowHeader != null) {
				_lineNumberRowHeader.invalidate();
			}
		}
	}

	/**
	 * This JViewport displays the line numbers and is installed as row header view
	 * of the text component's scroll pane.
	 */
	private class LineNumberRowHeader extends JViewport {

		private static final int PADDING = 2;

		private final Rectangle _rectangle;
		private final int _height;
		private final int _columnWidth;
		private final MouseAdapter _mouseAdapter;
		private int _width;

		LineNumberRowHeader() {
			final Document document = _component.getDocument();
			if(document instanceof AbstractDocument) {
				// Only one SyntaxDocumentListener per document: every new header would otherwise
				// add another and the plugin would see each change many times.
				if(!isSyntaxDocumentListenerRegistered((AbstractDocument) document)) {
					document.addDocumentListener(new SyntaxDocumentListener(this));
				}
			}

			// font metrics are only calculated once
			final FontMetrics fontMetrics = getFontMetrics(_component.getFont());
			_height = fontMetrics.getHeight();
			// Uses the width of one digit as the column unit; this works well for monospaced
			// fonts.
			_columnWidth = fontMetrics.stringWidth("9"); //$NON-NLS-1$
			_width = _columnWidth + PADDING * 2;

			_rectangle = new Rectangle();

			_mouseAdapter = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if(e.isPopupTrigger()) {
						mouseClicked(e);
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if(e.isPopupTrigger()) {
						mouseClicked(e);
					}
				}

				// forwards clicks on a line number to the plugin
				@Override
				public void mouseClicked(MouseEvent e) {
					final int lineCount = getLineCount();
					// Gives a 0-based line from the click height; it is not bounded below, and
					// clicks on the last row may reach lineCount.
					final int line = e.getY() / _height;
					if(line <= lineCount && !e.isPopupTrigger() &&
							_sourceViewPlugin != null && _sourceViewPlugin.lineNumberClicked(line)) {
						invalidate();
					}
				}
			};
			addMouseListener(_mouseAdapter);
		}

		private boolean isSyntaxDocumentListenerRegistered(AbstractDocument document) {
			final DocumentListener[] documentListeners = document.getDocumentListeners();
			for(DocumentListener listener : documentListeners) {
				if(listener instanceof SyntaxDocumentListener) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Dimension getPreferredSize() {
			final int lineCount = getLineCount();
			_width = getPreferredWidth(lineCount);
			// PADDING is added again on top of getPreferredWidth, so the header is wider than the
			// painted number area by 2*PADDING.
			return new Dimension(_width + PADDING * 2, _component.getPreferredSize().height);
		}

		@Override
		public void invalidate() {
			super.invalidate();
			// Invalidating also triggers a repaint, so the callers that only invalidate still
			// update the display.
			repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			GuiUtil.configureGraphics(g);

			// get visible rectangle of inner pane to iterate over visible lines
			_component.computeVisibleRect(_rectangle);
			// Starts one line above the first visible one and paints up to 3 lines past the
			// bottom, so partly visible rows at both edges are drawn.
			int line = (_rectangle.y / _height) - 1; // take upper border into account for better painting
			final int lineCount = getLineCount();
			_width = getPreferredWidth(lineCount);
			final int lastLine = Math.min(line + (_rectangle.height / _height) + 3, // same as first
					lineCount);

			// this is a line view, so we set the width to this width so the clipping (see below) works correctly
			_rectangle.x = 0;
			_rectangle.width = getWidth();

			g.setColor(LINE_NUMBER_BACKGROUND_COLOR);
			g.fillRect(_rectangle.x, _rectangle.y, _rectangle.width, _rectangle.height); // remove old row backgrounds

			// paint every visible (including a little on the upper and lower offset) line
			final PainterCallback painterCallback = new PainterCallback(g, _width, _columnWidth, _height);
			while(line < lastLine) {
				painterCallback.setLineNumber(line);
				painterCallback.doPaint();
				line++;
			}
		}

		private int getLineCount() {
			// The line count is derived from the preferred height divided by font height, not from
			// the document text; this assumes every line is one font height tall.
			return _component.getPreferredSize().height / _height;
		}

		private int getPreferredWidth(final int lineCount) {
			final int numLetters = Integer.toString(lineCount).length();
			// One additional column is left for icons; for example, 120 lines with a 7px digit
			// gives 3*7+4+7 = 32.
			return (numLetters * _columnWidth) + PADDING * 2 + _columnWidth;
		}
	}

	/**
	 * Painter for a line.
	 */
	private class PainterCallback implements SourceViewAgent.LineNumberPainter {

		/**
		 * The graphics used for painting.
		 */
		private final Graphics _graphics;

		/**
		 * The width of the space to paint in.
		 */
		private final int _width;

		/**
		 * The width of one letter.
		 */
		private final int _letterWidth;

		/**
		 * The height of one letter.
		 */
		private final int _letterHeight;

		/**
		 * The line number to paint.
		 */
		private int _lineNumber;

		PainterCallback(final Graphics graphics, final int width, final int letterWidth, final int letterHeight) {
			_graphics = graphics;
			_width = width;
			_letterWidth = letterWidth;
			_letterHeight = letterHeight;
		}

		void setLineNumber(final int lineNumber) {
			_lineNumber = lineNumber;
		}

		void doPaint() {
			// The plugin paints the line itself when it returns true; otherwise the default grey
			// number is drawn.
			if(_sourceViewPlugin == null || !_sourceViewPlugin.paintLineNumber(_lineNumber, this)) {
				setColor(LINE_NUMBER_FONT_COLOR);
				paintLineNumber();
			}
		}

		@Override
		public void setColor(final Color color) {
			_graphics.setColor(color);
		}

		@Override
		public void paintLineNumber() {
			final String s = Integer.toString(_lineNumber + 1);
			// Right-aligns the number, keeping one letter column free at the right edge for an
			// icon.
			final int x = _width - (s.length() + 1) * _letterWidth;
			// The -4 moves the baseline up into the line cell; line n fills y from n*height up to
			// (n+1)*height.
			_graphics.drawString(s, x, _letterHeight * (_lineNumber + 1) - 4);
		}

		@Override
		public void paintBackground() {
			_graphics.fillRect(0, _letterHeight * _lineNumber, 100, _letterHeight);
		}

		@Override
		public void paintIcon(final Icon icon) {
			final int width = icon.getIconWidth();
			final int height = icon.getIconHeight();
			// Centres the icon in the rightmost letter column, which paintLineNumber keeps empty.
			final int x = _width - _letterWidth + ((_letterWidth - width) / 2) + 2;
			final int y = _letterHeight * _lineNumber + ((_letterHeight - height) / 2) + 1;
			icon.paintIcon(null, _graphics, x, y);
		}
	}

	/**
	 * Forwards mouseMoved and left mousePressed events to a <code>SourceViewAgent.SourceViewPlugin</code> instance.
	 *
	 */
	private static class TooltipMouseMotionListener extends MouseAdapter {

		private final SourceViewAgent.SourceViewPlugin _plugin;

		/**
		 * Initialises a TooltipMouseMotionListener with the plugin object to obtain text information from.
		 *
		 * @param plugin SourceViewPlugin
		 */
		TooltipMouseMotionListener(final SourceViewAgent.SourceViewPlugin plugin) {
			_plugin = plugin;
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// only allow left mouse button
			if(e.getButton() == MouseEvent.BUTTON1) {
				final JTextComponent source = (JTextComponent) e.getSource();
				int modelIndex = source.viewToModel(e.getPoint());
				final int row = rowAt(source, modelIndex);
				final int column = columnAt(source, modelIndex);
				_plugin.textClicked(row, column);
			}
		}

		@Override
		public void mouseMoved(final MouseEvent e) {
			final JTextComponent source = (JTextComponent) e.getSource();
			int modelIndex = source.viewToModel(e.getPoint());
			final int row = rowAt(source, modelIndex);
			final int column = columnAt(source, modelIndex);
			final String toolTip = _plugin.getToolTip(row, column);
			source.setToolTipText(toolTip);
		}

		private static int rowAt(JTextComponent source, int pos) {
			// Counts visual rows by stepping from one row start to the row before it; this keeps
			// wrapped rows separate. Offset 0 is row 1.
			int rn = (pos == 0) ? 1 : 0;
			try {
				int offs = pos;
				while(offs > 0) {
					offs = Utilities.getRowStart(source, offs) - 1;
					rn++;
				}
			} catch(BadLocationException e) {
				/* nothing to do */
			}
			return rn;
		}

		private int columnAt(final JTextComponent source, int pos) {
			try {
				// The column is 1-based, and -1 means the position could not be resolved.
				return pos - Utilities.getRowStart(source, pos) + 1;
			} catch(final BadLocationException e) {
				return -1;
			}
		}
	}
}
