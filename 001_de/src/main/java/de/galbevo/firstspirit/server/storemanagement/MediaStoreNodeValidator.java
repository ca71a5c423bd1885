/*
 * Fills in missing media data on store nodes through the validator hooks. Before a MEDIUM node is
 * updated, its direct FILE children and the ORIGINAL resolutions of its PICTURE children get a
 * mimetype attribute if they have none. The MIME type is sniffed from the stored bytes by
 * MimeTypeInputStream, with the node's extension attribute as a hint. After a revert, existing
 * fileRevision and pictureRevision attributes are set to the revert's revision ID. Media elements
 * are loaded through the store given to init, using the ID of the node's parent.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeInputStream;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * This validator is responsible for maintaining the media store. That means the validated elements of a media are:<br/>
 * <ul>
 * <li>MIME-type information for file / picture-nodes without one</li>
 * <li>revision attributes of file / resolution-nodes after a revert</li>
 * </ul>
 */
public class MediaStoreNodeValidator extends AbstractValidator
{

	/**
	 * A class, not a logger instance; Logging uses it as the logging key.
	 */
	private static final Class<?> LOGGER = MediaStoreNodeValidator.class;

	private static final String ATTRIBUTE_MIMETYPE = "mimetype";
	private static final String ATTRIBUTE_EXTENSION = "extension";
	public static final String ATTRIBUTE_RESOLUTION_ID = "resolutionid";

