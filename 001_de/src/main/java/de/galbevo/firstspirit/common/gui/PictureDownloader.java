/*
 * Builds Swing previews for a picture file held in a repository, on top of the shared
 * MediaDownloader logic. getPreviewImage decodes the file's bytes and shrinks them so the longer
 * side is 300 px, and falls back to the superclass preview when no image is obtained.
 * getPreviewLabel wraps that icon and shows a localized message when memory runs out.
 * getOriginalFile and findFileStoreNode both look for the ORIGINAL resolution of the current
 * language, one through a repository lookup at the selected revision and one by walking a store
 * node tree. Checked IOExceptions are rethrown as IOError.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

@SuppressWarnings("ALL")
public class PictureDownloader extends MediaDownloader {

	/**
	 * Die maximale Seitenlänge für die Thumbnails beträgt 300px
	 */
	private static final int SIZE_LIMIT = 300;

	public PictureDownloader(final RepositoryManager manager, final SpecialistsBroker broker, final File file,
						 final Revision selectedRevision) {
		super(manager, broker, file, selectedRevision);
	}

	/**
	 * Liefert den Typ der Originaldatei.
	 * @return Typ der Vorschaugrafik oder des Originalbilds in der aktuellen Sprache.
	 * */
	private Type getOriginalFileType() {
		// A template preview picture keeps its own type; any other file maps to the media store
		// picture type for resolution ORIGINAL in the current language.
		if (getType().getType() == Types.TEMPLATE_PREVIEW_PICTURE.getType()) {
			return getType();
		} else {
			return Types.createMediaStorePictureType("ORIGINAL", getLanguageAbbreviation());
		}
	}

	// Liefert das Originalbild zur betreffenden Revision, sonst die Datei selbst
	@Override
	File getOriginalFile() {
		try {
			// Looks up the nearest file of the original type for this project, revision and file
			// id; a null answer falls back to the file itself.
			File result = getRepositoryManager().getNearestFile(
					getBroker().requireSpecialist(ProjectAgent.TYPE).getId(),
					getRevisionId(), getOriginalFileType(), getFile().getId());
			return (result != null) ? result : getFile();
		} catch (final java.io.IOException e) {
			throw new IOError(e);
		}
	}

	@Override
	public ImageIcon getPreviewImage() {

		// loadImage returns null when the content is null or empty, which leads to the superclass
		// preview below.
		final BufferedImage image = loadImage();
		if (image != null) {
			// Both sides must be strictly below 300 to skip scaling, so an image exactly 300 px
			// wide still goes through ImageUtil with factor 1.0.
			if (image.getHeight() < SIZE_LIMIT && image.getWidth() < SIZE_LIMIT) {
				return new ImageIcon(image);
			} else {
				float scaleFactor;
				final float imageWidth = image.getWidth();
				final float imageHeight = image.getHeight();

				// The longer side decides the factor, and the float division keeps fractions:
				// 1200x800 gives 300/1200 = 0.25, a 300x200 thumbnail. A square image takes the
				// height branch with the same result.
				if (imageWidth > imageHeight) {
					scaleFactor = SIZE_LIMIT / imageWidth;
				} else {
					scaleFactor = SIZE_LIMIT / imageHeight;
				}
				final BufferedImage thumbnail = ImageUtil.getThumbnail(image, scaleFactor);
				return new ImageIcon(thumbnail);
			}
		} else {
			return super.getPreviewImage();
		}
	}

	private BufferedImage loadImage() {
		BufferedImage image = null;
		try {
			// Reads the bytes of getFile() itself, not of getOriginalFile().
			final byte[] content = getFileContent(getFile());
			if (content != null && content.length != 0) {
				image = ImageUtil.loadImageFromByteArray(content);
			}
		} catch (IOException e) {
			throw new IOError(e);
		}
		return image;
	}

	@Override
	public JLabel getPreviewLabel() {
		// Decoding or scaling a large picture can exhaust the heap, so the error is caught here
		// and a localized message label is shown instead of the image.
		try {
			final ImageIcon previewImage = getPreviewImage();
			return new JLabel(previewImage);
		} catch (OutOfMemoryError e) {
			return new JLabel(getBroker().requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("fs-resource.fs.common.gui.FileDiffPanel_OutOfMemoryErrorMsg"));
		}
	}

	@Override
	@SuppressWarnings("SimplifiableIfStatement")
	StoreNode findFileStoreNode(final StoreNode pictureNode) {
		// Only a PICTURE child with no language attribute, or one matching the current
		// abbreviation case-insensitively, is searched. The first child in order with resolutionid
		// ORIGINAL wins; otherwise the result is null.
		final Iterator<StoreNode> iterator = pictureNode.getChilds().iterator();
		// Finde das "PICTURE"-Tag
		while (iterator.hasNext()) {
			final StoreNode subnode = iterator.next();

			if ("PICTURE".equals(subnode.getTag())) {
				/**
				 * Filter nach Sprache
				 */
				if (!subnode.hasAttribute("language") || subnode.getAttribute("language").equalsIgnoreCase(this.getLanguageAbbreviation())) {
					final Iterator<StoreNode> resolutionIterator = subnode.getChilds().iterator();
					while (resolutionIterator.hasNext()) {
						final StoreNode resolutionNode = resolutionIterator.next();
						if (resolutionNode.getAttribute("resolutionid").equals("ORIGINAL")) {
							return resolutionNode;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	String getFilenamePrefix(String typeSuffix) {
		// Appends the resolution, e.g. a superclass prefix "pic" becomes "pic_ORIGINAL".
		return super.getFilenamePrefix(typeSuffix)+"_"+"ORIGINAL";
	}

	@Override
	String getFileExtensionFallback() {
		// Used when no extension can be determined for the picture.
		return "png";
	}

}
