/*
 * Builds and caches the transfer types that describe copied or dragged data as a MIME string plus
 * a target Java class, all behind one shared instance. Store element types are cached by root
 * class in one map. Other types are cached by MIME string and then by class in a nested map. Both
 * maps are concurrent and are filled with putIfAbsent, so callers racing on the same key all
 * receive the instance that was stored first. The fixed text, file, form, option and query types
 * are built once in the constructor through the same caching path and are then returned directly.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of {@link TransferAgent}. Caches transfer types that have already been generated.
 *
 */
public final class TransferAgentImpl implements TransferAgent {

    /**
     * Created during class initialisation, before the later static fields are assigned; the
     * constructor can still read the prefix constants because they are compile-time constants and
     * so already hold their values.
     */
    private static final TransferAgentImpl _instance = new TransferAgentImpl();

    /**
     * MIME content type prefix reserved by FirstSpirit.
     *
     */
    public static final String FS_MIME_PREFIX = "x-firstspirit/";

    /** MIME content type prefix for fsquery, reserved by FirstSpirit. */
    public static final String FS_QUERY_SEGMENT_PREFIX = FS_MIME_PREFIX + "QuerySegment";

    /** MIME content type prefix for ValueHolder values, reserved by FirstSpirit. */
    public static final String FS_GADGET_VALUE_HOLDER_PREFIX = FS_MIME_PREFIX + "GadgetValue; class=";

    /** All StoreElement types. */
    private final ConcurrentMap<Class<? extends StoreElement>, TransferTypeImpl<?>> _fsTypes = new ConcurrentHashMap<Class<? extends StoreElement>, TransferTypeImpl<?>>();

    /** MIME-based ("foreign") types. */
    private final ConcurrentMap<String, ConcurrentMap<Class<?>, TransferTypeImpl<?>>> _mimeTypes = new ConcurrentHashMap<String, ConcurrentMap<Class<?>, TransferTypeImpl<?>>>();

    private final TransferTypeImpl<String> _allTexts;
    private final TransferTypeImpl<EnhancedFile> _external;
    private final TransferTypeImpl<String> _javaString;
    private final TransferTypeImpl<String> _plainText;
    private final TransferTypeImpl<String> _valueHolderToStringType;
    private final TransferTypeImpl<FormData> _formDataType;
    private final TransferTypeImpl<Option> _optionType;
    private final TransferTypeImpl<String> _htmlText;
    private final TransferTypeImpl<SegmentProvider> _querySegmentType;

    /**
     * Private constructor for singleton class instance
     */
    private TransferAgentImpl() {
        _allTexts = getType("text/*", String.class);
        _external = getType("x-firstspirit/external", EnhancedFile.class);
        _plainText = getType("text/plain", String.class);
        // The longer MIME string already contains "class=", so getType keeps it unchanged; the
        // fallback becomes "text/html; class=java.lang.String".
        _htmlText = OsUtil.isJava7orNewer() ?
                getType("text/html; document=selection; class=java.lang.String; charset=Unicode", String.class) :
                getType("text/html", String.class);
        // Built directly from the standard string flavor rather than through getType, so it never
        // enters the MIME cache.
        _javaString = new TransferTypeImpl<String>(DataFlavor.stringFlavor, String.class);
        // Resolves to "x-firstspirit/GadgetValue; class=java.lang.String", which is the same key
        // getRawValueType(String.class) computes, so both calls return this one instance.
        _valueHolderToStringType = getType(FS_MIME_PREFIX + "GadgetValue", String.class);
        _formDataType = getType(FS_MIME_PREFIX + de.galbevo.firstspirit.forms.FormData.class.getSimpleName(), FormData.class);
        _optionType = getType(FS_MIME_PREFIX + Option.class.getSimpleName(), Option.class);
        _querySegmentType = getType(FS_QUERY_SEGMENT_PREFIX, SegmentProvider.class);
    }

    /**
     * Singleton instance accessor
     *
     * @return the one and only known instance of this class
     */
    public static TransferAgentImpl get() {
        return _instance;
    }

    @Override
    public <T extends IDProvider> TransferTypeImpl<T> getType(final Class<T> clazz) {
        return getFsType(clazz, clazz);
    }

    public TransferTypeImpl<StoreElement> getPrimaryType() {
        return getFsType(StoreElement.class, StoreElement.class);
    }

