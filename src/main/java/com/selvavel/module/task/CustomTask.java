package com.selvavel.module.task;

public interface CustomTask {
	/**
	 * Callbacks a task makes to its caller. The message id lets one listener tell its tasks apart.
	 */
	interface Listener {
		void onTaskFinished(CustomTask sender, int mMessageId);

		void onTaskUpdate(CustomTask sender, int mMessageId);
	}
}
