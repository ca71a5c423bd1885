/*
 * Filters search results by who changed them and when. Each date field selected by the role holds
 * entries of the form "time:userId", and a result passes when any entry lies within [from, until]
 * and belongs to the requested editor. Content results whose schema is read-only and not temporal
 * pass without this check. That schema test is computed once per content id and kept in a map.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.FilterStage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>UserChangeFilter class.</p>
 *
 */
public class UserChangeFilter extends FilterStage<SearchResultDTO> {
  private final SearchEnvironment       _env;
  private final long                    _from;
  private final long                    _until;
  private final long                    _id;
  private final Role                    _role;
  private final Collection<String>      _fieldNames;
  /**
   * Per content id, whether it belongs to a read-only, non-temporal schema; filled lazily and
   * never cleared.
   */
  private final Map<Long, Boolean>      _readOnlySchema;

  /**
   * <p>Constructor for UserChangeFilter.</p>
   *
   * @param env a {@link SearchEnvironment} object.
   * @param from a long.
   * @param until a long.
   * @param editorId a long.
   * @param role a {@link Role} object.
   */
  UserChangeFilter(final SearchEnvironment env, final long from, final long until, final long editorId, final Role role) {
    this._env   = env;
    this._from  = from;
    // An until of zero or less means no upper bound: with until 0, every time at or after from
    // passes.
    this._until = until > 0 ? until : Long.MAX_VALUE;
    this._id    = editorId;
    this._role  = role;

    switch (role) {
      case CREATOR:
        _fieldNames = Collections.singleton(IndexFields.CREATION_DATE);
        break;
      case MODIFIER:
        _fieldNames = Collections.singleton(IndexFields.CHANGE_DATE);
        break;
      case RELEASER:
        _fieldNames = Collections.singleton(IndexFields.RELEASE_DATE);
        break;
      case ANY:
        // ANY checks all three date fields, and a match in any one of them is enough.
        _fieldNames = Arrays.asList(IndexFields.CHANGE_DATE, IndexFields.CREATION_DATE, IndexFields.RELEASE_DATE);
        break;
      default:
        // A role outside these four is rejected when the filter is built, not when it filters.
        throw new IllegalArgumentException("unknown role: " + role);
    }
    _readOnlySchema = new ConcurrentHashMap<>();
  }

  /** {@inheritDoc} */
  @Override
  protected boolean accept(final SearchResultDTO obj) {
    final StoreElementResultDTO dto = (StoreElementResultDTO)obj;

    // Read-only content bypasses the editor and date checks entirely.
    if (isFromReadOnlySchema(dto)) {
      return true;
    }

    for (final String fieldName : _fieldNames) {
      // Fields that are missing or are not strings yield no values and so cannot accept the
      // result.
      for (final String change : getFieldValues(dto, fieldName)) {
        if (accept(change)) return true;
      }
    }

    return false;
  }

  /**
   * <p>accept.</p>
   *
   * @param change a {@link String} object.
   * @return a boolean.
   */
  protected boolean accept(final String change) {
    // An entry such as "1000:42" splits into time 1000 and user 42. An entry without a colon is
    // rejected, and non-numeric parts throw NumberFormatException.
    final int sep = change.indexOf(':');
    if (sep >= 0) {
      final long time = Long.parseLong(change.substring(0, sep));
      final long userId = Long.parseLong(change.substring(sep + 1));
      if (acceptDate(time) && acceptEditor(userId)) return true;
    }
    return false;
  }

  /**
   * <p>acceptEditor.</p>
   *
   * @param editorId a long.
   * @return a boolean.
   */
  protected boolean acceptEditor(final long editorId) {
    // An editor id of -1 accepts changes by any user.
    return _id == -1 || _id == editorId;
  }

  private boolean acceptDate(final long time) {
    // Both bounds are inclusive.
    return _from <= time && time <= _until;
  }

  /**
   * <p>Getter for the field <code>from</code>.</p>
   *
   * @return a long.
   */
  public final long getFrom() {
    return _from;
  }

  /**
   * <p>Getter for the field <code>until</code>.</p>
   *
   * @return a long.
   */
  public final long getUntil() {
    return _until;
  }

  /**
   * <p>Getter for the field <code>role</code>.</p>
   *
   * @return a {@link de.galbevo.firstspirit.search.query.Role} object.
   */
  public final Role getRole() {
    return _role;
  }

  /**
   * <p>Getter for the field <code>id</code>.</p>
   *
   * @return a long.
   */
  protected final long getId() {
    return _id;
  }

  private boolean isFromReadOnlySchema(final SearchResultDTO dto) {
    // The result is cached even when the content is not found (false), so later results with the
    // same id never query the store again.
    return dto instanceof ContentResultDTO && _readOnlySchema.computeIfAbsent(((ContentResultDTO) dto).getId(), content2id -> {
      final Optional<Content2> content2 = getContent2(((ContentResultDTO) dto).getId());
      if (content2.isPresent()) {
        final Schema schema = content2.get().getSchema();
        // Only the read-only flag and the temporal flag of the schema's OrSchema decide this.
        return (schema.isReadOnly() && !schema.getOrSchema().isTemporal());
      } else {
        return false;
      }
    });
  }

  /**
   * <p>getContent2.</p>
   *
   * @param id a long.
   * @return a {@link Optional} object.
   */
  protected Optional<Content2> getContent2(final long id) {
    // Any element under this id that is not a Content2 yields an empty Optional.
    final Store contentstore = _env.getUserService().getStore(Store.Type.CONTENTSTORE, false);
    final IDProvider content2 = contentstore.getStoreElement(id);
    if (content2 instanceof Content2) {
      return Optional.of((Content2)content2);
    } else {
      return Optional.empty();
    }
  }

  private static Iterable<String> getFieldValues(final StoreElementResultDTO dto, final String fieldName) {
    final Object value = dto.get(fieldName);
    return asList(value);
  }

  private static Collection<String> asList(final Object value) {
    // An index value may be a single string or an array of strings; any other type is treated as
    // having no entries.
    if (value instanceof String[]) return Arrays.asList((String[])value);
    if (value instanceof String) return Collections.singleton((String)value);
    return Collections.emptySet();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + _id + ",role=" + _role + ']';
  }
}
