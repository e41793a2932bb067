package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.logger.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Blocks a caller's thread under a key until resume(key) or an optional timer releases it.
 */
public class SuspendManager {
	private Logger logger = Logger.getLogger(SuspendManager.class);
	private static final String DEFAULT_SUSPENDED_KEY = "DEFAULT";
	private Timer timer;
	/**
	 * Entries are never removed, so a key keeps its SuspendedInfo and its first recorded thread.
	 */
	private Map<Object, SuspendedInfo> suspendedMap = Collections.synchronizedMap(new HashMap<Object, SuspendedInfo>());
	private int suspendedCount = 0;

	public SuspendManager() {
	}

	/**
	 * 
	 * @param timer
	 */
	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * 
	 * @param key
	 */
	public long suspend(Object key) {
		return suspend(getSuspendedInfo(key));
	}

	/**
	 * @param resumable
	 * @param key
	 * @param timeout
	 *            expressed in milliseconds
	 */
	public long suspend(Resumable resumable, Object key, long timeout) {
		SuspendedInfo si = getSuspendedInfo(key);
		si.resumertimeout = timeout;
		if (si.resumertask == null) {
			si.resumertask = new ResumerTask(resumable, key);
		}

		return suspend(si);
	}

	private synchronized void incSuspendedCount() {
		suspendedCount++;
	}

	private synchronized void decSuspendedCount() {
		suspendedCount--;
	}

	/**
	 * 
	 * @param si
	 */
	private long suspend(SuspendedInfo si) {
		long elapsed = 0;
		try {
			incSuspendedCount();
			synchronized (si) {
				// A TimerTask can be scheduled only once. resume nulls it so that the next timed
				// suspend creates a fresh one. A thread already waiting under the key has scheduled
				// it, and later suspenders share that timeout.
				if (!si.suspended && si.resumertask != null && si.resumertimeout > 0) {
					timer.schedule(si.resumertask, si.resumertimeout);
				}
				si.suspended = true;

				// Looping on the flag keeps spurious wakeups and interrupts from releasing the
				// thread. An interrupt is only logged.
				while (si.suspended) {
					try {
						Date start = new Date();
						si.wait();
						Date end = new Date();
						// Find elapsed time in seconds
						elapsed = (end.getTime() - start.getTime()) / 1000;
						// Round it up to the next 10 seconds value
						elapsed = (elapsed / 10) * 10 + 10;
						// Convert back to milliseconds
						elapsed = elapsed * 1000;

						// Debug further information - only if logger.debug is
						// enabled
						if (logger.isDebugEnabled()) {
							if (elapsed >= si.resumertimeout) {
								logger.debug("Reached waiting timeout - " + (elapsed / 1000) + " [s]");
							}
							logger.debug("SuspendManager: waiting key=" + si.key + ";si.thread=" + si.thread.getName() + ";si.suspended=" + si.suspended);
						}

					} catch (InterruptedException e) {
						Logger.getLogger().error(e);
					}
				}

			}
		} finally {
			decSuspendedCount();
			logger.info("SuspendManager: suspended key=" + si.key + " #" + suspendedCount + " time");
		}
		return elapsed;
	}

	/**
	 * 
	 * @param key
	 * @return SuspendedInfo
	 */
	private synchronized SuspendedInfo getSuspendedInfo(Object key) {
		if (key == null) {
			// Null keys share one default entry.
			key = DEFAULT_SUSPENDED_KEY;
		}
		SuspendedInfo si = suspendedMap.get(key);
		if (si == null) {
			si = new SuspendedInfo();
			si.key = key;
			// Records the thread that created the entry, which may differ from later suspenders.
			si.thread = Thread.currentThread();
			suspendedMap.put(key, si);
		}
		return si;
	}

	/**
	 * 
	 * @param key
	 */
	public boolean resume(Object key) {
		boolean res = false;
		// A null key is not mapped to the default here, so resume(null) finds nothing. Resuming a
		// key that no thread waits under returns false and leaves nothing pending, so a resume
		// that comes before the suspend is retried by its caller instead of being lost.
		SuspendedInfo si = suspendedMap.get(key);
		if (si != null) {
			synchronized (si) {
				if (!si.suspended) {
					return res;
				}
				if (si.resumertask != null) {
					// Cancelling stops a pending timeout. When the timer itself calls resume, the
					// cancel is harmless.
					si.resumertask.cancel();
					si.resumertask = null;
				}
				si.suspended = false;
				logger.info("SuspendManager: resuming thread [" + si.thread.getName() + "]");
				si.notifyAll();
				res = true;
			}
		}
		return res;
	}
}
