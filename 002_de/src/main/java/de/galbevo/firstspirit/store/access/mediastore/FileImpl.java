/*
 * Handles the content of one file inside a media element. Its metadata (extension, size, CRC as
 * hex, encoding, mime type and the revision holding the bytes) is kept as string attributes, while
 * the bytes live in the repository. Reads use bytes cached under "file" in the external attribute
 * map, or else stream from the RepositoryManager for the recorded file revision. Uploads run
 * through uploadFile, which calls the upload hooks, computes the CRC while the MediaManager
 * consumes the stream, then records the new revision ID and CRC. saveExternalAttributes feeds it
 * whichever pending content is sticky. A parsed template of the content is cached under
 * "PARSED_FILE" and supplies extra references when the media parses its file. setFile discards
 * both caches.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.Crc32InputStream;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.io.FileCachedInputStream;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.mediamanagement.UploadHooks;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeImpl;
import de.galbevo.firstspirit.service.mediamanagement.UploadHook;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.TemplateUtil;
import de.galbevo.storage.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Objekt repräsentiert eine Datei in einem Medienbaustein.
 *
 * @see de.galbevo.firstspirit.access.store.mediastore.Media
 */
@SuppressWarnings("unused")
public class FileImpl extends MediaContentImpl implements File {
    public static final String TAG_NAME = "FILE";

    /**
     * The class object itself is passed as the logging category to every Logging call here.
     */
    private static final Class<?> LOGGER = FileImpl.class;

    /**
     * Revisions-Id des Inhaltes der Datei.
     */
    public static final String ATTRIBUTE_FILE_REVISION = "fileRevision";

    /**
     * Checksumme der Datei
     */
    public static final String ATTRIBUTE_CRC = "crc";
    /**
     * L&auml;nge des Inhaltes in Bytes
     */
    public static final String ATTRIBUTE_SIZE = "size";

    private static final String ATTRIBUTE_ENCODING  = "encoding";
    private static final String ATTRIBUTE_EXTENSION = "extension";
    private static final String ATTRIBUTE_MIMETYPE  = "mimetype";

    /**
     * Keys into the external attribute map: "file" holds the content bytes, "file_stream" holds a
     * FileBufferedOutputStream set through the package-level setFile, and "PARSED_FILE" holds the
     * cached TemplateDocument.
     */
    private static final String KEY_STREAM_SUFFIX = "_stream";
    private static final String KEY_FILE          = "file";
    private static final String KEY_PARSED_FILE   = "PARSED_FILE";

    /**
     * the mime type of file
     */
    private MimeTypeImpl _mimeType;

