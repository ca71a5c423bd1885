package de.galbevo.firstspirit.client.gui.applications.gdata;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GDataContextTest {

  @Test
  public void toStringHidesAuthToken() throws Exception {
    final GDataContext context = new GDataContext("test");
    context.loginWithAuthSubToken("secret-token-123");
    // The token must not show up in toString, where it could end up in logs.
    assertFalse(context.toString().contains("secret-token-123"));
  }
}
