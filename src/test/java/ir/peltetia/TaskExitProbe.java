package ir.peltetia;

import ir.peltetia.task.TaskExit;

/** A process of its own for TaskExit: it sleeps past TaskExit's time, which ends it first. */
public class TaskExitProbe {
	public static void main(String[] args) throws InterruptedException {
		new TaskExit(Long.parseLong(args[0]));
		Thread.sleep(60000);
		System.exit(3);
	}
}
