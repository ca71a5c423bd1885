/*
 * Turns an optional lookup into a mandatory one: requireSpecialist calls the subclass's
 * requestSpecialist and returns the result only when it is not null.
 */
package de.galbevo.firstspirit.agency;

/**
 * The base implementation of {@link SpecialistsBroker}.
 *
 * @see SpecialistsBroker
 */
public abstract class AbstractSpecialistsBroker implements SpecialistsBroker {

  /**
   * {@inheritDoc}
   *
   * @see #requestSpecialist(SpecialistType)
   */
  @Override
  public final <S> S requireSpecialist(final SpecialistType<S> type) throws IllegalStateException {
    final S result = requestSpecialist(type);
    if (result != null) {
      return result;
    }
    // A null result raises IllegalStateException naming both the requested type and this broker.
    throw new IllegalStateException("No specialist found for '" + type + "'! [source: " + this + ']');
  }
}
