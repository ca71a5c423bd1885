/*
 * Moves reference data between its stored byte form and live ReferenceEntry objects, and keeps
 * persisted reference sets up to date. loadReferences peeks at the first byte to pick a format:
 * '<' means XML, 'Z' means deflate-compressed binary, and anything else is plain binary read by
 * ReferencesDTO.load. saveReferences writes the binary form and compresses it only above
 * COMPRESS_THRESHOLD. deltaOf, equals and merge compare and combine complete and delta sets.
 * createReferenceEntry, toRefDTO and getReferences convert between DTOs, entries and entity
 * attributes.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.storage.Type;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import static de.galbevo.common.base.Logging.logWarning;
import static de.galbevo.common.io.IoUtil.safeClose;
import static java.util.Arrays.asList;

/**
 * Utility class containing common reference operations.
 */
public class ReferenceUtil {

  /**
   * Returned for empty input so that no new array is allocated; ReferencesDTO also uses it as its
   * EMPTY array.
   */
  public static final RefDTO[] EMPTY_REFDTO_ARRAY = new RefDTO[0];
  /**
   * The check is refs.size() > 50, and size counts added plus deleted refs. A delta with 30
   * deleted and 21 added refs (51) is compressed; one with exactly 50 refs is not.
   */
  public static final int COMPRESS_THRESHOLD = 50;
  /**
   * indicates that the serialized references have a compressed format.
   */
  private static final char FORMAT_COMPRESSED = 'Z';
  /**
   * indicates that the serialized references have the older XML format.
   */
  private static final char FORMAT_XML = '<';

  /**
   * Convenience method to determine whether a domain contains references.
   *
   * @param type the type to inspect (must not be <code>null</code>)
   * @return <code>true</code> if the domain contains references, otherwise <code>false</code>
   */
  public static boolean isRefType(Type type) {
    // Only the base type is checked, so any type whose getBaseType() is in Types.REF_TYPES counts
    // as a reference type.
    return Types.REF_TYPES.contains(type.getBaseType());
  }

  /**
   * Creates a new reference entry from a dto.
   *
   * @param us the {@link de.galbevo.firstspirit.access.UserService}
   * @param release use release or newest version
   * @param ref the dto
   * @return the new reference entry
   */
  public static ReferenceEntry createReferenceEntry(UserService us, boolean release, RefDTO ref) {
    // Picks the entry by the DTO's class. A null ref, or a kind not listed here, reaches the
    // IllegalArgumentException at the end.
    if (ref instanceof IdRefDTO) {
      IdRefDTO ir = (IdRefDTO)ref;
      return new IdReferenceEntry(us, release, ir);
    }
    if (ref instanceof NameRefDTO) {
      NameRefDTO nr = (NameRefDTO)ref;
      return new NameReferenceEntry(us, release, nr);
    }
    if (ref instanceof RemoteRefDTO) {
      return new RemoteReferenceEntry(us, release, (RemoteRefDTO)ref);
    }
    if (ref instanceof ProjectRefDTO) {
      ProjectRefDTO pr = (ProjectRefDTO)ref;
      // The target project is found through the admin service's project storage. An unknown
      // project id gives the entry a null user service instead of failing here.
      final Project remoteProject = us.getConnection().getService(AdminService.class).getProjectStorage().getProject(pr.getProjectId());
      final UserService remoteUserService = remoteProject != null ? remoteProject.getUserService() : null;
      return new IdReferenceEntry(remoteUserService, true, release, pr.getIdRef());
    }
    if (ref instanceof ProjectContentRefDTO) {
      ProjectContentRefDTO pcr = (ProjectContentRefDTO)ref;
      final Project remoteProject = us.getConnection().getService(AdminService.class).getProjectStorage().getProject(pcr.getProjectId());
      final UserService remoteUserService = remoteProject != null ? remoteProject.getUserService() : null;
      // Refs to content in another project pass true here, while local ContentRefDTOs below pass
      // false.
      return new ContentReferenceEntry(remoteUserService, pcr.getContentRef(), true, release);
    }
    if (ref instanceof ContentRefDTO) {
      return new ContentReferenceEntry(us, (ContentRefDTO)ref, false, release);
    }
    if (ref instanceof ExternalRefDTO) {
      return new ExternalReferenceEntry(us, (ExternalRefDTO)ref, release);
    }
    throw new IllegalArgumentException("unknown ref type: " + ref);
  }

