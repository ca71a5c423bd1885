package de.galbevo.firstspirit.registry;

/**
 * A transaction which can be passed to a {@link Registry} operation.
 * 
 */
public interface Transaction {

    /**
     * @return The ID of this transaction.
     */
    public long getId();
    
    /**
     * @return The name of the {@link Transaction}. 
     */
    public String getName();
}
