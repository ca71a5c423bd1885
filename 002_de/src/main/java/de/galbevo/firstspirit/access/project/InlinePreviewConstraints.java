package de.galbevo.firstspirit.access.project;

import de.galbevo.common.util.Pair;

/**
 * Configurations for the 'inline preview'-feature.
 *
 * The constraints defined in this class are:
 * <ol>
 * <li>the control(s)(WebStart, Dropdown-Menu + Checkbox)
 * <li>the browser engine active (including file extensions)</li>
 * </ol>
 */
public interface InlinePreviewConstraints {

  /**
   * Returns whether or not the 'inline preview' feature is enabled.
   *
   * @return <code>true</code> if the 'inline preview' feature is enabled; <code>false</code> otherwise
   */
  boolean isInlinePreviewEnabled();

  /**
   * Enables/Disables the 'inline preview' feature.
   *
   * @param inlinePreviewEnabled to set
   */
  void setInlinePreviewEnabled(boolean inlinePreviewEnabled);

  /**
   * Returns whether or not the 'inline media preview' feature is enabled.
   *
   * @return <code>true</code> if the 'inline media preview' feature is enabled; <code>false</code> otherwise
   */
  boolean isInlineMediaPreviewEnabled();

  /**
   * Enables/Disables the 'inline media preview' feature.
   *
   * @param inlineMediaPreview to set
   */
  void setInlineMediaPreviewEnabled(boolean inlineMediaPreview);

  /**
   * Returns whether or not the 'zoom level' is adjustable.
   *
   * @return <code>true</code> if the 'zoom level' can be adjusted by the user; <code>false</code> otherwise
   */
  boolean isZoomFactorAdjustable();

  /**
   * Set the 'zoom level' to be adjustable of disabled.
   *
   * @param zoomFactorAdjustable to set
   */
  void setZoomFactorAdjustable(boolean zoomFactorAdjustable);

  /**
   * Returns the applicable zoom factor.
   *
   * @return the zoom factor as float
   */
  float getZoomFactor();

  /**
   * Set the zoom factor.
   *
   * @param zoomFactor to set
   */
  void setZoomFactor(float zoomFactor);

  /**
   * Returns whether or not the 'control selection' is adjustable.
   *
   * @return <code>true</code> if the 'control selection' can be adjusted by the user; <code>false</code> otherwise
   */
  boolean isInlinePreviewControlAdjustable();

  /**
   * Set the 'control selection' to be adjustable or disabled.
   *
   * @param previewControlAdjustable to set
   */
  void setInlinePreviewControlAdjustable(boolean previewControlAdjustable);

  /**
   * Returns the applicable 'control selection'.
   *
   * @return <code>InlinePreviewControlOption</code>
   */
  InlinePreviewControlOption getInlinePreviewControlOption();

  /**
   * Returns whether or not the 'control Browser engine' is adjustable.
   *
   * @return <code>true</code> if the 'control browser engine' can be adjusted by the user; <code>false</code>
   * otherwise
   */
  boolean isBrowserEngineControlAdjustable();

  /**
   * Set the 'control browser engine' to be adjustable or disabled.
   *
   * @param browserEngineControlAdjustable to set
   */
  void setBrowserEngineControlAdjustable(boolean browserEngineControlAdjustable);

  /**
   * Returns whether or not the 'Browser engine' is active.
   *
   * @return <code>true</code> if the 'Browser engine' is active; <code>false</code> otherwise
   */
  boolean isBrowserEngineActive();

  /**
   * Set the 'Browser engine' active true or false.
   *
   * @param browserEngineActive <code>true</code> if the 'Browser engine' is active; <code>false</code> otherwise
   */
  void setBrowserEngineActive(boolean browserEngineActive);

  /**
   * Set the 'Browser engine' type.
   *
   * @param browserEngineType to set
   */
  void setBrowserEngineType(String browserEngineType);

  /**
   * Returns the applicable 'Browser engine' type.
   *
   * @return the browser engine type as String
   */
  String getBrowserEngineType();

