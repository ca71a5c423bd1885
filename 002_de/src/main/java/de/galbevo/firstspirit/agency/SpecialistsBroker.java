package de.galbevo.firstspirit.agency;

/**
 * Provides access to specialists implementing specific services for a connection or project.
 *
 * Specialists can be obtained by calling {@link #requestSpecialist(SpecialistType)} with the type of
 * the requested specialist.
 *
 * Additionally, {@link #requireSpecialist(SpecialistType)} allows type-safe retrieval, throwing an
 * {@link IllegalStateException} if the specialist is not available.
 */
public interface SpecialistsBroker
{
  /**
   * Retrieves a specialist.
   *
   * @param type Type of the specialist.
   * @return Specialist or {@code null} if not available.
   */
  <S> S requestSpecialist(SpecialistType<S> type);

  /**
   * Retrieves a specialist or throws a {@link IllegalStateException} if not available.
   *
   * @param type Type of the mandatory specialist.
   * @return Specialist (never {@code null}).
   * @throws IllegalStateException If the specialist is not available.
   */
  default <S> S requireSpecialist(SpecialistType<S> type) throws IllegalStateException
  {
    // No lookup of its own: requestSpecialist decides availability, and only a null result from it
    // becomes an IllegalStateException naming the type.
    final S specialist = requestSpecialist(type);
    if (specialist != null) {
      return specialist;
    }
    throw new IllegalStateException("No specialist found for '" + type + "'!");
  }
}
