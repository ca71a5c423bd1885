/*
 * Checks media node XML stored in a repository and rewrites revision references in its FILE and
 * RESOLUTION children. validateFile loads the content behind a handle of the media store node XML
 * type and passes it to validateNodeXml. That method parses the XML, patches attributes and writes
 * the changed XML back into the same file. State is shared between calls: the media id last seen
 * and a map from old to corrected revision ids, cleared whenever the media id changes. Each media
 * node's revisions must therefore be validated one after another, with a restore revision coming
 * before later revisions that still point at the replaced content.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates node in node store and patches/corrects invalid/inconsistent revision ids
 *
 */
public class MediaNodeValidator
{

  private static final Class<?> LOGGER = MediaNodeValidator.class;

  private static final String REVERT_REVISION_COMMENT = "restore content from revision$revertRevision=";

  private final RepositoryManager _repositoryManager;

  private final long _projectId;

  private final LogListener _logListener;

  /**
   * Maps a content revision id found in a restore revision to the revision id it was patched to,
   * for the current _mediaId only.
   */
  private final Map<Long, Long> _patchedRevisions;

  private long _mediaId;


  public MediaNodeValidator(RepositoryManager repositoryManager, long projectId, LogListener logListener)
  {
    _repositoryManager = repositoryManager;
    _projectId = projectId;
    _logListener = logListener;
    _patchedRevisions = new HashMap<Long, Long>();
    _mediaId = -1;
  }


  /**
   * Returns false for any other type, for missing content and on read errors, which are logged;
   * otherwise returns the result of validateNodeXml.
   */
  public boolean validateFile(FileHandle file)
  {
    boolean success = false;

    if (Types.MEDIA_STORE_NODE_XML.equals(file.getType()))
    {
      try
      {
        String xml = _repositoryManager.getContentString(_projectId, file.getRevisionId(), file.getType(), file.getId());
        if (xml != null)
        {
          success = validateNodeXml(file, xml);
        }
        else
        {
          success = false;
        }
      }
      catch (IOException e)
      {
        logError("Error validating node XML " + file.toDebugString() + " - " + e, e);
        success = false;
      }
    }

    return success;
  }


  boolean validateNodeXml(FileHandle handle, String xml) throws IOException
  {
    boolean success = true;

    try
    {
      RevisionImpl revision = _repositoryManager.getRevision(_projectId, handle.getRevisionId());
      StoreNode node = StoreUtil.parse(xml);

      // A root tag other than MEDIUM fails validation before the media id state is touched.
      if (!"MEDIUM".equals(node.getTag()))
      {
        return false;
      }

      if (_mediaId != handle.getId())
      {
        _patchedRevisions.clear();
        _mediaId = handle.getId();
      }

      boolean changed = false;
      // Revisions whose comment starts with the restore prefix are the source of corrections; all
      // other revisions only apply corrections recorded earlier.
      boolean revertRevision = revision.getComment().startsWith(REVERT_REVISION_COMMENT);
      List<StoreNode> children = node.getAllChilds();
      for (StoreNode child : children)
      {
        String attributeName = getRevisionAttributeName(child);
        if (attributeName != null && child.hasAttribute(attributeName))
        {
          long contentRevision = Long.parseLong(child.getAttribute(attributeName));
          if (revertRevision)
          {
            // Example: restore revision 50 holding fileRevision=42 sets the attribute to 50 and
            // records 42 to 50; a later ordinary revision of the same media with fileRevision=42
            // is then rewritten to 50.
            if (contentRevision != handle.getRevisionId())
            {
              logWarning("Media content revision " + contentRevision + " mismatch, patching '" + attributeName + "' attribute " + handle.toDebugString());
              child.setAttribute(attributeName, String.valueOf(handle.getRevisionId()));
              _patchedRevisions.put(contentRevision, handle.getRevisionId());
              changed = true;
            }
          }
          else
          {
            // check if we have a patched revision for the attribute value (from the media node revert revision)
            Long patchedRevision = _patchedRevisions.get(contentRevision);
            if (patchedRevision != null)
            {
              // set corrected revision id (previously saved for the media node revert revision)
              logWarning("Media content revision " + contentRevision + " mismatch, patching '" + attributeName + "' attribute " + handle.toDebugString());
              child.setAttribute(attributeName, patchedRevision.toString());
              changed = true;
            }
          }
        }
      }

      // Content is written back only when an attribute changed; if the file cannot be found the
      // changes are dropped, while the result stays true.
      if (changed)
      {
        File file = _repositoryManager.getFile(_projectId, handle.getRevisionId(), handle.getType(), handle.getId());
        if (file != null)
        {
          _repositoryManager.setContent(_projectId, file, node.toXml());
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      // IllegalArgumentException also covers the NumberFormatException that Long.parseLong throws
      // for a non-numeric attribute; the node is then reported as invalid and nothing is written.
      logWarning("Error parsing node XML " + handle.toDebugString() + " - " + e.getMessage());
      success = false;
    }

    return success;
  }


  void logWarning(String message)
  {
    Logging.logWarning(message, LOGGER);
    if (_logListener != null)
    {
      _logListener.addLogText(LogLevel.WARN, LOGGER.getSimpleName(), message, null);
    }
  }


  void logError(String message, Throwable throwable)
  {
    Logging.logError(message, throwable, LOGGER);
    if (_logListener != null)
    {
      StringWriter stringWriter = new StringWriter();
      throwable.printStackTrace(new PrintWriter(stringWriter, true));
      // The stack trace is split into lines so the listener gets one entry per line; the warning
      // path passes no details at all.
      List<String> stackTrace = StringUtil.explode(stringWriter.toString(), "\n");
      _logListener.addLogText(LogLevel.ERROR, LOGGER.getSimpleName(), message, stackTrace.toArray(new String[stackTrace.size()]));
    }
  }


  /**
   * Returns the attribute that holds a content revision for the child's tag, or null, which makes
   * validateNodeXml skip children with any other tag.
   */
  static String getRevisionAttributeName(StoreNode node)
  {
    if ("FILE".equals(node.getTag()))
    {
      return "fileRevision";
    }
    else if ("RESOLUTION".equals(node.getTag()))
    {
      return "pictureRevision";
    }
    return null;
  }

}
