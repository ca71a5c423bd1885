package de.galbevo.firstspirit.ui.common.swing.text;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A very simple StyledEditorKit with wrapping disabled. In order to apply this to a text component, set the
 * content type to {@code text/plain} and call {@code textPane.setEditorKitForContentType("text/plain", new NoWrapEditorKit());}
 *
 */
public class NoWrapEditorKit extends StyledEditorKit implements ViewFactory {

	private static final long serialVersionUID = 0L;

	@Override
	public ViewFactory getViewFactory() {
		return this;
	}

	@Override
	public View create(Element elem) {
		// Only paragraph elements are replaced; every other element uses the standard styled
		// views.
		if("paragraph".equals(elem.getName())) {
			return new NoWrapParagraphView(elem);
		}
		return super.getViewFactory().create(elem);
	}

	private static class NoWrapParagraphView extends ParagraphView {

		private NoWrapParagraphView(Element elem) {
			super(elem);

			// set the layout span to "infinity" so we have a view that is not broken up into
			// virtual "paragraph rows".
			layoutSpan = Integer.MAX_VALUE;
		}

		@Override
		protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
			r = super.calculateMinorAxisRequirements(axis, r);
			// Making the minimum equal to the preferred width keeps the view from shrinking below
			// its longest line, so a scroll pane shows a horizontal scrollbar.
			r.minimum = r.preferred;
			r.maximum = Integer.MAX_VALUE;
			return r;
		}
	}
}
