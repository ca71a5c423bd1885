package de.galbevo.firstspirit.workflow.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TransitionImplTest {

  @Test
  public void unnamedTransitionCanBeCopied() {
    // clone must not fail on a missing uid and must keep it null.
    assertNull(new TransitionImpl().clone().getUid());
  }
}
