/*
 * Imports the entries under "repository/" of a project archive in two passes. analyse loads
 * revisions and tags into the repository manager, reads stats and snapshot/backup key=value files
 * into context attributes, and collects template ids from template store XML. transfer then remaps
 * editor ids in the imported revisions and writes each per-file entry through the
 * RepositoryFileImporter chosen for its type. Context attributes carry state between the passes:
 * "repositoryFiles" and "repositoryCounter" are set while analysing the stats file and unboxed in
 * transfer, so that file must be analysed before any file entry is transferred.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.TemplateInfos;
import de.galbevo.firstspirit.server.export.importhandler.ImportEntryHandler;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Revision;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.RevisionImportListener;
import de.galbevo.storage.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RepositoryHandler implements ImportEntryHandler
{
  public static final String ENTRY_PREFIX     = "repository/";
  public static final String TAGS_FILE        = ENTRY_PREFIX + "tags.txt";
  public static final String REVISIONS_FILE   = ENTRY_PREFIX + "revisions.txt";
  public static final String STATS_FILE       = ENTRY_PREFIX + "stats.txt";
  public static final String SNAPSHOT_FILE    = ENTRY_PREFIX + "snapshot.txt";

  @Override
  public boolean accept(String entryName)
  {
    // Entries ending in "/" are directory entries and are rejected; everything else under the
    // prefix is handled here.
    return entryName.startsWith(ENTRY_PREFIX) && !entryName.endsWith("/");
  }

  @Override
  public void analyse(ImportContext context, String entryName, InputStream inputStream)
  {
    try
    {
      if (entryName.equals(REVISIONS_FILE))
      {
        context.setStatus("Importing repository revisions");

        ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
        long projectId = context.getProject().getID();
        // A plain import clears the project's repository before importing revisions, while a
        // backup restore leaves it in place.
        if (!context.getImporter().isBackup())
          repositoryManager.clear(projectId);
        repositoryManager.importRevisons(projectId, inputStream, true);
      }

      else if (entryName.equals(TAGS_FILE))
      {
        context.setStatus("Importing repository tags");

        ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
        // The backup flag is handed on to importTags.
        repositoryManager.importTags(context.getProject().getID(), inputStream, context.getImporter().isBackup());
      }

      else if (entryName.equals(STATS_FILE))
      {
        String st = ExportUtil.readInputStream(inputStream, "UTF-8");
        BufferedReader reader = new BufferedReader(new StringReader(st));
        String line;
        while ((line = reader.readLine()) != null)
        {
          // substring(6) drops the "files=" or "bytes=" key; a non-numeric value throws
          // NumberFormatException, which the outer catch logs, so the remaining lines are not
          // read.
          if (line.startsWith("files="))
            context.setAttribute("repositoryFiles", new Long(line.substring(6)));
          else if (line.startsWith("bytes="))
            context.setAttribute("repositoryBytes", new Long(line.substring(6)));
        }
        // The counter starts at zero here and transfer increments it once per repository file
        // entry.
        context.setAttribute("repositoryCounter", (long)0);
      }

      else if (entryName.equals(SNAPSHOT_FILE))
      {
        Map<String,String> info = new HashMap<String,String>();

        String st = ExportUtil.readInputStream(inputStream, "UTF-8");
        BufferedReader reader = new BufferedReader(new StringReader(st));
        String line;
        while ((line = reader.readLine()) != null)
        {
          // Each line is split at its first '=', so a value may itself contain '='; lines without
          // '=' are ignored, and a repeated key keeps its last value.
          int i = line.indexOf('=');
          if (i != -1)
          {
            String name = line.substring(0,i);
            String value = line.substring(i+1);
            info.put(name,value);
          }
        }

        context.setAttribute("snapshotInfo", info);
      }
      else if (entryName.equals("repository/backup.txt") || entryName.equals("repository/repository/snapshot.txt"))
      {
        // TreeMap keeps the backup keys sorted by name.
        Map<String, String> info = new TreeMap<String, String>();

        final String st = ExportUtil.readInputStream(inputStream, "UTF-8");
        final BufferedReader reader = new BufferedReader(new StringReader(st));
        String line;
        while ((line = reader.readLine()) != null)
        {
          final int i = line.indexOf('=');
          if (i != -1)
          {
            final String key = line.substring(0, i);
            final String value = line.substring(i + 1);
            info.put(key, value);
          }
        }

        context.setAttribute("backupInfo", info);
      }

      else
      {
        // For example "repository/a$b/12_3" yields name "a$b/12_3", and the part before the last
        // '/' becomes type "a/b".
        String name = entryName.substring(ENTRY_PREFIX.length());
        int i = name.lastIndexOf('/');
        if (i != -1)
        {
          Type type = Type.createType(name.substring(0,i).replace('$','/'));
          if (type.equals(Types.TEMPLATE_STORE_NODE_XML))
          {
            String xml = ExportUtil.readInputStream(inputStream, "UTF-8");
            // Only XML that starts with a TABLE or TEMPLATE element is parsed; anything else is
            // skipped.
            if (xml.startsWith("<TABLE") || xml.startsWith("<TEMPLATE"))
            {
              StoreNode node = StoreUtil.parse(xml);
              if (node.hasAttribute("templateid"))
              {
                TemplateInfos templateInfos = (TemplateInfos) context.getAttribute("TEMPLATE_INFOS");
                if (templateInfos == null)
                {
                  templateInfos = new TemplateInfos();
                  context.setAttribute("TEMPLATE_INFOS", templateInfos);
                }
                long id = Long.parseLong(node.getAttribute("id"));
                long templateId = Long.parseLong(node.getAttribute("templateid"));
                // The template info is keyed by the node's id mapped through context.getNewId, and
                // stores the archived template id and the node's tag.
                templateInfos.addTemplateInfo(context.getNewId(id), templateId, node.getTag());
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure in analyse is logged rather than rethrown, so the remaining archive entries
      // are still processed.
      context.log("Repository import error - "+e,e,true);
    }
  }

  @Override
  public void transfer(ImportContext context, String entryName, StreamContent streamContent)
  {
    if (entryName.equals(REVISIONS_FILE))
    {
      try
      {
        context.setStatus("Adjusting repository revisions");

        ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
        long projectId = context.getProject().getID();

        // The listener remaps the editor id of each imported revision; see RevisionUserIdListener.
        repositoryManager.adjustRevisions(projectId, new RevisionUserIdListener(context));
      }
      catch (IOException e)
      {
       context.log("Error adjusting imported revisions - "+e,e,true);
      }
      catch (RuntimeException e)
      {
        context.log("Error adjusting imported revisions - "+e,e,true);
      }
    }
    else if (entryName.startsWith(ENTRY_PREFIX))
    {
      ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
      long projectId = context.getProject().getID();

      String name = entryName.substring(ENTRY_PREFIX.length());
      int i = name.lastIndexOf('/');
      if (i != -1)
      {
        Type type = Type.createType(name.substring(0,i).replace('$','/'));
        name = name.substring(i+1);
        i = name.indexOf('_');
        if (i != -1)
        {
          // Unboxing throws NullPointerException if the stats file was not analysed before this
          // entry.
          long counter = (Long)context.getAttribute("repositoryCounter");
          context.setAttribute("repositoryCounter", ++counter);

          long repositoryFiles = (Long)context.getAttribute("repositoryFiles");

          if (counter == 1)
            context.setStatus("Importing repository");
          context.setStatus("Importing repository file " + counter + "/" + repositoryFiles, false);
          // Progress is counter divided by total, for example 5 of 20 files gives 0.25.
          context.getImporter().setOperationProgress((float)counter / (float)repositoryFiles);

          if (Types.getAllTypes().contains(type.getBaseType()))
          {
            // For a file name "4711_9", oldId is 4711 and the revision id is 9; the other revision
            // fields are -1 or null.
            long oldId = Long.parseLong(name.substring(0, i));
            RevisionImpl revision = new RevisionImpl(Long.parseLong(name.substring(i + 1)), -1, null, null, Revision.State.COMMITTED);
            try
            {
              RepositoryFileImporter importer = ExportUtil.getRepositoryFileImporter(type);
              long newId = importer.importId(context, oldId, type);
              Type newType = importer.importType(context, oldId, type);
              StreamContent content = importer.importData(context, entryName, revision, streamContent);
              // The file is created before the null check, so an importer that returns null
              // content leaves a file with no content set.
              File file = repositoryManager.getCreateFile(projectId, revision, newType, newId);
              if (content != null)
                repositoryManager.setContent(projectId, file, content.getLength(), new FixedLengthInputStream(content.getLength(), content.getInputStream()));
            }
            catch (IOException e)
            {
              context.log("Error importing repository file "+entryName+", file not imported - "+e,e,true);
            }
            catch (RuntimeException e)
            {
              context.log("Error importing repository file "+entryName+", file not imported - "+e,e,true);
            }
          }
          else
            context.log("Warning: Unknown type for entry " + entryName + ", file not imported");

          // The summary is logged only when the counter equals the file total taken from the stats
          // file.
          if (counter == repositoryFiles)
            context.log("Repository imported, " + context.getAttribute("repositoryBytes") + " bytes in " + repositoryFiles + " files");
        }
        else
        {
          context.log("Unknown entry name: " + entryName);
        }
      }
      else
      {
        // Known top-level entries that are handled elsewhere or need no transfer are skipped
        // without a log message.
        if (!entryName.equals(TAGS_FILE)
          && !entryName.equals(STATS_FILE)
          && !entryName.equals("repository/dependencies.txt")
          && !entryName.equals("repository/backup.txt"))
          context.log("Unknown entry name: " + entryName);
      }
    }
  }

  /**
   * Revision listener that replaces the editor id with the id mapped by the import context.
   */
  private static final class RevisionUserIdListener implements RevisionImportListener
  {
    private final ImportContext _context;


    private RevisionUserIdListener(final ImportContext context)
    {
      _context = context;
    }

    @Override
    public RevisionImpl nextRevision(RevisionImpl revision)
    {
      long oldUserId = revision.getEditorId();
      // An editor id of -1 means there is no editor, so nothing is remapped.
      if (oldUserId != -1)
      {
        long newUserId = _context.getNewId(oldUserId);
        if (newUserId != oldUserId)
        {
          return new RevisionImpl(revision.getId(),
            revision.getCreationTime(),
            newUserId,
            revision.getEditor(),
            revision.getComment(),
            revision.getState(),
            revision.getLastStateChange(),
            revision.getLastUsed());
        }
      }

      // null is returned when there is no editor or the mapped id equals the old one; a new
      // RevisionImpl is built only when the id changes.
      return null;
    }
  }
}