    /* package */
    FileImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
        super(store, parent, attributes);
    }

    @Override
    public String getTagName() {
        return TAG_NAME;
    }

    @Deprecated // best use getInputStream() if you want to access file bytes
    private byte[] getFile() {
        // Returns the cached bytes when present. Otherwise, if a file revision is recorded, it
        // loads the whole content from the repository and caches it under "file" with false as the
        // third argument. Returns null when there is neither a cache nor a file revision, and
        // wraps an IOException into IOError.
        checkAccess(Permission.CAN_READ);

        final Revision   fileRevison = getFileRevision();
        byte[] result     = (byte[]) getExternalAttributeMap().get(KEY_FILE);

        if ((result == null) && (fileRevison != null)) {
            final Media parent = getParent();

            assert parent != null;

            final RepositoryManager repositoryManager = (RepositoryManager) getConnection()
                    .getManager("RepositoryManager");

            final Type type;
            // The content type depends on the language. With a language, it is derived from
            // MEDIA_STORE_FILE and the hash code of the language abbreviation, so each language's
            // bytes are addressed separately. getInputStream must build the same type.
            if (getLanguage() != null) {
                type = Type.createType(Types.MEDIA_STORE_FILE, getLanguage().getAbbreviation().hashCode());
            } else {
                type = Types.MEDIA_STORE_FILE;
            }

            try {
                result = repositoryManager.getContent(getProject().getId(),
                        fileRevison.getId(), type, parent.getLongID());
            } catch (final IOException exception) {
                throw new IOError("coulnd't load file!", exception);
            }

            getExternalAttributeMap().put(KEY_FILE, result, false);
        }

        return result;
    }

    /**
     * @return the content as an InputStream or <code>null</code> if the file handled by the FileImpl has no content.
     * @throws IOException if an I/O exception occurs.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Cached bytes win over the repository even when a file revision exists. Without a cache,
        // the repository stream is returned directly and not cached, so each call fetches the
        // content again. Null means neither source is available.
        checkAccess(Permission.CAN_READ);

        final Revision   fileRevison = getFileRevision();
        final byte[] result = (byte[]) getExternalAttributeMap().get(KEY_FILE);

        if ((result == null) && (fileRevison != null)) {
            final Media parent = getParent();

            assert parent != null;

            final RepositoryManager repositoryManager = (RepositoryManager) getConnection()
                    .getManager("RepositoryManager");

            final Type type;
            if (getLanguage() != null) {
                type = Type.createType(Types.MEDIA_STORE_FILE, getLanguage().getAbbreviation().hashCode());
            } else {
                type = Types.MEDIA_STORE_FILE;
            }

            return repositoryManager.getContentStream(getProject().getId(), fileRevison.getId(), type, parent.getLongID());
        } else if (result != null) {
            return new ByteArrayInputStream(result);
        } else {
            return null;
        }
    }

    /**
     * @return the content as an InputStream.
     * @throws NullPointerException if the file handled by the FileImpl has no content.
     * @throws IOException if an I/O exception occurs.
     */
    public InputStream getInputStreamNotNull() throws IOException {
        checkAccess(Permission.CAN_READ);

        // Turns the null case of getInputStream into a NullPointerException whose message names
        // the media ID, its revision ID and the language attribute. getReferences catches it to
        // log missing content.
        final InputStream in = getInputStream();
        if (in != null) {
            return in;
        }

        final MediaImpl media = getParent();
        if (media != null) {
            throw new NullPointerException("file id=" + media.getId() + ", revision " + media.getRevisionId() + ", language '"
                    + getAttribute("language") + "' has no data");
        } else {
            throw new NullPointerException("file has no data");
        }
    }

    /**
     * Stellt die Datei ein.
     *
     * @param file Datei als Stream
     * @param extension Extension der Datei
     * @throws IOException if an I/O exception occurs.
     */
    @Override
    public void setFile(final long length, final InputStream file, final String extension) throws IOException {
        // Needs change permission. With a stream, extension and size are recorded before uploading
        // with no revision, so uploadFile creates its own revision. A null stream clears
        // extension, size, file revision, CRC and mime type. Both branches drop the cached bytes
        // and the parsed template, so later reads and parses use the new state.
        checkAccess(Permission.CAN_CHANGE);

        if (file != null) {
            setAttribute(ATTRIBUTE_EXTENSION, extension);
            setAttribute(ATTRIBUTE_SIZE, Long.toString(length));
            uploadFile(null, length, file, extension);
        } else {
            removeAttribute(ATTRIBUTE_EXTENSION);
            removeAttribute(ATTRIBUTE_SIZE);
            removeAttribute(ATTRIBUTE_FILE_REVISION);
            setCrc(-1);
            removeAttribute(ATTRIBUTE_MIMETYPE);
        }

        getExternalAttributeMap().remove(KEY_FILE);
        getExternalAttributeMap().remove(KEY_PARSED_FILE);
    }

    /**
     * Sets the file's content stream as a FileBufferedOutputStream which can be used to retrieve the InputStream.
     *
     * @param streamProvider The stream to set.
     */
    /* package */void setFile(final FileBufferedOutputStream streamProvider) {
        // Stored with true as the third argument. saveExternalAttributes uploads it when the key
        // is sticky and no sticky byte array takes precedence.
        getExternalAttributeMap().put(KEY_FILE + KEY_STREAM_SUFFIX, streamProvider, true);
    }

    @Override
    public boolean hasManualPreviewImage() {
        // The answer is cached in the "prv" attribute as "1" or "0", so only the first call asks
        // getPreviewImage. An IOException returns false without caching, so a later call tries
        // again.
        final String attribute = getAttribute("prv");
        if (attribute != null) {
            return "1".equals(attribute);
        } else {
            try {
                final boolean result = getPreviewImage() != null;
                setAttribute("prv", result ? "1" : "0");
                return result;
            } catch (final IOException e) {
                return false;
            }
        }
    }

    @Override
    /* package */byte[] loadPreviewImage() throws IOException {
        // Starts from NO_PREVIEW and keeps it when the parent or its revision is missing, or when
        // the MediaManager returns null or an empty array. It also keeps it when the image type is
        // unsupported, which is only logged at debug level. Other IOExceptions propagate.
        byte[] result = NO_PREVIEW;

        final IDProvider parent = getParent();
        if (parent != null) {
            final Revision revision = parent.getRevision();
            if (revision != null) {
                final MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");
                try {
                    result = mediaManager.getPreviewImage(
                        getProject().getId(), parent.getId(), true, revision, getLanguageAbbreviation(), null);
                    if (result == null || result.length == 0) {
                        result = NO_PREVIEW;
                    }
                } catch (final UnsupportedImageTypeException e) {
                    Logging.logDebug("Unsupported image type: " + e.getMessage(), e, LOGGER);
                }
            }
        }

        return result;
    }

    /**
     * Liefert Kodierungsssprache der Datei.
     *
     * @return Kodierungsssprache
     */
    @Override
    public String getEncoding() {
        checkAccess(Permission.CAN_READ);
        return getAttribute(ATTRIBUTE_ENCODING);
    }

    /**
     * Setzt die Kodierungssprache.
     *
     * @param encoding KodierungsSprache.
     */
    @Override
    public void setEncoding(final String encoding) {
        checkAccess(Permission.CAN_CHANGE);
        // Null or empty input removes the attribute, so getEncoding then returns no encoding and
        // getParsedFile falls back to UTF-8.
        if ((encoding != null) && (encoding.length() != 0)) {
            setAttribute(ATTRIBUTE_ENCODING, encoding);
        } else {
            removeAttribute(ATTRIBUTE_ENCODING);
        }
    }

    /**
     * Liefert die Extension.
     *
     * @return Extension
     */
    @Override
    public String getExtension() {
        checkAccess(Permission.CAN_READ);
        return getAttribute(ATTRIBUTE_EXTENSION);
    }

    /**
     * Setzt die Extension.
     *
     * @param extension Extension zum setzen
     */
    @Override
    public void setExtension(final String extension) {
        checkAccess(Permission.CAN_CHANGE);
        setAttribute(ATTRIBUTE_EXTENSION, extension);
    }

    /**
     * Returns the mime-type associated with this file.
     *
     * @return the mime-type of this file set upon upload or by calling {@link #setMimeType(MimeType)}.
     */
    @Override
    public MimeType getMimeType() {
        checkAccess(Permission.CAN_READ);

        // Built lazily, from the stored attribute plus the current extension, on the first call
        // that finds the attribute. Later calls return that same instance until setMimeType
        // replaces it.
        final String attribute = getAttribute(ATTRIBUTE_MIMETYPE);
        if (_mimeType == null && attribute != null)
            _mimeType = new MimeTypeImpl(attribute, getExtension());

        return _mimeType;
    }

    /**
     * Sets the file's mime type internally upon upload of the file.
     *
     * @param mimeType the mime type of the file.
     */
    /* package */ void setMimeType(final MimeType mimeType) {
        checkAccess(Permission.CAN_CHANGE);

        // Stores the mime type's string form and rebuilds the cached instance from that stored
        // text, so both describe the same value. Null clears both.
        setAttribute(ATTRIBUTE_MIMETYPE, mimeType != null ? mimeType.toString() : null);
        _mimeType = mimeType != null ? new MimeTypeImpl(getAttribute(ATTRIBUTE_MIMETYPE), getExtension()) : null;
    }

    @Override
    public void loadExternalAttributes() {
        super.loadExternalAttributes();
        // Loading eagerly pulls the complete content into memory through getFile.
        getExternalAttributeMap().put(KEY_FILE, getFile());
    }

    @Override
    public void saveExternalAttributes(final Revision revision) throws IOException {
        // A sticky byte array is uploaded in preference to a sticky buffered stream. Either one is
        // uploaded into the given revision before the superclass saves the remaining external
        // attributes.
        if (getExternalAttributeMap().isSticky(KEY_FILE)) {
            final byte[] content = (byte[]) getExternalAttributeMap().get(KEY_FILE, true);
            uploadFile(revision, content.length, new ByteArrayInputStream(content), getExtension());
        } else if (getExternalAttributeMap().isSticky(KEY_FILE + KEY_STREAM_SUFFIX)) {
            final FileBufferedOutputStream stream = (FileBufferedOutputStream) getExternalAttributeMap()
                    .get(KEY_FILE + KEY_STREAM_SUFFIX, true);
            uploadFile(revision, stream.getLength(), stream.getInputStream(), getExtension());
        }
        super.saveExternalAttributes(revision);
    }

    /**
     * Uploads the file to the repository.
     *
     * @param revision The new revision or null if a new revision shall be created.
     * @param length The file's length.
     * @param content The file content.
     * @param extension The corresponding file extension.
     * @throws IOException if an I/O exception occurs.
     */
    /* package */void uploadFile(Revision revision, final long length, final InputStream content, final String extension)
            throws IOException {

        // A missing media parent fails before any hook runs. Hooks are created through
        // createOrderedHooks, and pre-upload hooks receive the buffered stream before the
        // MediaManager consumes it.
        final Media media = getParent();

        if (media == null) {
            throw new NullPointerException("Media parent null! " + toXml(false, false));
        }

        setExtension(extension);

        final Collection<? extends UploadHook> uploadHooks = UploadHooks
                .createOrderedHooks(getUserService().getConnection(), UploadHook.class);

        final FileCachedInputStream bufferStream = new FileCachedInputStream(content);

        try {
            UploadHooks.processPreUploadHooks(uploadHooks, media, this, null, bufferStream, length);

            final long projectId = getProject().getId();

            // When no revision is supplied, as from the public setFile, a DummyRevision carrying
            // the current editor and the comment "@ file upload" is passed instead.
            if (revision == null) {
                revision = new DummyRevision(projectId,
                        AccessImplUtil.getEditorInfoForRevision(getUser()), "@ file upload");
            }

            final MediaManager mediaManager       = getManager(MediaManager.class);
            final String       lang               = getLanguageAttribute();
            // The stream handed to the MediaManager is limited to length bytes and wraps the CRC
            // stream, so the stored CRC covers exactly the bytes that were read. The returned
            // revision ID and the CRC are recorded only after uploadFile returns.
            final Crc32InputStream crc32InputStream     = new Crc32InputStream(bufferStream);
            final long         revisionId         = mediaManager.uploadFile(projectId, media.getId(),
                    lang, length, new FixedLengthInputStream(length, crc32InputStream), getMimeType(), revision,
                    getSessionId());
            setFileRevison(revisionId);
            setCrc(crc32InputStream.getCrc32());

        } finally {
            // The buffer is disposed even when a hook or the upload throws. Post-upload hooks run
            // only after a successful upload.
            bufferStream.dispose();
        }

        UploadHooks.processPostUploadHooks(uploadHooks, media, this, length);
    }

    /**
     * Liefert die Revision, in der der Dateiinhalt steht.
     *
     * @return Revision des Dateiinhalts
     */
    @Override
    public Revision getFileRevision() {
        checkAccess(Permission.CAN_READ);

        // Without a fileRevision attribute there is no content revision, and null is returned.
        // Otherwise each call looks up the revision in the repository and turns an IOException
        // into an IllegalStateException.
        if (hasAttribute(ATTRIBUTE_FILE_REVISION)) {
            try {
                final RepositoryManager repositoryManager = (RepositoryManager) getConnection()
                        .getManager("RepositoryManager");
                return repositoryManager.getRevision(getProject().getId(),
                        Long.parseLong(getAttribute(ATTRIBUTE_FILE_REVISION)));
            } catch (final IOException exception) {
                throw new IllegalStateException("Unable to read revision: " + exception);
            }
        } else {
            return null;
        }
    }

    private void setFileRevison(final long revisionId) {
        setAttribute(ATTRIBUTE_FILE_REVISION, Long.toString(revisionId));
    }

    @Override
    public long getSize() {
        checkAccess(Permission.CAN_READ);
        final String size = getAttribute(ATTRIBUTE_SIZE);
        // -1 stands for an unknown size. It is returned when the attribute is missing, empty or
        // not a number, and the last case is logged. "1024" gives 1024.
        long result = -1;

        if ((size != null) && (size.length() != 0)) {
            try {
                result = Long.parseLong(size);
            } catch (final NumberFormatException exception) {
                Logging.logError("could not convert height (" + size + ") to int for file ("
                        + getParent().getId() + ')', LOGGER);
            }
        }

        return result;
    }


    @Override
    public long getCrc() {
        checkAccess(Permission.CAN_READ);
        final String crc = getAttribute(ATTRIBUTE_CRC);
        // The CRC is stored in hex, so setCrc(255) writes "ff" and getCrc parses it back with
        // radix 16 to 255. -1 means no CRC, both on read and in setCrc, which then passes null to
        // setAttribute.
        long result = -1;

        if ((crc != null) && (crc.length() != 0)) {
            try {
                result = Long.parseLong(crc, 16);
            } catch (final NumberFormatException exception) {
                Logging.logError("could not convert crc (" + crc + ") to long for file ("
                        + getParent().getParent().getId() + ')', LOGGER);
            }
        }

        return result;
    }

    /* package */void setCrc(final long value) {
        checkAccess(Permission.CAN_CHANGE);

        setAttribute(ATTRIBUTE_CRC, (value != -1) ? Long.toHexString(value) : null);
    }


    /**
     * Liefert die geparste Datei (falls Baustein geparsed werden soll).
     *
     * @return geparste Datei
     * @throws ParsingError benutzt f&uuml;r Parser.
     * @throws IOException if an I/O exception occurs.
     * @exception NullPointerException Thrown if parent is null.
     */
    @Override
    public TemplateDocument getParsedFile() throws ParsingError, IOException {
        String encoding = getEncoding();
        final Media  parent   = getParent();

        assert parent != null;

        // A missing or empty encoding falls back to UTF-8, with a warning that names the media
        // and, if set, the language.
        if ((encoding == null) || (encoding.length() == 0)) {
            if (Logging.isWarnEnabled(LOGGER)) {
                if (getLanguage() != null) {
                    Logging.logWarning("file '" + parent.getName() + "' (id=" + parent.getId() + ", lang "
                            + getLanguage().getAbbreviation() + "): no encoding specified, fallback to UTF-8",
                            LOGGER);
                } else {
                    Logging.logWarning("file '" + parent.getName() + "' (id=" + parent.getId()
                            + "): no encoding specified, fallback to UTF-8", LOGGER);
                }
            }

            encoding = "UTF-8";
        }

        // A cached parsed document is reused until setFile clears it, even if the encoding changes
        // afterwards. Content comes from getInputStreamNotNull, so a file without content raises
        // NullPointerException here.
        TemplateDocument result = (TemplateDocument) getExternalAttributeMap().get(KEY_PARSED_FILE);
        if (result == null) {
            result = ParserUtil.parseTemplate(new InputStreamReader(getInputStreamNotNull(), encoding));
            result.setInfo("File '" + getName() + "' (id=" + parent.getId() + ')');
            result.setSourceObject(this);
            getExternalAttributeMap().put(KEY_PARSED_FILE, result);
        }

        return result;
    }

    @Override
    public MediaImpl getParent() {
        return (MediaImpl) super.getParent();
    }

    @Override
    public Set<ReferenceEntry> getReferences() {
        Set<ReferenceEntry> refs = super.getReferences();
        final Media media = getParent();
        // Extra references are added only when the parent media parses its file. A null set from
        // the superclass is replaced by a new one so the template references have somewhere to go.
        // Missing content is logged at info level and parse I/O failures at warning level, and the
        // references gathered so far are returned.
        if (media.getParseFile()) {
            try {
                final TemplateDocument doc = getParsedFile();
                if (doc != null) {
                    if (refs == null) {
                        refs = new HashSet<ReferenceEntry>();
                    }
                    TemplateUtil.addReferences(getUserService(), doc, refs, getStore().isRelease());
                }
            } catch (final NullPointerException npe) {
                Logging.logInfo("calculate parsed references: no content found for file " + media.getId() +
                        " (project " + getProject().getId() + ") - " + npe, LOGGER);
            } catch (final IOException ioe) {
                Logging.logWarning("calculate parsed references: couldn't parse file " + media.getId() +
                        " (project " + getProject().getId() + ") - " + ioe, LOGGER);
            }
        }
        return refs;
    }
}
