/*
 * Drives the pet activity screens (landing, setup, recording and history) under Robolectric and
 * checks both what they show and what they store. Each test first seeds the database through the
 * pet and activity helpers. It then opens a screen with TestSupport.start, passing an intent
 * shaped like the one the previous screen sends, and reads the results back through the history
 * helper, which queries stored rows directly. Time moves only when the main looper is idled, and
 * GPS fixes are simulated on the shadow LocationManager, so clock, distance and pace values come
 * out exactly. Dialog clicks are followed by TestSupport.idle() so that posted work runs before
 * the asserts.
 */
package com.zalrotro.pethealth;

import static com.zalrotro.pethealth.TestSupport.start;
import static com.zalrotro.pethealth.TestSupport.text;
import static com.zalrotro.pethealth.TestSupport.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Robolectric gives each test a fresh application, so pets and activities seeded in one test are
 * not seen by another.
 */
@RunWith(RobolectricTestRunner.class)
public class PetometerTest {

	// Two fixes 1.0000081 miles apart (St. Louis, due north)
	private static final double START_LAT = 38.6270, END_LAT = 38.6414976, LON = -90.1994;

	@Test
	public void landingListsPetsWithPhotosAndOpensSetupAndHistory() throws Exception {
		// A blank 400x300 PNG in the cache dir gives Rex a real photo file to load.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rex.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		long rex = pet("Rex", null, photo.getPath());
		// Chris has no photo, so his row is expected to keep the placeholder foreground visible.
		pet("Chris", null, null);
		PetometerLandingActivity landing = start(PetometerLandingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PetometerLandingActivity.class));

		ListView list = landing.getListView();
		// Rows are read as laid-out children, and Rex, created first, is expected at row 0.
		View rexRow = list.getChildAt(0), chrisRow = list.getChildAt(1);
		assertEquals("Rex's Activity", text(rexRow, R.id.petName));
		assertEquals(View.GONE, rexRow.findViewById(R.id.imageHolderForeground).getVisibility());
		// The bitmap itself is measured rather than the view, so the downscale is checked: 400x300
		// scaled by 0.35 gives 140x105, keeping the 4:3 ratio.
		Bitmap shown = ((BitmapDrawable) ((ImageView) rexRow.findViewById(R.id.imageHolder)).getDrawable()).getBitmap();
		assertEquals(140, shown.getWidth());
		assertEquals(105, shown.getHeight());
		// A name ending in s gets only an apostrophe, not 's.
		assertEquals("Chris' Activity", text(chrisRow, R.id.petName));
		assertEquals(View.VISIBLE, chrisRow.findViewById(R.id.imageHolderForeground).getVisibility());

		// Both buttons open the setup screen for a result, and only the activityType extra tells
		// them apart.
		landing.findViewById(R.id.takeawalk_button).performClick();
		assertSetup(shadowOf(landing).getNextStartedActivityForResult().intent, "Take a Walk");
		landing.findViewById(R.id.playfetch_button).performClick();
		assertSetup(shadowOf(landing).getNextStartedActivityForResult().intent, "Play Fetch");

		// A row click must pass Rex's row id as _id; because the extra is read with a default of
		// 0, a missing extra fails the check.
		shadowOf(list).performItemClick(0);
		Intent history = shadowOf(landing).getNextStartedActivity();
		assertEquals(PetometerHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(rex, history.getLongExtra("_id", 0));
		// a recycled row shows no photo of the pet it showed before
		View recycled = list.getAdapter().getView(1, TestSupport.row(list, 0), list);
		assertNull(((ImageView) recycled.findViewById(R.id.imageHolder)).getDrawable());
	}

	@Test
	public void setupChoosesPetsAndStartsAWalkWithoutGps() {
		long rex = pet("Rex", "20", null);
		long bella = pet("Bella", null, null);
		PetometerSetupActivity setup = setup("Take a Walk");
		// With two pets the selection starts empty, unlike the single-pet test below, where the
		// only pet is preselected.
		assertEquals("", text(setup, R.id.petometerselectedpets));

		setup.findViewById(R.id.selectpetscontainer).performClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items follow pet creation order, so Rex and Bella are both ticked; Bella gets an
		// asterisk for having no weight, and that also brings up the weight warning.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Rex, Bella*", text(setup, R.id.petometerselectedpets));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.weightwarning).getVisibility());

		// One click of the toggle turns GPS off; the gps extra is read with a default of true, so
		// a missing extra would fail.
		setup.findViewById(R.id.toggleButton).performClick();
		setup.findViewById(R.id.start_button).performClick();
		Intent walk = shadowOf(setup).getNextStartedActivity();
		assertEquals(PetometerActivity.class.getName(), walk.getComponent().getClassName());
		assertEquals("Take a Walk", walk.getStringExtra("activityType"));
		// Ids, names and weights travel as parallel comma-joined strings; a pet without a weight
		// is sent as 0, which keeps the weight list aligned with the ids.
		assertEquals(rex + "," + bella, walk.getStringExtra("petIds"));
		assertEquals("Rex, Bella*", walk.getStringExtra("petNames"));
		assertEquals("20,0", walk.getStringExtra("petWeights"));
		assertEquals(false, walk.getBooleanExtra("gps", true));
	}