  public static ReferencesDTO loadReferences(InputStream in, Type type, long id, long revId) throws IOException {
    // Reading one byte and pushing it back lets each branch's reader start at the first byte of
    // the stream.
    final PushbackInputStream pin = new PushbackInputStream(in, 3);
    final int detector = pin.read();
    pin.unread(detector);
    try {
      switch (detector) {
        // An empty stream is logged and then falls through to the empty complete result.
        case -1:
          logWarning("Error loading references, no data available (storageType=" + type + ",id=" + id + ",rev=" + revId + ')', ReferenceUtil.class);
          break;
        case FORMAT_XML:
          // The '<' byte stays in the stream because it is part of the XML document itself.
          return (ReferencesDTO)XmlSerializer.fromXml(new InputStreamReader(pin));
        case FORMAT_COMPRESSED:
          // This consumes the 'Z' marker, which saveReferences writes uncompressed ahead of the
          // deflated data.
          pin.read();
          return ReferencesDTO.load(new DataInputStream(new InflaterInputStream(pin)));
        default:
          // The pushed-back byte is the ReferencesDTO type byte ('C', 'D' or 'E'), which load
          // reads itself.
          final ReferencesDTO dto = ReferencesDTO.load(new DataInputStream(pin));
          return dto;
      }
    } catch (InvalidReferenceFormatException e) {
      // A format error is logged, and the method returns empty complete references.
      logWarning("Error loading references (storageType=" + type + ",id=" + id + ",rev=" + revId + "): " + e.getMessage(), ReferenceUtil.class);
    } catch (IllegalStateException e) {
      // maybe a referenced class definition could not be found
      if (!(e.getCause() instanceof ClassNotFoundException)) {
        // An IllegalStateException is swallowed only when its cause is a ClassNotFoundException;
        // that case returns the empty result without logging.
        throw e;
      }
    } catch (RuntimeException e) {
      // Any other runtime failure is logged with its stack trace and also yields the empty result.
      logWarning("serialization problem detected!", e, ReferenceUtil.class);
    }
    // Every failure path ends here, so callers cannot tell a failed load from a stored empty
    // complete set.
    return ReferencesDTO.EMPTY_COMPLETE_REFERENCES;
  }

  /**
   * Small sets get no marker byte: their first byte ('C', 'D' or 'E') already differs from 'Z' and
   * '<', which keeps loadReferences able to tell the formats apart.
   */
  public static void saveReferences(ReferencesDTO refs, OutputStream out) throws IOException {
    DataOutputStream data = null;
    try {
      if (refs.size() > COMPRESS_THRESHOLD) {
        out.write(FORMAT_COMPRESSED);
        data = new DataOutputStream(new DeflaterOutputStream(out));
      } else {
        data = new DataOutputStream(out);
      }
      refs.save(data);
    } finally {
      // The data wrapper is closed in every case, and closing a DataOutputStream also closes the
      // caller's out.
      safeClose(data);
    }
  }

