/*
 * Robolectric tests that drive the contact screens end to end: the add and edit form, the
 * saved-contacts list, the location search, the map, the emergency vet screen and Find Pet Care.
 * Stub servers, started once for the class, answer every search with fixed results. Tests seed
 * contacts through PetDbAdapter, build each activity from the same intent the calling screen would
 * send, and press views. To imitate a return from a started screen, they pause the caller, hand it
 * the result with receiveResult, and then resume it. Searches finish in background tasks, so the
 * helpers wait for the list adapter or idle the main looper before they read any rows.
 */
package com.zalrotro.pethealth;

import static com.zalrotro.pethealth.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalrotro.pethealth.stubs.StubServers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsSearchTest {

	/**
	 * The servers must be up before any activity starts a search. Every expected name and distance
	 * below, such as the four Chicago vets, comes from their fixed answers.
	 */
	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	/**
	 * Each call opens a fresh adapter on the application's database, and the caller must close it.
	 */
	private static PetDbAdapter db() {
		return new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * Only the name, place, type and emergency flag vary between seeded contacts. Street, email,
	 * phone and coordinates are always the same, and contactId is "c-" plus the name, e.g.
	 * "c-Corner Vet". Returns the new row id.
	 */
	private static long seedContact(String name, String city, String state, String zip, String type, int emergency) {
		PetDbAdapter db = db();
		long id = db.createContact("c-" + name, name, "1 Main St", city, state, zip, "vet@example.com",
				"(314) 555-0199", "N", type, null, emergency, "-90.2050", "38.6075");
		db.close();
		return id;
	}

	/**
	 * The screens choose which kind of contact to show or save from the "contactType" extra, e.g.
	 * "veterinarian", "kennel" or "dog park".
	 */
	private static Intent extras(Class<?> screen, String contactType) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("contactType", contactType);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}



	/**
	 * Returns the row view at that position, as TestSupport.row builds it from the list.
	 */
	private static View row(ListActivity a, int position) {
		return TestSupport.row(a.getListView(), position);
	}

	/**
	 * Clicks with the real row view and the adapter's own id for that position, as a user's tap
	 * would. It then idles the main looper so that a started activity, a finish or a result is
	 * visible to the caller.
	 */
	private static void tapRow(ListActivity a, int position) {
		ListView list = a.getListView();
		list.performItemClick(row(a, position), position, a.getListAdapter().getItemId(position));
		TestSupport.idle();
	}

	/** Types the place, presses Search and waits for the list the search ends with. */
	private static ListAdapter search(SearchContactListActivity a, String place) throws Exception {
		// Setting the text also decides whether the Search button is enabled, as
		// searchRefusesBlankAndOfflineAndShowsNoResultsRow shows.
		type(a, R.id.searchBox, place);
		a.findViewById(R.id.searchBtn).performClick();
		// The results arrive from a background task, so this waits until the list has an adapter.
		TestSupport.waitFor(() -> a.getListAdapter() != null);
		return a.getListAdapter();
	}

	/**
	 * Goes through the Find Pet Care vet button, so the search gets exactly the intent that screen
	 * sends. The class check fails early if the button opens a different screen.
	 */
	private static SearchContactListActivity vetSearchFromFindPetCare() {
		FindPetCareActivity care = Robolectric.buildActivity(FindPetCareActivity.class).setup().get();
		care.findViewById(R.id.findVetButton).performClick();
		Intent started = shadowOf(care).getNextStartedActivity();
		assertEquals(SearchContactListActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SearchContactListActivity.class, started).setup().get();
	}

	// Job 10: a new vet from ViewPetActivity, filled from "find near you", saved and returned.
	@Test
	public void addContactFillsFormFromSearchAndSaves() throws Exception {
		// A rowid of 0 opens the form for a new contact, and the "veterinarian" type titles it
		// "Veterinarian".
		Intent fromPet = extras(AddContactActivity.class, "veterinarian").putExtra("rowid", 0L);
		ActivityController<AddContactActivity> screen = Robolectric.buildActivity(AddContactActivity.class, fromPet).setup();
		AddContactActivity add = screen.get();
		assertEquals("Veterinarian", text(add, R.id.titleAddVet));

		add.findViewById(R.id.findaVetBtn).performClick();
		IntentForResult find = shadowOf(add).getNextStartedActivityForResult();
		// "false" means a tap in the search returns the picked contact to the form instead of
		// opening the map.
		assertEquals("false", find.intent.getStringExtra("viewMap"));
		SearchContactListActivity search = Robolectric.buildActivity(SearchContactListActivity.class, find.intent).setup().get();
		search(search, "St. Louis, MO 63101");
		tapRow(search, 0);
		// Picking a row finishes the search with a result for the form.
		assertTrue(search.isFinishing());
		// Pausing, delivering the search's result code and intent, and then resuming imitates the
		// form coming back to the front. The assertions below check the form after resume.
		screen.pause();
		shadowOf(add).receiveResult(find.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		screen.resume();

		assertEquals("Gateway Arch Animal Clinic", text(add, R.id.addVetName));
		assertEquals("63101", text(add, R.id.addVetZipCode));
		add.findViewById(R.id.saveBtn).performClick();
		TestSupport.idle();

		assertEquals("Vet has been saved.", ShadowToast.getTextOfLatestToast());
		// In the returned contactInfo list, index 0 is the contactId, 1 is the name and 2 is the
		// row id as text, which is parsed back to fetch the row.
		ArrayList<String> info = shadowOf(add).getResultIntent().getStringArrayListExtra("contactInfo");
		assertEquals("Gateway Arch Animal Clinic", info.get(1));
		PetDbAdapter db = db();
		Cursor c = db.fetchContact(Long.valueOf(info.get(2)));
		assertEquals(info.get(0), c.getString(c.getColumnIndexOrThrow("contactId")));
		assertEquals("410 Olive St", c.getString(c.getColumnIndexOrThrow("streetAddress")));
		assertEquals("veterinarian", c.getString(c.getColumnIndexOrThrow("type")));
		// The saved latitude and street come from the picked search result; the form shows only
		// its name and zip.
		assertEquals("38.6290", c.getString(c.getColumnIndexOrThrow("latitude")));
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("emergency_vet")));
		db.close();
	}

	// Job 11: the vets list from ViewPetActivity; add opens AddContactActivity, a pick returns the row id.
	@Test
	public void contactListAddsAndPicksAContact() throws Exception {
		// The groomer is seeded to show that the veterinarian list leaves other types out, so only
		// one row is listed.
		seedContact("Soulard Paws Veterinary", "St. Louis", "MO", "63104", "veterinarian", 0);
		seedContact("Bubbles & Bows Grooming", "St. Louis", "MO", "63116", "groomer", 0);
		ActivityController<ContactListActivity> screen = Robolectric
				.buildActivity(ContactListActivity.class, extras(ContactListActivity.class, "veterinarian")).setup();
		ContactListActivity list = screen.get();
		assertEquals("Veterinarians", text(list, R.id.title));
		assertEquals(1, list.getListAdapter().getCount());

		// The add button uses a plain startActivity, not startActivityForResult, so the list has
		// to pick up the new contact on resume rather than from a result.
		list.findViewById(R.id.addContactBtn).performClick();
		Intent addIntent = shadowOf(list).getNextStartedActivity();
		screen.pause();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, addIntent).setup().get();
		type(add, R.id.addVetName, "Grove Street Pet Hospital");
		type(add, R.id.addVetCity, "St. Louis");
		add.findViewById(R.id.saveBtn).performClick();
		assertTrue(add.isFinishing());
		// Resuming the list re-reads the contacts, so the count rises from 1 to 2.
		screen.resume();

		assertEquals(2, list.getListAdapter().getCount());
		View second = row(list, 1);
		assertEquals("Grove Street Pet Hospital", text(second, R.id.contactName));
		// The new contact has only a city, so the city-state-zip line is just "St. Louis", without
		// the extra spaces the filled rows show.
		assertEquals("St. Louis", text(second, R.id.contactCityStZip));
		// The id is read before the tap and must come back unchanged in the "contactid" result
		// extra.
		long pickedId = list.getListAdapter().getItemId(1);
		tapRow(list, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(pickedId, shadowOf(list).getResultIntent().getLongExtra("contactid", -1));
		PetDbAdapter db = db();
		Cursor c = db.fetchContact(pickedId);
		assertEquals("Grove Street Pet Hospital", c.getString(c.getColumnIndexOrThrow("name")));
		db.close();
	}

	// Job 12: a vet search for a city from Find Pet Care lists its vets nearest first; a tap opens the map.
	@Test
	public void vetSearchListsNearestFirstAndTapOpensMap() throws Exception {
		SearchContactListActivity search = vetSearchFromFindPetCare();
		ListAdapter rows = search(search, "Chicago");
		// The stub's Chicago answer has four vets. They are listed nearest first, with each
		// distance written to one decimal and followed by " mi".
		assertEquals(4, rows.getCount());
		String[] names = { "Lakefront Veterinary Associates", "Lincoln Park Animal Hospital", "Wicker Park Pet Clinic", "Hyde Park Family Vet" };
		String[] miles = { "0.1 mi", "2.9 mi", "3.2 mi", "6.2 mi" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(search, i), R.id.contactName));
			assertEquals(miles[i], text(row(search, i), R.id.contactDistance));
		}
		assertEquals("Chicago IL 60601", text(row(search, 0), R.id.contactCityStZip));
		assertEquals("(312) 555-0201", text(row(search, 0), R.id.contactPhone));

		// Opened from Find Pet Care, a tap opens MapsActivity with the tapped index and the whole
		// result list, and the search screen stays open.
		tapRow(search, 2);
		Intent map = shadowOf(search).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("selectedContact", -1));
		assertEquals(4, ((List<?>) map.getSerializableExtra("contacts")).size());
		assertFalse(search.isFinishing());
	}

	// Job 13: the map opened from a search result: a marker per contact, the tapped one centred with its info window.
	@Test
	public void mapShowsEveryContactAndCentresTheSelectedOne() throws Exception {
		SearchContactListActivity search = vetSearchFromFindPetCare();
		search(search, "Denver CO");
		tapRow(search, 1);
		Intent mapIntent = shadowOf(search).getNextStartedActivity();
		// Each contact in the "contacts" extra is a map of strings. The test reads "Latitude",
		// "Longitude", "Firm_Name" and "Address" from it.
		HashMap<?, ?> chosen = ((List<HashMap<?, ?>>) mapIntent.getSerializableExtra("contacts")).get(1);

		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, mapIntent).setup().get();
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = map.getMarkers();
		// The Denver vet search returns three contacts, and each becomes one marker.
		assertEquals(3, markers.size());
		LatLng where = new LatLng(Double.parseDouble((String) chosen.get("Latitude")), Double.parseDouble((String) chosen.get("Longitude")));
		// The camera centres on the tapped contact's coordinates, parsed from the same strings the
		// list carried.
		assertEquals(where, map.getCameraPosition().getTarget());
		// Exactly one marker may show its info window: the tapped one, titled with its name, with
		// the snippet "<address>, Denver".
		int shown = 0;
		for (Marker m : markers) {
			if (m.isInfoWindowShown()) {
				shown++;
				assertEquals(chosen.get("Firm_Name"), m.getTitle());
				assertEquals(chosen.get("Address") + ", Denver", m.getSnippet());
				assertEquals(where, m.getPosition());
			}
		}
		assertEquals(1, shown);
	}

	// Job 12: a second search pressed while the first runs leaves the first's rows, once shown, as they are.
	@Test
	public void secondSearchLeavesTheShownRowsAlone() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Each background task is stored in held instead of running. That lets the test run
		// Chicago's task (index 0) and Denver's task (index 1) at chosen moments.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			SearchContactListActivity search = vetSearchFromFindPetCare();
			type(search, R.id.searchBox, "Chicago");
			search.findViewById(R.id.searchBtn).performClick();
			// Runs only Chicago's background work. Its rows are posted to the main looper and
			// shown by the idle below.
			held.get(0).run();
			type(search, R.id.searchBox, "Denver");
			search.findViewById(R.id.searchBtn).performClick();
			TestSupport.idle();
			held.get(1).run(); // the Denver search runs while Chicago's four rows are shown
			// Row 3 is Chicago's fourth vet. The map intent must still carry Chicago's contacts,
			// so the Denver search that has since run must not have changed the list behind the
			// rows on screen.
			tapRow(search, 3);
			List<?> contacts = (List<?>) shadowOf(search).getNextStartedActivity().getSerializableExtra("contacts");
			assertEquals("Hyde Park Family Vet", ((HashMap<?, ?>) contacts.get(3)).get("Firm_Name"));
		} finally {
			// Restores the normal executor even when an assertion fails, so later tests run their
			// tasks as usual.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	// Job 10: edits to a stored kennel survive leaving the screen and coming back before Save.
	@Test
	public void contactEditsSurviveAPauseAndResume() {
		long kennel = seedContact("Riverfront Pet Lodge", "St. Louis", "MO", "63102", "kennel", 0);
		ActivityController<AddContactActivity> screen = Robolectric.buildActivity(AddContactActivity.class,
				extras(AddContactActivity.class, "kennel").putExtra("rowid", kennel)).setup();
		// The typed name differs from the stored one. After pause and resume it must still be the
		// typed name, not the stored name reloaded.
		type(screen.get(), R.id.addVetName, "Riverfront Pet Resort");
		screen.pause().resume();
		assertEquals("Riverfront Pet Resort", text(screen.get(), R.id.addVetName));
	}

	// Job 14: the emergency vet, its nearby vets searched once, call / email / map, edit through AddContactActivity.
	@Test
	public void emergencyShowsContactSearchesOnceAndEdits() throws Exception {
		// The emergency flag 1 makes this the contact EmergencyActivity shows, and its city, state
		// and zip drive the nearby search.
		long id = seedContact("Soulard Paws Veterinary", "St. Louis", "MO", "63104", "emergency", 1);
		ActivityController<EmergencyActivity> screen = Robolectric.buildActivity(EmergencyActivity.class).setup();
		EmergencyActivity er = screen.get();
		// The nearby search starts on its own when the screen is created, so the test waits for
		// its adapter.
		TestSupport.waitFor(() -> er.getListAdapter() != null);
		assertEquals("Soulard Paws Veterinary", text(er, R.id.emergencycontactname));
		assertEquals("St. Louis MO 63104", text(er, R.id.emergencycontactcitystatezip));
		assertEquals(4, er.getListAdapter().getCount());
		assertEquals("Soulard Paws Veterinary", text(row(er, 0), R.id.contactName));
		// The emergency vet itself appears first among its nearby results, 0.5 mi away.
		assertEquals("0.5 mi", text(row(er, 0), R.id.contactDistance));
		tapRow(er, 1);
		Intent fromRow = shadowOf(er).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), fromRow.getComponent().getClassName());
		// A tapped nearby row opens the map on that row's index, here 1.
		assertEquals(1, fromRow.getIntExtra("selectedContact", -1));

		er.findViewById(R.id.phoneButton).performClick();
		Intent call = shadowOf(er).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial string is the stored phone number unchanged, parentheses and space included.
		assertEquals("tel:(314) 555-0199", call.getDataString());
		er.findViewById(R.id.emailButton).performClick();
		// The email is sent through a chooser, so the ACTION_SEND intent is read from the
		// chooser's EXTRA_INTENT.
		Intent email = shadowOf(er).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("vet@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		er.findViewById(R.id.mapButton).performClick();
		Intent map = shadowOf(er).getNextStartedActivity();
		// The map button selects index 0. The marker checked below is titled with the emergency
		// vet's name, and its snippet is the street, a comma and the city.
		assertEquals(0, map.getIntExtra("selectedContact", -1));
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, map).setup().get();
		Marker vet = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
		assertEquals("Soulard Paws Veterinary", vet.getTitle());
		assertEquals("1 Main St, St. Louis", vet.getSnippet());

		er.findViewById(R.id.arrowButton).performClick();
		// The arrow opens the form for a result, with the emergency type and the contact's row id.
		IntentForResult edit = shadowOf(er).getNextStartedActivityForResult();
		assertEquals("emergency", edit.intent.getStringExtra("contactType"));
		assertEquals(id, edit.intent.getLongExtra("rowid", 0));
		// Kept so that, after the edit, the test can check that the list is the very same adapter
		// object.
		ListAdapter results = er.getListAdapter();
		screen.pause();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, edit.intent).setup().get();
		assertEquals("Soulard Paws Veterinary", text(add, R.id.addVetName));
		type(add, R.id.addVetPhone, "(314) 555-0777");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("Emergency Vet has been updated.", ShadowToast.getTextOfLatestToast());
		// Hands the form's result to the emergency screen before resume. After resume the new
		// phone number shows, while the nearby results are kept.
		shadowOf(er).receiveResult(edit.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		screen.resume();

		assertEquals("(314) 555-0777", text(er, R.id.emergencycontactphone));
		// No second search: the spinner stays off and the results are the same.
		assertEquals(View.GONE, er.findViewById(R.id.emergencyProgressBar).getVisibility());
		TestSupport.idle();
		// Identity, not equality. A second search would have set a new adapter.
		assertTrue(results == er.getListAdapter());
	}

	// Job 26: each button opens its search; offline the buttons are off with a toast.
	@Test
	public void findPetCareSearchesEachKindAndIsDisabledOffline() throws Exception {
		FindPetCareActivity care = Robolectric.buildActivity(FindPetCareActivity.class).setup().get();
		// The arrays line up by index: button, contact type sent in the intent, and the nearest
		// Denver result for that type.
		int[] buttons = { R.id.findVetButton, R.id.findGroomerButton, R.id.findKennelButton };
		String[] types = { "veterinarian", "groomer", "kennel" };
		String[] nearest = { "Mile High Animal Clinic", "Five Points Fluff & Buff", "Platte River Dog Lodge" };
		for (int i = 0; i < 3; i++) {
			assertTrue(care.findViewById(buttons[i]).isEnabled());
			care.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(care).getNextStartedActivity();
			assertEquals(types[i], started.getStringExtra("contactType"));
			// From Find Pet Care, "true" means a tapped result opens the map.
			assertEquals("true", started.getStringExtra("viewMap"));
			SearchContactListActivity search = Robolectric.buildActivity(SearchContactListActivity.class, started).setup().get();
			search(search, "Denver");
			assertEquals(nearest[i], text(row(search, 0), R.id.contactName));
		}

		// The connected network info is saved so it can be put back after the offline check.
		ConnectivityManager cm = (ConnectivityManager) care.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		goOffline();
		// Connectivity is checked when the screen comes up, so a new screen is built after going
		// offline. The one already open is not used.
		ActivityController<FindPetCareActivity> screen = Robolectric.buildActivity(FindPetCareActivity.class).setup();
		care = screen.get();
		for (int b : buttons)
			assertFalse(care.findViewById(b).isEnabled());
		assertEquals(care.getString(R.string.searchnetworkconnectionerror), ShadowToast.getTextOfLatestToast());

		// back online, the next resume turns them on again
		shadowOf(cm).setActiveNetworkInfo(online);
		// Connectivity is checked again on resume: once back online, a pause and resume enables
		// the buttons again.
		screen.pause().resume();
		for (int b : buttons)
			assertTrue(care.findViewById(b).isEnabled());
	}

	/**
	 * Makes the active network a disconnected Wi-Fi network. It stays that way until a test sets
	 * it again.
	 */
	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	// The dog-park search (as HomeActivity opens it): blank and offline searches are refused, an
	// unknown town replaces the results with the no-results row, whose tap just closes.
	@Test
	public void searchRefusesBlankAndOfflineAndShowsNoResultsRow() throws Exception {
		// Same extras HomeActivity sends for Find Pet Fun: the "dog park" type, "home" as the
		// origin and "true" for the map.
		Intent fromHome = extras(SearchContactListActivity.class, "dog park").putExtra("fromActivity", "home").putExtra("viewMap", "true");
		SearchContactListActivity search = Robolectric.buildActivity(SearchContactListActivity.class, fromHome).setup().get();
		View button = search.findViewById(R.id.searchBtn);
		// The button is off while the box is empty, but any text turns it on, even spaces.
		assertFalse(button.isEnabled());
		type(search, R.id.searchBox, "   ");
		assertTrue(button.isEnabled());
		// A blank place is refused on the click itself: only the toast shows, no spinner appears
		// and no list is set.
		button.performClick();
		assertEquals("Please enter a location to search.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.searchProgressBar).getVisibility());
		assertNull(search.getListAdapter());

		search(search, "St. Louis MO 63104");
		assertEquals("Lafayette Square Dog Run", text(row(search, 0), R.id.contactName));
		search(search, "Springfield");
		// An unknown town gives a single row that holds only the no-results message, replacing the
		// earlier St. Louis rows.
		assertEquals(1, search.getListAdapter().getCount());
		assertEquals("No Dog Park results were found near this location.", text(row(search, 0), R.id.message));
		// Tapping the message row closes the search with RESULT_CANCELED and opens no map.
		tapRow(search, 0);
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());

		// A fresh screen from the same intent, so the offline refusal is checked with no earlier
		// results on screen.
		search = Robolectric.buildActivity(SearchContactListActivity.class, fromHome).setup().get();
		goOffline();
		type(search, R.id.searchBox, "Chicago");
		search.findViewById(R.id.searchBtn).performClick();
		assertEquals(search.getString(R.string.searchnetworkconnectionerror), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, search.findViewById(R.id.searchProgressBar).getVisibility());
	}

	// No contact, no search. W from a typed place (trimmed, comma and spaces encoded) and from the
	// emergency contact's city, state and zip; a blank address searches nothing.
	@Test
	public void searchStringComesFromThePlaceOrTheContactAddress() throws Exception {
		// With no emergency contact in the database, the screen shows the notice, hides the call
		// button and never searches.
		EmergencyActivity none = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		assertEquals("No emergency vet has been added.", text(none, R.id.emergencycontactname));
		assertEquals(View.GONE, none.findViewById(R.id.phoneButton).getVisibility());
		assertNull(none.getListAdapter());

		SearchContactListActivity search = vetSearchFromFindPetCare();
		// Spaces at the ends and a comma with no space after it must still reach the 63110
		// results.
		search(search, "  St. Louis,MO 63110 ");
		assertEquals("Grove Street Pet Hospital", text(row(search, 0), R.id.contactName));

		// An emergency contact with only a zip still searches, and it finds the same nearest vet
		// as the typed place.
		seedContact("Corner Vet", "", "", "63110", "emergency", 1);
		EmergencyActivity er = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		TestSupport.waitFor(() -> er.getListAdapter() != null);
		assertEquals("Grove Street Pet Hospital", text(row(er, 0), R.id.contactName));

		PetDbAdapter db = db();
		// Clears the earlier emergency flag, so the blank-address contact seeded next is the only
		// emergency contact.
		db.setContactEmergencyFlagToDefault();
		db.close();
		seedContact("Nowhere Vet", "", "", "", "emergency", 1);
		EmergencyActivity blank = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		// Only idles, because no search should start. With an empty city, state and zip, the
		// spinner stays hidden and the list stays unset.
		TestSupport.idle();
		assertEquals("Nowhere Vet", text(blank, R.id.emergencycontactname));
		assertEquals(View.GONE, blank.findViewById(R.id.emergencyProgressBar).getVisibility());
		assertNull(blank.getListAdapter());
	}

	// Only a PreferredVendor of "True" shows the mark.
	@Test
	public void preferredVendorIsMarked() throws Exception {
		SearchContactListActivity search = vetSearchFromFindPetCare();
		search(search, "St. Louis MO 63101");
		assertEquals("Gateway Arch Animal Clinic", text(row(search, 0), R.id.contactName));
		// In the stub's St. Louis answer, the first result is marked as a preferred vendor and the
		// second is not.
		assertEquals(View.VISIBLE, row(search, 0).findViewById(R.id.preferredcontact).getVisibility());
		assertEquals(View.GONE, row(search, 1).findViewById(R.id.preferredcontact).getVisibility());
	}

	// An emergency contact replaced from "find near you" keeps the search result and clears every other emergency flag.
	@Test
	public void savingEmergencyContactResetsOtherFlags() throws Exception {
		PetDbAdapter db = db();
		// On an empty database no flag is set, and the call returns false.
		assertFalse(db.setContactEmergencyFlagToDefault());
		db.close();
		// Two flagged emergency contacts. The form then edits the first one, found by its row id.
		long old = seedContact("Old Emergency Clinic", "St. Louis", "MO", "63101", "emergency", 1);
		seedContact("Older Emergency Clinic", "Clayton", "MO", "63105", "emergency", 1);
		long vet = seedContact("Soulard Paws Veterinary", "St. Louis", "MO", "63104", "veterinarian", 0);

		ActivityController<AddContactActivity> screen = Robolectric.buildActivity(AddContactActivity.class,
				extras(AddContactActivity.class, "emergency").putExtra("rowid", old)).setup();
		AddContactActivity add = screen.get();
		assertEquals("Old Emergency Clinic", text(add, R.id.addVetName));
		add.findViewById(R.id.findaVetBtn).performClick();
		IntentForResult find = shadowOf(add).getNextStartedActivityForResult();
		SearchContactListActivity search = Robolectric.buildActivity(SearchContactListActivity.class, find.intent).setup().get();
		search(search, "Denver");
		tapRow(search, 0);
		screen.pause();
		// The same pause, deliver and resume return as in addContactFillsFormFromSearchAndSaves,
		// here replacing the name with the Denver result.
		shadowOf(add).receiveResult(find.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		screen.resume();
		assertEquals("Mile High Animal Clinic", text(add, R.id.addVetName));
		add.findViewById(R.id.saveBtn).performClick();

		db = db();
		Cursor er = db.fetchEmergencyContact();
		// After the save, exactly one contact is flagged: the edited row, keeping its id and
		// taking the search result's name. The second emergency row stays stored but loses its
		// flag.
		assertEquals(1, er.getCount());
		assertEquals(old, er.getLong(0));
		assertEquals("Mile High Animal Clinic", er.getString(er.getColumnIndexOrThrow("name")));
		Cursor other = db.fetchContact(vet);
		assertEquals(0, other.getInt(other.getColumnIndexOrThrow("emergency_vet")));
		// Both emergency-type rows remain. Only their flags changed, and no row was added.
		assertEquals(2, db.fetchContactsByType("emergency").getCount());
		// Now one flag was set, so the reset returns true and leaves no emergency contact.
		assertTrue(db.setContactEmergencyFlagToDefault());
		assertEquals(0, db.fetchEmergencyContact().getCount());
		db.close();
	}

	// Editing a kennel: an emptied name is refused with the toast and nothing stored; a name updates the same row.
	@Test
	public void contactNameIsRequired() throws Exception {
		long kennel = seedContact("Riverfront Pet Lodge", "St. Louis", "MO", "63102", "kennel", 0);
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
				extras(AddContactActivity.class, "kennel").putExtra("rowid", kennel)).setup().get();
		assertEquals("Kennel", text(add, R.id.titleAddVet));
		// An emptied name must block the save: the toast lists Name, the form stays open and the
		// stored row is unchanged.
		type(add, R.id.addVetName, "");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("The following field(s) are mandatory:\nName\n", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		PetDbAdapter db = db();
		Cursor c = db.fetchContact(kennel);
		assertEquals("Riverfront Pet Lodge", c.getString(c.getColumnIndexOrThrow("name")));

		type(add, R.id.addVetName, "Riverfront Pet Resort");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("Kennel has been updated.", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// The save updates the existing row instead of adding one, so kennels still number one.
		c = db.fetchContactsByType("kennel");
		assertEquals(1, c.getCount());
		assertEquals("Riverfront Pet Resort", c.getString(c.getColumnIndexOrThrow("name")));
		db.close();
	}

	// fetchContactsByType keeps types apart; a list of a type with no contacts shows the empty row.
	@Test
	public void contactsAreFetchedByType() throws Exception {
		seedContact("Soulard Paws Veterinary", "St. Louis", "MO", "63104", "veterinarian", 0);
		seedContact("Night Owl Animal ER", "St. Louis", "MO", "63101", "emergency", 1);
		seedContact("Loop Dog Spa", "Chicago", "IL", "60601", "groomer", 0);
		PetDbAdapter db = db();
		Cursor vets = db.fetchContactsByType("veterinarian");
		assertEquals(1, vets.getCount());
		assertEquals("Soulard Paws Veterinary", vets.getString(vets.getColumnIndexOrThrow("name")));
		// A type with no contacts returns an empty cursor, not null.
		assertEquals(0, db.fetchContactsByType("kennel").getCount());
		db.close();

		ContactListActivity groomers = Robolectric.buildActivity(ContactListActivity.class,
				extras(ContactListActivity.class, "groomer")).setup().get();
		assertEquals("Groomers", text(groomers, R.id.title));
		assertEquals("Loop Dog Spa", text(row(groomers, 0), R.id.contactName));
		ContactListActivity kennels = Robolectric.buildActivity(ContactListActivity.class,
				extras(ContactListActivity.class, "kennel")).setup().get();
		assertEquals(1, kennels.getListAdapter().getCount());
		// An empty list still shows one row, with the "No contacts have been added yet." text in
		// the petName view.
		assertEquals("No contacts have been added yet.", text(row(kennels, 0), R.id.petName));
	}
}
