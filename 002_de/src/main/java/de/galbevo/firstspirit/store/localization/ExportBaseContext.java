package de.galbevo.firstspirit.store.localization;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.logging.LogListener;

/**
 * Base context for exports.
 * Offers the methods {@link #derive(Object, Language)} for creating an export context.
 * The context contains the export configuration of type {@link ExportContext#getConfiguration()} and can be
 * used for language-aware exports.
 */
public class ExportBaseContext extends LocalizationBaseContext {
    /**
     * Store type of the export's top level. It is fixed at creation.
     */
    private final Store.Type _storeType;

    private ExportBaseContext(final BaseContext delegate, final Store.Type storeType, final LogListener logListener) {
        super(delegate, logListener);
        _storeType = storeType;
    }

    private ExportBaseContext(final SpecialistsBroker broker, final Store.Type storeType, final LogListener logListener) {
        super(broker, logListener);
        _storeType = storeType;
    }

    /**
     * Creates a new instance.
     *
     * @param delegate      The delegate.
     * @param storeType     The type of the top-level export store.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     * @return              The new instance.
     */
    public static ExportBaseContext create(final BaseContext delegate, final Store.Type storeType, final LogListener logListener) {
        return new ExportBaseContext(delegate, storeType, logListener);
    }

    /**
     * Creates a new instance.
     *
     * @param broker        The broker.
     * @param storeType     The type of the top-level export store.
     * @return              The new instance.
     */
    public static ExportBaseContext create(final SpecialistsBroker broker, final Store.Type storeType) {
        // Passing no log listener is allowed here. How a null listener is handled is up to the
        // base class.
        return create(broker, storeType, null);
    }

    /**
     * Creates a new instance.
     *
     * @param broker        The broker.
     * @param storeType     The type of the top-level export store.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     * @return              The new instance.
     */
    public static ExportBaseContext create(final SpecialistsBroker broker, final Store.Type storeType, final LogListener logListener) {
        return new ExportBaseContext(broker, storeType, logListener);
    }

    /**
     * Returns the type of the top-level export store.
     *
     * @return  The store type.
     */
    public Store.Type getStoreType() {
        return _storeType;
    }

    /**
     * Creates a new export context.
     *
     * @param configuration The eplicit export configuration, see also {@link ExportContext#getConfiguration()}.
     * @param sourceLanguage The source language, see also {@link ExportContext#getSourceLanguage()}.
     * @param <C>           The type of the export configuration.
     * @return              The new context.
     */
    public <C> ExportContext<C> derive(final C configuration, final Language sourceLanguage) {
        // Each derived context starts out language-dependent. Use ExportContext.derive(boolean) to
        // get the language-independent variant.
        return new ExportContextImpl<C>(this, configuration, sourceLanguage);
    }
}
