package de.galbevo.or.impl.generic;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.or.CaseMode;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Identifier rules usable with any database: letters, digits and underscore, starting with a letter,
 * no reserved words, limited length, made unique against the identifiers in use.
 */
public class GenericIdentifierValidator implements IdentifierValidator {

  private static final long serialVersionUID = 1L;

  private static final int DEFAULT_MAX_LENGTH = 128;

  /**
   * Both sets ignore case, so "Order" and "ORDER" count as the same forbidden or used identifier.
   */
  private final Set<String> _forbidden = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
  private final Set<String> _inUse = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
  private int _maxLength = DEFAULT_MAX_LENGTH;
  private CaseMode _caseMode = CaseMode.UPPER_CASE;


  public GenericIdentifierValidator() {
  }

  public GenericIdentifierValidator(final int maxLength, final CaseMode caseMode) {
    _maxLength = maxLength;
    _caseMode = caseMode;
  }


  @Override
  public synchronized void addForbiddenIdentifieres(final Collection<String> forbiddenIdentifieres) {
    _forbidden.addAll(forbiddenIdentifieres);
  }

  @Override
  public synchronized String getValidIdentifier(final String name) {
    final StringBuilder result = new StringBuilder(name.length() + 1);
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      // Only ASCII letters, digits and underscore are kept, and every other char becomes '_', so
      // the length is unchanged: "Größe" becomes "Gr__e".
      result.append(c < 128 && (Character.isLetterOrDigit(c) || c == '_') ? c : '_');
    }
    // An empty name, or one starting with a digit or underscore, gets an 'X' in front: "1st"
    // becomes "X1st" and "" becomes "X".
    if (result.length() == 0 || !Character.isLetter(result.charAt(0))) {
      result.insert(0, 'X');
    }
    // A reserved word gets a trailing underscore, so "select" becomes "select_" before case
    // conversion.
    if (_forbidden.contains(result.toString())) {
      result.append('_');
    }
    if (result.length() > _maxLength) {
      result.setLength(_maxLength);
    }
    return convert(result.toString());
  }

  @Override
  public synchronized String unifyName(final String name) {
    final String result = unifyName(name, new UnaryFunction<Boolean, String>() {
      @Override
      public Boolean invoke(final String candidate) {
        return !_inUse.contains(candidate);
      }
    });
    // The result is recorded, so a later call with the same name gets a numbered form.
    _inUse.add(result);
    return result;
  }

  /** The first of the preferred name and the alternatives not in use, else the preferred name made unique. */
  @Override
  public synchronized String unifyName(final String preferredName, final Collection<String> alternatives) {
    final String preferred = getValidIdentifier(preferredName);
    if (!_inUse.contains(preferred)) {
      _inUse.add(preferred);
      return preferred;
    }
    for (final String alternative : alternatives) {
      final String candidate = getValidIdentifier(alternative);
      if (!_inUse.contains(candidate)) {
        _inUse.add(candidate);
        return candidate;
      }
    }
    // When none of them is free, the preferred name is numbered, and that call records the result
    // as in use.
    return unifyName(preferredName);
  }

  /** The valid form of the name, with a number added until the predicate accepts it. */
  @Override
  public synchronized String unifyName(final String preferredName, final UnaryFunction<Boolean, String> predicate) {
    final String base = getValidIdentifier(preferredName);
    String candidate = base;
    // A null answer from the predicate counts as a rejection. The base is shortened so that base
    // plus number still fits: with max length 5, "ABCDE" is tried as "ABCD1", ... "ABCD9", then
    // "ABC10".
    for (int i = 1; !Boolean.TRUE.equals(predicate.invoke(candidate)); i++) {
      final String suffix = Integer.toString(i);
      candidate = convert(base.substring(0, Math.min(base.length(), _maxLength - suffix.length())) + suffix);
    }
    return candidate;
  }

  @Override
  public synchronized void setIdentifiersInUse(final Collection<String> identifiers) {
    // Passing null just empties the set.
    _inUse.clear();
    if (identifiers != null) {
      _inUse.addAll(identifiers);
    }
  }

  @Override
  public synchronized boolean isInUse(final String alias) {
    return _inUse.contains(alias);
  }

  @Override
  public String convert(final String name) {
    // Without a case mode, names are upper-cased with English rules, whatever the default locale
    // is.
    return _caseMode != null ? _caseMode.convertCase(name) : name.toUpperCase(Locale.ENGLISH);
  }

  @Override
  public synchronized void setMaxLength(final int maxLength) {
    _maxLength = maxLength;
  }

  @Override
  public synchronized void setCaseMode(final CaseMode caseMode) {
    _caseMode = caseMode;
  }
}
