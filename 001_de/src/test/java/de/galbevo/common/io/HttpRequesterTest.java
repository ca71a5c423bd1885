package de.galbevo.common.io;

import static org.junit.Assert.assertFalse;

import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class HttpRequesterTest {

  @Test
  public void easyCookieIsNotSentToAnotherHost() {
    final BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", "1");
    cookie.setDomain("cms.example.org");
    cookie.setPath("/");
    // Even the relaxed cookie spec must not send a cookie to a host outside its domain.
    assertFalse(new HttpRequester.EasyCookieSpec().match(cookie, new CookieOrigin("other.example.com", 80, "/", false)));
  }
}
