/*
 * Starts a thread that sleeps for the given milliseconds and then calls the listener's onTimeout,
 * if a listener was given.
 */
package ir.peltetia.task;

public class TaskTimeout {
	
	public Thread mThread = null;
	
	public TaskTimeout(final Listener listener, final long time) {
		Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(time);
					if (listener != null)
						listener.onTimeout();
				} catch (InterruptedException e) {}
			}
		};
		mThread = new Thread(timeoutRunnable);
		mThread.start();
	}
	
	public interface Listener {
		public void onTimeout();
	}
	
	/**
	 * Interrupting during the sleep ends the thread without calling onTimeout. Once onTimeout is
	 * running, the call is not stopped.
	 */
	public void cancel() {
		mThread.interrupt();
	}
}
