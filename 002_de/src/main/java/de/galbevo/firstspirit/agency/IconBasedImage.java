/*
 * Wraps a Swing icon as an Image: the icon is both the source and what supply passes to the
 * consumer's icon overload.
 */
package de.galbevo.firstspirit.agency;

import javax.swing.Icon;

public class IconBasedImage implements Image<Icon> {

	private final Icon _icon;

	public IconBasedImage(final Icon icon) {
		_icon = icon;
	}

	@Override
	public Icon getSource() {
		return _icon;
	}

	@Override
	public <O> O supply(final Image.Consumer<O> consumer) {
		return consumer.consume(_icon);
	}

}
