/*
 * Checks ImageDownloader.loadImage. A fetched image is cached under its stripped URL and shown,
 * and a second load comes from the cache without another request. A failed fetch is tried again on
 * the next call, and a response without a length is still cached. URLs that are too short after
 * replacement, or that have no scheme, show the empty icon straight away.
 */
package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvavel.module.downloadtask.ImageDownloader;
import com.selvavel.module.helper.HelperFileIO;

import ir.peltetia.vending.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Images fetched once into the image cache and shown. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ImageDownloaderTest extends StoreTestCase {

	@Test
	public void anImageIsFetchedOnceIntoTheCacheAndShown() {
		String url = "http://www.appstore.example/files/shot/18_1.png";
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
		ImageDownloader.loadImage(url, first, progress);
		waitFor("the image", () -> first.getDrawable() != null);
		// The progress bar passed in is hidden once the image is shown.
		assertEquals(View.GONE, progress.getVisibility());
		File cached = new File(HelperFileIO.makeDirectory(ImageDownloader.pPathFinal), HelperFileIO.stripUrlForFilename(url));
		assertTrue(cached.exists());

		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		ImageDownloader.loadImage(url, second, null);
		// The cached copy is set during the call itself, with no wait. The server saw the path
		// only once.
		assertNotNull(second.getDrawable());
		assertEquals(1, server.calls("/files/shot/18_1.png"));
	}

	@Test
	public void anImageThatFailedIsFetchedWhenAskedAgain() throws Exception {
		String url = "http://www.appstore.example/files/shot/18_1.png";
		server.stop();
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		ImageDownloader.loadImage(url, first, null);
		// waitForTasks lets the failed fetch finish. Nothing is shown, and no error reaches the
		// test.
		waitForTasks();
		assertNull(first.getDrawable());

		// A failure must not be remembered, or this second load would never reach the restarted
		// server.
		server.start();
		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		ImageDownloader.loadImage(url, second, null);
		waitFor("the image", () -> second.getDrawable() != null);
	}

	@Test
	public void anImageSentWithoutALengthIsCachedAndShown() {
		String url = "http://www.appstore.example/files/shot/18_1.png";
		// The server sends this path without a length, so the download must cope with an unknown
		// size.
		server.unsized.add("/files/shot/18_1.png");
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageDownloader.loadImage(url, view, null);
		waitFor("the image", () -> view.getDrawable() != null);
		assertTrue(new File(HelperFileIO.makeDirectory(ImageDownloader.pPathFinal), HelperFileIO.stripUrlForFilename(url)).exists());
	}

	@Test
	public void tooShortAndMalformedUrlsShowTheEmptyIcon() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// The replace map turns the image cache's prefix into nothing: what is left is too short.
		ImageDownloader.loadImage("http://www.appstore.example/sites/default/files/imagecache/small_mob/a.png", view, null);
		assertEquals(R.drawable.icon_empty, shadowOf(view.getDrawable()).getCreatedFromResId());

		ImageView malformed = new ImageView(RuntimeEnvironment.getApplication());
		ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
		// A URL with no scheme gets the empty icon and a hidden progress bar right away, without
		// any fetch.
		ImageDownloader.loadImage("no-scheme/files/a.png", malformed, progress);
		assertEquals(R.drawable.icon_empty, shadowOf(malformed.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, progress.getVisibility());
	}
}
