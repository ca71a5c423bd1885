/*
 * Extends the generation context with settable factories for file handles and URLs, and with
 * listeners told about media references.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.Integration;
import de.galbevo.common.Integrations;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.util.Map;

@Integrations(
{
  @Integration(comment = "PM | Caas 1.0 & 2.0"),
  @Integration(comment = "planned to use for Magento")
})
public interface SiteProductionContext extends GenerationContext
{
  FileHandleFactory getFileHandleFactory();

  void setFileHandleFactory(FileHandleFactory fileHandleFactory);

  // The options map travels with the factory; its keys are not interpreted here.
  void setUrlFactory(UrlFactory urlFactory, Map<String, String> options);

  void addMediaReferenceListener(MediaReferenceListener listener);

  // Callback receiving a referenced media with the language and resolution of the reference.
  interface MediaReferenceListener
  {
    void mediaReferenced(Media media, Language language, Resolution resolution);
  }

  // Marker subtype adding no methods to UrlFactory.
  interface RemoteSupportingUrlFactory extends UrlFactory
  {

  }
}
