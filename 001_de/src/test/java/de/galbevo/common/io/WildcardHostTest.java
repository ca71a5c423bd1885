package de.galbevo.common.io;

import org.junit.Test;

public class WildcardHostTest {

  /**
   * matches throws for a wildcard top-level domain rather than returning false.
   */
  @Test(expected = IllegalArgumentException.class)
  public void wildcardAsTopLevelDomainIsRejected() {
    // "example.*" would otherwise trust example.org as well as example.evil
    WildcardHost.matches("example.*", "example.evil");
  }
}
