package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The class {@link MediaDownloader} is used to transfer media into the local file system.
 */
public class MediaDownloader implements Runnable
{
  /**
   * Downloads above 512 KiB (524288 bytes) show a progress frame. Smaller ones are copied without
   * one.
   */
  private static final int PROGRESS_BAR_TRESHOLD = 512 * 1024;

  private final RepositoryManager _manager;
  private final SpecialistsBroker _broker;
  private final File _file;
  private final Revision _selectedRevision;
  private String _lang;
  /**
   * Set once the node XML has been read, even if no file information was found, so a null result
   * is cached and not fetched again.
   */
  boolean _loadedNodeXml;
  private FileInformation _fileInformation;


  // -------------------------------------------------
  // construction

  /**
   * Constructs a new downloader, which can be used in a {@link MediaPreviewPanel}.
   *
   * @param manager the repository manager, used to access the storage
   * @param broker  the specialists broker
   * @param file    the file to download
   * @param selectedRevision the selected revision, or {@code null} to use the revision of the file
   */
  public MediaDownloader(final RepositoryManager manager, final SpecialistsBroker broker,
                         final File file, final Revision selectedRevision)
  {
    _manager = manager;
    _broker = broker;
    _file = file;
    _selectedRevision = selectedRevision;
  }

  RepositoryManager getRepositoryManager()
  {
    return _manager;
  }

  SpecialistsBroker getBroker()
  {
    return _broker;
  }

  File getFile()
  {
    return _file;
  }

  /**
   * The selected revision takes precedence over the revision the file was loaded in.
   */
  long getRevisionId()
  {
    if (_selectedRevision == null)
    {
      return getFile().getRevisionId();
    }
    else
    {
      return _selectedRevision.getId();
    }
  }

  File getOriginalFile()
  {
    return getFile();
  }

  Type getType()
  {
    return getFile().getType();
  }

  /**
   * @return the filename, extension and filesize of the file, or {@code null} if not available
   */
  public FileInformation getFileInformation()
  {
    if (!_loadedNodeXml)
    {
      long revisionId = getRevisionId();
      // Unless the file's revision comment starts with the restore prefix, the next revision id is
      // used to look up the nearest node XML.
      if (!getFile().getRevision().getComment().startsWith("restore content from revision"))
      {
        revisionId++;
      }

      try
      {
        // The attribute XML is stored under a separate type mapped by getAttributesType, and is
        // looked up by the same file id.
        final byte[] content = getFileContent(getRepositoryManager().getNearestFile(getBroker().requireSpecialist(
                ProjectAgent.TYPE).getId(), revisionId, getAttributesType(getType()), getFile().getId()));
        if (content != null)
        {
          final StoreNode storeNode = StoreUtil.parse(new String(content));
          final StoreNode fileStoreNode = findFileStoreNode(storeNode);
          if (fileStoreNode != null)
          {
            _fileInformation = new FileInformation();
            _fileInformation.name = storeNode.getAttribute("filename");
            _fileInformation.extension = fileStoreNode.getAttribute("extension");
            try
            {
              // A missing or malformed size becomes -1, which callers treat as "size unknown".
              _fileInformation.size = Long.parseLong(fileStoreNode.getAttribute("size"));
            }
            catch (final NumberFormatException ignore)
            {
              _fileInformation.size = -1;
            }
          }
        }
      }
      catch (final IOException e)
      {
        // xml attributes not accessible
        throw new IOError(e);
      }
      _loadedNodeXml = true;
    }
    return _fileInformation;
  }

  StoreNode findFileStoreNode(final StoreNode storeNode)
  {
    for (final StoreNode file : storeNode.getChilds())
    {
      // Takes the first FILE child that has no language or matches this file's language, ignoring
      // case.
      if ("FILE".equals(file.getTag()) && (!file.hasAttribute("language") || (file.getAttribute("language").equalsIgnoreCase(getLanguageAbbreviation()))))
      {
        return file;
      }
    }
    return null;
  }

  String getFileExtension()
  {
    final FileInformation fileInformation = getFileInformation();
    final String extension = fileInformation != null ? fileInformation.extension : getFileExtensionFallback();
    // The fallback is used only when no file information exists. A null extension attribute inside
    // existing information is not replaced.
    return extension.toLowerCase(Locale.ENGLISH);
  }

  /**
   * Returns an icon matching the file extension, or a default icon
   * if no icon exists for the extension.
   *
   * @return the preview image icon
   */
  public ImageIcon getPreviewImage()
  {
    final String extension = getFileExtension();
    // Assign type specific icons
    final ImageIcon icon = IconLibrary.getExtensionBasedIcon(extension, false);
    if (icon != null)
    {
      return icon;
    }
    // Assign default icon
    return IconLibrary.thumbnailUNKNOWN;
  }

