package de.galbevo.firstspirit.nio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.firstspirit.io.IOUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DhArc4ChannelIOTest {

  private ServerSocketChannel _listener;
  private SocketChannel _channel;
  private SocketChannel _peer;

  @Before
  public void connect() throws IOException {
    _listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    _channel = SocketChannel.open(_listener.getLocalAddress());
    _peer = _listener.accept();
  }

  @After
  public void disconnect() throws IOException {
    _peer.close();
    _channel.close();
    _listener.close();
  }

  @Test
  public void clientRefusesHandshakeMessageCarryingOtherClass() throws IOException {
    final DiffieHellman dh = new DiffieHellman();
    sendToChannel(IOUtil.toByteArray(dh.getPrime(), dh.getBase(), dh.getPublicKey(), new byte[8], new Date(0)).toByteBuffer());
    final ClientDhArc4ChannelIO io = new ClientDhArc4ChannelIO(context());
    io.write(ByteBuffer.allocate(0));
    try {
      while (io.hasRemainingRead()) {
        io.read(ByteBuffer.allocate(16));
      }
      fail("handshake message with a date read");
    } catch (final InvalidClassException expected) {
      // only the numbers and the nonce of the handshake are read
    }
  }

  @Test
  public void serverRefusesHandshakeMessageCarryingOtherClass() throws IOException {
    final ServerDhArc4ChannelIO io = new ServerDhArc4ChannelIO(context());
    _peer.write(ByteBuffer.wrap(new byte[] {AbstractDhArc4ChannelIO.MAGIC_BYTE}));
    io.read(ByteBuffer.allocate(16));
    io.write(ByteBuffer.allocate(0));
    sendToChannel(IOUtil.toByteArray(BigInteger.valueOf(2), new byte[8], new Date(0)).toByteBuffer());
    try {
      while (io.hasRemainingRead()) {
        io.read(ByteBuffer.allocate(16));
      }
      fail("handshake message with a date read");
    } catch (final IllegalStateException expected) {
      assertTrue(expected.getCause() instanceof InvalidClassException);
    }
  }

  private void sendToChannel(final ByteBuffer message) throws IOException {
    final ByteBuffer out = ByteBuffer.allocate(4 + message.remaining());
    IOUtil.writeInt(message.remaining(), out);
    out.put(message);
    out.flip();
    while (out.hasRemaining()) {
      _peer.write(out);
    }
  }

  private IOContext context() {
    return (IOContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IOContext.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSocketChannel":
          return _channel;
        case "getClassLoader":
          return getClass().getClassLoader();
        case "isOpen":
          return true;
        default:
          return null;
      }
    });
  }
}
