package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleService;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Sends a delete request to the GDatan Service.
 */
class Delete
{
  // Google Gdata GoogleService.
  private final GoogleService _service;
  // Google Gdata Context.
  private final GDataContext  _gDataContext;

  /**
   * Creates new Delete object.
   *
   * @param gDataContext {@link GDataContext}.
   */
  Delete(GDataContext gDataContext)
  {
    _service = gDataContext.getDocsService();
    _gDataContext = gDataContext;
  }

  /**
   * Sends es delete request to the GDatan Service.
   *
   * @param resourceId The resourseId of the resource to be deleted.
   * @throws IOException      in case of IO error.
   * @throws ServiceException in case of error on the ServiceException layer.
   */
  public void invoke(String resourceId) throws IOException, ServiceException
  {
    // The true flag makes the request delete permanently rather than only moving to trash.
    trashObject(resourceId, true);
  }

  /**
   * Moves an object to the trash on Google Data.
   *
   * @param resourceId resource id..
   * @param delete     delete status of the object.
   * @throws IOException        on on error on the IO layer.
   * @throws MalformedURLException if an error occurs during the conversion of a string to url object.
   * @throws ServiceException   on error on the service layer.
   */
  private void trashObject(String resourceId, boolean delete) throws IOException, MalformedURLException, ServiceException
  {
    if (resourceId == null)
    {
      throw new IllegalArgumentException("null resourceId");
    }

    // The resource id is appended as is, so it must already be a valid feed path segment.
    String feedUrl = "/default/private/full/" + resourceId;
    if (delete)
    {
      feedUrl = feedUrl + "?delete=true";
    }

    // The entry's ETag is sent with the delete so the server can reject it when the entry has
    // changed since it was read; this costs an extra fetch before the delete.
    _service.delete(Util.buildUrl(_gDataContext, feedUrl), Util.getDocsListEntry(_gDataContext, resourceId)
        .getEtag());
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("Delete");
    sb.append("{_service=").append(_service);
    sb.append(", _gDataContext=").append(_gDataContext);
    sb.append('}');
    return sb.toString();
  }
}
