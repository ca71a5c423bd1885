/*
 * Pairs a web app type with a zip file name and a deleteBeforeUpdate flag, all fixed at
 * construction. Each value can be read both through its public final field and through its getter.
 */
package de.galbevo.firstspirit.server.setup;

import de.galbevo.firstspirit.server.module.WebAppType;

@SuppressWarnings("SimpleGetterSetter")
class UpdateWebAppDescriptor {

  public final String _zipFileName;
  public final WebAppType _webAppType;
  public final boolean _deleteBeforeUpdate;

  UpdateWebAppDescriptor(final WebAppType webAppType,  final String zipFileName, final boolean deleteBeforeUpdate) {
    _deleteBeforeUpdate = deleteBeforeUpdate;
    _webAppType = webAppType;
    _zipFileName = zipFileName;
  }

  public boolean getDeleteBeforeUpdate() {
    return _deleteBeforeUpdate;
  }

  public WebAppType getWebAppType() {
    return _webAppType;
  }

  public String getZipFileName() {
    return _zipFileName;
  }

}
