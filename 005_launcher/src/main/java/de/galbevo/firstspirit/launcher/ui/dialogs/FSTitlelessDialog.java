package de.galbevo.firstspirit.launcher.ui.dialogs;

import java.awt.Window;

import org.jetbrains.annotations.Nullable;

/**
 * This class represents a titleless dialog for displaying situations related to the launcher
 * itself.
 * <p>
 * This class is used if a dialog needs to be displayed directly after the start of the launcher to
 * present user-closeable information about the launcher operational status.
 */
public class FSTitlelessDialog extends FSDialog {
  private static final long serialVersionUID = 1L;

  /**
   * Create the dialog, without owner and without title for the taskbar ({@code null}).
   * Will create a {@link Type#UTILITY} window type.
   */
  public FSTitlelessDialog() {
    this(null, null);
  }


  /**
   * Create the dialog with given owner, without title for the taskbar ({@code null}).
   * Will create a {@link Type#UTILITY} window type.
   *
   * @param owner The parent owner or {@code null} if no parent is assigned
   */
  public FSTitlelessDialog(@Nullable Window owner) {
    this(owner, null);
  }


  /**
   * Create the dialog without owner and a taskbar title, if any.
   * Will create a {@link Type#NORMAL} window type if a title is given
   *
   * @param taskbarTitle The taskbar title or {@code null}, if no taskbar visualization is intended
   *                     ({@link Type#UTILITY} is used in this case)
   */
  public FSTitlelessDialog(@Nullable String taskbarTitle) {
    this(null, taskbarTitle);
  }


  /**
   * Create the dialog with a owner and a taskbar title, if any.
   * Will create a {@link Type#NORMAL} window type if a title is given
   *
   * @param owner        The parent owner or {@code null}, if no parent is assigned
   * @param taskbarTitle The taskbar title or {@code null}, if no taskbar visualization is intended
   *                     ({@link Type#UTILITY} is used in this case)
   */
  public FSTitlelessDialog(@Nullable Window owner, @Nullable String taskbarTitle) {
    super(owner);
    // A null taskbar title becomes an empty title rather than null.
    setTitle(taskbarTitle != null ? taskbarTitle : "");
    // Only a titled dialog gets Type.NORMAL and shows in the taskbar. An untitled one is a utility
    // window.
    setType(taskbarTitle != null ? Type.NORMAL : Type.UTILITY);
    // The native title bar is hidden in every case. The taskbar title is never drawn on the dialog
    // itself.
    setTitleBarVisible(false);
  }
}
