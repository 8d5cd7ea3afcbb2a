/*
 * Starts a thread that sleeps for the given milliseconds and then ends the whole process with
 * System.exit(0). An interrupt during the sleep skips the exit.
 */
package ir.peltetia.task;

public class TaskExit {
	
	public TaskExit(final long time) {
		Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(time);
					System.exit(0);
				} catch (InterruptedException e) {}
			}
		};
		Thread t = new Thread(timeoutRunnable);
		t.start();
	}
	
	public interface Listener {
		public void onTimeout();
	}
	
}