	@Test
	public void walkRecordsClockDistancePaceAndCaloriesAndFinishSavesItForEachPet() {
		long rex = pet("Rex", "20", null);
		long bella = pet("Bella", null, null);
		PetometerActivity walk = record("Take a Walk", rex + "," + bella, "Rex, Bella*", "20,0", true);
		assertEquals("Rex, Bella*", text(walk, R.id.selectedpets));

		// The first fix only sets the starting point, so the distance is still zero.
		fix(START_LAT);
		assertEquals("0.00 miles", text(walk, R.id.distancewalked));
		// After 15 minutes the pause freezes the clock at 00:15:00, and the 10 paused minutes are
		// not added once the walk resumes.
		passMinutes(15);
		walk.findViewById(R.id.pause_button).performClick();
		assertEquals(View.VISIBLE, walk.findViewById(R.id.resume_button).getVisibility());
		assertEquals("00:15:00", tick(walk));
		passMinutes(10);
		walk.findViewById(R.id.resume_button).performClick();
		assertEquals("00:15:00", tick(walk));
		passMinutes(15);
		// The second fix arrives 30 counted minutes after the first.
		fix(END_LAT);
		// 1 mile in 30 min: 2.0 mph; 0.37 x 2.0 x 20 lb x 1 mile = 14.8 (Bella has no weight)
		assertEquals("1.00 miles", text(walk, R.id.distancewalked));
		assertEquals("2.0 mph", text(walk, R.id.walkingpace));
		assertEquals("14.8", text(walk, R.id.caloriesburned));

		walk.findViewById(R.id.finish_button).performClick();
		assertTrue(walk.isFinishing());
		// Rex has exactly one stored row, and its type, distance, pace and calories match what the
		// screen showed.
		assertEquals(Arrays.asList("Take a Walk|1.00|2.0|14.8"), history(rex, "type", "distance", "pace", "calories"));
		// 30 min walked; the 10 min paused are not counted
		assertEquals(1800, Long.parseLong(history(rex, "elapsed_time").get(0)) / 1000);
		// Bella's row has the same type but no calories, which history reads back as an empty
		// field after the bar.
		assertEquals(Arrays.asList("Take a Walk|"), history(bella, "type", "calories"));
	}

	@Test
	public void finishWhilePausedCountsNeitherThePauseNorTheWayWalkedInIt() {
		long rex = pet("Rex", "20", null);
		PetometerActivity walk = record("Take a Walk", rex + "", "Rex", "20", true);
		fix(START_LAT);
		passMinutes(15);
		walk.findViewById(R.id.pause_button).performClick();
		passMinutes(10);
		// The END_LAT fix arrives while paused, so it adds no distance; pace and calories
		// therefore stay at 0.0 when saved.
		fix(END_LAT);
		assertEquals("0.00 miles", text(walk, R.id.distancewalked));
		walk.findViewById(R.id.finish_button).performClick();
		assertEquals(Arrays.asList("0.00|0.0|0.0"), history(rex, "distance", "pace", "calories"));
		// Only the 15 minutes before the pause count: 900,000 ms / 1000 = 900.
		assertEquals(900, Long.parseLong(history(rex, "elapsed_time").get(0)) / 1000);
	}

	@Test
	public void pauseRemovesTheListenerOfAWalkTurnedToTimerOnlyAndPausesAFetchTwice() {
		// With GPS disabled the screen asks to enable it, and answering No turns the walk into a
		// timer-only walk.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<PetometerActivity> walk = buildActivity(PetometerActivity.class, recording("Take a Walk", "1", "Rex", "20", true)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		// After pause, resume and pause again, a timer-only walk must leave no location listener
		// registered.
		walk.pause().resume().pause();
		assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fetch run has no assert; it passes as long as pausing a second time throws nothing.
		buildActivity(PetometerActivity.class, recording("Play Fetch", "1", "Rex", "", true)).setup().pause().resume().pause();
	}

