package de.galbevo.firstspirit.server.usermanagement;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.manager.ServerManager;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LDAPAuthenticationTest {

  /** In bind mode a ',' in the login name stays part of the RDN value of the bind DN. */
  @Test
  public void bindDnEscapesLoginName() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      final Map<String, String> conf = new HashMap<>();
      conf.put("L.HOST_URL", "ldap://127.0.0.1:" + server.getLocalPort());
      conf.put("L.AUTHENTICATION", "BIND");
      conf.put("L.BIND.DN", "cn=$USER_LOGIN$,ou=people");
      conf.put("L.TIMEOUT", "5");
      final ServerManager serverManager = (ServerManager) Proxy.newProxyInstance(ServerManager.class.getClassLoader(),
          new Class<?>[] {ServerManager.class},
          (p, method, args) -> "getProperty".equals(method.getName()) ? conf.getOrDefault(args[0], args.length > 1 ? (String) args[1] : null) : null);
      final UserDTO user = new UserDTO("Doe, John", "pw", 7);
      user.setExternal(true);
      user.setLDAPSection("L");
      final byte[] request = new byte[512];
      final int[] length = {0};
      final Thread ldap = new Thread(() -> {
        try (Socket socket = server.accept()) {
          socket.setSoTimeout(5000);
          final InputStream in = socket.getInputStream();
          length[0] = in.read(request);
        } catch (final Exception ignored) {
        }
      });
      ldap.start();

      new LDAPAuthentication(serverManager).performLdapLogin(user, "pw");
      ldap.join(10000);

      final String sent = new String(request, 0, Math.max(length[0], 0), StandardCharsets.ISO_8859_1);
      assertTrue(sent, sent.contains("cn=Doe\\, John,ou=people"));
    }
  }
}
