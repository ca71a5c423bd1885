package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;

import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;

import org.junit.Test;

/** The undo manager keeps recording edits once the editor gets a new document. */
public class CompoundUndoManagerImplTest {

  @Test
  public void editsOfNewDocumentAreRecordedAfterGarbageCollection() throws Exception {
    final JTextArea editor = new JTextArea();
    final CompoundUndoManagerImpl manager = new CompoundUndoManagerImpl(editor);
    // collect all that is only weakly held
    final WeakReference<Object> probe = new WeakReference<Object>(new Object());
    // Runs collections until the probe is cleared, at most 20 rounds. Anything only weakly held is
    // gone by then.
    for (int i = 0; i < 20 && probe.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }

    // The manager must follow the switch to a new document, so edits made in it still reach the
    // manager.
    editor.setDocument(new PlainDocument());
    editor.getDocument().insertString(0, "text", null);

    assertTrue("edit of the new document can be undone", manager.canUndo());
  }
}
