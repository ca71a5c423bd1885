package de.galbevo.firstspirit.client.access.editor.translation;

/**
 * Each instance of this class contains options that specify how a translation will imported into the project
 *
 */
public class TranslationImportConfiguration
{
  /**
   * Defaults are used when a caller sets nothing: only importOnlyIfRootEqualsContext,
   * adoptNotTranslateableContent and handleElementsNotContainingTranslatedContent start as true.
   */
  private boolean _setPageTranslated             = false;
  private boolean _setIncludeSectionInOutput     = false;
  /**
   * Copied by TranslationHandler onto the import base context before the context is derived.
   */
  private boolean _abortOnVersionConflict        = false;
	private boolean _importOnlyIfRootEqualsContext = true;
  private boolean _releaseNodes                  = false;
	private boolean _adoptNotTranslateableContent  = true;
	private boolean _handleElementsNotContainingTranslatedContent  = true;

	/**
	 * Getter despite its name. It takes no argument and returns the flag, while the overload with
	 * a boolean sets it.
	 */
	public boolean setPageTranslated() {
        return _setPageTranslated;
    }

    public void setPageTranslated(boolean setPageTranslated) {
        _setPageTranslated = setPageTranslated;
    }

    /**
     * Backed by the field _setIncludeSectionInOutput. Getter and setter are named differently from
     * the field.
     */
    public boolean includeSectionInOutput() {
        return _setIncludeSectionInOutput;
    }

    public void setIncludeSectionInOutput(boolean setIncludeSectionInOutput) {
        _setIncludeSectionInOutput = setIncludeSectionInOutput;
    }

    public boolean abortOnVersionConflict()
    {
        return _abortOnVersionConflict;
    }

    public void setAbortOnVersionConflict(boolean abortOnVersionConflict)
    {
        _abortOnVersionConflict = abortOnVersionConflict;
    }

	/**
	 * Returns whether an import should just be executed if the provided root element in the xml is equal to the context within which the import is processed.
	 *
	 * @return <code>true</code> if import should just be executed if the provided root element in the xml is equal to the context within which the import is processed
	 * @deprecated This method is no longer in use
	 */
	@Deprecated
	public boolean importOnlyIfRootEqualsContext()
	{
		// Stored and returned, but the import path that is shown never reads it.
		return _importOnlyIfRootEqualsContext;
	}

	/**
	 * Flags whether an import should just be executed if the provided root element in the xml is equal to the context within which the import is processed.
	 *
	 * @param	importOnlyIfRootEqualsContext	<code>true</code> if import should just be executed if the provided root element in the xml is equal to the context within which the import is processed
	 * @deprecated This method is no longer in use
	 */
	@Deprecated
	public void setImportOnlyIfRootEqualsContext(boolean importOnlyIfRootEqualsContext)
	{
		this._importOnlyIfRootEqualsContext = importOnlyIfRootEqualsContext;
	}

	/**
	 * Flags whether nodes that do not contain any translated content shall not be opened (that is being joined) in the context of translation creation.
	 */
	public boolean releaseNodes() {
        // Read by other parts of the import; TranslationHandler itself only passes the whole
        // configuration into the context.
        return _releaseNodes;
    }

    /**
     * Flags whether nodes that do not contain any translated content shall not be opened (that is being joined) in the context of translation creation.
     */
	public void setReleaseNodes(boolean releaseNodes) {
        _releaseNodes = releaseNodes;
    }

	/**
	 * Returns true if the import configurator should adopt/overwrite non translateable content during the import
	 * @return true if the import configurator should adopt/overwrite non translateable content during the import
	 */
	public boolean adoptNotTranslateableContent() {
		return _adoptNotTranslateableContent;
	}

	/**
	 * Flags wheter the import configurator should adopt/overwrite non translateable content during the import<br>
	 * <b>Note:</b> Disabling this option affects the content (e.g. Content of containing datalets, symbols etc.).<br>
	 *
	 * <b>It is recommended to set this option to TRUE!.</b>
	 *
	 * @param adoptNotTranslateableContent 	flag to set or unset this option
	 */
	public void setAdoptNotTranslateableContent(final boolean adoptNotTranslateableContent) {
		_adoptNotTranslateableContent = adoptNotTranslateableContent;
	}

	/**
	 * @return Whether importer should try to resolve all elements addressed by translation despite it not containing any translation content
	 */
	public boolean handleElementsNotContainingTranslatedContent(){
		return _handleElementsNotContainingTranslatedContent;
	}

	/**
	 * Flags whether importer shall try to resolve all elements addressed by translation despite it not containing any translation content<br>
	 *     <b>Disabling this option affects all deleted pages that were exported in translation</b>
	 *
	 * <b>It is recommended to set this option to TRUE!.</b>
	 *
	 * @param handleElementsNotContainingTranslatedContent 	flag to set or unset this option
	 */
	public void setHandleElementsNotContainingTranslatedContent(final boolean handleElementsNotContainingTranslatedContent) {
		_handleElementsNotContainingTranslatedContent = handleElementsNotContainingTranslatedContent;
	}
}
