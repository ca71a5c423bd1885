package de.galbevo.firstspirit.client.gui.applications.gdata;

import static org.junit.Assert.assertTrue;

import com.google.gdata.data.DateTime;
import org.junit.Test;

public class DocsModificationContextTest {

  @Test
  public void failedSaveKeepsModifiedFlag() {
    final DocsModificationContext context = new DocsModificationContext(new GDataContext("test"), null);
    try {
      // Marks the context as modified before the save.
      context.getModified().set(DateTime.now());
      context.addContextListener(new DocsModificationContext.ContextListener() {
        @Override
        public void onSave() {
          throw new IllegalStateException("Remote DocumentListEntry not found.");
        }

        @Override
        public void onChange() {
        }
      });
      // save must not pass the listener's exception on, since the test catches nothing.
      context.save();
      assertTrue("a failed save must leave the change marked as unsaved", context.isModified());
    } finally {
      // Runs even when an assertion fails, so the context is always torn down.
      context.tearDown();
    }
  }
}
