package de.galbevo.firstspirit.report.tracking;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TrackingAgent;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of a hit class. The hit can not be overwritten by extern
 * classes, only available for get.
 */
@GwtCompatible
public class HitImpl implements Hit {

  // --- [FIELDS] ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  /**
   * Hit data keyed by names such as "_uuid", "_count", "_timestamp", "_value" and "_project"; the
   * map passed to create is kept, not copied.
   */
  private Map<String, String> _map;
  private HitType _type;
  /**
   * Parsed lazily from the "_uuid" entry on first getUUID call.
   */
  private UUID _uuid;

  // --- [CONSTRUCTOR] -------------------------------------------------------

  /**
   * Default constructor only for serialization.
   */
  public HitImpl() {
  }

  /**
   * Constructor.
   *
   * @param data  The data of the hit
   * @param hitType  Type of the hit
   */
  private HitImpl(final Map<String, String> data, final HitType hitType) {
    _map = data;
    _type = hitType;
  }

  /**
   * Initially create a new <code>HitImpl</code>. The data hash map will also be extended with initial
   * data such as the timestamp.
   *
   * @param data  The internal hash map with hit data
   * @param hitType  Type of the hit
   *
   * @return The intialized hit.
   */
  static Hit create(final Map<String, String> data, final HitType hitType) {
    // Both checks run before the timestamp is written, so a rejected call leaves the caller's map
    // untouched.
    if (hitType == null) {
       throw new NullPointerException("Expected not null HitType");
    }

    if (data == null) {
      throw new NullPointerException("Expected not null data");
    }

    // store creation time
    data.put("_timestamp", String.valueOf(System.currentTimeMillis()));

    // initialize the hit
    return new HitImpl(data, hitType);
  }

  // --- [PUBLIC METHODS] ----------------------------------------------------

  @Override
  public Map<String,String> data() {
    // Read-only view over the live map; later increments and tracking still show through it.
    return Collections.unmodifiableMap(_map);
  }

  /**
   * Fails with NumberFormatException if "_count" is missing or not an integer; there is no default
   * of zero.
   */
  @Override
  public synchronized int increment(final Hit equalHit) {
    // increment counter
    final Integer count = Integer.valueOf(_map.get("_count"));
    // A stored count of "4" becomes 5 and is written back as "5".
    final int increment = count.intValue() + 1;
    _map.put("_count", String.valueOf(increment));

    // special handling of stats entries
    _incrementStatsHit(equalHit);

    // done
    return increment;
  }

  /**
   * Increments the hit entry for {@link HitType#STATS} objects. In particular the value of the equal
   * hit is taken and overwrites the existing value.
   *
   * @param equalHit  The equal hit with eventually other value.
   */
  private void _incrementStatsHit(final Hit equalHit) {
    // Only STATS hits take over the other hit's value; other types keep their own data apart from
    // the count.
    if(getType() == HitType.STATS) {
      // we just replace the current value with whatever the equalHit provides
      _map.put("_value", equalHit.data().get("_value"));
    }
  }

  @Override
  public HitType getType() {
    return _type;
  }

  @Override
  public UUID getUUID() {
    // Throws if "_uuid" is absent, since UUID.fromString rejects null; equals, hashCode and
    // toString all depend on this.
    if(_uuid == null) {
      _uuid = java.util.UUID.fromString(_map.get("_uuid"));
    }
    return _uuid;
  }

  @Override
  public Hit track(final SpecialistsBroker specialistsBroker) {
    // A missing broker is not an error; the hit is returned unchanged so calls can still be
    // chained.
    if(specialistsBroker == null) {
      Logging.logDebug("no specialist-broker available, couldn't track!", HitImpl.class);
      return this;
    }

    try {
      // The project name is added only when a tracking agent exists, so hits that are never sent
      // keep their map unchanged.
      final TrackingAgent trackingAgent = specialistsBroker.requestSpecialist(TrackingAgent.TYPE);
      if(trackingAgent != null) {
        // track this hit
        this.addContextualInfos(specialistsBroker);
        trackingAgent.getTracker().send(this);
      }
    } catch(final Exception ignored) {
      // specialist not available -> ignore
      Logging.logDebug("Could not track this hit=" + this, HitImpl.class);
    }

    return this;
  }

  /**
   * Adds or overwrites "_project" in the data map, which changes the result of later equals
   * comparisons.
   */
  private void addContextualInfos(final SpecialistsBroker specialistsBroker) {
    final ProjectAgent projectAgent = specialistsBroker.requestSpecialist(ProjectAgent.TYPE);
    if(projectAgent != null) {
      _map.put("_project", projectAgent.getName());
    }
  }

  String getProjectName() {
    if(_map.containsKey("_project")) {
      return _map.get("_project");
    }

    return null;
  }

  // --- [GENERIC METHODS] ---------------------------------------------------

  /**
   * The hit is equal to the other iff...
   * <ol>
   *  <li>both are of the same type
   *  <li>both have exact the same data entry (excluding timestamp and count)
   *  <li>and both have equal uuids
   * </ol>
   *
   * @param   o  the object to be compared
   *
   * @return  <code>true</code> if equal, otherwise <code>false</code>
   */
  @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  @Override
  public boolean equals(final Object o) {
    // Type and UUID are compared before the map, so two TIMING hits with different UUIDs return
    // false for that reason, before the TIMING rule.
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    final HitImpl hit = (HitImpl) o;

    if(getType() != hit.getType()) return false;
    if(!Objects.equal(getUUID(), hit.getUUID())) return false;

    // Timing hits are never equal
    if(getType() == HitType.TIMING) {
      return false;
    }

    // Map sizes aren't equal -> unequal maps
    if(_map.size() != hit._map.size()) return false;

    for(Map.Entry<String, String> entry : _map.entrySet()) {
      final String key = entry.getKey();

      // omit timestamp and count
      if("_timestamp".equals(key) || "_count".equals(key)) continue;

      // retrieve value
      final String compareValue = hit._map.get(key);

      // not available
      if(compareValue == null) return false;

      // not equal
      if(!compareValue.equals(entry.getValue())) return false;
    }

    // so we are finally equal
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only type and UUID, matching the fields equals compares first, so equal hits always
    // share a hash.
    int result = (getType() != null ? getType().hashCode() : 0);
    result = 31 * result + getUUID().hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "HitImpl{" +
      "_map=" + _map +
      ", _type=" + _type +
      ", _uuid=" + getUUID() +
      '}';
  }
}
