package de.galbevo.firstspirit.agency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides a broker that delegates all requests to the provided {@link SpecialistsBroker}.
 * Requests for {@link SpecialistType}s that are supposed to be provided by this class need to be overridden
 * in {@link #requestLocalSpecialist(SpecialistType)}.
 * If cacheResults is {@code true}, all locally resolved specialists will be cached, i.e. the same instance
 * will be returned for the same {@link SpecialistType}.
 *
 */
public abstract class DelegatingSpecialistBroker extends AbstractSpecialistsBroker {
  private final SpecialistsBroker _delegate;
  /**
   * Null when caching is disabled; every access checks for null before use.
   */
  private final Map<SpecialistType, Object> _cache;

  public DelegatingSpecialistBroker(SpecialistsBroker delegate)
  {
    this(delegate, false);
  }

  public DelegatingSpecialistBroker(SpecialistsBroker delegate, boolean cacheResults)
  {
    _delegate = delegate;
    // The concurrent map allows requestSpecialist to be called from several threads at once.
    _cache = cacheResults ? new ConcurrentHashMap<SpecialistType, Object>() : null;
  }

  /**
   * Request a specialist from the local {@link SpecialistsBroker} - instead of the {@link SpecialistsBroker} provided
   * in the constructor. This method should be implemented using {@code requireSpecialist()}, {@code requestSpecialist()}
   * if necessary. If a {@link SpecialistType} cannot be resolved, it MUST return {@code null}.
   *
   * @param type The {@link SpecialistType} to obtain.
   * @param <S> The implicit type of the {@code type}.
   * @return The specialist of the given {@code type} or {@code null}, if it can't be resolved.
   */
  public abstract <S> S requestLocalSpecialist(SpecialistType<S> type);

  protected final <S> S requestDelegateSpecialist(SpecialistType<S> type) {
    return _delegate.requestSpecialist(type);
  }

  @Override
  public final <S> S requestSpecialist(final SpecialistType<S> type) {
    S specialist = null;
    if(_cache != null) {
      // A cache miss yields null, which falls through to the local lookup.
      specialist = type.cast(_cache.get(type));
    }

    if(specialist == null) {
      specialist = requestLocalSpecialist(type);
    }

    // Specialists from the delegate are never cached; only locally resolved ones are.
    if(specialist == null) {
      //just delegate to the provisioner
      return requestDelegateSpecialist(type);
    } else {
      if( _cache != null ) {
        // Concurrent first requests may each resolve a local specialist, and the last one put
        // stays cached.
        _cache.put(type, specialist);
      }
      return specialist;
    }
  }
}
