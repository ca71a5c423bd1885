package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TaskInfoTreeCellRendererTest {

  /** A workflow whose display name cannot be looked up shows the task's verify errors. */
  @Test
  public void invalidWorkflowShowsVerifyErrors() throws Exception {
    final UIAgent uiAgent = (UIAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UIAgent.class},
        (proxy, method, args) -> {
          throw new IllegalStateException("invalid workflow");
        });
    final SpecialistsBroker broker = (SpecialistsBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{SpecialistsBroker.class}, (proxy, method, args) -> uiAgent);
    final Task.VerifyError error = new Task.VerifyError(Task.ErrorCode.WORKFLOW_NOT_FOUND, "7");
    final Task task = (Task) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Task.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getMode":
              return Task.Mode.STORE_ELEMENT;
            case "verify":
              return Collections.singletonList(error);
            default:
              return null;
          }
        });
    final String[] text = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      final JPanel panel = (JPanel) new TaskInfoTreeCellRenderer(broker, null)
          .getTreeCellRendererComponent(new JTree(), new TaskTreeNode(task), false, false, true, 0, false);
      text[0] = ((JLabel) panel.getComponent(0)).getText();
    });
    assertEquals(error.getLocalizedMessage(), text[0]);
  }
}
