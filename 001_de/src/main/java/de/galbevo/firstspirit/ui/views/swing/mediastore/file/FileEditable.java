/*
 * Lets a media element's file be edited outside the client. load copies the file's current content
 * into a supplied output stream and reports the outcome through the callback. store writes a
 * returned input stream back into the file and then saves the media. Both go through getFile,
 * which looks up the file for the fixed language and caches it, so later calls reuse the same File
 * object.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.file;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.ui.views.AsyncCallback;
import de.galbevo.firstspirit.ui.views.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * {@link de.galbevo.firstspirit.agency.ExternalEditingAgent.Editable} implementation for {@link Media} objects
 */
class FileEditable implements ExternalEditingAgent.Editable
{
  private final View _view;
  private final Media _media;
  private final Language _language;
  /**
   * Filled lazily by getFile. If the media has no file in this language it stays null, and the
   * lookup is repeated on the next call.
   */
  private File _file;

  FileEditable(View view, Media media, Language language)
  {
    _view = view;
    _media = media;
    _language = language;
  }

  @Override
  public Object getModel()
  {
    return _media;
  }

  @Override
  public String getDisplayName()
  {
    return _view.getDisplayName();
  }

  @Override
  public String getExtension()
  {
    final File file = getFile();
    // Falls back to "txt" when there is no file in this language, so the external editor still
    // gets an extension.
    return file != null ? file.getExtension() : "txt";
  }

  @Override
  public void load(FileOutputStream out, AsyncCallback callback)
  {
    try
    {
      final File file = getFile();
      if(file != null)
      {
        InputStream in = null;
        try
        {
          in = file.getInputStream();
          if(in != null)
          {
            IoUtil.copyStream(in, out);
          }
        }
        finally
        {
          // The stream is closed even when copying throws; the IOException then reaches the outer
          // catch and is passed to callback.onFailure.
          IoUtil.safeClose(in);
        }
      }

      // Success is also reported when there is no file or no stream; in that case nothing is
      // written to out.
      callback.onSuccess();
    }
    catch(IOException e)
    {
      callback.onFailure(e);
    }
  }

  @Override
  public void store(FileInputStream in, boolean autoSave) throws IOException
  {
    final File file = getFile();
    if(file != null)
    {
      FileChannel channel = in.getChannel();
      try
      {
        // The byte count comes from the channel of the given stream. IOExceptions from setFile or
        // save propagate to the caller, and the channel is closed either way.
        file.setFile(channel.size(), in, getExtension());
        _media.save(autoSave ? "external edit auto-save" : "external edit save", false);
      }
      finally
      {
        channel.close();
      }
    }
  }

  private File getFile()
  {
    if(_file == null)
    {
      _file = _media.getFile(_language);
    }

    return _file;
  }

}