  /**
   * Transfers the file into the local file system and executes the file, which invokes the default behavior of the OS (e.g. video player).
   * This method is a Runnable, so this could be called in a seperate thread.
   */
  @Override
  public void run()
  {
    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    uiAgent.setStatus(UIAgent.Status.WAITING);
    try
    {
      final FileInformation fileInformation = getFileInformation();
      // Nothing is downloaded when the size is unknown, but the status is still reset in the
      // finally block.
      if (fileInformation != null && fileInformation.size != -1)
      {
        ProgressBarFrame progressFrame = null;
        try
        {
          if (fileInformation.size > PROGRESS_BAR_TRESHOLD)
          {
            progressFrame = new ProgressBarFrame(GuiUtil.getActiveWindow(
                    uiAgent.getApplicationWindow()), _broker.requireSpecialist(LocalizationAgent.TYPE).
                    getMessage("fs-resource.fs.client.gui.tree.store.mediastore_Download"));
          }

          final File originalFile = getOriginalFile();
          // The revision id in the temp name keeps downloads of different revisions of the same
          // file apart.
          final java.io.File tempFile = FileUtilities.createTempFile(getFilenamePrefix(fileInformation.name) + "_REV"
                  + originalFile.getRevisionId()
                  + "." + getFileExtension(), true);
          final FileOutputStream fileStream = new FileOutputStream(tempFile);
          InputStream is = getRepositoryManager().getContentStream(_broker.requireSpecialist(ProjectAgent.TYPE).getId(),
                  originalFile.getRevisionId(), originalFile.getType(), originalFile.getId());

          if (is != null)
          {
            // Wrapping the stream feeds the frame's progress using the size from the node XML.
            if (progressFrame != null)
            {
              is = new ProgressStream(is, fileInformation.size, progressFrame);
            }

            try
            {
              FileUtilities.copyStream(is, fileStream);
            }
            finally
            {
              // The output stream and progress frame are released even if copying fails. The file
              // is opened only after a successful copy.
              IoUtil.safeClose(fileStream);
              if (progressFrame != null)
              {
                progressFrame.setVisible(false);
                progressFrame.dispose();
              }
            }
            getBroker().requireSpecialist(OSAgent.TYPE).openFile(tempFile.getAbsolutePath(), getFileExtension());
          }
        }
        catch (final IOException e)
        {
          throw new IOError(e);
        }
      }
    }
    finally
    {
      // The status always returns to RUNNING, even when the download throws.
      uiAgent.setStatus(UIAgent.Status.RUNNING);
    }
  }

  String getFilenamePrefix(final String filename)
  {
    // Falls back to "<projectId>_<fileId>", for example "12_345", when the stored filename is
    // empty.
    return !filename.isEmpty() ? filename :
            getBroker().requireSpecialist(ProjectAgent.TYPE).getId() + "_" + getOriginalFile().getId();
  }


  // -------------------------------------------------
  // preview finding

  /**
   * Returns the extension used if no file information is available.
   *
   * @return the fallback file extension
   */
  String getFileExtensionFallback()
  {
    return "txt";
  }

  /**
   * The result is cached, but a null result is not, so the languages are searched again on later
   * calls.
   */
  String getLanguageAbbreviation()
  {
    if (_lang == null)
    {
      Language lang = null;
      for (final Language language : getBroker().requireSpecialist(LanguageAgent.TYPE).getLanguages())
      {
        // Language-specific types end with "_" followed by the hash code of the language
        // abbreviation.
        if (getFile().getType().toString().endsWith("_" + language.getAbbreviation().hashCode()))
        {
          lang = language;
          break;
        }
      }
      _lang = lang != null ? lang.getAbbreviation() : null;
    }
    return _lang;
  }

  byte[] getFileContent(final File file) throws IOException
  {
    // A null file, such as when getNearestFile finds nothing, yields null content and not an
    // exception.
    if (file == null)
    {
      return null;
    }
    // retrieve file content from repository:
    return getRepositoryManager().getContent(getBroker().requireSpecialist(ProjectAgent.TYPE).getId(),
            file.getRevision().getId(), file.getType(),
            file.getId());
  }

  static Type getAttributesType(final Type type)
  {
    // Types are compared by their numeric type id, so media pictures, cached previews and files
    // all share the media store node XML.
    if (type.getType() == Types.MEDIA_STORE_PICTURE.getType() ||
            type.getType() == Types.MEDIA_STORE_CACHED_PREVIEW.getType() || type.getType() == Types.MEDIA_STORE_FILE.getType())
    {
      return Types.MEDIA_STORE_NODE_XML;
    }
    else if (type.getType() == Types.TEMPLATE_PREVIEW_PICTURE.getType())
    {
      return Types.TEMPLATE_STORE_NODE_XML;
    }
    else
    {
      return type;
    }
  }

  /**
   * @return the preview label
   */
  public JLabel getPreviewLabel()
  {
    return new JLabel(getPreviewImage());
  }

  /**
   * The filename and filesize of a {@link MediaDownloader}.
   */
  public static class FileInformation
  {
    String name;
    String extension;
    long size;
  }
}
