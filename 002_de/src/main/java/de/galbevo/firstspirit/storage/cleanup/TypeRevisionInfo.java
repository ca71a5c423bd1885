/*
 * Condenses an element's revision info into a minimum revision, the lowest known revision per base
 * type, and flags for deletion and release reachability. Type revisions come from the current
 * types, from the release types when a release version exists, and from the revisions StoreUtil
 * reports as referenced. With null info, both flags are false, no base types are known and the
 * given minimum is kept.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.server.storemanagement.ElementRevisionInfo;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.storage.Type;

import java.util.HashMap;
import java.util.Map;

public class TypeRevisionInfo {
  private final long _minRevision;
  private final Map<Type, Long> _typeRevisions = new HashMap<Type, Long>();
  private final boolean _isCurrentDeleted;
  private final boolean _isReachableInRelease;

  public TypeRevisionInfo(final long minRevision, ElementRevisionInfo info) {
    if (info != null) {
      long revisionId = minRevision;
      _isCurrentDeleted = info.isCurrentDeleted();
      _isReachableInRelease = info.isReachableInRelease();

      revisionId = Math.min(revisionId, info.getCurrentElementRevisonId());
      for (Map.Entry<Type, Long> entry : info.getCurrentTypes().entrySet()) {
        // Current types keep the lowest revision per base type; later sources only lower these values.
        addTypeRevision(entry.getKey().getBaseType(), entry.getValue());
      }

      if (info.hasReleaseVersion()) {
        revisionId = Math.min(revisionId, info.getReleaseElementRevisonId());
        for (Map.Entry<Type, Long> entry : info.getReleaseTypes().entrySet()) {
          addTypeRevision(entry.getKey().getBaseType(), entry.getValue());
        }
      }

      // This is fixed before referenced revisions are read, so only the given minimum and the
      // current and release element revisions count; a minimum of 100, current 80 and release 90
      // give 80.
      _minRevision = revisionId;
      for (Map.Entry<Type, Long> entry : StoreUtil.getReferencedRevisions(info).entrySet()) {
        addTypeRevision(entry.getKey().getBaseType(), entry.getValue());
      }
    } else {
      _isCurrentDeleted = false;
      _isReachableInRelease = false;
      _minRevision = minRevision;
    }
  }

  public long getMinRevision() {
    return _minRevision;
  }

  public boolean containsBaseType(Type type) {
    return _typeRevisions.containsKey(type.getBaseType());
  }

  public long getBaseTypeRevisionId(Type type) {
    // Unboxes the map value, so an unknown base type throws a NullPointerException; check
    // containsBaseType first.
    return _typeRevisions.get(type.getBaseType());
  }

  public boolean isCurrentDeleted() {
    return _isCurrentDeleted;
  }

  public boolean isReachableInRelease() {
    return _isReachableInRelease;
  }

  private void addTypeRevision(Type type, Long revision) {
    if (_typeRevisions.containsKey(type)) {
      // Keeps the smaller value, so an entry of 50 followed by 40 ends as 40.
      _typeRevisions.put(type, Math.min(revision, _typeRevisions.get(type)));
    } else {
      _typeRevisions.put(type, revision);
    }
  }
}
