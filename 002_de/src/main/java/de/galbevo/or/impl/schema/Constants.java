package de.galbevo.or.impl.schema;

import java.io.Serializable;

/**
 * Names of the internal table and column that hold the transaction counter.
 */
public interface Constants extends Serializable {
   /** (internal) The name of the transaction counter table. */
   public static final String TRANSACTION_COUNTER_TABLE = "transaction_counter";

   /** (internal) The name of the column in the transaction counter table. */
   public static final String TRANSACTION_COUNTER_COLUMN = "counter";
}
