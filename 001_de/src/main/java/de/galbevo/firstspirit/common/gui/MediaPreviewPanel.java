/*
 * Shows one repository file as a panel with three rows: a title, a scrollable preview label and a
 * file-size line. The constructor picks a PictureDownloader for pictures and a plain
 * MediaDownloader otherwise, and that downloader supplies both the preview label and the size.
 * Call setTitle before initGui, because the title label is built from the field at that point. A
 * left double-click on the preview runs the downloader on a new thread.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MediaPreviewPanel extends JPanel
{
  /**
   * All three rows share one column and 5-pixel insets. Only the view row has vertical weight and
   * fills both ways, so extra space goes to the preview while the title and info rows keep their
   * natural size.
   */
  private static final GridBagConstraints TITLE_CONSTRAINTS =
          new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
  private static final GridBagConstraints VIEW_CONSTRAINTS =
          new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
  private static final GridBagConstraints INFO_CONSTRAINTS =
          new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);

  private final RepositoryManager _manager;
  private final SpecialistsBroker _broker;
  private final File _file;
  private String _title;
  private final MediaDownloader _downloader;

  public MediaPreviewPanel(RepositoryManager manager, SpecialistsBroker broker, File file, final Revision selectedRevision)
  {
    super(new GridBagLayout());
    setOpaque(false);
    _manager = manager;
    _broker = broker;
    _file = file;
    if (FileDiffPanel.isPicture(file))
    {
      _downloader = new PictureDownloader(manager, broker, file, selectedRevision);
    }
    else
    {
      _downloader = new MediaDownloader(manager, broker, file, selectedRevision);
    }
  }

  public JScrollPane getScrollPane()
  {
    // Each call builds a new label and listener, so calling it twice gives two separate scroll
    // panes.
    final JScrollPane scrollPane = new JScrollPane(_downloader.getPreviewLabel());
    scrollPane.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent e)
      {
        super.mouseClicked(e);
        // Only a double click with the first button starts a download; single clicks and other
        // buttons do nothing.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
        {
          downloadFile();
        }
      }
    });
    return scrollPane;
  }

  private void downloadFile()
  {
    // Each double click starts its own thread, so the copy and the file opening stay off the event
    // thread.
    new Thread(_downloader).start();
  }

  public void initGui()
  {
    add(new JLabel(_title), TITLE_CONSTRAINTS);
    final JScrollPane scrollPane = getScrollPane();
    configureScrollPane(scrollPane);
    add(scrollPane, VIEW_CONSTRAINTS);
    final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    // The downloader reads and caches the node XML here. If that read fails, the IOException is
    // thrown as an IOError and initGui stops after adding the title and the preview.
    final MediaDownloader.FileInformation fileInformation = _downloader.getFileInformation();
    String filesizeString;
    // A size of -1 means the stored size attribute could not be parsed, so the unknown-size text
    // is shown.
    if (fileInformation != null && fileInformation.size != -1)
    {
      filesizeString = StringUtil.getHumanReadableSize(fileInformation.size, StringUtil.SizeUnit.DYNAMIC, true, 2);
    }
    else
    {
      filesizeString = localizationAgent.getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSizeUnknown");
    }
    add(new JLabel(localizationAgent.getMessage("fs-resource.fs.common.gui.MediaPreviewPanel_FileSize") + ": " + filesizeString),
        INFO_CONSTRAINTS);
  }

  private static void configureScrollPane(final JScrollPane scrollPane)
  {
    scrollPane.getViewport().setOpaque(false);
    scrollPane.getViewport().setBorder(null);
    scrollPane.setBorder(null);
    scrollPane.setOpaque(false);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
  }

  public void setTitle(final String title)
  {
    _title = title;
  }

  public RepositoryManager getRepositoryManager()
  {
    return _manager;
  }

  public SpecialistsBroker getBroker()
  {
    return _broker;
  }

  public File getFile()
  {
    return _file;
  }

  /**
   * A null file yields null. Otherwise the content is read for the current project at the file's
   * own revision.
   */
  byte[] getFileContent(final File file) throws IOException
  {
    if (file == null)
    {
      return null;
    }
    // retrieve file content from repository:
    return getRepositoryManager().getContent(getBroker().requireSpecialist(ProjectAgent.TYPE).getId(),
            file.getRevision().getId(), file.getType(), file.getId());
  }

  /**
   * Compares the types' getType() values. Picture, cached preview and file types map to the media
   * store node XML type, the template preview picture maps to the template store node XML type,
   * and any other type is returned unchanged.
   */
  static Type getAttributesType(final Type type)
  {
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
}
