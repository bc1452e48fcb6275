/*
 * Lets the user create or edit a pet appointment with a title, a type from a resource list, notes,
 * a start date and time, and one or more pets. onCreate wires the views and sets a default start
 * time. onResume opens the PetDbAdapter and, on the first resume only, builds the pet list and
 * then loads the stored appointment when the intent carries a nonzero _id. The pet choice lives in
 * index-aligned structures (petsList, petNames, selectedPets); the pets dialog edits them and
 * saveState reads them to add or remove per-pet detail rows. Saving validates the fields, can hand
 * the start time to a calendar editor through an intent, writes the appointment and finishes;
 * deleting asks for confirmation first.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class AppointmentDetailActivity extends Activity {
	private EditText apptTitle;
	private TextView apptType;
	private EditText apptNotes;
	private TextView apptSelectPets;
	/**
	 * Null until setRowIdFromIntent runs; null or 0 means a new appointment, because
	 * Bundle.getLong returns 0 when "_id" is absent.
	 */
	private Long rowId;

	private Button  saveApptButton;
	private Button  deleteButton;

	private PetDbAdapter mDbHelper;
	private Button fromDateButton;
	private Button toDateButton;
	private Button fromTimeButton;
	/**
	 * The single start instant of the appointment: the pickers change it, the date and time
	 * buttons show it, saveState stores its millis and the calendar intent uses it as beginTime.
	 */
	private Calendar fromCalendar;
	private int mHour;
	private int mMinute;
	private int fromHour;
	private static final String DATE_FORMAT = "E, MMM dd, yyyy";
	private static final String TIME_FORMAT = "h:mm a";
	private ArrayList<HashMap<String, String>> petsList;  // keep list of pets. get list from pet db & whether that database has matching appointmentdetail record
	/**
	 * Same order as petsList, so index x names the pet in petsList.get(x) and is the checkbox row
	 * x in the pets dialog.
	 */
	private CharSequence[] petNames;
	/**
	 * These ids serve both as showDialog ids and as the formatType passed to
	 * updateDateTimeButtonText.
	 */
	private static final int DATEFROM_PICKER_DIALOG = 10;
	private static final int TIMEFROM_PICKER_DIALOG = 20;
	/**
	 * Set by the click listener before showDialog, so updateDateTimeButtonText knows which button
	 * receives the new text.
	 */
	private int whatDatePicker;
	private int whatTimePicker;
	private ImageView typeContainer;
	private ImageView selectPetsContainer;
	private ImageView calendarContainer;
	private CheckBox calendarCheckBox;
	private String petNameFromIntent;
	private Context myContext;
	private Resources res;


	private String[] apptTypes;
	private String[] repeatTypes;
	private String[] alertTypes;
	/**
	 * Position in apptTypes that the type dialog shows as checked; fillData overwrites it with the
	 * default or with the stored type's position.
	 */
	private int apptTypeIndex=0; // by default use the first selection
	private int repeatTypeIndex=0;
	private int alertTypeIndex=0;
	private TextView selectedRepeatType;
	private TextView selectedAlertType;
	/**
	 * One flag per pet in petsList order; true means the pet belongs to the appointment and
	 * saveState will keep or create its detail row.
	 */
	private boolean[] selectedPets;
	/**
	 * Scratch copy edited by the pets dialog and copied into selectedPets only on Apply, so Cancel
	 * leaves the selection unchanged.
	 */
	private boolean[] tmpSelectedPets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentdetail);


		myContext= this;

		Bundle extras = getIntent().getExtras(); 
		// getPetList preselects every pet whose name equals this value.
		petNameFromIntent = extras.getString("petName");


		saveApptButton = (Button) findViewById(R.id.saveBtn);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(saveApptButton);
		
		deleteButton = (Button) findViewById(R.id.deleteBtn);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(deleteButton);
		
		fromDateButton = (Button) findViewById(R.id.fromDateButton);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(fromDateButton);
		fromTimeButton = (Button) findViewById(R.id.fromTimeButton);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(fromTimeButton);

		calendarCheckBox = (CheckBox)findViewById(R.id.calendarCheckBox);
		
		fromCalendar = Calendar.getInstance();
 
		// By default, event starts at next available hour of today.
		fromHour = fromCalendar.get(Calendar.HOUR_OF_DAY);
		// Example: at 14:37 the hour becomes 15 and the minute 0, so the time button shows 3:00
		// PM; at 23:xx the hour becomes 24, which a lenient Calendar rolls over to 00:00 of the
		// next day.
		fromHour++;
		fromCalendar.set(Calendar.MINUTE, 00);
		fromCalendar.set(Calendar.HOUR_OF_DAY ,fromHour);
	 
		mHour = fromCalendar.get(Calendar.HOUR_OF_DAY);
		mMinute = fromCalendar.get(Calendar.MINUTE);


		// Locale.US keeps day and month names in English whatever the device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		String dateForButton = dateFormat.format(fromCalendar.getTime());
		fromDateButton.setText(dateForButton);
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		String timeForButton = timeFormat.format(fromCalendar.getTime());
		fromTimeButton.setText(timeForButton);
		SimpleDateFormat dateFormat2 = new SimpleDateFormat(TIME_FORMAT, Locale.US);

		apptTitle = (EditText) findViewById(R.id.apptTitle);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(apptTitle);
		apptNotes = (EditText) findViewById(R.id.apptNotes);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(apptNotes);
		apptType = (TextView) findViewById(R.id.apptType);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(apptType);
		apptSelectPets = (TextView) findViewById(R.id.apptSelectPets);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(apptSelectPets);
		
		typeContainer = (ImageView) findViewById(R.id.typeContainer);
		calendarCheckBox  = (CheckBox) findViewById(R.id.calendarCheckBox);
		calendarContainer = (ImageView) findViewById(R.id.calendarContainer);

		res = getResources();
		// The order of this array defines apptTypeIndex, and the stored appointment type is the
		// chosen string itself.
		apptTypes = res.getStringArray(R.array.event_type);
 
		// The adapter is only created here; onResume opens it before any query.
		mDbHelper = new PetDbAdapter(this);

		selectPetsContainer = (ImageView) findViewById(R.id.selectpetscontainer);

		registerButtonListener();

	}

	private void registerButtonListener() {
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		saveApptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Boolean okToSave = checkFields(); // reject if not all required fields fill
				if (okToSave) {
					// The calendar intent reads the current field values, so it is started before
					// saveState and finish.
					if (calendarCheckBox.isChecked()) {
						updateCalendarUsingIntent();
					}
					/* GA Tracking */
					easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fappointmentsave), null).build());
					saveState();
					Log.d("appointment","saveApptButton");
					finish();
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Hides the soft keyboard so it does not cover the confirmation dialog.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(apptTitle.getWindowToken(), 0);

				AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
				builder.setTitle(getString(R.string.appointmentdeletealertdialogtitle));
				builder.setMessage(getString(R.string.appointmentdeletealertdialogmessage));

				builder.setPositiveButton(
						"OK", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								// Removes the appointment row and then its detail rows, both keyed
								// by rowId; the Delete button is hidden for new appointments, so
								// rowId is a stored id here.
								mDbHelper.deleteAppointment(rowId);
								mDbHelper.deleteAppointmentDetail(rowId);

								/* GA Tracking */
								easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fappointmentdelete), null).build());

								Toast.makeText(getApplicationContext(), getString(R.string.appointmentdeleted) , Toast.LENGTH_SHORT).show();

								dialog.dismiss();

								finish();
							}
						});
				builder.setNegativeButton(
						"Cancel", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
						);

				AlertDialog confirmDelete = builder.create();
				confirmDelete.show();                

			}
		});
		typeContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showApptTypeDialog();
			}
		});
		selectPetsContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPetsDialog();
			}
		});

		// The image acts as a larger tap target that flips the checkbox state.
		calendarContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (calendarCheckBox.isChecked()) {
					calendarCheckBox.setChecked(false);
				} else {
					calendarCheckBox.setChecked(true);
				}
			}
		});

		fromDateButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						whatDatePicker=DATEFROM_PICKER_DIALOG;
						// Activity.showDialog calls onCreateDialog only the first time for each id
						// and reuses that dialog afterwards.
						showDialog(DATEFROM_PICKER_DIALOG);
					}
				});
		fromTimeButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						whatTimePicker=TIMEFROM_PICKER_DIALOG;
						showDialog(TIMEFROM_PICKER_DIALOG);      
					}
				});     


	}


	private void getPetList() {
		/* Retrieve all pets; "db" marks whether a pet already has an appointmentdetail record for this appointment */
		petsList = new ArrayList<HashMap<String, String>>();
		// Each row becomes a map with keys id, name, vet, groomer, kennel and db, all kept as
		// strings.
		Cursor petsCursor = mDbHelper.fetchAllPets();
		startManagingCursor(petsCursor);
		// The cursor starts before the first row, so calling moveToNext once per count visits
		// every row once.
		for (int i=0;i<petsCursor.getCount();i++) {
			petsCursor.moveToNext();
			HashMap<String, String> petInfo = new HashMap<String, String>();
			petInfo.put("id", petsCursor.getString(petsCursor.getColumnIndexOrThrow("_id")));
			petInfo.put("name", petsCursor.getString(petsCursor.getColumnIndexOrThrow("name")));
			petInfo.put("vet", petsCursor.getString(petsCursor.getColumnIndexOrThrow("primaryVet")));
			petInfo.put("groomer", petsCursor.getString(petsCursor.getColumnIndexOrThrow("groomer")));
			petInfo.put("kennel", petsCursor.getString(petsCursor.getColumnIndexOrThrow("kennel")));
			petInfo.put("db", "NO"); // default no, set to yes in fillData when a matching appointmentdetail exists
			petsList.add(petInfo);
		}
		// All three arrays are sized to the pet count and stay aligned with petsList by index.
		petNames = new CharSequence[petsList.size()];
		selectedPets = new boolean[petsList.size()];
		tmpSelectedPets = new boolean[petsList.size()];
		for (int x=0;x<petsList.size();x++) {
			HashMap<String, String> pet = petsList.get(x);
			petNames[x]=pet.get("name");
			// Matching is by name, so every pet with that name is selected, and the label shows
			// that name.
			if (petNameFromIntent.equals(pet.get("name"))) {
				selectedPets[x]=true;
				apptSelectPets.setText(petNameFromIntent);
			} else {
				selectedPets[x]=false;
			}
		}
		stopManagingCursor(petsCursor);
		petsCursor.close();
	}

	/**
	 * Opens a single-choice list with apptTypeIndex checked; a pick stores the new index, updates
	 * the type label and closes the dialog.
	 */
	public void showApptTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appttype);
		builder.setSingleChoiceItems(apptTypes, apptTypeIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				apptTypeIndex = item;
				apptType.setText(apptTypes[apptTypeIndex]);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void showRepeatDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appointmentrepeat);
		builder.setSingleChoiceItems(repeatTypes, repeatTypeIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				repeatTypeIndex = item;
				selectedRepeatType.setText(repeatTypes[repeatTypeIndex]);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void showPetsDialog() {
		/* First set all boolean array to tmpSelectedPets to be current selectedPets[] */
		for (int x=0;x<petsList.size();x++) {
			tmpSelectedPets[x]=selectedPets[x];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.appointmentselectpets);
		// tmpSelectedPets gives the initial checks, and the listener mirrors each toggle into it.
		builder.setMultiChoiceItems(petNames, tmpSelectedPets,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override public void onClick(DialogInterface dialog,
					int item, boolean isChecked) {
				tmpSelectedPets[item]=isChecked;
			}
		}).setPositiveButton("Apply", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int listSize = petsList.size();
				// update the selectedPets array
				for (int x=0;x<listSize;x++) {
					selectedPets[x]=tmpSelectedPets[x];
				}
				// Builds the label from the checked names in list order; for names Rex, Tom, Mia
				// with flags true, false, true the label is "Rex, Mia".
				String s="";
				for(int i=0; i<selectedPets.length; i++){
					boolean checked = selectedPets[i];
					if (checked){
						if (s.length() == 0) {
							s += petNames[i];
						} else {
							s += ", " + petNames[i];
						}
					}
				}
				// With no pet checked the label returns to the select-pets prompt, which
				// checkFields compares against to detect a missing pet.
				if (s.length() == 0) {
					s=res.getString(R.string.appointmentselectpets);
				}
				apptSelectPets.setText(s);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	public void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appointmentalert);
		builder.setSingleChoiceItems(alertTypes, alertTypeIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				alertTypeIndex = item;
				selectedAlertType.setText(alertTypes[alertTypeIndex]);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
	/**
	 * Reads the id only while rowId is still null, so later resumes keep the value found on the
	 * first one.
	 */
	private void setRowIdFromIntent() {
		if (rowId == null) {
			Bundle extras = getIntent().getExtras();
			rowId = (extras != null) ? extras.getLong("_id")
					: null;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Closing here pairs with the open in onResume, so the database is open only while the
		// screen is in the foreground.
		if (mDbHelper != null) {
			mDbHelper.close();
		}           
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rowId must be set and the database opened before getPetList and fillData query it. Only
		// the first resume builds the pet list and loads the fields, so a later one (after a screen
		// lock or an app switch) keeps the user's unsaved edits.
		setRowIdFromIntent();
		// Opened on every resume because onPause closes it.
		mDbHelper.open();
		if (petsList == null) {
			getPetList();
			fillData();
		}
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
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
		}   
	}
	public void onCalendarCheckboxClicked(View view) {
		
	}
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		ViewGroup.LayoutParams paramsfrom = fromDateButton.getLayoutParams(); 
		ViewGroup.LayoutParams paramsto = toDateButton.getLayoutParams(); 
		if (checked) {
			fromTimeButton.setVisibility(View.GONE);
			paramsfrom.width+=120;
			paramsto.width+=120;
		} else {
			fromTimeButton.setVisibility(View.VISIBLE);
			paramsfrom.width-=120;
			paramsto.width-=120;
		}
		fromDateButton.setLayoutParams(paramsfrom);
		toDateButton.setLayoutParams(paramsto);
	}

	private void fillData() {
		// New appointment: no Delete button, a lone pet is preselected, and the type defaults to
		// the entry at index 8 of event_type.
		if (rowId == null || rowId == 0){
			deleteButton.setVisibility(View.GONE);  // hide Delete button if adding new Appt        
			//if only one pet in petList, by default select that pet
			if (petsList.size()==1) {
				selectedPets[0]=true;
				HashMap<String, String> pet = petsList.get(0);
				apptSelectPets.setText(pet.get("name")); // set the pet name to the text view
			}
			apptTypeIndex=8; // default appointment type
			apptType.setText(apptTypes[apptTypeIndex]);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			// Existing appointment: load title, type, start time and notes, then the pets linked
			// through detail rows.
			Cursor appt = mDbHelper.fetchAppointment(rowId);
			startManagingCursor(appt);  
			if (appt.getCount()>0) {
				apptTitle.setText(appt.getString(appt.getColumnIndexOrThrow("appointmentTitle")));
				String tmp=appt.getString(appt.getColumnIndexOrThrow("appointmentType"));
				apptType.setText(tmp);
				// Reverse lookup of the stored type string; if it is not in apptTypes,
				// apptTypeIndex keeps its earlier value.
				for (int i=0;i<apptTypes.length;i++) {
					if (apptTypes[i].equals(tmp)) {
						apptTypeIndex=i;
						break;
					}
				}
				// The start is stored as epoch millis; it fills both buttons and also resets
				// fromCalendar so the pickers and saveState use it.
				long tmpdate=appt.getLong(appt.getColumnIndexOrThrow("appointmentFromDate"));
				SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
				String formattedDate = dateFormat.format(tmpdate);
				fromDateButton.setText(formattedDate);
				fromCalendar.setTimeInMillis(tmpdate);
				
				SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
				formattedDate = timeFormat.format(tmpdate);
				fromTimeButton.setText(formattedDate);

				/**** Now we need to retrieve all pets associated with the current appointment ****/
				Cursor apptdetailCursor = mDbHelper.fetchAppointmentDetail(rowId);
				startManagingCursor(apptdetailCursor); 
				String selectedNames="";
				// Detail rows are matched to petsList by pet name; each match is marked db YES so
				// saveState can tell existing links from new ones.
				for (int i=0;i<apptdetailCursor.getCount();i++) {
					apptdetailCursor.moveToNext();
					String petName = apptdetailCursor.getString(apptdetailCursor.getColumnIndexOrThrow("name"));
					for (int x=0;x<petsList.size();x++) {
						HashMap<String,String> pet=petsList.get(x);
						if (pet.get("name").equals(petName)){
							pet.put("db", "YES");
							selectedPets[x]=true;
							if (selectedNames.equals("")) {
								selectedNames=petName;
							} else {
								selectedNames+=", "+petName;
							}
						}
					}
					// The label is rewritten after each detail row, so it ends up with the full
					// comma-separated list; with no detail rows it stays unchanged.
					apptSelectPets.setText(selectedNames);
				}
				/**** End of retrieving pets associated with the Appt*/
				apptNotes.setText(appt.getString(appt.getColumnIndexOrThrow("appointmentNotes")));
				stopManagingCursor(apptdetailCursor);
				apptdetailCursor.close();
			}
			stopManagingCursor(appt);
			appt.close();
		}
	}
	/**
	 * Returns false and shows one toast listing all problems when the title is empty or no pet is
	 * selected.
	 */
	private Boolean checkFields() {
		Boolean result=true;
		ArrayList<String> missing = new ArrayList<String>();
		// The heading is always the first entry, so more than one entry means at least one problem
		// was found.
		missing.add(getString(R.string.mandatoryfields));
		if (apptTitle.getText().toString().equals("")) {
			missing.add("Please enter a Title.");
		}
		if (apptSelectPets.getText().toString().equals(getString(R.string.appointmentselectpets))) {
			missing.add("Please select a pet.");
		}
		// Example: an empty title and no pet give three entries, and the toast shows the heading
		// and both messages, each followed by a newline.
		if (missing.size()>1) { // more than 1 element in missing, means there's something to be fixed, show a toast
			String message = "";
			for (int i=0;i<missing.size();i++) {
				message+=missing.get(i)  + "\n";
			}
			Toast.makeText(getApplicationContext(), message , Toast.LENGTH_LONG).show();
			result=false;
		}
		return result;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns the picker for each known id; any other id falls through to the default
		// handling.
		switch (id) {
		case DATEFROM_PICKER_DIALOG:
			return showDatePicker(id);
		case TIMEFROM_PICKER_DIALOG:
			return showFromTimePicker();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The picker opens on fromCalendar's date at creation time; Calendar.MONTH and the picker's
	 * month are both zero-based, so the value passes through unchanged.
	 */
	private DatePickerDialog showDatePicker(final int id) {
		DatePickerDialog datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// update the dateTime
				if (id == DATEFROM_PICKER_DIALOG){
					fromCalendar.set(Calendar.YEAR, year);
					fromCalendar.set(Calendar.MONTH, monthOfYear);
					// Only year, month and day change; the hour and minute already in fromCalendar
					// stay.
					fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				} 
				updateDateTimeButtonText(DATEFROM_PICKER_DIALOG);
			}
		}, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar
		.get(Calendar.DAY_OF_MONTH));
		return datePicker;
	}

	/**
	 * The picker starts at fromCalendar's hour and minute, and false selects the 12-hour AM/PM
	 * layout that matches TIME_FORMAT.
	 */
	private TimePickerDialog showFromTimePicker() {
		mHour = fromCalendar.get(Calendar.HOUR_OF_DAY);
		mMinute = fromCalendar.get(Calendar.MINUTE);

		TimePickerDialog timePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				Calendar testCalendar = Calendar.getInstance();
				testCalendar.set(Calendar.HOUR_OF_DAY, hour);
				testCalendar.set(Calendar.MINUTE, minute);
				// Only hour and minute change, so a date chosen earlier in the date picker is
				// kept.
				fromCalendar.set(Calendar.HOUR_OF_DAY, hour);
				fromCalendar.set(Calendar.MINUTE, minute);
				updateDateTimeButtonText(TIMEFROM_PICKER_DIALOG);

			}
		}, mHour, mMinute, false);
		return timePicker;
	}

	/**
	 * formatType picks the date or the time format; the text always comes from fromCalendar, so
	 * the button shows the stored value and not the picker's raw input.
	 */
	private void updateDateTimeButtonText(int formatType) {
		if (formatType == DATEFROM_PICKER_DIALOG) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			String dateForButton = dateFormat.format(fromCalendar.getTime());
			if (whatDatePicker == DATEFROM_PICKER_DIALOG) {
				fromDateButton.setText(dateForButton);
			} else {
				toDateButton.setText(dateForButton);
			}
		} else { 
			SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
			String dateForButton = timeFormat.format(fromCalendar.getTime());
			if (whatTimePicker == TIMEFROM_PICKER_DIALOG) {
				fromTimeButton.setText(dateForButton);
			}
		}
	}

	/********* Use Calendar Intent **************/
	private void updateCalendarUsingIntent() {
		// ACTION_EDIT with the calendar event MIME type opens a calendar app's event editor filled
		// from these extras; the user still confirms the event there.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", fromCalendar.getTimeInMillis());
		intent.putExtra("allDay", false);
		// event lasts one hour
		intent.putExtra("endTime", fromCalendar.getTimeInMillis()+DateUtils.HOUR_IN_MILLIS);

		intent.putExtra("title", apptTitle.getText().toString());
		// Example: type Checkup, pets "Rex, Mia" and notes "Fasting" give "Appointment type:
		// Checkup for Rex, Mia. Notes: Fasting".
		intent.putExtra("description", "Appointment type: " + apptType.getText().toString() + " for " + apptSelectPets.getText().toString() + ". Notes: " + apptNotes.getText().toString());

		startActivity(intent);
	}


	/**
	 * Writes the appointment through mDbHelper and reconciles detail rows with selectedPets; the
	 * pet label text is stored as well.
	 */
	private void saveState() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(apptTitle.getWindowToken(), 0);

		// Editing keeps the same row; an empty or zero rowId takes the create path below.
		if (rowId!=null && rowId!=0) {
			mDbHelper.updateAppointment(rowId, apptTitle.getText().toString(), apptType.getText().toString(), fromCalendar.getTimeInMillis(), apptNotes.getText().toString(), apptSelectPets.getText().toString());
			/* First find out the petIDs whose user just ticked. And can delete existing apptdetails for petIDs whose user just cleared */
			for (int x=0;x<petsList.size();x++) {
				HashMap<String, String> pet = petsList.get(x);
				if (pet.get("db").equals("NO")) {  // no matching record in appointmentdetail, so either user just ticked it or never ticked it
					if (selectedPets[x]) { // User just ticked it, therefore creates a new record
						// The pet id was kept as a string in petsList, so it is parsed back to an
						// int for the detail row.
						mDbHelper.createAppointmentDetail(rowId, Integer.parseInt(pet.get("id")));
					}
				} else { // There is a matching record in appointmentdetail, so either user chose to keep it, i.e. does nothing, or user just cleared it and it needs to be deleted

					if (selectedPets[x]==false) { // user just clears it, therefore requires deletion of existing appointmentdetail
						Boolean successAppointmentDetailDelete = mDbHelper.deleteAppointmentDetailPet(rowId, Integer.parseInt(pet.get("id")));
						if (successAppointmentDetailDelete) {
							Toast.makeText(getApplicationContext(), getString(R.string.appointmentdetaildeleted, pet.get("name") ) , Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} else {
			// The new appointment's id is the key for every detail row created below; pets left
			// unchecked get no row.
			Long newRowId = mDbHelper.createAppointment(apptTitle.getText().toString(), apptType.getText().toString(), fromCalendar.getTimeInMillis(), apptNotes.getText().toString(), apptSelectPets.getText().toString());
			// Create a record in AppointmentDetail for each selected pet
			for (int i=0;i<selectedPets.length;i++) {
				if (selectedPets[i]) {
					HashMap<String, String> pet = petsList.get(i);
					int pid = Integer.parseInt(pet.get("id"));
					mDbHelper.createAppointmentDetail(newRowId, pid);
					Toast.makeText(getApplicationContext(), getString(R.string.appointmentdetailcreated, pet.get("name") ) , Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