	@Test
	public void historyListsActivitiesNewestFirstAndDeletesOneForThisPet() {
		long rex = pet("Rex", "20", null);
		long bella = pet("Bella", null, null);
		// The month argument is zero-based: 2 is shown below as Mar.
		activity(time(2024, 2, 5, 14, 30), "1.00", 1800000, "Take a Walk", "2.0", "14.8", rex);
		// The fetch is shared with Bella and has no calories; it is the newer entry, so it should
		// come first.
		long fetch = activity(time(2024, 2, 6, 9, 5), "0.00", 600000, "Play Fetch", "0.0", null, rex, bella);

		PetometerHistoryActivity history = history(rex);
		assertEquals("Rex", text(history, R.id.petName));
		ListView list = history.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Play Fetch", text(list.getChildAt(0), R.id.activitytype));
		View walkRow = list.getChildAt(1);
		assertEquals("Take a Walk", text(walkRow, R.id.activitytype));
		assertEquals("Mar 05, 2024 2:30 PM", text(walkRow, R.id.activitydate));
		// 1,800,000 ms is shown as 00:30:00.
		assertEquals("00:30:00", text(walkRow, R.id.activitylength));
		assertEquals("1.00 miles", text(walkRow, R.id.activitydistance));
		assertEquals("2.0 mph", text(walkRow, R.id.activitypace));
		assertEquals("14.8", text(walkRow, R.id.calories));

		// The fetch is shared, so deleting it from Rex's history offers a per-pet delete; the
		// positive button removes only Rex's detail, and Bella keeps the fetch.
		AlertDialog dialog = delete(list, 0);
		assertEquals("Delete for This Pet", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(1, list.getCount());
		assertEquals("Take a Walk", text(list.getChildAt(0), R.id.activitytype));
		assertEquals(Arrays.asList(fetch + ""), history(bella, "activityId"));
	}

	@Test
	public void setupRequiresPetsAndWarnsOfMissingWeightOnlyOnAWalk() {
		long rex = pet("Rex", null, null);
		// the only pet is chosen, flagged as having no weight
		PetometerSetupActivity walk = setup("Take a Walk");
		assertEquals("Rex*", text(walk, R.id.petometerselectedpets));
		assertEquals(View.VISIBLE, walk.findViewById(R.id.weightwarning).getVisibility());

		walk.findViewById(R.id.selectpetscontainer).performClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking the lone ticked item unticks it, so start is refused with a toast naming the
		// empty field and no activity is started.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("", text(walk, R.id.petometerselectedpets));
		walk.findViewById(R.id.start_button).performClick();
		assertEquals("The following field(s) are mandatory:\nPet(s)\n", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(walk).getNextStartedActivity());

		// For a fetch the same pet has no asterisk, the weight warning and GPS toggle are hidden,
		// and the intent carries an empty weight list and gps false.
		PetometerSetupActivity fetch = setup("Play Fetch");
		assertEquals("Rex", text(fetch, R.id.petometerselectedpets));
		assertEquals(View.GONE, fetch.findViewById(R.id.weightwarning).getVisibility());
		assertEquals(View.GONE, fetch.findViewById(R.id.toggleButton).getVisibility());
		fetch.findViewById(R.id.start_button).performClick();
		Intent play = shadowOf(fetch).getNextStartedActivity();
		assertEquals(rex + "", play.getStringExtra("petIds"));
		assertEquals("", play.getStringExtra("petWeights"));
		assertEquals(false, play.getBooleanExtra("gps", true));
	}

	@Test
	public void walkCaloriesAreAveragedOverWeighedPetsAndSavedPerPet() {
		long rex = pet("Rex", "20", null);
		long max = pet("Max", "10", null);
		// Both pets have weights, so no name is starred and the calorie label reads as an average.
		PetometerActivity walk = record("Take a Walk", rex + "," + max, "Rex, Max", "20,10", true);
		assertEquals("Avg. Calories Burned", text(walk, R.id.caloriesburnedlabel));
		fix(START_LAT);
		passMinutes(30);
		fix(END_LAT);
		// (14.8 + 7.4) / 2
		assertEquals("11.1", text(walk, R.id.caloriesburned));
		walk.findViewById(R.id.finish_button).performClick();
		// Each pet's detail keeps its own calories, not the average: 0.37 x 2.0 x 10 lb x 1 mile =
		// 7.4 for Max.
		assertEquals(Arrays.asList("14.8"), history(rex, "calories"));
		assertEquals(Arrays.asList("7.4"), history(max, "calories"));
	}

	@Test
	public void walkWithGpsOffGoesOnWithTheClockOnlyOrOffersItsSettings() {
		long rex = pet("Rex", "20", null);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PetometerActivity timerOnly = record("Take a Walk", rex + "", "Rex", "20", true);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to enable GPS?", shadowOf(ask).getMessage().toString());
		// No keeps the walk on the clock alone, so the distance view is hidden.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(View.GONE, timerOnly.findViewById(R.id.distancewalked).getVisibility());
		assertEquals("00:00:00", tick(timerOnly));

		// The listener count is taken before the second screen opens, so the check below counts
		// only the listener that screen adds.
		int listeners = shadowOf(locationManager()).getLocationUpdateListeners().size();
		PetometerActivity walk = record("Take a Walk", rex + "", "Rex", "20", true);
		// Yes opens the location settings, yet the walk still registers a listener and runs the
		// clock.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(walk).getNextStartedActivity().getAction());
		assertEquals("00:00:00", tick(walk));
		assertEquals(listeners + 1, shadowOf(locationManager()).getLocationUpdateListeners().size());
	}

	@Test
	public void fetchShowsOnlyTheClockAndCancelSavesNothing() {
		long rex = pet("Rex", null, null);
		// A fetch is sent with gps false and an empty weight list, and registers no location
		// listener.
		PetometerActivity fetch = record("Play Fetch", rex + "", "Rex", "", false);
		assertEquals(View.GONE, fetch.findViewById(R.id.distancewalked).getVisibility());
		assertEquals(View.GONE, fetch.findViewById(R.id.caloriesburned).getVisibility());
		assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
		passMinutes(5);
		// Cancel finishes the screen without storing any row for the pet.
		fetch.findViewById(R.id.cancel_button).performClick();
		assertTrue(fetch.isFinishing());
		assertEquals(0, history(rex, "type").size());
	}

	@Test
	public void historyDeletesASharedActivityForAllPetsAndALoneOneWhole() {
		long rex = pet("Rex", null, null);
		long bella = pet("Bella", null, null);
		activity(time(2024, 2, 6, 9, 5), "0.00", 600000, "Play Fetch", "0.0", null, rex, bella);
		// The walk belongs to Bella alone, while the fetch is shared with Rex.
		activity(time(2024, 2, 5, 14, 30), "1.00", 1800000, "Take a Walk", "2.0", null, bella);

		ListView list = history(bella).getListView();
		// Bella's row 0 is the newer, shared fetch, so the dialog offers a neutral delete for all
		// pets, which also removes it from Rex.
		AlertDialog dialog = delete(list, 0);
		assertEquals("Delete for All Pets", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		assertEquals(0, history(rex, "type").size());

		// Row 0 is now the walk, which only Bella has, so the dialog offers a plain Delete and
		// hides the neutral button.
		dialog = delete(list, 0);
		assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Once the list is empty, its only child is the empty-state row.
		assertEquals("No activities have been recorded yet.", text(list.getChildAt(0), R.id.noitems));
	}

	@Test
	public void dbKeepsHistoryNewestFirstAndDeletesPerPetOrForAllPets() {
		long rex = pet("Rex", null, null);
		long bella = pet("Bella", null, null);
		// The activities are inserted out of time order (2000, 3000, 1000), so the check below
		// shows that history is sorted by the time value and not by insertion.
		long middle = activity(2000, "1.00", 1, "Take a Walk", "1.0", "5.0", rex);
		long newest = activity(3000, "0.00", 1, "Play Fetch", "0.0", null, rex, bella);
		long oldest = activity(1000, "2.00", 1, "Take a Walk", "1.0", "9.0", rex);
		assertEquals(Arrays.asList(newest + "", middle + "", oldest + ""), history(rex, "activityId"));

		PetDbAdapter db = new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Each delete returns true when a row was removed and false when repeated on the same ids,
		// since nothing is left to delete.
		assertTrue(db.deletePetometerActivityDetailSinglePet(newest, rex));
		assertEquals(false, db.deletePetometerActivityDetailSinglePet(newest, rex));
		assertEquals(Arrays.asList(middle + "", oldest + ""), history(rex, "activityId"));
		assertEquals(Arrays.asList(newest + ""), history(bella, "activityId"));

		// Deleting for all pets removes the middle activity for Rex too.
		assertTrue(db.deletePetometerActivityDetailAll(middle));
		assertEquals(false, db.deletePetometerActivityDetailAll(middle));
		assertEquals(Arrays.asList(oldest + ""), history(rex, "activityId"));
		// a deleted pet's details drop out of its history
		db.deletePet(bella);
		assertEquals(0, history(bella, "activityId").size());
		db.close();
	}

	/**
	 * Creates a dog and sets its weight only when one is given; a null weight leaves the pet
	 * unweighed, which the screens mark with an asterisk.
	 */
	private static long pet(String name, String weight, String photo) {
		PetDbAdapter db = new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createPet(name, null, "dog", "male", null, photo, null, null);
		if (weight != null)
			db.updatePetIdentification(id, weight, null, null, null, null, null, null, null, null, null, null, null, null);
		db.close();
		return id;
	}

	/**
	 * Stores one activity row, then one detail row per listed pet with the same calories; the
	 * returned id is what history lists under activityId.
	 */
	private static long activity(long when, String distance, long time, String type, String pace, String calories,
			long... pets) {
		PetDbAdapter db = new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createPetometerActivity(when, distance, time, type, pace);
		for (long pet : pets)
			db.createPetometerActivityDetail(id, (int) pet, calories);
		db.close();
		return id;
	}

	/** The stored history of a pet, newest first, one "a|b|..." string of the given columns per row. */
	private static List<String> history(long pet, String... columns) {
		PetDbAdapter db = new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchAllPetometerHistoryByPet(pet);
		List<String> rows = new ArrayList<String>();
		// moveToFirst returns false on an empty cursor, so a pet with no history yields an empty
		// list.
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			List<String> values = new ArrayList<String>();
			for (String column : columns) {
				String value = c.getString(c.getColumnIndexOrThrow(column));
				// Null column values become empty strings, so a missing calories value reads as an
				// empty field.
				values.add(value == null ? "" : value);
			}
			rows.add(String.join("|", values));
		}
		c.close();
		db.close();
		return rows;
	}

	private static void assertSetup(Intent intent, String activityType) {
		assertEquals(PetometerSetupActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(activityType, intent.getStringExtra("activityType"));
	}

	private static PetometerSetupActivity setup(String activityType) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PetometerSetupActivity.class);
		return start(PetometerSetupActivity.class, i.putExtra("activityType", activityType));
	}

