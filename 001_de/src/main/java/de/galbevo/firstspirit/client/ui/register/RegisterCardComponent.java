/*
 * Each card in a JRegister is a panel with an optional title strip at the top and its content
 * component in the centre. open() and close() change the _open flag and fire the "open" property
 * change at once. The visual work runs later through EventDispatchThreadHelper.invokeLater: the
 * title state, the view's visibility, the minimum height and the relayout. A card without a title
 * starts open, and close() leaves it unchanged.
 */
package de.galbevo.firstspirit.client.ui.register;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

class RegisterCardComponent extends JPanel {

	public static final String PROPERTY_OPEN = "open";

	private final RegisterCardConfiguration _configuration;
	private RegisterCardTitle _title;
	private JComponent _view;
	private boolean _open;

	RegisterCardComponent(JRegister register, RegisterCardContext context, boolean addTitle) {
		super(new BorderLayout(0, 0));
		_configuration = context.getConfiguration();

		if(addTitle) {
			_title = RegisterCardTitle.of(register, context);
			add(_title, BorderLayout.NORTH);
			// The closed minimum height is just the title's height, and JRegister.resize never
			// shrinks a card below its minimum height.
			setMinimumSize(new Dimension(1, _title.getPreferredSize().height));
		} else {
			// Without a title there is nothing to click or drag, so the card can only ever be
			// open.
			_open = true;
		}
	}

	public void beResizable(boolean resizable) {
		if(_title != null) {
			_title.beResizable(resizable);
		}
	}

	public boolean isOpen() {
		return _open;
	}

	public void open() {
		_open = true;
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override public void run() {
				if(_title != null) {
					_title.beOpened(true);
				}

				boolean created = _view != null;
				if (!created) {
					// The content is fetched from the configuration only on the first open and is
					// reused on every later open.
					_view = _configuration.getComponent();
					add(_view, BorderLayout.CENTER);
				}

				// The minimum height grows by the content's minimum height, so resizing keeps the
				// title and the content visible.
				setMinimumSize(new Dimension(1, getMinimumSize().height + _view.getMinimumSize().height));

				_view.setVisible(true);
				revalidate();
				repaint();
			}
		});

		firePropertyChange(PROPERTY_OPEN, false, _open);
	}

	public void close() {
		// Nur wenn wir den Title haben. Den Titel haben wir ja nur nicht wenn wir die erste Karteikarte sind.
		if(_title == null) {
			return;
		}

		// The flag changes before the deferred repaint, so JRegister's weight logic already sees
		// this card as closed.
		_open = false;
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override public void run() {
				if(_title != null) {
					_title.beOpened(false);
				}

				if(_view != null) {
					_view.setVisible(false);
				}

				if(_title != null) {
					setMinimumSize(new Dimension(1, _title.getPreferredSize().height));
				}

				revalidate();
				repaint();
			}
		});

		firePropertyChange(PROPERTY_OPEN, true, _open);
	}

}
