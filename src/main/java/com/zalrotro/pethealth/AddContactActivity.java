/*
 * Shows a form for creating or editing one contact of the kind named by the "contactType" extra
 * ("veterinarian", "emergency", "groomer" or "kennel"). The fields are filled either from a stored
 * row on the first onResume or from a contact picked in SearchContactListActivity and handed back
 * through onActivityResult. Saving checks that a name is present, writes an insert or an update
 * through PetDbAdapter, and returns the contact id, name and row id to the caller before
 * finishing. The adapter is opened in onResume and closed in onPause, so every database call here
 * runs between those two callbacks.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AddContactActivity extends Activity {

	/**
	 * Null means no stored row yet, so saveState inserts; an incoming "rowid" of 0 is turned into
	 * null, and for the emergency type populateFields may replace it with the stored emergency
	 * row's id.
	 */
	private Long rowId;
	/**
	 * Stays empty until it is read from a stored row or a search result; saveState generates a
	 * random UUID if it is still empty at save time.
	 */
	private String contactId;
	private TextView title;
	private EditText contactName;
	private EditText contactStreet;
	private EditText contactCity;
	private EditText contactState;
	private EditText contactZipCode;
	private EditText contactEmail;
	private EditText contactPhone;
	private Button saveButton;
	private Button findVetButton;
	/**
	 * Reset to false in onCreate so that the first onResume loads the stored row.
	 */
	private boolean returnedFromSearch;
	/**
	 * Compared against four literal values throughout; any other value leaves the title, the
	 * search button text and the analytics label unset, and the success message falls back to
	 * "Vet".
	 */
	private String contactType;
	private HashMap<String, String>  contact;
	/**
	 * Request code for the search screen; onActivityResult checks only the result code, not this
	 * value.
	 */
	private static final int SELECT_CONTACT=22;
	private PetDbAdapter dbAdapter;
    /**
     * Becomes 1 only for the "emergency" type and is written unchanged by both createContact and
     * updateContact.
     */
    private Integer emergency_vet_flag = 0;
    /**
     * Kept as strings and stored as given; they are empty unless a stored row or a search result
     * supplies them.
     */
    private String longitude;
    private String latitude;
    private Context myContext;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcontact);
		
		myContext = this;
		// GoogleAnalytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		
		// getExtras() must not be null here; getLong gives 0 when "rowid" is absent, so a missing
		// id and an id of 0 both mean a new contact.
		rowId = getIntent().getExtras().getLong("rowid");
		if (rowId == 0) {
			rowId = null;
		}
		// Must be present, because later code calls equals on it and would throw on null.
		contactType = getIntent().getExtras().getString("contactType");
		
		title = (TextView)findViewById(R.id.titleAddVet);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(title);
		
		saveButton = (Button)findViewById(R.id.saveBtn);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(saveButton);
		
		findVetButton = (Button)findViewById(R.id.findaVetBtn);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(findVetButton);
		returnedFromSearch = false;
		// Logs an analytics button event whose label depends on the contact type, then opens the
		// search screen.
		findVetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        String gaLabel = "";
		        if (contactType.equals("veterinarian")) {
		        	gaLabel = getString(R.string.faddcontactfindvet);
		        } else if (contactType.equals("emergency")) {
		        	gaLabel = getString(R.string.faddcontactfindemergencyvet);
		        } else if (contactType.equals("groomer")) {
		        	gaLabel = getString(R.string.faddcontactfindgroomer);
		        } else if (contactType.equals("kennel")) {
		        	gaLabel = getString(R.string.faddcontactfindkennel);
		        }
		        easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",  // Event action (required)
                        gaLabel,          // Event label
                        null)            
                        .build()
        		);

				getContacts(v);
			}
		});
		
        // Only the emergency branch changes emergency_vet_flag; the other branches set only the
        // title and the button text.
        if (contactType.equals("veterinarian")) {
        	title.setText(getString(R.string.veterinariantitle));
        	findVetButton.setText(getString(R.string.findvetnearyou));
        } else if (contactType.equals("emergency")) {
            emergency_vet_flag = 1;
        	title.setText(getString(R.string.emergencyvettitle));
        	findVetButton.setText(getString(R.string.findemergencyvetnearyou));
        } else if (contactType.equals("groomer")) {
        	title.setText(getString(R.string.groomertitle));
        	findVetButton.setText(getString(R.string.findgroomernearyou));
        } else if (contactType.equals("kennel")) {
        	title.setText(getString(R.string.kenneltitle));
        	findVetButton.setText(getString(R.string.findkennelnearyou));
        }
        
		contactId = "";
		contactName = (EditText)findViewById(R.id.addVetName);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactName);
		
		contactStreet = (EditText)findViewById(R.id.addVetStreet);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactStreet);
		
		contactCity = (EditText)findViewById(R.id.addVetCity);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactCity);
		
		contactState = (EditText)findViewById(R.id.addVetState);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactState);
		
		contactZipCode = (EditText)findViewById(R.id.addVetZipCode);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactZipCode);
		
		contactEmail = (EditText)findViewById(R.id.addVetEmail);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactEmail);
		
		contactPhone = (EditText)findViewById(R.id.addVetPhone);
		((ZalrotroHealthApp)getApplication()).setNormalTypeface(contactPhone);
		
		longitude = "";
		latitude = "";
		
		// Created but not opened here; onResume opens it before populateFields runs.
		dbAdapter = new PetDbAdapter(this);
		
		registerButtonListener();
	}
	
	/**
	 * Starts the search screen for a result, passing the contact type, the caller's tag and
	 * "viewMap" as "false"; the picked contact comes back through onActivityResult.
	 */
	private void getContacts(View v) {
 		Bundle bundle = new Bundle();
 		bundle.putString("contactType", contactType);
 		bundle.putString("fromActivity", "addContactActivity");
 		bundle.putString("viewMap", "false");
 		
 		Intent i = new Intent(v.getContext(), SearchContactListActivity.class);
 		i.putExtras(bundle);
 		startActivityForResult(i, SELECT_CONTACT);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // GoogleAnalytics
        EasyTracker.getInstance(this).activityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // GoogleAnalytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the open in onResume, so the adapter is only used while the screen is in the
        // foreground.
        dbAdapter.close();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	dbAdapter.open();
    	// onActivityResult runs before onResume. The flag stops the stored row from overwriting
    	// fields just filled from a search. Setting it afterwards keeps later resumes from
    	// overwriting the user's unsaved edits, so the stored row is loaded only once.
    	if (!returnedFromSearch) {
    		populateFields();
    	}
    	returnedFromSearch = true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	dbAdapter.close();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled search leaves every field and contactId as they were.
    	if (resultCode == RESULT_OK) {
    		returnedFromSearch = true;
    		saveButton.setEnabled(true);
    		// The map's keys are those set by the search screen; the values replace whatever the
    		// user had typed.
    		contact = (HashMap<String, String>)data.getSerializableExtra("contactMap");
			contactName.setText(contact.get("Firm_Name"));
			contactStreet.setText(contact.get("Address"));
			contactCity.setText(contact.get("City"));
			contactState.setText(contact.get("State"));
			contactZipCode.setText(contact.get("ZipCode"));
			contactEmail.setText(contact.get("Email"));
			contactPhone.setText(contact.get("Phone"));
			// The "id" entry must be present, or toString throws; it becomes the contactId saved
			// with the row.
			contactId = contact.get("id").toString();	
			longitude = contact.get("Longitude");
			latitude = contact.get("Latitude");
    	}
    }
    
    private void populateFields() {
		// For emergency contacts the stored emergency row is loaded whatever rowId came in, and
		// its _id becomes rowId, so saving updates that row instead of inserting a second one;
		// when none exists, rowId stays as passed.
		if (contactType.equals("emergency")) {
			Cursor contact = dbAdapter.fetchEmergencyContact();
			// The cursor is only needed inside this method, so it is released and closed before
			// returning.
			startManagingCursor(contact);
			if (contact.getCount() > 0) {
				rowId = contact.getLong(contact.getColumnIndexOrThrow("_id"));
				contactId = contact.getString(contact.getColumnIndexOrThrow("contactId"));
				contactName.setText(contact.getString(contact.getColumnIndexOrThrow("name")));
				contactStreet.setText(contact.getString(contact.getColumnIndexOrThrow("streetAddress")));
				contactCity.setText(contact.getString(contact.getColumnIndexOrThrow("city")));
				contactState.setText(contact.getString(contact.getColumnIndexOrThrow("state")));
				contactZipCode.setText(contact.getString(contact.getColumnIndexOrThrow("zipCode")));
				contactEmail.setText(contact.getString(contact.getColumnIndexOrThrow("email")));
				contactPhone.setText(contact.getString(contact.getColumnIndexOrThrow("phone")));
				contactPhone.setText(contact.getString(contact.getColumnIndexOrThrow("phone")));
				longitude = contact.getString(contact.getColumnIndexOrThrow("longitude"));
				latitude = contact.getString(contact.getColumnIndexOrThrow("latitude"));
			}
			stopManagingCursor(contact);
			contact.close();
		} else {
            // Other types load only when the caller passed a row id; new contacts keep the empty
            // form.
            if (rowId != null) {
				Cursor contact = dbAdapter.fetchContact(rowId);
				startManagingCursor(contact);
				contactId = contact.getString(contact.getColumnIndexOrThrow("contactId"));
				contactName.setText(contact.getString(contact.getColumnIndexOrThrow("name")));
				contactStreet.setText(contact.getString(contact.getColumnIndexOrThrow("streetAddress")));
				contactCity.setText(contact.getString(contact.getColumnIndexOrThrow("city")));
				contactState.setText(contact.getString(contact.getColumnIndexOrThrow("state")));
				contactZipCode.setText(contact.getString(contact.getColumnIndexOrThrow("zipCode")));
				contactEmail.setText(contact.getString(contact.getColumnIndexOrThrow("email")));
				contactPhone.setText(contact.getString(contact.getColumnIndexOrThrow("phone")));
				longitude = contact.getString(contact.getColumnIndexOrThrow("longitude"));
				latitude = contact.getString(contact.getColumnIndexOrThrow("latitude"));
				stopManagingCursor(contact);
				contact.close();
			}
		}
	}

	private void registerButtonListener() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkFields()) {
					String gaLabel = getString(R.string.faddcontactfindvet);
			        if (contactType.equals("veterinarian")) {
			        	gaLabel = getString(R.string.faddcontactfindvet);
			        } else if (contactType.equals("emergency")) {
			        	gaLabel = getString(R.string.faddcontactfindemergencyvet);
			        } else if (contactType.equals("groomer")) {
			        	gaLabel = getString(R.string.faddcontactfindgroomer);
			        } else if (contactType.equals("kennel")) {
			        	gaLabel = getString(R.string.faddcontactfindkennel);
			        }

			        gaLabel = "";
			        if (contactType.equals("veterinarian")) {
			        	gaLabel = getString(R.string.faddcontactsavevet);
			        } else if (contactType.equals("emergency")) {
			        	gaLabel = getString(R.string.faddcontactsaveemergencyvet);
			        } else if (contactType.equals("groomer")) {
			        	gaLabel = getString(R.string.faddcontactsavegroomer);
			        } else if (contactType.equals("kennel")) {
			        	gaLabel = getString(R.string.faddcontactsavekennel);
			        }

			        // GoogleAnalytics
					EasyTracker easyTracker = EasyTracker.getInstance(myContext);

					easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                            "button_press",  // Event action (required)
                            gaLabel,          // Event label
                            null)            
                            .build()
            		);

					// Must run before the result is built, because on an insert it is saveState
					// that sets rowId.
					saveState();
					Intent resultIntent = new Intent();
					// The caller receives the values by position: contactId, then the name, then
					// the row id as a string.
					ArrayList<String> contactInfo = new ArrayList<String>();
					contactInfo.add(contactId);
					contactInfo.add(contactName.getText().toString());
					contactInfo.add(rowId.toString());
					resultIntent.putStringArrayListExtra("contactInfo", contactInfo);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});

	}
	
	/**
	 * Only the name is mandatory. The list starts with the heading string, so a size above 1 means
	 * at least one field is missing; with an empty name the toast reads the heading, then "Name",
	 * each followed by a newline, and false is returned so nothing is saved.
	 */
	private Boolean checkFields() {
		Boolean result = true;
		ArrayList<String> missing = new ArrayList<String>();
		missing.add(getString(R.string.mandatoryfields));
		if (contactName.getText().toString().equals("")) {
			missing.add("Name");
		}
		if (missing.size() > 1) {
			String message = "";
			for (int i = 0; i < missing.size(); i++) {
				message += missing.get(i) + "\n";
			}

			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}
	
	private void saveState() {
        // Contacts typed in by hand get a new random UUID; ones picked from a search keep the
        // search id.
        if (contactId.equals("")) {
        	contactId = UUID.randomUUID().toString();	
        }
        
        // For emergency contacts the adapter's reset call runs before the insert or update, so the
        // write carrying emergency_vet_flag 1 always comes after it.
        if (contactType.equals("emergency") ) {
        	Boolean success = dbAdapter.setContactEmergencyFlagToDefault();
        	if (success) {

        	} else {

        	}
        }
        // rowId decides between insert and update; the literal "N" and the contact type are
        // written in both cases.
        if (rowId == null) {
            long id = dbAdapter.createContact(contactId, contactName.getText().toString(), contactStreet.getText().toString(), contactCity.getText().toString(), contactState.getText().toString(), contactZipCode.getText().toString(), contactEmail.getText().toString(), contactPhone.getText().toString(), "N", contactType, null, emergency_vet_flag, longitude, latitude);
            // Only a positive id is kept as the new row id; otherwise rowId stays null.
            if (id > 0) {
                rowId = id;
            }
            // The default text covers "veterinarian" and any unrecognised type.
            String msg = "Vet has been saved.";
            if (contactType.equals("emergency")) {
            	msg = "Emergency Vet has been saved.";            	
            } else if (contactType.equals("groomer")) {
            	msg = "Groomer has been saved.";    
            } else if (contactType.equals("kennel")) {
            	msg = "Kennel has been saved.";            	
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
        	// Updates the row in place, so rowId does not change.
        	dbAdapter.updateContact(rowId, contactId, contactName.getText().toString(), contactStreet.getText().toString(), contactCity.getText().toString(), contactState.getText().toString(), contactZipCode.getText().toString(), contactEmail.getText().toString(), contactPhone.getText().toString(), "N",contactType,emergency_vet_flag, longitude, latitude );
            String msg = "Vet has been updated.";
            if (contactType.equals("emergency")) {
            	msg = "Emergency Vet has been updated.";
            } else if (contactType.equals("groomer")) {
            	msg = "Groomer has been updated.";
            } else if (contactType.equals("kennel")) {
            	msg = "Kennel has been updated.";            	
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
	}
}
