package de.galbevo.or;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.Dict;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Determines the case handling of SQL identifiers (of a {@link Layer})
 * and provides a {@link #getComparator() comparator} to compare SQL identifiers of this case mode.
 */
@SuppressWarnings("SerializableInnerClassWithNonSerializableOuterClass")
public enum CaseMode {
   /**
    * Defines upper case mode for SQL identifiers.
    * The comparator of this mode compares identifiers with their only possible case.
    */
   UPPER_CASE(false, AbstractComparator.<String>asc(), Converter.TO_UPPER),
   /**
    * Defines lower case mode for SQL identifiers.
    * The comparator of this mode compares identifiers with their only possible case.
    */
   LOWER_CASE(true, AbstractComparator.<String>asc(), Converter.TO_LOWER),
   /**
    * Defines mixed case mode for SQL identifiers.
    * The comparator of this mode compares case-insensitive.
    */
   MIXED_CASE(false, IgnoreCaseComparator.INSTANCE, Converter.IDENTITY),
   /**
    * Defines lower case mode for SQL identifiers.
    * The comparator of this mode compares case-insensitive.
    */
   LOWER_CASE_IGNORED_FOR_COMPARE(true, IgnoreCaseComparator.INSTANCE, Converter.TO_LOWER);

   /**
    * This is passed in rather than derived, so isLowerCase() is also true for
    * LOWER_CASE_IGNORED_FOR_COMPARE, whose comparator ignores case.
    */
   private final boolean _lowerCase;
   @findbugs.SuppressWarnings("SE_BAD_FIELD")
   private final Comparator<String> _comparator;
   private final Converter _converter;

   @HideJavaDoc
   CaseMode(boolean lowerCase, Comparator<String> comparator, Converter converter) {
      _lowerCase = lowerCase;
      _comparator = comparator;
      _converter = converter;
      // Assertions only run with -ea. They check that every comparator is Serializable, which
      // getComparator() promises.
      assert _comparator instanceof Serializable;
   }

   /**
    * Converts a SQL identifier to the case of this mode.
    *
    * @param value string to convert
    * @return converted string
    */
   public String convertCase(String value) {
      return _converter.get(value);
   }

   /**
    * Returns a <code>Comparator&lt;String&gt;</code> which is implicitly serializable.
    *
    * @return comparator for SQL identifiers of this mode
    */
   public Comparator<String> getComparator() {
      return _comparator;
   }

   /**
    * Returns <code>true</code> for case mode {@link #LOWER_CASE} and {@link #LOWER_CASE_IGNORED_FOR_COMPARE}.
    *
    * @return whether it is lower case mode
    */
   public boolean isLowerCase() {
      return _lowerCase;
   }

   /**
    * Returns <code>true</code> for case mode {@link #UPPER_CASE}.
    *
    * @return whether it is upper case mode
    */
   public boolean isUpperCase() {
      // This is an identity check, because only UPPER_CASE converts to upper case.
      return this == UPPER_CASE;
   }

   /**
    * A single-constant enum keeps the comparator Serializable, as the constructor assertion
    * requires.
    */
   private enum IgnoreCaseComparator implements Comparator<String>, Serializable {
      INSTANCE;

      @Override
      public int compare(String a, String b) {
         // A null identifier on either side throws NullPointerException.
         return a.compareToIgnoreCase(b);
      }
   }

   private enum Converter implements Dict<String, String> {
      IDENTITY,
      TO_LOWER,
      TO_UPPER;

      @Override
      public boolean isSet(String key) {
         // Any string can be converted, so every key counts as set.
         return true;
      }

      @Override
      public String get(String key) {
         switch (this) {
            case IDENTITY:
               return key;
            case TO_LOWER:
               // Locale.ENGLISH makes the result independent of the default locale. For example, a
               // Turkish default locale would lower "I" to a dotless i.
               return key.toLowerCase(Locale.ENGLISH);
            case TO_UPPER:
               return key.toUpperCase(Locale.ENGLISH);
            default:
               // This is only reached if a constant is added without a matching case.
               throw new IllegalStateException(toString());
         }
      }
   }
}
