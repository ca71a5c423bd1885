package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * This interface describes the database independent SQL query.
 * <p/>
 */
public interface Select extends Cloneable, Serializable {
   /**
    * Checks if this query is deprecated and should not be used anymore.
    *
    * @return <code>true</code> if this query is deprecated.
    */
   boolean isDeprecated();

   /**
    * Marks this query as deprecated.
    *
    * @param deprecated The given deprecated flag.
    */
   void setDeprecated(boolean deprecated);

   /**
    * Returns the type name of the entity.
    *
    * @return The name of the entity type.
    */
   String getEntityTypeName();

   /**
    * Sets the constraint of the query.
    *
    * @param constraint The constraint of the query.
    * @throws ORException If the constraint contains parameter and parameter name is already in use.
    */
   void setConstraint(Constraint constraint) throws ORException;

   /**
    * Gets the constraint of the query.
    *
    * @return Returns the constraint of the query or <code>null</code> if not set.
    */
   Constraint getConstraint();

   /**
    * Returns the Parameter with the specified identifier or <code>null</code> if no Parameter is found.
    *
    * @param identifier The identifer of the requested Parameter.
    * @return The Parameter defined for this Query with the given name or <code>null</code>.
    * @throws ORException Thrown if more than one Parameter has the same name.
    */
   Parameter getParameter(String identifier) throws ORException;

   /**
    * Returns a <code>Collection</code> (of <code>Parameter</code>) of all Parameter which are defined for this Query.
    *
    * @return A Collection of all <code>Parameter</code>s defined in the current <code>Query</code>.
    * @see #getParameter(String)
    * @see Parameter
    */
   Collection<Parameter> getParameters();

   /**
    * Adds the given Parameter to this query.
    * <p/>
    * Null values not allowed!
    *
    * @param parameter The Parameter to be registered.
    */
   void add(Parameter parameter);

   /**
    * Adds the referenced Entity type and fetchmode to this query.
    *
    * @param fetchMode Referenced entity type and fetch mode (eager fetching).
    */
   @HideJavaDoc
   void add(FetchMode fetchMode);

   /**
    * Returns all of the configured fetch modes or <code>null</code>.
    *
    * @return A list of the all configured fetchmodes.
    */
   List<FetchMode> getFetchModes();

   /**
    * Returns the value of the query parameter with the specified name or <code>null</code> if such parameter does not
    * exist.
    *
    * @param identifier The identifier of the requested Parameter.
    * @return The value of the query parameter at the specified position.
    */
   Object getParameterValue(String identifier);

   /**
    * Set the value for a parameter with the specified name.
    *
    * @param identifier The identifier of the Parameter whose value is set.
    * @param value      The given value of the <code>Parameter</code>.
    * @throws ORException Thrown if a conversion exception occurs.
    */
   void setParameter(String identifier, Object value) throws ORException;

   /**
    * Get all of the defined order specifications for the query result.
    *
    * @return List of all defined ordering.
    * @see Order
    */
   List<Order> getOrders();

   /**
    * Checks whether a order specification for a certain attribute exists.
    *
    * @param attributeName The name of the Attribute to be checked for ordering.
    * @return <code>true</code> if the specified Attribute has an ordering rule attached.
    */
   boolean isOrdered(String attributeName);

   /**
    * Adds an ordering rule for the result of the query. The first rule addet to a query
    * will be used first to order the result. If two entries have the same order for the first
    * rule the second rule will be tested for difference.
    *
    * @param order The order to apply for ordering of the result.
    */
   void add(Order order);

   /**
    * ONLY FOR INTERNAL USAGE.
    *
    * @return The amount of time spent while executing this query.
    */
   @HideJavaDoc
   long getQueryTime();

   /**
    * This method is used to set the total query time for debug purposes.
    *
    * @param time Set time for debug purpose.
    */
   @HideJavaDoc
   void setQueryTime(long time);

   /**
    * This method can be used to reset the query time.
    */
   @HideJavaDoc
   void resetQueryTime();

   /**
    * Sets a recommended value for the size of the JDBC resultset. It can be used to take
    * influence on the number of full IO operations performed by the underlying database system.
    *
    * @param size The desired fetch size.
    */
   void setFetchSize(int size);

   /**
    * Returns the recommended size for the JDBC resultset used.
    *
    * @return The recommended fetch size.
    */
   int getFetchSize();

   /**
    * ONLY FOR INTERNAL USAGE.
    *
    * @return A string representation of this query in XML format.
    */
   String getXML();

   /**
    * Removes all set orders from this query.
    */
   void clearOrdering();

   /**
    * Checks if a parameter with the given name exists.
    *
    * @param name The name of the parameter to check for existence in this select query.
    * @return <tt>true</tt> if a parameter with the given name exists, <tt>false</tt> otherwise.
    */
   boolean containsParameter(String name);

   /**
    * Returns a copy that callers may change without affecting this query; merging in SelectUtil
    * relies on this so that renaming parameters never touches the inputs.
    */
   @HideJavaDoc
   Select clone();

   /**
    * Returns the maximum row count of this query.
    *
    * @return int
    */
   int getMaxResultCount();

   /**
    * Sets the maximum row count of this query.
    *
    * @param maxRows int
    */
   void setMaxResultCount(int maxRows);

   /**
    * Apply the language to all corresponding attributes.
    *
    * @param language The language to set.
    * @return This query.
    */
   Select applyLanguage(final String language);
}