  /**
   * Returns a {@link ReferencesDTO delta} resulting from comparing the specified {@link RefDTO} arrays.
   *
   * @param oldRefs arrays of currently persisted references
   * @param currentRefs array of current references (in editor cache)
   * @return references changes
   */
  public static ReferencesDTO deltaOf(RefDTO[] oldRefs, RefDTO[] currentRefs) {
    // old becomes a set and current a list. Each current ref found in old is removed from both, so
    // old ends as the deleted refs and current as the added refs. For example, old {A,B} and
    // current [B,C] give deleted {A} and added [C]. A second B in current would stay as added,
    // because the first B already took B out of old.
    final Set<RefDTO> old = new HashSet<RefDTO>(asList(oldRefs));
    final List<RefDTO> current = new ArrayList<RefDTO>(asList(currentRefs));
    // With nothing persisted, every current ref counts as added.
    if (!old.isEmpty()) {
      final Iterator<RefDTO> currIt = current.iterator();
      while (currIt.hasNext()) {
        final RefDTO currRef = currIt.next();
        if (old.remove(currRef)) {
          currIt.remove();
        }
      }
    }
    // Deleted refs come first in the delta constructor's argument order.
    return new ReferencesDTO(old.toArray(new RefDTO[old.size()]), current.toArray(new RefDTO[current.size()]));
  }

