package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.store.StoreElementTypes;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Utility class to retrieve a {@link TransferConstraint} from
 * {@link TransferType transfer types}. IDs can also be
 * generated from {@link TransferType transfer types}.
 *
 */
public class TransferConstraintUtil
{
	/**
	 * Generates an ID for the specified transfer type.
	 * The ID is calculated from {@link TransferType#getType() type} and
	 * {@link TransferType#getDescriptor() descriptor}.
	 *
	 * @param transferType the transfer type
	 * @return the id of the transfer type
	 */
	public static long getId(final TransferType<?> transferType)
	{
		// Example: a type named "a.B" with descriptor "x" hashes the string "a.B,x".
		final String identifier = transferType.getType().getName() + ',' + transferType.getDescriptor();

		// generate a hash value
		final CRC32 crc32 = new CRC32();
		try
		{
			final byte[] bytes = identifier.getBytes("UTF-8");
			// UTF-8 is always supported on the Java platform, so the fallback with the default
			// charset is not reached in practice.
			crc32.update(bytes);
		}
		catch (final UnsupportedEncodingException ignore)
		{
			final byte[] bytes = identifier.getBytes();
			crc32.update(bytes);
		}

		// CRC32 values lie between 0 and 2^32-1, so they fit in a long without a sign problem;
		// different transfer types can still share an id.
		return crc32.getValue();
	}

	/**
	 * Creates a new transfer type constraint from the set of
	 * given allowed transfer types
	 *
	 * @param allowed the allowed transfer types
	 * @return the ready to transfer constraint
	 */
	public static TransferTypeConstraint create(final List<TransferType<?>> allowed)
	{
		final TransferTypeConstraint type = new TransferTypeConstraint();
		for (final TransferType<?> allow : allowed)
		{
			type.add(getId(allow));
		}
		return type;
	}

	/**
	 * Converts a list of given {@link TransferType transfer types} to a
	 * {@link TransferConstraint transfer constraint}.
	 * <p>
	 * {@link IDProvider StoreElements}, {@link File files}, {@link Picture pictures},
	 * general media, plain text and external uploads are transformed into
	 * a transfer constraint.<br>
	 *
	 * @param allowed the list of allowed {@link TransferType transfer types}
	 * @return the calculated {@link TransferConstraint transfer constraint}, or <b>null</b> if nothing applies
	 */
	@SuppressWarnings("unchecked")
	public static TransferConstraint convert(final List<TransferType<?>> allowed)
	{
		// create constraint from allowed list
		boolean empty = true;
		TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();
		for (final TransferType<?> allow : allowed)
		{
			final Class<?> clazz = allow.getType();
			if (StoreElement.class.isAssignableFrom(clazz))
			{
				try
				{
					// Classes that StoreElementTypes cannot map throw IllegalArgumentException and
					// are skipped without marking the constraint as non-empty.
					final StoreElementType elementType = StoreElementTypes.from((Class<StoreElement>) clazz);
					empty = false;

					// store type
					builder.addStoreType(elementType.getStoreType());

					// element type
					builder.addElementTypeAllow(elementType);
				}
				catch (final IllegalArgumentException exp)
				{
					// no store element type for this class, skip it
				}
			}
		}

		// media constraints
		final TransferAgentImpl transfer = TransferAgentImpl.get();
		// A general Media type permits both pictures and files.
		final boolean mediaType = allowed.contains(transfer.getType(Media.class));
		final boolean pictureType = mediaType || allowed.contains(transfer.getMediaType(Picture.class));
		final boolean fileType = mediaType || allowed.contains(transfer.getMediaType(File.class));
		// The media store is added only when no store element type was found; otherwise the media
		// flags below just restrict the types already present.
		if (empty && (pictureType || fileType))
		{
			empty = false;

			// store type
			builder.addStoreType(StoreType.MEDIA);

			// element type
			builder.addElementTypeAllow(StoreElementType.MS_MEDIA);
		}

		// media type constraints
		if (!empty)
		{
			builder.allowPictures(pictureType);
			builder.allowFiles(fileType);
		}
		else
		{
			// With no store or media type, nothing media-related is allowed, overriding the
			// builder's default of true.
			builder.allowPictures(false);
			builder.allowFiles(false);
		}

		// The generic IDProvider type counts only when nothing more specific matched; it opens
		// every store type but leaves the element type set empty, so every element type is
		// allowed.
		if (empty && allowed.contains(transfer.getType(IDProvider.class)))
		{
			empty = false;

			// store types
			for (final StoreType store : StoreType.values())
			{
				builder.addStoreType(store);
			}

			//media types
			builder.allowPictures(true);
			builder.allowFiles(true);
		}

		// plain text constraint
		if (allowed.contains(transfer.getAllTextsType()) || allowed.contains(transfer.getPlainTextType()))
		{
			empty = false;
			builder.allowTextPlain(true);
		}

		// file upload
		if (allowed.contains(transfer.getExternalType()))
		{
			empty = false;
			builder.allowUpload(true);
		}

		// A list that yields no store, media, text or upload permission gives null instead of an
		// empty constraint.
		return !empty ? builder.create() : null;
	}

	/**
	 * Converts a {@link TransferConstraint transfer constraint} back to the list of
	 * {@link TransferType transfer types} it allows (the reverse of {@link #convert(List)}).
	 *
	 * @param broker the broker to get the {@link TransferAgent} from
	 * @param constraint the transfer constraint
	 * @return the allowed {@link TransferType transfer types}
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List<TransferType<?>> convert(final SpecialistsBroker broker, final TransferConstraint constraint)
	{
		final TransferAgent transfer = broker.requireSpecialist(TransferAgent.TYPE);
		final List<TransferType<?>> result = new ArrayList<>();
		for (final StoreElementType elementType : StoreElementType.values())
		{
			if (!constraint.hasStoreType(elementType.getStoreType()) || !constraint.isElementTypeAllowed(elementType))
			{
				continue;
			}
			if (elementType == StoreElementType.MS_MEDIA)
			{
				// media types
				if (constraint.isMediaTypeAllowed(true))
				{
					result.add(transfer.getMediaType(Picture.class));
				}
				if (constraint.isMediaTypeAllowed(false))
				{
					result.add(transfer.getMediaType(File.class));
				}
			}
			else
			{
				final Class<? extends StoreElement> clazz = StoreElementTypes.getClass(elementType);
				if (clazz != null && IDProvider.class.isAssignableFrom(clazz))
				{
					result.add(transfer.getType((Class) clazz));
				}
			}
		}

		// plain text
		if (constraint.isTextPlainAllowed())
		{
			result.add(transfer.getAllTextsType());
		}

		// file upload
		if (constraint.isUploadAllowed())
		{
			result.add(transfer.getExternalType());
		}
		return result;
	}
}
