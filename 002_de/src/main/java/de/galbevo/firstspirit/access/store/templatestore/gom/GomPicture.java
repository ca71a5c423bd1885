package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;

/**
 * Editor for selecting a picture.
 */
@GomDoc(description = "Editor for selecting a picture.", since = "2.0")
@Deprecated
public class GomPicture extends GomFile {
  private static final long serialVersionUID = 1L;
  public static final String TAG = "CMS_INPUT_PICTURE";

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  private FormDisplayMode _lean;
  private YesNo _imagePreview;

  @GomDoc(description = "Allow uploading media.", since = "3.0")
  @Default(value = "NO")
  @Override
  public YesNo getUpload() {
    return super.getUpload();
  }

  @GomDoc(description = "Set store folder for uploads, if upload is allowed.", since = "3.0")
  @Deprecated
  @Override
  public String getUploadFolder() {
    return super.getUploadFolder();
  }

  @GomDoc(description = "Show a thumbnail.", since = "3.0")
  @Default(value = "NO")
  public YesNo getImagePreview() {
    return _imagePreview;
  }

  public void setImagePreview(final YesNo imagePreview) {
    _imagePreview = imagePreview;
  }

  @GomDoc(description = "Define the form fields to be shown.", since = "3.0")
  @Default(value = "ALL")
  public FormDisplayMode getLean() {
    return _lean;
  }

  public void setLean(FormDisplayMode lean) {
    _lean = lean;
  }

  /**
   * Always returns NO.
   *
   * @return NO
   */
  @Override
  public YesNo getAllowFolder() {
    return YesNo.NO;
  }

  /**
   * Returns whether thumbnails are shown or not.
   * <p/>
   * Named {@code showsThumbnail()}, not {@code isImagePreview()} or {@code getImagePreview()},
   * to prevent confusion with the {@link YesNo} property.
   *
   * @return Returns {@code true} if thumbnails are shown, {@code false} otherwise.
   * @see #getImagePreview()
   */
  public boolean showsThumbnail() {
    // Only an explicit YES enables thumbnails; null counts as off.
    return getImagePreview() == YesNo.YES;
  }

  /**
   * Returns the preconfigured display mode of this editor.
   *
   * @return Returns the preconfigured display mode of this editor.
   * @see FormDisplayMode
   * @see #getLean()
   */
  public FormDisplayMode displayMode() {
    // An unset mode falls back to ALL, matching the declared default of getLean().
    if (getLean() == null) {
      return FormDisplayMode.ALL;
    }
    return getLean();
  }
}
