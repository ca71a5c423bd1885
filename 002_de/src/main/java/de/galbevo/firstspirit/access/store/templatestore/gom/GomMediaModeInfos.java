/*
 * Holds the MEDIAMODE settings of a form field: the name of the media editor it refers to, and
 * whether folders may be chosen in the media dialog. Checking runs in two steps. verify() only
 * requires the editor name to be present. validate(Context) resolves that name through the
 * template's editor provider and fails if no such editor exists.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * Implementation of class {@link GomMediaModeInfos}.
 */
public class GomMediaModeInfos extends AbstractGomElement implements GomCheckable
{
  /**
   * The tag identifier.
   */
  public static final String TAG = "MEDIAMODE";
  private static final long serialVersionUID = 1L;

  private String _mediaEditor;
  private YesNo _allowFolders;


  /**
   * {@inheritDoc}
   *
   * @see GomElement#getDefaultTag()
   */
  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * @return The actual media editor name.
   *
   * @since 4.1
   */
  @GomDoc(description = "The actual media editor name.", since = "4.1")
  @Mandatory
  public String getMediaEditor() {
    return _mediaEditor;
  }

  public void setMediaEditor(final String editor) {
    _mediaEditor = editor;
  }

  /**
   * @return Allows folder selection via mediadialog.
   *
   * @since 4.1
   */
  @GomDoc(
      description = "Specify, whether folders may be selected with media search dialog.",
      since = "4.1"
  )
  @Default("NO")
  public YesNo getAllowFolders() {
    return _allowFolders;
  }

  public void setAllowFolders(final YesNo allowFolders) {
    _allowFolders = allowFolders;
  }

  /**
   * {@inheritDoc}
   *
   * @see GomCheckable#verify()
   */
  @Override
  public void verify() throws IllegalStateException {
    if (getMediaEditor() == null) {
      throw new IllegalStateException("The media editor must be given.");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see GomCheckable#validate(Context)
   */
  @Override
  public void validate(Context context) throws IllegalStateException {
    // Looks the name up in the whole template through the context's provider, so a name that
    // passed verify() can still fail here if no form element carries it.
    final GomFormElement findEditor = context.getProvider().findEditor(_mediaEditor);
    if (findEditor == null) {
      throw new IllegalStateException("The referenced editor '" + _mediaEditor + "' is undefined for this template!");
    }
  }

  public boolean allowFolders() {
    // A missing value counts as NO, matching the declared default: null or NO yields false, and
    // only YES yields true.
    return YesNo.YES.equals(getAllowFolders());
  }

  @Override
  public String toString() {
    // Produces, for example, GomMediaModeInfos{_mediaEditor='pics', _allowFolders=YES}; a null
    // field prints as null.
    final StringBuilder sb = new StringBuilder();
    sb.append(GomMediaModeInfos.class.getSimpleName());
    sb.append("{_mediaEditor='").append(_mediaEditor).append('\'');
    sb.append(", _allowFolders=").append(_allowFolders);
    sb.append('}');
    return sb.toString();
  }
}