  /**
   * Returns <code>true</code> if the specified {@link RefDTO} arrays are equal.
   *
   * @param oldRefs arrays of currently persisted references
   * @param currentRefs array of current references (in editor cache)
   * @return <code>true</code> if the specified arrays are equal
   */
  public static boolean equals(RefDTO[] oldRefs, RefDTO[] currentRefs) {
    // Both arrays are sorted in place, so this changes the order of the caller's arrays. Each pair
    // is then compared position by position: [B,A] and [A,B] count as equal.
    final int len = oldRefs.length;
    if (len != currentRefs.length) {
      return false;
    }
    if (len == 0) {
      return true;
    }
    // A single element needs no sorting.
    if (len > 1) {
      Arrays.sort(oldRefs);
      Arrays.sort(currentRefs);
    }
    for (int i = 0; i < len; i++) {
      if (!oldRefs[i].equals(currentRefs[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false when either argument is not an AbstractEntry, and this includes null.
   */
  public static boolean equalIgnoringRelease(ReferenceEntry o1, ReferenceEntry o2) {
    return o1 instanceof AbstractEntry &&
           o2 instanceof AbstractEntry &&
           ((AbstractEntry)o1).equalIgnoringRelease((AbstractEntry)o2);
  }

  /**
   * Each entry is cast to AbstractEntry. The results are collected in a HashSet, so duplicate DTOs
   * collapse, order is lost, and entries with a null DTO are dropped.
   */
  public static RefDTO[] toRefDTO(Collection<ReferenceEntry> refEntries) {
    if (refEntries.size() == 0) {
      return EMPTY_REFDTO_ARRAY;
    }
    final Set<RefDTO> refDTOs = new HashSet<RefDTO>();
    for (ReferenceEntry ref : refEntries) {
      final RefDTO dto = ((AbstractEntry)ref).getDTO();
      if (dto != null) {
        refDTOs.add(dto);
      }
    }
    return refDTOs.toArray(new RefDTO[refDTOs.size()]);
  }

  public static ReferencesDTO merge(ReferencesDTO currentRefs, ReferencesDTO newRefs) {
    // The shared empty complete instance replaces whatever was there. Only that exact instance is
    // tested, so another empty complete set takes the normal path.
    if (newRefs == ReferencesDTO.EMPTY_COMPLETE_REFERENCES) {
      return newRefs;
    }
    if (currentRefs.isComplete()) {
      if (newRefs.isDelta()) {
        // Adds are applied first, and then removeAll drops every occurrence of each deleted ref.
        // For example, [A,B] with +[C] and -[A] gives [B,C].
        final List<RefDTO> result = new LinkedList<RefDTO>(asList(currentRefs.getRefs()));
        result.addAll(asList(newRefs.getAddedRefs()));
        result.removeAll(asList(newRefs.getDeletedRefs()));
        return new ReferencesDTO(result);
      } else {
        // Two complete sets are joined as they are, and duplicates are kept.
        final List<RefDTO> result = new LinkedList<RefDTO>(asList(currentRefs.getRefs()));
        result.addAll(asList(newRefs.getRefs()));
        return new ReferencesDTO(result);
      }
    } else {
      if (newRefs.isDelta()) {
        // An empty current set adopts the incoming delta unchanged.
        if (currentRefs.isEmpty()) {
          return newRefs;
        }
        final List<RefDTO> curAdd = asList(currentRefs.getAddedRefs());
        final List<RefDTO> newAdd = asList(newRefs.getAddedRefs());
        final List<RefDTO> curDel = asList(currentRefs.getDeletedRefs());
        final List<RefDTO> newDel = asList(newRefs.getDeletedRefs());

        // The later delta wins when the two deltas conflict. For example, current +[A] followed by
        // new -[A] gives added [] and deleted [A].
        final List<RefDTO> resAdd = new LinkedList<RefDTO>();
        resAdd.addAll(curAdd);
        resAdd.addAll(newAdd);
        resAdd.removeAll(newDel);
        final List<RefDTO> resDel = new LinkedList<RefDTO>();
        resDel.addAll(curDel);
        resDel.addAll(newDel);
        resDel.removeAll(newAdd);

        return new ReferencesDTO(resDel, resAdd);
      } else {
        // exchange roles of current and new refs, to concatenate complete references
        return merge(newRefs, currentRefs);
      }
    }
  }

  /**
   * Only content entries use the language, to resolve a dataset for it; all other entries ignore
   * it.
   */
  public static IDProvider getReferencedElement(ReferenceEntry entry, Language language) {
    if (entry instanceof ContentReferenceEntry) {
      final ContentReferenceEntry contentEntry = (ContentReferenceEntry)entry;
      return contentEntry.getReferencedDataset(language);
    }
    return entry.getReferencedElement();
  }

  /**
   * Only IdReferenceEntry refs can be required. Two exceptions are not required: a template-store
   * source pointing into the site store, and a page template pointing at a section template.
   */
  public static boolean isRequired(IDProvider referenceSource, ReferenceEntry outgoingReference) {
    if (outgoingReference instanceof IdReferenceEntry) {
      if (referenceSource.getStore().getType() == Store.Type.TEMPLATESTORE && outgoingReference.isType(ReferenceEntry.SITE_STORE_REFERENCE)) {
        return false;
      } else if (referenceSource instanceof PageTemplate && outgoingReference.getReferencedElement() instanceof SectionTemplate) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Checks each SimpleAttribute whose value is an AccessEditorHolder and gathers every non-null
   * entry found in its editor value. The set is created only once a first entry is found.
   */
  public static Set<ReferenceEntry> getReferences(final UserService userService, Entity entity) {
    final EntityType entityType = entity.getEntityType();
    Set<ReferenceEntry> refEntries = null;
    for (Attribute<?> attribute : entity.getEntityType().getAttributes()) {
      if (attribute instanceof SimpleAttribute) {
        final Object o = entity.getValue(attribute);
        if (o instanceof AccessEditorHolder) {
          try {
            final EditorValue<?> ev = ((AccessEditorHolder)o).getAccessEditor(userService, false);
            if (ev != null) {
              for (Reference ref : ev.findReferences()) {
                final ReferenceEntry refEntry = ref.getReferenceEntry(userService, false);
                if (refEntry != null) {
                  if (refEntries == null) {
                    refEntries = new HashSet<ReferenceEntry>();
                  }
                  refEntries.add(refEntry);
                }
              }
            }
          } catch (RuntimeException e) {
            // The failure is logged and skipped, so one broken attribute does not stop the rest
            // from being scanned.
            logWarning("couldn't get references of " + entityType + '[' + entity.getKeyValue() + "]." + attribute.getName() +
                       " (prj=" + userService.getProject().getId() + ')', e, ReferenceUtil.class);
          }
        }
      }
    }
    if (refEntries == null) {
      // This is the shared immutable empty set, so callers must not add to the result.
      return Collections.emptySet();
    }
    return refEntries;
  }
}
