/*
 * Handles the shortcuts custom-property file. The XML list is deserialized, each shortcut is
 * rebuilt with its element id remapped and its key stroke kept, and the list is serialized back.
 * The file id is also remapped, while the type stays as it is.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShortcutImporter implements RepositoryFileImporter {
  public boolean accept(Type type)
  {
    // The base type must be project custom properties, and the full type must be exactly the
    // "Shortcuts" variant.
    return type.getBaseType().equals(Types.PROJECT_CUSTOM_PROPERTIES) &&
        type.equals(Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, "Shortcuts"));
  }

  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    String xml = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
    // The cast assumes the XML holds a List of Shortcut; any other content fails with a
    // ClassCastException when it is iterated.
    List<Shortcut> shortcuts = (List<Shortcut>) XmlSerializer.fromXml(xml);
    List<Shortcut> importShortcuts = new ArrayList<Shortcut>(shortcuts.size());
    for (Shortcut shortcut : shortcuts) {
      importShortcuts.add(new Shortcut(context.getNewId(shortcut.getElementId()), shortcut.getKeyStroke()));
    }
    return(new ByteArrayStreamContent(XmlSerializer.toXml(importShortcuts)));
  }

  public long importId(ImportContext context, long id, Type type) throws IOException {
    return context.getNewId(id);
  }

  public Type importType(ImportContext context, long id, Type type) throws IOException {
    return type;
  }
}
