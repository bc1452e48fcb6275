/*
 * Robolectric tests for the pet screens: the pet list, adding and editing a pet, the pet view with
 * its contact cards, identification details and deleting a pet. Each test seeds rows straight
 * through PetDbAdapter, drives the screens by clicking views, and then checks both the widgets and
 * the stored columns. Screens talk through intents, so next() takes the intent a screen started
 * and builds the target activity from it. handBack() returns a finished screen's result to the
 * caller between pause and resume. assertPet() reads one pet row by column name to check what was
 * saved.
 */
package com.zalrotro.pethealth;

import static com.zalrotro.pethealth.TestSupport.count;
import static com.zalrotro.pethealth.TestSupport.row;
import static com.zalrotro.pethealth.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My pets: the list, adding and editing, viewing, assigning contacts, identification, deleting. */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {

	/**
	 * Holds the photo files made by photo(); JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and helper for seeding rows and reading back what the screens stored.
	 */
	private PetDbAdapter db;

	@Before
	public void openDb() {
		// Opened before each test on the application context, which the screens under test use as
		// well.
		db = new PetDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void closeDb() {
		// Closed after each test so no connection carries over to the next test's fresh database.
		db.close();
	}

	@Test
	public void myPetsListsPetsAndOpensOne() throws Exception {
		// setup() runs create, start and resume, so the list has loaded from an empty database.
		ActivityController<MyPetsListActivity> c = buildActivity(MyPetsListActivity.class, new Intent()).setup();
		ListView list = c.get().getListView();
		// With no pets the adapter still holds one row, the placeholder message, so the count is
		// 1, not 0.
		assertEquals(1, list.getCount());
		assertEquals("You have not added any pets yet. Tap the add button to add a pet.", ((TextView) row(list, 0)).getText().toString());
		list.performItemClick(row(list, 0), 0, 0);
		// Clicking the placeholder row must start nothing; getNextStartedActivity returns null
		// when the queue is empty.
		assertNull(shadowOf(c.get()).getNextStartedActivity());

		long id = db.createPet("Rex", "03-15-2015", "dog", "male", "Beagle", photo(), null, null);
		// The pet is inserted after the list was built; pausing and resuming is what makes the
		// list read the database again.
		c.pause().resume();
		View row = row(list, 0);
		assertEquals("Rex", text(row, R.id.petName));
		assertEquals("03-15-2015", text(row, R.id.petBirthday));
		// The expected age is worked out the same way as whole years: born 03-15-2015, and on
		// 03-14 of a later year the age is still one lower.
		assertEquals(String.valueOf(java.time.Period.between(LocalDate.of(2015, 3, 15), LocalDate.now()).getYears()), text(row, R.id.petAge));
		assertEquals("Beagle", text(row, R.id.petBreed));
		assertNotNull(((ImageView) row.findViewById(R.id.imageHolder)).getDrawable());
		// With a photo loaded, the foreground placeholder over the image is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.imageHolderForeground).getVisibility());

		// The row's item id is the database id, and the click forwards it as the "_id" extra
		// checked next.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		assertEquals(id, next(c.get(), ViewPetActivity.class).getLongExtra("_id", 0));
	}

	@Test
	public void addPetWithContactsAndCameraPhotoThenEditIt() throws Exception {
		long groomer = contact("Clip Joint", "groomer", null);
		MyPetsListActivity pets = buildActivity(MyPetsListActivity.class, new Intent()).setup().get();
		pets.findViewById(R.id.addPetBtn).performClick();
		// AddPetActivity is built from the exact intent the add button started, so any extras it
		// set are kept.
		ActivityController<AddPetActivity> c = buildActivity(AddPetActivity.class, next(pets, AddPetActivity.class)).setup();
		AddPetActivity a = c.get();
		((EditText) a.findViewById(R.id.addPetName)).setText("Luna");
		((EditText) a.findViewById(R.id.addPetBreed)).setText("Siamese");
		a.findViewById(R.id.femaleSelectionBtn).performClick();
		a.findViewById(R.id.catSelectionBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.catSelectionImageView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dogSelectionImageView).getVisibility());
		a.findViewById(R.id.addPetBirthday).performClick();
		// DatePickerDialog months start at 0, so month 4 is May and the field shows "05-09-2020".
		pickDate(2020, 4, 9);
		assertEquals("05-09-2020", text(a, R.id.addPetBirthday));

		// no vet stored yet: a new one is made in AddContactActivity
		a.findViewById(R.id.addPetVet).performClick();
		// With no vet stored yet, the vet field goes straight to a new contact instead of a list.
		Intent newVet = next(a, AddContactActivity.class);
		AddContactActivity vetScreen = buildActivity(AddContactActivity.class, newVet).setup().get();
		((EditText) vetScreen.findViewById(R.id.addVetName)).setText("Dr. Paws");
		vetScreen.findViewById(R.id.saveBtn).performClick();
		handBack(c, newVet, vetScreen);
		// Element 2 of the "contactInfo" list returned by AddContactActivity holds the new
		// contact's id as a string.
		long vet = Long.parseLong(shadowOf(vetScreen).getResultIntent().getStringArrayListExtra("contactInfo").get(2));
		assertEquals("Dr. Paws", text(a, R.id.addPetVet));

		// groomers stored: one is picked from the list
		a.findViewById(R.id.addPetGroomer).performClick();
		Intent groomers = next(a, ContactListActivity.class);
		// Position 0 is the only groomer, the one made at the start of the test.
		ContactListActivity groomerList = pick(groomers, 0);
		handBack(c, groomers, groomerList);
		assertEquals("Clip Joint", text(a, R.id.addPetGroomer));

		// without a camera the photo button offers the gallery chooser
		a.findViewById(R.id.updateImageBtn).performClick();
		// No camera feature has been set yet, so the button starts a chooser at once and shows no
		// dialog.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		// with a camera a dialog offers the gallery or the camera, which writes to EXTRA_OUTPUT
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		a.findViewById(R.id.updateImageBtn).performClick();
		// In the dialog, item 1 is the gallery, opened as ACTION_OPEN_DOCUMENT, and item 0 is the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
		a.findViewById(R.id.updateImageBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to this Uri; the test writes a JPEG at its path itself.
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeImage(picture);
		c.pause();
		// The result comes back with no data intent, so the activity has to load the picture from
		// the path it chose. Pause before it and resume after, as in handBack.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		c.resume();
		assertNotNull(((ImageView) a.findViewById(R.id.imageHolder)).getDrawable());
		assertEquals(View.GONE, a.findViewById(R.id.imageHolderForeground).getVisibility());

		a.findViewById(R.id.saveBtn).performClick();
		assertEquals("Luna has been added.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Cursor all = db.fetchAllPets();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		long id = all.getLong(0);
		all.close();
		// The photo is stored as the file path, and the vet and groomer as their contact ids in
		// text form.
		assertPet(id, "name", "Luna", "birthday", "05-09-2020", "gender", "female", "species", "cat", "breed", "Siamese",
				"photo", picture.getPath(), "primaryVet", "" + vet, "groomer", "" + groomer);
		Cursor vetRow = db.fetchContact(vet);
		// Saving a new pet also sets the new vet's pet_id to the pet's id.
		assertEquals(id, vetRow.getLong(vetRow.getColumnIndexOrThrow("pet_id")));
		vetRow.close();

		// edit, opened as ViewPetActivity opens it
		AddPetActivity edit = buildActivity(AddPetActivity.class, new Intent().putExtra("_id", Long.valueOf(id))).setup().get();
		// An "_id" extra switches the screen to edit mode, filled from the stored row.
		assertEquals("Edit Pet", text(edit, R.id.titleAddPet));
		assertEquals("Luna", text(edit, R.id.addPetName));
		assertEquals("05-09-2020", text(edit, R.id.addPetBirthday));
		assertEquals("Dr. Paws", text(edit, R.id.addPetVet));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.femaleSelectionImageView).getVisibility());
		((EditText) edit.findViewById(R.id.addPetName)).setText("Luna Belle");
		edit.findViewById(R.id.maleSelectionBtn).performClick();
		edit.findViewById(R.id.saveBtn).performClick();
		assertEquals("Luna Belle has been updated.", ShadowToast.getTextOfLatestToast());
		// Saving in edit mode updates the row in place, so there is still one pet.
		assertEquals(1, count(db.fetchAllPets()));
		assertPet(id, "name", "Luna Belle", "gender", "male", "species", "cat", "photo", picture.getPath(),
				"primaryVet", "" + vet, "groomer", "" + groomer);
	}

	@Test
	public void viewPetShowsInfoAndCardsAndOpensItsScreens() throws Exception {
		contact("City Emergency", "emergency", null);
		// This vet has a phone and coordinates (the last two arguments), unlike the contacts made
		// by contact().
		long vet = db.createContact("v1", "Dr. Paws", "1 Main St", "St. Louis", "MO", "63101", "", "314-555-0100", "N",
				"veterinarian", null, 0, "-90.19", "38.63");
		long groomer = contact("Clip Joint", "groomer", null);
		// The birthday is exactly three years before today, so the age shown is "3" on any run
		// date.
		String birthday = date(LocalDate.now().minusYears(3));
		long id = db.createPet("Rex", birthday, "dog", "male", "Beagle", photo(), vet, groomer);
		ViewPetActivity a = buildActivity(ViewPetActivity.class, new Intent().putExtra("_id", id)).setup().get();
		assertEquals("Rex", text(a, R.id.titleViewPet));
		assertEquals(birthday, text(a, R.id.birthday));
		assertEquals("3", text(a, R.id.age));
		assertEquals("male", text(a, R.id.gender));
		assertEquals("Beagle", text(a, R.id.breed));
		assertNotNull(((ImageView) a.findViewById(R.id.imageHolder)).getDrawable());
		assertEquals(View.GONE, a.findViewById(R.id.imageHolderForeground).getVisibility());
		// the emergency vet is kept for sharing, not shown on the vet card
		assertEquals("Dr. Paws", text(a, R.id.vetName));
		// The address is built as "street, city STATE zip" from the stored parts.
		assertEquals("1 Main St, St. Louis MO 63101", text(a, R.id.vetAddress));
		assertEquals("Clip Joint", text(a, R.id.groomerName));
		// The groomer from contact() has an empty phone and empty coordinates, and both its
		// buttons are expected to be hidden.
		assertEquals(View.GONE, a.findViewById(R.id.groomerPhoneButton).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.groomerMapButton).getVisibility());
		// No kennel is set, so the empty kennel view is shown in place of the name.
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptykennel).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.kennelName).getVisibility());

		a.findViewById(R.id.vetPhoneButton).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call uses ACTION_CALL with a tel: Uri made from the stored phone string unchanged.
		assertEquals("tel:314-555-0100", call.getDataString());

		a.findViewById(R.id.vetMapButton).performClick();
		MapsActivity maps = buildActivity(MapsActivity.class, next(a, MapsActivity.class)).setup().get();
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// MapsActivity is built from the intent the map button started and should place one marker
		// titled with the vet's name.
		assertEquals(1, map.getMarkers().size());
		assertEquals("Dr. Paws", map.getMarkers().get(0).getTitle());

		a.findViewById(R.id.vetSeeAllButton).performClick();
		assertEquals("veterinarian", next(a, ContactListActivity.class).getStringExtra("contactType"));

		// The pet details card opens AddPetActivity for this pet, so it starts filled with the
		// pet's name.
		a.findViewById(R.id.contactcardpd).performClick();
		AddPetActivity edit = buildActivity(AddPetActivity.class, next(a, AddPetActivity.class)).setup().get();
		assertEquals("Rex", text(edit, R.id.addPetName));

		a.findViewById(R.id.identificationButton).performClick();
		assertEquals(id, next(a, PetIdentificationActivity.class).getLongExtra("_id", 0));
		a.findViewById(R.id.medicalButton).performClick();
		Intent medical = next(a, MedicalActivity.class);
		assertEquals(id, medical.getLongExtra("_id", 0));
		assertEquals("Rex", medical.getStringExtra("petName"));
		a.findViewById(R.id.appointmentsButton).performClick();
		Intent appointments = next(a, AppointmentListActivity.class);
		assertEquals(id, appointments.getLongExtra("_id", 0));
		assertEquals("Rex", appointments.getStringExtra("petName"));
	}

	@Test
	public void viewPetAssignsANewVetAndAListedGroomer() {
		long groomer = contact("Clip Joint", "groomer", null);
		// Birthday, photo, vet and groomer are all null, so every contact card starts empty.
		long id = db.createPet("Rex", null, "dog", "male", "Beagle", null, null, null);
		ActivityController<ViewPetActivity> c = buildActivity(ViewPetActivity.class, new Intent().putExtra("_id", id)).setup();
		ViewPetActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptyvet).getVisibility());

		// no vets stored: the vet card opens a new contact
		a.findViewById(R.id.contactcardvet).performClick();
		Intent newVet = next(a, AddContactActivity.class);
		// The new contact screen is told which type to create through the "contactType" extra.
		assertEquals("veterinarian", newVet.getStringExtra("contactType"));
		AddContactActivity vetScreen = buildActivity(AddContactActivity.class, newVet).setup().get();
		((EditText) vetScreen.findViewById(R.id.addVetName)).setText("Dr. Paws");
		vetScreen.findViewById(R.id.saveBtn).performClick();
		handBack(c, newVet, vetScreen);
		// The new vet's id, read as text as in the add test, is compared with the stored
		// primaryVet column below.
		String vet = shadowOf(vetScreen).getResultIntent().getStringArrayListExtra("contactInfo").get(2);
		assertEquals("Dr. Paws", text(a, R.id.vetName));

		// a groomer stored: the groomer card opens the list, whose pick comes back as "contactid"
		a.findViewById(R.id.contactcardgroomer).performClick();
		Intent groomers = next(a, ContactListActivity.class);
		ContactListActivity list = pick(groomers, 0);
		// The list returns the picked row's id as the long "contactid"; -1 would mean it is
		// missing.
		assertEquals(groomer, shadowOf(list).getResultIntent().getLongExtra("contactid", -1));
		handBack(c, groomers, list);
		assertEquals("Clip Joint", text(a, R.id.groomerName));
		// Assigning a vet and a groomer leaves the kennel column null.
		assertPet(id, "primaryVet", vet, "groomer", "" + groomer, "kennel", null);
	}

	@Test
	public void identificationSavesEveryFieldAndShowsThemAgain() {
		long id = db.createPet("Rex", null, "dog", "male", "Beagle", null, null, null);
		Intent fromViewPet = new Intent().putExtra("_id", Long.valueOf(id));
		PetIdentificationActivity a = buildActivity(PetIdentificationActivity.class, fromViewPet).setup().get();
		assertEquals("Rex", text(a, R.id.petNamePetIdentification));
		// fields and values are parallel arrays: values[i] goes into the view fields[i].
		int[] fields = { R.id.petweight, R.id.nickname, R.id.color, R.id.eyecolor, R.id.coat, R.id.markings, R.id.tag,
				R.id.chip, R.id.license, R.id.pedigree, R.id.price };
		String[] values = { "32", "Rexy", "Brown", "Amber", "Short", "White paw", "T-9", "985112", "L-77", "AKC", "250" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) a.findViewById(fields[i])).setText(values[i]);
		}
		a.findViewById(R.id.yesSpayedBtn).performClick();
		a.findViewById(R.id.acquired).performClick();
		// Month 0 is January, so the acquired date is stored as "01-20-2021".
		pickDate(2021, 0, 20);
		a.findViewById(R.id.saveBtn).performClick();
		assertEquals("Identification information has been updated.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertPet(id, "weight", "32", "nickname", "Rexy", "color", "Brown", "eyeColor", "Amber", "coat", "Short",
				"markings", "White paw", "tagNo", "T-9", "chipNo", "985112", "licenseNo", "L-77", "pedigree", "AKC",
				"price", "250", "spayNeutered", "1", "dateOwned", "01-20-2021");

		// A new screen built from the same intent must load every saved value back from the
		// database.
		PetIdentificationActivity again = buildActivity(PetIdentificationActivity.class, fromViewPet).setup().get();
		for (int i = 0; i < fields.length; i++) {
			assertEquals(values[i], text(again, fields[i]));
		}
		assertEquals("01-20-2021", text(again, R.id.acquired));
		assertEquals(View.VISIBLE, again.findViewById(R.id.yesSpayedSelectionImageView).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.noSpayedSelectionImageView).getVisibility());
	}

	/** Whole years: one less until this year's birthday (month, then day) has come; never below 0. */
	@Test
	public void ageCountsWholeYearsFromTheBirthday() {
		// Each birthday is a fixed offset from today, so the expected ages hold on any run date.
		LocalDate born = LocalDate.now().minusYears(4);
		// Born 4 years ago today gives 4; one day or one month later gives 3; one month earlier
		// gives 4; tomorrow gives 0; null gives an empty string.
		String[] birthdays = { date(born), date(born.plusDays(1)), date(born.plusMonths(1)), date(born.minusMonths(1)),
				date(LocalDate.now().plusDays(1)), null };
		String[] ages = { "4", "3", "3", "4", "0", "" };
		for (String birthday : birthdays) {
			db.createPet("Rex", birthday, "dog", "male", "", null, null, null);
		}
		// The list rows are expected in insertion order, so row i matches birthdays[i].
		ListView list = buildActivity(MyPetsListActivity.class, new Intent()).setup().get().getListView();
		for (int i = 0; i < ages.length; i++) {
			// The birthday is part of the failure message so a failing case can be told apart.
			assertEquals("born " + birthdays[i], ages[i], text(row(list, i), R.id.petAge));
		}
	}

	@Test
	public void petNameIsRequired() {
		AddPetActivity a = buildActivity(AddPetActivity.class, new Intent()).setup().get();
		// An empty name and a name of only spaces are both rejected, so the name is checked after
		// trimming.
		for (String name : new String[] { "", "   " }) {
			((EditText) a.findViewById(R.id.addPetName)).setText(name);
			a.findViewById(R.id.saveBtn).performClick();
			assertEquals("The following field(s) are mandatory:\nName:\n", ShadowToast.getTextOfLatestToast());
		}
		// A failed save keeps the screen open and writes no row.
		assertFalse(a.isFinishing());
		assertEquals(0, count(db.fetchAllPets()));
	}

	/** Deleting asks first, then removes the pet, its contacts, appointment links and medical records, not another pet's. */
	@Test
	public void deletePetRemovesOnlyItsOwnRecords() {
		long rex = db.createPet("Rex", null, "dog", "male", "", null, null, null);
		long max = db.createPet("Max", null, "dog", "male", "", null, null, null);
		// contact() takes the pet id as an Integer, hence the cast from the long row id.
		long rexVet = contact("Dr. Paws", "veterinarian", (int) rex);
		long maxVet = contact("Dr. Max", "veterinarian", (int) max);
		// One appointment is shared by both pets through two detail rows, so deleting Rex must
		// keep Max's link.
		long shots = db.createAppointment("Shots", "Vaccinations", 0, "", "Rex, Max");
		db.createAppointmentDetail(shots, (int) rex);
		db.createAppointmentDetail(shots, (int) max);
		db.createMedical(rex, "Allergies", "", 0L, "pollen");
		db.createMedical(max, "Allergies", "", 0L, "dust");
		ViewPetActivity a = buildActivity(ViewPetActivity.class, new Intent().putExtra("_id", rex)).setup().get();

		a.findViewById(R.id.deleteBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this pet and all of its information?", shadowOf(confirm).getMessage());
		// Cancelling must leave the pet stored and the screen open; idle() lets posted work on the
		// main looper run.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(a.isFinishing());
		assertEquals(1, count(db.fetchPet(rex)));

		a.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(a.isFinishing());
		// Deleting reports each of the four removals with its own toast.
		for (String toast : new String[] { "The pet has been deleted.", "The pet's contacts have been removed.",
				"The pet's appointments have been removed.", "The pet's medical records have been removed." }) {
			assertTrue(toast, ShadowToast.showedToast(toast));
		}
		assertEquals(0, count(db.fetchPet(rex)));
		assertEquals(0, count(db.fetchContact(rexVet)));
		assertEquals(0, count(db.fetchMedicalByPetOnlyMedical(rex)));
		assertEquals(1, count(db.fetchPet(max)));
		assertEquals(1, count(db.fetchContact(maxVet)));
		assertEquals(1, count(db.fetchMedicalByPetOnlyMedical(max)));
		// Max still has the shared appointment after Rex's link was removed.
		assertEquals(1, count(db.fetchAllAppointmentsByPet(max)));
	}

	/** updatePetContact sets only the column of the picked type: kennel, then a vet chosen through "see all". */
	@Test
	public void editingAPetWithNoVetOrGroomerOffersTheStoredOnes() {
		contact("Dr. One", "veterinarian", null);
		contact("Dr. Two", "veterinarian", null);
		contact("Clip Joint", "groomer", null);
		long id = db.createPet("Rex", null, "dog", "male", "", null, null, null);
		AddPetActivity edit = buildActivity(AddPetActivity.class, new Intent().putExtra("_id", Long.valueOf(id))).setup().get();
		// Two vets are stored and the pet has none, so the vet field opens the vet list, not a new
		// contact.
		edit.findViewById(R.id.addPetVet).performClick();
		assertEquals("veterinarian", next(edit, ContactListActivity.class).getStringExtra("contactType"));
		edit.findViewById(R.id.addPetGroomer).performClick();
		// A single stored groomer is enough for the groomer field to open the list.
		assertEquals("groomer", next(edit, ContactListActivity.class).getStringExtra("contactType"));
	}

	@Test
	public void eachPickedContactIsStoredInItsOwnColumn() {
		long drOne = contact("Dr. One", "veterinarian", null);
		long drTwo = contact("Dr. Two", "veterinarian", null);
		long groomer = contact("Clip Joint", "groomer", null);
		long kennel = contact("Dog Inn", "kennel", null);
		// Rex starts with Dr. One and the groomer; each pick below must change only its own
		// column.
		long id = db.createPet("Rex", null, "dog", "male", "", null, drOne, groomer);
		ActivityController<ViewPetActivity> c = buildActivity(ViewPetActivity.class, new Intent().putExtra("_id", id)).setup();
		ViewPetActivity a = c.get();

		a.findViewById(R.id.contactcardkennel).performClick();
		Intent kennels = next(a, ContactListActivity.class);
		// The kennel list holds only Dog Inn, so position 0 is that kennel.
		handBack(c, kennels, pick(kennels, 0));
		assertPet(id, "primaryVet", "" + drOne, "groomer", "" + groomer, "kennel", "" + kennel);
		assertEquals("Dog Inn", text(a, R.id.kennelName));

		a.findViewById(R.id.vetSeeAllButton).performClick();
		Intent vets = next(a, ContactListActivity.class);
		// Position 1 in the vet list is expected to be Dr. Two, the second vet created.
		handBack(c, vets, pick(vets, 1));
		assertPet(id, "primaryVet", "" + drTwo, "groomer", "" + groomer, "kennel", "" + kennel);
		assertEquals("Dr. Two", text(a, R.id.vetName));
	}

	private long contact(String name, String type, Integer petId) {
		// The name fills the first two arguments; only the "emergency" type passes 1 for the
		// emergency flag, and every other type passes 0.
		return db.createContact(name, name, "2 Oak St", "Chicago", "IL", "60601", "", "", "N", type, petId,
				type.equals("emergency") ? 1 : 0, "", "");
	}

	/** Opens the contact list as it was started and picks a row; the list finishes with the row's id. */
	private static ContactListActivity pick(Intent started, int position) {
		// Built from the intent the caller started, so the list sees the same "contactType" extra.
		ContactListActivity list = buildActivity(ContactListActivity.class, started).setup().get();
		ListView view = list.getListView();
		// The click passes the row view, its position and the adapter's item id, as a real tap
		// would.
		view.performItemClick(row(view, position), position, view.getItemIdAtPosition(position));
		// A pick must finish the list, which leaves its result code and intent on the shadow for
		// handBack().
		assertTrue(list.isFinishing());
		return list;
	}

	/** The caller is paused while the other screen runs, gets that screen's result and resumes. */
	private static void handBack(ActivityController<?> caller, Intent started, Activity done) {
		// The result is delivered while the caller is paused, then onResume runs, as the platform
		// orders it.
		caller.pause();
		shadowOf(caller.get()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		caller.resume();
	}

	private static Intent next(Activity a, Class<?> screen) {
		// Takes the next queued started intent and fails if it is for another class; if nothing
		// was started, started is null and the next line throws.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	private static void pickDate(int year, int month, int day) {
		// Relies on the date picker being the latest dialog shown, so call this right after
		// clicking the date field.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		// The positive button confirms the date; idle() runs the callback that writes the field.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/**
	 * columnsAndValues alternates column name and expected text, so it needs an even count; an odd
	 * count throws on the last pair.
	 */
	private void assertPet(long id, String... columnsAndValues) {
		Cursor pet = db.fetchPet(id);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// The column name is the failure message, and getColumnIndexOrThrow fails at once on
			// an unknown column.
			assertEquals(columnsAndValues[i], columnsAndValues[i + 1], pet.getString(pet.getColumnIndexOrThrow(columnsAndValues[i])));
		}
		pet.close();
	}




	private static String date(LocalDate day) {
		// The same MM-dd-yyyy text form the screens store and show, e.g. "03-15-2015".
		return day.format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
	}

	private String photo() throws IOException {
		// The file lives in the rule's temporary folder, so it is deleted after the test.
		File file = tmp.newFile();
		writeImage(file);
		return file.getPath();
	}

	private static void writeImage(File file) throws IOException {
		// A new 280 by 210 RGB image is all black; written as JPEG, it gives the screens a real
		// image file to decode.
		ImageIO.write(new BufferedImage(280, 210, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** The screen is recreated while the camera runs, as on a rotation: the picture comes back and the pet is added. */
	@Test
	public void newPetWithCameraPhotoOutlivesRecreation() throws Exception {
		// No "_id" extra, so this is the add-new-pet screen.
		ActivityController<AddPetActivity> c = buildActivity(AddPetActivity.class, new Intent()).setup();
		shadowOf(c.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		c.get().findViewById(R.id.updateImageBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(c.get()).getNextStartedActivity();
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeImage(picture);
		// Recreating before the result arrives replaces the activity; the new instance still has
		// to know the camera's output path to save it.
		c.recreate().pause();
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		c.resume();
		((EditText) c.get().findViewById(R.id.addPetName)).setText("Luna");
		c.get().findViewById(R.id.saveBtn).performClick();
		Cursor all = db.fetchAllPets();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		// The stored photo is the path handed to the camera before recreation.
		assertEquals(picture.getPath(), all.getString(all.getColumnIndexOrThrow("photo")));
		all.close();
	}

	/** A row view reused for a pet without a photo shows no photo. */
	@Test
	public void reusedRowDropsTheOtherPetsPhoto() throws Exception {
		db.createPet("Rex", null, "dog", "male", "", photo(), null, null);
		db.createPet("Max", null, "dog", "male", "", null, null, null);
		ListView list = buildActivity(MyPetsListActivity.class, new Intent()).setup().get().getListView();
		// Row 0 shows Rex with a photo; passing it as the convertView for position 1 makes the
		// adapter reuse it for Max.
		View reused = list.getAdapter().getView(1, row(list, 0), list);
		assertEquals("Max", text(reused, R.id.petName));
		// Max has no photo, so the reused row must clear Rex's image instead of keeping it.
		assertNull(((ImageView) reused.findViewById(R.id.imageHolder)).getDrawable());
	}

	/** Edits to a stored pet and its identification survive leaving the screen and coming back before Save. */
	@Test
	public void petEditsSurviveAPauseAndResume() {
		long id = db.createPet("Rex", null, "dog", "male", "Beagle", null, null, null);
		Intent edit = new Intent().putExtra("_id", Long.valueOf(id));
		ActivityController<AddPetActivity> pet = buildActivity(AddPetActivity.class, edit).setup();
		((EditText) pet.get().findViewById(R.id.addPetBreed)).setText("Basset");
		// Unsaved text must not be reloaded from the database on resume.
		pet.pause().resume();
		assertEquals("Basset", text(pet.get(), R.id.addPetBreed));
		// PetIdentificationActivity is opened with the same "_id" intent as the edit screen.
		ActivityController<PetIdentificationActivity> ident = buildActivity(PetIdentificationActivity.class, edit).setup();
		((EditText) ident.get().findViewById(R.id.nickname)).setText("Rexy");
		// The identification screen must likewise keep the unsaved nickname across a pause and
		// resume.
		ident.pause().resume();
		assertEquals("Rexy", text(ident.get(), R.id.nickname));
	}
}
