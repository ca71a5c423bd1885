package de.galbevo.firstspirit.client.nio;

import static org.junit.Assert.fail;

import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.firstspirit.io.IOUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class HttpDhArc4ServerChannelTest {

  @Test
  public void handshakeRefusesMessageCarryingOtherClass() throws IOException {
    final DiffieHellman dh = new DiffieHellman();
    final ByteBuffer message = IOUtil.toByteArray(dh.getPrime(), dh.getBase(), dh.getPublicKey(), new byte[8], new Date(0)).toByteBuffer();
    final ByteBuffer answer = ByteBuffer.allocate(4 + message.remaining());
    IOUtil.writeInt(message.remaining(), answer);
    answer.put(message);
    final FSHttpClient client = (FSHttpClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FSHttpClient.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "execute":
          return answer.array().clone();
        case "getClassLoader":
          return getClass().getClassLoader();
        default:
          return null;
      }
    });
    try {
      new HttpDhArc4ServerChannel(client).read(ByteBuffer.allocate(16));
      fail("handshake message with a date read");
    } catch (final InvalidClassException expected) {
      // only the numbers and the nonce of the handshake are read
    }
  }
}
