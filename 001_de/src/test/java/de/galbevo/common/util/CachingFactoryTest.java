package de.galbevo.common.util;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.InterruptedError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Threads waiting for a value being created all get it, even when another waiter is interrupted. */
public class CachingFactoryTest {

  @Test
  public void interruptedWaiterDoesNotStrandAnEarlierWaiter() throws Exception {
    final CountDownLatch entered = new CountDownLatch(1);
    final CountDownLatch finish = new CountDownLatch(1);
    final CachingFactory<String, String> factory = CachingFactory.create(key -> {
      entered.countDown();
      try {
        finish.await();
      } catch (InterruptedException e) {
        throw new InterruptedError();
      }
      return key + "-value";
    }, CachingFactory.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

    final Thread creator = start(() -> factory.get("key"));
    assertEquals(true, entered.await(10, TimeUnit.SECONDS));
    final AtomicReference<String> first = new AtomicReference<>();
    final Thread firstWaiter = start(() -> first.set(factory.get("key")));
    awaitParked(firstWaiter);
    final Thread secondWaiter = start(() -> {
      try {
        factory.get("key");
      } catch (InterruptedError expected) {
        // gives up waiting
      }
    });
    awaitParked(secondWaiter);
    secondWaiter.interrupt();
    secondWaiter.join(10000);

    finish.countDown();
    creator.join(10000);
    firstWaiter.join(10000);
    assertEquals("key-value", first.get());
  }

  private static Thread start(final Runnable runnable) {
    final Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static void awaitParked(final Thread thread) throws InterruptedException {
    final long end = System.currentTimeMillis() + 10000;
    while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
      Thread.sleep(1);
    }
    assertEquals(Thread.State.WAITING, thread.getState());
  }
}
