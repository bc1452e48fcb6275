/*
 * Creates a new pet record or edits an existing one, based on a row id restored from saved state
 * or read from the launching intent. On the first resume the form is filled from the database row,
 * or for a new pet from default preferences. The user then sets gender and species with marker
 * buttons, a birthday with a date picker, a vet and a groomer through contact screens, and a photo
 * from the camera or the gallery. Results from those screens come back through onActivityResult
 * into shared fields (vetid, groomerid, selectedImagePath, fileUri). Saving checks the name,
 * writes through PetDbAdapter and finishes, and each button press is also sent as an analytics
 * event.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddPetActivity extends Activity {
	/**
	 * Birthdays are shown and stored as text in this month-day-year pattern, so month index 2, day
	 * 7 becomes "03-07-" plus the four-digit year; populateFields parses stored text with the same
	 * pattern, so changing it stops older birthdays from loading.
	 */
	private static final String DATE_FORMAT = "MM-dd-yyyy";
	private static final int DATE_PICKER_DIALOG = 0;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tests each one in turn, so
	 * all seven values must stay distinct.
	 */
	private static final int SELECT_VET = 22;
	private static final int SELECT_GROOMER = 23;
	private static final int SELECT_VET_FROM_LIST = 24;
	private static final int SELECT_GROOMER_FROM_LIST = 25;
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 3;
	private static final int KITKAT_IMAGE = 1337;

	/**
	 * Every loaded photo is scaled to exactly this 4:3 size, whatever the source's aspect ratio,
	 * before any EXIF rotation is applied.
	 */
	private static final int PHOTO_WIDTH = 140;
	private static final int PHOTO_HEIGHT = 105;

	/**
	 * The only type getOutputMediaFile accepts; any other value makes it return null.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Hold "dog"/"cat" and "male"/"female"; populateGenderSpecies calls equals on both, so they
	 * must be set (populateFields does this) before it runs.
	 */
	private String species;
	private String gender;

	private Button saveButton;
	private Button maleSelectionButton;
	private Button femaleSelectionButton;
	private Button dogSelectionButton;
	private Button catSelectionButton;

	private ImageView maleSelectionImageView;
	private ImageView femaleSelectionImageView;
	private ImageView dogSelectionImageView;
	private ImageView catSelectionImageView;

	private TextView title;
	private TextView nameLabel;
	private TextView birthdayLabel;
	private TextView breedLabel;
	private TextView vetLabel;
	private TextView groomerLabel;
	private TextView addPetMaleLabel;
	private TextView addPetFemaleLabel;
	private TextView addPetDogLabel;
	private TextView addPetCatLabel;

	private Button getImageButton;
	private Calendar mCalendar;

	private ImageView petImage;
	private EditText petName;
	private TextView petBirthday;
	private EditText petBreed;
	private TextView petVet;
	private TextView petGroomer;

	private ImageView petImageForeground;

	// Declare Database Adapter
	private PetDbAdapter dbAdapter;
	/**
	 * Null or 0 means a new pet; saveState inserts a row and then keeps the generated id here.
	 */
	private Long rowId;
	/**
	 * Contact row ids; null or 0 means none chosen, which makes the vet and groomer click handlers
	 * offer the contact list or the add screen rather than editing a contact.
	 */
	private Long vetid;
	private Long groomerid;
	
	/**
	 * Target file for a camera capture; it is saved in the instance state because the camera
	 * result is read back from it.
	 */
	private Uri fileUri;

	/**
	 * Only compared with "create": it starts as "create", becomes "edit" after the first populate,
	 * and the click handlers set other values before they leave the screen.
	 */
	private String action;
	/**
	 * Filesystem path kept as the pet's photo column; null means no photo was loaded or chosen.
	 */
	private String selectedImagePath;

	/**
	 * Filled from AddContactActivity's result: index 1 is shown as the name and index 2 is parsed
	 * as the contact id.
	 */
	private ArrayList<String> contact;

	private ArrayAdapter<String> adapter;
	private AlertDialog.Builder builder;
	/**
	 * Order matters: the dialog listener treats index 0 as the camera and any other index as the
	 * gallery.
	 */
	private final String[] items = { "Take from Camera", "Select from Gallery" };

	/**
	 * Binds views and fonts and restores rowId and fileUri; the database stays closed here and is
	 * opened in onResume.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addpet);
		
		maleSelectionButton = (Button) findViewById(R.id.maleSelectionBtn);
		femaleSelectionButton = (Button) findViewById(R.id.femaleSelectionBtn);
		dogSelectionButton = (Button) findViewById(R.id.dogSelectionBtn);
		catSelectionButton = (Button) findViewById(R.id.catSelectionBtn);

		maleSelectionImageView = (ImageView) findViewById(R.id.maleSelectionImageView);
		femaleSelectionImageView = (ImageView) findViewById(R.id.femaleSelectionImageView);
		dogSelectionImageView = (ImageView) findViewById(R.id.dogSelectionImageView);
		catSelectionImageView = (ImageView) findViewById(R.id.catSelectionImageView);
		
		// Starts at the current time; the date picker opens at this value unless populateFields
		// replaced it with a stored birthday.
		mCalendar = Calendar.getInstance();
		
		// Register Instance of UI Field with code
		title = (TextView) findViewById(R.id.titleAddPet);
		((ZalrotroHealthApp) getApplication()).setBoldTypeface(title);

		nameLabel = (TextView) findViewById(R.id.addPetNameLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(nameLabel);

		birthdayLabel = (TextView) findViewById(R.id.addPetBirthdayLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(birthdayLabel);

		vetLabel = (TextView) findViewById(R.id.addPetVetLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(vetLabel);

		groomerLabel = (TextView) findViewById(R.id.addPetGroomerLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(groomerLabel);
		
		breedLabel = (TextView) findViewById(R.id.addPetBreedLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(breedLabel);
		
		petName = (EditText) findViewById(R.id.addPetName);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petName);
		
		petBreed = (EditText) findViewById(R.id.addPetBreed);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petBreed);
		
		saveButton = (Button) findViewById(R.id.saveBtn);
		((ZalrotroHealthApp) getApplication()).setBoldTypeface(saveButton);

		addPetCatLabel = (TextView) findViewById(R.id.addPetCatLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(addPetCatLabel);

		addPetDogLabel = (TextView) findViewById(R.id.addPetDogLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(addPetDogLabel);
		
		addPetMaleLabel = (TextView) findViewById(R.id.addPetMaleLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(addPetMaleLabel);
		
		addPetFemaleLabel = (TextView) findViewById(R.id.addPetFemaleLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(addPetFemaleLabel);

		// The adapter is only created here; onResume opens it and onPause closes it again.
		dbAdapter = new PetDbAdapter(this);

		petBirthday = (TextView) findViewById(R.id.addPetBirthday);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petBirthday);
				
		petVet = (TextView) findViewById(R.id.addPetVet);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petVet);
				
		petGroomer = (TextView) findViewById(R.id.addPetGroomer);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petGroomer);

		// A restored bundle without "_id" yields 0 rather than null, which populateFields and
		// saveState treat as a new pet. setRowIdFromIntent only reads the intent while rowId is
		// still null.
		rowId = savedInstanceState != null ? Long.valueOf(savedInstanceState
				.getLong("_id")) : null;
		// The camera may outlive this instance; its result is read back from fileUri.
		fileUri = savedInstanceState != null ? (Uri) savedInstanceState
				.getParcelable("fileUri") : null;

		// Register Instance of UI Field with code
		petImage = (ImageView) findViewById(R.id.imageHolder);
		// Placeholder drawn over the photo; it is hidden once a photo is shown and made visible
		// again if decoding runs out of memory.
		petImageForeground = (ImageView) findViewById(R.id.imageHolderForeground);

		// Makes the first onResume fill the form.
		action = "create";

		// Listeners are registered last because their handlers use the views found above.
		getImageButton = (Button) findViewById(R.id.updateImageBtn);

		// Register Button Event Handler
		registerButtonListener();

	}

	/**
	 * Reports whether at least one contact of the given type exists, which the vet and groomer
	 * handlers use to choose between the list screen and the add screen. It relies on the database
	 * already being open, as it is while the activity is resumed.
	 */
	private boolean contactExists(String contactType) {
		Cursor contactCursor = dbAdapter.fetchContactsByType(contactType);
		startManagingCursor(contactCursor);
		boolean result;
		if (contactCursor.getCount() > 0) {
			stopManagingCursor(contactCursor);
			result = true;
		} else {
			stopManagingCursor(contactCursor);
			result = false;
		}
		contactCursor.close();
		return result;
	}

	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type) {
		// Null when the directory cannot be made, and the camera is then launched with a null
		// output URI.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile != null ? Uri.fromFile(mediaFile) : null;
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
		// Folder named after the app inside the public Pictures directory, shared with other apps.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),

				"ZalrotroHealthApp");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// When the folder cannot be made, null flows back as a null fileUri, and the camera
			// result branch then does nothing.
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// The name is IMG_ followed by the local time to the second and .jpg.
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Builds a two-item dialog from items. Picking the camera creates a new target file and starts
	 * the capture; picking the gallery launches one of two pickers by API level, each with its own
	 * request code and result branch.
	 */
	private void showSelectImageDialog() {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// Camera Immediate to Camera
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// Assigned before launch so onActivityResult, possibly in a recreated
					// instance, can find the picture through the saved state.
					fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create
																		// a
																		// file
																		// to
																		// save
																		// the
																		// image

					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set
																		// the
																		// image
																		// file
																		// name

					startActivityForResult(intent, PICK_FROM_CAMERA);
				} else {
					// Gallery
                    // this check if the SDK version is lower that 19 to setup
                    // different intent for loading gallery
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Below API 19, GET_CONTENT returns a media URI, and the PICK_FROM_FILE
                        // branch resolves it through its DATA column.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(intent, "Select Picture"),
                                PICK_FROM_FILE);

                    } else {
                    /*
				 * if the SDK version is 19 or higher than it intent is
				 * different*
				 */
                        Intent intent = new Intent(
                                Intent.ACTION_OPEN_DOCUMENT);
                        // From API 19 on, a document URI comes back instead; the KITKAT_IMAGE
                        // branch maps its document id to a MediaStore row. CATEGORY_OPENABLE
                        // limits the picker to items that can be opened as streams.
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, KITKAT_IMAGE);

                    }
                }
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

    // THis method will check if device has camera feature before opening camera
	// this will prevent any crash on some devices that do not have camera
    // feature

    public boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

	/**
	 * A first pass decodes only the bounds; zero bounds (a missing or non-image file) leave the
	 * result null. The sample size then grows from 2 while both scaled sides are still larger than
	 * the target, and is stepped back by one. For 4000x3000 into 140x105 the loop stops at 29, the
	 * decode uses 28 and gives about 142x107, and exact then stretches that to 140x105. For
	 * 200x150 the loop never runs, so the step back gives 1 and a full-size decode.
	 */
	public static Bitmap loadResizedBitmap(String filename, int width,
			int height, boolean exact) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		if (options.outHeight > 0 && options.outWidth > 0) {
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			while ((options.outWidth / options.inSampleSize) > width
					&& (options.outHeight / options.inSampleSize) > height) {
				options.inSampleSize++;
			}
			options.inSampleSize--;
			bitmap = BitmapFactory.decodeFile(filename, options);
			// With exact set, the result is stretched to exactly width by height, ignoring the
			// aspect ratio.
			if (bitmap != null && exact) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
		}
		return bitmap;

	}

	/**
	 * Results other than RESULT_OK are ignored, so a cancelled picker leaves every field as it
	 * was. This can run before onResume, while the database is still closed from onPause, which is
	 * why the contact-list branches open and close it themselves.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_FROM_FILE) {
				// getImageGalleryPath returns "" when the lookup fails; "" passes the null check
				// in adjustPetImage, but no bitmap can be decoded from it.
				Uri selectedImageUri = data.getData();
				petImageForeground.setVisibility(View.GONE);
				selectedImagePath = getImageGalleryPath(selectedImageUri);

				adjustPetImage(selectedImagePath);
				
			}
			if (requestCode == KITKAT_IMAGE) {
                Uri selectedImageUri = data.getData();
                petImageForeground.setVisibility(View.GONE);

                // Resolve the document id to a media store row
                Cursor cursor = getContentResolver().query(selectedImageUri,
                        null, null, null, null);
                // The document id is read from the first column, and the part after the last colon
                // is kept, so "image:42" becomes "42"; an id without a colon is kept whole, since
                // lastIndexOf returns -1.
                cursor.moveToFirst();

                String document_id = cursor.getString(0);
                document_id = document_id.substring(document_id
                        .lastIndexOf(":") + 1);
                cursor.close();

                // Looks up the MediaStore image row whose _ID matches, to get its file path from
                // the DATA column.
                cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media._ID + " = ? ",
                        new String[] { document_id }, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                } else {
                    // On a miss, selectedImagePath keeps its earlier value, so the call below
                    // reloads the previous photo, if any.
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.imageerror),
                            Toast.LENGTH_LONG).show();
                }
				cursor.close();
				adjustPetImage(selectedImagePath);
			}

			if (requestCode == PICK_FROM_CAMERA) {

				// With EXTRA_OUTPUT the camera writes into fileUri instead of returning the
				// picture in data, so the path comes from the URI chosen before launch. Its path
				// is stored without the file scheme, as a plain path that BitmapFactory and
				// ExifInterface can open. Without a picture directory there is no fileUri, and
				// the picture is not kept.
				if (fileUri != null) {
					selectedImagePath = fileUri.getPath();

					adjustPetImage(selectedImagePath);
				}

			}
			// The new or edited contact comes back as a list; a non-numeric id at index 2 would
			// make Long.valueOf throw.
			if (requestCode == SELECT_VET) {
				contact = (ArrayList<String>) data
						.getSerializableExtra("contactInfo");
				petVet.setText(contact.get(1));
				vetid = Long.valueOf(contact.get(2));
			}
			// The list screen returns only an id (-1 when the extra is absent), so the name is
			// read from the database.
			if (requestCode == SELECT_VET_FROM_LIST) {
				vetid = data.getLongExtra("contactid", -1);
				dbAdapter.open();
				Cursor contactCursor = dbAdapter.fetchContact(vetid);
				startManagingCursor(contactCursor);
				petVet.setText(contactCursor.getString(contactCursor
						.getColumnIndexOrThrow("name")));	
				dbAdapter.close();
				stopManagingCursor(contactCursor);
				contactCursor.close();
			}
			// Same contact list layout as the vet branch: index 1 is the name, index 2 the id.
			if (requestCode == SELECT_GROOMER) {	
				contact = (ArrayList<String>) data
						.getSerializableExtra("contactInfo");
				petGroomer.setText(contact.get(1));
				groomerid = Long.valueOf(contact.get(2));
			}
			// Same as the vet list branch, but for the groomer.
			if (requestCode == SELECT_GROOMER_FROM_LIST) {
				groomerid = data.getLongExtra("contactid", -1);
				dbAdapter.open();
				Cursor contactCursor = dbAdapter.fetchContact(groomerid);
				startManagingCursor(contactCursor);
				petGroomer.setText(contactCursor.getString(contactCursor
						.getColumnIndexOrThrow("name")));	
				dbAdapter.close();	
				stopManagingCursor(contactCursor);
				contactCursor.close();
			}
		}
	}

	/**
	 * Decodes the file at the photo size, rotates it by its EXIF orientation and shows it. An
	 * OutOfMemoryError brings the placeholder back instead of crashing. populateFields repeats
	 * these steps for stored photos, so both must change together. The parameter shadows the field
	 * of the same name.
	 */
	private void adjustPetImage(String selectedImagePath) {
		if (selectedImagePath != null) {
			petImageForeground.setVisibility(View.GONE);
			try {
				Bitmap myBitmap = loadResizedBitmap(selectedImagePath,
						PHOTO_WIDTH, PHOTO_HEIGHT, true);

				int rotateAmount = getExifRotation(selectedImagePath);

				if (rotateAmount != 0) {
					// For 90 or 270 degrees the width and height swap, so a 140x105 bitmap is
					// shown as 105x140.
					Matrix matrix = new Matrix();
					matrix.postRotate(rotateAmount);
					// rotating bitmap
					Bitmap rotatedPetBitmap = Bitmap.createBitmap(myBitmap, 0,
							0, myBitmap.getWidth(), myBitmap.getHeight(),
							matrix, true);

					petImage.setImageBitmap(rotatedPetBitmap);
				} else {
					petImage.setImageBitmap(myBitmap);
				}
			} catch (OutOfMemoryError e) {
				petImageForeground.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Any failure, including a missing tag
	 * (parseInt of null throws) or an unreadable file, gives 0, and so do orientations other than
	 * the four listed, such as mirrored ones.
	 */
	private int getExifRotation(String imgPath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			// Getting the value of TAG_ORIENTATION by parsing the
			// getAttribute result
			int orientation = Integer.parseInt(exif
					.getAttribute(ExifInterface.TAG_ORIENTATION));

			switch (orientation) {

			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;

			}
		} catch (Exception e) {

		}
		return rotate;
	}

	/**
	 * Resolves a content URI to a file path through the DATA column; any exception, such as a URI
	 * without that column, gives "".
	 */
	public String getImageGalleryPath(Uri selectedImageUri) {
		String path = "";
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(selectedImageUri, projection, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			path = cursor.getString(column_index);
			// Let go of the managed cursor before closing it, or the next restart requeries it.
			stopManagingCursor(cursor);
			cursor.close();
		} catch (Exception e) {

		}
		return path;
	}

	/**
	 * Runs only when no rowId was restored. An intent without extras gives null, and extras
	 * without "_id" give 0; both count as a new pet.
	 */
	private void setRowIdFromIntent() {
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = extras != null ? Long.valueOf(extras.getLong("_id")) : null;

		}
	}

	/**
	 * rowId is written only when set; fileUri is written even when null, so a restore always finds
	 * the key.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rowId != null)
			outState.putLong("_id", rowId);
		outState.putParcelable("fileUri", fileUri);
	}

	/**
	 * Paired with the activityStop call in onStop so analytics can measure time on this screen.
	 */
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Closes the database on every pause; any database work between here and the next onResume has
	 * to open it first.
	 */
	protected void onPause() {
		super.onPause();
		dbAdapter.close();
	}

	/**
	 * The row id must be resolved before populateFields, which uses it to pick between the edit
	 * and new-pet branches.
	 */
	protected void onResume() {
		super.onResume();
		dbAdapter.open();
		setRowIdFromIntent();
		// Only the first resume fills the fields; after it, and after click handlers that launch
		// other activities, action is no longer "create", so later resumes (a screen lock or an
		// app switch too) skip this. That way, picked or typed values are not overwritten with
		// database or preference values.
		if (action.equals("create")) {
			// Runs with the database already open from the line above.
			populateFields();
			action = "edit";
		}

	}

	/**
	 * A second close after onPause's close.
	 */
	protected void onDestroy() {
		super.onDestroy();
		dbAdapter.close();
	}

	/**
	 * For an existing row it loads name, species, gender, photo, birthday, vet, groomer and breed
	 * and switches the title to edit mode; otherwise it applies preference defaults and a male
	 * dog. Both branches end by refreshing the gender and species markers.
	 */
	private void populateFields() {
		if (rowId != null && rowId != 0) {
			Cursor petCursor = dbAdapter.fetchPet(rowId);
			startManagingCursor(petCursor);
			
			title.setText(getString(R.string.edit_pet));
			petName.setText(petCursor.getString(petCursor
					.getColumnIndexOrThrow("name")));
			species = petCursor.getString(petCursor
					.getColumnIndexOrThrow("species"));
			gender = petCursor.getString(petCursor
					.getColumnIndexOrThrow("gender"));
			// Null columns fall back to the new-pet defaults, because populateGenderSpecies calls
			// equals on these fields.
			if(species == null) {
				species = "dog";
			}
			if(gender == null) {
				gender = "male";
			}
			selectedImagePath = petCursor.getString(petCursor
					.getColumnIndexOrThrow("photo"));
			// Same decode, rotate and out-of-memory handling as adjustPetImage.
			if (selectedImagePath != null) {
				petImageForeground.setVisibility(View.GONE);
				try {
					Bitmap myBitmap = loadResizedBitmap(selectedImagePath,
							PHOTO_WIDTH, PHOTO_HEIGHT, true);

					int rotateAmount = getExifRotation(selectedImagePath);

					if (rotateAmount != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotateAmount);
						// rotating bitmap
						Bitmap rotatedPetBitmap = Bitmap.createBitmap(myBitmap,
								0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
								matrix, true);

						petImage.setImageBitmap(rotatedPetBitmap);
					} else {
						petImage.setImageBitmap(myBitmap);
					}
				} catch (OutOfMemoryError e) {
					petImageForeground.setVisibility(View.VISIBLE);
				}

			}

			// Locale.US keeps the digits and separators in the pattern fixed whatever the device
			// locale is.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

			Date date = null;
			try 
			{
				String dateString = petCursor.getString(petCursor
						.getColumnIndexOrThrow("birthday"));
				// Unparseable text is logged and skipped, leaving the placeholder text and
				// mCalendar at the current date.
				if (dateString != null) {
					try {
						date = dateTimeFormat.parse(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (date != null) {
						mCalendar.setTime(date);
						updateDateButtonText();
					}
				}
			} 
			catch (android.net.ParseException e)
			{}	

			// getLong is autoboxed here, so vetid is never null at this point, and a 0 id skips
			// the contact lookup.
			vetid = petCursor.getLong(petCursor
					.getColumnIndexOrThrow("primaryVet"));
			if (vetid != null && vetid != 0) {
				Cursor vetCursor = dbAdapter.fetchContact(vetid);
				startManagingCursor(vetCursor);
				// The label color replaces the placeholder look once real text is shown.
				petVet.setTextColor(getResources().getColor(R.color.labelcolor));
				petVet.setText(vetCursor.getString(vetCursor
						.getColumnIndexOrThrow("name")));
				stopManagingCursor(vetCursor);
				vetCursor.close();
			}

			// Same handling as the vet: a 0 id leaves the placeholder in place.
			groomerid = petCursor.getLong(petCursor
					.getColumnIndexOrThrow("groomer"));
			if (groomerid != null && groomerid != 0) {
				Cursor groomerCursor = dbAdapter.fetchContact(groomerid);
				startManagingCursor(groomerCursor);
				petGroomer.setTextColor(getResources().getColor(R.color.labelcolor));
				petGroomer.setText(groomerCursor.getString(groomerCursor
						.getColumnIndexOrThrow("name")));
				stopManagingCursor(groomerCursor);
				groomerCursor.close();
			}

			petBreed.setText(petCursor.getString(petCursor
					.getColumnIndexOrThrow("breed")));
			
			stopManagingCursor(petCursor);
			petCursor.close();
		} else {
			// Adding a new pet name and optional birthday

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The birthday placeholder string also serves as the preference key; a stored default
			// birthday is shown as is and later saved as is, so it must follow DATE_FORMAT to load
			// again.
			String defaultNameKey = getString(R.string.addpetname);
			String defaultBirthdayKey = getString(R.string.addpetbirthday);

			String defaultName = prefs.getString(defaultNameKey, null);
			String defaultBirthday = prefs.getString(defaultBirthdayKey, null);

			if (defaultName != null) {
				petName.setText(defaultName);
			}

			if (defaultBirthday != null) {
				petBirthday.setText(defaultBirthday);
			}
			

			// A new pet starts as a male dog until the user taps another marker.
			gender = "male";
			species = "dog";

			// Cleared so the first vet or groomer tap offers the list or the add screen.
			vetid = null;
			groomerid = null;
		}
		populateGenderSpecies();
	}
	
	/**
	 * Shows one marker per pair: any gender other than "male" shows the female marker, and any
	 * species other than "dog" shows the cat marker.
	 */
	private void populateGenderSpecies() {
		if(gender.equals("male")) {
			maleSelectionImageView.setVisibility(View.VISIBLE);
			femaleSelectionImageView.setVisibility(View.GONE);
		} else {
			maleSelectionImageView.setVisibility(View.GONE);
			femaleSelectionImageView.setVisibility(View.VISIBLE);
		}
		
		if(species.equals("dog")) {
			dogSelectionImageView.setVisibility(View.VISIBLE);
			catSelectionImageView.setVisibility(View.GONE);
		} else {
			dogSelectionImageView.setVisibility(View.GONE);
			catSelectionImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Legacy managed dialog: the picker is built on the first showDialog and then reused, so it
	 * opens at mCalendar's value from that first build.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DATE_PICKER_DIALOG:
			dialog = showDatePicker(); 
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private DatePickerDialog showDatePicker() {

		DatePickerDialog datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					// The picker's month is 0-based, like Calendar.MONTH, so March arrives as 2
					// and is stored unchanged.
					@Override
					public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
						mCalendar.set(Calendar.YEAR, selectedYear);
						mCalendar.set(Calendar.MONTH, selectedMonth);
						mCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
						updateDateButtonText();
					}
				}, mCalendar.get(Calendar.YEAR), 
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));

		return datePicker;
	}

	/**
	 * Formats mCalendar with DATE_FORMAT into the birthday field that saveState reads back.
	 */
	private void updateDateButtonText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		String dateForButton = dateFormat.format(mCalendar.getTime());
		petBirthday.setTextColor(getResources().getColor(R.color.labelcolor));
		petBirthday.setText(dateForButton);
	}

	/**
	 * The list starts with a header line, so a size above 1 means at least one field is missing;
	 * only the name is checked. The toast joins the header and each missing label, each followed
	 * by a newline.
	 */
	private Boolean checkFields() {
		Boolean result = true;
		ArrayList<String> missing = new ArrayList<String>();
		missing.add(getString(R.string.mandatoryfields));

		// Name required
		String testName = petName.getText().toString();

		// trim also rejects names made only of spaces.
		if (testName.equals("") || testName.trim().equals("")) {
			missing.add(getString(R.string.namelabel));
		}

		if (missing.size() > 1) {
			String message = "";
			for (int i = 0; i < missing.size(); i++) {
				message = message + missing.get(i) + "\n";
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
					.show();
			result = false;
		}
		return result;
	}

	/**
	 * Each handler first sends an analytics event and then acts; the save handler sends it only
	 * after the fields pass the check.
	 */
	private void registerButtonListener() {

		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		
		petBirthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetaddbirthday),   // Event label
					                 null)            // Event value
					    .build()
					);
				showDialog(DATE_PICKER_DIALOG);
			}
		});
		
		petVet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetaddvet),   // Event label
					                 null)            // Event value
					    .build()
					);
				action = "getContact";
				Bundle bundle = new Bundle();
				bundle.putString("contactType", "veterinarian");
				// No vet yet: show the list if any vets exist, otherwise open the add screen with
				// rowid 0. A chosen vet opens the add screen for that contact's id.
				if (vetid == null || vetid == 0) {
					if (contactExists("veterinarian")) {
						Intent i = new Intent(v.getContext(),
								ContactListActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_VET_FROM_LIST);

					} else {
						// With no vet contacts at all, the add screen is opened with rowid 0 and
						// its result comes back under SELECT_VET.
						bundle.putLong("rowid", 0);
						Intent i = new Intent(v.getContext(),
								AddContactActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_VET);
					}
				} else {
					bundle.putLong("rowid", vetid);
					Intent i = new Intent(v.getContext(),
							AddContactActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_VET);
				}
			}
		});

		petGroomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetaddgroomer),   // Event label
					                 null)            // Event value
					    .build()
					);
				action = "getContact";

				Bundle bundle = new Bundle();
				bundle.putString("contactType", "groomer");
				// Same choice as for the vet: list, new contact or edit the current groomer.
				if (groomerid == null || groomerid == 0) {
					if (contactExists("groomer")) {
						Intent i = new Intent(v.getContext(),
								ContactListActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_GROOMER_FROM_LIST);
					} else {
						bundle.putLong("rowid", 0);
						Intent i = new Intent(v.getContext(),
								AddContactActivity.class);
						i.putExtras(bundle);
						startActivityForResult(i, SELECT_GROOMER);
					}
				} else {
					bundle.putLong("rowid", groomerid);
					Intent i = new Intent(v.getContext(),
							AddContactActivity.class);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_GROOMER);
				}
			}
		});

		getImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetaddphoto),   // Event label
					                 null)            // Event value
					    .build()
					);
				action = "getImage";
				// Without a camera the gallery chooser opens directly, under PICK_FROM_FILE on
				// every API level.
				if (isDeviceSupportCamera()) { // checking if camera is
													// available
					showSelectImageDialog();

				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					startActivityForResult(Intent.createChooser(intent,
							"Select Picture"), PICK_FROM_FILE);

				}

			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is written unless the name check passes; after saving, the database is
				// closed and the screen finishes.
				Boolean okToSave = checkFields();
				if(okToSave) {	
					easyTracker.send(MapBuilder
						    .createEvent("ui_action",     // Event category (required)
						                 "button_press",  // Event action (required)
						                 getString(R.string.faddpetsave),   // Event label
						                 null)            // Event value
						    .build()
						);
					saveState();
					dbAdapter.close();
					finish();
				}
			}
		});
		
		maleSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetselectmale),   // Event label
					                 null)            // Event value
					    .build()
					);
				// Only the in-memory value and markers change; nothing is stored until save.
				gender = "male";
				populateGenderSpecies();
			}
		});
		
		femaleSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetselectfemale),   // Event label
					                 null)            // Event value
					    .build()
					);
				gender = "female";
				populateGenderSpecies();
			}
		});
		
		dogSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetselectdog),   // Event label
					                 null)            // Event value
					    .build()
					);
				species = "dog";
				populateGenderSpecies();
			}
		});
		
		catSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "button_press",  // Event action (required)
					                 getString(R.string.faddpetselectcat),   // Event label
					                 null)            // Event value
					    .build()
					);
				species = "cat";
				populateGenderSpecies();
			}
		});
	}

	/**
	 * The birthday is saved only when its text differs from the placeholder; otherwise null is
	 * stored. With no row id it inserts, otherwise it updates the existing row.
	 */
	private void saveState() {
		String birthday = null;
		if (!petBirthday.getText().toString().equals(getString(R.string.addpetbirthday))) {
			birthday = petBirthday.getText().toString();
		}

		if (rowId == null || rowId == 0) {
			long id = dbAdapter.createPet(petName.getText().toString(),
					birthday, species, gender, petBreed.getText().toString(),
					selectedImagePath, vetid, groomerid);
			Toast.makeText(getApplicationContext(),
					getString(R.string.addpetcreated, petName.getText().toString()), Toast.LENGTH_SHORT)
					.show();
			// A positive id means the insert worked; only then is the id kept and the chosen vet
			// contact linked to the new pet, while the groomer is stored only in the pet row.
			if (id > 0) {
				rowId = id;
				if(vetid != null) {
					dbAdapter.updateContactPetId(vetid, rowId);
				}
			}
		} else {
			// Editing rewrites every column from the current form, including the photo path and
			// both contact ids.
			dbAdapter
					.updatePet(rowId, petName.getText().toString(), birthday,
							species, gender, petBreed.getText().toString(), selectedImagePath,
							vetid, groomerid);
			Toast.makeText(getApplicationContext(),
					getString(R.string.addpetupdated, petName.getText().toString()), Toast.LENGTH_SHORT)
					.show();
		}
		
		}
}
