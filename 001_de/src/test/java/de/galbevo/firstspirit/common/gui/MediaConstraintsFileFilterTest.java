package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.project.Project;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The media upload filter lets files through when the project sets no media constraint. */
public class MediaConstraintsFileFilterTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void plainFileIsAcceptedWithoutConstraints() throws Exception {
    // a project with neither extension check nor size limit
    final Project project = (Project) Proxy.newProxyInstance(Project.class.getClassLoader(),
        new Class<?>[] {Project.class}, (proxy, method, args) -> Boolean.FALSE);
    // This base filter accepts everything, so any rejection can come only from the media
    // constraints.
    final FileFilter allFiles = new FileFilter() {
      @Override
      public boolean accept(final File f) {
        return true;
      }

      @Override
      public String getDescription() {
        return "All Files";
      }
    };
    // The project proxy answers Boolean.FALSE to every call, so the filter may call only boolean
    // methods on it. Any other return type fails with ClassCastException.
    final MediaConstraintsFileFilter filter = new MediaConstraintsFileFilter(project, true, allFiles);

    // A real, empty file in a folder that is removed after the test.
    assertTrue(filter.accept(_tmp.newFile("report.pdf")));
  }
}
