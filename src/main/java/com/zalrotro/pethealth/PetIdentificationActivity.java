/*
 * Shows and edits the identification details of one pet record stored through PetDbAdapter.
 * onCreate binds the views, applies two asset fonts, and wires the spay/neuter buttons, the
 * acquired-date field and the save button. onResume reopens the adapter, resolves the row id from
 * saved state or the launching intent, and fills the views from the database once. The spay/neuter
 * choice is kept in spayedNeuteredValue and the acquired date in mCalendar, and saveState reads
 * both back. Save checks the fields, sends an analytics event, updates the row, closes the adapter
 * and finishes.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Simple pet information view that allows for editing pet identification data.
 * A pet id must be passed into this activity or else there will be no reference point 
 * for the data that is to be manipulated by this activity.
 * 
 */
public class PetIdentificationActivity extends Activity {
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATE_PICKER_DIALOG = 0;
	/**
	 * Used both to display the chosen date and to parse the stored dateOwned string, so a stored
	 * "03-15-2012" loads correctly. A string in another form fails to parse and leaves the date
	 * field text unchanged.
	 */
	private static final String DATE_FORMAT = "MM-dd-yyyy";
	/**
	 * Null until found in saved state or intent extras. If it is null or 0, populateFields loads
	 * nothing, and saveState writes only when it is non-null.
	 */
	private Long rowId;
	
	private HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
	private PetDbAdapter dbAdapter;
	
