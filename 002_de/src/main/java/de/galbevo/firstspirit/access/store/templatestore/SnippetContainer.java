package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Interface that allows to get the snippet object and to set a snippet.
 * The <code>setSnippet</code> method may not really set the given object
 * and behaves like a copy constructor.
 * 
 * @see Snippet
 * @see Template
 * @see TemplateContainer
 */
public interface SnippetContainer
{
  Snippet getSnippet();
  /**
   * The snippet read back afterwards need not be the same instance that was passed in here.
   */
  void setSnippet(Snippet snippet);
}
