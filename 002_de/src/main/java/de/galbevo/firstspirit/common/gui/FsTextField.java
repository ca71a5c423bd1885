package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.GuiUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;

import javax.swing.FocusManager;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * This class provides a text field with an optional placeholder and a way to mark it invalid.
 */
public class FsTextField extends JTextField {

	/**
	 * Creates a default {@code FsTextField}.
	 */
	public FsTextField() {
		// The focus listener repaints the field so the placeholder hides when focus arrives and
		// returns when focus leaves.
		addFocusListener(new RepaintOnFocus());
		installFeatures();
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	public void setGuiTestName(final String name) {
		GuiUtil.setGuiTestName(this, name);
	}

	/**
	 * Creates a default {@code FsTextField}, optionally installing default drag and drop support.
	 * This can used if you don't want to enable the drag support.
	 *
	 * @param installDefaultDragAndDropSupport if Drag and Drop for Variables should be used
	 */
	public FsTextField(final boolean installDefaultDragAndDropSupport) {
		addFocusListener(new RepaintOnFocus());
		if(installDefaultDragAndDropSupport) {
			installFeatures();
		} else {
			// Without features the client property is set to true instead of installing drag
			// support through TextComponentFeatures.
			putClientProperty("DragRecognitionSupportEnabled", true);
		}
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	/**
	 * Creates a {@code FsTextField} with initial text content.
	 *
	 * @param text content of the text field
	 */
	public FsTextField(final String text) {
		super(text);
		installFeatures();
		addFocusListener(new RepaintOnFocus());
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	/**
	 * Creates a {@code FsTextField} with given number of {@code columns}.
	 *
	 * @param columns number of columns
	 */
	public FsTextField(final int columns) {
		// The delegate constructor adds nothing, so features and the listener are installed here
		// exactly once.
		this("", columns);
		installFeatures();
		addFocusListener(new RepaintOnFocus());
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	/**
	 * Creates a {@code FsTextField} with initial text content and given number
	 * of {@code columns}.
	 *
	 * @param text    content of the text field
	 * @param columns number of columns
	 */
	public FsTextField(final String text, final int columns) {
		// This constructor adds neither the focus listener nor the features, so the placeholder is
		// not repainted on focus changes.
		super(text, columns);
		GuiUtil .setGuiTestName(this, getClass().getName());
	}

	/**
	 * Create a {@code FsTextField} assigned to the {@link Document} with
	 * initial text content and number of {@code columns}.
	 *
	 * @param doc     document to be assigned (optional)
	 * @param text    content of the text field
	 * @param columns number of columns
	 */
	public FsTextField(final Document doc, final String text, final int columns) {
		super(doc, text, columns);
		addFocusListener(new RepaintOnFocus());
		installFeatures();
		GuiUtil.setGuiTestName(this, getClass().getName());
	}

	private void installFeatures() {
		final TextComponentFeatures textComponentFeatures = LookUp.get(TextComponentFeatures.class);
		if (textComponentFeatures != null) {
			textComponentFeatures.installUndoSupport(this);
			textComponentFeatures.installFindReplaceSupport(this);
			textComponentFeatures.installDragSupport(this);
			textComponentFeatures.installFontAdjustment(this);
		}
	}

	/**
	 * Getter for the placeholder.
	 *
	 * @return placeholder
	 */
	public String getPlaceholder() {
		return _placeholder;
	}

	/**
	 * Setter for the placeholder.
	 */
	public void setPlaceholder(final String placeholder) {
		_placeholder = placeholder;
	}

	/** {@inheritDoc} */
	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		// The placeholder is drawn only when it is non-empty, the text is empty, and this field
		// does not own keyboard focus.
		if (_placeholder != null && !_placeholder.isEmpty() && getText().isEmpty() && !(FocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == this)) {
			// A copy of the Graphics is used so the color and font changes do not affect later
			// painting; it is disposed at the end.
			final Graphics2D g2 = (Graphics2D) g.create();
			GuiUtil.configureGraphics(g2);
			g2.setColor(Color.gray);
			g2.setFont(getFont().deriveFont(java.awt.Font.ITALIC));

			final Rectangle2D bounds = getFontMetrics(getFont()).getStringBounds(_placeholder, g2);

			final Insets insets = getInsets();
			final int baseline = getBaseline((int) bounds.getWidth(), (int) bounds.getHeight());
			// The text is drawn at the baseline plus the space below it inside the insets, which
			// places it at the bottom inner edge.
			final int desc = getHeight() - insets.top - insets.bottom - baseline;
			final int x = insets.left;
			final int y = baseline + desc;
			g2.drawString(_placeholder, x, y);
			g2.dispose();
		}
	}

	/**
	 * Marks the text field as invalid by setting its component name.
	 */
	public void markInvalid(final boolean isInvalid) {
		// The state is stored only as the component name, which is "InvalidTextField" when invalid
		// and null otherwise, so any other name set earlier is overwritten.
		if (isInvalid) {
			setName("InvalidTextField");
		} else {
			setName(null);
		}
	}

	private class RepaintOnFocus implements FocusListener {

		@Override
		public void focusGained(final FocusEvent e) {
			repaint();
		}

		@Override
		public void focusLost(final FocusEvent e) {
			repaint();
		}
	}

	/**
	 * Placeholder for the text field.
	 */
	private String _placeholder;
}