    @Override
    public <T extends MediaElement> TransferTypeImpl<Media> getMediaType(final Class<T> clazz) {
        // Keyed by the given media subclass while the target class is always Media, so the MIME
        // string names the subclass but the transferred object is a Media.
        return getFsType(Media.class, clazz);
    }

    /**
     * Caches by rootClass alone, so the first call for a root fixes both its MIME string and its
     * class; a later call with the same root but a different clazz gets that earlier type back.
     * Example: getPrimaryType yields "x-firstspirit/StoreElement;
     * class=de.galbevo.firstspirit.access.store.StoreElement".
     */
    public <T extends StoreElement> TransferTypeImpl<T> getFsType(final Class<T> clazz, final Class<? extends StoreElement> rootClass) {
        assert !MediaElement.class.isAssignableFrom(clazz) : "Must not invoke with MediaElement types! Use getMediaType() instead.";

        // The containsKey check avoids building an object on a cache hit; if two threads miss
        // together, putIfAbsent keeps whichever instance arrived first.
        if (!_fsTypes.containsKey(rootClass)) {
            _fsTypes.putIfAbsent(rootClass, new TransferTypeImpl<T>(FS_MIME_PREFIX + rootClass.getSimpleName() + "; class=" + clazz.getName(), clazz));
        }
        return (TransferTypeImpl<T>) _fsTypes.get(rootClass);
    }

    @Override
    public <T> TransferTypeImpl<T> getType(String mime, final Class<T> clazz) {
        // Appends the target class unless the caller already named one, so the same bare MIME
        // string used with two classes gives two distinct keys.
        if (!mime.contains("class=")) {
            mime += "; class=" + clazz.getName();
        }

        if (!_mimeTypes.containsKey(mime)) {
            _mimeTypes.putIfAbsent(mime, new ConcurrentHashMap<Class<?>, TransferTypeImpl<?>>());
        }

        // The inner map lets one MIME string serve several target classes, each with its own
        // cached type.
        ConcurrentMap<Class<?>, TransferTypeImpl<?>> typeMap = _mimeTypes.get(mime);
        if (!typeMap.containsKey(clazz)) {
            typeMap.putIfAbsent(clazz, new TransferTypeImpl<T>(mime, clazz));
        }

        return (TransferTypeImpl<T>) typeMap.get(clazz);
    }

    @Override
    public TransferTypeImpl<String> getAllTextsType() {
        return _allTexts;
    }

    @Override
    public TransferTypeImpl<EnhancedFile> getExternalType() {
        return _external;
    }

    @Override
    public TransferTypeImpl<String> getStringType() {
        return _javaString;
    }

    @Override
    public TransferTypeImpl<String> getPlainTextType() {
        return _plainText;
    }

    @Override
    public TransferType<String> getHtmlTextType() {
        return _htmlText;
    }

    @Override
    public <T> TransferType<T> getRawValueType(final Class<T> valueClass) {
        // Always builds the class-qualified GadgetValue MIME and shares the nested cache with
        // getType; e.g. Integer gives "x-firstspirit/GadgetValue; class=java.lang.Integer".
        final String mime = FS_GADGET_VALUE_HOLDER_PREFIX + valueClass.getName();
        if (!_mimeTypes.containsKey(mime)) {
            _mimeTypes.putIfAbsent(mime, new ConcurrentHashMap<Class<?>, TransferTypeImpl<?>>());
        }

        ConcurrentMap<Class<?>, TransferTypeImpl<?>> typeMap = _mimeTypes.get(mime);
        if (!typeMap.containsKey(valueClass)) {
            typeMap.putIfAbsent(valueClass, new TransferTypeImpl<T>(mime, valueClass));
        }

        return (TransferType<T>) typeMap.get(valueClass);
    }

    @Override
    public TransferTypeImpl<String> getRawValueToStringType() {
        return _valueHolderToStringType;
    }

    @Override
    public TransferTypeImpl<FormData> getFormDataType() {
        return _formDataType;
    }

    @Override
    public TransferTypeImpl<Option> getOptionType() {
        return _optionType;
    }

    @Override
    public TransferTypeImpl<SegmentProvider> getQuerySegmentType() {
        return _querySegmentType;
    }
}
