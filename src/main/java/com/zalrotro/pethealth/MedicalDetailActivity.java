/*
 * Edits one medical entry for a pet, with the layout chosen by the "medicalType" extra.
 * Vaccinations and Surgeries get a name field and a date field; the seven other types share one
 * free-text field and differ only in its hint. onCreate binds the views and listeners, and
 * onResume opens the database and loads the pet name and any stored entry. Save validates with
 * checkFields, sends an analytics event, then creates or updates a row depending on whether rowId
 * is null. The Calendar in cal is shared by the loader, the date picker, the date text and the
 * save path.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MedicalDetailActivity extends Activity {	
	private TextView title;
	private TextView petName;
	private TextView medicalDate;
	private EditText medicalInfo;
	private EditText medicalName;
	private Button saveButton;
	private Button deleteButton;
	private PetDbAdapter mDbHelper;
    /**
     * Null means a new entry; onCreate turns an extra of 0 into null, and saveState uses null to
     * choose create over update.
     */
    private Long rowId;
	private Long petId;
    private String medicalType;
    private static final int DATE_PICKER_DIALOG = 0;
	private static final String DATE_FORMAT = "MM-dd-yyyy";
	/**
	 * Starts at the current time, is replaced by the stored date in fillData, and is changed by
	 * the picker. Its milliseconds are what gets saved.
	 */
	private Calendar cal;
	/**
	 * Overwritten before each analytics event, so it only ever holds the label for the current
	 * save or delete.
	 */
	private String gaLabel = "";
	private Context myContext;
	private boolean fieldsFilled;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		myContext = this;
		// This exact string picks the layout here and every later branch, so it must equal one of
		// the nine names tested below.
		medicalType = getIntent().getExtras().getString("medicalType");
		if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
			setContentView(R.layout.medicaldetail);
			medicalName = (EditText) findViewById(R.id.medicalname);
			medicalDate = (TextView) findViewById(R.id.medicaldate);
		}else if(medicalType.equals("Insurance")){
			// All seven single-field layouts reuse the same EditText id; only the hint string
			// tells the types apart on screen.
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalinsuranceinfo);
		}else if(medicalType.equals("Diet")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicaldietinfo);
		}else if(medicalType.equals("Notes")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalnotes);
		}else if(medicalType.equals("Medical Conditions")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalcondition);
		}else if(medicalType.equals("Allergies")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalallergies);
		}else if(medicalType.equals("Special Needs")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalspecialneeds);
		}else if(medicalType.equals("Medications")){
			setContentView(R.layout.medicaldetailsingle);
			medicalInfo = (EditText) findViewById(R.id.medicalinsuranceinfo);
			medicalInfo.setHint(R.string.medicalmedications);
		}

		// Applies the typeface only to the views that exist in the layout inflated above, since
		// the other fields were never bound.
		if(medicalType.equals("Insurance") || medicalType.equals("Diet") || medicalType.equals("Notes") || medicalType.equals("Medical Conditions") || medicalType.equals("Special Needs") || medicalType.equals("Allergies") || medicalType.equals("Medications")){
			((ZalrotroHealthApp)getApplication()).setNormalTypeface(medicalInfo);
		}else if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
			((ZalrotroHealthApp)getApplication()).setNormalTypeface(medicalName);
			((ZalrotroHealthApp)getApplication()).setNormalTypeface(medicalDate);
		}

		// Bundle.getLong returns 0 when the key is absent, so a missing rowId and an explicit 0
		// both mean a new entry.
		rowId = getIntent().getExtras().getLong("rowId");
		if(rowId == 0){
			rowId = null;
		}
		petId = getIntent().getExtras().getLong("petId");
		saveButton = (Button)findViewById(R.id.saveBtn);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(saveButton);
		deleteButton = (Button)findViewById(R.id.deleteBtn);	
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(deleteButton);
		title = (TextView)findViewById(R.id.title);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(title);
		title.setText(medicalType);
		petName = (TextView)findViewById(R.id.petName);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(petName);
    	// The adapter is only built here; it is opened in onResume, which always runs before the
    	// user can press a button.
    	mDbHelper = new PetDbAdapter(this);
    	cal = Calendar.getInstance();
		registerButtonListener();
	}
	@Override
	protected void onPause() {
       super.onPause();
       // Closing on every pause pairs with the open in onResume, so the database is open only
       // while the screen is in front.
       mDbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The database is reopened on every resume because onPause closes it. fillData loads the
		// pet name and the stored entry into the fields on the first resume only, so a later one
		// (after a screen lock or an app switch) keeps the user's unsaved edits.
		mDbHelper.open();
		if (!fieldsFilled) {
			fillData();
			fieldsFilled = true;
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
    protected void onDestroy(){
    	super.onDestroy();
    	mDbHelper.close();
    }

    /**
     * Reads the pet row and shows its name only when the cursor has rows. The cursor is unmanaged
     * before it is closed, so the activity does not try to requery or close it again later.
     */
    private void getPet(Long petid) {
        Cursor petCursor = mDbHelper.fetchPet(petid);
        startManagingCursor(petCursor);
        if(petCursor.getCount() > 0){
        	petName.setText(petCursor.getString(petCursor.getColumnIndexOrThrow("name")));
        }
        stopManagingCursor(petCursor);
        petCursor.close();
    }
    /**
     * For an existing row, loads the name and date or the notes from the entry into the fields.
     * For a new entry there is nothing to delete, so the delete button is hidden.
     */
    private void fillData() {
    	getPet(petId);
    	Log.i("medical id=", String.valueOf(rowId));
        if (rowId != null && rowId != 0) {
            Cursor medicalCursor = mDbHelper.fetchMedical(rowId);
            startManagingCursor(medicalCursor);   
            if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
            	medicalName.setText(medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("name")));
            	// The date is stored as epoch milliseconds and is shown with the same MM-dd-yyyy
            	// US-locale pattern that updateDateButtonText uses, so a two-digit month,
            	// two-digit day and four-digit year.
            	long tmpdate = medicalCursor.getLong(medicalCursor.getColumnIndexOrThrow("medicalDate"));
            	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            	String formattedDate = dateFormat.format(tmpdate);
            	medicalDate.setText(formattedDate);
            	// Setting cal here makes the picker open on the saved date. It also means a save
            	// without touching the date writes back the same milliseconds.
            	cal.setTimeInMillis(tmpdate);
            }else if(medicalType.equals("Insurance") || medicalType.equals("Diet") || medicalType.equals("Notes") || medicalType.equals("Medical Conditions") || medicalType.equals("Special Needs") || medicalType.equals("Allergies") || medicalType.equals("Medications")){
            	medicalInfo.setText(medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("notes")));
            }
            stopManagingCursor(medicalCursor);
            medicalCursor.close();
         } else {
        	deleteButton.setVisibility(View.GONE);
        } 
    }
    /**
     * Wires save, delete and, for dated types only, the date field. The tracker is captured once
     * and shared by both button handlers.
     */
    private void registerButtonListener() {
		// Capture the tracker
		final EasyTracker easyTracker = EasyTracker.getInstance(myContext);		
    	saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// On failure checkFields has already shown a toast, so nothing is logged or saved
            	// and the screen stays open.
            	if(checkFields()){
                	if(medicalType.equals("Vaccinations")){ 
                		gaLabel = getString(R.string.fmedicalvaccinationssave);
                	} else if(medicalType.equals("Surgeries")){ 
                		gaLabel = getString(R.string.fmedicalsurgeriessave);
                	} else if(medicalType.equals("Insurance")){
                		gaLabel = getString(R.string.fmedicalinsuranceinfosave);
                	}else if(medicalType.equals("Diet")){
                		gaLabel = getString(R.string.fmedicaldietinfosave);
                	}else if(medicalType.equals("Notes")){
                		gaLabel = getString(R.string.fmedicalnotessave);
                	}else if(medicalType.equals("Medical Conditions")){
                		gaLabel = getString(R.string.fmedicalconditionssave);
                	}else if(medicalType.equals("Special Needs")){
                		gaLabel = getString(R.string.fmedicalspecialneedssave);
                	}else if(medicalType.equals("Allergies")){
                		gaLabel = getString(R.string.fmedicalallergiessave);
                	}else if(medicalType.equals("Medications")){
                		gaLabel = getString(R.string.fmedicalmedicationssave);
                	}
                	// The event is sent before the write, so it is sent even if saveState then
                	// fails.
                	easyTracker.send(MapBuilder
                		      .createEvent("ui_action",      // Event category (required)
                		      "button_press",   // Event action (required)
                		      gaLabel,      // Event label
                		      null)            // Event value
                		      .build()
                		  );
            		// Finishing returns to the previous screen, and the row is written before that
            		// happens.
            		saveState();
            		MedicalDetailActivity.this.finish();
            	}
            }

        });
    	deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

    			// Deleting happens only after the user confirms. This button is hidden for new
    			// entries, so rowId is non-null whenever the dialog can appear.
    			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
    			builder.setTitle("Confirm");
    			builder.setMessage("Delete this "+medicalType+" entry?");
    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int which) {
    			    	if(medicalType.equals("Vaccinations")){ 
	                		gaLabel = getString(R.string.fmedicalvaccinationsdelete);
	                	} else if(medicalType.equals("Surgeries")){ 
	                		gaLabel = getString(R.string.fmedicalsurgeriesdelete);
	                	} else if(medicalType.equals("Insurance")){
	                		gaLabel = getString(R.string.fmedicalinsuranceinfodelete);
	                	}else if(medicalType.equals("Diet")){
	                		gaLabel = getString(R.string.fmedicaldietinfodelete);
	                	}else if(medicalType.equals("Notes")){
	                		gaLabel = getString(R.string.fmedicalnotesdelete);
	                	}else if(medicalType.equals("Medical Conditions")){
	                		gaLabel = getString(R.string.fmedicalconditionsdelete);
	                	}else if(medicalType.equals("Special Needs")){
	                		gaLabel = getString(R.string.fmedicalspecialneedsdelete);
	                	}else if(medicalType.equals("Allergies")){
	                		gaLabel = getString(R.string.fmedicalallergiesdelete);
	                	}else if(medicalType.equals("Medications")){
	                		gaLabel = getString(R.string.fmedicalmedicationsdelete);
	                	}
    			    	easyTracker.send(MapBuilder
    	                		      .createEvent("ui_action",      // Event category (required)
    	                		      "button_press",   // Event action (required)
    	                		      gaLabel,      // Event label
    	                		      null)            // Event value
    	                		      .build()
    	                		  );
    		        	// The order of steps is log, delete by rowId, dismiss, then finish, and
    		        	// the dialog is closed before the activity goes.
    		        	mDbHelper.deleteMedicalByRowId(rowId);
    			        dialog.dismiss();
    			        MedicalDetailActivity.this.finish();
    			    }
    			});
    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
    			    public void onClick(DialogInterface dialog, int id) {
    			        // Cancel closes only the dialog; the entry and the form are left
    			        // unchanged.
    			        dialog.cancel();
    			    }
    			});
    			AlertDialog confirmDelete = builder.create();
    			confirmDelete.show();
            }

        });
    	// medicalDate is bound only in the two-field layout, so its listener is attached only for
    	// those two types.
    	if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
    		medicalDate.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {  	
	            	// With managed dialogs, showDialog calls onCreateDialog only the first time
	            	// for this id, and later calls reuse that dialog.
	            	showDialog(DATE_PICKER_DIALOG);
	            }
	        });
    	}
        
    }
    /**
     * Builds the dialogs requested through showDialog; any id other than the date picker goes to
     * the default implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id) {
        case DATE_PICKER_DIALOG:
        	dialog = showDatePicker();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	/**
	 * The picker opens on cal's year, month and day. onDateSet writes the chosen values back into
	 * cal, using Calendar's 0-based month, and keeps the time of day, then refreshes the shown
	 * text.
	 */
	private DatePickerDialog showDatePicker() {
		return new DatePickerDialog(MedicalDetailActivity.this, 
	        	new DatePickerDialog.OnDateSetListener() {
		        @Override
		        public void onDateSet(DatePicker view, int year, 
		        						int monthOfYear, int dayOfMonth) {
		        	cal.set(Calendar.YEAR, year);
		        	cal.set(Calendar.MONTH, monthOfYear);
		        	cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        	updateDateButtonText();
		        }
	        }, cal.get(Calendar.YEAR), 
	        	cal.get(Calendar.MONTH),
	        	cal.get(Calendar.DAY_OF_MONTH));
	}
	/**
	 * Formats cal with the shared MM-dd-yyyy pattern into the date field, which also removes the
	 * placeholder text that checkFields tests for.
	 */
	private void updateDateButtonText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		String dateForButton = dateFormat.format(cal.getTime());
		medicalDate.setText(dateForButton);
	}
    /**
     * The list always starts with a header line, so a size above 1 means at least one field is
     * missing. For example, a Surgeries entry with an empty name and no picked date gives three
     * lines, each ended with a newline, in one long toast.
     */
    private Boolean checkFields() {
    	Boolean result = true;
    	ArrayList<String> missing = new ArrayList<String>();
    	missing.add(getString(R.string.mandatoryfields));

    	if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
    	    if(medicalName.getText().toString().equals("")){
    	    	missing.add(getString(R.string.missingname));
    	    }
    	    // A date counts as missing while the field still shows the placeholder string; it
    	    // stops being missing only after the picker sets text.
    	    if(medicalDate.getText().toString().equals(getString(R.string.medicaldate))){
    	    	missing.add(getString(R.string.missingdate));
    	    }
    	}else if(medicalType.equals("Insurance") || medicalType.equals("Diet") || medicalType.equals("Notes") || medicalType.equals("Medical Conditions") || medicalType.equals("Special Needs") || medicalType.equals("Allergies") || medicalType.equals("Medications")){
    		if(medicalInfo.getText().toString().equals("")){
    			// For single-field types the missing item is the type name itself, for example
    			// "Diet".
    			missing.add(medicalType);
    		}
    	}
    	if(missing.size() > 1){
    		String message = "";
    		for(int i = 0; i < missing.size(); i++){
    			message = message + missing.get(i)+"\n";
    		}
    	    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    	    result = false;
    	}
    	return result;
    }
    /**
     * Picks create or update by rowId. Name-and-date types pass null notes, and text types pass
     * null for name and date. Create also needs petId and medicalType, while update identifies the
     * row only by rowId.
     */
    private void saveState() {

        if (rowId == null) {

        	if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
        		// cal.getTimeInMillis includes the time of day that cal held before the picker
        		// changed the date, so entries with the same date can differ in milliseconds.
        		mDbHelper.createMedical(petId, medicalType, medicalName.getText().toString(), cal.getTimeInMillis(), null);
        	}else if(medicalType.equals("Insurance") || medicalType.equals("Diet") || medicalType.equals("Notes") || medicalType.equals("Medical Conditions") || medicalType.equals("Special Needs") || medicalType.equals("Allergies") || medicalType.equals("Medications")){
        		mDbHelper.createMedical(petId, medicalType, null, null, medicalInfo.getText().toString());
        	}
        } else {
        	if(medicalType.equals("Vaccinations") || medicalType.equals("Surgeries")){
        		mDbHelper.updateMedical(rowId, medicalName.getText().toString(), cal.getTimeInMillis(), null);
        	}else if(medicalType.equals("Insurance") || medicalType.equals("Diet") || medicalType.equals("Notes") || medicalType.equals("Medical Conditions") || medicalType.equals("Special Needs") || medicalType.equals("Allergies") || medicalType.equals("Medications")){
        		mDbHelper.updateMedical(rowId, null, null, medicalInfo.getText().toString());
        	}
        	
        }

    }
}
