/*
 * Wraps data from the system clipboard or a drag into FsTransferable objects. getFlavorsOfInterest
 * picks which flavors of a system Transferable to use, and in what order. The private create
 * copies the transferable and builds one typed wrapper per chosen flavor (image, HTML or plain
 * text, file list), then bundles them in a CompositeSystemTransferable. Each wrapper reads its
 * delegate when getTransferDataAsList is called, answers FS_DATA_FLAVOR with itself and passes any
 * other flavor to the delegate. SimpleTextTransferable separately wraps a plain string without any
 * system transferable behind it.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.FsClipboard;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Erzeugt {@link FsTransferable}-Objekte für Transferable des Systems
 *
 */
@SuppressWarnings("javadoc")
public class SystemTransferables
{
	/**
	 * The class object, not a logger instance, is what the Logging calls in this file take as
	 * their category key.
	 */
	private static final Class<?> LOGGER = SystemTransferables.class;

	private SystemTransferables()
	{
		// call only static methods
	}

	/**
	 * Wraps a bare string; the result offers the plain-text and string flavors and is not a
	 * SystemTransferable, so it carries no internal-origin flag.
	 */
	public static FsTransferable<?> create(final String string)
	{
		return new SimpleTextTransferable(string);
	}

	/**
	 * Shorthand for the three-argument create with the internal-origin flag set to false.
	 */
	public static FsTransferable<?> create(final Transferable transferable, final SpecialistsBroker broker)
	{
		return create(transferable, broker, false);
	}

	/**
	 * The flavors come from getFlavorsOfInterest, so a null transferable gives a null flavor set
	 * and create then returns null.
	 */
	public static FsTransferable<?> create(final Transferable transferable,
	                                       final SpecialistsBroker broker,
	                                       final boolean markAsInternalOrigin)
	{
		return create(transferable, getFlavorsOfInterest(transferable), broker, markAsInternalOrigin);
	}

	private static FsTransferable<?> create(Transferable transferable,
	                                        Set<DataFlavor> flavors,
	                                        final SpecialistsBroker broker,
	                                        final boolean markAsInternalOrigin)
	{
		// Both nulls are expected: getFlavorsOfInterest returns null for a null transferable.
		if (transferable == null || flavors == null) {
			return null;
		}
		// work on a copy of the transferable
		transferable = CloneTransferable.from(transferable);
		// A LinkedHashSet keeps the wrappers in the order of the flavor set, so the composite sees
		// the preferred flavors first.
		final LinkedHashSet<FsTransferable<?>> result = new LinkedHashSet<FsTransferable<?>>();
		for (final DataFlavor flavor : flavors) {
			// Several checks below may match the same flavor; each check that matches adds its own
			// wrapper.
			if (DndHelper.IMAGE_DATA_FLAVOR.equals(flavor)) {
				final ByteNIOBufferedImageTransferable imageTransferable = new ByteNIOBufferedImageTransferable(transferable, flavor, broker);
				imageTransferable.markAsInternalOrigin(markAsInternalOrigin);
				result.add(imageTransferable);
			}
			// Looked up again on every pass; the HTML wrapper is a TextTransferable like the
			// plain-text one, but it reads the raw object for that exact flavor.
			final DataFlavor htmlFlavor = TransferAgentImpl.get().getHtmlTextType().getDataFlavor();
			if (htmlFlavor.equals(flavor)) {
				final TextTransferable textTransferable = new TextTransferable(transferable, flavor);
				textTransferable.markAsInternalOrigin(markAsInternalOrigin);
				result.add(textTransferable);
			}
			// Three tests cover plain text: the string flavor, any flavor TransferUtil treats as
			// plain text, and the plain-text flavor of the transfer agent.
			if (DndHelper.STRING_DATA_FLAVOR.equals(flavor)
					|| TransferUtil.isPlainTextFlavor(flavor)
					|| TransferAgentImpl.get().getPlainTextType().getDataFlavor().equals(flavor)
					) {
				final TextTransferable textTransferable = new TextTransferable(transferable, flavor);
				textTransferable.markAsInternalOrigin(markAsInternalOrigin);
				result.add(textTransferable);
			}
			// The uri-list flavor becomes a file list only on Linux; on other systems only the
			// Java file-list flavor does.
			if (DndHelper.FILE_LIST_DATA_FLAVOR.equals(flavor) || (OsUtil.isLinux() && DndHelper.URI_LIST_DATA_FLAVOR.equals(flavor))) {
				final FileListTransferable listTransferable = new FileListTransferable(transferable, flavor);
				listTransferable.markAsInternalOrigin(markAsInternalOrigin);
				result.add(listTransferable);
			}
		}
		// The composite gets every wrapper built plus the full flavor set, including flavors for
		// which no wrapper matched.
		return new CompositeSystemTransferable(result, flavors);
	}

