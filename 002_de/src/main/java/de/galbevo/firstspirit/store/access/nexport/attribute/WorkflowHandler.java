/*
 * Handles workflow elements. Export adds no info entries, while import still hands the id map,
 * info map and parent element to the workflow's own adjustAttributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowImpl;

import java.io.IOException;
import java.util.Map;

public class WorkflowHandler implements ElementAttributeHandler<WorkflowImpl> {
  @Override
  public Class<WorkflowImpl> getTargetClass() {
    return WorkflowImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, WorkflowImpl wf) {
    // Nothing to do
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, WorkflowImpl wf, StoreElement parent) throws IOException {
    // Runs on every import even though export contributes no workflow entries.
    wf.adjustAttributes(idMap, info, parent);
  }
}