	/** Opens the recording screen with the extras the setup screen sends. */
	private static PetometerActivity record(String type, String ids, String names, String weights, boolean gps) {
		return start(PetometerActivity.class, recording(type, ids, names, weights, gps));
	}

	/**
	 * Builds the intent without starting it, so a test can give it to buildActivity and drive the
	 * lifecycle itself.
	 */
	private static Intent recording(String type, String ids, String names, String weights, boolean gps) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PetometerActivity.class);
		i.putExtra("activityType", type).putExtra("petIds", ids).putExtra("petNames", names);
		return i.putExtra("petWeights", weights).putExtra("gps", gps);
	}

	/** Opens a pet's history as the landing screen does. */
	private static PetometerHistoryActivity history(long pet) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PetometerHistoryActivity.class);
		return start(PetometerHistoryActivity.class, i.putExtra("_id", pet));
	}


	/** Clicks the delete button of a history row and returns the confirm dialog. */
	private static AlertDialog delete(ListView list, int row) {
		// TestSupport.idle() lets the click's dialog be shown before it is fetched.
		list.getChildAt(row).findViewById(R.id.historyDeleteButton).performClick();
		TestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The time and elapsed-realtime fields are set from the current clocks; simulateLocation then
	 * delivers the fix to registered listeners, and idle runs whatever the screen posts in
	 * response.
	 */
	private static void fix(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(LON);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		TestSupport.idle();
	}

	private static void passMinutes(int minutes) {
		// Idling the main looper for the duration advances SystemClock and runs every task that
		// falls due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	/** The clock as the chronometer's tick shows it (the window never becomes visible under Robolectric). */
	private static String tick(Activity activity) {
		Chronometer clock = activity.findViewById(R.id.chronometer);
		// The screen's own tick listener is called, so the returned text is whatever its own
		// formatting writes, such as 00:15:00.
		clock.getOnChronometerTickListener().onChronometerTick(clock);
		return clock.getText().toString();
	}


}
