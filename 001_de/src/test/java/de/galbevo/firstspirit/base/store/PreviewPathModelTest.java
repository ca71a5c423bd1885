package de.galbevo.firstspirit.base.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PreviewPathModelTest {

  @Test
  public void parsesPageUrlInPreviewMode() {
    // The project id follows the mode, and the node id is the last segment: 12 and 4711 here.
    final PreviewPathModel model = PreviewPathModel.from("/fs5/preview/12/page/EN/preview/5/4711");
    assertNotNull(model);
    assertEquals(12, model.getProjectId());
    assertEquals(4711, model.getNodeId());
    // A prefix before fs5 and the mode current in place of preview still give project 12.
    assertEquals(12, PreviewPathModel.from("/mysite/fs5/preview/12/page/EN/current/5/4711").getProjectId());
  }
}
