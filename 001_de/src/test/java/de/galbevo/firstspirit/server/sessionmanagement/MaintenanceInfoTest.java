package de.galbevo.firstspirit.server.sessionmanagement;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.server.event.MaintenanceEvent;

import java.util.Collections;

import org.junit.Test;

public class MaintenanceInfoTest {

  @Test
  public void startEventFiresAfterWarningWhenLaterStagesAreOff() {
    final MaintenanceInfo info = new MaintenanceInfo(1L, 1L);
    info.setWarningTime(100L);
    // Both middle stages are 0, which the test name calls switched off. The events must still go
    // from warning straight to start.
    info.setSessionWarningTime(0L);
    info.setRefuseSessionTime(0L);
    info.setStartTime(200L);
    info.setEstimatedEndTime(300L);

    assertEquals(Collections.singletonList(MaintenanceEvent.Operation.MAINTENANCE_WARNING), info.getEvents(150L));
    // At 250 the time is past the start (200) and before the end (300). Only the start event is
    // expected, and the warning is not given again.
    assertEquals(Collections.singletonList(MaintenanceEvent.Operation.MAINTENANCE_STARTED), info.getEvents(250L));
  }
}
