package de.galbevo.firstspirit.access.store.templatestore;

/**
 * A collection of links needed for showing previews of templates.
 * 
 *
 * @see SnippetContainer
 * @see Template
 */
public interface Snippet
{
  /**
   * Three independent string pairs (thumbnail, header and extract), each read back by its own
   * getter.
   */
  void setThumbnail(String thumbnail);
  String getThumbnail();
  void setHeader(String header);
  String getHeader();
  void setExtract(String extract);
  String getExtract();
}