  /**
   * Set the 'control option'.
   *
   * @param previewControlOption to set
   */
  void setInlinePreviewControlOption(InlinePreviewControlOption previewControlOption);

  /**
   * Sets the file extensions to be used when using the Office engine.
   *
   * @param fileExtensions comma separated file extensions
   */
  void setOfficeEngineFileExtensions(String fileExtensions);

  /**
   * Returns the file extensions used when using the Office engine.
   *
   * @return the set file extensions as RAW string
   */
  String getOfficeEngineFileExtensions();

  /**
   * Sets the file extensions to be used when using the browser engine.
   *
   * @param fileExtensions comma separated file extentions
   */
  void setBrowserEngineFileExtensions(String fileExtensions);

  /**
   * Returns the file extensions used when using the Browser engine.
   *
   * @return the set file extensions as RAW string
   */
  String getBrowserEngineFileExtensions();

  /**
   * Sets the file extensions to be used when using the text editor.
   *
   * @param fileExtensions comma separated file extensions
   */
  void setTextEditorFileExtensions(String fileExtensions);

  /**
   * Returns the file extensions used when using the text editor.
   *
   * @return the set file extensions as RAW string
   */
  String getTextEditorFileExtensions();

  /**
   * Sets the file extensions to be used when using the media player.
   *
   * @param fileExtensions comma separated file extensions
   */
  void setMediaPlayerFileExtensions(String fileExtensions);

  /**
   * Returns the file extensions used when using the media player.
   *
   * @return the set file extensions as RAW string
   */
  String getMediaPlayerFileExtensions();

  /**
   * Sets the file extensions to be used when using the graphics engine.
   *
   * @param fileExtensions comma separated file extensions
   */
  void setGraphicsEngineFileExtensions(String fileExtensions);

  /**
   * Returns the file extensions used when using the graphics engine.
   *
   * @return the set file extensions as RAW string
   */
  String getGraphicsEngineFileExtensions();

  /**
   * Returns whether or not the 'Office engine' is active.
   *
   * @return <code>true</code> if the 'Office engine' is active; <code>false</code> otherwise
   * @deprecated handled differently
   */
  @Deprecated
  boolean isOfficeEngineActive();

  /**
   * Returns whether or not the 'control Office engine' is adjustable.
   *
   * @return <code>true</code> if the 'control Office engine' can be adjusted by the user; <code>false</code> otherwise
   * @deprecated handled differently
   */
  @Deprecated
  boolean isOfficeEngineControlAdjustable();

  /**
   * Returns the applicable 'Office engine' type.
   *
   * @return the Office engine type
   * @deprecated handled differently
   */
  @Deprecated
  OfficeEngineType getOfficeEngineType();

  /**
   * Set the 'Office engine' active true or false.
   *
   * @param officeEngineActive <code>true</code> if the 'Office engine' is active; <code>false</code> otherwise
   *
   * @deprecated handled differently
   */
  @Deprecated
  void setOfficeEngineActive(boolean officeEngineActive);

  /**
   * Set the 'Office engine' type.
   *
   * @param officeEngineType to set
   * @deprecated handled differently
   */
  @Deprecated
  void setOfficeEngineType(OfficeEngineType officeEngineType);

  /**
   * Set the 'Office engine' to be adjustable or disabled.
   *
   * @param officeEngineControlAdjustable to set
   *
   * @deprecated handled differently
   */
  @Deprecated
  void setOfficeEngineControlAdjustable(boolean officeEngineControlAdjustable);

  /**
   * Set the Google Docs API credentials.
   *
   * @param pairCredentials to set (Username=key, Password=value)
   *
   * @deprecated handled differently
   */
  @Deprecated
  void setGDataApiCredentials(Pair<String, String> pairCredentials);

  /**
   * Get the Google Docs API credentials.
   *
   * @return the Pair of the Google Docs API credentials (Username=key, Password=value)
   *
   * @deprecated handled differently
   */
  @Deprecated
  Pair<String, String> getGDataAPiCredentials();