	/**
	 * @param transferable
	 *            the transferable to be queried for supported flavors
	 *
	 * @return the set of flavors allowed by explicit check in the dnd method.
	 *         This is based on the available flavors of the given transferable.
	 *         The returned Set is also sorted according to the logic of this implementation.
	 *         Usually this means, that more powerful flavors are preferred to less powerful.
	 *         (e.g. html is preferred over plain text).
	 */
	public static Set<DataFlavor> getFlavorsOfInterest(final Transferable transferable)
	{
		// A null transferable yields null, not an empty set; create relies on this to return null.
		if (transferable == null) {
			return null;
		}
		// Flavors are added in a fixed order: image, HTML, plain text, then the external flavors
		// in FsClipboard order. This insertion order is how the preference in the doc comment is
		// expressed.
		final Set<DataFlavor> result = new OrderDecoratingSet<DataFlavor>();
		final TransferType<String> htmlTextType = TransferAgentImpl.get().getHtmlTextType();

		// Use image flavor only if no html exists
		if (TransferUtil.isDataFlavorSupported(transferable, DndHelper.IMAGE_DATA_FLAVOR)
				&& !TransferUtil.isDataFlavorSupported(transferable, htmlTextType.getDataFlavor())) {
			// If HTML is present the image flavor is left out entirely, even when the transferable
			// offers both.
			result.add(DndHelper.IMAGE_DATA_FLAVOR);
		}
		// Always offer html on java 7 or newer, otherwise only if supported by the transferable
		if (OsUtil.isJava7orNewer() || TransferUtil.isDataFlavorSupported(transferable, htmlTextType.getDataFlavor())) {
			// On Java 7 or newer HTML is added even if this transferable does not offer it. A
			// wrapper built for it then finds the delegate unsupported and yields an empty list.
			result.add(htmlTextType.getDataFlavor());
		}
		final DataFlavor plainTextFlavor = TransferAgentImpl.get().getPlainTextType().getDataFlavor();
		if (TransferUtil.isDataFlavorSupported(transferable, plainTextFlavor)) {
			result.add(plainTextFlavor);
		}

		// Each external flavor is counted only if reading its data really works: the data is
		// fetched now, and a null result drops the flavor.
		for (final DataFlavor externalFlavor : FsClipboard.EXTERNAL_FLAVORS) {
			if (TransferUtil.isDataFlavorSupported(transferable, externalFlavor)) {
				try {
					final Object transferData = transferable.getTransferData(externalFlavor);
					// an invalid uri-list must not count as a supported flavor
					if (transferData != null && (!externalFlavor.equals(DndHelper.URI_LIST_DATA_FLAVOR) || TransferUtil.isValidUriList(transferable))) {
						// A set adds nothing for a flavor already present, so an external flavor
						// equal to one added above keeps its earlier position.
						result.add(externalFlavor);
					}
				}
				catch (final Exception e) {
					// Any failure while reading only drops that flavor and is logged at debug
					// level; the loop continues with the next external flavor.
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("Unsupported Flavor!" + externalFlavor, e, LOGGER);
					}
					// On Mac, one specific IOException message is also logged at info level. Apart
					// from the log entry, the flavor is skipped like every other failure.
					boolean anyMac = OsUtil.isAnyMac();
					if (anyMac
					        && (e instanceof IOException)
					        && e.getMessage() != null
					        && e.getMessage().startsWith("Font transform has NaN position")) {
						Logging.logInfo("Fixing clipboard contents. Workaround for Oracle-JDK Apple Bug " //NON-NLS
						                        + "http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=7188971", LOGGER);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Lets callers of the composite ask whether a wrapper came from this application's own
	 * transfer, as passed to create.
	 */
	public static interface SystemTransferable
	{
		boolean internalOrigin();
	}

	/**
	 * Image wrapper. The first call to getTransferDataAsList reads the image once, converts it to
	 * an NIO-backed copy and caches the resulting items.
	 */
	private static class ByteNIOBufferedImageTransferable implements FsTransferable<BufferedImage>, SystemTransferable
	{
		private final Transferable _delegate;
		private final DataFlavor _flavor;
		private final SpecialistsBroker _broker;
		private List<TransferDataItem<BufferedImage>> _items;
		/**
		 * Shared by all instances and created on first use by getRandom; it supplies the sample
		 * positions in comparePixels.
		 */
		private static Random _random;
		private boolean _fromInternal;

		private ByteNIOBufferedImageTransferable(final Transferable transferable, final DataFlavor flavor, final SpecialistsBroker broker)
		{
			_delegate = transferable;
			_flavor = flavor;
			_broker = broker;
		}

		void markAsInternalOrigin(boolean internal)
		{
			_fromInternal = internal;
		}

		@Override
		public List<TransferDataItem<BufferedImage>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			// Caching happens on the first call whatever flavor is asked for. If that flavor
			// differs from _flavor, an empty list is cached and every later call returns it.
			if (_items == null) {
				_items = new LinkedList<TransferDataItem<BufferedImage>>();
				// On Windows, an image that comes with MS Office HTML is not read, and the list
				// stays empty.
				if (flavor.equals(_flavor) && TransferUtil.isDataFlavorSupported(_delegate, flavor) && !isWindowsMsOfficeTransferable()) {
					final Object transferData = _delegate.getTransferData(_flavor);
					// A plain BufferedImage gives one item. A multi-resolution image gives one
					// item per BufferedImage variant. Anything else is only logged and adds
					// nothing.
					if (transferData instanceof BufferedImage) {
						_items.add(createTransferable((BufferedImage) transferData));
					}
					else if (isMultiResolutionImage(transferData)) {
						addVariants(transferData);
					}
					else {
						Logging.logDebug("dropping non buffered image " + transferData, LOGGER);
					}
				}
			}
			return _items;
		}

		// MultiResolutionImage is in java.awt.image since Java 9, in sun.awt.image before
		private boolean isMultiResolutionImage(Object transferData)
		{
			// Guards the getClass call below; null data is simply not multi-resolution.
			if (transferData == null) {
				return false;
			}

			try {
				// The interface is looked up by name because its package depends on the Java
				// version; if the class is absent, the answer is false.
				return OsUtil.isJava9orNewer()
						? Class.forName("java.awt.image.MultiResolutionImage").isAssignableFrom(transferData.getClass())
						: Class.forName("sun.awt.image.MultiResolutionImage").isAssignableFrom(transferData.getClass());
			} catch (ClassNotFoundException e) {
				return false;
			}
		}

		private void addVariants(Object transferData) {
			// the variants are read reflectively
			try {
				// Called only after isMultiResolutionImage returned true, so the method is
				// expected to exist. Its result is cast to a list of images without a check.
				List<Image> images = (List<Image>) transferData.getClass().getMethod("getResolutionVariants").invoke(transferData);
				for (Image image : images) {
					if (image instanceof BufferedImage) {
						_items.add(createTransferable((BufferedImage) image));
					} else if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("dropping non buffered image " + image, LOGGER);
					}
				}
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				Logging.logDebug("cannot handle variants: " + e, LOGGER);
			}
		}

		private boolean isWindowsMsOfficeTransferable()
		{
			// Consulted only by getTransferDataAsList to skip reading the image.
			return OsUtil.isWindows() && TransferUtil.containsMsOfficeHtml(_delegate);
		}

		private TransferDataItem<BufferedImage> createTransferable(final BufferedImage bufferedImage)
		{
			// Without a broker or localization agent, the fixed label "Image" is used instead of
			// the localized media-reference label.
			final LocalizationAgent localizationAgent = _broker != null ? _broker.requestSpecialist(LocalizationAgent.TYPE) : null;
			final String label = localizationAgent == null
					? "Image"
					: localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.link.InternalLink.MediaRef.label"); // NON-NLS
			// Make a nio buffered image copy of the image
			return new BufferedImageTransferDataItem<>(ImageUtil.createNIOBufferedImage(bufferedImage), label, null);
		}

		@Override
		public DragExporter getDragExporter()
		{
			// not needed here (delegate)
			return null;
		}

		/**
		 * Removes the item from the cached list, then disposes it if it is Disposable. A dispose
		 * failure is only logged, and the item stays removed.
		 */
		@Override
		public void removeTransferItem(final TransferDataItem<BufferedImage> bufferedImageTransferDataItem)
		{
			if (_items == null || bufferedImageTransferDataItem == null) {
				return;
			}
			_items.remove(bufferedImageTransferDataItem);
			if (bufferedImageTransferDataItem instanceof Disposable) {
				try {
					((Disposable) bufferedImageTransferDataItem).dispose();
				}
				catch (IOException e) {
					Logging.logDebug("Dispose failure.", e, getClass());
				}
			}
		}

		@Override
		public FsTransferable<BufferedImage> copy()
		{
			// The copy keeps the delegate, flavor and broker, but starts with no cached items and
			// the internal-origin flag false.
			return new ByteNIOBufferedImageTransferable(_delegate, _flavor, _broker);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return _delegate.getTransferDataFlavors();
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			// FS_DATA_FLAVOR is always reported, so a caller can get this wrapper itself back
			// through getTransferData.
			return (TransferUtil.isDataFlavorSupported(_delegate, flavor) || FS_DATA_FLAVOR.equals(flavor));
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			return FS_DATA_FLAVOR.equals(flavor) ? this : _delegate.getTransferData(flavor);
		}

		private static Random getRandom()
		{
			if (_random == null) {
				_random = new Random();
			}
			return _random;
		}

		/**
		 * Image equality: same object, then equal size and color model, then pixels. A single null
		 * image is unequal to a non-null one.
		 */
		private static boolean comparePics(final BufferedImage img1, final BufferedImage img2)
		{
			if (img1 == img2) {
				return true;
			}
			if ((img1 == null || img2 == null)) {
				return false;
			}
			if (img1.getWidth() != img2.getWidth() || img1.getHeight() != img2.getHeight()) {
				return false;
			}
			if (!img1.getColorModel().equals(img2.getColorModel())) {
				return false;
			}
			return comparePixels(img1, img2);
		}

		private static boolean comparePixels(BufferedImage img1, BufferedImage img2)
		{
			final int width = img1.getWidth();
			final int height = img1.getHeight();
			try {
				// small images: compare every pixel, larger ones: compare a random sample
				if ((width <= 300 && height <= 300) || (width * height <= 5000)) {
					for (int i = 0; i < width; ++i) {
						for (int j = 0; j < height; ++j) {
							final int c1 = img1.getRGB(i, j);
							final int c2 = img2.getRGB(i, j);
							if (c1 != c2) {
								return false;
							}
						}
					}
					return true;
				}
				else {
					// Integer division runs before the multiply. Example: 400x400 = 160000, /100 =
					// 1600, *5 = 8000 random samples. A match is probable, not proven, and a
					// repeated call may sample other pixels.
					final int pixelToCheck = width * height / 100 * 5; // 5 percent
					final Random rand = getRandom();
					for (int count = 0; count < pixelToCheck; count++) {
						final int x = rand.nextInt(width);
						final int y = rand.nextInt(height);
						final int c1 = img1.getRGB(x, y);
						final int c2 = img2.getRGB(x, y);
						if (c1 != c2) {
							return false;
						}
					}
					return true;
				}
			}
			catch (final RuntimeException e) {
				Logging.logTrace(e.toString(), e, SystemTransferables.class);
				return false;
			}
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) {
				return true;
			}
			if (!(o instanceof ByteNIOBufferedImageTransferable)) {
				return false;
			}

			final ByteNIOBufferedImageTransferable that = (ByteNIOBufferedImageTransferable) o;

			try {
				// Both sides are read with this instance's flavor, which loads and caches their
				// items. Only the first item of each is compared; two empty lists compare as equal
				// through the null check in comparePics.
				final List<TransferDataItem<BufferedImage>> items = getTransferDataAsList(_flavor);
				final BufferedImage thisImg = items.isEmpty() ? null : items.get(0).getData();
				final List<TransferDataItem<BufferedImage>> thatItems = that.getTransferDataAsList(_flavor);
				final BufferedImage thatImg = thatItems.isEmpty() ? null : thatItems.get(0).getData();
				if (comparePics(thisImg, thatImg)) {
					return true;
				}
			}
			catch (final IOException ignore) {
				return false;
			}
			catch (final UnsupportedFlavorException ignore) {
				return false;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// Built from the delegate and flavor only, not from the image pixels used by equals.
			int result = _delegate != null ? _delegate.hashCode() : 0;
			result = 31 * result + (_flavor != null ? _flavor.hashCode() : 0);
			return result;
		}

		@Override
		public String toString()
		{
			return "BufferedImageTransferable{" + // NON-NLS
					"_flavor=" + _flavor + // NON-NLS
					", _items=" + _items + // NON-NLS
					'}';
		}

		@Override
		public boolean internalOrigin()
		{
			return _fromInternal;
		}
	}

	/**
	 * Text wrapper for both the HTML and the plain-text flavors. Unlike the image wrapper, it
	 * reads the delegate again on every supported call.
	 */
	private static class TextTransferable implements FsTransferable<String>, SystemTransferable
	{
		private final Transferable _delegate;
		private final DataFlavor _flavor;
		private List<TransferDataItem<String>> _items;
		private boolean _fromInternal;

		private TextTransferable(final Transferable transferable, final DataFlavor flavor)
		{
			_delegate = transferable;
			_flavor = flavor;
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			return FS_DATA_FLAVOR.equals(flavor) ? this : _delegate.getTransferData(flavor);
		}

		@Override
		public List<TransferDataItem<String>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			// An unsupported flavor leaves _items as it was and returns it, which is null until a
			// supported call has run.
			if (isDataFlavorSupported(flavor)) {
				final List<TransferDataItem<String>> items = new LinkedList<TransferDataItem<String>>();
				// FS_DATA_FLAVOR passes the check above without the delegate offering it; this
				// returns an empty list without storing it.
				if (!TransferUtil.isDataFlavorSupported(_delegate, flavor)) {
					return items;
				}
				// Plain-text flavors are read through TransferUtil and kept untrimmed. The exact
				// flavor of this wrapper, such as HTML, is read raw, turned into a string and
				// trimmed.
				if (TransferUtil.isPlainTextFlavor(flavor)) {
					final String transferData = TransferUtil.readTextElement(flavor, _delegate);
					if (transferData != null && String.valueOf(transferData).length() > 0) {
						items.add(SimpleTransferDataItem.from(transferData));
					}
				}
				else if (flavor.equals(_flavor)) {
					final Object transferData = _delegate.getTransferData(_flavor);
					final String text = String.valueOf(transferData);
					// The length is checked before trimming, so whitespace-only text still gives
					// one item holding an empty string.
					if (transferData != null && text.length() > 0) {
						items.add(SimpleTransferDataItem.from(text.trim()));
					}
				}
				// Each supported call replaces the stored list. A flavor that is neither plain
				// text nor _flavor stores an empty list.
				_items = items;
			}
			return _items;
		}

		@Override
		public DragExporter getDragExporter()
		{
			// The drag exporter comes from the delegate only when the delegate is itself an
			// FsTransferable.
			if (_delegate instanceof FsTransferable) {
				return ((FsTransferable) _delegate).getDragExporter();
			}
			return null;
		}

		@Override
		public void removeTransferItem(final TransferDataItem<String> dataItem)
		{
			// Works on the list stored by the last supported getTransferDataAsList call.
			_items.remove(dataItem);
			if (dataItem instanceof Disposable) {
				try {
					((Disposable) dataItem).dispose();
				}
				catch (IOException e) {
					Logging.logDebug("Dispose failure.", e, getClass());
				}
			}
		}

		@Override
		public FsTransferable<String> copy()
		{
			return new TextTransferable(_delegate, _flavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return _delegate.getTransferDataFlavors();
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			try {
				// A runtime exception from the delegate is logged and reported as unsupported.
				return (_delegate.isDataFlavorSupported(flavor) || FS_DATA_FLAVOR.equals(flavor));
			}
			catch (RuntimeException e) {
				Logging.logDebug("Upps.", e, LOGGER);
				return false;
			}
		}

		@Override
		public boolean equals(final Object o)
		{
			if (this == o) {
				return true;
			}
			if (!(o instanceof TextTransferable)) {
				return false;
			}

			final TextTransferable that = (TextTransferable) o;

			// Equality uses the flavor and the items loaded so far, so two wrappers with the same
			// flavor compare equal until they are read. The hash below follows the same fields.
			return NullSafe.equal(_flavor, that._flavor) && NullSafe.equal(_items, that._items);

		}

		@Override
		public int hashCode()
		{
			int result = (_flavor != null ? _flavor.hashCode() : 0);
			result = 31 * result + (_items != null ? _items.hashCode() : 0);
			return result;
		}

		@Override
		public String toString()
		{
			return "TextTransferable{" + // NON-NLS
					"_flavor=" + _flavor + // NON-NLS
					", _items=" + _items + // NON-NLS
					'}';
		}

		void markAsInternalOrigin(boolean internal)
		{
			_fromInternal = internal;
		}

		@Override
		public boolean internalOrigin()
		{
			return _fromInternal;
		}
	}

	/**
	 * File wrapper for the Java file-list flavor, or on Linux the uri-list flavor. The list is
	 * stored once a call with the matching flavor succeeds.
	 */
	private static class FileListTransferable implements FsTransferable<File>, SystemTransferable
	{
		private final Transferable _delegate;
		private final DataFlavor _flavor;
		private List<TransferDataItem<File>> _items;
		private boolean _fromInternal;

		private FileListTransferable(final Transferable transferable, final DataFlavor flavor)
		{
			_delegate = transferable;
			_flavor = flavor;
		}

        void markAsInternalOrigin(boolean internal)
        {
            _fromInternal = internal;
        }

		@SuppressWarnings("unchecked")
		@Override
		public List<TransferDataItem<File>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			if (_items == null) {
				final List<TransferDataItem<File>> items = new LinkedList<TransferDataItem<File>>();
				// A mismatched or unsupported flavor stores nothing, so _items stays null and a
				// later call with the right flavor can still load it.
				if (TransferUtil.isDataFlavorSupported(_delegate, flavor) && flavor.equals(_flavor)) {
					final Object transferData = _delegate.getTransferData(_flavor);
					if (DndHelper.URI_LIST_DATA_FLAVOR.equals(flavor)) {
						// On some platforms (especially linux) it is easier to handle the uri list
						final UriList uriList = new UriList((String) transferData);
						for (final File file : uriList.asFileList()) {
							items.add(SimpleTransferDataItem.from(file));
						}
					}
					else {
						// Any other matching flavor is expected to deliver an Iterable of File;
						// the cast is unchecked.
						final Iterable<File> fileList = (Iterable<File>) transferData;
						// run through the fileList, since some dataFlavors provide a list with empty file
						for (final File file : fileList) {
							if (!"".equals(file.getName())) { // NON-NLS
								items.add(SimpleTransferDataItem.from(file));
							}
						}
					}
					_items = items;
				}
			}
			return _items;
		}

		@Override
		public DragExporter getDragExporter()
		{
			// not needed here (delegate)
			return null;
		}

		@Override
		public void removeTransferItem(final TransferDataItem<File> fileTransferDataItem)
		{
			// Works on the list loaded by getTransferDataAsList, then disposes the item if it is
			// Disposable.
			_items.remove(fileTransferDataItem);
			if (fileTransferDataItem instanceof Disposable) {
				try {
					((Disposable) fileTransferDataItem).dispose();
				}
				catch (IOException e) {
					Logging.logDebug("Dispose failure.", e, getClass());
				}
			}
		}

		@Override
		public FsTransferable<File> copy()
		{
			// The copy starts unloaded and with the internal-origin flag false.
			return new FileListTransferable(_delegate, _flavor);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return _delegate.getTransferDataFlavors();
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			return (TransferUtil.isDataFlavorSupported(_delegate, flavor) || FS_DATA_FLAVOR.equals(flavor));
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			return FS_DATA_FLAVOR.equals(flavor) ? this : _delegate.getTransferData(flavor);
		}

		@Override
		public boolean equals(final Object o)
		{
			if (this == o) {
				return true;
			}
			if (!(o instanceof FileListTransferable)) {
				return false;
			}

			final FileListTransferable that = (FileListTransferable) o;
			// As with text, equality depends on flavor and loaded items; the hash below uses the
			// same fields.
			return NullSafe.equal(_flavor, that._flavor) && NullSafe.equal(_items, that._items);
		}

		@Override
		public int hashCode()
		{
			int result = (_flavor != null ? _flavor.hashCode() : 0);
			result = 31 * result + (_items != null ? _items.hashCode() : 0);
			return result;
		}

		@Override
		public String toString()
		{
			return "FileListTransferable{" + // NON-NLS
					"_flavor=" + _flavor + // NON-NLS
					", _items=" + _items + // NON-NLS
					'}';
		}

		@Override
		public boolean internalOrigin()
		{
			return _fromInternal;
		}
	}

	/**
	 * Holds a fixed string. Every call creates a new data item, so there is no cached list and
	 * nothing to remove.
	 */
	private static class SimpleTextTransferable implements FsTransferable<String>
	{
		private final String _text;
		private final LinkedHashSet<DataFlavor> _dataFlavors;

		SimpleTextTransferable(final String text)
		{
			_text = text;
			_dataFlavors = new LinkedHashSet<DataFlavor>();
			// The plain-text flavor comes first, then the string flavor; the LinkedHashSet keeps
			// that order for getTransferDataFlavors.
			_dataFlavors.add(TransferAgentImpl.get().getPlainTextType().getDataFlavor());
			_dataFlavors.add(TransferAgentImpl.get().getStringType().getDataFlavor());
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			if (this.isDataFlavorSupported(flavor)) {
				// Returns a SimpleTransferDataItem wrapping the text, not the String itself, for
				// both supported flavors.
				return SimpleTransferDataItem.from(_text);
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		@Override
		public List<TransferDataItem<String>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (this.isDataFlavorSupported(flavor)) {
				final TransferDataItem<String> dataItem = SimpleTransferDataItem.from(_text);
				// An immutable single-element list with a new item on each call.
				return Collections.singletonList(dataItem);
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		@Override
		public DragExporter getDragExporter()
		{
			return null;
		}

		@Override
		public void removeTransferItem(TransferDataItem<String> dataItem)
		{

		}

		@Override
		public FsTransferable<String> copy()
		{
			return new SimpleTextTransferable(_text);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return _dataFlavors.toArray(new DataFlavor[]{});
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			// Only the two flavors added in the constructor are supported; FS_DATA_FLAVOR is not.
			return _dataFlavors.contains(flavor);
		}
	}
}
