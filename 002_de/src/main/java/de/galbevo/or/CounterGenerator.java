package de.galbevo.or;

/**
 * An implementation of this interface can be used by a {@link Layer} implementation
 * to manage database ids.<br><br>
 * <p>
 * Just like {@link SchemaSynchronizer}s CounterGenerators should be instantiated
 * only by a {@link Layer} instance and will only be used from this layer.
 */
public interface CounterGenerator {
   /**
    * Gets the name of the counter.
    *
    * @return name of the counter
    */
   String getName();

   /**
    * Every call of this method returns the next unique, valid id number.
    *
    * @return the next unique counter value
    * @throws CounterException will be thrown in the case of database-related errors.
    */
   Object getNextValue() throws CounterException;
}
