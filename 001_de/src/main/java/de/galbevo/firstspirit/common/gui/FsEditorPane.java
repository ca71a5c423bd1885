/*
 * Extends the Swing editor pane with shared text-editing features and thread-aware access. The
 * no-argument, URL and type/text constructors register a GUI test name and ask the
 * TextComponentFeatures service for undo, find/replace, font adjustment and drag support; the
 * boolean constructor can skip this. Reads of the document and editor kit off the event dispatch
 * thread take the pane's monitor, and painting applies the desktop's font hints first.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.GuiUtil;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

/**
 * Specialised JEditorPane with optional customizations.
 */
public class FsEditorPane extends JEditorPane {
  public FsEditorPane() {
    this(true);
  }

  public FsEditorPane(final boolean installFeatures) {
    setRequestFocusEnabled(true);
    if (installFeatures) {
      installFeatures();
    }
  }

  public FsEditorPane(final URL initialPage) throws IOException {
    super(initialPage);
    setRequestFocusEnabled(true);
    installFeatures();
  }

  public FsEditorPane(final String type, final String text) {
    super(type, text);
    setRequestFocusEnabled(true);
    installFeatures();
  }

  @Override
  public Document getDocument() {
    // On the event dispatch thread the document is read directly; any other thread first locks
    // this pane, so such reads wait for other code holding that same monitor.
    if (EventQueue.isDispatchThread()) {
      return super.getDocument();
    } else {
      synchronized (this) {
        return super.getDocument();
      }
    }
  }

  @Override
  public EditorKit getEditorKit() {
    if (EventQueue.isDispatchThread()) {
      return super.getEditorKit();
    } else {
      synchronized (this) {
        return super.getEditorKit();
      }
    }
  }

  @Override
  public void setText(final String t) {
    super.setText(t);
  }

  @Override
  protected void paintComponent(final Graphics g) {
    // use the desktop's font rendering hints (e.g. antialiasing)

    final Toolkit tk = Toolkit.getDefaultToolkit();
    // The desktop property is null when the toolkit reports no font hints, and then the graphics
    // keeps its own defaults.
    @SuppressWarnings({"unchecked"}) final Map<RenderingHints.Key, ?> map = (Map<RenderingHints.Key, ?>) tk.getDesktopProperty("awt.font.desktophints");

    if (map != null) {
      ((Graphics2D) g).addRenderingHints(map);
    }

    super.paintComponent(g);
  }

  private void installFeatures() {
    GuiUtil.setGuiTestName(this, getClass().getName());

    // When the lookup yields null, none of the four features is installed, but the test name above
    // is still set.
    final TextComponentFeatures textComponentFeatures = LookUp.get(TextComponentFeatures.class);
    if (textComponentFeatures != null) {
      textComponentFeatures.installUndoSupport(this);
      textComponentFeatures.installFindReplaceSupport(this);
      textComponentFeatures.installFontAdjustment(this);
      textComponentFeatures.installDragSupport(this);
    }
  }

  /**
   * Appends a string to the editorpane.
   *
   * @param str The string to append to the editorpane.
   */
  public void append(String str) {
    final Document doc = getDocument();

    if (doc != null) {
      try {
        // Inserting at the current length appends at the end with no attributes; a
        // BadLocationException is swallowed, so the text is then simply not added.
        doc.insertString(doc.getLength(), str, null);
      } catch (BadLocationException exc) {
        // ignored
      }
    }
  }

  /**
   * Replaces the class-name test identifier that installFeatures set.
   */
  public void setGuiTestName(String identifier) {
    GuiUtil.setGuiTestName(this, identifier);
  }
}