	@Override
	public void beforeUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revisionId)
	{
		// Only MEDIUM nodes are touched; every other element passes through unchanged.
		if (isMediumNode(changedElement))
		{
			// Only direct children are inspected here, unlike updateRevisions, which uses
			// getAllChilds.
			final List<StoreNode> childs = changedElement.getNode().getChilds();
			for (final StoreNode child : childs)
			{
				// A FILE node that already has a mimetype is never rewritten. PICTURE nodes go on
				// without a check, because updatePictureNode checks each resolution itself.
				if (isFileNode(child) && !hasMimeTypeAttribute(child))
				{
					updateFileNode(child);
				}
				else if (isPictureNode(child))
				{
					updatePictureNode(child);
				}
			}
		}
	}

	@Override
	public void afterRevert(final StoreElementDTO changedElement, final long revisionId)
	{
		if (isMediumNode(changedElement))
		{
			updateRevisions(changedElement, revisionId);
		}
	}

	private void updateRevisions(StoreElementDTO element, long revisionId)
	{
		// Every node returned by getAllChilds is checked, not just the direct children.
		final List<StoreNode> children = element.getNode().getAllChilds();

		for (final StoreNode child : children)
		{
			String attributeName = null;

			if (isFileNode(child))
			{
				attributeName = "fileRevision";
			}
			else if (isResolutionNode(child))
			{
				attributeName = "pictureRevision";
			}

			// Nodes that are neither FILE nor RESOLUTION leave the name null and are skipped.
			if (attributeName != null)
			{
				String oldRevision = child.getAttribute(attributeName);

				// Only an existing revision attribute is overwritten. For example, fileRevision
				// "12" after a revert with revisionId 20 becomes "20", while a node without the
				// attribute still has none.
				if (oldRevision != null)
				{
					// there is a revision
					child.setAttribute(attributeName, String.valueOf(revisionId));
				}
			}
		}
	}

	private void updatePictureNode(final StoreNode pictureNode)
	{
		for (StoreNode resolutionNode : pictureNode.getChilds())
		{
			// Only the ORIGINAL resolution without a mimetype is sniffed; other resolutions of the
			// picture are left alone.
			if (isOriginalResolutionNode(resolutionNode) && !hasMimeTypeAttribute(resolutionNode))
			{
				final String lang = pictureNode.getAttribute("language");
				// The media is looked up again for each matching resolution; if it cannot be
				// found, that resolution is skipped.
				final Media media = getStoreElement(pictureNode, Media.class);

				if (media == null)
				{
					continue;
				}

				// The bytes are read at the project's original resolution, which matches the
				// ORIGINAL resolution node being filled.
				final Resolution originalResolution = media.getProject().getOriginalResolution();

				Picture accessPictureNode = null;
				// With a language attribute, the first Picture whose language abbreviation equals
				// it is used, and none may match. Without one, the first Picture child is taken.
				if (null != lang)
				{
					final Listable<Picture> pictures = media.getChildren(Picture.class, false);
					for (final Picture picture : pictures)
					{
						Language language = picture.getLanguage();
						if (null != language && Objects.equal(language.getAbbreviation(), lang))
						{
							accessPictureNode = picture;
							break;
						}
					}
				}
				else
				{
					accessPictureNode = media.getChildren(Picture.class).getFirst();
				}

				if (null != accessPictureNode)
				{
					MimeTypeInputStream mimeTypeInputStream = null;

					try
					{
						final String extension = resolutionNode.getAttribute(ATTRIBUTE_EXTENSION);
						// A null stream leaves the attribute absent, so the node is tried again on
						// the next update.
						final InputStream inputStream = accessPictureNode.getInputStream(originalResolution);

						if (inputStream != null)
						{
							mimeTypeInputStream = new MimeTypeInputStream(inputStream);

							final MimeType primaryMimeType = mimeTypeInputStream.getBestMimeType(extension);
							resolutionNode.setAttribute(ATTRIBUTE_MIMETYPE, primaryMimeType.toString());
						}
					}
					catch (final Exception e)
					{
						// Any exception is only logged, and only when warnings are enabled; the
						// update itself goes on.
						if (Logging.isWarnEnabled(LOGGER))
						{
							Logging.logWarning("Mime-Type guessing failed for 'legacy' media=" + media.getUid(), e, LOGGER);
						}
					}
					finally
					{
						// Runs on success and failure alike; the wrapper is still null if no
						// stream was opened.
						IoUtil.safeClose(mimeTypeInputStream);
					}
				}
			}
		}
	}

	private void updateFileNode(final StoreNode fileNode)
	{
		// A missing media leaves the FILE node unchanged.
		final Media media = getStoreElement(fileNode, Media.class);
		if (media != null)
		{
			final String lang = fileNode.getAttribute("language");
			File accessFileNode = null;

			// Same language selection as for pictures: match on the abbreviation, or take the
			// first File when no language attribute is set.
			if (null != lang)
			{
				final Listable<File> files = media.getChildren(File.class, false);
				for (final File file : files)
				{
					final Language language = file.getLanguage();
					if (null != language && language.getAbbreviation().equals(lang))
					{
						accessFileNode = file;
						break;
					}
				}
			}
			else
			{
				accessFileNode = media.getChildren(File.class).getFirst();
			}

			if (null != accessFileNode)
			{
				MimeTypeInputStream mimeTypeInputStream = null;

				try
				{
					final InputStream inputStream = accessFileNode.getInputStream();
					if (inputStream != null)
					{
						mimeTypeInputStream = new MimeTypeInputStream(inputStream);

						final MimeType primaryMimeType = mimeTypeInputStream.getBestMimeType(fileNode.getAttribute(ATTRIBUTE_EXTENSION));
						// A null result keeps the attribute absent, so the next beforeUpdate tries
						// again.
						if (primaryMimeType != null)
						{
							fileNode.setAttribute(ATTRIBUTE_MIMETYPE, primaryMimeType.toString());
						}
					}

				}
				catch (final IOException e)
				{
					// Only IOException is caught here; any other exception leaves beforeUpdate.
					Logging.logWarning("Mime-Type guessing failed for 'legacy' media=" + media.getUid(), e, LOGGER);
				}
				finally
				{
					IoUtil.safeClose(mimeTypeInputStream);
				}
			}
		}
	}

	/**
	 * Returns the store element of the parent node of <code>child</code>, or <code>null</code> if there is no parent.
	 */
	private <T> T getStoreElement(final StoreNode child, final Class<T> type)
	{
		// The store comes from init, so this needs init to have run first; the false argument
		// selects the non-release access store.
		final DefaultStoreRoot accessStore = getStore().getAccessStore(false);
		final StoreNode parent = child.getParent();

		if (parent != null)
		{
			// The parent's ID is the element ID, so a FILE node under a MEDIUM node yields that
			// medium. type.cast throws if the element is not a T, while null passes through.
			return type.cast(accessStore.getStoreElement(parent.getId()));
		}
		else
		{
			return null;
		}
	}

	private static boolean hasMimeTypeAttribute(final StoreNode node)
	{
		return node.hasAttribute(ATTRIBUTE_MIMETYPE);
	}

	private static boolean isMediumNode(final StoreElementDTO dto)
	{
		final String tag = dto.getNode().getTag();
		return "MEDIUM".equals(tag);
	}

	private static boolean isFileNode(final StoreNode node)
	{
		final String tag = node.getTag();
		return "FILE".equals(tag);
	}


	private static boolean isPictureNode(final StoreNode node)
	{
		final String tag = node.getTag();
		return "PICTURE".equals(tag);
	}

	private static boolean isResolutionNode(final StoreNode node)
	{
		final String tag = node.getTag();
		return "RESOLUTION".equals(tag);
	}

	private static boolean isOriginalResolutionNode(final StoreNode node)
	{
		final String tag = node.getTag();
		if (!"RESOLUTION".equals(tag))
		{
			return false;
		}
		final String resolutionid = node.getAttribute(ATTRIBUTE_RESOLUTION_ID);
		// A missing resolutionid gives null, which does not equal "ORIGINAL", so the method
		// returns false.
		return "ORIGINAL".equals(resolutionid);
	}


}
