package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.common.gui.Iconable;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.store.access.templatestore.TableTemplateImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A renderer for {@code GomPicture} components.
 */
public class GomPictureFormDataRenderer extends FormDataValueRenderer<GomPicture> implements Iconable {
	/**
	 * Rows taller than this pixel height count as multi-row, and the label is then centred in
	 * getRendererComponent.
	 */
	private static final int DEFAULT_SINGLE_ROW_HEIGHT = TableTemplateImpl.getPixelRowHeight();
	/**
	 * The value to indicate a preview image or the file-extension based.
	 */
	private static final String PREVIEW_IMAGE = "previewImage";
	/**
	 * Context needed to determine user-language
	 */
	private final GadgetActionEvent.GadgetUIContext _context;
	/**
	 * The name of the field to display the picture from.
	 */
	private final String _fieldName;
	/**
	 * The containing component.
	 */
	private final JPanel _wrapperPanel;
	/**
	 * The label inside the wrapper panel showing the icon.
	 */
	private final JLabel _component;
	/**
	 * The label to render the displayed name and smaller.
	 */
	private final JLabel _caption;
	/**
	 * The current value.
	 */
	private String _stringValue;
	/**
	 * The current icon
	 */
	private Icon _icon;
	/**
	 * The current row height.
	 */
	private int _rowHeight;

	/**
	 * Initiates a new renderer for the given field name.
	 *
	 * @param context   the context of the current gadget.
	 * @param fieldName The name of the field to render the value for.
	 */
	public GomPictureFormDataRenderer(GadgetActionEvent.GadgetUIContext context, String fieldName) {
		// The renderer is not editable; getEditorComponent throws and isEditable always returns
		// false.
		super(fieldName, false, GomPicture.class);
		_wrapperPanel = new JPanel(new BorderLayout());
		_component = new JLabel();
		_wrapperPanel.add(_component, BorderLayout.CENTER);
		_caption = new JLabel();
		_caption.setForeground(Color.GRAY);
		// The caption uses a 9-point plain font derived from the label's font, so it stays smaller
		// than the icon label's text.
		_caption.setFont(_component.getFont().deriveFont(Font.PLAIN, 9));
		_caption.setHorizontalTextPosition(SwingConstants.CENTER);
		_caption.setVerticalAlignment(SwingUtilities.CENTER);
		_caption.setHorizontalAlignment(SwingUtilities.CENTER);
		_wrapperPanel.add(_caption, BorderLayout.SOUTH);

		_context = context;
		_fieldName = fieldName;
	}

