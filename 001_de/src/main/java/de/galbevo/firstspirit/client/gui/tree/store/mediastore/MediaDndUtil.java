/*
 * Turns a dropped or pasted AWT Transferable into media input. getEstimatedTransferableCount
 * predicts how many items a transfer holds. getTransferable converts the transfer into a list of
 * EnhancedFile objects. applyMetaAttributes copies the string meta attributes carried by an
 * EnhancedFile onto a Media's metadata form. Both transfer methods probe the offered flavors in
 * nearly the same precedence: enhanced files, images, Java file lists, uri-list text, URI or URL
 * objects, and finally plain text holding one URI; getTransferable also looks for store elements
 * dragged inside the client before images. All methods are static and the class keeps no state.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.datatransfer.MediaDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.UnsupportedUrlError;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * helper class for media drag and drop
 */
public class MediaDndUtil {

    /**
     * Logging calls take this class as their category instead of a logger instance.
     */
    private static final Class<?> LOGGER = MediaDndUtil.class;

    /**
     * Private so the class is used only through its static helpers.
     */
    private MediaDndUtil() {
    }

    /**
     * get the estimated transferable count.
     *
     * @param transferable the transferable
     * @return transferable count, maybe 0
     */
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public static int getEstimatedTransferableCount(final Transferable transferable) {
        // Two failure paths exist. The image and plain-text probes swallow their own exceptions
        // and go on to later flavors. A failure in any other step, such as reading the file list
        // or uri-list data, reaches the outer catch and returns 0 at once, so the count is a best
        // guess that never throws.
        try {
            // Enhanced files take precedence; a positive count ends the probing before any flavor
            // data is read.
            final int enhancedImageCount = EnhancedFile.getEnhancedFileCount(transferable);
            if (enhancedImageCount > 0) {
                return enhancedImageCount;
            }
            final DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();
            // Image
            for (final DataFlavor dataFlavor : dataFlavors) {
                // An image counts as one item only when the delivered object is a BufferedImage;
                // any other Image type or a read failure falls through to the next flavor.
                if (DataFlavor.imageFlavor.equals(dataFlavor)) {
                    try {
                        final Image image = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                        if (image instanceof BufferedImage) {
                            // only buffered images are supported
                            return 1;
                        }
                    } catch (final Exception ignored) {
                    }
                }
            }
            // java file list
            for (final DataFlavor dataFlavor : dataFlavors) {
                if (DataFlavor.javaFileListFlavor.equals(dataFlavor)) {
                    @SuppressWarnings("unchecked")
                    final List<File> files = (List<File>) transferable.getTransferData(dataFlavor);
                    // A non-null file list returns its size, which may be 0 for an empty list; a
                    // null list lets the loop go on.
                    if (files != null) {
                        return files.size();
                    }
                }
            }
            // uri list
            for (final DataFlavor dataFlavor : dataFlavors) {
                // Any flavor with the uri-list subtype, whatever its primary type, is read as
                // newline-separated text, and each line that java.net.URI accepts counts once. For
                // example, three lines where the middle one contains a space count 2, because the
                // space makes URI parsing fail.
                if ("uri-list".equals(dataFlavor.getSubType())) {
                    final Object obj = transferable.getTransferData(dataFlavor);
                    if (obj instanceof String) {
                        final String urilist = (String) obj;
                        final Scanner scanner = new Scanner(urilist.trim());
                        int count = 0;     // list could have value 0 if only invalid uris are included
                        while (scanner.hasNextLine()) {
                            final String url = scanner.nextLine();
                            try {
                                new URI(url);
                                count += 1;
                            } catch (final Exception ignored) {
                            }
                        }
                        // The count is returned even when it is 0, so once String uri-list data is
                        // found, later flavors are never consulted.
                        return count;
                    }
                }
            }
            // uri etc
            for (final DataFlavor dataFlavor : dataFlavors) {
                // A flavor whose representation class is URI or URL is taken as a single item
                // without reading its data.
                if (dataFlavor.getRepresentationClass() == URI.class || dataFlavor.getRepresentationClass() == URL.class) {
                    return 1;
                }
            }

            // plain text
            for (final DataFlavor dataFlavor : dataFlavors) {
                // Plain text counts as one item only if the whole trimmed text parses as a single
                // URI. The text is copied through a 128-char buffer until the reader reports end
                // of stream. Text with a space in the middle fails parsing, and the next text
                // flavor is tried.
                if (dataFlavor.getMimeType().startsWith("text/plain")) {
                    try {
                        final Reader r = dataFlavor.getReaderForText(transferable);
                        final Writer w = new CharArrayWriter();
                        final char[] buffer = new char[128];
                        while (true) {
                            final int len = r.read(buffer);
                            if (len == -1) break;
                            w.write(buffer, 0, len);
                        }
                        //validate
                        final String content = w.toString().trim();
                        new URI(content.trim());
                        return 1;
                    } catch (final Exception ignored) {
                    }
                }
            }
            // No flavor matched or produced an item.
            return 0;
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Get a transferable as list of enhanced files.
     *
     * @param transferable a transferable
     * @return a list of enhanced files, maybe empty.
     * @throws UnsupportedUrlError if raised while reading the transferable
     */
    public static List<EnhancedFile> getTransferable(final Transferable transferable) {
        List<EnhancedFile> files;

        // Any exception other than UnsupportedUrlError is logged as an error and leads to the
        // empty list at the end, so the method otherwise never throws.
        try {

            // Enhanced files found directly in the transferable win over every other flavor.
            files = EnhancedFile.getEnhancedFileList(transferable);
            if (!files.isEmpty()) {
                return files;
            }
            // does the transferable got media data flavor
            final DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();
            // The loop visits each offered flavor, but the store-element test checks the
            // transferable as a whole. With FS data present, the dragged elements are collected on
            // the first pass and returned if there are any.
            for (DataFlavor dataFlavor : dataFlavors) {
                // StoreElements
                if (transferable.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
                    files = new ArrayList<>();
                    List<TransferDataItem<Media>> draggedElements = MediaDndHelper.getInstance().getDraggedElements(transferable);
                    for (TransferDataItem<Media> draggedElement : draggedElements) {
                        // Each dragged media becomes an EnhancedFile that keeps its extension. The
                        // language comes only from StoreElementTransferDataItem entries and stays
                        // null for other items.
                        Language language = null;
                        if (draggedElement instanceof StoreElementTransferDataItem) {
                            language = ((StoreElementTransferDataItem) draggedElement).getLanguage();
                        }
                        files.add(EnhancedFile.builder()
                                .media(draggedElement.getData(), language)
                                .extension(draggedElement.getExtension())
                                .create());
                    }
                    if (!files.isEmpty()) {
                        return files;
                    }
                }


                // maybe a buffered image - convert it
                if (DataFlavor.imageFlavor.equals(dataFlavor)) {
                    try {
                        final Image image = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                        // After waiting for the image to load, a BufferedImage is paired with a
                        // source, looked up in this order: the string flavor, then the first
                        // element of the Java file list, then a PNG written to a temp file.
                        ImageUtil.waitForImage(image);
                        if (image instanceof BufferedImage) {
                            URI uri = null;
                            try {
                                // If the string or file-list flavor is unsupported, the
                                // UnsupportedFlavorException is caught just below. That skips the
                                // remaining fallbacks and returns the image with a null URI.
                                Object transferData = transferable.getTransferData(DataFlavor.stringFlavor);
                                if (transferData == null) {
                                    Object fileList = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                                    if (fileList != null && fileList instanceof List) {
                                        transferData = ((List) fileList).get(0);
                                    }
                                }
                                if (transferData == null) {
                                    // store image to temp file
                                    try {
                                        // The temp file name is derived from the image's hash
                                        // code. The saved PNG is used only if something was
                                        // written, and any failure here is ignored, leaving
                                        // transferData null.
                                        final File tempFile = FileUtilities.createTempFile(String.valueOf(image.hashCode()), true);
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                                            ImageUtil.saveImage((BufferedImage) image, fileOutputStream, "png", null);
                                        }
                                        if (tempFile.length() > 0) {
                                            transferData = Collections.singletonList(EnhancedFile.create(tempFile));
                                        }
                                    } catch (final Exception ignored) {
                                    }
                                }
                                // With no source at all, the drop yields an empty list instead of
                                // a bare image.
                                if (transferData == null) {
                                    return Collections.emptyList();
                                }
                                final String url = transferData.toString().trim();
                                if (url.startsWith("http://") || url.startsWith("https://")) {
                                    uri = new URI(url);
                                }
                            } catch (UnsupportedFlavorException ignored) {
                            }
                            return Collections.singletonList(EnhancedFile.builder().uri(uri).image(image).create());
                        }
                    } catch (UnsupportedFlavorException ex) {
                        Logging.logDebug("Error while getting transfer data." + ex, LOGGER);
                    } catch (IOException ex) {
                        Logging.logDebug("Error while getting transfer data." + ex, LOGGER);
                    }
                }
            }

            // file list flavor
            for (DataFlavor dataFlavor : dataFlavors) {
                if (DataFlavor.javaFileListFlavor.equals(dataFlavor)) {
                    // Each File of a non-null list is wrapped in list order; an empty list is
                    // returned as an empty result at once.
                    @SuppressWarnings("unchecked") final List<File> fileList = (List<File>) transferable.getTransferData(dataFlavor);
                    if (fileList != null) {
                        final List<EnhancedFile> result = new ArrayList<>();
                        for (File file : fileList) {
                            result.add(EnhancedFile.create(file));
                        }
                        return result;
                    }
                }
            }

            // uri list
            for (final DataFlavor dataFlavor : dataFlavors) {
                // uri-list data may arrive as a String or a Reader, and both are read line by
                // line. A line that raises URISyntaxException or IllegalArgumentException is
                // logged and skipped, so the result can be empty.
                if ("uri-list".equals(dataFlavor.getSubType())) {
                    final Object obj = transferable.getTransferData(dataFlavor);
                    if (obj instanceof String) {
                        final String urilist = (String) obj;
                        final Scanner scanner = new Scanner(urilist.trim());
                        final List<EnhancedFile> filesList = new LinkedList<>();
                        while (scanner.hasNextLine()) {
                            final String url = scanner.nextLine();
                            try {
                                final URI uri = new URI(url);
                                filesList.add(EnhancedFile.create(uri));
                            } catch (URISyntaxException e) {
                                Logging.logInfo("paste of invalid url: " + url + " - " + e, GuiMediaFolder.class);
                            } catch (IllegalArgumentException e) {
                                Logging.logInfo("paste of invalid url: " + url + " - " + e, GuiMediaFolder.class);
                            }
                        }
                        // Returned even when empty, so later flavors are not tried.
                        return filesList;
                    } else if (obj instanceof Reader) {
                        final List<EnhancedFile> result = new ArrayList<>();
                        final Reader reader = (Reader) obj;
                        final Scanner scanner = new Scanner(reader);
                        while (scanner.hasNextLine()) {
                            final String url = scanner.nextLine();
                            try {
                                final URI uri = new URI(url);
                                result.add(EnhancedFile.create(uri));
                            } catch (URISyntaxException e) {
                                Logging.logInfo("paste of invalid url: " + url + " - " + e, GuiMediaFolder.class);
                            } catch (IllegalArgumentException e) {
                                Logging.logInfo("paste of invalid url: " + url + " - " + e, GuiMediaFolder.class);
                            }
                        }
                        return result;
                    }
                }
            }

            // URI and URL
            for (DataFlavor dataFlavor : dataFlavors) {
                // The first flavor whose representation class is URI or URL decides the result,
                // and a null value ends with an empty list. A URL is converted with toURI, whose
                // URISyntaxException reaches the outer catch.
                if (dataFlavor.getRepresentationClass() == URI.class) {
                    final URI transferData = (URI) transferable.getTransferData(dataFlavor);
                    if (transferData == null) {
                        return Collections.emptyList();
                    }
                    return Collections.singletonList(EnhancedFile.create(transferData));
                } else if (dataFlavor.getRepresentationClass() == URL.class) {
                    final URL transferData = (URL) transferable.getTransferData(dataFlavor);
                    if (transferData == null) {
                        return Collections.emptyList();
                    }
                    return Collections.singletonList(EnhancedFile.create(transferData.toURI()));
                }
            }

            // plain text
            for (DataFlavor dataFlavor : dataFlavors) {
                if (dataFlavor.getMimeType().startsWith("text/plain")) {
                    // TransferUtil.isValidUriList must accept the transferable before any text is
                    // read; otherwise the method stops with an empty list without looking at later
                    // text flavors.
                    if (!TransferUtil.isValidUriList(transferable)) {
                        return Collections.emptyList();
                    }
                    // The whole trimmed text must parse as one URI, which gives a fixed-size
                    // one-element list from Arrays.asList. A parse failure moves on to the next
                    // text flavor, and other failures are logged at debug level.
                    try {
                        final Reader r = dataFlavor.getReaderForText(transferable);
                        final Writer w = new CharArrayWriter();
                        final char[] buffer = new char[128];
                        while (true) {
                            final int len = r.read(buffer);
                            if (len == -1) break;
                            w.write(buffer, 0, len);
                        }
                        //validate
                        final String content = w.toString().trim();
                        final URI uri = new URI(content.trim());
                        return Arrays.asList(EnhancedFile.create(uri));
                    } catch (URISyntaxException e) {
                        // not a uri
                    } catch (Exception ex) {
                        Logging.logDebug("Error while getting transfer data. flavor=" + dataFlavor + ex, ex, LOGGER);
                    }
                }
            }

        } catch (UnsupportedUrlError e){
            // UnsupportedUrlError is rethrown unchanged, so the caller sees it instead of an empty
            // list.
            throw e;
        }catch (Exception ex) {
            Logging.logError("Error while getting transfer data. " + ex, ex, LOGGER);
        }

        // Reached when no flavor produced files, or after a logged failure.
        return Collections.emptyList();
    }

    /**
     * applies the enhanced file meta attributes to the meta data of the media, if the media has meta data
     *
     * @param media        the media
     * @param enhancedFile the enhanced file
     */
    public static void applyMetaAttributes(final Media media, final EnhancedFile enhancedFile) {
        // Attributes are written only when there are some and the user may both see and change
        // metadata. If attributes exist but a permission is missing, an error is logged; with no
        // attributes nothing happens.
        final Map<String, String> metaAttributes = enhancedFile.getMetaAttributes();
        if (!metaAttributes.isEmpty() && media.getPermission().canMetaSee() && media.getPermission().canMetaChange()) {
            final FormData metadata = media.getMetaFormData();
            // A media without a metadata form is left untouched.
            if (metadata != null) {
                boolean changed = false;
                for (Map.Entry<String, String> entry : metaAttributes.entrySet()) {
                    String name = entry.getKey();
                    try {
                        // Each attribute name is looked up as a form field with a null first
                        // argument. Only fields of type String take the value; fields of other
                        // types and unknown names are logged at debug level and skipped.
                        final FormField<?> formField = metadata.get(null, name);
                        if (String.class.isAssignableFrom(formField.getType())) {
                            formField.set(entry.getValue());
                            changed = true;
                        } else {
                            Logging.logDebug("Form field of type " + formField.getType().getName() + " is not supported!", LOGGER);
                        }
                    } catch (NoSuchFormFieldException e) {
                        Logging.logDebug("No such form field '" + name + "'!", LOGGER);
                    }
                }
                // The form is written back once, and only if at least one field was set.
                if (changed) {
                    media.setMetaFormData(metadata);
                }
            }
        } else if (!metaAttributes.isEmpty()) {
            Logging.logError("cannot apply meta attributes for media " + AccessImplUtil.getElementLogString(media) + " from enhanced file [" + enhancedFile + "] - user has no permissions to modifiy metadata", LOGGER);
        }
    }

}
