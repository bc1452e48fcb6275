/*
 * Shows one pet record with its emergency vet, primary vet, groomer and kennel, and lets the user
 * edit, delete, call, map or share it. onResume reopens the database, reads the pet id from the
 * launching intent once, and calls populateFields, which fills the views and builds two parallel
 * lists, petData and petDataType, that later serve as the text source for sharing. Button
 * listeners start other screens, several through startActivityForResult. onActivityResult either
 * writes a chosen contact id onto the pet or sends the share choice to sendEmail or sendSMS, which
 * build their message body through getPetInfo. The adapter is opened and closed at lifecycle
 * steps, so methods that query it check or reopen it first.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ViewPetActivity extends Activity {
	/**
	 * Keys of the single contact map handed to MapsActivity in the "contacts" extra; the three map
	 * buttons fill every key, putting null under TAG_DISTANCE and TAG_PREFERRED_VET.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "Firm_Name";
	private static final String TAG_STREET = "Address";
	private static final String TAG_CITY = "City";
	private static final String TAG_STATE = "State";
	private static final String TAG_ZIP_CODE = "ZipCode";
	private static final String TAG_PHONE = "Phone";
	private static final String TAG_EMAIL = "Email";
	private static final String TAG_LONGITUDE = "Longitude";
	private static final String TAG_LATITUDE = "Latitude";
	private static final String TAG_DISTANCE = "Miles";
	private static final String TAG_PREFERRED_VET = "PreferredVendor";
	private static final String TAG_CSZ = "cityStZip";

	/**
	 * Target photo size in pixels; populateFields passes exact=true, so loadResizedBitmap
	 * stretches the decoded image to exactly 140 wide by 105 high before any EXIF rotation.
	 */
	private static final int PHOTO_HEIGHT = 105;
	private static final int PHOTO_WIDTH = 140;

	/**
	 * Both patterns are used with Locale.US when formatting medical and appointment times in
	 * shared text; the date layout also matches the fixed character positions populateFields cuts
	 * from the stored birthday string.
	 */
	private static final String DATE_FORMAT = "MM-dd-yyyy";
	private static final String TIME_FORMAT = "h:mm a";
	/**
	 * Request code for SharePetActivity; its result carries "shareusing", "sharewith" and
	 * "infotoshare", read in onActivityResult.
	 */
	private static final int SHARE_PET_INFO = 20;
	/**
	 * Reused by every map button: it is cleared, then given exactly one contact map before being
	 * put into the intent, so MapsActivity always receives a one-element list.
	 */
	ArrayList<HashMap<String, String>> contactList;
	/**
	 * Request codes tell onActivityResult which role a returned contact fills. The plain codes
	 * come back from AddContactActivity with a "contactInfo" list; the FROM_LIST codes come back
	 * from ContactListActivity with a "contactid" long.
	 */
	private static final int SELECT_VET = 22;
	private static final int SELECT_GROOMER = 23;
	private static final int SELECT_VET_FROM_LIST = 24;
	private static final int SELECT_GROOMER_FROM_LIST = 25;
	private static final int SELECT_KENNEL = 26;
	private static final int SELECT_KENNEL_FROM_LIST = 27;
	/**
	 * A result with this code makes onActivityResult reopen the adapter before anything else,
	 * whatever the result code is.
	 */
	private static final int MAP = 99;

	/**
	 * Created in onCreate but first opened in onResume; closed in onPause, onStop and onDestroy.
	 * contactExists and getPetInfo reopen it when a click arrives while it is closed.
	 */
	private PetDbAdapter dbAdapter;
	private Context myContext;
	/**
	 * Last list returned by AddContactActivity; onActivityResult parses element 2 as the saved
	 * contact's row id.
	 */
	private ArrayList<String> contact;
	/**
	 * Pet being shown. setRowIdFromIntent sets it only while it is null, so later resumes keep the
	 * same pet. Both null and 0 mean no pet record, and populateFields then leaves the screen as
	 * it is.
	 */
	private Long rowId;
	/**
	 * Contact ids taken from the pet row by populateFields or from a returned result. 0 or null
	 * means unassigned, which decides whether a contact card opens a picker, the add screen, or
	 * the edit screen.
	 */
	private Long vetid;
	private Long groomerid;
	private Long kennelid;
	private TextView title;
	private TextView birthday;
	private TextView gender;
	private TextView breed;
	private TextView age;
	private ImageButton contactCardPet;
	private ImageView petImage;
	private ImageView petImageForeground;
	private ImageButton identificationButton;
	private ImageButton medicalButton;
	private ImageButton appointmentsButton;
	private Button deleteButton;
	private ImageButton contactCardVet;
	private ImageButton vetPhoneButton;
	private ImageButton vetMapButton;
	private ImageButton vetSeeAllButton;
	private TextView vetSeeAllText;
	private TextView vetName;
	private TextView vetAddress;
	private TextView vetempty;
	/**
	 * Vet phone and e-mail for the call button and for sharing. populateFields sets them to ""
	 * when the contact has none, so the share helpers can trim them.
	 */
	private String vetPhone;
	private String vetEmail;
	private ImageButton contactCardGroomer;
	private ImageButton groomerPhoneButton;
	private ImageButton groomerMapButton;
	private ImageButton groomerSeeAllButton;
	private TextView groomerSeeAllText;
	private TextView groomerName;
	private TextView groomerAddress;
	private TextView groomerempty;
	private String groomerPhone;
	private String groomerEmail;
	private ImageButton contactCardKennel;
	private ImageButton kennelPhoneButton;
	private ImageButton kennelMapButton;
	private ImageButton kennelSeeAllButton;
	private TextView kennelSeeAllText;
	private TextView kennelName;
	private TextView kennelAddress;
	private TextView kennelempty;
	private String kennelPhone;
	private String kennelEmail;
	/**
	 * Emergency vet phone and e-mail. They stay null until a populateFields run finds an emergency
	 * contact; sendSMS and sendEmail turn null into "".
	 */
	private String emergencyVetPhone;
	private String emergencyVetEmail;
	/**
	 * Categories last returned by the share screen. The next share sends them back to that screen
	 * as "infotoshare", and getPetInfo uses them as its filter.
	 */
	private String shareInfoCheckedItems;
	private Button shareButton;
	/**
	 * Path from the pet row's "photo" column; populateFields decodes it for the header image only
	 * when it is non-null.
	 */
	private String imagePath;
	/**
	 * The two lists are kept index for index: every add to one is matched by an add to the other.
	 * Tag "" marks lines every share includes; "2" identification, "3" emergency vet, "4" vet, "5"
	 * groomer, "6" kennel, as getPetInfo matches them.
	 */
	private ArrayList<String> petData;  // stores the list of text data being shown on the screen
	private ArrayList<String> petDataType;  // stores the type of text data being shown on the screen

	/**
	 * Only binds views, sets fonts and attaches listeners. Data is loaded in onResume, which runs
	 * on each return to this screen and after any onActivityResult update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not opened here; onResume performs the first open.
		dbAdapter = new PetDbAdapter(this);
		myContext = this;
		setContentView(R.layout.petdetail_center);  // link to the xml view
		contactList = new ArrayList<HashMap<String, String>>();

		// Both font files are read from the app's assets. The light face is used for detail text
		// and the bold face for the title and the delete button.
		Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE LIGHT.TTF");
		Typeface myTypeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE CONDENSED BOLD.TTF");
		title = (TextView) findViewById(R.id.titleViewPet);
		title.setTypeface(myTypeFaceBold);
		deleteButton = (Button) findViewById(R.id.deleteBtn);
		shareButton = (Button) findViewById(R.id.shareButton);
		deleteButton.setTypeface(myTypeFaceBold);
		birthday = (TextView) findViewById(R.id.birthday);
		birthday.setTypeface(myTypeFace);
		gender = (TextView) findViewById(R.id.gender);
		gender.setTypeface(myTypeFace);
		breed = (TextView) findViewById(R.id.breed);
		breed.setTypeface(myTypeFace);
		age = (TextView) findViewById(R.id.age);
		age.setTypeface(myTypeFace);
		contactCardPet = (ImageButton) findViewById(R.id.contactcardpd);
		petImage = (ImageView) findViewById(R.id.imageHolder);
		petImageForeground = (ImageView) findViewById(R.id.imageHolderForeground);
		identificationButton = (ImageButton) findViewById(R.id.identificationButton);
		medicalButton = (ImageButton) findViewById(R.id.medicalButton);
		appointmentsButton = (ImageButton) findViewById(R.id.appointmentsButton);
		contactCardVet = (ImageButton) findViewById(R.id.contactcardvet);
		vetPhoneButton = (ImageButton) findViewById(R.id.vetPhoneButton);
		vetMapButton = (ImageButton) findViewById(R.id.vetMapButton);
		vetSeeAllButton = (ImageButton) findViewById(R.id.vetSeeAllButton);
		vetSeeAllText = (TextView) findViewById(R.id.seeAllVetText);
		vetSeeAllText.setTypeface(myTypeFace);
		vetName = (TextView) findViewById(R.id.vetName);
		vetName.setTypeface(myTypeFace);
		vetAddress = (TextView) findViewById(R.id.vetAddress);
		vetAddress.setTypeface(myTypeFace);
		vetempty = (TextView) findViewById(R.id.emptyvet);
		vetempty.setTypeface(myTypeFace);
		contactCardGroomer = (ImageButton) findViewById(R.id.contactcardgroomer);
		groomerPhoneButton = (ImageButton) findViewById(R.id.groomerPhoneButton);
		groomerMapButton = (ImageButton) findViewById(R.id.groomerMapButton);
		groomerSeeAllButton = (ImageButton) findViewById(R.id.groomerSeeAllButton);
		groomerSeeAllText = (TextView) findViewById(R.id.seeAllGroomerText);
		groomerSeeAllText.setTypeface(myTypeFace);
		groomerName = (TextView) findViewById(R.id.groomerName);
		groomerName.setTypeface(myTypeFace);
		groomerAddress = (TextView) findViewById(R.id.groomerAddress);
		groomerAddress.setTypeface(myTypeFace);
		groomerempty = (TextView) findViewById(R.id.emptygroomer);
		groomerempty.setTypeface(myTypeFace);
		contactCardKennel = (ImageButton) findViewById(R.id.contactcardkennel);
		kennelPhoneButton = (ImageButton) findViewById(R.id.kennelPhoneButton);
		kennelMapButton = (ImageButton) findViewById(R.id.kennelMapButton);
		kennelSeeAllButton = (ImageButton) findViewById(R.id.kennelSeeAllButton);
		kennelSeeAllText = (TextView) findViewById(R.id.seeAllKennelText);
		kennelSeeAllText.setTypeface(myTypeFace);
		kennelName = (TextView) findViewById(R.id.kennelName);
		kennelName.setTypeface(myTypeFace);
		kennelAddress = (TextView) findViewById(R.id.kennelAddress);
		kennelAddress.setTypeface(myTypeFace);
		kennelempty = (TextView) findViewById(R.id.emptykennel);
		kennelempty.setTypeface(myTypeFace);

		// Must follow every findViewById above, because the listeners are attached through these
		// fields and a field still null here would throw.
		registerButtonListener();
	}

  // resize the image picked by the user
	public static Bitmap loadResizedBitmap(String filename, int width, int height, boolean exact) {
    // Reads the file twice: a bounds-only pass to learn its pixel size, then a subsampled decode.
    // If the first pass gives no positive width and height, for example because the path cannot be
    // read, the method returns null without a second decode.
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filename, options);
    if (options.outHeight > 0 && options.outWidth > 0) {
      options.inJustDecodeBounds = false;
      // The sample factor grows from 2 while both scaled sides still exceed the target, then drops
      // back by one. For a 4000 by 3000 photo and a 140 by 105 target, the loop stops at 29
      // (4000/29 = 137), and 28 is used for decoding. For a 200 by 100 image the loop never runs
      // and the factor falls to 1, a full-size decode.
      options.inSampleSize = 2;
      while ((options.outWidth / options.inSampleSize > width) && (options.outHeight / options.inSampleSize > height)) {
      	options.inSampleSize++;
      }
      options.inSampleSize--;
      bitmap = BitmapFactory.decodeFile(filename, options);
      // exact stretches to the requested size without keeping the aspect ratio, with filtering
      // off; a failed decode leaves the null as it is.
      if (bitmap != null && exact) {
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
      }
    }
    return bitmap;
  }

	/**
	 * Runs before onResume on return from a started screen, so a contact id written to the pet
	 * here appears in the populateFields call that follows.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Happens before the result-code check, so the adapter is reopened for this code even when
		// the result is cancelled.
		if (requestCode == MAP) {
			dbAdapter.open();
		}
		if (resultCode == Activity.RESULT_OK) {
			// Each SELECT branch writes one contact id into the pet's "veterinarian", "groomer" or
			// "kennel" slot through updatePetContact, opening and closing the adapter around that
			// single write.
			if (requestCode == SELECT_VET) {  // 22
				contact = (ArrayList<String>) data.getSerializableExtra("contactInfo");
				// Element 2 of the returned list holds the contact id as text; Long.valueOf throws
				// NumberFormatException if it is not a plain integer.
				vetid = Long.valueOf(contact.get(2));
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, vetid, "veterinarian");
				dbAdapter.close();
			}
			if (requestCode == SELECT_VET_FROM_LIST) {  // 24
				// A result without "contactid" gives -1, and that value is written to the pet as
				// it is.
				vetid = data.getLongExtra("contactid",-1);
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, vetid, "veterinarian");
				dbAdapter.close();
			}
			if (requestCode == SELECT_GROOMER) {  // 23
				contact = (ArrayList<String>) data.getSerializableExtra("contactInfo");
				groomerid = Long.valueOf(contact.get(2));
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, groomerid, "groomer");
				dbAdapter.close();
			}
			if (requestCode == SELECT_GROOMER_FROM_LIST) {  // 25
				groomerid = data.getLongExtra("contactid",-1);
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, groomerid, "groomer");
				dbAdapter.close();
			}
			if (requestCode == SELECT_KENNEL) {  // 26
				contact = (ArrayList<String>) data.getSerializableExtra("contactInfo");
				kennelid = Long.valueOf(contact.get(2));
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, kennelid, "kennel");
				dbAdapter.close();
			}
			if (requestCode == SELECT_KENNEL_FROM_LIST) {  // 27
				kennelid = data.getLongExtra("contactid",-1);
				dbAdapter.open();  
				dbAdapter.updatePetContact( rowId, kennelid, "kennel");
				dbAdapter.close();
			}
			// The share branch is the only one that checks data for null; the contact branches
			// above read extras from it directly.
			if (requestCode == SHARE_PET_INFO && data != null) {  // 20
				// get the data returned which will include how the person wants to share the pet info 
				// (via text or email)
				// and the contact info to send the info to
				int shareUsingIndex = data.getIntExtra("shareusing", -1);
				// A missing extra yields -1, which matches none of the branches below, so nothing
				// is sent.
				int shareWithIndex = data.getIntExtra("sharewith", -1);
				shareInfoCheckedItems = data.getStringExtra("infotoshare");
				// we know which pet's contact info to email and what pet info the user wants to 
				// share (via email or phone) and can figure out what to do with that info
				if (shareUsingIndex == 0 ) {  // email info
					// Recipients map as 0 emergency vet, 1 vet, 2 groomer, 3 kennel, 4 pet. Any of
					// these fields may still be null if populateFields never loaded that contact;
					// sendEmail and sendSMS turn null into "".
					if (shareWithIndex == 0) {  // emergency vet
						sendEmail(emergencyVetEmail, shareInfoCheckedItems);
					} else if (shareWithIndex == 1) {  // vet
						sendEmail(vetEmail, shareInfoCheckedItems);
					} else if (shareWithIndex == 2) {  // groomer
						sendEmail(groomerEmail, shareInfoCheckedItems);
					} else if (shareWithIndex == 3) {  // kennel
						sendEmail(kennelEmail, shareInfoCheckedItems);
					} else if (shareWithIndex == 4) {  // pet
						sendEmail("", shareInfoCheckedItems);  // do not have pet's email address
					}

				} else if (shareUsingIndex == 1 ) {  // text info
					if (shareWithIndex == 0) {  // emergency vet
						sendSMS(emergencyVetPhone, shareInfoCheckedItems);
					} else if (shareWithIndex == 1) {  // vet
						sendSMS(vetPhone, shareInfoCheckedItems);
					} else if (shareWithIndex == 2) {  // groomer
						sendSMS(groomerPhone, shareInfoCheckedItems);
					} else if (shareWithIndex == 3) {  // kennel
						sendSMS(kennelPhone, shareInfoCheckedItems);
					} else if (shareWithIndex == 4) {  // pet
						sendSMS("", shareInfoCheckedItems);  // do not have pet's phone number
					}
				}

			}

		}
	}

	private void registerButtonListener() {
		// Each listener sends an analytics event and then starts another screen; the share button
		// is the only one that sends no event. The tracker is fetched once and captured by every
		// anonymous listener below.
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletion happens only after the user confirms with the positive button; Cancel
				// just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
				builder.setTitle(getString(R.string.petdetaildeletedialogtitle));
				builder.setMessage(getString(R.string.petdetaildeletedialogmessage));
				builder.setPositiveButton(getString(R.string.dialogOK),
						new DialogInterface.OnClickListener() {
					// Deletes the pet row, then the rows the adapter finds by this pet id for
					// contacts, appointment details and medical records, with a toast for each
					// step that reports success. The analytics event, the dismiss and finish
					// happen whether or not any delete succeeded.
					public void onClick(DialogInterface dialog, int id) {
						// delete the pet info record
						Boolean successPetDelete = dbAdapter.deletePet(rowId);
						// delete all the contacts associated with this pet
						Boolean successContactDelete = dbAdapter.deleteContactByPetId(rowId);
						if (successPetDelete) {
							Toast.makeText(getApplicationContext(), getString(R.string.petdetaildeletepetresult), Toast.LENGTH_LONG).show();
						}
						if (successContactDelete) {
							Toast.makeText(getApplicationContext(), getString(R.string.petdetaildeletecontactresult), Toast.LENGTH_LONG).show();
						}
						// delete all the appointment details associated with this pet
						Boolean successApptDetailDelete = dbAdapter.deleteAppointmentDetailPetOnly(rowId);
						if (successApptDetailDelete) {
							Toast.makeText(getApplicationContext(),  getString(R.string.viewpetdeleteappointment), Toast.LENGTH_SHORT).show();
						}
						// delete all the medical records associated with this pet
						Boolean successMedicalDelete = dbAdapter.deleteMedical(rowId);
						if (successMedicalDelete) {
							Toast.makeText(getApplicationContext(),  getString(R.string.viewpetdeletemedical), Toast.LENGTH_SHORT).show();
						}
						easyTracker.send(MapBuilder
								.createEvent("ui_action", "button_press", getString(R.string.fpetdetaildelete), null).build());
						dialog.dismiss();

						// Leaves the screen, because the pet it shows has just been removed and a
						// later onResume would find no row.
						ViewPetActivity.this.finish();
					}
				});
				builder.setNegativeButton(getString(R.string.dialogCancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog confirmDelete = builder.create();
				confirmDelete.show();
			}
		});

		// The edit screen gets the pet id as "_id"; when it closes, onResume rereads the row, so
		// edits appear without any result handling.
		contactCardPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetaileditpet), null)
								.build());
				// Plain startActivity, so nothing from AddPetActivity reaches onActivityResult.
				Intent i = new Intent(view.getContext(), AddPetActivity.class);
				i.putExtra("_id", rowId);
				startActivity(i);
			}
		});

		identificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailidentification),
								null).build());
				Intent i = new Intent(view.getContext(), PetIdentificationActivity.class);
				i.putExtra("_id", rowId);
				startActivity(i);
			}
		});

		// Passes the displayed pet name and the previous selection; the chosen channel, recipient
		// and categories return under SHARE_PET_INFO.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), SharePetActivity.class);
				i.putExtra("petName", title.getText().toString());
				i.putExtra("infotoshare", shareInfoCheckedItems);
				startActivityForResult(i, SHARE_PET_INFO);
			}
		});

		medicalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailmedical), null)
								.build());
				// Medical and appointment screens get both the pet id and the displayed name;
				// neither returns a result here.
				Intent i = new Intent(view.getContext(), MedicalActivity.class);
				i.putExtra("_id", rowId);
				i.putExtra("petName", title.getText().toString());
				startActivity(i);
			}
		});

		appointmentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailappointment),
								null).build());
				// Same extras as the medical screen, so AppointmentListActivity can filter by this
				// pet and label itself with the name.
				Intent i = new Intent(view.getContext(), AppointmentListActivity.class);
				i.putExtra("_id", rowId);
				i.putExtra("petName", title.getText().toString());
				startActivity(i);
			}
		});

		// begin primary vet section ////////////////////////////////////////////
		contactCardVet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailaddvet), null)
								.build());
				// Three cases. With no vet assigned and vet contacts already stored,
				// ContactListActivity lets the user pick one (SELECT_VET_FROM_LIST). With none
				// stored, AddContactActivity opens with rowid 0 to create one. With a vet
				// assigned, AddContactActivity opens with that id to edit it. Both add and edit
				// return as SELECT_VET.
				Bundle bundle = new Bundle();
				bundle.putString("contactType", "veterinarian"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
				if (vetid == null || vetid == 0) {  // no primary vet assigned yet
					if (contactExists("veterinarian")) {  // check to see if vet contacts exist in db
						// vet contact exists, display the list
						Intent i = new Intent(view.getContext(), ContactListActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_VET_FROM_LIST);
					} else {  
						// no vet contact exists, go to add contacts screen
						bundle.putLong("rowid", 0);
						Intent i = new Intent(view.getContext(), AddContactActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_VET);
					}
				} else {  // primary vet already assigned
					bundle.putLong("rowid", vetid);
					Intent i = new Intent(view.getContext(), AddContactActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_VET);
				}
			}
		});

		vetPhoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailcallvet),
						null).build());
				// Surrounding spaces are trimmed before the number becomes a tel: URI. ACTION_CALL
				// starts the call directly instead of opening the dialer, which Android allows
				// only with the CALL_PHONE permission.
				String number = "tel:" + vetPhone.trim();
				Intent callIntent = new Intent(
						Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);
			}
		});

		vetMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailmapvet), null)
								.build());
				// Copies the vet's contact row into one map from the cursor as fetchContact
				// returns it, without moving it first. TAG_CSZ joins city, state and zip with
				// single spaces, so city C, state S and zip Z give "C S Z".
				HashMap<String, String> map = new HashMap<String, String>();
				contactList.clear();
				Cursor contact = dbAdapter.fetchContact(vetid);
				startManagingCursor(contact);
				map.put(TAG_ID, contact.getString(contact.getColumnIndexOrThrow("contactId")));
				map.put(TAG_NAME, contact.getString(contact.getColumnIndexOrThrow("name")));
				map.put(TAG_STREET, contact.getString(contact.getColumnIndexOrThrow("streetAddress")));
				map.put(TAG_CITY, contact.getString(contact.getColumnIndexOrThrow("city")));
				map.put(TAG_STATE, contact.getString(contact.getColumnIndexOrThrow("state")));
				map.put(TAG_ZIP_CODE, contact.getString(contact.getColumnIndexOrThrow("zipCode")));
				map.put(TAG_PHONE, contact.getString(contact.getColumnIndexOrThrow("phone")));
				map.put(TAG_EMAIL, contact.getString(contact.getColumnIndexOrThrow("email")));
				map.put(TAG_CSZ, contact.getString(contact.getColumnIndexOrThrow("city")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("state")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("zipCode")) );
				map.put(TAG_DISTANCE, null);
				map.put(TAG_LONGITUDE, contact.getString(contact.getColumnIndexOrThrow("longitude")));
				map.put(TAG_LATITUDE, contact.getString(contact.getColumnIndexOrThrow("latitude")));				
				map.put(TAG_PREFERRED_VET, null);
				// The cursor is unmanaged before closing, so the activity does not keep tracking a
				// cursor that is already closed.
				stopManagingCursor(contact);
				contact.close();
				contactList.add(map);
				Intent i = new Intent(view.getContext(), MapsActivity.class);
				i.putExtra("selectedContact", 0);  // only one item (contact) in the list for the map
				i.putExtra("contacts", contactList);
				startActivity(i);
			}
		});

		vetSeeAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailseeallvet), null)
						.build());
				// Does nothing when no veterinarian contacts exist. Otherwise the pick returns
				// under SELECT_VET_FROM_LIST, just as from the vet card.
				if (contactExists("veterinarian")) {  // vet contact exists
					Bundle bundle = new Bundle(); 
					bundle.putString("contactType", "veterinarian"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
					Intent i = new Intent(view.getContext(), ContactListActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_VET_FROM_LIST);
				}
			}

		});
		// end primary vet section ////////////////////////////////////////////

		// begin groomer section ////////////////////////////////////////////
		contactCardGroomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailaddgroomer), null)
								.build());                
				// Same three-way choice as the vet card, using the groomer contact type and the
				// SELECT_GROOMER and SELECT_GROOMER_FROM_LIST codes.
				Bundle bundle = new Bundle();
				bundle.putString("contactType", "groomer"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
				if (groomerid == null || groomerid == 0) {  // no primary groomer assigned yet
					if (contactExists("groomer")) { 
						Intent i = new Intent(view.getContext(), ContactListActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_GROOMER_FROM_LIST);
					} else {
						bundle.putLong("rowid", 0);
						Intent i = new Intent(view.getContext(), AddContactActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_GROOMER);
					}
				} else {  // primary groomer already assigned
					bundle.putLong("rowid", groomerid);
					Intent i = new Intent(view.getContext(), AddContactActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_GROOMER);
				}
			}
		});

		groomerPhoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailcallgroomer),
						null).build());
				// groomerPhone is "" when the contact has no phone, but populateFields hides this
				// button in that case.
				String number = "tel:" + groomerPhone.trim();
				Intent callIntent = new Intent(
						Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);
			}
		});

		groomerMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailmapgroomer), null)
								.build());
				// Builds the same one-entry map as the vet map button, from the groomer's contact
				// row.
				HashMap<String, String> map = new HashMap<String, String>();
				contactList.clear();
				Cursor contact = dbAdapter.fetchContact(groomerid);
				startManagingCursor(contact);
				map.put(TAG_ID, contact.getString(contact.getColumnIndexOrThrow("contactId")));
				map.put(TAG_NAME, contact.getString(contact.getColumnIndexOrThrow("name")));
				map.put(TAG_STREET, contact.getString(contact.getColumnIndexOrThrow("streetAddress")));
				map.put(TAG_CITY, contact.getString(contact.getColumnIndexOrThrow("city")));
				map.put(TAG_STATE, contact.getString(contact.getColumnIndexOrThrow("state")));
				map.put(TAG_ZIP_CODE, contact.getString(contact.getColumnIndexOrThrow("zipCode")));
				map.put(TAG_PHONE, contact.getString(contact.getColumnIndexOrThrow("phone")));
				map.put(TAG_EMAIL, contact.getString(contact.getColumnIndexOrThrow("email")));
				map.put(TAG_CSZ, contact.getString(contact.getColumnIndexOrThrow("city")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("state")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("zipCode")) );
				map.put(TAG_DISTANCE, null);
				map.put(TAG_LONGITUDE, contact.getString(contact.getColumnIndexOrThrow("longitude")));
				map.put(TAG_LATITUDE, contact.getString(contact.getColumnIndexOrThrow("latitude")));				
				map.put(TAG_PREFERRED_VET, null);
				stopManagingCursor(contact);
				contact.close();
				contactList.add(map);
				Intent i = new Intent(view.getContext(), MapsActivity.class);
				i.putExtra("selectedContact", 0);  // only one item (contact) in the list for the map
				i.putExtra("contacts", contactList);
				startActivity(i);
			}
		});

		groomerSeeAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailseeallgroomer), null)
						.build());
				// Silent when no groomer contacts exist; a pick comes back under
				// SELECT_GROOMER_FROM_LIST.
				if (contactExists("groomer")) {           
					Bundle bundle = new Bundle();
					bundle.putString("contactType", "groomer"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
					Intent i = new Intent(view.getContext(), ContactListActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_GROOMER_FROM_LIST);
				}
			}

		});
		// end groomer section ////////////////////////////////////////////

		// begin kennel section ////////////////////////////////////////////
		contactCardKennel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailaddkennel), null)
								.build());

				// Same three-way choice as the vet card, using the kennel contact type and the
				// kennel request codes.
				Bundle bundle = new Bundle();
				bundle.putString("contactType", "kennel"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
				if (kennelid == null || kennelid == 0) {  // no primary kennel assigned yet
					if (contactExists("kennel")) { 
						Intent i = new Intent(view.getContext(), ContactListActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_KENNEL_FROM_LIST);
					} else {
						bundle.putLong("rowid", 0);
						Intent i = new Intent(view.getContext(), AddContactActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_KENNEL);
					}
				} else {  // primary kennel already assigned
					bundle.putLong("rowid", kennelid);
					Intent i = new Intent(view.getContext(), AddContactActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_KENNEL);
				}
			}
		});

		kennelPhoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailcallkennel),
						null).build());
				// Same direct call as the vet and groomer buttons, using the kennel's stored
				// number.
				String number = "tel:" + kennelPhone.trim();
				Intent callIntent = new Intent(
						Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);
			}
		});

		kennelMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								getString(R.string.fpetdetailmapkennel), null)
								.build());
				// Builds the same one-entry map as the vet map button, from the kennel's contact
				// row.
				HashMap<String, String> map = new HashMap<String, String>();
				contactList.clear();
				Cursor contact = dbAdapter.fetchContact(kennelid);
				startManagingCursor(contact);
				map.put(TAG_ID, contact.getString(contact.getColumnIndexOrThrow("contactId")));
				map.put(TAG_NAME, contact.getString(contact.getColumnIndexOrThrow("name")));
				map.put(TAG_STREET, contact.getString(contact.getColumnIndexOrThrow("streetAddress")));
				map.put(TAG_CITY, contact.getString(contact.getColumnIndexOrThrow("city")));
				map.put(TAG_STATE, contact.getString(contact.getColumnIndexOrThrow("state")));
				map.put(TAG_ZIP_CODE, contact.getString(contact.getColumnIndexOrThrow("zipCode")));
				map.put(TAG_PHONE, contact.getString(contact.getColumnIndexOrThrow("phone")));
				map.put(TAG_EMAIL, contact.getString(contact.getColumnIndexOrThrow("email")));
				map.put(TAG_CSZ, contact.getString(contact.getColumnIndexOrThrow("city")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("state")) + " " +
						contact.getString(contact.getColumnIndexOrThrow("zipCode")) );
				map.put(TAG_DISTANCE, null);
				map.put(TAG_LONGITUDE, contact.getString(contact.getColumnIndexOrThrow("longitude")));
				map.put(TAG_LATITUDE, contact.getString(contact.getColumnIndexOrThrow("latitude")));				
				map.put(TAG_PREFERRED_VET, null);
				stopManagingCursor(contact);
				contact.close();
				contactList.add(map);
				Intent i = new Intent(view.getContext(), MapsActivity.class);
				i.putExtra("selectedContact", 0);  // only one item (contact) in the list for the map
				i.putExtra("contacts", contactList);
				startActivity(i);
			}
		});

		kennelSeeAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				easyTracker.send(MapBuilder.createEvent("ui_action",
						"button_press", getString(R.string.fpetdetailseeallkennel), null)
						.build());
				// Silent when no kennel contacts exist; a pick comes back under
				// SELECT_KENNEL_FROM_LIST.
				if (contactExists("kennel")) {           
					Bundle bundle = new Bundle();
					bundle.putString("contactType", "kennel"); // set the flag saying which contact we are editing (e.g. veterinarian, groomer, kennel)
					Intent i = new Intent(view.getContext(), ContactListActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i,  SELECT_KENNEL_FROM_LIST);
				}
			}

		});
		// end kennel section ////////////////////////////////////////////

	}

	/**
	 * Reads the intent only while rowId is still null. Bundle.getLong returns 0 when "_id" is
	 * absent, so a missing key gives 0, while an intent with no extras leaves rowId null. Either
	 * way populateFields shows nothing.
	 */
	private void setRowIdFromIntent() {
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? Long.valueOf(extras.getLong("_id"))
					: null;
		}
	}

	// returns true if contact exists
	private boolean contactExists (String contactType) {
		// Opens the adapter if needed and counts the rows fetchContactsByType returns. Both
		// branches unmanage and close the cursor before returning, so no cursor outlives the call.
		Cursor cursor;
		if (!dbAdapter.isOpen()) dbAdapter.open();
		cursor = dbAdapter.fetchContactsByType(contactType);
		this.startManagingCursor(cursor);
		if (cursor.getCount() > 0) {
			this.stopManagingCursor(cursor);
			cursor.close();
			return true;
		}
		else {
			this.stopManagingCursor(cursor);
			cursor.close();
			return false;
		}  
	}

	/**
	 * A null or blank number only triggers a toast. The messaging intent still opens with an empty
	 * address and the text from getPetInfo.
	 */
	private void sendSMS(String _smsPhone, String _fieldToSend) {
		// _fieldToSend represents the checked items from the alert dialog
		if (_smsPhone == null) _smsPhone = "";
		// The trim runs after the null check, so a number made only of spaces counts as empty.
		_smsPhone = _smsPhone.trim();
		if ( _smsPhone.equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.emptyphone), Toast.LENGTH_LONG).show();
		}
		String smsBody = getPetInfo(_fieldToSend);

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.putExtra("sms_body", smsBody);
		smsIntent.putExtra("address", _smsPhone);
		smsIntent.setType("vnd.android-dir/mms-sms");
		startActivity(smsIntent);
	}

	/**
	 * As in sendSMS, an empty address is only reported and the chooser still opens. The recipient
	 * goes in a one-element array.
	 */
	private void sendEmail(String _emailAddress, String sharedInfoTypes) {
		if (_emailAddress == null) _emailAddress = "";
		_emailAddress = _emailAddress.trim();
		if ( _emailAddress.equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.emptyemail), Toast.LENGTH_LONG).show();
		}
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// mail clients expect the recipients as a String array
		emailIntent.putExtra (Intent.EXTRA_EMAIL, new String[] {_emailAddress});
		// Subject is the displayed pet name with the information string resource appended
		// directly, with no separator added here.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText() + getString(R.string.information));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getPetInfo(sharedInfoTypes));  // gets the pet's info to send
		emailIntent.setType("plain/text");
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.sendyouremailin)));
	}

	/**
	 * Builds the shared text. First come the lines in petData whose tag fits the chosen
	 * categories; then, if a pet id exists, medical and appointment lines are read fresh from the
	 * database. Needs a prior populateFields run, because it walks petData and reads petDataType
	 * at the same index.
	 */
	private String getPetInfo(String sharedInfoTypes) {
		String result = "";

		int arrayListIndex = 0; // for the petData loop

		// Labels are matched with contains, so sharedInfoTypes may hold several labels with any
		// separator and in any order; "Veterinarian" is looked for outside "Emergency Veterinarian".
		for (String arrayListValue : petData){
			// Worked case: with "Emergency Veterinarian,Groomer" the replace leaves ",Groomer", so
			// tag "4" lines are skipped while lines tagged "", "3" and "5" are kept. Each kept
			// line ends with a newline.
			if (petDataType.get(arrayListIndex).equals("") || 
					(sharedInfoTypes.contains("Identification") && petDataType.get(arrayListIndex).equals("2")) || 
					(sharedInfoTypes.contains("Emergency Veterinarian") && petDataType.get(arrayListIndex).equals("3")) || 
					(sharedInfoTypes.replace("Emergency Veterinarian", "").contains("Veterinarian") && petDataType.get(arrayListIndex).equals("4")) ||  
					(sharedInfoTypes.contains("Groomer") && petDataType.get(arrayListIndex).equals("5")) ||  
					(sharedInfoTypes.contains("Kennel") && petDataType.get(arrayListIndex).equals("6")))  
			{
				result = result + arrayListValue + "\n";
			}
			
			arrayListIndex++;
		}
		
		// With no pet id, only the screen lines above are returned, even when Medical or
		// Appointments were chosen.
		if (!(rowId == null || rowId == 0)) {  // have a valid rowId (pet record exists)
			// get the medical records
			if (sharedInfoTypes.contains("Medical")) {
				Log.d("getPetInfo", "Medical info");  
				// open db
				if (! dbAdapter.isOpen()) dbAdapter.open();
				// The heading is appended even when no records exist; in that case the no-medical
				// message follows it.
				Cursor medicalInfo = dbAdapter.fetchMedicalByPetOnlyMedical(rowId);
				startManagingCursor(medicalInfo);
				result = result + "\nMedical Information\n";
				if (medicalInfo.getCount() > 0) {  // medical info exists
					while (medicalInfo.moveToNext()) {  // Advance to next entry
						String medicalType = medicalInfo.getString(medicalInfo.getColumnIndexOrThrow("type"));
						String tmp = medicalType + ": ";
						// Vaccinations and Surgeries lines show the record's name and its
						// medicalDate, a millisecond value formatted as MM-dd-yyyy. Every other
						// type shows its notes instead. For type Vaccinations and name Rabies the
						// line reads "Vaccinations:  Rabies " followed by the date, with two
						// spaces after the colon because both concatenations add one.
						if (medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")) {
							tmp = tmp + " " + medicalInfo.getString(medicalInfo.getColumnIndexOrThrow("name"));
							// format the shot date
							long tmpdate = medicalInfo.getLong(medicalInfo.getColumnIndexOrThrow("medicalDate"));
							// A new formatter is built for each row; SimpleDateFormat.format
							// accepts the long because it is boxed as a Number.
							SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
							tmp = tmp + " " + dateFormat.format(tmpdate);
						} else {
							tmp = tmp + " " + medicalInfo.getString(medicalInfo.getColumnIndexOrThrow("notes"));
						}

						result = result + tmp + "\n";
					}	    			
				} else {  // no medical info exists for this pet
					// In the empty case the cursor and the adapter are closed here, before the
					// message is appended.
					medicalInfo.close();
					dbAdapter.close();
					result = result + getString(R.string.nomedicalinfo) + "\n";
				}
				this.stopManagingCursor(medicalInfo);  
				medicalInfo.close();
			}

			// get the appointments
			if (sharedInfoTypes.contains("Appointments")) {
				Log.d("getPetInfo", "appointments");  
				// get all the appointments for this pet
				dbAdapter.open();
				Cursor apptsInfo = dbAdapter.fetchAllAppointmentsByPet(rowId);      
				this.startManagingCursor(apptsInfo); 

				// Unlike the medical section, the Appointments heading appears only when at least
				// one appointment exists. Each entry produces For, Title, Type and Date lines
				// followed by a blank line.
				if (apptsInfo.getCount() > 0) {  // at least one appointment exists for this pet
					result = result + "\nAppointments\n";
					apptsInfo.moveToFirst();
					while ( !apptsInfo.isAfterLast() ) {
						// display the pets for this appointment
						String tmp = "For: " + apptsInfo.getString(apptsInfo.getColumnIndexOrThrow("appointmentPetNames")) + "\n";
						// display the title
						tmp = tmp + "Title: " + apptsInfo.getString(apptsInfo.getColumnIndexOrThrow("appointmentTitle")) + "\n";
						// display the type of appointment (e.g. shots, surgery, etc.)
						tmp = tmp + "Type: " + apptsInfo.getString(apptsInfo.getColumnIndexOrThrow("appointmentType")) + "\n";
						// format the appointment date for viewing
						long tmpdate = apptsInfo.getLong(apptsInfo.getColumnIndexOrThrow("appointmentFromDate"));
						// Date and time come from the same appointmentFromDate milliseconds, so a
						// row reads "Date: " then MM-dd-yyyy, a space, and an h:mm a time such as
						// 3:05 PM.
						SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
						SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
						tmp = tmp + "Date: " + dateFormat.format(tmpdate) + " " + timeFormat.format(tmpdate) + "\n";	    		

						result = result + tmp + "\n";
						apptsInfo.moveToNext();  // Advance to next entry
					}
				} else {  // appointments for this pet do not exist
					apptsInfo.close();
					dbAdapter.close();
					result = result + getString(R.string.noappointments) + "\n";  // display message saying no upcoming appointments exist
				}	
				this.stopManagingCursor(apptsInfo);  // when moved to background, no one will be managing this cursor for us
				apptsInfo.close();
			}

		}

		return result;
	}

	/**
	 * Starts the analytics session; the matching activityStop is in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		// The adapter is closed again here even though onPause has already closed it; onResume
		// reopens it.
		super.onStop();
		Log.d("onStop", "ViewPetActivity");  
		EasyTracker.getInstance(this).activityStop(this);
		Log.d("onStop", "ViewPetActivity 2");  
		dbAdapter.close();
	}

	@Override
	protected void onPause() {
		// Closing on every pause means onResume must reopen the adapter before populateFields
		// queries it.
		super.onPause();
		Log.d("onPause", "ViewPetActivity");  
		// close this activity's database connection
		dbAdapter.close();
		Log.d("onPause", "ViewPetActivity 2");  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbAdapter.close();  // close this activity's database connection
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("onResume", "ViewPetActivity");  
		dbAdapter.open();  // reopen the database connection that was closed at onPause
		Log.d("onResume", "ViewPetActivity 2");  
		// The intent is read only on the first resume; later resumes reuse the stored id.
		setRowIdFromIntent();
		populateFields();
	}

	/**
	 * _month is 1-based, as in the birthday string; the calendar field is 0-based, like m, hence
	 * the -1 below. Worked case: born in month 6 on day 15, today in month 6 on day 10 three years
	 * later, gives 3 minus 1 = 2. A birthday in the future gives a negative difference, which is
	 * clamped to 0.
	 */
	public int getAge(int _year, int _month, int _day) {

		GregorianCalendar cal = new GregorianCalendar();

		int y, m, d, a;

		// Today's fields are saved before cal.set reuses the same calendar object for the birth
		// date.
		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(_year, _month - 1, _day);
		a = y - cal.get(Calendar.YEAR);
		// Subtracts a year when this year's birthday has not yet come, judged by month and then by
		// day.
		if ((m < cal.get(Calendar.MONTH))
				|| ((m == cal.get(Calendar.MONTH)) && (d < cal
				.get(Calendar.DAY_OF_MONTH)))) {
			--a;
		}

		if (a < 0)
			a = 0;
		return a;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. A missing tag makes parseInt throw, and
	 * the catch returns 0. Mirrored orientations fall through the switch and also give 0.
	 */
	private int getExifRotation(String imgPath){       
		try{
			ExifInterface exif = new ExifInterface(imgPath);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int rotation = 0;
			// Normal orientation and unmatched values both leave rotation at 0, so the caller
			// skips the matrix step.
			switch (Integer.parseInt(orientation)) {
			case ExifInterface.ORIENTATION_NORMAL: rotation = 0; break;
			case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
			}
			return rotation;}
		catch(Exception e){ return 0;}
	}

	/**
	 * Reads the pet row and its contacts, fills the views, and rebuilds petData and petDataType
	 * from scratch on every call, so the share text matches the last load. It also stores contact
	 * ids, phones and e-mails in the fields that the call, map and share handlers read.
	 */
	private void populateFields() {
		if (rowId != null && rowId != 0) {  // has rowid from intent extra

			// initialize ArrayLists
			petDataType = new ArrayList<String>();
			petData = new ArrayList<String>();

			// The section heading is tagged "" so every share starts with it.
			petData.add(getString(R.string.petdetailpetinformation));
			petDataType.add("");

			Log.d("populateFields", "ViewPetActivity");  
			// Opens a cursor on the pet row; if the row is missing or cannot be moved to, the
			// lists keep only the heading and the views keep their previous text.
			Cursor petCursor = dbAdapter.fetchPet(rowId);
			startManagingCursor(petCursor);
			if (petCursor != null && petCursor.moveToFirst()) {
				title.setText(petCursor.getString(petCursor
						.getColumnIndexOrThrow("name")));
				petData.add(getString(R.string.namelabel) + " " + title.getText().toString());
				petDataType.add("");

				birthday.setText(petCursor.getString(petCursor
						.getColumnIndexOrThrow("birthday")));
				petData.add(getString(R.string.birthdaylabel) + " " + birthday.getText().toString());
				petDataType.add("");

				// Expects the MM-dd-yyyy layout: characters 0-1 hold the month, 3-4 the day and
				// 6-9 the year. The age line is added only when a birthday is present; otherwise
				// the age view keeps whatever text it had.
				if (!birthday.getText().toString().equals("")) {
					int year = Integer.parseInt(birthday.getText().toString().substring(6,
							10));
					int month = Integer.parseInt(birthday.getText().toString()
							.substring(0, 2));
					int day = Integer.parseInt(birthday.getText().toString().substring(3, 5));
					int petAge = getAge(year, month, day);
					age.setText(String.valueOf(petAge));
					petData.add(getString(R.string.viewpetagelabel) + " " + String.valueOf(petAge));
					petDataType.add("");
				}

				gender.setText(petCursor.getString(petCursor
						.getColumnIndexOrThrow("gender")));
				petData.add(getString(R.string.viewpetgenderlabel) + " " + gender.getText().toString());
				petDataType.add("");

				breed.setText(petCursor.getString(petCursor
						.getColumnIndexOrThrow("breed")));
				petData.add(getString(R.string.breedlabel) + " " + breed.getText().toString());
				petDataType.add("");

				// Reads the stored photo path; null skips the image section and leaves the
				// placeholder foreground as it is.
				imagePath = petCursor.getString(petCursor
						.getColumnIndexOrThrow("photo"));
				// The placeholder foreground is hidden before decoding and shown again only if
				// decoding runs out of memory.
				if (imagePath != null) {
					petImageForeground.setVisibility(View.GONE);
					try {
						Bitmap myBitmap = loadResizedBitmap(imagePath, PHOTO_WIDTH, PHOTO_HEIGHT, true); 

						// Rotation happens after resizing, so for 90 or 270 degrees the displayed
						// bitmap is 105 wide by 140 high instead of 140 by 105.
						int rotateAmount = getExifRotation(imagePath);
						if (rotateAmount != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotateAmount);
							// createBitmap returns a new bitmap with the matrix applied; the last
							// argument turns on filtering for the rotation.
							Bitmap rotatedPetBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
							petImage.setImageBitmap(rotatedPetBitmap);
						} else {
							petImage.setImageBitmap(myBitmap);
						}
					} catch (OutOfMemoryError e) {
						petImageForeground.setVisibility(View.VISIBLE);
					}
				}

				// weight
				String tmp = petCursor.getString(petCursor.getColumnIndexOrThrow("weight"));
				// Identification fields are tagged "2" and added only when non-empty, so blank
				// attributes never appear in shared text.
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.weightlabel) + " " + tmp);
					petDataType.add("2");
				}

				//coat
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("coat"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.coatlabel) + " " + tmp);
					petDataType.add("2");
				}

				//markings
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("markings"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.markingslabel) + " " + tmp);
					petDataType.add("2");
				}

				//color
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("color"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.colorlabel) + " " + tmp);
					petDataType.add("2");
				}

				//eye color
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("eyeColor"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.eyecolorlabel) + " " + tmp);
					petDataType.add("2");
				}

				//tag #
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("tagNo"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.taglabel) + " " + tmp);
					petDataType.add("2");
				}

				//chip #
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("chipNo"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.chiplabel) + " " + tmp);
					petDataType.add("2");
				}

				//date acquired
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("dateOwned"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.acquiredlabel) + " " + tmp);
					petDataType.add("2");
				}

				//price
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("price"));
				if (tmp != null && !tmp.equals("")) {
					petData.add(getString(R.string.pricelabel) + " " + tmp);
					petDataType.add("2");
				}

				// Unlike the fields above, this flag is listed whenever it is non-null, even when
				// it says no.
				tmp = petCursor.getString(petCursor
						.getColumnIndexOrThrow("spayNeutered"));
				// Only "1" reads as yes; any other non-null value, including "0", reads as no.
				if (tmp != null) {
					if (tmp.equals("1")) tmp = getString(R.string.yeslabel);
					else tmp = getString(R.string.nolabel);
					petData.add(getString(R.string.spayneuterlabel) + " " + tmp);
					petDataType.add("2");
				}

				// This tag is for the emergency vet heading or the unassigned line added below.
				petDataType.add("3");
				// emergency vet section ////////////////////////////////////////////
				Log.d("ViewPetActivity", "emergency vet info");  
				// Each emergency detail line below pushes its own "3", which keeps the heading
				// aligned. A null phone or e-mail adds nothing to either list.
				Cursor contact = dbAdapter.fetchEmergencyContact();
				startManagingCursor(contact);
				// Columns are read from the cursor as fetchEmergencyContact returns it, without a
				// move call; the views also show this contact under the vet name and address.
				if (contact.getCount() > 0) {  // emergency vet info exists
					petData.add("\n" + getString(R.string.petdetailemergencyvetinformation));
					vetName.setText(contact.getString(contact.getColumnIndexOrThrow("name")));
					petData.add(getString(R.string.namelabel) + " " + vetName.getText().toString());
					petDataType.add("3");
					// Address format is "street, city state zip", the same pattern used for the
					// vet, groomer and kennel.
					vetAddress.setText(contact.getString(contact.getColumnIndexOrThrow("streetAddress")) + ", " + 
							contact.getString(contact.getColumnIndexOrThrow("city")) + " " +
							contact.getString(contact.getColumnIndexOrThrow("state")) + " "	+
							contact.getString(contact.getColumnIndexOrThrow("zipCode"))	);	 
					petData.add(getString(R.string.addresslabel) + " " + vetAddress.getText().toString());
					petDataType.add("3");
					emergencyVetPhone = contact.getString(contact.getColumnIndexOrThrow("phone"));
					// Only null is skipped here, so an empty stored phone still adds a labelled
					// line. The vet, groomer and kennel sections skip "" as well.
					if (emergencyVetPhone != null) {
						petData.add(getString(R.string.addcontactphonelabel) + " " + emergencyVetPhone.toString());
						petDataType.add("3");
					}
					else emergencyVetPhone = "";
					emergencyVetEmail = contact.getString(contact.getColumnIndexOrThrow("email"));
					if (emergencyVetEmail != null) {
						petData.add(getString(R.string.addcontactemaillabel) + " " + emergencyVetEmail.toString());
						petDataType.add("3");
					}
					else emergencyVetEmail = ""; 
				} else {
					petData.add("\n" + getString(R.string.unassignedemergencyvet));
				}
				this.stopManagingCursor(contact);  
				contact.close();

				// vet section ////////////////////////////////////////////
				vetid = petCursor.getLong(petCursor
						.getColumnIndexOrThrow("primaryVet"));
				Log.d("ViewPetActivity", "vet info");  
				// With no vet assigned, only the empty label stays visible; the one "4" line
				// records the unassigned message for sharing.
				if (vetid == null || vetid == 0) {  // no primary vet assigned yet
					petData.add("\n" + getString(R.string.unassignedvet));
					petDataType.add("4");
					vetempty.setVisibility(View.VISIBLE);
					vetName.setVisibility(View.GONE);
					vetAddress.setVisibility(View.GONE);
					vetPhoneButton.setVisibility(View.GONE); //phone
					vetMapButton.setVisibility(View.GONE);
					vetSeeAllButton.setVisibility(View.GONE);
					vetSeeAllText.setVisibility(View.GONE);
				} else {  // primary vet exists
					petData.add("\n" + getString(R.string.petdetailvetinformation));
					petDataType.add("4");
					// Name, address and See All are shown. The phone button appears only with a
					// non-empty number, and the map button only when both coordinates are
					// non-empty.
					Cursor vetcontact = dbAdapter.fetchContact(vetid);
					startManagingCursor(vetcontact);
					vetempty.setVisibility(View.GONE);
					vetName.setVisibility(View.VISIBLE);
					vetAddress.setVisibility(View.VISIBLE);
					vetSeeAllButton.setVisibility(View.VISIBLE);
					vetSeeAllText.setVisibility(View.VISIBLE);
					vetName.setText(vetcontact.getString(vetcontact.getColumnIndexOrThrow("name")));
					petData.add(getString(R.string.namelabel) + " " + vetName.getText().toString());
					petDataType.add("4");
					vetAddress.setText(vetcontact.getString(vetcontact.getColumnIndexOrThrow("streetAddress")) + ", " + 
							vetcontact.getString(vetcontact.getColumnIndexOrThrow("city")) + " " +
							vetcontact.getString(vetcontact.getColumnIndexOrThrow("state")) + " "	+
							vetcontact.getString(vetcontact.getColumnIndexOrThrow("zipCode"))	);	 
					petData.add(getString(R.string.addresslabel) + " " + vetAddress.getText().toString());
					petDataType.add("4");
					// The number saved here is what the vet call button dials and what the vet
					// share option texts; a missing number becomes "".
					vetPhone = vetcontact.getString(vetcontact.getColumnIndexOrThrow("phone"));
					if (vetPhone != null && !vetPhone.equals("")) {
						vetPhoneButton.setVisibility(View.VISIBLE); //phone
						petData.add(getString(R.string.addcontactphonelabel) + " " + vetPhone.toString());
						petDataType.add("4");
					} else {
						vetPhoneButton.setVisibility(View.GONE);
						vetPhone = "";
					}
					vetEmail = vetcontact.getString(vetcontact.getColumnIndexOrThrow("email"));
					if (vetEmail != null && !vetEmail.equals("")) {
						petData.add(getString(R.string.addcontactemaillabel) + " " + vetEmail.toString());
						petDataType.add("4");
					}
					else vetEmail = ""; 

					// fetch the longitude and latitude for the map button. if one is empty, don't show the map button 
					String longitude = vetcontact.getString(vetcontact.getColumnIndexOrThrow("longitude"));  
					String latitude = vetcontact.getString(vetcontact.getColumnIndexOrThrow("latitude"));  
					// Both coordinates must be present, because MapsActivity receives them through
					// the contact map.
					if (longitude.equals("") || latitude.equals("")) { // don't show map button
						vetMapButton.setVisibility(View.GONE);
					}
					else vetMapButton.setVisibility(View.VISIBLE); 

					// Released as soon as its columns are read; the outer pet cursor stays open
					// for the groomer and kennel ids.
					this.stopManagingCursor(vetcontact);
					vetcontact.close();
				}

				// groomer section ////////////////////////////////////////////
				groomerid = petCursor.getLong(petCursor
						.getColumnIndexOrThrow("groomer"));
				// Same structure as the vet block, with tag "5" and the groomer views; groomerid
				// is read from the pet row's groomer column.
				if (groomerid == null || groomerid == 0) {  // no primary groomer assigned yet
					petData.add("\n" + getString(R.string.unassignedgroomer));
					petDataType.add("5");
					groomerempty.setVisibility(View.VISIBLE);
					groomerName.setVisibility(View.GONE);
					groomerAddress.setVisibility(View.GONE);
					groomerPhoneButton.setVisibility(View.GONE);
					groomerMapButton.setVisibility(View.GONE);
					groomerSeeAllButton.setVisibility(View.GONE);
					groomerSeeAllText.setVisibility(View.GONE);
				} else {  // primary groomer exists
					petData.add("\n" + getString(R.string.petdetailgroomerinformation));
					petDataType.add("5");
					// Fields and visibility mirror the vet case, so the groomer call, map and
					// share handlers read groomerPhone and groomerEmail from here.
					Cursor groomercontact = dbAdapter.fetchContact(groomerid);
					startManagingCursor(groomercontact);
					groomerName.setVisibility(View.VISIBLE);
					groomerAddress.setVisibility(View.VISIBLE);
					groomerempty.setVisibility(View.GONE);
					groomerSeeAllButton.setVisibility(View.VISIBLE);
					groomerSeeAllText.setVisibility(View.VISIBLE);
					groomerName.setText(groomercontact.getString(groomercontact.getColumnIndexOrThrow("name")));
					petData.add(getString(R.string.namelabel) + " " + groomerName.getText().toString());
					petDataType.add("5");
					groomerAddress.setText(groomercontact.getString(groomercontact.getColumnIndexOrThrow("streetAddress")) + ", " + 
							groomercontact.getString(groomercontact.getColumnIndexOrThrow("city")) + " " +
							groomercontact.getString(groomercontact.getColumnIndexOrThrow("state")) + " "	+
							groomercontact.getString(groomercontact.getColumnIndexOrThrow("zipCode"))	);	 
					petData.add(getString(R.string.addresslabel) + " " + groomerAddress.getText().toString());
					petDataType.add("5");
					groomerPhone = groomercontact.getString(groomercontact.getColumnIndexOrThrow("phone"));
					if (groomerPhone != null && !groomerPhone.equals("")) { 
						groomerPhoneButton.setVisibility(View.VISIBLE);
						petData.add(getString(R.string.addcontactphonelabel) + " " + groomerPhone.toString());
						petDataType.add("5");
					}
					else {
						groomerPhoneButton.setVisibility(View.GONE);
						groomerPhone = "";
					}
					groomerEmail = groomercontact.getString(groomercontact.getColumnIndexOrThrow("email"));
					if (groomerEmail != null && !groomerEmail.equals("")) {
						petData.add(getString(R.string.addcontactemaillabel) + " " + groomerEmail.toString());
						petDataType.add("5");
					}
					else groomerEmail = ""; 

					// fetch the longitude and latitude for the map button. if one is empty, don't show the map button 
					String longitude = groomercontact.getString(groomercontact.getColumnIndexOrThrow("longitude"));  
					String latitude = groomercontact.getString(groomercontact.getColumnIndexOrThrow("latitude"));  
					if (longitude.equals("") || latitude.equals("")) { // don't show map button
						groomerMapButton.setVisibility(View.GONE);
					}
					else groomerMapButton.setVisibility(View.VISIBLE); 

					this.stopManagingCursor(groomercontact);
					groomercontact.close();
				}

				// kennel section ////////////////////////////////////////////
				kennelid = petCursor.getLong(petCursor
						.getColumnIndexOrThrow("kennel"));
				// Same structure as the vet block, with tag "6" and the kennel views, keyed by the
				// pet row's kennel column.
				if (kennelid == null || kennelid == 0) {  // no primary kennel assigned yet
					petData.add("\n" + getString(R.string.unassignedkennel));
					petDataType.add("6");
					kennelempty.setVisibility(View.VISIBLE);
					kennelName.setVisibility(View.GONE);
					kennelAddress.setVisibility(View.GONE);
					kennelPhoneButton.setVisibility(View.GONE);
					kennelMapButton.setVisibility(View.GONE);
					kennelSeeAllButton.setVisibility(View.GONE);
					kennelSeeAllText.setVisibility(View.GONE);
				} else {  // primary kennel exists
					petData.add("\n" + getString(R.string.petdetailkennelinformation));
					petDataType.add("6");
					// Fields and visibility mirror the vet case; kennelPhone and kennelEmail feed
					// the kennel call button and the kennel share option.
					Cursor kennelcontact = dbAdapter.fetchContact(kennelid);
					startManagingCursor(kennelcontact);
					kennelName.setVisibility(View.VISIBLE);
					kennelAddress.setVisibility(View.VISIBLE);
					kennelempty.setVisibility(View.GONE);
					kennelSeeAllButton.setVisibility(View.VISIBLE);
					kennelSeeAllText.setVisibility(View.VISIBLE);
					kennelName.setText(kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("name")));
					petData.add(getString(R.string.namelabel) + " " + kennelName.getText().toString());
					petDataType.add("6");
					kennelAddress.setText(kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("streetAddress")) + ", " + 
							kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("city")) + " " +
							kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("state")) + " "	+
							kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("zipCode"))	);	 
					petData.add(getString(R.string.addresslabel) + " " + kennelAddress.getText().toString());
					petDataType.add("6");
					kennelPhone = kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("phone"));
					if (kennelPhone != null && !kennelPhone.equals("")) { 
						kennelPhoneButton.setVisibility(View.VISIBLE);
						petData.add(getString(R.string.addcontactphonelabel) + " " + kennelPhone.toString());
						petDataType.add("6");
					}
					else {
						kennelPhoneButton.setVisibility(View.GONE);
						kennelPhone = "";
					}
					kennelEmail = kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("email"));
					if (kennelEmail != null && !kennelEmail.equals("")) {
						petData.add(getString(R.string.addcontactemaillabel) + " " + kennelEmail.toString());
						petDataType.add("6");
					}
					else kennelEmail = ""; 

					// fetch the longitude and latitude for the map button. if one is empty, don't show the map button 
					String longitude = kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("longitude"));  
					String latitude = kennelcontact.getString(kennelcontact.getColumnIndexOrThrow("latitude"));  
					if (longitude.equals("") || latitude.equals("")) { // don't show map button
						kennelMapButton.setVisibility(View.GONE);
					}
					else kennelMapButton.setVisibility(View.VISIBLE); 

					this.stopManagingCursor(kennelcontact);
					kennelcontact.close();
				}

			}
			Log.d("populateFields 99", "ViewPetActivity");
			// The pet cursor is released last, because each contact section above reads its id
			// from this cursor.
			this.stopManagingCursor(petCursor);

			petCursor.close();
			Log.d("populateFields 100", "ViewPetActivity");  
		}
	}
}
