/*
 * Wraps a transfer item whose remote project is unavailable, reusing its data and project name.
 * When a broker is present and holds the messages, it substitutes a localized header and extract.
 * Otherwise it falls back to the wrapped item's own header and extract. Thumbnail and type icon
 * both come from the wrapped item's thumbnail. Preview icon, stream, filename and extension are
 * all null, and dispose does nothing. The extract is computed once and kept in a field that
 * equality, hashing and toString read.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.Icon;

/**
 * <p>Cache-Object for {@link TransferDataItem}s which reference to a remote project that is not mounted.</p>
 */
public class InvalidTransferDataItem extends AbstractTransferDataItem<Object> {

  /**
   * Wrapped item; source of the fallback header and extract and of both icons.
   */
  private final TransferDataItem<?> _delegate;
  /**
   * May be null; then no localized text is looked up and only the fallbacks are used.
   */
  private final SpecialistsBroker _broker;

  /**
   * Filled lazily by getExtract; stays null until the first call.
   */
  private String _extract;

  /**
   * Data and project name are copied from the wrapped item once, here, so later changes to it are
   * not reflected.
   */
  public InvalidTransferDataItem(final TransferDataItem<?> transferDataItem, final SpecialistsBroker broker) {
    super(transferDataItem.getData());
    setProjectname(transferDataItem.getProjectname());
    _delegate = transferDataItem;
    _broker = broker;
  }

  @Override
  public String getHeader() {
    if (_broker != null) {
      // A missing message throws MissingResourceException, which is swallowed so the fallback
      // below applies.
      try {
        return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
          "fs-resource.fs.client.datatransfer.clipboard_InvalidTransferItem");
      } catch (final MissingResourceException ignored) {
      }
    }
    // Example: a wrapped header "Page A" gives "Invalid - Page A".
    return "Invalid - " + _delegate.getHeader();
  }

  @Override
  public String getExtract() {
    // Computed only on the first call; afterwards the cached text is returned without asking the
    // broker again.
    if (_extract == null) {
      if (_broker != null) {
        try {
          final Map<String, Object> vars = new HashMap<String, Object>();
          vars.put("name", getProjectname());
          // The symbolic names of the remote projects known to the broker are formatted with
          // Arrays.toString, e.g. "[a, b]".
          vars.put("allowed", Arrays.toString(TransferUtil.getRemoteProjectSymNames(_broker).toArray()));
          final String key = "fs-resource.fs.access.store.templatestore.gom_RemoteProjectNotFound";
          _extract = _broker.requireSpecialist(LocalizationAgent.TYPE).parseMessage(key, vars);
        } catch (final MissingResourceException ignored) {
        }
      }
      // Reached when there is no broker, the message is missing or parsing returned null.
      if (_extract == null) {
        _extract = _delegate.getExtract();
      }
    }
    return _extract;
  }

  @Override
  public Icon getThumbnail() {
    return _delegate.getThumbnail();
  }

  @Override
  public Icon getTypeIcon() {
    return _delegate.getThumbnail();
  }

  @Override
  public Icon getPreviewIcon() {
    return null;
  }

  @Override
  protected boolean equalTo(final AbstractTransferDataItem<Object> other) {
    // Comparing through getExtract on both items forces their extracts to be cached first.
    final InvalidTransferDataItem that = (InvalidTransferDataItem) other;
    return NullSafe.equal(_delegate, that._delegate)
           && NullSafe.equal(getExtract(), that.getExtract());
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (_extract != null ? _extract.hashCode() : 0);
    result = 31 * result + (_delegate != null ? _delegate.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "InvalidTransferDataItem{" +
           "_extract='" + _extract + '\'' +
           ", _delegate=" + _delegate +
           '}';
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return null;
  }

  @Override
  public String getFilename() {
    return null;
  }

  @Override
  public String getExtension() throws IOException {
    return null;
  }

  @Override
  public void dispose() throws IOException {
  }
}
