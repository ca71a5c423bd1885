package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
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
 * A renderer for GOM reference components.
 */
public class GomReferenceFormDataRenderer extends FormDataValueRenderer<IDProvider> implements Iconable {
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
	 * The name of the field to display the file from.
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
	 * @param fieldName The name of the field to get the referenced file, image, form or dataset from.
	 */
	public GomReferenceFormDataRenderer(GadgetActionEvent.GadgetUIContext context, String fieldName) {
		// The null first argument is passed on to the superclass as it stands.
		super(null, fieldName, false, IDProvider.class);
		_wrapperPanel = new JPanel(new BorderLayout());
		_component = new JLabel();
		_wrapperPanel.add(_component, BorderLayout.CENTER);
		_caption = new JLabel();
		_caption.setForeground(Color.GRAY);
		// The caption uses a 10-point plain font derived from the label's font.
		_caption.setFont(_component.getFont().deriveFont(Font.PLAIN, 10));
		_caption.setHorizontalTextPosition(SwingConstants.CENTER);
		_caption.setVerticalAlignment(SwingUtilities.CENTER);
		_caption.setHorizontalAlignment(SwingUtilities.CENTER);
		_wrapperPanel.add(_caption, BorderLayout.SOUTH);
		_context = context;
		_fieldName = fieldName;
	}

