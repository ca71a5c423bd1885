/*
 * Writes a text thread dump of the running JVM using ThreadMXBean. The dump has a header with the
 * time, the VM and thread counts, then every thread sorted by name with its state, counters, stack
 * and locked monitors, then any deadlocked threads with their lock. All output goes through
 * append, which adds a newline after each piece only when asked. The StringBuilder overload
 * delegates to the Appendable one.
 */
package de.galbevo.common.util;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Thread dump utility implementation.
 *
 *
 */
public class ThreadDumperImpl implements ThreadDumper {

  public ThreadDumperImpl() {
  }

  /**
   * Sorting by name keeps dumps comparable between calls; Arrays.sort is stable, so equal names
   * keep the order dumpAllThreads returned.
   */
  private static final Comparator<ThreadInfo> ThreadInfoComparator = new Comparator<ThreadInfo>() {
    @Override
    public int compare(final ThreadInfo a, final ThreadInfo b) {
      return a.getThreadName().compareTo(b.getThreadName());
    }
  };

  public void dumpStackTraces(final StringBuilder stringBuilder, final boolean addNewLines) {
    try {
      // The cast selects the Appendable overload; without it the call would resolve to this method
      // again.
      dumpStackTraces((Appendable) stringBuilder, addNewLines);
    } catch (IOException e) {
      // cannot happen, since StringBuilder does not throw IOExceptions.
      throw new IllegalStateException(e);
    }
  }

  public void dumpStackTraces(final Appendable appendable, final boolean addNewLines) throws IOException {
    append(appendable, new Date().toString(), addNewLines);
    append(appendable, "Full thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ' ' + System.getProperty("java.vm.info") + ')', addNewLines);

    // get all application threads
    final ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
    // The contention monitoring flag is only reported; it does not change what is dumped.
    boolean monitoring; { monitoring = tmxb.isThreadContentionMonitoringEnabled(); }
    append(appendable, "    thread contention monitoring supported = " + tmxb.isThreadContentionMonitoringSupported(), addNewLines);
    append(appendable, "    thread contention monitoring enabled = " + monitoring, addNewLines);

    {
      final int threadCount = tmxb.getThreadCount();
      final int daemonThreadCount = tmxb.getDaemonThreadCount();
      append(appendable, "    thread count = " + threadCount + ", daemon = " + daemonThreadCount + ", non daemon = " + (threadCount - daemonThreadCount), addNewLines);
    }

    // Locked monitors are requested when contention monitoring is supported, and ownable
    // synchronizers when synchronizer usage is supported.
    final ThreadInfo[] threadInfos = tmxb.dumpAllThreads(tmxb.isThreadContentionMonitoringSupported(), tmxb.isSynchronizerUsageSupported());
    Arrays.sort(threadInfos, ThreadInfoComparator);
    // This count comes from a later snapshot than the thread count above, so the two can differ as
    // threads start and end.
    append(appendable, "    " + threadInfos.length + " running threads", addNewLines);
    for (ThreadInfo entry : threadInfos) {
      printThread(appendable, tmxb, entry, addNewLines);
      append(appendable, "", addNewLines);
    }

    // Null when no threads are deadlocked.
    final long[] tids = tmxb.findDeadlockedThreads();
    if (tids != null) {
      append(appendable, "     found deadlocks with " + tids.length + " threads", addNewLines);
      for (long tid : tids) {
        // A single-id getThreadInfo captures no stack trace, so only the lock details are printed
        // here.
        final ThreadInfo tinfo = tmxb.getThreadInfo(tid);
        append(appendable, "        thread " + tinfo.getThreadName() + ", waiting on", addNewLines);

        final LockInfo lockInfo = tinfo.getLockInfo();
        if (lockInfo != null) {
          // A lock owner id equal to the thread's own id is reported as holding; otherwise the
          // thread is reported as waiting, with the owner's name and id.
          if (tinfo.getLockOwnerId() == tinfo.getThreadId()) {
            append(appendable, "    thread '" + tinfo.getThreadName() + "' (id=" + tinfo.getThreadId() + ") holding " + getLockInfo(lockInfo), addNewLines);
          } else {
            append(appendable, "    thread '" + tinfo.getThreadName() + "' (id=" + tinfo.getThreadId() + ") waiting on " + getLockInfo(lockInfo) + " hold by '" + tinfo.getLockOwnerName() + "' (id = " + tinfo.getLockOwnerId() + ')', addNewLines);
          }
        }

      }
    }

  }

  private void printThread(final Appendable appendable, final ThreadMXBean tmxb, final ThreadInfo ti, final boolean addNewLines) throws IOException {
    final StringBuilder sb = new StringBuilder("\t\"" + ti.getThreadName() + '"' + " id=" + ti.getThreadId() + " in " + ti.getThreadState());
    if (ti.isSuspended()) {
      sb.append(" (suspended)");
    }
    if (ti.isInNative()) {
      sb.append(" (running in native)");
    }
    // getThreadCpuTime returns -1 when CPU time measurement is unsupported or disabled, so
    // non-positive values are left out.
    long time = tmxb.getThreadCpuTime(ti.getThreadId());
    if (time > 0) {
      sb.append(" cpu time = ");
      sb.append(time);
    }
    sb.append(" block count = ");
    sb.append(ti.getBlockedCount());
    sb.append(" block time = ");
    // The blocked time is -1 when contention monitoring is disabled.
    sb.append(ti.getBlockedTime());

    append(appendable, sb, addNewLines);

    if (ti.getLockOwnerName() != null) {
      append(appendable, "\t owned by " + ti.getLockOwnerName() + " Id=" + ti.getLockOwnerId(), addNewLines);
    }

    final StackTraceElement[] stacktrace = ti.getStackTrace();
    final MonitorInfo[] monitors = ti.getLockedMonitors();

    for (int i = 0; i < stacktrace.length; i++) {
      final StackTraceElement ste = stacktrace[i];
      append(appendable, "\t\tat " + ste, addNewLines);

      for (MonitorInfo mi : monitors) {
        // Each monitor is printed under the frame at its locked depth, so depth 0 appears under
        // the top frame.
        if (mi.getLockedStackDepth() == i) {
          append(appendable, "\t\t  - locked " + getLockInfo(mi), addNewLines);
        }
      }
    }
  }

  private static String getLockInfo(final LockInfo lockInfo) {
    // For example, identity hash 255 on a java.lang.Object prints "<0xff> (a java.lang.Object)".
    return "<0x" + Long.toHexString(lockInfo.getIdentityHashCode()) + "> (a " + lockInfo.getClassName() + ')';
  }

  private static void append(final Appendable out, final CharSequence s, final boolean addNewLine) throws IOException {
    out.append(s);
    if (addNewLine) {
      out.append('\n');
    }
  }
}
