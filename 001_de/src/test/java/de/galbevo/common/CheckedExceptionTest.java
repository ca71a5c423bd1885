package de.galbevo.common;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.junit.Test;

public class CheckedExceptionTest {

  @Test
  public void messageWithoutBundleTextFallsBackToThePlainMessage() {
    // like the client's localization view: no text for the code, and keys cannot be listed
    final ResourceBundle bundle = new ResourceBundle() {
      @Override
      protected Object handleGetObject(final String key) {
        return null;
      }

      @Override
      public Enumeration<String> getKeys() {
        // Any lookup that lists keys fails here, so the message must be found without keySet or
        // containsKey.
        throw new UnsupportedOperationException();
      }
    };
    final CheckedException exception = new CheckedException("failed");
    exception.setErrorCode("unknown.code");
    // With no bundle text for the error code, the plain message is returned and not the code
    // itself.
    assertEquals("failed", exception.getLocalizedMessage(bundle));
  }
}