	@Override
	public JComponent getRendererComponent(
			final FormData data, final boolean selected, final boolean hasFocus,
			final int rowIndex, final int rowHeight, final int columnIndex, final int columnWidth, final Language language) {
		if (data == null) {
			return _wrapperPanel;
		}
		// The row height is stored for the following setValue call, which uses it as the maximum
		// preview height.
		_rowHeight = rowHeight;
		if (rowHeight > DEFAULT_SINGLE_ROW_HEIGHT) {
			_component.setVerticalAlignment(SwingConstants.CENTER);
			_component.setHorizontalAlignment(SwingConstants.CENTER);
			_component.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		return _wrapperPanel;
	}

	@Override
	public String getStringValue() {
		// The string value is the tooltip, which setValue sets to the display name or to an I/O
		// error message.
		return _component.getToolTipText();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public JComponent getEditorComponent(final FormData formData) {
		throw new UnsupportedOperationException("Not an editor");
	}

	@Override
	public Class<IDProvider> getType() {
		return IDProvider.class;
	}

	@Override
	public void setValue(final FormData value, final Language language) {
		// The reused label and caption are cleared first so a row without a reference does not
		// keep the previous row's content.
		_component.setVerticalAlignment(SwingConstants.CENTER);
		_component.setHorizontalAlignment(SwingConstants.CENTER);
		_component.setIcon(null);
		_component.setText("");
		_caption.setText("");
		if (value == null) {
			return;
		}
		try {
			super.setValue(value, language);
			_icon = getIcon(value, language, _rowHeight);
			final String displayName = getDisplayName(value);
			if (_icon != null) {
				_component.setIcon(_icon);
				// A non-null icon is assumed to be an ImageIcon; only icons marked as preview
				// images are shown without the display name.
				if(!PREVIEW_IMAGE.equals(((ImageIcon) _icon).getDescription())) {
					_component.setHorizontalAlignment(SwingConstants.LEFT);
					_component.setHorizontalTextPosition(SwingConstants.RIGHT);
					_component.setText(displayName);
				}
				_component.setToolTipText(displayName);
				_caption.setToolTipText(displayName);
			} else {
				_component.setIcon(null);
				_caption.setText(displayName);
				_component.setToolTipText(displayName);
			}
		} catch (final IOException e) {
			_component.setText(e.getMessage());
			_component.setToolTipText(e.getMessage());
		}
	}

	/**
	 * Returns the display name of the referenced object, if any, of the field's reference for the given form
	 * data. In case no reference is defined or it has no target, an empty string is returned.
	 *
	 * @param formData the form data to get the value from
	 * @return the value
	 */
	private String getDisplayName(final FormData formData) {
		// The display name uses the UI display language, while the icon uses the language passed
		// to setValue.
		final Language language = _context.getDisplayLanguage();
		final TargetReference targetReference = getTargetReference(formData, language);
		if (targetReference != null) {
			final IDProvider media = targetReference.get();
			if (media != null) {
				return FsListUtil.getDisplayName(_context.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE), language, media);
			}
		}
		return "";
	}

	/**
	 * Returns the icon of the referenced object, if any for the field's reference for the given form data.
	 *
	 * @param formData the form data to get the icon from.
	 * @param language the language to get the icon for.
	 * @param height   the maximum height of the icon.
	 * @return a preview image of the referenced medium; in case such an image cannot be obtained, a standard icon for
	 * the referenced object is returned, or {@code null} for a missing or broken reference.
	 * @throws IOException if some io operation fails.
	 */
	private Icon getIcon(final FormData formData, final Language language, final int height) throws IOException {
		final TargetReference targetReference = getTargetReference(formData, language);
		if (targetReference != null) {
			try {
				final Media media = targetReference.getMedia();
				if (media != null) {
					// Media type 1 is treated as a picture; every other media type is read as a
					// file.
					if (media.getType() == Media.PICTURE) { // picture
						final Picture picture = media.getPicture(language);
						if (picture != null) {
							final byte[] bytesPreview = picture.getPreviewImage();
							return bytesPreview != null
									? createPreviewImage(height, bytesPreview)
									: getBroker().requireSpecialist(FsListIconAgent.TYPE).getExtensionBasedIcon(media, language, true);
						} else {
							// no picture for this language
							final IDProvider target = targetReference.get();
							if (target != null) {
								return getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(target, language);
							} else {
								// a broken reference
								return null;
							}
						}
					} else {
						final File file = media.getFile(language);
						if (file != null) {
							final byte[] bytesPreview = file.getPreviewImage();
							return bytesPreview != null
									? createPreviewImage(height, bytesPreview)
									: getBroker().requireSpecialist(FsListIconAgent.TYPE).getExtensionBasedIcon(media, language, true);
						} else {
							// no file for this language
							final IDProvider target = targetReference.get();
							if (target != null) {
								return getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(target, language);
							} else {
								// a broken reference
								return null;
							}
						}
					}
				} else {
					// not a media reference
					final IDProvider target = targetReference.get();
					if (target != null) {
						// A non-media target is shown with the generic icon for its class.
						return getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(target.getClass());
					} else {
						// a broken reference
						return null;
					}
				}
			} catch (AccessSecurityException e) {
				// the media cannot be accessed, fall back to the icon of the target's type
				final IDProvider target = targetReference.get();
				return target != null ? getBroker().requireSpecialist(FsListIconAgent.TYPE).getIcon(target.getClass()) : null;
			}
		} else {
			// no reference
			return null;
		}
	}

	/**
	 * Creates a scaled preview image of the image with the given height.
	 *
	 * @param maxHeight maximum height in pixel
	 * @param bytes     the image's data
	 * @return the scaled preview image.
	 */
	private Icon createPreviewImage(final int maxHeight, final byte[] bytes) {
		final Image image = Toolkit.getDefaultToolkit().createImage(bytes);
		final ImageIcon icon = new ImageIcon(image);
		final int height = icon.getIconHeight();
		// Scaling keeps the aspect ratio, e.g. 300x120 with a maximum of 40 becomes 100x40. A
		// computed width of 0, as for a very tall narrow image, keeps the original size.
		if (height > maxHeight) {
			final int newWidth = icon.getIconWidth() * maxHeight / height;
			if (newWidth > 0) {
				icon.setImage(image.getScaledInstance(newWidth, maxHeight, Image.SCALE_SMOOTH));
			}
		}
		// The description lets setValue tell a preview image from a fallback icon.
		icon.setDescription(PREVIEW_IMAGE);
		return icon;
	}


	/**
	 * Returns the element's target reference for the given language.
	 *
	 * @param formData the form data which contains the target reference.
	 * @param language the language to get the target reference for.
	 * @return returns the target reference or {@code null} in case it is not defined.
	 */
	private TargetReference getTargetReference(final FormData formData, final Language language) {
		final FormField<?> formField = formData.get(language, _fieldName);
		// The field value is cast to TargetReference, so the field must hold a reference value.
		return (TargetReference) formField.get();
	}

	/**
	 * The renderer is read-only, so incoming values are ignored.
	 */
	@Override
	public void updateValue(final FormData formData, final Language language, final Object value) {
		// nothing to do here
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
