/*
 * Shows a scrollable preview of one picture from a media item, for a given resolution and
 * language. The constructors only store the references, build the window title and set a border
 * layout. The caller must then call load(), which reads the image stream behind a progress frame
 * and either sizes, centers and shows the dialog or shows an error dialog. The parent component is
 * used in both steps: it picks the kind of progress frame and caps the dialog size.
 */
package de.galbevo.firstspirit.client.gui.picture;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Dialog, um eine Vorschau eines Bildes anzuzeigen.
 *
 */
public class PicturePreviewDialog
    extends SelfDisposingDialog
    implements ActionListener
{
  // ------------------------------------------------------------------------------------------------------------
  // --- Konstruktor ----------------------------------------------------------------------------------------
  // ------------------------------------------------------------------------------------------------------------

  /**
   * Konstruktor.
   *
   * @param gui        Guihost
   * @param media      Referenz us Medienliste
   * @param resolution Auflösung
   * @param language   Sprache
   */
  public PicturePreviewDialog(final GuiHost      gui,
                              final Media        media,
                              final Resolution   resolution,
                              final Language     language)
  {
    // The host's master frame becomes the parent, so the preview and its progress frame attach to
    // the main window.
    this(gui, gui.getMasterFrame(), media, resolution, language);
  }

  public PicturePreviewDialog(final GuiHost      gui,
                              final Frame        parent,
                              final Media        media,
                              final Resolution   resolution,
                              final Language     language)
  {
    super(parent);
    // init runs after super(parent), so the dialog already has its owner when the title is set.
    init(gui, parent, media, resolution, language);
  }

  public PicturePreviewDialog(final GuiHost      gui,
                              final Dialog       parent,
                              final Media        media,
                              final Resolution   resolution,
                              final Language     language)
  {
    super(parent);
    init(gui, parent, media, resolution, language);
  }

  /**
   * These fields are set only by init and read later by load(), which depends on all of them.
   */
  private GuiHost    _gui        = null;
  private Media      _reference  = null;
  private Resolution _resolution = null;
  private Language   _language   = null;
  private Component  _parent     = null;

  private void init(final GuiHost      gui,
                    final Component    parent,
                    final Media        media,
                    final Resolution   resolution,
                    final Language     language)
  {
    _gui         = gui;
    _parent      = parent;
    _reference   = media;
    _resolution  = resolution;
    _language    = language;

    toFront();

    // The title has the form "<Preview text>: <display name> (<resolution name>)". The display
    // name uses the GUI language, not the preview language.
    final StringBuilder titel = new StringBuilder();
    titel.append(_gui.getResourceBundle().getString("global_Preview"));

    titel.append(": ");
    titel.append(media.getDisplayName(_gui.getGuiLanguage()));

    titel.append(" (");
    titel.append(AccessImplUtil.getResulutionName(_gui, resolution));
    titel.append(")");

    setTitle(titel.toString());
    setLayout(new BorderLayout());
  }

  /**
   * Returns without showing anything when the picture has no stream for the resolution. Read
   * errors from the image loader propagate to the caller.
   */
  public void load() throws IOException {
    final Picture picture = _reference.getPicture(_language);
    InputStream is = picture.getInputStream(_resolution);

    if (is == null) {
      return;
    }

    // Load the image and resize it.
    final MediaMetaData meta = picture.getPictureMetaData(_resolution);
    ProgressBarFrame progress = null;
    // The progress frame's type follows the parent's type. For a parent that is neither a Frame
    // nor a Dialog, progress stays null, and the assert checks this only when assertions are
    // enabled.
    if (_parent instanceof Frame) {
      progress = new ProgressBarFrame((Frame)_parent, getTitle(), false, false);
    } else if (_parent instanceof Dialog) {
      progress = new ProgressBarFrame((JDialog)_parent, getTitle(), false, false);
    }
    assert progress != null;

    progress.toFront();
    // Without metadata or with a size of -1, the bar cannot show a fraction, so it runs
    // indeterminate. Otherwise the stream is wrapped together with the byte count and the progress
    // frame.
    if (meta == null || meta.getSize() == (-1)) {
      progress.setIndeterminate(true);
    } else {
      is = new ProgressStream(is, meta.getSize(), progress);
    }


    final BufferedImage dn;
    // The finally block hides and disposes the progress frame and closes the stream even when
    // loading throws.
    try {
      dn = ImageUtil.loadImageFromStream(is);
    } finally {
      progress.setVisible(false);
      progress.dispose();
      is.close();
    }

    // If the loader returns null, an error dialog is shown instead of the preview.
    if (dn != null) {

      final JLabel     image  = new JLabel(new ImageIcon(dn));
      final JScrollPane scroll = new JScrollPane(image);
      // Each scroll step moves 15 pixels.
      scroll.getHorizontalScrollBar().setUnitIncrement(15);
      scroll.getVerticalScrollBar().setUnitIncrement(15);

      add(scroll, BorderLayout.CENTER);
      // The size adds a margin around the image but never exceeds the parent. For example, an
      // 800x600 image in a 1024x768 parent gives 850x680, while a 1200x900 image gives 1024x768
      // with scrollbars.
      final int width  = Math.min(dn.getWidth() + 50, _parent.getWidth());
      final int height = Math.min(dn.getHeight() + 80, _parent.getHeight());

      scroll.setSize(new Dimension(width, height));
      setSize(new Dimension(width, height));

      GuiUtil.centerWindowOnScreen(this);

      setVisible(true);
      toFront();
    }else{
      CMSDialog.showErrorDialog(
          _gui.getResourceBundle().getString("de.galbevo.firstspirit.client_PicturePreviewError")
      );
    }
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(final ActionEvent aeEvent)
  {
  }

}
