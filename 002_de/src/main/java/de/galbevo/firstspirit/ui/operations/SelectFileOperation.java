package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.Default;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.io.EnhancedFile;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;

/**
 * The {@code SelectFileOperation} enables the environment to open a file selection dialog.
 */
public interface SelectFileOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<SelectFileOperation> TYPE = new OperationType<SelectFileOperation>() {};

  /**
   * Allows choosing the selection kind of the modal dialog
   *
   * @param kind either of load or save
   */
  void setKind(Kind kind);

  /**
   * Enables/Disables the ui option for adding more than one file per selection.
   */
  void setMultiSelectionEnabled(boolean multiSelectionEnabled);

  /**
   * Sets the type of files which a user will be able to choose
   *
   * @param mediaConstraint the media constraint to apply
   */
  @Default("MediaConstraint.PROJECT")
  void setMediaConstraint(MediaConstraint mediaConstraint);

  /**
   * Adds a filter for valid filename extensions for the selection ui
   * The 'extensions' are the suffixes of the selectable files like ".txt", ...
   *
   * @param extensions the file extensions to be allowed
   */
  void addSelectableExtensions(String... extensions);

  /**
   * Sets a default name of the selected file-name
   *
   * @param filename the default name of the selected file. May be 'null'
   */
  void setFilename(String filename);

  /**
   * Sets the (client-specific) current directory
   *
   * @param directory the directory which shall be pre-selected
   */
  void setCurrentDirectory(Path directory);

  /**
   * Sets the context for the starting directory to be shown.
   *
   * @param pathContext context specification to be applied to the returned paths
   */
  void setPathContext(PathContext pathContext);

  /**
   * Sets the an (optional) title for this dialog. If NULL, a client-specific default title will be used
   *
   * @param title the title to show in the dialog or 'null'
   */
  void setTitle(String title);

  /**
   * Execute the operation with the previously set configuration
   *
   * @return the selected files
   */
  List<EnhancedFile> perform();

  /**
   * The supported media types.
   */
  enum MediaConstraint {
    /**
     * show all media types
     */
    ALL,
    /**
     * user-defined file types
     */
    USER_DEFINED,
    /**
     * pictures
     */
    PICTURE,
    /**
     * files
     */
    FILE,
    /**
     * limit the choosing to project media
     */
    PROJECT,
    /**
     * limit the choosing to project user-defined files
     */
    PROJECT_USER_DEFINED,
    /**
     * limit the choosing to project pictures
     */
    PROJECT_PICTURE,
    /**
     * limit the choosing to project files
     */
    PROJECT_FILE
  }

  /**
   * Specifies the ability to be able to provide some context for the 'current directory'
   */
  enum PathContext {
    /**
     * The last used directory, regardless of context
     */
    LAST_USED,
    /**
     * Context for common file selections
     */
    COMMON,
    /**
     * This context is used to indicate, that the last selected files will be used to reference project files
     */
    FILE,
    /**
     * This context is used to indicate, that the last selected files will be used to pick project pictures
     */
    PICTURE,
    /**
     * This context is used to indicate, that the last selected files will be used to pick project pictures or files
     */
    PICTURE_OR_FILE,
    /**
     * This context is used to indicate, that the last selected files will be used for transport purposes
     */
    TRANSPORT;
    /**
     * One remembered directory per context, held statically, so every dialog in this JVM shares
     * it. An EnumMap keeps at most one entry per constant and is not synchronized, so concurrent
     * updates from several threads are not guarded here.
     */
    private final static EnumMap<PathContext, Path> DIRS = new EnumMap<>(PathContext.class);

    /**
     * Updates the directory remembered for this context to the parent directory of the given file
     *
     * @param dir the selected file. May be NULL to reset the directory
     */
    public void updateDirectory(final File dir) {
      // Only this constant's entry changes; LAST_USED is not updated as a side effect, so callers
      // wanting it refreshed must call updateDirectory on LAST_USED too.
      setDirectory(this, dir);
    }

    private static void setDirectory(final PathContext pathContext, final File selection) {
      if (selection != null) {
        DIRS.put(pathContext, selection.toPath().getParent());
      } else {
        // A null selection forgets this context, so later lookups fall back to LAST_USED.
        DIRS.remove(pathContext);
      }
    }

    /**
     * Returns the directory remembered for the given context
     *
     * @param context the context to be inspected
     * @return the directory of this context, or the one of {@link #LAST_USED} if none is known.
     */
    public static Path getDirectory(final PathContext context) {
      // A null context, a context never set, or one mapped to a null parent all fall back to
      // LAST_USED, which itself may return null when nothing was ever recorded.
      if (context == null || DIRS.get(context) == null) {
        return DIRS.get(LAST_USED);
      }
      // Looked up a second time rather than cached; a concurrent change between the check and this
      // read could still yield null.
      return DIRS.get(context);
    }
  }

  /**
   * The {@code Kind} defines the kind of file dialog
   */
  enum Kind {
    /**
     * The dialog will be of type load file
     */
    LOAD,
    /**
     * The dialog will be of type save file
     */
    SAVE
  }
}
