/*
 * Accepts incoming and outgoing reference types, by id or by name, whose key is a template id. The
 * file id is kept unchanged, and the remaining behaviour is inherited from ReferencesImporter.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;

public class TemplateReferencesImporter extends ReferencesImporter {
  public boolean accept(Type type) {
    final Type baseType = type.getBaseType();
    // Both conditions must hold: a template id key and one of the four reference base types.
    return IdRefDTO.isTemplateIdKey(type) &&
            (baseType.equals(Types.REFS_INCOMING_BY_ID) ||
            baseType.equals(Types.REFS_INCOMING_BY_NAME) ||
            baseType.equals(Types.REFS_OUTGOING_BY_ID) ||
            baseType.equals(Types.REFS_OUTGOING_BY_NAME));
  }

  public long importId(ImportContext context, long id, Type type) throws IOException {
    return id;
  }
}
