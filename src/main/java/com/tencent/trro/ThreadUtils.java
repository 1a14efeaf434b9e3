/*
 * Waits up to a time budget for another thread to finish, resuming the join after interrupts and
 * reporting whether the thread has ended.
 */
package com.tencent.trro;

import android.os.SystemClock;

public class ThreadUtils {

  public static boolean joinWithTimeout(Thread thread, long timeoutMs) {
    long starttime = SystemClock.elapsedRealtime();
    long timeRemaining = timeoutMs;
    boolean interrupted = false;

    while (timeRemaining > 0) {
      try {
        thread.join(timeRemaining);
        break;
      } catch (InterruptedException e) {
        // The interrupt is remembered rather than rethrown, and the remaining time is recomputed
        // from the start, so interrupts cannot stretch the total wait.
        interrupted = true;
        long elapsedTime = SystemClock.elapsedRealtime() - starttime;
        timeRemaining = timeoutMs - elapsedTime;
      }
    }
    // Restore the interrupt status of the current thread.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    return !thread.isAlive();
  }

}
