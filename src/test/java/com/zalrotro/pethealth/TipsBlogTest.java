/*
 * Checks the tips screens and the blog feed screens under Robolectric. The stub servers are
 * started once for the class, and the tests that need a failing feed point http.proxyPort at a
 * port where nothing listens. Background fetches are either awaited with waitFor, or held by a
 * custom AsyncTask executor and run by hand so the tests can look at the screen mid-load. Tips
 * tests check the expandable list's visible rows, the open group index kept on ZalrotroHealthApp,
 * and that the detail WebView receives the HTML of a bundled asset. Rows are read by asking each
 * list adapter for every row's view and joining that view's texts.
 */
package com.zalrotro.pethealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.pethealth.stubs.StubServers;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipsBlogTest {

	@BeforeClass
	public static void startServers() {
		// Starts the stub servers before any test runs; every test that loads the feed depends on
		// them.
		StubServers.start();
	}

	@Test
	public void tipsShowTheTappedTipOfTheOpenedGroup() throws Exception {
		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, new Intent()).setup().get();
		// The cat tips button starts the category screen, and its intent is reused to build that
		// screen.
		tips.findViewById(R.id.cat_tips_btn).performClick();
		Intent next = shadowOf(tips).getNextStartedActivity();
		assertEquals(TipsCategoryActivity.class.getName(), next.getComponent().getClassName());

		TipsCategoryActivity category = Robolectric.buildActivity(TipsCategoryActivity.class, next).setup().get();
		ExpandableListView list = category.findViewById(R.id.lvExp);
		assertEquals("Cat Tips", ((TextView) category.findViewById(R.id.title)).getText().toString());
		// Tapping position 1 expands Health, so its three children appear between Health and
		// Nutrition.
		clickRow(list, 1);
		assertEquals(Arrays.asList("Grooming", "Health", "Yearly Vet Checkups", "Keeping Vaccinations Current",
				"Warning Signs to Watch For", "Nutrition"), rows(list));
		// The open group index for cat tips is stored on the application.
		assertEquals(1, app().getExpListGroupIndexCatTips());

		// Position 3 is Health's second child, "Keeping Vaccinations Current", and the detail
		// screen must load that tip's HTML file.
		clickRow(list, 3);
		Activity detail = Robolectric.buildActivity(TipsDetailActivity.class, shadowOf(category).getNextStartedActivity()).setup().get();
		assertEquals("Cat Tips - Health", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		WebView web = detail.findViewById(R.id.tipWebView);
		assertEquals(asset("tips/cat-health-vaccines.html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void categoryPickIsStoredOnTheApplication() {
		// The screen lists "All" ahead of the categories it is given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class)
				.putExtra("categories", new String[] {"Grooming", "Health", "Nutrition"});
		CategoryListActivity pick = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
		assertEquals(Arrays.asList("All", "Grooming", "Health", "Nutrition"), rows(pick.getListView()));
		// Position 2 is "Health", because "All" takes position 0 and Grooming position 1.
		clickRow(pick.getListView(), 2);
		assertEquals("Health", app().getSelectedCategory());
		assertTrue(pick.isFinishing());

		// "All" clears the pick again
		pick = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
		// Picking "All" clears the stored category to null instead of storing "All".
		clickRow(pick.getListView(), 0);
		assertNull(app().getSelectedCategory());
	}

	@Test
	public void blogPostTapShowsItsLink() throws Exception {
		BlogListActivity blog = loadedBlog(new Intent());
		assertEquals(5, blog.getListView().getCount());
		// Row 1 is the second-newest post, whose link is the winter-walks URL.
		clickRow(blog.getListView(), 1);
		Intent next = shadowOf(blog).getNextStartedActivity();
		assertEquals(BlogDetailActivity.class.getName(), next.getComponent().getClassName());

		BlogDetailActivity detail = Robolectric.buildActivity(BlogDetailActivity.class, next).setup().get();
		// The detail screen's content view has the WebView as its first child, and that WebView
		// loads the post URL.
		WebView web = (WebView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://blog.example/2014/12/winter-walks", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loaderSpinsUntilTheFeedIsInThenOpensTheBlogList() throws Exception {
		// the feed's fetch is held back to see the spinner, then run
		List<Runnable> held = new ArrayList<>();
		// Each AsyncTask is collected instead of run, so the feed fetch stays pending while the
		// spinner is checked.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AsyncTaskActivity loader = Robolectric.buildActivity(AsyncTaskActivity.class, new Intent()).setup().get();
		View spinner = loader.findViewById(R.id.asyncProgressBar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// No blog list may start before the feed is in.
		assertNull(shadowOf(loader).getNextStartedActivity());

		// The executor is restored first, so any task started after this point runs normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.get(0).run();
		// Idling delivers the fetch result on the main looper, which hides the spinner and starts
		// the list.
		TestSupport.idle();
		assertEquals(View.GONE, spinner.getVisibility());
		Intent next = shadowOf(loader).getNextStartedActivity();
		assertEquals(BlogListActivity.class.getName(), next.getComponent().getClassName());
		// All seven feed entries are handed over, and the list shows five of them once video posts
		// are left out.
		assertEquals(7, ((List<?>) next.getSerializableExtra("json")).size());
		assertEquals(5, loadedBlog(next).getListView().getCount());
	}

	// Rows against stubs/server/resources/stubs/blog-posts.tsv: newest first, no [VIDEO] posts,
	// descriptions cut after "Continue reading", dates without " +0000".
	@Test
	public void blogRowsAreTrimmedAndLeaveOutVideos() throws Exception {
		// Each row shows title, date and description joined by " | ".
		assertEquals(Arrays.asList(
				"Holiday Plants to Keep Away From Pets | Mon, 15 Dec 2014 10:10:00 | Lilies are dangerous for cats, and mistletoe and holly can upset stomachs. Poinsettias are less toxic than their reputation.\n\n",
				"Keeping Dogs Warm & Safe on Winter Walks | Tue, 02 Dec 2014 15:04:05 | Short coats, salted sidewalks and early sunsets call for a little planning. Booties, reflective leashes and paw balm go a long way.\n\nContinue reading",
				"Traveling for the Holidays? Choosing a Good Kennel | Tue, 25 Nov 2014 08:45:00 | Visit first, ask about vaccination rules and check how often the dogs get outside. A good kennel is happy to show you around.\n\nContinue reading",
				"Five Signs Your Cat Needs a Dental Check | Tue, 18 Nov 2014 09:30:00 | Bad breath, drooling and chewing on one side can all point to sore teeth. Here is what to watch for before the next visit.\n\n",
				"Halloween Candy and Pets: What Is Toxic? | Thu, 30 Oct 2014 18:15:00 | Chocolate, xylitol and raisins top the list. Keep the treat bowl up high and know your emergency vet's number.\n\n"),
				rows(loadedBlog(new Intent()).getListView()));
	}

	@Test
	public void unreachableFeedGivesProblemToastAndNoResultsRow() throws Exception {
		// The current proxy port is saved so it can be restored in the finally block.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
		// feed request is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			BlogListActivity blog = loadedBlog(new Intent());
			assertEquals(string(R.string.blogproblemretreiving), ShadowToast.getTextOfLatestToast());
			// A failed fetch still installs an adapter, with a single "no results" row.
			assertEquals(Arrays.asList(string(R.string.blognoresults)), rows(blog.getListView()));
			// Tapping the "no results" row finishes the screen.
			clickRow(blog.getListView(), 0);
			assertTrue(blog.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	// Paused and resumed while the feed loads: a tap on a shown post still opens that post.
	@Test
	public void blogTapAfterAPauseDuringTheFetchOpensThePost() throws Exception {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		String port = System.getProperty("http.proxyPort");
		try {
			// Setup starts the first fetch, and resuming after the pause may start a second one,
			// so both are held.
			ActivityController<BlogListActivity> screen = Robolectric.buildActivity(BlogListActivity.class, new Intent()).setup();
			screen.pause().resume();
			// The first held fetch runs against the working feed and fills the list.
			held.remove(0).run();
			TestSupport.idle();
			// Any fetch run after this point fails, so the assertion checks that a later failed
			// load does not disturb the rows already shown.
			try (ServerSocket closed = new ServerSocket(0)) {
				System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			}
			for (Runnable fetch : held)
				fetch.run(); // a second fetch, if one started, runs into an unreachable feed
			ListView list = screen.get().getListView();
			// The list starts at position 0, so child 1 is row 1.
			list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
			// The row still opens its own post after the pause and any second fetch.
			assertEquals("http://blog.example/2014/12/winter-walks", shadowOf(screen.get()).getNextStartedActivity().getStringExtra("url"));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void offlineBlogToastsAndLoadsOnceBackOnline() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the screen report that it is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<BlogListActivity> controller = Robolectric.buildActivity(BlogListActivity.class, new Intent()).setup();
		BlogListActivity blog = controller.get();
		// Offline, the screen shows the connection toast, hides the spinner and leaves the list
		// empty.
		TestSupport.idle();
		assertEquals(string(R.string.searchnetworkconnectionerror), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, blog.findViewById(R.id.blogProgressBar).getVisibility());
		assertEquals(0, blog.getListView().getCount());

		// The original network is restored, and the resume below is what starts the load.
		shadowOf(cm).setActiveNetworkInfo(online);
		controller.pause().resume();
		// Waits until the spinner is hidden and rows are present, because the fetch runs on its
		// own thread.
		TestSupport.waitFor(() -> blog.findViewById(R.id.blogProgressBar).getVisibility() == View.GONE && blog.getListView().getCount() > 0);
		assertEquals(5, blog.getListView().getCount());
	}

	// Groups sorted by name, children in file order (dog-tips.json lists Training, Health, Nutrition);
	// one group open at a time, the open one remembered for the next visit.
	@Test
	public void tipsGroupsSortedChildrenInFileOrderOneOpenRemembered() throws Exception {
		Intent dog = new Intent(RuntimeEnvironment.getApplication(), TipsCategoryActivity.class).putExtra("tipType", "dog");
		ActivityController<TipsCategoryActivity> screen = Robolectric.buildActivity(TipsCategoryActivity.class, dog).setup();
		TipsCategoryActivity category = screen.get();
		ExpandableListView list = category.findViewById(R.id.lvExp);
		assertEquals(Arrays.asList("Health", "Nutrition", "Training"), rows(list));
		// Position 2 is Training, and its children follow in file order, not sorted.
		clickRow(list, 2);
		assertEquals(Arrays.asList("Health", "Nutrition", "Training", "Teaching Sit", "Rewarding Good Behavior",
				"Walking on a Loose Leash"), rows(list));
		// Position 5 is Training's third child, "Walking on a Loose Leash".
		clickRow(list, 5);
		// Stopping the category screen mimics leaving it for the detail screen before coming back.
		screen.pause().stop();
		Activity detail = Robolectric.buildActivity(TipsDetailActivity.class, shadowOf(category).getNextStartedActivity()).setup().get();
		assertEquals("Dog Tips - Training", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals(asset("tips/dog-training-leash.html"), shadowOf((WebView) detail.findViewById(R.id.tipWebView)).getLastLoadDataWithBaseURL().data);
		screen.restart().resume(); // back from the tip: Training is still the open group
		assertEquals(Arrays.asList("Health", "Nutrition", "Training", "Teaching Sit", "Rewarding Good Behavior",
				"Walking on a Loose Leash"), rows(list));

		// Opening Health closes Training, so only one group is expanded at a time.
		clickRow(list, 0);
		assertEquals(Arrays.asList("Health", "Vaccinations", "Parasite Prevention", "Dental Care", "Nutrition", "Training"), rows(list));
		assertEquals(0, app().getExpListGroupIndexDogTips());
		// The cat index is still -1 because no cat group was opened in this test.
		assertEquals(-1, app().getExpListGroupIndexCatTips());

		// A new dog screen opens with Health already expanded, restored from the index stored on
		// the application.
		category = Robolectric.buildActivity(TipsCategoryActivity.class, dog).setup().get();
		list = category.findViewById(R.id.lvExp);
		assertEquals(Arrays.asList("Health", "Vaccinations", "Parasite Prevention", "Dental Care", "Nutrition", "Training"), rows(list));
	}

	private static ZalrotroHealthApp app() {
		return (ZalrotroHealthApp) RuntimeEnvironment.getApplication();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Reads a bundled asset as UTF-8 so it can be compared with what the WebView was given.
	 */
	private static String asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Opens the blog list with the intent its caller sends and waits until the feed is handled. */
	private static BlogListActivity loadedBlog(Intent intent) throws Exception {
		BlogListActivity blog = Robolectric.buildActivity(BlogListActivity.class, intent).setup().get();
		// The adapter is installed only after the feed has been handled, whether it loaded or
		// failed, so waiting for it covers both outcomes.
		TestSupport.waitFor(() -> blog.getListAdapter() != null);
		return blog;
	}

	/** Taps a laid-out row of the list. */
	private static void clickRow(ListView list, int position) {
		// Idling first makes sure the list is laid out; the child index is shifted by the first
		// visible position to find the row's view.
		TestSupport.idle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		// Idling afterwards runs whatever the click queued, such as an expand or a started screen.
		TestSupport.idle();
	}

	/** What each row shows: its texts joined by " | ". */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Every row is built through the adapter, so rows that are off screen are included too.
		for (int i = 0; i < list.getCount(); i++)
			rows.add(text(TestSupport.row(list, i)));
		return rows;
	}

	private static String text(View view) {
		// A TextView gives its own text. Any other view is treated as a ViewGroup, and its
		// children's texts are joined depth-first with " | ".
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			texts.add(text(((ViewGroup) view).getChildAt(i)));
		return String.join(" | ", texts);
	}
}
