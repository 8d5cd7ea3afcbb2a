package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvavel.module.task.CustomTask;
import com.selvavel.module.task.TaskWebService;

import ir.peltetia.task.TaskApplicationList;
import ir.peltetia.task.TaskLatestPeltetia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The web service tasks against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WebServiceTest extends StoreTestCase {

	/** Runs the task as the screens do and returns its result. */
	static String run(TaskWebService task) {
		boolean[] done = new boolean[1];
		task.pListener = new CustomTask.Listener() {
			public void onTaskFinished(CustomTask sender, int id) {
				done[0] = true;
			}

			public void onTaskUpdate(CustomTask sender, int id) {
			}
		};
		task.execute();
		waitFor("the task", () -> done[0]);
		return task.getResult();
	}

	static TaskApplicationList puzzles() {
		TaskApplicationList task = new TaskApplicationList();
		task.getArguments().cid = "301";
		task.getArguments().sortby = "top";
		task.getArguments().keyword = "";
		task.getArguments().limit = "15";
		task.getArguments().page = "0";
		task.getArguments().sorttype = "desc";
		return task;
	}

	@Test
	public void argumentsReachTheServerAndAnswersAreKeptForTheirExpireTime() {
		RuntimeEnvironment.getApplication();
		String first = run(puzzles());
		assertTrue(first, first.contains("Sudoku") && first.contains("Chess"));
		assertFalse(first, first.contains("Calculator"));
		assertEquals(1, server.calls("application_list.json"));

		// Inside the expire time the kept answer comes back and nothing is sent.
		assertEquals(first, run(puzzles()));
		assertEquals(1, server.calls("application_list.json"));

		// An expire time of 0 never reads the kept answers.
		run(new TaskLatestPeltetia());
		run(new TaskLatestPeltetia());
		assertEquals(2, server.calls("latest_peltetia"));
		// Over TLS only.
		assertEquals(0, server.calls("cleartext"));
	}

	@Test
	public void anUnreachableServerKeepsNoConnection() {
		RuntimeEnvironment.getApplication();
		server.stop();
		assertEquals("NOCONNECTION", run(new TaskLatestPeltetia()));
	}
}
