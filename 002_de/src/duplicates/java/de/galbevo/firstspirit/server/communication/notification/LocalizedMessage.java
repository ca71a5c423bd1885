package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import java.util.Date;

/**
 * Message implementation which can be {@link #getLocalizedMessage(de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle) localized}
 * and thus returns different return values for {@link #getMessage()} on the client side, based on the client locale.
 */
public class LocalizedMessage extends Message
{
  private static final long serialVersionUID = 1L;

  private final String _bundleKey;
  private final String[] _parameters;

  public LocalizedMessage(final long recipientSession, final long senderSession, final String senderName, final String message, final String bundleKey, final String... parameters)
  {
    // Always has exactly one recipient session.
    super(message, new Long[]{recipientSession}, senderSession, senderName, new Date());
    this._bundleKey = bundleKey;
    this._parameters = parameters;
  }

  @Override
  public String getMessage()
  {
    // The text is resolved again on every call from the bundle found at that moment, so the same
    // message reads differently per client locale.
    return getLocalizedMessage(LookUp.get(ExtendedResourceBundle.class));
  }

  /**
   * Returns the localized text of this message, using the given <code>bundle</code> to retrieve the requested locale.
   *
   * @param bundle  the extended resource bundle to use for localization
   * @return  the localized text of this message, based on the given resource <code>bundle</code> or the text set in the constructor
   */
  public String getLocalizedMessage(final ExtendedResourceBundle bundle)
  {
    // Without a bundle the fixed text given to the constructor is used. The key and parameters are
    // ignored then.
    if (bundle != null)
    {
      return bundle.getMessage(_bundleKey, _parameters);
    }
    return super.getMessage();
  }
}