	private TextView title, petName, weightlbl, spayedNeuteredlbl, yesSpayedlbl, noSpayedlbl, nicknamelbl, 
		petColorlbl, eyeColorlbl, coatlbl, markingslbl, taglbl, licenselbl, chiplbl, pedigreelbl, acquiredDatelbl, pricelbl;
	private EditText weight, nickname, petColor, eyeColor, coat, 
		markings, tag, license, chip, pedigree, price;
	private TextView acquiredDate;
	private Button yesSpayedButton, noSpayedButton, saveButton;
	private ImageView yesSpayedSelectionImageView, noSpayedSelectionImageView;
	/**
	 * Starts at the current time, so the picker opens on today unless a stored date was loaded
	 * into it.
	 */
	private Calendar mCalendar;
	/**
	 * Set to "1" or "0" by the two buttons, or to the stored column value. It stays null if no
	 * record was loaded and neither button was pressed, and it is passed to the update as is.
	 */
	private String spayedNeuteredValue;
	/**
	 * Set after the first populateFields so later resumes do not overwrite what the user typed.
	 */
	private boolean fieldsFilled;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.petidentification);
        
        mCalendar = Calendar.getInstance();
        
        dbAdapter = new PetDbAdapter(this);
        
        // If the saved bundle lacks the key, getLong yields 0 rather than null, and
        // setRowIdFromIntent keeps that 0 because it only replaces null.
        rowId = (savedInstanceState != null) ? savedInstanceState.getLong("_id") : null;
        
        // createFromAsset throws if a font file is missing from assets, so these names must match
        // the bundled files exactly.
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE LIGHT.TTF");
		Typeface myTypeFaceBold =  Typeface.createFromAsset(getAssets(), "fonts/HELVETICA NEUE CONDENSED BOLD.TTF");
		
		title = (TextView) findViewById(R.id.titlePetIdentification);
		title.setTypeface(myTypeFaceBold);
		petName = (TextView) findViewById(R.id.petNamePetIdentification);
    	petName.setTypeface(myTypeFaceBold);
    	weightlbl = (TextView) findViewById(R.id.weightLabel);
    	weightlbl.setTypeface(myTypeFace);
    	weight = (EditText) findViewById(R.id.petweight);
    	weight.setTypeface(myTypeFace);
    	spayedNeuteredlbl = (TextView) findViewById(R.id.spayneuterLabel);
    	spayedNeuteredlbl.setTypeface(myTypeFace);
    	yesSpayedlbl = (TextView) findViewById(R.id.yesSpayedLabel);
    	yesSpayedlbl.setTypeface(myTypeFace);
    	noSpayedlbl = (TextView) findViewById(R.id.noSpayedLabel);
    	noSpayedlbl.setTypeface(myTypeFace);
    	yesSpayedSelectionImageView = (ImageView) findViewById(R.id.yesSpayedSelectionImageView);
		noSpayedSelectionImageView = (ImageView) findViewById(R.id.noSpayedSelectionImageView);
    	yesSpayedButton = (Button) findViewById(R.id.yesSpayedBtn);
    	// The two buttons act as a radio pair: each shows its own tick image, hides the other and
    	// records its value.
    	yesSpayedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {				
				yesSpayedSelectionImageView.setVisibility(View.VISIBLE);
				noSpayedSelectionImageView.setVisibility(View.GONE);
				
				spayedNeuteredValue = "1";
			}
		});
    	noSpayedButton = (Button) findViewById(R.id.noSpayedBtn);
    	noSpayedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {				
				yesSpayedSelectionImageView.setVisibility(View.GONE);
				noSpayedSelectionImageView.setVisibility(View.VISIBLE);
				
				spayedNeuteredValue = "0";
			}
		});
    	nicknamelbl = (TextView) findViewById(R.id.nicknameLabel);
    	nicknamelbl.setTypeface(myTypeFace);
    	nickname = (EditText) findViewById(R.id.nickname);
    	nickname.setTypeface(myTypeFace);
    	petColorlbl = (TextView) findViewById(R.id.colorLabel);
    	petColorlbl.setTypeface(myTypeFace);
    	petColor = (EditText) findViewById(R.id.color);
    	petColor.setTypeface(myTypeFace);
    	eyeColorlbl = (TextView) findViewById(R.id.eyecolorLabel);
    	eyeColorlbl.setTypeface(myTypeFace);
    	eyeColor = (EditText) findViewById(R.id.eyecolor);
    	eyeColor.setTypeface(myTypeFace);
    	coatlbl = (TextView) findViewById(R.id.coatLabel);
    	coatlbl.setTypeface(myTypeFace);
    	coat = (EditText) findViewById(R.id.coat);
    	coat.setTypeface(myTypeFace);
    	markingslbl = (TextView) findViewById(R.id.markingsLabel);
    	markingslbl.setTypeface(myTypeFace);
    	markings = (EditText) findViewById(R.id.markings);
    	markings.setTypeface(myTypeFace);
    	taglbl = (TextView) findViewById(R.id.tagLabel);
    	taglbl.setTypeface(myTypeFace);
    	tag = (EditText) findViewById(R.id.tag);
    	tag.setTypeface(myTypeFace);
    	licenselbl = (TextView) findViewById(R.id.licenseLabel);
    	licenselbl.setTypeface(myTypeFace);
    	license = (EditText) findViewById(R.id.license);
    	license.setTypeface(myTypeFace);
    	chiplbl = (TextView) findViewById(R.id.chipLabel);
    	chiplbl.setTypeface(myTypeFace);
    	chip = (EditText) findViewById(R.id.chip);
    	chip.setTypeface(myTypeFace);
    	pedigreelbl = (TextView) findViewById(R.id.pedigreeLabel);
    	pedigreelbl.setTypeface(myTypeFace);
    	pedigree = (EditText) findViewById(R.id.pedigree);
    	pedigree.setTypeface(myTypeFace);
    	coatlbl = (TextView) findViewById(R.id.coatLabel);
    	coatlbl.setTypeface(myTypeFace);
    	coat = (EditText) findViewById(R.id.coat);
    	coat.setTypeface(myTypeFace);
    	acquiredDatelbl = (TextView) findViewById(R.id.acquiredLabel);
    	acquiredDatelbl.setTypeface(myTypeFace);
    	acquiredDate = (TextView) findViewById(R.id.acquired);
    	acquiredDate.setTypeface(myTypeFace);
    	// The dialog is managed by the activity, so onCreateDialog runs only on the first tap. The
    	// picker's starting date is whatever mCalendar held at that moment.
    	acquiredDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DATE_PICKER_DIALOG);
			}
		});
    	pricelbl = (TextView) findViewById(R.id.priceLabel);
    	pricelbl.setTypeface(myTypeFace);
    	price = (EditText) findViewById(R.id.price);
    	price.setTypeface(myTypeFace);
    	saveButton = (Button) findViewById(R.id.saveBtn);
    	
    	// Wires the save button; it must run after saveButton is looked up above.
    	registerButtonListener();
    	
    	fields.put("weight", true);
    	fields.put("spayNeutered", true);
    	fields.put("nickname", true);
    	fields.put("color", false);
    	fields.put("eyeColor", true);
    	fields.put("coat", true);
    	fields.put("markings", true);
    	fields.put("tagNo", true);
    	fields.put("chipNo", true);
    	fields.put("licenseNo", true);
    	fields.put("pedigree", true);
    	fields.put("dateOwned", true);
    	fields.put("price", true);
	}
	
	/**
	 * Falls back to the launching intent only when saved state gave no id. Extras without "_id"
	 * make getLong return 0.
	 */
	private void setRowIdFromIntent() {	
		Log.i("PetIdentificationActivity", "setRowIdFromIntent 1");
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = (extras != null) ? extras.getLong("_id") : null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rowId != null) {
			outState.putLong("_id", rowId);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dbAdapter.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter must be opened before populateFields queries it; onPause closes it again, so
		// every return to the screen reopens it. The fields are loaded on the first resume only, so
		// a later one (after a screen lock or an app switch) keeps the user's unsaved edits.
		dbAdapter.open();
		setRowIdFromIntent();
		if (!fieldsFilled) {
			populateFields();
			fieldsFilled = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbAdapter.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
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
	
	/**
	 * Builds the picker without showing it. The listener copies year, month and day into mCalendar
	 * and leaves the time fields alone. monthOfYear is zero-based like Calendar.MONTH, so picking
	 * 15 March 2012 stores month 2 and displays "03-15-2012".
	 */
	private DatePickerDialog showDatePicker(){
		return new DatePickerDialog(
				this, 
				new DatePickerDialog.OnDateSetListener(){
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mCalendar.set(Calendar.YEAR, year);
						mCalendar.set(Calendar.MONTH, monthOfYear);
						mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						updateDateButtonText();
					}
				},
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
	}
	
	private void updateDateButtonText() {
		// Locale.US keeps the digits and the pattern stable whatever the device locale is, so the
		// saved text can be parsed back later.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		String dateForButton = dateFormat.format(mCalendar.getTime());
		acquiredDate.setText(dateForButton);
	}
	
	/**
	 * Reads the row's columns by name from the cursor returned by fetchPet. getColumnIndexOrThrow
	 * throws if a column is missing, so every name here must exist in the query's projection.
	 */
	private void populateFields() {
		Log.i("PetIdentificationActivity", "populateFields 1");
		if (rowId != null && rowId != 0) {
			Cursor pet = dbAdapter.fetchPet(rowId);
			Log.i("PetIdentificationActivity", "populateFields 2");
			startManagingCursor(pet);
			
			Log.i("PetIdentificationActivity", "populateFields 3");
			petName.setText(pet.getString(pet.getColumnIndexOrThrow("name")));
			
			weight.setText(pet.getString(pet.getColumnIndexOrThrow("weight")));
			spayedNeuteredValue = pet.getString(pet.getColumnIndexOrThrow("spayNeutered"));
			// Defaults to showing the "no" tick. Only a stored "1" switches to "yes", so null, "0"
			// or any other value all show "no".
			yesSpayedSelectionImageView.setVisibility(View.GONE);
			noSpayedSelectionImageView.setVisibility(View.VISIBLE);
			if( (spayedNeuteredValue != null) && spayedNeuteredValue.equals("1") ){
				yesSpayedSelectionImageView.setVisibility(View.VISIBLE);
				noSpayedSelectionImageView.setVisibility(View.GONE);
			}
			nickname.setText(pet.getString(pet.getColumnIndexOrThrow("nickname")));
			petColor.setText(pet.getString(pet.getColumnIndexOrThrow("color")));
			eyeColor.setText(pet.getString(pet.getColumnIndexOrThrow("eyeColor")));
			coat.setText(pet.getString(pet.getColumnIndexOrThrow("coat")));
			markings.setText(pet.getString(pet.getColumnIndexOrThrow("markings")));
			tag.setText(pet.getString(pet.getColumnIndexOrThrow("tagNo")));
			chip.setText(pet.getString(pet.getColumnIndexOrThrow("chipNo")));
			license.setText(pet.getString(pet.getColumnIndexOrThrow("licenseNo")));
			pedigree.setText(pet.getString(pet.getColumnIndexOrThrow("pedigree")));
			price.setText(pet.getString(pet.getColumnIndexOrThrow("price")));

			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			try {
				Date date = null;
				String dateString = pet.getString(pet.getColumnIndexOrThrow("dateOwned"));
				// A null dateOwned leaves the field showing its layout text, which saveState later
				// treats as no date.
				if (dateString != null) {
					try { date = dateTimeFormat.parse(dateString); } catch (ParseException e) { e.printStackTrace(); }
					if (date != null) {
						mCalendar.setTime(date);
						updateDateButtonText();
					}
				}
			} catch (android.net.ParseException e) { }
			// Stops managing the cursor before closing it so the activity will not try to requery
			// a closed cursor on a later restart.
			stopManagingCursor(pet);
			pet.close();
		}
	}
	
	private void registerButtonListener() {
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// Nothing is saved, tracked or closed unless the check passes.
				Boolean okToSave = checkFields();
				if (okToSave) {
					easyTracker.send(MapBuilder
						    .createEvent("ui_action",     // Event category (required)
						                 "button_press",  // Event action (required)
						                 getString(R.string.fidentificationsave),   // Event label
						                 null).build());            
					// Writes first, then closes the adapter and finishes. onPause will call close
					// again afterwards.
					saveState();
					dbAdapter.close();
					finish();
				}
			}
		});
	}
	
	/**
	 * Builds a list of missing mandatory fields and, if it holds any entries besides its header,
	 * shows them in a toast message.
	 * 
	 * @return
	 * 	returns true if there are no missing fields, otherwise false
	 */
	private Boolean checkFields() {
		// The header string takes the first slot, so the list counts as non-empty only when at
		// least one missing field name follows it.
		Boolean result = true;
		ArrayList<String> missing = new ArrayList<String>();
		missing.add(getString(R.string.mandatoryfields));
		if (missing.size() > 1) {
			String message = "";
			for (int i=0; i < missing.size(); i++) {
				// Joins the header and each missing field name, one per line, for a single toast.
				message = (message + missing.get(i) + "\n");
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}
	
	private void saveState() {	
		// If the field still shows the placeholder string R.string.acquired, no date was chosen,
		// so null is stored instead of the label text.
		String dateAcquired = null;
		if (!acquiredDate.getText().toString().equals(getString(R.string.acquired))) {
			dateAcquired = acquiredDate.getText().toString();
		}
		
		// Every text field is saved as a string, so an empty input is stored as "" rather than
		// null. Nothing is written and no toast is shown without a row id.
		if (rowId != null) {
			dbAdapter.updatePetIdentification(rowId, weight.getText().toString(), 
					spayedNeuteredValue, nickname.getText().toString(), 
					petColor.getText().toString(), eyeColor.getText().toString(), 
					coat.getText().toString(), markings.getText().toString(), 
					tag.getText().toString(), chip.getText().toString(),
					license.getText().toString(), pedigree.getText().toString(), 
					dateAcquired, price.getText().toString());
			Toast.makeText(getApplicationContext(), getString(R.string.informationupdated), Toast.LENGTH_SHORT).show();
		}
	}
}
