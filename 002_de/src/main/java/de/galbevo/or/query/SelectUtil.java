package de.galbevo.or.query;

import de.galbevo.or.impl.SelectImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for the {@link Select} interface.
 */
public final class SelectUtil {
   private SelectUtil() {
   }

   /**
    * Merges a list of selects into one select.
    * <p/>
    * Please note that the parameter names of the selects could be changed to prevent duplicate names.
    *
    * @param selects     a list of select objects to be merged to one select
    * @param customOrder a user defined order (can be null) that is used to orderBy the final select
    * @return a merged select
    */
   public static Select merge(final List<Select> selects, final Order customOrder) {
      // An empty list yields null rather than an empty query, so callers must check the result.
      if (selects.isEmpty()) {
         return null;
      }

      // clone the selects to prevent side-effects
      final List<Select> clonedSelects = new ArrayList<Select>(selects.size());
      // The first select fixes the entity type; every other select must match it or the whole
      // merge fails before any cloning result is used.
      final String entityType = selects.get(0).getEntityTypeName();
      for (final Select select : selects) {
         if (!entityType.equals(select.getEntityTypeName())) {
            throw new IllegalArgumentException("Selects does not belong to the same entity type");
         }
         clonedSelects.add(select.clone());
      }

      // The result is a fresh query of the shared type; fetch modes, fetch size, max result count
      // and the deprecated flag of the inputs are not carried over.
      final SelectImpl result = new SelectImpl(entityType);

      // combine the constraints of all selects with AND
      int index = 0;
      // Constraints are joined with AND, so the merged query returns only rows that satisfy every
      // input select. A select without a constraint adds nothing but still consumes an index.
      final And and = new And();
      for (final Select s : clonedSelects) {
         final Constraint c = s.getConstraint();
         if (c != null) {
            prepareConstraint(c, index);
            and.add(c);
         }
         index++;
      }
      // The And is set even when no select had a constraint, so the result always carries an And,
      // which is empty in that case.
      result.setConstraint(and);

      // process the orders of the selects
      final Map<String, Order> orders = new LinkedHashMap<String, Order>();
      // The custom order is inserted first, so it ranks ahead of every select order and wins over
      // any select order on the same attribute.
      if (customOrder != null) {
         orders.put(customOrder.getAttribute(), customOrder);
      }
      // iterate in reverse, so orders of later selects take precedence over earlier ones
      for (int i = clonedSelects.size() - 1; i > -1; i--) {
         final Select s = clonedSelects.get(i);
         addOrders(orders, s.getOrders());
      }

      // add the orders
      for (final Order order : orders.values()) {
         result.add(order);
      }

      // copy the parameter values, using the index of the select as name suffix
      index = 0;
      for (final Select s : clonedSelects) {
         for (final Parameter parameter : s.getParameters()) {
            final String name = parameter.getIdentifier();
            result.setParameter(name + index, s.getParameterValue(name));
         }
         index++;
      }

      return result;
   }

   /**
    * Recursively renames the parameters inside a constraint tree by appending the suffix, so equal
    * names from different selects no longer collide. Only Compare nodes whose value is their own
    * parameter are renamed; others keep their names.
    */
   private static void prepareConstraint(final Constraint constraint, final int suffix) {
      if (constraint instanceof ComposedConstraint) {
         final ComposedConstraint composedConstraint = (ComposedConstraint) constraint;
         for (final Constraint c : composedConstraint.getConstraints()) {
            prepareConstraint(c, suffix);
         }
      } else if (constraint instanceof Compare) {
         final Compare compare = (Compare) constraint;
         final Parameter parameter = compare.getParameter();
         if (parameter != null) {
            // Only a Compare whose value is its own parameter is rewritten; a Compare that already
            // holds a literal value is left unchanged.
            if (parameter.equals(compare.getValue())) {
               // build a copy of the parameter that is included in the constraint and its value and add a suffix
               final Parameter newParameter = new Parameter(parameter.getIdentifier() + suffix, parameter.getValueClass());
               compare.setParameter(newParameter);
               compare.setValue(newParameter);
            }
         }
      }
   }

   // orders are keyed by attribute name; attributes already present in the map keep their order
   private static void addOrders(final Map<String, Order> orderMap, final List<Order> ordersToAdd) {
      // Within one select, a later order on the same attribute replaces an earlier one but keeps
      // the position of the first occurrence.
      final LinkedHashMap<String, Order> tmpOrders = new LinkedHashMap<String, Order>();
      for (final Order orderFromSelect : ordersToAdd) {
         tmpOrders.put(orderFromSelect.getAttribute(), orderFromSelect);
      }
      for (final Order order : tmpOrders.values()) {
         // An attribute already ordered by the custom order or a later select keeps that order;
         // only new attributes are appended.
         if (!orderMap.containsKey(order.getAttribute())) {
            orderMap.put(order.getAttribute(), order);
         }
      }
   }
}
