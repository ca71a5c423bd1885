package de.galbevo.firstspirit.ui.views.aspects.navigationbar;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContextImpl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Horizontal navigation bar; items and buttons are laid out left to right with a fixed gap.
 * A popup created on activation opens below the activated element, right aligned.
 */
public class NavigationbarImpl extends JPanel implements Navigationbar
{
	/**
	 * Pixels between elements, and between the bar's edge and its elements.
	 */
	private final int _gap;

	/**
	 * @param gap the gap in pixels between the elements and around the bar
	 */
	public NavigationbarImpl(final int gap)
	{
		super();
		_gap = gap;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		// Installs the gap-wide empty border before anything is added.
		setBorderColor(null);
	}

	@Override
	public void addItem(final Item.Model model)
	{
		final ItemImpl item = new ItemImpl(model);
		// The model gets its handle before the label is added, so it may set text and icon first.
		model.setTool(item);
		addElement(item.getComponent());
	}

	@Override
	public void addButton(final Button.Model model)
	{
		final ButtonImpl button = new ButtonImpl(model);
		model.setTool(button);
		addElement(button.getComponent());
	}

	@Override
	public void addSpacer()
	{
		// Comes on top of the gap that addElement puts before the next element. With a gap of 4, 8
		// px follow the spacer.
		add(Box.createHorizontalStrut(_gap));
		update();
	}

	@Override
	public void setBorderColor(final Color color)
	{
		if (color != null)
		{
			// The line takes 1 px, so the inner empty border is 1 px less and the total stays the
			// gap: 1 + 4 = 5 for a gap of 5.
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color),
					BorderFactory.createEmptyBorder(_gap - 1, _gap - 1, _gap - 1, _gap - 1)));
		}
		else
		{
			setBorder(BorderFactory.createEmptyBorder(_gap, _gap, _gap, _gap));
		}
		repaint();
	}

	/**
	 * Removes all elements, so the bar can be set up again.
	 */
	public void clear()
	{
		removeAll();
		update();
	}

	private void addElement(final JComponent component)
	{
		// Struts go only between elements, never before the first.
		if (getComponentCount() > 0)
		{
			add(Box.createHorizontalStrut(_gap));
		}
		add(component);
		update();
	}

	private void update()
	{
		// revalidate lays the bar out again after adding or removing; repaint clears what removed
		// elements left behind.
		revalidate();
		repaint();
	}

	private static ExecutionContextImpl createContext(final JComponent invoker, final EventObject event)
	{
		// The invoker's width and height with RIGHT and TOP place a popup below the element, right
		// aligned.
		return new ExecutionContextImpl(invoker, invoker.getWidth(), invoker.getHeight(), SwingConstants.RIGHT, SwingConstants.TOP, event);
	}

	//-------------------------------------------
	// NESTS
	//-------------------------------------------

	private static class ItemImpl implements Item
	{
		private final JLabel _label;

		ItemImpl(final Item.Model model)
		{
			_label = new JLabel();
			_label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			_label.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(final MouseEvent e)
				{
					// Only the left button activates; other clicks are ignored.
					if (SwingUtilities.isLeftMouseButton(e))
					{
						model.onActivation(createContext(_label, e));
					}
				}
			});
		}

		@Override
		public void setText(final String text)
		{
			_label.setText(text);
		}

		@Override
		public void setIcon(final Icon icon)
		{
			_label.setIcon(icon);
		}

		@Override
		public void setTooltipText(final String tooltipText)
		{
			_label.setToolTipText(tooltipText);
		}

		@Override
		public void setIconPosition(final IconPosition iconPosition)
		{
			// the text stands on the other side of the icon
			_label.setHorizontalTextPosition(iconPosition == IconPosition.RIGHT ? SwingConstants.LEFT : SwingConstants.RIGHT);
		}

		JComponent getComponent()
		{
			return _label;
		}
	}

	private static class ButtonImpl implements Button
	{
		/**
		 * Same key in every button; each button has its own action map, so they do not clash.
		 */
		private static final String KEY_ACTION = "navigationbar.activate";

		private final JButton _button;
		private final Button.Model _model;
		private KeyStroke _keyStroke;

		ButtonImpl(final Button.Model model)
		{
			_model = model;
			_button = new JButton();
			_button.setBorder(BorderFactory.createEmptyBorder());
			_button.setContentAreaFilled(false);
			// Not focusable, so a click leaves the focus where it was.
			_button.setFocusable(false);
			_button.setRolloverEnabled(true);
			_button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					_model.onActivation(createContext(_button, e));
				}
			});
			// The action is registered once; setKeyStroke only binds or unbinds the key.
			_button.getActionMap().put(KEY_ACTION, new AbstractAction()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// The key works anywhere in the window, so the action checks that the button
					// could be clicked.
					if (_button.isEnabled() && _button.isShowing())
					{
						_model.onActivation(createContext(_button, e));
					}
				}
			});
		}

		@Override
		public void setIcon(final Icon icon)
		{
			_button.setIcon(icon);
		}

		@Override
		public void setRolloverIcon(final Icon icon)
		{
			_button.setRolloverIcon(icon);
		}

		@Override
		public void setPressedIcon(final Icon icon)
		{
			_button.setPressedIcon(icon);
		}

		@Override
		public void setToolTipText(final String toolTipText)
		{
			_button.setToolTipText(toolTipText);
		}

		@Override
		public void setKeyStroke(final KeyStroke keyStroke)
		{
			// Unbinds the old key first, so replacing it leaves only the new one active; null just
			// unbinds.
			if (_keyStroke != null)
			{
				_button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(_keyStroke);
			}
			_keyStroke = keyStroke;
			if (keyStroke != null)
			{
				_button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, KEY_ACTION);
			}
		}

		JComponent getComponent()
		{
			return _button;
		}
	}
}
