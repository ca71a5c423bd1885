package de.galbevo.firstspirit.opt.office.client;

import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.IoUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a download; closing it also closes the requester it was downloaded with.
 */
class DownloadInputStream extends FilterInputStream
{
  private final HttpRequester _requester;

  DownloadInputStream(final HttpRequester requester, final InputStream in)
  {
    super(in);
    _requester = requester;
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      // In finally, so the requester is released even when closing the stream throws.
      IoUtil.safeClose(_requester);
    }
  }
}
