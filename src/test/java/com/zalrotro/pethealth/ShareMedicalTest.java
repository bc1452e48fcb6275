/*
 * Drives the pet, share and medical screens through their real clicks and dialogs under
 * Robolectric, then checks the intents they start, the toasts they show and the rows left in the
 * database. seedPet writes one shared fixture through PetDbAdapter, and each test opens and closes
 * its own adapter around its reads and writes. The share helper covers one full round trip: tap
 * Share on the pet screen, build SharePetActivity from the intent started for a result, pick the
 * channel, recipient and info in its dialogs, press Send, hand the result back, and return
 * whatever the pet screen starts next. The expected share texts are assembled from constants that
 * mirror seedPet's contacts and identification.
 */
package com.zalrotro.pethealth;

import static com.zalrotro.pethealth.TestSupport.count;
import static com.zalrotro.pethealth.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareMedicalTest {

	/**
	 * The application context is used to build every intent, read string resources and open the
	 * database adapter.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Expected header block for the pet seedPet creates; the Birthday line is expected to be empty
	 * for that pet.
	 */
	private static final String PET_INFO = "Pet Information:\nName: Rex\nBirthday: \nGender: Male\nBreed: Beagle\n";
	/**
	 * Expected Identification block, matching the weight and tag seedPet stores through
	 * updatePetIdentification.
	 */
	private static final String IDENTIFICATION = "Weight: 30\nTag: T-9\nSpayed/Neutered: Yes\n";
	/**
	 * Each contact block begins with a blank line and joins street, city, state and zip on one
	 * Address line.
	 */
	private static final String VET = "\nVeterinarian Information:\nName: Dr. Vet\nAddress: 1 Main St, St. Louis MO 63101\n"
			+ "Phone: 3145550101\nEmail: vet@example.com\n";
	private static final String GROOMER = "\nGroomer Information:\nName: Fluffy Cuts\nAddress: 2 Oak St, St. Louis MO 63104\n"
			+ "Phone: 3145550102\nEmail: groom@example.com\n";

	// Job 9: edits to a stored record survive a pause and resume before Save.
	@Test
	public void medicalDetailKeepsUnsavedEditsOnResume() {
		long pet = seedPet(false);
		PetDbAdapter db = new PetDbAdapter(app).open();
		// A Diet record keeps only its text, with no name and no date; that text is what the
		// detail screen shows in medicalinsuranceinfo.
		long row = db.createMedical(pet, "Diet", null, null, "Kibble");
		db.close();
		// The detail screen reads rowId, petId and medicalType; a nonzero rowId makes it load the
		// stored record.
		ActivityController<MedicalDetailActivity> screen = Robolectric.buildActivity(MedicalDetailActivity.class,
				new Intent(app, MedicalDetailActivity.class).putExtra("rowId", row).putExtra("petId", pet)
						.putExtra("medicalType", "Diet")).setup();
		assertEquals("Kibble", text(screen.get(), R.id.medicalinsuranceinfo));
		((EditText) screen.get().findViewById(R.id.medicalinsuranceinfo)).setText("Raw food");
		// No Save happens between the edit and the pause, so the assertion passes only if resuming
		// keeps the typed text rather than reloading "Kibble" from the row.
		screen.pause().resume();
		assertEquals("Raw food", text(screen.get(), R.id.medicalinsuranceinfo));
	}

	@Test
	public void sharePetInfoByEmailWithEmergencyVet() {
		// Passing true also seeds the emergency contact, which this test selects as the recipient.
		ViewPetActivity view = viewPet(seedPet(true));
		// Identification comes chosen; add Emergency Veterinarian, Veterinarian and Groomer; email the emergency vet
		Intent chooser = share(view, 0, 0, 1, 2, 3);

		// For email the pet screen wraps the send intent in a chooser, and the actual mail intent
		// is the chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"er@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Rex Information", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The sections follow the order of the chosen info: identification, then emergency vet,
		// vet and groomer.
		assertEquals(PET_INFO + IDENTIFICATION
				+ "\nEmergency Vet Information:\nName: Pet ER\nAddress: 3 Elm St, St. Louis MO 63110\n"
				+ "Phone: 3145550103\nEmail: er@example.com\n" + VET + GROOMER,
				mail.getStringExtra(Intent.EXTRA_TEXT));

		// sharing again starts from the choice just sent
		view.findViewById(R.id.shareButton).performClick();
		// The second request intent carries the previous choice, so the fresh share screen shows
		// all four items already selected.
		Intent again = shadowOf(view).getNextStartedActivityForResult().intent;
		SharePetActivity share = Robolectric.buildActivity(SharePetActivity.class, again).setup().get();
		assertEquals("Info to Share: Identification, Emergency Veterinarian, Veterinarian, Groomer", text(share, R.id.shareInfoType));
	}

	@Test
	public void shareWithoutEmergencyVetSendsByChosenChannelToChosenRecipient() {
		long pet = seedPet(false);
		PetDbAdapter db = new PetDbAdapter(app).open();
		// Calendar months are 0-based, so month 2 is March, and the record later prints as
		// 03-05-2024.
		db.createMedical(pet, "Vaccinations", "Rabies", new GregorianCalendar(2024, 2, 5).getTimeInMillis(), null);
		db.createMedical(pet, "Notes", null, null, "Eats grass");
		db.close();
		ViewPetActivity view = viewPet(pet);

		// Kennel and Medical instead of Identification, emailed to the vet
		Intent mail = share(view, 0, 1, 0, 4, 5).getParcelableExtra(Intent.EXTRA_INTENT);
		// With no kennel linked, the Kennel section is a single sentence. The Medical section
		// lists each record as its type, then its name and date or its text.
		String text = PET_INFO + "\nNo kennel has been assigned.\n"
				+ "\nMedical Information\nVaccinations:  Rabies 03-05-2024\nNotes:  Eats grass\n";
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

		// recipient index: emergency vet, vet, groomer, kennel, other; blank addresses warn
		String[] emails = {"", "vet@example.com", "groom@example.com", "", ""};
		String[] phones = {"", "3145550101", "3145550102", "", ""};
		// Each recipient index is sent once by email (using 0) and once by SMS (using 1), and the
		// shared text must be the same both times.
		for (int with = 0; with < 5; with++) {
			// The toast log is cleared before each send, so latestToast reports only this send's
			// warning or null.
			ShadowToast.reset();
			mail = share(view, 0, with).getParcelableExtra(Intent.EXTRA_INTENT);
			assertArrayEquals(new String[] {emails[with]}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
			// A warning toast is expected only when the recipient's address is blank. Those are
			// the unseeded emergency vet, the missing kennel and "other".
			assertEquals(emails[with].isEmpty() ? app.getString(R.string.emptyemail) : null, latestToast());

			ShadowToast.reset();
			// SMS does not go through a chooser; the started intent is the SMS view intent itself,
			// carrying the address and sms_body extras.
			Intent sms = share(view, 1, with);
			assertEquals(Intent.ACTION_VIEW, sms.getAction());
			assertEquals("vnd.android-dir/mms-sms", sms.getType());
			assertEquals(phones[with], sms.getStringExtra("address"));
			assertEquals(text, sms.getStringExtra("sms_body"));
			assertEquals(phones[with].isEmpty() ? app.getString(R.string.emptyphone) : null, latestToast());
		}
	}

	@Test
	public void shareRefusesSendWithoutInfo() {
		ViewPetActivity view = viewPet(seedPet(false));
		// Taps Share directly instead of using the share helper, because that helper expects Send
		// to succeed.
		view.findViewById(R.id.shareButton).performClick();
		SharePetActivity share = Robolectric.buildActivity(SharePetActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
		share.findViewById(R.id.shareInfoTypeContainer).performClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);  // uncheck the preset Identification
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		share.findViewById(R.id.sendBtn).performClick();
		// With no info selected, Send shows the mandatory-fields toast naming "Info to share", and
		// the screen stays open, so no result goes back.
		assertEquals("The following field(s) are mandatory:\nInfo to share\n", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
	}

	@Test
	public void medicalRecordsAddEditDelete() {
		long pet = seedPet(false);
		// MedicalActivity takes the pet id as "_id", while the detail screen expects "petId".
		Intent in = new Intent(app, MedicalActivity.class).putExtra("_id", pet).putExtra("petName", "Rex");
		ActivityController<MedicalActivity> controller = Robolectric.buildActivity(MedicalActivity.class, in).setup();
		MedicalActivity medical = controller.get();
		assertEquals("Rex", text(medical, R.id.petName));

		// Category 0 of the add dialog is Vaccinations, a dated type, so a name and a picked date
		// are both needed before Save can finish the screen.
		MedicalDetailActivity detail = addFromCategory(medical, 0);
		assertEquals("Vaccinations", text(detail, R.id.title));
		assertEquals("Rex", text(detail, R.id.petName));
		((EditText) detail.findViewById(R.id.medicalname)).setText("Rabies");
		detail.findViewById(R.id.medicaldate).performClick();
		TestSupport.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a 0-based month, so 2 gives March 5, shown as 03-05-2024.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("03-05-2024", text(detail, R.id.medicaldate));
		detail.findViewById(R.id.saveBtn).performClick();
		assertTrue(detail.isFinishing());

		// Category 4 files the record under "Notes", which needs only its text.
		detail = addFromCategory(medical, 4);
		((EditText) detail.findViewById(R.id.medicalinsuranceinfo)).setText("Eats grass");
		detail.findViewById(R.id.saveBtn).performClick();
		assertTrue(detail.isFinishing());

		// back on the list: one group per type, a row per record
		controller.pause().resume();
		ExpandableListView list = medical.findViewById(R.id.MedicalLvExp);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		assertEquals("Notes", groups.getGroup(0));
		assertEquals("Eats grass", groups.getChild(0, 0));
		assertEquals("Vaccinations", groups.getGroup(1));
		assertEquals("Rabies", groups.getChild(1, 0));

		// tap the vaccination to edit it
		list.expandGroup(1);
		TestSupport.idle();
		// The flat position counts visible rows: 0 is the collapsed Notes header, 1 is the
		// expanded Vaccinations header, and 2 is its only child, Rabies.
		shadowOf(list).performItemClick(2);
		// The edit intent carries the record's rowId, which is used below to read the saved row
		// back.
		Intent edit = shadowOf(medical).getNextStartedActivity();
		detail = Robolectric.buildActivity(MedicalDetailActivity.class, edit).setup().get();
		assertEquals("Rabies", text(detail, R.id.medicalname));
		assertEquals("03-05-2024", text(detail, R.id.medicaldate));
		((EditText) detail.findViewById(R.id.medicalname)).setText("Rabies booster");
		detail.findViewById(R.id.saveBtn).performClick();
		PetDbAdapter db = new PetDbAdapter(app).open();
		// The cursor is read without moveToFirst, so this relies on fetchMedical returning a
		// cursor already placed on its row.
		Cursor row = db.fetchMedical(edit.getLongExtra("rowId", 0));
		assertEquals("Rabies booster", row.getString(row.getColumnIndexOrThrow("name")));
		// The date is stored as milliseconds; formatting it in the same MM-dd-yyyy pattern checks
		// that the stored day matches the displayed one.
		assertEquals("03-05-2024", new SimpleDateFormat("MM-dd-yyyy", Locale.US)
				.format(row.getLong(row.getColumnIndexOrThrow("medicalDate"))));
		row.close();

		// delete it: Cancel keeps the record, OK removes it
		detail = Robolectric.buildActivity(MedicalDetailActivity.class, edit).setup().get();
		detail.findViewById(R.id.deleteBtn).performClick();
		// The negative button cancels, and the count below shows the record is still there.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(1, count(db.fetchMedicalByPetByType(pet, "Vaccinations")));
		detail.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(detail.isFinishing());
		assertEquals(0, count(db.fetchMedicalByPetByType(pet, "Vaccinations")));
		db.close();
		controller.pause().resume();
		// After the delete only the Notes group is left.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void medicalDetailRequiresTheFieldsOfItsType() {
		long pet = seedPet(false);
		String mandatory = app.getString(R.string.mandatoryfields) + "\n";
		// Every category in the resource array is tried as a new record; rowId 0 marks it as new,
		// which hides the delete button.
		for (String type : app.getResources().getStringArray(R.array.medical_categories)) {
			Intent in = new Intent(app, MedicalDetailActivity.class)
					.putExtra("rowId", 0L).putExtra("petId", pet).putExtra("medicalType", type);
			MedicalDetailActivity detail = Robolectric.buildActivity(MedicalDetailActivity.class, in).setup().get();
			assertEquals(View.GONE, detail.findViewById(R.id.deleteBtn).getVisibility());
			// Vaccinations and Surgeries require Name and Date. Every other type requires one
			// field labelled with the type itself, so Diet gives the mandatory text followed by
			// "Diet".
			boolean dated = type.equals("Vaccinations") || type.equals("Surgeries");
			detail.findViewById(R.id.saveBtn).performClick();
			assertEquals(type, mandatory + (dated ? "Name\nDate\n" : type + "\n"), ShadowToast.getTextOfLatestToast());
			// Once a name is filled in on a dated type, only Date is still reported missing.
			if (dated) {
				((EditText) detail.findViewById(R.id.medicalname)).setText("Spay");
				detail.findViewById(R.id.saveBtn).performClick();
				assertEquals(mandatory + "Date\n", ShadowToast.getTextOfLatestToast());
			}
			assertFalse(type, detail.isFinishing());
		}
		PetDbAdapter db = new PetDbAdapter(app).open();
		// No Save in the loop may have written a row for the pet.
		assertEquals(0, count(db.fetchMedicalByPetOnlyMedical(pet)));
		db.close();
	}

	@Test
	public void medicalQueriesKeepToTheirPetTypeAndRow() {
		PetDbAdapter db = new PetDbAdapter(app).open();
		// The remaining pet fields are left null; only the name and the owning pet matter to the
		// medical queries.
		long rex = db.createPet("Rex", null, "Dog", "Male", null, null, null, null);
		long tom = db.createPet("Tom", null, "Cat", "Male", null, null, null, null);
		long rabies = db.createMedical(rex, "Vaccinations", "Rabies", 1L, null);
		db.createMedical(rex, "Allergies", null, null, "Pollen");
		db.createMedical(rex, "Vaccinations", "Parvo", 2L, null);
		db.createMedical(tom, "Diet", null, null, "Fish");

		// by pet: grouped by type, the pet's name first and the record's name in "name"
		Cursor c = db.fetchMedicalByPet(rex);
		// Column 0 is the pet's name, and "name" is the record's own name, which comes back null
		// for the Allergies text-only record.
		String rows = "";
		while (c.moveToNext())
			rows += c.getString(0) + "/" + c.getString(c.getColumnIndexOrThrow("type")) + "/"
					+ c.getString(c.getColumnIndexOrThrow("name")) + " ";
		c.close();
		// Allergies comes before Vaccinations, and within Vaccinations Rabies comes before Parvo,
		// the order they were inserted.
		assertEquals("Rex/Allergies/null Rex/Vaccinations/Rabies Rex/Vaccinations/Parvo ", rows);
		assertEquals(2, count(db.fetchMedicalByPetByType(rex, "Vaccinations")));
		assertEquals(0, count(db.fetchMedicalByPetByType(tom, "Vaccinations")));
		// Only Rex's three records are counted; Tom's Diet record is excluded.
		assertEquals(3, count(db.fetchMedicalByPetOnlyMedical(rex)));

		assertTrue(db.deleteMedicalByRowId(rabies));
		// Deleting a row that is already gone returns false.
		assertFalse(db.deleteMedicalByRowId(rabies));
		assertEquals(2, count(db.fetchMedicalByPetOnlyMedical(rex)));
		// deleteMedical clears all of one pet's records and leaves other pets' records untouched.
		assertTrue(db.deleteMedical(rex));
		assertEquals(0, count(db.fetchMedicalByPetOnlyMedical(rex)));
		assertEquals(1, count(db.fetchMedicalByPetOnlyMedical(tom)));
		db.close();
	}

	/** A dog with identification, a vet and a groomer; the emergency vet only when asked. */
	private long seedPet(boolean emergencyVet) {
		PetDbAdapter db = new PetDbAdapter(app).open();
		long vet = db.createContact("v1", "Dr. Vet", "1 Main St", "St. Louis", "MO", "63101",
				"vet@example.com", "3145550101", "N", "veterinarian", null, 0, "", "");
		long groomer = db.createContact("g1", "Fluffy Cuts", "2 Oak St", "St. Louis", "MO", "63104",
				"groom@example.com", "3145550102", "N", "groomer", null, 0, "", "");
		if (emergencyVet)
			db.createContact("e1", "Pet ER", "3 Elm St", "St. Louis", "MO", "63110",
					"er@example.com", "3145550103", "N", "emergency", null, 1, "", "");
		// The vet and groomer ids created above are linked to the pet here, which is how they
		// become share recipients.
		long pet = db.createPet("Rex", null, "Dog", "Male", "Beagle", null, vet, groomer);
		db.updatePetIdentification(pet, "30", "1", null, null, null, null, null, "T-9", null, null, null, null, null);
		db.close();
		return pet;
	}

	private ViewPetActivity viewPet(long pet) {
		// ViewPetActivity takes the pet id as "_id".
		Intent in = new Intent(app, ViewPetActivity.class).putExtra("_id", pet);
		return Robolectric.buildActivity(ViewPetActivity.class, in).setup().get();
	}

	/**
	 * Taps Share, chooses using and with in SharePetActivity's dialogs, toggles the given info
	 * items and applies, presses Send and hands the result back; returns what the pet screen started.
	 */
	private Intent share(ViewPetActivity view, int using, int with, int... infoItems) {
		view.findViewById(R.id.shareButton).performClick();
		// Share opens SharePetActivity for a result, and this request is reused below to deliver
		// that result.
		ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(SharePetActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals("Rex", request.intent.getStringExtra("petName"));
		SharePetActivity share = Robolectric.buildActivity(SharePetActivity.class, request.intent).setup().get();
		assertEquals("Rex", text(share, R.id.petName));
		choose(share, R.id.shareUsingTypeContainer, using);
		choose(share, R.id.shareWithTypeContainer, with);
		share.findViewById(R.id.shareInfoTypeContainer).performClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Info items are toggles, so passing an index that is already checked, such as the preset
		// 0, unchecks it.
		for (int item : infoItems)
			shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		share.findViewById(R.id.sendBtn).performClick();
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// Returning the share screen's result makes the pet screen start the email chooser or the
		// SMS intent, which is what this helper returns.
		shadowOf(view).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		TestSupport.idle();
		return shadowOf(view).getNextStartedActivity();
	}

	/**
	 * Opens a single-choice dialog and clicks one item without pressing any button; the idle runs
	 * what the click queued.
	 */
	private void choose(Activity activity, int container, int item) {
		activity.findViewById(container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestSupport.idle();
	}

	/**
	 * The category index picks the record type from the add dialog; the intent it starts is used
	 * to build the detail screen.
	 */
	private MedicalDetailActivity addFromCategory(MedicalActivity medical, int category) {
		medical.findViewById(R.id.addMedicalInfoBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(category);
		TestSupport.idle();
		Intent add = shadowOf(medical).getNextStartedActivity();
		return Robolectric.buildActivity(MedicalDetailActivity.class, add).setup().get();
	}

	/**
	 * Returns null when no toast has been shown since the last reset, so callers can assert that
	 * no warning appeared.
	 */
	private static String latestToast() {
		return ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
	}


	/** An applied info choice is kept when the screen is left for a moment and resumed. */
	@Test
	public void shareKeepsTheAppliedInfoAfterAPause() {
		ViewPetActivity view = viewPet(seedPet(false));
		view.findViewById(R.id.shareButton).performClick();
		ActivityController<SharePetActivity> c = Robolectric.buildActivity(SharePetActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup();
		c.get().findViewById(R.id.shareInfoTypeContainer).performClick();
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking item 4 checks Kennel while the preset Identification stays checked.
		shadowOf(dialog).clickOnItem(4);  // Kennel
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// A full stop and restart, not just a pause, must keep the applied choice.
		c.pause().stop().restart().resume();
		assertEquals("Info to Share: Identification, Kennel", text(c.get(), R.id.shareInfoType));
		c.get().findViewById(R.id.sendBtn).performClick();
		// The result's "infotoshare" extra holds the chosen labels joined by ", ".
		assertEquals("Identification, Kennel", shadowOf(c.get()).getResultIntent().getStringExtra("infotoshare"));
	}
}
