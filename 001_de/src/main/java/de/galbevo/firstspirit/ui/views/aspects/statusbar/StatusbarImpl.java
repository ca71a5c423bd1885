/*
 * Builds a Swing status bar on one StatusPanel. Each add method creates a widget, gives it to the
 * caller's model through setTool so the model can configure and keep it, then appends its
 * component and revalidates. Labels wrap a smaller-font JLabel; setting a click handler swaps the
 * mouse listener, hand cursor and underline together. Text fields wrap a RestrictedTextField in a
 * panel, select all on focus and report Enter to their model. Spacers and fillers only shape the
 * layout.
 */
package de.galbevo.firstspirit.ui.views.aspects.statusbar;

import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContextImpl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The status bar.
 */
public class StatusbarImpl implements Statusbar
{
 // -- Attributes --------------------------------------------------------------------------------

	private final StatusPanel _statusPanel = new StatusPanel();

 // -- Methods -----------------------------------------------------------------------------------

	public void clear()
	{
		_statusPanel.clear();
		repaint();
	}

	public void addLabel(final Label.Model model)
	{
		final LabelImpl label = new LabelImpl();
		// setTool runs before the component is added, so text or an icon the model sets here is
		// already in place when the label first shows.
		model.setTool(label);
		_statusPanel.add(label.getComponent());
		repaint();
	}

	public void addTextField(final TextField.Model model)
	{
		final TextFieldImpl textField = new TextFieldImpl(model);
		model.setTool(textField);
		// The icon is read only after setTool returns and is added at most once. An icon the model
		// sets inside setTool is placed before the field; one set later is stored but not added to
		// the panel.
		final Icon icon = textField.getIcon();
		if (icon != null) _statusPanel.addIcon(icon);
		_statusPanel.add(textField.getComponent());
		repaint();
	}

	@Override
	public void addSpacer()
	{
		// A fixed 6-pixel gap, unlike addFiller, which leaves the stretching to the panel's own
		// filler.
		_statusPanel.add(Box.createHorizontalStrut(6));
		repaint();
	}

	@Override
	public void addFiller()
	{
		_statusPanel.addFiller();
		repaint();
	}

	/**
	 * Every mutator ends here so the panel recomputes its layout after its children change and
	 * then redraws.
	 */
	private void repaint()
	{
		getComponent().revalidate();
		getComponent().repaint();
	}

	public JComponent getComponent()
	{
		return _statusPanel.getComponent();
	}

 // -- Nests -------------------------------------------------------------------------------------

	private static class LabelImpl implements Label
	{
		private final StatusbarLabel _label = new StatusbarLabel();
		private MouseAdapter _mouseListener;

		public LabelImpl()
		{
			super();
		}

		public void setIcon(final Icon icon)
		{
			_label.setIcon(icon);
		}

		public void setText(final String text)
		{
			_label.setText(text);
		}

		public void setForeground(final Color color)
		{
			_label.setForeground(color);
		}

		public void setToolTipText(final String toolTipText)
		{
			_label.setToolTipText(toolTipText);
		}

		public void setClickHandler(final ClickHandler handler)
		{
			// remove existing mouse-listener
			if (_mouseListener != null)
			{
				_label.removeMouseListener(_mouseListener);
				_mouseListener = null;
			}
			// add new event listener
			if (handler != null)
			{
				_mouseListener = new MouseAdapter()
				{
					@Override
					public void mouseEntered(final MouseEvent e) {
						_label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(final MouseEvent e) {
						_label.setCursor(Cursor.getDefaultCursor());
					}

					@Override
					public void mouseClicked(final MouseEvent e) {
						// Only the first click of a sequence activates. A double click delivers a
						// second event with count 2, which is ignored.
						if (e.getClickCount() == 1)
						{
							final ExecutionContextImpl executionContext = new ExecutionContextImpl(_label, 0, 1, 2, 3, e);
							handler.onActivation(executionContext);
						}
					}
				};
				_label.addMouseListener(_mouseListener);
			}
			// underline text
			_label.setUnderlined(handler != null);
		}

		@Override
		public void setGuiTestIdentifier(String guiTestIdentifier)
		{
			GuiUtil.setGuiTestName(_label, guiTestIdentifier);
		}

		public JComponent getComponent()
		{
			return _label;
		}
	}

	private static class TextFieldImpl implements TextField
	{
		private final RestrictedTextField _textField = new RestrictedTextField(5);
		private JPanel _component;
		private Icon _icon;

		TextFieldImpl(final Model model)
		{
			super();
			final Font font = _textField.getFont();
			// Text is right-aligned, one point smaller than the default font, and uses the
			// look-and-feel's inactive text colour.
			_textField.setHorizontalAlignment(SwingConstants.RIGHT);
			_textField.setFont(font.deriveFont(font.getSize() - 1f));
			_textField.setForeground(UIManager.getColor("textInactiveText"));
			_textField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(final FocusEvent e)
				{
					// Selecting everything on focus lets typed input replace the previous value.
					_textField.selectAll();
				}
			});
			// Enter is bound only while this field has focus. The model is handed this wrapper,
			// not the Swing field.
			_textField.registerKeyboardAction(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					model.onActivation(TextFieldImpl.this);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		}

		public void setCharset(final Charset charset)
		{
			// With null the field gets a null charset. LETTERS allows ASCII letters and
			// underscore, NUMBERS allows digits, and LETTERS_NUMBERS falls to the default, which
			// allows both.
			if (charset != null) switch (charset)
			{
				case LETTERS:
					_textField.setAllowedCharset("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_");
					break;
				case NUMBERS:
					_textField.setAllowedCharset("0123456789");
					break;
				default:
					_textField.setAllowedCharset("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
			}
			else
				_textField.setAllowedCharset(null);
		}

		public void setIcon(final Icon icon)
		{
			_icon = icon;
		}

		public String getText()
		{
			return _textField.getText();
		}

		public void setText(final String text)
		{
			_textField.setText(text);
		}

		public Icon getIcon()
		{
			return _icon;
		}

		public JComponent getComponent()
		{
			// The FlowLayout panel is built on first call, so later calls return the same panel.
			if (_component == null)
			{
				_component = new JPanel(new FlowLayout());
				_component.add(_textField);
			}
			return _component;
		}
	}

	private static class StatusbarLabel extends JLabel
	{
		public StatusbarLabel()
		{
			super();
			final Font font = getFont();
			// The font is made one point smaller. setForeground(null) then goes through the
			// override below and applies its fallback colour.
			setFont(font.deriveFont(font.getSize() - 1f));
			setForeground(null);
		}

		@SuppressWarnings("unchecked")
		public void setUnderlined(final boolean underlined)
		{
			final Font font = getFont();
			// Adds or removes UNDERLINE in the font's attribute map and derives a new font from
			// it, so the reduced size from the constructor is kept.
			final Map fontAttributes = font.getAttributes();
			if (underlined)
				fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			else
				fontAttributes.remove(TextAttribute.UNDERLINE);
			setFont(font.deriveFont(fontAttributes));
		}

		@Override
		public void setForeground(final Color color)
		{
			// A null colour falls back to the look-and-feel's inactive text colour.
			super.setForeground(color != null ? color : UIManager.getColor("textInactiveText"));
		}

		@Override
		public Point getToolTipLocation(final MouseEvent event)
		{
			// The tooltip always appears at a fixed point 17 pixels above the label's top-left
			// corner, wherever the pointer is.
			return new Point(0, -17);
		}
	}
}
