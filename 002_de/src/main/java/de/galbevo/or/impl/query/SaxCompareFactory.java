package de.galbevo.or.impl.query;

import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.In;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Like;
import de.galbevo.or.query.NotEqual;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;

import java.util.Map;

/**
 * Abstract factory in order to generate compare constraints.
 *
 */
abstract class SaxCompareFactory extends SaxConstraintFactory {

   /**
    * Call generating the appropriate compare constraint.
    *
    * @param atts   The attributes.
    * @param select The current <code>Select</code> query object.
    * @return An instance of a <code>Compare</code> object.
    */
   @Override
   public final Constraint create(final Map<String, String> atts, final Select select) {
      // ORException raised while converting or building a constraint is rethrown as
      // XmlParsingError, so callers see a single parse error type.
      try {
         Parameter parameter;
         Object value;

         // handle parameters
         if (atts.get("parameter") != null) {
            // bind parameter
            String token = atts.get("parameter");
            parameter = select.getParameter(token);
            // The parameter must be declared on the Select before any constraint refers to it.
            if (parameter == null) {
               throw new XmlParsingError("parameter '" + token + "' not defined");
            }
            value = null;
         } else {
            String className = atts.get("datatype");
            String strValue = atts.get("value");

            // handle old strange case of <like datatype="String" pattern="bla"/> in deprecated select format
            if (getClass().equals(LikeFactory.class) && strValue == null && select.isDeprecated()) {
               strValue = atts.get("pattern");
            }

            // Either value or parameter must be given. An empty value string is accepted.
            if (strValue == null) {
               throw new XmlParsingError("attribute 'value' or 'parameter' is missing");
            }

            // convert value
            className = OrUtil.mapOldClassName(className);
            value = SelectSaxHandler.convert(className, strValue);
            parameter = null;
         }

         String attribute;
         // The deprecated format stores the attribute name differently, and subclasses supply it
         // through getDeprecatedAttribute.
         if (select.isDeprecated()) {
            attribute = getDeprecatedAttribute(atts);
         } else {
            attribute = atts.get("attribute");
         }

         // Exactly one of parameter and value is set, and the subclass picks the matching
         // constructor.
         return create(attribute, parameter, value);

      } catch (ORException e) {
         throw new XmlParsingError(e);
      }
   }

   /**
    * Implementations receive either a non-null parameter with a null value, or a null parameter
    * with a converted value.
    */
   abstract Compare create(final String attributeName, final Parameter parameter, final Object value);

   /**
    * Generates the <code>{@link Like}</code> constraint for a given set of parameters.
    */
   static class LikeFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         // A parameter wins whenever it is present, and the value is used only without one.
         if (parameter != null) {
            return new Like(attributeName, parameter);
         }
         return new Like(attributeName, value);
      }
   }

   /**
    * Generates the <code>{@link Equal}</code> constraint for a given set of parameters.
    */
   static class EqualFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new Equal(attributeName, parameter);
         }
         return new Equal(attributeName, value);
      }

   }

   /**
    * Generates the <code>{@link NotEqual}</code> constraint for a given set of parameters.
    */
   static class NotEqualFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new NotEqual(attributeName, parameter);
         }
         return new NotEqual(attributeName, value);
      }
   }

   /**
    * Generates the <code>{@link GreaterThan}</code> constraint for a given set of parameters.
    */
   static class GreaterThanFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new GreaterThan(attributeName, parameter);
         }
         return new GreaterThan(attributeName, value);
      }
   }

   /**
    * Generates the <code>{@link GreaterThanEqual}</code> constraint for a given set of parameters.
    */
   static class GreaterThanEqualFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new GreaterThanEqual(attributeName, parameter);
         }
         return new GreaterThanEqual(attributeName, value);
      }
   }

   /**
    * Generates the <code>{@link LessThan}</code> constraint for a given set of parameters.
    */
   static class LessThanFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new LessThan(attributeName, parameter);
         }
         return new LessThan(attributeName, value);
      }
   }

   /**
    * Generates the <code>{@link LessThanEqual}</code> constraint for a given set of parameters.
    */
   static class LessThanEqualFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new LessThanEqual(attributeName, parameter);
         }
         return new LessThanEqual(attributeName, value);
      }
   }

   /**
    * Generates an <code>{@link In}</code> constraint for a given set of parameters.
    */
   static class InFactory extends SaxCompareFactory {

      @Override
      protected Compare create(final String attributeName, final Parameter parameter, final Object value) {
         if (parameter != null) {
            return new In(attributeName, parameter);
         }
         // The single converted value is passed to In as it stands.
         return new In(attributeName, value);
      }
   }

}