	@Override
	public JComponent getRendererComponent(
			final FormData value, final boolean selected, final boolean hasFocus, final int rowIndex, final int rowHeight,
			final int columnIndex, final int columnWidth, final Language displayLanguage) {
		if (value == null) {
			return _wrapperPanel;
		}
		// The row height is stored before setValue runs, so getIconFrom can scale the preview to
		// fit the row; a value set before any render sees height 0 and is not scaled.
		_rowHeight = rowHeight;
		if (rowHeight > DEFAULT_SINGLE_ROW_HEIGHT) {
			_component.setVerticalAlignment(SwingConstants.CENTER);
			_component.setHorizontalAlignment(SwingConstants.CENTER);
			_component.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		return _wrapperPanel;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public JComponent getEditorComponent(final FormData value) {
		throw new UnsupportedOperationException("Not an editor");
	}

	@Override
	public Class<GomPicture> getType() {
		return GomPicture.class;
	}

	@Override
	public String getStringValue() {
		return _stringValue;
	}

	@Override
	public void setValue(final FormData value, final Language language) {
		// Alignment, text, icon and caption are reset first because the same label is reused for
		// every row, and a row without a medium must not show the previous row's content.
		_component.setVerticalAlignment(SwingConstants.CENTER);
		_component.setHorizontalAlignment(SwingConstants.CENTER);
		_component.setText("");
		_component.setIcon(null);
		_caption.setText("");
		// A null value leaves the cleared label, but _stringValue and _icon keep the previous
		// row's values.
		if (value == null) {
			return;
		}
		try {
			super.setValue(value, language);
			_stringValue = getTextFrom(value, language);
			// The icon is computed with the row height stored by the last getRendererComponent
			// call.
			_icon = getIconFrom(value, language, _rowHeight);
			final String displayName = getDisplayName(value);
			if (_icon != null) {
				_component.setIcon(_icon);
				// Only a scaled preview image is shown alone; an extension-based or standard icon
				// also gets the display name beside it. The cast assumes every non-null icon is an
				// ImageIcon.
				if(!PREVIEW_IMAGE.equals(((ImageIcon) _icon).getDescription())) {
					_component.setHorizontalAlignment(SwingConstants.LEFT);
					_component.setHorizontalTextPosition(SwingConstants.RIGHT);
					_component.setText(displayName);
				}
				_component.setToolTipText(displayName);
			} else {
				_component.setIcon(null);
				_caption.setText(displayName);
				_caption.setToolTipText(displayName);
			}
		} catch (final IOException e) {
			// An I/O failure while building the icon is shown as the message in both the text and
			// the tooltip instead of propagating.
			_component.setText(e.getMessage());
			_component.setToolTipText(e.getMessage());
		}
	}

	/**
	 * Returns the display name of the referenced media object, if any, of the field's media element for the given form
	 * data. In case no medium is defined, an empty string is returned.
	 *
	 * @param formData the form data to get the value from
	 * @return the value
	 */
	private String getDisplayName(final FormData formData) {
		// The display name always uses the UI display language from the context, not the language
		// passed to setValue.
		final Language displayLanguage = _context.getDisplayLanguage();
		final FormField<?> formField = formData.get(displayLanguage, _fieldName);
		final BinaryMedium binaryMedium = (BinaryMedium) formField.get();
		if (binaryMedium != null) {
			final IDProvider media = binaryMedium.getMedium();
			if (media != null) {
				return FsListUtil.getDisplayName(_context.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE), displayLanguage, media);
			}
		}
		return "";
	}

	/**
	 * Returns the text of the referenced media object, if any, of the field's media element for the given form data.
	 *
	 * @param formData the form data to get the value from
	 * @return the value
	 */
	private String getTextFrom(final FormData formData, final Language language) {
		final FormField<?> formField = formData.get(language, _fieldName);
		final BinaryMedium binaryMedium = (BinaryMedium) formField.get();
		// The text is the display name and the file name separated by a newline; without a medium
		// it is empty.
		if (binaryMedium != null && binaryMedium.getMedium() != null) {
			final StringBuilder buffer = new StringBuilder();
			final Media media = binaryMedium.getMedium();
			buffer.append(media.getDisplayName(language));
			buffer.append('\n');
			buffer.append(media.getFilename());
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Returns the icon of the referenced media object, if any for the field's media element for the given form data.
	 *
	 * @param formData the form data to get the icon from.
	 * @param language the language to get the icon for.
	 * @param height   the maximum height of the icon.
	 * @return a preview image of the medium; in case such an image cannot be obtained, a standard icon for the medium
	 * is returned, or {@code null} if no medium is defined.
	 * @throws IOException if some io operation fails.
	 */
	private Icon getIconFrom(final FormData formData, final Language language, final int height) throws IOException {
		final FormField<?> formField = formData.get(language, _fieldName);
		final BinaryMedium binaryMedium = (BinaryMedium) formField.get();
		if (binaryMedium != null && binaryMedium.getMedium() != null) {
			final Media media = binaryMedium.getMedium();
			try {
				final Picture picture = media.getPicture(language);
				if (picture != null) {
					final byte[] bytesPreview = picture.getPreviewImage();
					if(bytesPreview == null) {
						// A picture without preview bytes falls back to the extension-based icon.
						return getBroker().requireSpecialist(FsListIconAgent.TYPE).getExtensionBasedIcon(media, language, true);
					}
					final Image image = Toolkit.getDefaultToolkit().createImage(bytesPreview);
					final ImageIcon icon = new ImageIcon(image);
					final int iconHeight = icon.getIconHeight();
					// Scaling keeps the aspect ratio and happens only for a positive target
					// height, e.g. a 200x100 preview in a 50 pixel row becomes 100x50.
					if (iconHeight > height && height > 0) {
						final int newWidth = icon.getIconWidth()*height / iconHeight;
						icon.setImage(image.getScaledInstance(newWidth, height, Image.SCALE_SMOOTH));
					}
					// This description marks the icon as a real preview so setValue shows it
					// without text.
					icon.setDescription(PREVIEW_IMAGE);
					return icon;
				} else {
					return getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(media, language);
				}
			} catch (AccessSecurityException e) {
				// Without read access to the picture, the medium's standard icon is used instead
				// of a preview.
				return getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(media, language);
			}

		}
		// With no medium the looked-up icon is discarded and null is returned, so setValue shows
		// only the caption.
		getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(Media.class);
		return null;
	}

	@Override
	public Icon getIcon() {
		return _icon;
	}

	@Override
	public void setIcon(final Icon icon) {
		_icon = icon;
		_component.setIcon(icon);
	}
}
