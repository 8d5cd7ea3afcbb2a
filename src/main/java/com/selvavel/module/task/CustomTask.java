/*
 * Callback contract through which tasks report updates and completion, passing back the message id
 * their caller assigned.
 */
package com.selvavel.module.task;

public interface CustomTask {
	interface Listener {
		void onTaskFinished(CustomTask sender, int messageId);

		void onTaskUpdate(CustomTask sender, int messageId);
	}
}
