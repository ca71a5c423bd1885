package de.galbevo.firstspirit.server.reportmanagement;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.manager.ReportingManager.CompactionState;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class CompactionTest {

  /** A run that fails does not leave the compaction marked as running. */
  @Test
  public void compactionRunsAgainAfterFailedRun() {
    // without a compaction storage every run fails
    final ReportingManager reportingManager = (ReportingManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ReportingManager.class}, (proxy, method, args) -> null);
    final Compaction compaction = new Compaction(new Compaction.CompactionParam(reportingManager, null, 0L));

    // The first run fails; its result is not checked.
    compaction.invoke();
    // A second run must start again and report DONE rather than find a run still marked as
    // running.
    assertEquals(CompactionState.DONE, compaction.invoke());
  }
}
