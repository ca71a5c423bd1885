/*
 * Keeps a preview image as bytes and shows it as a thumbnail in a lazily created label. The load
 * methods fill it from a preview provider or from a media's picture or file in one language, then
 * clear the modified flag. set, unset and image drops mark it modified, and save writes back to
 * the provider only in that case. Label updates run later on the event dispatch thread and use
 * _component, so getComponent must be called before load, set, unset or setEnabled.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PreviewImage {
	/**
	 * The default thumbnail is at most 196 by 110 pixels.
	 */
	public static final int WIDTH_IN_PIXELS = 196;
	private static final int HEIGHT_IN_PIXELS = 110;
	private final SpecialistsBroker _broker;
	private boolean _modified;
	/**
	 * Null means no image; isSet reports exactly this.
	 */
	private byte[] _imageBytes;
	private JLabel _component;
	private ImageDropTarget _previewImageDropTarget;

	public PreviewImage(final SpecialistsBroker broker) {
		_broker = broker;
	}

	public void load(PreviewImageProvider previewImageProvider) {
		try {
			byte[] imageBytes = previewImageProvider.getPreviewImage();
			set(imageBytes);
		} catch (IOException e) {
			// A failed read shows the no-preview text. The flag reset below keeps it from counting
			// as a change.
			unset();
		}
		_modified = false;
	}

	public void load(Media media, Language language) {
		try {
			byte[] imageBytes = null;
			// media type 1: picture, 0: file
			if (media.getType() == Media.PICTURE) {
				final Picture picture = media.getPicture(language);
				imageBytes = picture != null ? picture.getPreviewImage() : null;
			} else if (media.getType() == Media.FILE) {
				final File file = media.getFile(language);
				imageBytes = file != null ? file.getPreviewImage() : null;
			}

			// An empty array counts as absent. The label then shows the media's extension-based
			// icon instead of an image.
			if (imageBytes != null && imageBytes.length > 0) {
				set(imageBytes);
			} else {
				_imageBytes = null;
				// The icon is fetched on the calling thread; only the label update is deferred.
				final ImageIcon icon = _broker.requireSpecialist(IconAgent.TYPE).getExtensionBasedIcon(media, language, false);
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						_component.setIcon(icon);
						_component.setText(null);
					}
				});
			}
		} catch (IOException e) {
			unset();
		}
		// Cleared here because set and unset mark the image modified even though it was only
		// loaded.
		_modified = false;
	}

	public void save(PreviewImageProvider previewImageProvider) {
		if (_modified) {
			// After unset this writes null, which drops the stored preview.
			previewImageProvider.setPreviewImage(_imageBytes);
			_modified = false;
		}
	}

	public JComponent getComponent() {
		if (_component == null) {
			_component = new JLabel();
			_component.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
			_component.setForeground(FsColors.Font.GREY);
			_component.setHorizontalAlignment(SwingConstants.CENTER);
			_component.setPreferredSize(new Dimension(WIDTH_IN_PIXELS, HEIGHT_IN_PIXELS));
		}
		return _component;
	}

	public void setEnabled(boolean enable) {
		final ImageDropTarget dropTarget = getDropTarget();
		if (enable) {
			// Dropping an image or using the keys handled by the drop target then replaces the
			// image through set.
			_component.setDropTarget(new DropTarget(_component, dropTarget));
			_component.addKeyListener(dropTarget);
		} else {
			_component.setDropTarget(null);
			_component.removeKeyListener(dropTarget);
		}
	}

	private ImageDropTarget getDropTarget() {
		// One instance is reused, so disabling removes the same key listener that enabling added.
		if (_previewImageDropTarget == null) {
			_previewImageDropTarget = new ImageDropTarget(new UnaryProcedure<byte[]>() {
				@Override
				public void invoke(byte[] input) {
					PreviewImage.this.set(input);
				}
			});
		}
		return _previewImageDropTarget;
	}

	public boolean isSet() {
		return _imageBytes != null;
	}

	public void set(final byte[] imageBytes) {
		set(imageBytes, WIDTH_IN_PIXELS, HEIGHT_IN_PIXELS);
	}

	public void set(final byte[] imageBytes, final int widthInPixel, final int heightInPixel) {
		// A null or empty array clears the image instead of storing it.
		if (imageBytes != null && imageBytes.length > 0) {
			_imageBytes = imageBytes;
			_modified = true;
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_component.setPreferredSize(new Dimension(widthInPixel, heightInPixel));
					_component.invalidate();
					// Decoding happens on the event thread; requireNonNull throws if the bytes
					// yield no image.
					BufferedImage image = Objects.requireNonNull(ImageUtil.loadImageFromByteArray(imageBytes));
					// Scales to fit the requested bounds while keeping the aspect ratio, e.g.
					// within 196 by 110 by default.
					image = ImageUtil.createProportionalThumbnail(image, widthInPixel, heightInPixel);
					_component.setIcon(new ImageIcon(image));
					_component.setText(null);
				}
			});
		} else {
			unset();
		}
	}

	public void unset() {
		_imageBytes = null;
		// Marked modified so that a later save writes null to the provider.
		_modified = true;
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_component.setIcon(null);
				_component.setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.dialog.ElementPreviewPanel_NoPreview"));
			}
		});
	}

	public boolean isModified() {
		return _modified;
	}
}
