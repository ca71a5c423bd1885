package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.lang.TypeToken;

import java.lang.reflect.Type;

/**
 * Used as type identification in 
 * {@link de.galbevo.firstspirit.agency.SpecialistsBroker#requestSpecialist(SpecialistType)}.
 */
public abstract class SpecialistType<T> extends TypeToken<T>
{
  /**
   * Should not be used in client code. Use <code>new SpecialistType<Specialist>() {};</code> instead.
   * @see de.galbevo.common.lang.TypeToken
   */
  @HideJavaDoc
  protected SpecialistType()
  {
    final Type type = getType();
    final Class<?> enclosingClass = getClass().getEnclosingClass();
    // The anonymous subclass must be declared inside the interface it names, as in
    // StoreAgent.TYPE; otherwise construction throws IllegalStateException.
    if (enclosingClass != type) {
      throw new IllegalStateException(enclosingClass + " != " + type);
    }
  }

  /** Form used by the desktop client's own types; same check as {@link #SpecialistType()}. */
  @HideJavaDoc
  protected SpecialistType(final Object unused)
  {
    this();
  }
}
