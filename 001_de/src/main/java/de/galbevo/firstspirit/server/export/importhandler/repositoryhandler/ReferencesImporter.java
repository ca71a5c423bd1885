/*
 * Imports reference revisions. It accepts reference types that are not template-id keys, keeps -1
 * and template ids as they are, remaps other ids, and rewrites the serialized references so that
 * each ref is imported against the context. When the old id belongs to a template, importType
 * turns the type into a template-id variant by prefixing its extension with T$. Unreadable data is
 * either replaced by empty references, with INVALID_REFERENCES set in the context, or logged and
 * returned unchanged.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.TemplateInfos;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.reference.ReferencesDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReferencesImporter implements RepositoryFileImporter {
  /**
   * Context attribute set to true when an entry's references had to be replaced by empty ones.
   */
  public static final String INVALID_REFERENCES = "invalidReferences";

  @Override
  public boolean accept(final Type type) {
    return !IdRefDTO.isTemplateIdKey(type) && Types.isReference(type);
  }

  @Override
  public long importId(final ImportContext context, final long oldId, final Type oldType) throws IOException {
    // -1 and ids known as template ids keep their value; all other ids go through getNewId.
    return oldId == -1 || isTemplateId(context, oldId) ? oldId : context.getNewId(oldId);
  }

  @Override
  public Type importType(final ImportContext context, final long oldId, final Type oldType) throws IOException {
    if (!IdRefDTO.isTemplateIdKey(oldType) && isTemplateId(context, oldId)) {
      final String extension = oldType.getStringExtension();
      // For example, extension "x" becomes "T$x", and a type without an extension gets just "T$".
      return Type.createType(oldType.getBaseType(), extension != null ? "T$" + extension : "T$");
    } else {
      return oldType;
    }
  }

  @Override
  public StreamContent importData(final ImportContext context, final String entryName, final RevisionImpl revision, final StreamContent data) throws IOException {
    ReferencesDTO refs;
    try {
      refs = ReferenceUtil.loadReferences(data.getInputStream(), null, 0, revision.getId());
    } catch (final EOFException e) {
      // A truncated stream is treated as having no references.
      context.log("EOF importing references! (entry='" + entryName + "', " + data.getLength() + " bytes)!");
      // no references!
      refs = ReferencesDTO.EMPTY_REFERENCES;
      context.setAttribute(INVALID_REFERENCES, true);
    } catch (final IOException e) {
      // Only an IOException caused by ClassNotFoundException is replaced without a log entry. Any
      // other read failure is logged and returns the original data unchanged.
      if (e.getCause() instanceof ClassNotFoundException) {
        // stored reference classes can no longer be loaded
        refs = ReferencesDTO.EMPTY_REFERENCES;
        context.setAttribute(INVALID_REFERENCES, true);
      } else {
        context.log("Error importing references! (entry='" + entryName + "', " + data.getLength() + " bytes) - " + e, e, false);
        return data;
      }
    }

    // import all refs
    final ReferencesDTO converted;
    // Delta references are rebuilt with both their deleted and their added refs imported, while
    // full references are imported as one list.
    if (refs.isEmpty()) {
      // no import necessary
      converted = refs;
    } else if (refs.isDelta()) {
      // change all added and deleted refs
      converted = new ReferencesDTO(importRefs(context, refs.getDeletedRefs()), importRefs(context, refs.getAddedRefs()));
    } else {
      // change normal refs
      converted = new ReferencesDTO(importRefs(context, refs.getRefs()));
    }
    // write converted references
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ReferenceUtil.saveReferences(converted, out);
    return new ByteArrayStreamContent(out.toByteArray());
  }

  private RefDTO[] importRefs(final ImportContext context, final RefDTO[] refs) {
    final List<RefDTO> result = new ArrayList<RefDTO>(refs.length);
    for (RefDTO ref : refs) {
      // The context is cast to Dict for importRef, so a context that does not implement Dict
      // throws ClassCastException here. A null result drops that ref from the output.
      ref = ref.importRef((Dict) context);
      if (ref != null) {
        result.add(ref);
      }
    }
    return result.toArray(new RefDTO[result.size()]);
  }

  private boolean isTemplateId(final ImportContext context, final long id) {
    final TemplateInfos templateInfos = (TemplateInfos) context.getAttribute("TEMPLATE_INFOS");
    // When the TEMPLATE_INFOS attribute is missing, no id counts as a template id.
    return templateInfos != null && templateInfos.getTemplateInfoByTemplateId(id) != null;
  }
}