  /**
   * Returns whether or not the 'Graphics engine' is active.
   *
   * @return <code>true</code> if the 'Graphics engine' is active; <code>false</code> otherwise
   */
  boolean isGraphicsEngineActive();

  /**
   * Returns whether or not the 'control Graphics engine' is adjustable.
   *
   * @return <code>true</code> if the 'control Graphics engine' can be adjusted by the user; <code>false</code>
   * otherwise
   */
  boolean isGraphicsEngineControlAdjustable();

  /**
   * Returns the applicable 'Graphics engine' type.
   *
   * @return the Graphics engine type
   */
  GraphicsEngineType getGraphicsEngineType();

  /**
   * Set the 'Graphics engine' active true or false.
   *
   * @param graphicsEngineActive <code>true</code> if the 'Graphics engine' is active; <code>false</code> otherwise
   */
  void setGraphicsEngineActive(boolean graphicsEngineActive);

  /**
   * Set the 'Graphics engine' type.
   *
   * @param graphicsEngineType to set
   */
  void setGraphicsEngineType(GraphicsEngineType graphicsEngineType);

  /**
   * Set the 'Graphics engine' to be adjustable or disabled.
   *
   * @param graphicsEngineControlAdjustable to set
   */
  void setGraphicsEngineControlAdjustable(boolean graphicsEngineControlAdjustable);

  /**
   * Possible controls for the 'inline preview' feature.
   *
   */
  public enum InlinePreviewControlOption {
    /**
     * Client follows the global setting and can be adjust by user.
     */
    BOTH,

    /**
     * Client always used the global setting.
     */
    CLIENT_FOLLOWS_BROWSER,

    /**
     * Client changes attempt to adjust are overruled by global settings.
     */
    BROWSER_FOLLOWS_CLIENT,

    /**
     * No control at all && inline preview is deactivated.
     */
    NONE
  }

  /**
   * Default file extensions used by the app.
   *
   *
   */
  public enum DefaultAppFileExtensions {

    /**
     * Default file extensions valid for the Office engine.
     *
     * @deprecated handled differently
     */
    @Deprecated OfficeEngine("odt,ott,sxw,doc,docx,odg,otg,sxd,ods,ots,sxc,cls,xls,xlsx,odf,sxm,odp,otp,sxi,ppt,pptx,odm,oth,odb"),

    /**
     * Default file extensions valid for the Browser engine.
     */
    BrowserEngine("pdf,html,htm,url,swf"),

    /**
     * Default file extensions valid for the Text editor.
     */
    TextEditor("css,js,txt,xml,csv,json,as"),

    /**
     * Default file extensions valid for the Media player.
     */
    MediaPlayer("avi,mpg,mpeg,wmv,asf,mp3,mp4"),

    /**
     * Default file extensions valid for the Graphics engine.
     *
     */
    GraphicsEngine("png,jpg,jpeg,bmp,gif,psd");

    /**
     * A comma-separated list in lowercase, with no spaces and no leading dots. This is the format
     * the set...FileExtensions setters take, so a default can be passed straight in, as in
     * setBrowserEngineFileExtensions(BrowserEngine.getDefaultExtensions()). It differs from
     * PresentationChannel.getExtension(), which includes the dot, as in ".pdf". As declared, no
     * extension occurs in two of the default lists.
     */
    private final String _extensions;

    /**
     * Enum constructors are implicitly private. Each constant passes its list exactly once, and
     * the final field keeps it fixed afterwards.
     */
    private DefaultAppFileExtensions(final String fileExtension) {
      _extensions = fileExtension;
    }

    /**
     * Returns the default file extensions.
     */
    public String getDefaultExtensions() {
      // Returns the stored string unsplit. Splitting on "," gives the entries: 5 for
      // BrowserEngine, 7 each for TextEditor and MediaPlayer, 6 for GraphicsEngine, and 24 for
      // OfficeEngine. Strings are immutable, so a caller cannot change a default through this
      // value. OfficeEngine is deprecated, but its list is still returned here.
      return _extensions;
    }

  }

}
