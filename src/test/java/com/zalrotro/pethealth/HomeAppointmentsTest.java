/*
 * Robolectric tests of the home screen, the appointment screens, the appointment database calls
 * and the one-time migration from an old database of JSON rows. openDb and cleanUp run before and
 * after each test. They open and close a PetDbAdapter and delete the old database and its flag
 * file, so no migration prompt carries over into the next test. Migration tests build the old
 * database with oldDatabase, start HomeActivity and answer its Confirm dialog. Appointment tests
 * seed pets and appointments straight into the database and then drive the list and detail
 * screens, reading started intents with next.
 */
package com.zalrotro.pethealth;

import static com.zalrotro.pethealth.TestSupport.start;
import static com.zalrotro.pethealth.TestSupport.text;
import static com.zalrotro.pethealth.TestSupport.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAppointmentsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built for each test but opened only in openDb, so every test body works on an open adapter.
	 */
	private final PetDbAdapter db = new PetDbAdapter(app);
	// The old database: the fixed path HomeActivity checks, and the file its helper opens.
	private final File oldFlag = new File("/data/data/com.zalrotro.pethealth/databases/phdb10112");
	private final File oldDb = app.getDatabasePath("phdb10112");

	@Before
	public void openDb() {
		db.open();
	}

	@After
	public void cleanUp() {
		db.close();
		// Deletes the flag file, then each parent folder while delete succeeds. The loop stops at
		// the first folder that still holds files, since File.delete fails on those, and it never
		// tries the root.
		oldDb.delete();
		for (File f = oldFlag; f != null && !f.getPath().equals("/") && f.delete(); f = f.getParentFile())
			;
	}

	// Job 15: a row reused for a pet without a photo drops the last pet's photo. Job 16: edits
	// to a stored appointment survive a pause and resume before Save.
	@Test
	public void appointmentRowPhotosAndUnsavedEditsKeepToTheirOwn() throws Exception {
		File photo = new File(app.getCacheDir(), "rex.png");
		// Writes a real 400 by 300 PNG, so the row has an image it can load into the ImageView.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		long rex = db.createPet("Rex", null, "Dog", "Male", null, photo.getPath(), null, null);
		long checkup = appointment("Checkup", time(2030, Calendar.MAY, 8, 9, 50), "Rex", rex);
		appointment("Bath", time(2030, Calendar.JUNE, 1, 14, 0), "Bella", pet("Bella"));
		ListView rows = start(AppointmentListActivity.class, allPetsList()).getListView();
		Cursor first = (Cursor) rows.getAdapter().getItem(0);
		// The order of the two rows is not assumed. If row 0 has no photo, Rex's row is at
		// position 1, so withPhoto is 1 and the other row is 0.
		int withPhoto = first.isNull(first.getColumnIndexOrThrow("photo")) ? 1 : 0;
		View row = rows.getAdapter().getView(withPhoto, null, rows);
		assertNotNull(((ImageView) row.findViewById(R.id.imageHolder)).getDrawable());
		// Passes the photo row back in as the recycled view for the pet without a photo, and its
		// image must be cleared.
		rows.getAdapter().getView(1 - withPhoto, row, rows);
		assertNull(((ImageView) row.findViewById(R.id.imageHolder)).getDrawable());

		ActivityController<AppointmentDetailActivity> screen = Robolectric.buildActivity(AppointmentDetailActivity.class,
				new Intent(app, AppointmentDetailActivity.class).putExtra("_id", checkup).putExtra("petName", "All Pets")).setup();
		((EditText) screen.get().findViewById(R.id.apptTitle)).setText("Dental checkup");
		// The unsaved title must survive pause and resume, rather than being replaced by the
		// stored "Checkup".
		screen.pause().resume();
		assertEquals("Dental checkup", text(screen.get(), R.id.apptTitle));
	}

	@Test
	public void homeButtonsOpenTheirScreensAndSendEvents() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		// The three arrays line up by index: button, screen it opens, and the event label sent for
		// it.
		int[] buttons = { R.id.petometer_btn, R.id.my_pets_btn, R.id.find_pet_fun_btn, R.id.find_pet_care_btn,
				R.id.pet_tips_btn, R.id.appointments_btn, R.id.blog_btn };
		Class<?>[] screens = { PetometerLandingActivity.class, MyPetsListActivity.class, SearchContactListActivity.class,
				FindPetCareActivity.class, TipsActivity.class, AppointmentListActivity.class, BlogListActivity.class };
		String[] labels = { "Home - Petometer", "Home - My Pets", "Home - Find Pet Fun", "Home - Find Pet Care",
				"Home - Pet Tips", "Home - Appointments", "Home - Blog" };
		Intent[] started = new Intent[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			// The number of hits before the click is taken, so each button must add exactly one
			// hit, at that index.
			int hits = hits().size();
			home.findViewById(buttons[i]).performClick();
			TestSupport.idle();
			started[i] = next(home);
			assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
			assertEquals(hits + 1, hits().size());
			Map<String, String> hit = hits().get(hits);
			assertEquals(Arrays.asList("ui_action", "button_press", labels[i]),
					Arrays.asList(hit.get("category"), hit.get("action"), hit.get("label")));
		}
		// Find Pet Fun opens the dog-park search with the map on. Appointments opens the all-pets
		// list, using id 0 and "All Pets".
		assertEquals("dog park", started[2].getStringExtra("contactType"));
		assertEquals("true", started[2].getStringExtra("viewMap"));
		assertEquals(0L, started[5].getLongExtra("_id", -1));
		assertEquals("All Pets", started[5].getStringExtra("petName"));
	}

	@Test
	public void migrationYesCopiesAccountPetsAndAppointments() throws Exception {
		// One Account row, one PetsModel row and one AppointmentsModel row. Each is a JSON string
		// under the old underscore keys.
		oldDatabase(new String[] { "{\"_emergencyName\":\"Night Vet\",\"_emergencyAddress\":\"1 Elm St\","
				+ "\"_emergencyEmail\":\"night@vet.example\",\"_emergencyPhone\":\"555-0100\"}" },
				new String[] { oldPet("_name", "Rex", "_birthday", "May 22, 2011", "_species", "Dog", "_gender", "Male",
						"_breed", "Beagle", "_vetName", "Dr. Vet", "_vetPhone", "555-0101", "_groomerName", "Suds",
						"_kennelName", "Pawtel", "_weight", "30", "_neutered", "Yes", "_color", "Brown", "_eyecolor", "Amber",
						"_coat", "Short", "_markings", "White paw", "_tab", "T-1", "_chip", "C-9",
						"_vaccinations", "Distemper", "_currentMedications", "Heartgard", "_medicalAllergies", "Pollen",
						"_diet", "Kibble", "_medicalInsurance", "PetPlan", "_medicalNotes", "Calm",
						"_dentalSurgeries", "Extraction", "_rabiesVaccine", "2012") },
				new String[] { "{\"_dateValue\":\"May 8, 2012 09:50 AM\",\"_petName\":\"Rex\"}" });
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertEquals("Confirm", shadowOf(confirm).getTitle());
		// Answers the migration prompt with Yes, then idles so the copy finishes and its toast
		// shows.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(app.getString(R.string.databaseupdate), ShadowToast.getTextOfLatestToast());

		Cursor emergency = db.fetchEmergencyContact();
		assertEquals(1, emergency.getCount());
		assertEquals("Night Vet", string(emergency, "name"));
		assertEquals("555-0100", string(emergency, "phone"));
		Cursor pets = db.fetchAllPets();
		assertEquals(1, pets.getCount());
		pets.moveToFirst();
		long rex = pets.getLong(0);
		Cursor pet = db.fetchPet(rex);
		// The birthday is rewritten from "May 22, 2011" to "05-22-2011", while the other fields
		// are copied as they are.
		assertEquals(Arrays.asList("Rex", "05-22-2011", "Dog", "Male", "Beagle", "30", "Yes", "Brown", "Amber", "Short",
				"White paw", "T-1", "C-9"), Arrays.asList(string(pet, "name"), string(pet, "birthday"),
				string(pet, "species"), string(pet, "gender"), string(pet, "breed"), string(pet, "weight"),
				string(pet, "spayNeutered"), string(pet, "color"), string(pet, "eyeColor"), string(pet, "coat"),
				string(pet, "markings"), string(pet, "tagNo"), string(pet, "chipNo")));
		// The old vet fields become a veterinarian contact. It is linked from the pet's primaryVet
		// and points back through pet_id.
		Cursor vet = db.fetchContact(pet.getLong(pet.getColumnIndexOrThrow("primaryVet")));
		assertEquals(Arrays.asList("Dr. Vet", "veterinarian", "555-0101", String.valueOf(rex)), Arrays.asList(
				string(vet, "name"), string(vet, "type"), string(vet, "phone"), string(vet, "pet_id")));
		assertEquals("Suds", string(db.fetchContact(pet.getLong(pet.getColumnIndexOrThrow("groomer"))), "name"));
		// The kennel becomes a kennel contact, found here by its type.
		assertEquals("Pawtel", string(db.fetchContactsByType("kennel"), "name"));

		// each migrated note opens in MedicalDetailActivity as MedicalActivity would open it
		List<String> notes = new ArrayList<String>();
		Cursor medical = db.fetchMedicalByPetOnlyMedical(rex);
		while (medical.moveToNext()) {
			String type = string(medical, "type");
			// Opens each record with the extras MedicalActivity uses: row id, pet id and medical
			// type.
			MedicalDetailActivity detail = start(MedicalDetailActivity.class, new Intent(app, MedicalDetailActivity.class)
					.putExtra("rowId", medical.getLong(0)).putExtra("petId", rex).putExtra("medicalType", type));
			assertEquals(type, text(detail, R.id.title));
			assertEquals("Rex", text(detail, R.id.petName));
			// Vaccination and surgery records show their text in the name field. Every other type
			// shows it in the insurance-info field.
			int field = type.equals("Vaccinations") || type.equals("Surgeries") ? R.id.medicalname : R.id.medicalinsuranceinfo;
			notes.add(type + ": " + text(detail, field));
		}
		// Sorted because the cursor's order is not part of what is checked.
		Collections.sort(notes);
		// Eight records come from the filled fields, and the empty medical fields make none.
		// Medications and dental surgeries get a prefix, and the rabies year becomes a second
		// vaccination.
		assertEquals(Arrays.asList("Allergies: Pollen", "Diet: Kibble", "Insurance: PetPlan",
				"Medications: Current meds - Heartgard", "Notes: Calm", "Surgeries: Dental Surgeries - Extraction",
				"Vaccinations: Distemper", "Vaccinations: Rabies - 2012"), notes);

		Cursor appts = db.fetchAllAppointmentsByPet(rex);
		assertEquals(1, appts.getCount());
		// A migrated appointment gets this fixed title and the Veterinarian type. Its start is
		// parsed from "May 8, 2012 09:50 AM".
		assertEquals("Migrated appointment", string(appts, "appointmentTitle"));
		assertEquals("Veterinarian", string(appts, "appointmentType"));
		assertEquals(time(2012, Calendar.MAY, 8, 9, 50), appts.getLong(appts.getColumnIndexOrThrow("appointmentFromDate")));

		assertSecondStartShowsNoDialog();
	}

	@Test
	public void migrationNoOnlyRecordsIt() throws Exception {
		// A pet row is present, so answering No must leave it uncopied.
		oldDatabase(new String[0], new String[] { oldPet("_name", "Rex", "_birthday", "May 22, 2011") }, new String[0]);
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(0, db.fetchAllPets().getCount());
		// No still writes the migration record, which is what stops the prompt next time.
		assertEquals(1, db.migrationRecordExists().getCount());
		assertSecondStartShowsNoDialog();
	}

	@Test
	public void appointmentListShowsAllPetsOrOnePet() {
		HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
		home.findViewById(R.id.appointments_btn).performClick();
		Intent allPets = next(home);
		AppointmentListActivity list = start(AppointmentListActivity.class, allPets);
		assertEquals("All Pets", text(list, R.id.petName));
		assertEquals(1, list.getListView().getCount());
		// With no appointments, the list shows a single no-items row, and tapping it starts
		// nothing.
		assertEquals("No appointments have been scheduled.", rowText(list.getListView(), 0, R.id.noitems));
		shadowOf(list.getListView()).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());

		long rex = pet("Rex");
		long bella = pet("Bella");
		appointment("Checkup", time(2012, Calendar.MAY, 8, 9, 50), "Rex", rex);
		// Bath is linked to both pets, so the all-pets list grows to three rows.
		long bath = appointment("Bath", time(2012, Calendar.JUNE, 1, 14, 0), "Rex, Bella", rex, bella);
		list = start(AppointmentListActivity.class, allPets);
		assertEquals(3, list.getListView().getCount());

		// Bella's list, as her pet screen opens it
		ViewPetActivity view = start(ViewPetActivity.class, new Intent(app, ViewPetActivity.class).putExtra("_id", bella));
		view.findViewById(R.id.appointmentsButton).performClick();
		// Bella's list is opened from her pet screen's button, so its intent is the one
		// ViewPetActivity sends.
		list = start(AppointmentListActivity.class, next(view));
		ListView rows = list.getListView();
		assertEquals("Bella", text(list, R.id.petName));
		assertEquals(1, rows.getCount());
		// Each row shows the title, the pet names label as stored, the date as "Fri, Jun 01, 2012"
		// and the 12-hour time.
		assertEquals(Arrays.asList("Bath", "Rex, Bella", "Fri, Jun 01, 2012", "2:00 PM"), Arrays.asList(
				rowText(rows, 0, R.id.apptTitle), rowText(rows, 0, R.id.petName), rowText(rows, 0, R.id.apptFromDate),
				rowText(rows, 0, R.id.apptFromTime)));
		shadowOf(rows).performItemClick(0);
		Intent edit = next(list);
		assertEquals(AppointmentDetailActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(bath, edit.getLongExtra("_id", 0));
		list.findViewById(R.id.addApptBtn).performClick();
		Intent add = next(list);
		assertEquals(AppointmentDetailActivity.class.getName(), add.getComponent().getClassName());
		// The add button sends the "add" action and the list's pet name, but no _id, which marks a
		// new appointment.
		assertEquals("add", add.getStringExtra("action"));
		assertEquals("Bella", add.getStringExtra("petName"));
		assertFalse(add.hasExtra("_id"));
	}

	@Test
	public void appointmentDetailCreatesUpdatesAndDeletes() {
		long rex = pet("Rex");
		long bella = pet("Bella");
		AppointmentListActivity list = start(AppointmentListActivity.class, allPetsList());
		list.findViewById(R.id.addApptBtn).performClick();
		AppointmentDetailActivity detail = start(AppointmentDetailActivity.class, next(list));
		// A new appointment defaults to the "Other" type and hides Delete.
		assertEquals("Other", text(detail, R.id.apptType));
		assertEquals(View.GONE, detail.findViewById(R.id.deleteBtn).getVisibility());
		detail.findViewById(R.id.calendarContainer).performClick();
		detail.findViewById(R.id.saveBtn).performClick(); // rejected: no title, so no calendar event
		assertNull(shadowOf(detail).getNextStartedActivity());
		((EditText) detail.findViewById(R.id.apptTitle)).setText("Checkup");
		detail.findViewById(R.id.typeContainer).performClick();
		// Item 4 of the type dialog is Grooming.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("Grooming", text(detail, R.id.apptType));
		choosePets(detail, 0);
		assertEquals("Rex", text(detail, R.id.apptSelectPets));
		detail.findViewById(R.id.fromDateButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, Calendar.JUNE, 15);
		// clickButton idles before and after the click, so the dialog's listener has run before
		// the labels are read.
		clickButton(date, DialogInterface.BUTTON_POSITIVE);
		detail.findViewById(R.id.fromTimeButton).performClick();
		TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
		clock.updateTime(14, 30);
		clickButton(clock, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sat, Jun 15, 2030", text(detail, R.id.fromDateButton));
		assertEquals("2:30 PM", text(detail, R.id.fromTimeButton));
		detail.findViewById(R.id.saveBtn).performClick();
		TestSupport.idle();
		Intent calendar = next(detail);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Checkup", calendar.getStringExtra("title"));
		// Compared in whole minutes (milliseconds divided by 60000), because the seconds in the
		// calendar intent are not set by the pickers.
		assertEquals(time(2030, Calendar.JUNE, 15, 14, 30) / 60000, calendar.getLongExtra("beginTime", 0) / 60000);
		// The calendar edit is the only activity the save starts.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertTrue(detail.isFinishing());
		assertEquals("Appointment created for Rex.", ShadowToast.getTextOfLatestToast());
		Cursor stored = db.fetchAllAppointmentsByPet(rex);
		assertEquals(1, stored.getCount());
		assertEquals("Grooming", string(stored, "appointmentType"));
		long id = stored.getLong(0);

		// tap the row: move the appointment from Rex to Bella
		list = start(AppointmentListActivity.class, allPetsList());
		shadowOf(list.getListView()).performItemClick(0);
		detail = start(AppointmentDetailActivity.class, next(list));
		assertEquals("Checkup", text(detail, R.id.apptTitle));
		assertEquals("Rex", text(detail, R.id.apptSelectPets));
		// Row 0 unticks Rex and row 1 ticks Bella, so the label becomes just "Bella".
		choosePets(detail, 0, 1);
		assertEquals("Bella", text(detail, R.id.apptSelectPets));
		detail.findViewById(R.id.saveBtn).performClick();
		TestSupport.idle();
		// Moving the appointment removes Rex's link and adds Bella's, and the toast reports the
		// removal for Rex.
		assertEquals("Appointment removed for Rex.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.fetchAllAppointmentsByPet(rex).getCount());
		assertEquals(1, db.fetchAllAppointmentsByPet(bella).getCount());

		detail = start(AppointmentDetailActivity.class, new Intent(app, AppointmentDetailActivity.class)
				.putExtra("_id", id).putExtra("petName", "All Pets"));
		detail.findViewById(R.id.deleteBtn).performClick();
		TestSupport.idle();
		// Delete asks first, and only the positive button removes the appointment.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("The appointment has been deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		assertEquals(0, db.fetchAllAppointments().getCount());
		// Adds a link again for the deleted id. fetchAppointment must still find no row, because
		// it reads the appointment row itself.
		db.createAppointmentDetail(id, (int) rex);
		assertEquals(0, db.fetchAppointment(id).getCount()); // the appointment row is gone as well
	}

	@Test
	public void appointmentEntryScreenOpensNewAppointmentAndList() {
		pet("Rex");
		AppointmentActivity entry = start(AppointmentActivity.class, new Intent(app, AppointmentActivity.class));
		entry.findViewById(R.id.createApptButton).performClick();
		AppointmentDetailActivity detail = start(AppointmentDetailActivity.class, next(entry));
		assertEquals("", text(detail, R.id.apptTitle));
		// With a single pet, a new appointment from the entry screen starts with that pet chosen.
		assertEquals("Rex", text(detail, R.id.apptSelectPets)); // the only pet is chosen
		assertEquals(View.GONE, detail.findViewById(R.id.deleteBtn).getVisibility());
		entry.findViewById(R.id.viewApptButton).performClick();
		AppointmentListActivity list = start(AppointmentListActivity.class, next(entry));
		assertEquals("All Pets", text(list, R.id.petName));
		assertEquals("No appointments have been scheduled.", rowText(list.getListView(), 0, R.id.noitems));
	}

	// Blank names make no contacts, a bad birthday is left out, a broken row is dropped with a
	// toast, and an appointment links only to a pet of exactly its name.
	@Test
	public void migrationMapsOldRowsByTheirRules() throws Exception {
		// Each old row tests a rule. A blank emergency name makes no contact. "22/05/2011" does
		// not parse, so the birthday is left empty. A vet name of one space makes no vet. "Ghost"
		// lacks _birthday and is dropped with a toast. Only the "Rex" appointment links to a pet,
		// not the one for "rex".
		oldDatabase(new String[] { "{\"_emergencyName\":\"  \",\"_emergencyAddress\":\"\",\"_emergencyEmail\":\"\","
				+ "\"_emergencyPhone\":\"\"}" },
				new String[] { oldPet("_name", "Rex", "_birthday", "22/05/2011", "_vetName", " "), "{\"_name\":\"Ghost\"}" },
				new String[] { "{\"_dateValue\":\"May 8, 2012 09:50 AM\",\"_petName\":\"Rex\"}",
						"{\"_dateValue\":\"June 1, 2012 02:00 PM\",\"_petName\":\"rex\"}" });
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("JSON exception. No value for _birthday"));
		assertEquals(0, db.fetchEmergencyContact().getCount());
		assertEquals(0, db.fetchContactsByType("veterinarian").getCount());
		Cursor pets = db.fetchAllPets();
		assertEquals(1, pets.getCount());
		pets.moveToFirst();
		assertEquals("Rex", string(pets, "name"));
		assertNull(string(pets, "birthday"));
		assertTrue(pets.isNull(pets.getColumnIndexOrThrow("primaryVet")));
		// All of Rex's medical fields are empty, so no medical records are made.
		assertEquals(0, db.fetchMedicalByPetOnlyMedical(pets.getLong(0)).getCount());
		Cursor appts = db.fetchAllAppointments();
		assertEquals(1, appts.getCount());
		appts.moveToFirst();
		assertEquals(time(2012, Calendar.MAY, 8, 9, 50), appts.getLong(appts.getColumnIndexOrThrow("appointmentFromDate")));
	}

	@Test
	public void appointmentJoinsFollowThePetLinks() {
		long rex = pet("Rex");
		long bella = pet("Bella");
		// The "Nobody" appointment below has no links and is left out of every joined fetch.
		long late = appointment("Late", time(2013, Calendar.JANUARY, 2, 10, 0), "Rex, Bella", rex, bella);
		long early = appointment("Early", time(2012, Calendar.JANUARY, 2, 10, 0), "Rex", rex);
		appointment("Nobody", time(2012, Calendar.MARCH, 2, 10, 0), "");
		assertEquals(3, db.fetchAllAppointments().getCount()); // one row per linked pet
		assertEquals(Arrays.asList("Early", "Late"), titles(db.fetchAllAppointmentsByPet(rex)));
		assertEquals(Arrays.asList("Late"), titles(db.fetchAllAppointmentsByPet(bella)));

		// Removes only Rex's link to "Late". Bella's link and the appointment row stay.
		assertTrue(db.deleteAppointmentDetailPet(late, rex));
		assertEquals(Arrays.asList("Early"), titles(db.fetchAllAppointmentsByPet(rex)));
		assertEquals(Arrays.asList("Late"), titles(db.fetchAllAppointmentsByPet(bella)));
		// Removes every link Rex still has. A second call finds none and returns false.
		assertTrue(db.deleteAppointmentDetailPetOnly(rex));
		assertFalse(db.deleteAppointmentDetailPetOnly(rex));
		assertEquals(0, db.fetchAllAppointmentsByPet(rex).getCount());
		// The one row left is Bella's link to "Late".
		assertEquals(1, db.fetchAllAppointments().getCount());
		assertEquals(0, db.fetchAppointmentDetail(early).getCount());
	}

	@Test
	public void appointmentSaveNeedsTitleAndPet() {
		pet("Rex");
		pet("Bella");
		String header = "The following field(s) are mandatory:\n";
		AppointmentDetailActivity detail = start(AppointmentDetailActivity.class, new Intent(app,
				AppointmentDetailActivity.class).putExtra("action", "add").putExtra("petName", "All Pets"));
		detail.findViewById(R.id.saveBtn).performClick();
		// Each missing field adds its own line after the header, title first and then pet.
		assertEquals(header + "Please enter a Title.\nPlease select a pet.\n", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.apptTitle)).setText("Walk");
		detail.findViewById(R.id.saveBtn).performClick();
		assertEquals(header + "Please select a pet.\n", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());

		// from Rex's list Rex is chosen; clearing him brings back the prompt, which counts as none
		detail = start(AppointmentDetailActivity.class, new Intent(app, AppointmentDetailActivity.class)
				.putExtra("action", "add").putExtra("petName", "Rex"));
		assertEquals("Rex", text(detail, R.id.apptSelectPets));
		// Row 0 unticks the preselected Rex, and the label falls back to the "Select Pets" prompt.
		choosePets(detail, 0);
		assertEquals("Select Pets", text(detail, R.id.apptSelectPets));
		((EditText) detail.findViewById(R.id.apptTitle)).setText("Walk");
		detail.findViewById(R.id.saveBtn).performClick();
		// The prompt text is not taken as a pet name, so the save is still refused and nothing is
		// stored.
		assertEquals(header + "Please select a pet.\n", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		assertEquals(0, db.fetchAllAppointments().getCount());
	}


	private static Intent next(Activity activity) {
		// Takes the next started intent off the shadow's queue, so each call returns a different
		// intent and fails when none is left.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private Intent allPetsList() {
		// An _id of 0 together with "All Pets" opens the list for every pet, as the home screen
		// sends it.
		return new Intent(app, AppointmentListActivity.class).putExtra("_id", 0L).putExtra("petName", "All Pets");
	}


	private static String rowText(ListView list, int position, int id) {
		return text(TestSupport.row(list, position), id);
	}

	private static String string(Cursor cursor, String column) {
		// Moves only when the cursor has not been positioned yet. A cursor already on a row, as in
		// titles, is read where it stands.
		if (cursor.isBeforeFirst())
			cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static List<String> titles(Cursor cursor) {
		List<String> titles = new ArrayList<String>();
		// moveToPosition(-1) rewinds first, so a cursor that was read before still yields every
		// title.
		for (cursor.moveToPosition(-1); cursor.moveToNext();)
			titles.add(string(cursor, "appointmentTitle"));
		return titles;
	}

	private static void clickButton(AlertDialog dialog, int which) {
		// Idles before the click, so the dialog is fully shown, and after it, so the click's
		// effects are done.
		TestSupport.idle();
		dialog.getButton(which).performClick();
		TestSupport.idle();
	}

	/** Ticks or clears the given rows of the pets dialog and applies. */
	private static void choosePets(AppointmentDetailActivity detail, int... rows) {
		detail.findViewById(R.id.selectpetscontainer).performClick();
		TestSupport.idle();
		AlertDialog pets = ShadowAlertDialog.getLatestAlertDialog();
		// Each click toggles that row, so a row ticked before is cleared.
		for (int row : rows)
			shadowOf(pets).clickOnItem(row);
		clickButton(pets, DialogInterface.BUTTON_POSITIVE);
	}

	private List<Map<String, String>> hits() {
		// Every event the tracker records in this test, in order. Each hit is a map holding
		// category, action and label.
		return EasyTracker.getInstance(app).getHits();
	}

	private long pet(String name) {
		// Every test pet shares the same birthday, species, gender and breed, and has no photo.
		return db.createPet(name, "01-02-2015", "Dog", "Male", "Beagle", null, null, null);
	}

	private long appointment(String title, long when, String petNames, long... pets) {
		// Stores the appointment with the given pet names label, then adds one link per pet id,
		// cast to int. With no ids, the appointment has no links.
		long id = db.createAppointment(title, "Veterinarian", when, "", petNames);
		for (long pet : pets)
			db.createAppointmentDetail(id, (int) pet);
		return id;
	}

	/** An old PetsModel row: every key the migration reads, empty unless given. */
	private static String oldPet(String... keysAndValues) throws Exception {
		JSONObject pet = new JSONObject();
		// Every key gets an underscore and an empty value. oldPet("_name", "Rex") therefore holds
		// all these keys, with only _name set to "Rex".
		for (String key : ("name birthday species gender breed vetName vetAddress vetEmail vetPhone groomerName "
				+ "groomerAddress groomerEmail groomerPhone kennelName kennelAddress kennelEmail kennelPhone weight neutered "
				+ "color eyecolor coat markings tab chip vaccinations currentMedications medicalAllergies diet "
				+ "medicalInsurance medicalNotes painMedications dentalAllergies dentalInsurance dentalSurgeries dentalNotes "
				+ "rabiesVaccine").split(" "))
			pet.put("_" + key, "");
		// Arguments are read as key and value pairs, so an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			pet.put(keysAndValues[i], keysAndValues[i + 1]);
		return pet.toString();
	}

	private void oldDatabase(String[] account, String[] pets, String[] appointments) throws Exception {
		// The flag file at the fixed path and the database at the app's database path are both
		// created, since the test treats them as two separate checks.
		oldFlag.getParentFile().mkdirs();
		oldFlag.createNewFile();
		oldDb.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
		String[] tables = { "Account", "PetsModel", "AppointmentsModel" };
		String[][] rows = { account, pets, appointments };
		for (int t = 0; t < tables.length; t++) {
			// Each old table has a single json text column, with one inserted row per given
			// string.
			old.execSQL("create table " + tables[t] + " (json text)");
			for (String row : rows[t]) {
				ContentValues values = new ContentValues();
				values.put("json", row);
				old.insert(tables[t], null, values);
			}
		}
		old.close();
	}

	private void assertSecondStartShowsNoDialog() {
		// Counts the dialogs shown so far. Starting Home again must add none, because the
		// migration record exists.
		int shown = ShadowDialog.getShownDialogs().size();
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** No pets to link appointments to, and a date in another form: the migration still finishes; that row is dropped with a toast. */
	@Test
	public void migrationFinishesWithoutPetsAndWithABadDate() throws Exception {
		// The first date is not in the "May 8, 2012 09:50 AM" form the migration parses, and there
		// are no pets to link either row to.
		oldDatabase(new String[0], new String[0], new String[] { "{\"_dateValue\":\"2012-05-08 09:50\",\"_petName\":\"Rex\"}",
				"{\"_dateValue\":\"May 8, 2012 09:50 AM\",\"_petName\":\"Rex\"}" });
		start(HomeActivity.class, new Intent(app, HomeActivity.class));
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The bad row gives a toast with the parse message, but the migration still ends with the
		// update toast and writes its record.
		assertTrue(ShadowToast.showedToast("Parse exception. Unparseable date: \"2012-05-08 09:50\""));
		assertEquals(app.getString(R.string.databaseupdate), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.migrationRecordExists().getCount());
	}
}
