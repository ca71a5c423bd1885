/*
 * Builds one tracking hit from event fields, exposes those fields as a string map and sends the
 * hit through a tracking agent. Callers get an instance from create, which requires a timestamp
 * and a UUID and marks the hit as an event. They then fill the other fields through chaining
 * setters. track looks up agents through the broker, adds the project name and the user's login
 * name, and hands the hit to the agent's tracker. Hits never accumulate, because increment reports
 * 1 whatever it is given.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TrackingAgent;
import de.galbevo.firstspirit.agency.TrackingAgentImpl;
import de.galbevo.firstspirit.agency.UserAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * simple recreation of the old <code>_event_</code> style. supports no increments or updates,
 * simple appending.
 */
public class BasicHit implements Hit {

  private static final long serialVersionUID = 2;

  private String _value;
  private String _label;
  private String _category;
  private String _action;
  private Long _timestamp;
  /**
   * Only create assigns the type in this class; subclasses can reach the field directly.
   */
  protected HitType _type;
  private UUID _uuid;
  private String _projectName;
  private String _explanation;
  private String _screenName;

  public static BasicHit create(final Long timestamp, final UUID uuid) {
    BasicHit hit = new BasicHit();
    hit.setTimestamp(timestamp)
       .setUuid(uuid);
    // The checks run after the setters, so they test the stored values; a null argument fails with
    // IllegalArgumentException instead of producing a hit without identity.
    if (null == hit._uuid) {
      throw new IllegalArgumentException("expected not null _uuid");
    }
    if (null == hit._timestamp) {
      throw new IllegalArgumentException("expected not null _timestamp");
    }
    hit._type = HitType.EVENT;
    return hit;
  }

  public Long getTimestamp() {
    return _timestamp;
  }

  /**
   * Timestamp, uuid, project name, explanation and screen name go through String.valueOf, so a
   * null among them becomes the text "null", while a null value, label, category or action stays a
   * null entry; the returned map is read-only.
   */
  public Map<String, String> data() {
    final Map<String, String> map = new HashMap<String, String>();
    map.put(VALUE,         _value);
    map.put(LABEL,         _label);
    map.put(CATEGORY,      _category);
    map.put(ACTION,        _action);
    map.put(TIMESTAMP,     String.valueOf(_timestamp));
    map.put(UUID,          String.valueOf(_uuid));
    map.put(PROJECT_NAME,  String.valueOf(_projectName));
    map.put(EXPLANATION,   String.valueOf(_explanation));
    map.put(SCREEN_NAME,   String.valueOf(_screenName));
    return Collections.unmodifiableMap(map);
  }

  /**
   * Ignores the other hit and always yields 1, in line with the append-only style that keeps no
   * counters.
   */
  public synchronized int increment(final Hit equalHit) {
    return 1;
  }

  public HitType getType() {
    return _type;
  }

  public UUID getUUID() {
    return _uuid;
  }


  public Hit track(final SpecialistsBroker specialistsBroker) {
    if (null == specialistsBroker) {
      Logging.logDebug("no specialist-broker available, couldn't track!", HitImpl.class);
      return this;
    }
    try {
      // If the broker returns another TrackingAgent implementation, the cast throws, and the catch
      // below turns that into a debug log.
      final TrackingAgentImpl trackingAgent = (TrackingAgentImpl) specialistsBroker.requestSpecialist(TrackingAgent.TYPE);
      if (null != trackingAgent) {
        // Context is added before sending so the tracker receives project and screen name; with no
        // agent the hit is neither changed nor sent.
        addContextualInfos(specialistsBroker);
        trackingAgent.getTracker().send(this);
      }
    } catch (Exception e) {
      // Any failure here is swallowed so tracking never interrupts the caller; the hit is returned
      // either way.
      Logging.logDebug("Could not track this hit=" + this, BasicHit.class);
    }
    return this;
  }

  /**
   * Each agent is optional, and a missing one leaves its field as it was.
   */
  protected void addContextualInfos(final SpecialistsBroker specialistsBroker) {
    final ProjectAgent projectAgent = specialistsBroker.requestSpecialist(ProjectAgent.TYPE);
    if (null != projectAgent) {
      setProjectName(projectAgent.getName());
    }
    final UserAgent userAgent = specialistsBroker.requestSpecialist(UserAgent.TYPE);
    if (null != userAgent) {
      setScreenName(userAgent.getUser().getLoginName());
    }
  }

  public void setScreenName(final String name) {
    _screenName = name;
  }

  @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BasicHit hit = (BasicHit) o;

    // Type and UUID are compared first; after that, two distinct TIMING hits are never equal, even
    // with identical fields; explanation and screen name take no part.
    if (getType() != hit.getType()) return false;
    if (!Objects.equal(getUUID(), hit.getUUID())) return false;
    if (getType() == HitType.TIMING) return false;

    if (!Objects.equal(_action, hit._action)) return false;
    if (!Objects.equal(_category, hit._category)) return false;
    if (!Objects.equal(_label, hit._label)) return false;
    if (!Objects.equal(_timestamp, hit._timestamp)) return false;
    if (!Objects.equal(_value, hit._value)) return false;
    if (!Objects.equal(_projectName, hit._projectName)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses only timestamp and UUID, both of which equals compares, so equal hits share a hash; two
    // hits differing only in label get the same hash.
    int result = _timestamp != null ? _timestamp.hashCode() : 0;
    result = 31 * result + (_uuid != null ? _uuid.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "BasicHit{" +
           "_value='" + _value + '\'' +
           ", _label='" + _label + '\'' +
           ", _category='" + _category + '\'' +
           ", _action='" + _action + '\'' +
           ", _timestamp=" + _timestamp +
           ", _type=" + _type +
           ", _uuid=" + _uuid +
           ", _projectName='" + _projectName + '\'' +
           '}';
  }

  /**
   *
   * @param value the value to set
   * @return this hit for chaining
   */
  public BasicHit setValue(final String value) {
    _value = value;
    return this;
  }

  /**
   *
   * @param label the label to set
   * @return this hit for chaining
   */
  public BasicHit setLabel(final String label) {
    _label = label;
    return this;
  }

  /**
   *
   * @param category the category to set
   * @return this hit for chaining
   */
  public BasicHit setCategory(final HitCategory category) {
    // Stores the enum constant's name; a null enum leaves the current category.
    if (null != category) {
      setCategory(category.name());
    }
    return this;
  }

  public BasicHit setCategory(final String category) {
    // A null is ignored rather than clearing the field, unlike the other setters.
    if (null != category) {
      _category = category;
    }
    return this;
  }

  /**
   *
   * @param action the action to set
   * @return this hit for chaining
   */
  public BasicHit setAction(final String action) {
    _action = action;
    return this;
  }

  /**
   *
   * @param timestamp the timestamp to set
   * @return this hit for chaining
   */
  public BasicHit setTimestamp(final Long timestamp) {
    _timestamp = timestamp;
    return this;
  }

  /**
   *
   * @param uuid the uuid to set
   * @return this hit for chaining
   */
  public BasicHit setUuid(final UUID uuid) {
    _uuid = uuid;
    return this;
  }

  /**
   *
   * @param projectName the projectName to set
   */
  public void setProjectName(final String projectName) {
    // Returns nothing, so this setter ends a chain.
    _projectName = projectName;
  }

  /**
   * @param explanation the explanation to set
   *
   * @return this hit for chaining
   */
  public BasicHit setExplanation(final String explanation) {
    _explanation = explanation;
    return this;
  }
}
