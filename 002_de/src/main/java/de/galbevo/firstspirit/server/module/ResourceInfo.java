/*
 * Collects resource descriptors contributed by modules, grouped by resource id, and rejects each
 * addition that would conflict with what is already registered. addResource checks a new
 * descriptor against the entries for its id and against the combined version range that
 * allowedVersionRange derives from them. getResource later picks one entry per id from that same
 * range. Both work on shared state: the per-id lists, and the set of ids whose single entry has no
 * version, which blocks any further entry for that id. K identifies the contributing module and is
 * only carried along in each pair.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import static de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.compareVersion;

class ResourceInfo<K> {
   /**
    * Per resource id, every accepted (module, descriptor) pair in insertion order; getResource
    * relies on this order when versions tie.
    */
   private final Map<String,List<Pair<K,ResourceDescriptor>>> _resources = new HashMap<>();
   /**
    * Ids whose entry has no version; such an id holds exactly one entry, because a versionless
    * descriptor is only accepted into an empty list and nothing is accepted after it.
    */
   private final Set<String> _resourcesWithoutVersionInformation = new HashSet<>();

   /**
    * Throws ResourceConflictException on any conflict; apart from creating an empty list for a new
    * id, state only changes once every check has passed.
    */
   public void addResource(K module, ResourceDescriptor resource) throws ResourceConflictException {
      String resId = resource.getId();
      String thisVer = resource.getVersion();
      boolean thisHasVersion = resource.getVersion() != null;
      List<Pair<K,ResourceDescriptor>> resDescriptors = _resources.computeIfAbsent(resId, k -> new LinkedList<>());

      if (_resourcesWithoutVersionInformation.contains(resId)) {
        throw new ResourceConflictException("Duplicate detected", resource, toArray(resDescriptors));
      }
      // These three duplicate checks only run while the feature flag is enabled; each compares the
      // new descriptor with every entry already stored for the id.
      if (TsFeatures.TS_214284.isEnabled()) {
         checkForDuplicateWithDifferentVersion(resource, resDescriptors);
         checkForDuplicateWithSameScope(resource, resDescriptors);
         checkForDuplicateWithDifferentMode(resource, resDescriptors);
      }
      // A versionless descriptor is only accepted as the first entry for its id.
      if (thisVer == null && !_resourcesWithoutVersionInformation.contains(resId) && !resDescriptors.isEmpty()) {
         throw new ResourceConflictException("Version information missing", resource, toArray(resDescriptors));
      }

      // Combined bounds of the existing versioned entries: the largest minimum and the smallest
      // maximum, null where unbounded.
      Pair<String,String> range = allowedVersionRange(resId);
      String thisMin = resource.getMinVersion();
      String thisMax = resource.getMaxVersion();
      String rangeMin = range.getKey();
      String rangeMax = range.getValue();
      // Rejects a new minimum above the existing maximum, e.g. an existing max of 2.0 and a new
      // min of 3.0 give the message (3.0 > 2.0); the next check is the mirror case for the
      // maximum.
      if (rangeMax != null && thisMin != null && compareVersion(thisMin, rangeMax) > 0) {
         throw new ResourceConflictException("Version constraint mismatch detected (" + thisMin + " > " + rangeMax + ')', resource, toArray(resDescriptors));
      }
      if (rangeMin != null && thisMax != null && compareVersion(thisMax, rangeMin) < 0) {
         throw new ResourceConflictException("Version constraint mismatch detected (" + thisMax + " < " + rangeMin + ')', resource, toArray(resDescriptors));
      }
      // update version constraints
      String newMin = (compareVersion(thisMin, rangeMin) > 0) ? thisMin : rangeMin;
      // newMin and newMax narrow the existing range by this descriptor's own bounds, keeping the
      // higher minimum and the lower maximum as judged by compareVersion.
      String newMax = (compareVersion(thisMax, rangeMax) < 0) ? thisMax : rangeMax;
      // compare new version constraints with this resource's version
      boolean thisVerTooLow = newMin != null && compareVersion(thisVer, newMin) < 0;
      boolean thisVerTooHigh = newMax != null && compareVersion(thisVer, newMax) > 0;
      // The descriptor is still accepted if some existing entry's version fits the narrowed range.
      // E.g. existing 1.5 (min 1.0, max 1.9) and new 2.0 (min 1.2, max 1.8) give 1.2..1.8; 2.0 is
      // too high but 1.5 fits, so no conflict.
      if (thisVerTooLow || thisVerTooHigh) {
         // compare new version constraints with all resources
         boolean found = false;
         for (Pair<K,ResourceDescriptor> descrEntry : resDescriptors) {
            String resVersion = descrEntry.getValue().getVersion();
            boolean minInRange = newMin == null || compareVersion(newMin, resVersion) <= 0;
            boolean maxInRange = newMax == null || compareVersion(resVersion, newMax) <= 0;
            if (minInRange && maxInRange) {
               found = true;
               break;
            }
         }
         if (!found) {
            String min = (newMin != null) ? newMin : "undefined";
            String max = (newMax != null) ? newMax : "undefined";
            throw new ResourceConflictException("Version constraint mismatch detected (min: " + min + ", max: " + max + ')', resource, toArray(resDescriptors));
         }
      }
      // Appended only after all checks pass, so a rejected descriptor never enters the list.
      resDescriptors.add(Pair.create(module, resource));
      if (!thisHasVersion) {
         _resourcesWithoutVersionInformation.add(resId);
      }
   }

   /**
    * Conflict when an entry with the same parent identifier, scope and name has a different
    * version, including one versioned and the other not.
    */
   private void checkForDuplicateWithDifferentVersion(final ResourceDescriptor resource, final List<Pair<K,ResourceDescriptor>> resDescriptors) throws ResourceConflictException {
      final Optional<ResourceDescriptor> duplicate = resDescriptors.stream().map(Pair::getValue)
            .filter(r -> Objects.equals(r.getParentIdentifier(), resource.getParentIdentifier()))
            .filter(r -> r.getScope() == resource.getScope())
            .filter(r -> Objects.equals(r.getName(), resource.getName()))
            .filter(r -> !Objects.equals(r.getVersion(), resource.getVersion()))
            .findFirst();
      if (duplicate.isPresent()) {
         throw new ResourceConflictException("Resource version mismatch detected ('" +
               resource.getVersion() + "' != '" + duplicate.get().getVersion() + "')", resource, duplicate.get());
      }
   }

   /**
    * Conflict when an entry with the same version and scope points to a different resource file.
    */
   private void checkForDuplicateWithSameScope(final ResourceDescriptor resource, final List<Pair<K,ResourceDescriptor>> resDescriptors) throws ResourceConflictException {
      final Optional<ResourceDescriptor> duplicate = resDescriptors.stream().map(Pair::getValue)
            .filter(r -> Objects.equals(r.getVersion(), resource.getVersion()))
            .filter(r -> r.getScope() == resource.getScope())
            .filter(r -> !Objects.equals(r.getResource(), resource.getResource()))
            .findFirst();
      if (duplicate.isPresent()) {
         throw new ResourceConflictException("Resource file mismatch detected ('" +
               resource.getResource() + "' != '" + duplicate.get().getResource() + "')", resource, duplicate.get());
      }
   }

   /**
    * Conflict when an entry with the same version uses a different mode; scope and name are not
    * compared here.
    */
   private void checkForDuplicateWithDifferentMode(final ResourceDescriptor resource, final List<Pair<K,ResourceDescriptor>> resDescriptors) throws ResourceConflictException {
      final Optional<ResourceDescriptor> duplicate = resDescriptors.stream().map(Pair::getValue)
            .filter(r -> Objects.equals(r.getVersion(), resource.getVersion()))
            .filter(r -> r.getMode() != resource.getMode())
            .findFirst();
      if (duplicate.isPresent()) {
         throw new ResourceConflictException("Resource mode mismatch detected (legacy/isolated)",  resource, duplicate.get());
      }
   }

   /**
    * Skips versionless entries; an unknown or empty id yields (null, null).
    */
   private Pair<String,String> allowedVersionRange(String resId) {
      List<Pair<K,ResourceDescriptor>> resDescriptors = _resources.get(resId);
      if (resDescriptors == null || resDescriptors.isEmpty()) {
         return Pair.create(null, null);
      }
      String min = null, max = null;
      for (Pair<K,ResourceDescriptor> pair : resDescriptors) {
         ResourceDescriptor descriptor = pair.getValue();
         if (descriptor.getVersion() != null) {
            String thisMin = descriptor.getMinVersion();
            // A null bound takes the first candidate, null or not, and afterwards only a stricter
            // non-null one. E.g. minimums 1.0 and 1.2 with maximums 3.0 and 2.5 give 1.2..2.5.
            if (min == null || (thisMin != null && compareVersion(thisMin, min) > 0)) {
               min = thisMin;
            }
            String thisMax = descriptor.getMaxVersion();
            if (max == null || (thisMax != null && compareVersion(thisMax, max) < 0)) {
               max = thisMax;
            }
         }
      }
      return Pair.create(min, max);
   }

   /**
    * One selected entry per id in HashMap iteration order; any exception from getResource
    * propagates.
    */
   public List<Pair<K,ResourceDescriptor>> getResources() {
      List<Pair<K,ResourceDescriptor>> result = new LinkedList<>();
      for (String resId : _resources.keySet()) {
         result.add(getResource(resId));
      }
      return result;
   }

   /**
    * Throws IllegalArgumentException for an unregistered id.
    */
   public Pair<K,ResourceDescriptor> getResource(String resId) {
      if (!_resources.containsKey(resId)) {
         throw new IllegalArgumentException("Resource '" + resId + "' not found!");
      }
      Pair<String,String> range = allowedVersionRange(resId);
      List<Pair<K,ResourceDescriptor>> resDescriptors = _resources.get(resId);
      if (_resourcesWithoutVersionInformation.contains(resId)) {
        // resource without version information -> result is unique
        return resDescriptors.iterator().next();
      }
      // result is not unique
      String min = range.getKey(), max = range.getValue();
      Pair<K,ResourceDescriptor> result = null;
      // Among entries whose version lies within the combined range, keeps the highest; on equal
      // versions the later entry wins because of <=. E.g. versions 1.0, 1.2 and 2.0 with range
      // 1.1..1.9 select 1.2.
      for (Pair<K,ResourceDescriptor> descrEntry : resDescriptors) {
         ResourceDescriptor res = descrEntry.getValue();
         boolean minInRange = min == null || compareVersion(min, res.getVersion()) <= 0;
         boolean maxInRange = max == null || compareVersion(max, res.getVersion()) >= 0;
         if (minInRange && maxInRange) {
            if (result == null || compareVersion(result.getValue().getVersion(), res.getVersion()) <= 0) {
               result = descrEntry;
            }
         }
      }
      // Reached when no stored version lies inside the combined range.
      if (result == null) {
         throw new IllegalStateException("Unexpected version conflict: " + resId);
      }
      return result;
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("ResourceInfo[");
      // Each id is written as its entries' min..max,version; followed by => and the combined range
      // with the selected version.
      for (Map.Entry<String,List<Pair<K,ResourceDescriptor>>> resEntry : _resources.entrySet()) {
         String resId = resEntry.getKey();
         result.append(resId).append(':');
         Pair<String,String> range = allowedVersionRange(resId);
         for (Pair<K,ResourceDescriptor> resPair : resEntry.getValue()) {
            ResourceDescriptor res = resPair.getValue();
            result.append(res.getMinVersion()).append("..").append(res.getMaxVersion());
            result.append(',').append(res.getVersion());
            result.append(';');
         }
         result.append("=>");
         result.append(range.getKey()).append("..").append(range.getValue());
         // Calls getResource, so toString can throw the same exceptions.
         result.append(',').append(getResource(resId).getValue().getVersion());
         result.append(';');
      }
      result.append(']');
      return result.toString();
   }

   /**
    * Strips the module keys so the exception carries only the conflicting descriptors.
    */
   private static <K> ResourceDescriptor[] toArray(final List<Pair<K,ResourceDescriptor>> descriptors) {
      return descriptors.stream().map(Pair::getValue).toArray(ResourceDescriptor[]::new);
   }
}
