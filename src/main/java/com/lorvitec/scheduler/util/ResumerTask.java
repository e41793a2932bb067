/*
 * A timer task that ends a timed suspension: when the timer fires, it calls resume on its
 * Resumable with the stored key and ignores the result.
 */
package com.lorvitec.scheduler.util;

import java.util.TimerTask;

public class ResumerTask extends TimerTask {
	private Object key;
	private Resumable resumable;

	public ResumerTask(Resumable resumable, Object key) {
		this.resumable = resumable;
		this.key = key;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A null resumable makes the run a no-op.
		if (resumable != null) {
			resumable.resume(key);
		}
	}
}
