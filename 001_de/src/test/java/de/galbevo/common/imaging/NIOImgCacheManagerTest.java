package de.galbevo.common.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.junit.Test;

/** A reused buffer comes back limited to the requested size, not to its larger capacity. */
public class NIOImgCacheManagerTest {

  @Test(timeout = 60000)
  public void reusedBufferIsLimitedToTheRequestedSize() throws Exception {
    // a disposal lets later requests look for reusable entries; its compaction clears the buffer
    final Object disposed = new Object();
    final ByteBuffer first = NIOImgCacheManager.requestBuffer(disposed, 13);
    first.position(5);
    NIOImgCacheManager.dispose(disposed);
    while (true) {
      synchronized (NIOImgCacheManager.INSTANCE) {
        if (first.position() == 0) {
          break;
        }
      }
      Thread.sleep(10);
    }

    // an owner that is collected leaves its entry, whose buffer is still held here, unused
    Object owner = new Object();
    final ByteBuffer large = NIOImgCacheManager.requestBuffer(owner, 1003);
    final WeakReference<Object> ownerRef = new WeakReference<>(owner);
    owner = null;
    for (int i = 0; i < 100 && ownerRef.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ownerRef.get());

    final ByteBuffer reused = NIOImgCacheManager.requestBuffer(new Object(), 777);
    assertSame(large, reused);
    assertEquals(777, reused.limit());
  }
}
