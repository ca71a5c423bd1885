package de.galbevo.firstspirit.client.gui.applications;

/**
 * Interface for TransferDataResolvers. Provides an interface to interact with the underlying resolving process.
 */
public interface TransferDataResolver<T> {

    /**
     * The TransferDataResolver.Context defines an interface to interact with an underlying resolving process.
     */
    public static interface Context {
    }

    /**
     * The resolve method is called on demand of this TransferDataResolvers data.
     * @param context resolving context
     * @return the resolved data
     */
    T resolve(final Context context);
}
