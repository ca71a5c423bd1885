/*
 * Serializes view updates and painting through an in-update flag and a lock counter, both guarded
 * by m_lock. update runs a client's doUpdate at once when nothing is running, and queues the
 * client otherwise; paint does nothing and returns false when busy. lockUpdates holds off updates
 * and waits out any running one. The last unlockUpdates drains the queue while marked in-update,
 * and each client receives the event chain built so far. The resulting ClientEvent chain is
 * processed only after the flag is released.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Graphics;
import java.awt.Shape;
import java.util.LinkedList;

public class UpdateManager {
  //
  // Update Queue
  //
  public static interface Client {

    /**
     * Events form a singly linked list through m_next; process() runs after the manager has
     * released its lock, so it may itself trigger new updates.
     */
    public abstract class ClientEvent {
      ClientEvent m_next;

      public ClientEvent(ClientEvent next) {
        m_next = next;
      }

      protected abstract void process();
    }

    /**
     * Receives the chain built by earlier clients, or null, and returns the new head, typically
     * its own event prepended to ev.
     */
    public ClientEvent doUpdate(ClientEvent ev);
  }

  private boolean m_inUpdate;
  private Thread m_updateThread;
  private int m_lockCount;
  private final int UNLOCKED = 0;
  private final Object m_lock = new Object();
  /**
   * Pending clients, guarded by its own monitor rather than m_lock; each client appears at most
   * once.
   */
  private final LinkedList m_queue;

  public boolean isLocked() {
    synchronized (m_lock) {
      // True for the thread running an update or paint, or for anyone while a lockUpdates count is
      // held.
      return ((m_inUpdate && m_updateThread == Thread.currentThread()) || m_lockCount > 0);
    }
  }

  public UpdateManager() {
    m_queue = new LinkedList();
  }

  public void lockUpdates() {
    synchronized (m_lock) {
      // The count is raised before waiting so that trylock refuses new updates meanwhile.
      m_lockCount++;
      while (m_inUpdate) {
        try {
          m_lock.wait();
        } catch (InterruptedException e) {
          // An interrupt is only logged and the loop keeps waiting until the running update ends.
          Log.warning("UpdateManager: interrupted");
        }
      }
    }
  }

  public void unlockUpdates() {
    Client.ClientEvent e;
    synchronized (m_lock) {
      // Only the outermost unlock proceeds; a count below zero means more unlocks than locks, so
      // it is reset and nothing is drained.
      if (--m_lockCount > 0) return;
      else if (m_lockCount < 0) {
        m_lockCount = 0;
        Log.error("unbalanced unlock", new Exception("Stack Trace"));
        return;
      }
      m_inUpdate = true;
      m_updateThread = Thread.currentThread();
    }
    try {
      // The queue is drained while marked in-update, so concurrent update calls keep queueing;
      // events are run after unlock so they execute unlocked.
      e = process();
    } finally {
      unlock();
    }
    while (e != null) {
      e.process();
      e = e.m_next;
    }
  }

  public boolean paint(ViewKit vk, Graphics g, Shape shape) {
    if (trylock()) {
      try {
        // Runs under the same flag as updates, so painting and updating never overlap.
        vk.doPaint(g, shape);
      } finally {
        unlock();
      }
      return true;
    }
    return false;
  }

  private boolean trylock() {
    synchronized (m_lock) {
      // Fails while another update or paint runs or while any lockUpdates count is held.
      if (m_inUpdate || m_lockCount != UNLOCKED) return false;
      m_inUpdate = true;
      m_updateThread = Thread.currentThread();
      return true;
    }
  }

  private void unlock() {
    synchronized (m_lock) {
      m_inUpdate = false;
      m_updateThread = null;
      // Waiters exist only in lockUpdates, so notification is needed only when the count is
      // positive.
      if (m_lockCount > UNLOCKED) {
        m_lock.notifyAll();
      }
    }
  }

  public void update(Client c) {
    if (!trylock()) {
      // Busy: the client is deferred and runs when the last unlockUpdates drains the queue.
      queue(c);
    } else {
      Client.ClientEvent e;
      try {
        e = c.doUpdate(null);
      } finally {
        unlock();
      }
      while (e != null) {
        e.process();
        e = e.m_next;
      }
    }
  }

  private Client poll() {
    synchronized (m_queue) {
      return (Client) m_queue.poll();
    }
  }

  private void queue(Client c) {
    synchronized (m_queue) {
      // A client already queued is moved to the end instead of being added twice.
      if (m_queue.contains(c)) {
        m_queue.remove(c);
      }
      m_queue.add(c);
    }
  }

  private Client.ClientEvent process() {
    Client c;
    Client.ClientEvent e = null;
    while ((c = poll()) != null) {
      // Each client gets the chain returned by the previous one, so the final value holds all
      // their events.
      e = c.doUpdate(e);
    }
    return e;
  }
}
