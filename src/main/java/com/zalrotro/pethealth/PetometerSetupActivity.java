/*
 * Prepares a walk or fetch session by reading the activity type from the launching intent, loading
 * every pet from the database each time the screen resumes, and letting the user pick pets in a
 * multi-choice dialog. The choices live in parallel arrays indexed like petsList, and the dialog's
 * Apply button rebuilds comma-joined id, name and weight strings from them. The start button
 * requires at least one chosen pet, then passes those strings and a GPS flag to PetometerActivity.
 * The database helper is opened in onResume, right before the pet list is read, and closed in
 * onPause and onDestroy.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Petometer setup activity: prepares the recording of a walk or a fetch game
 * The activity gives the user an option to choose the pet whose activity we will be recording
 * The activity gives the user an option to use GPS to track any distances travelled while walking
 */
public class PetometerSetupActivity extends Activity {
	
	/**
	 * Opened in onResume and closed in onPause, so queries run only while the screen is in the
	 * foreground.
	 */
	private PetDbAdapter mDbHelper;
	
	private TextView subtitle;
	
	/*
	 * UI element to control user selections for pets
	 */
	private TextView petometerSelectedPets;
	private ImageView selectPetsContainer;
	/*
	 * UI element to control GPS use to track any distances travelled
	 */
	
	
	private ToggleButton gpsToggle;
	/*
	 * UI elements for starting the walk and showing any mandatory fields missing 
	 */
	private Button startButton;
	
	private TextView trackDistance;
	private ImageView trackDistanceContainer;
	private TextView usingGps;
	private TextView weightWarning;
	
	
	/*
	 * Selected pet/pets whose walking activity we will record
	 */
	private ArrayList<HashMap<String, String>> petsList;
	/**
	 * The three selectedPet strings are rebuilt by fillData or by the dialog's Apply handler:
	 * names joined by ", ", ids and weights by ",". An empty id string means no pet is chosen,
	 * which checkFields rejects.
	 */
	private String selectedPetNames;
	private String selectedPetIds;
	/**
	 * petNames, petIds and petWeights are parallel arrays with one entry per petsList item,
	 * rebuilt on every resume.
	 */
	private CharSequence[] petNames;
	private CharSequence[] petIds;
	private CharSequence[] petWeights;
	/**
	 * selectedPets is the committed selection. tmpSelectedPets is the dialog's working copy, so
	 * pressing Cancel leaves selectedPets unchanged.
	 */
	private boolean[] selectedPets;
	private boolean[] tmpSelectedPets;
	private String selectedPetWeights;
	private String activityType;
	
	/*
	 * Missing weight
	 */
	private Boolean missingWeight;
	
	private String loglabel = "PetometerSetupActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petometer_activity_setup);
		
		// The launching intent must carry an activityType extra; it sets the subtitle and decides
		// which controls are shown below.
		Bundle bundle = getIntent().getExtras();
		activityType = bundle.getString("activityType");
		
		// Display title
		subtitle = (TextView) findViewById(R.id.subtitle);
		subtitle.setText(activityType);
		
		// Pets controls
		petometerSelectedPets = (TextView) findViewById(R.id.petometerselectedpets);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(petometerSelectedPets);
		selectPetsContainer = (ImageView) findViewById(R.id.selectpetscontainer);
		selectPetsContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPetsDialog();
			}
		});
		// Start tracking button
		startButton = (Button)findViewById(R.id.start_button);
		
		// Using GPS toggle
		gpsToggle = (ToggleButton) findViewById(R.id.toggleButton);
		gpsToggle.setChecked(true);
		// Track distance controls
		weightWarning = (TextView) findViewById(R.id.weightwarning);
		weightWarning.setVisibility(View.GONE);
		// For fetch, the distance and GPS controls are hidden. The toggle stays checked, but the
		// start handler sends gps=false for anything other than a walk.
		if (activityType.equals("Play Fetch")) {
			trackDistanceContainer = (ImageView) findViewById(R.id.trackdistancecontainer);
			trackDistanceContainer.setVisibility(View.GONE);
			trackDistance = (TextView) findViewById(R.id.trackdistance);
			trackDistance.setVisibility(View.GONE);
			usingGps = (TextView) findViewById(R.id.usingGps);
			usingGps.setVisibility(View.GONE);
			gpsToggle.setVisibility(View.GONE);
		}
		
		
		// Only created here; it is opened later in onResume before any query.
		mDbHelper = new PetDbAdapter(this);
		
		registerButtonListener();

	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if(mDbHelper != null)
			mDbHelper.close();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reopened on each resume because onPause closes it. The pet list and selection are then
		// rebuilt, so choices made before leaving the screen are discarded.
		mDbHelper.open();
		getPetList();
		fillData();
		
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

		if(mDbHelper != null)
			mDbHelper.close();

	}


	
	
	/*
	 * Register onClick buttons
	 */
	private void registerButtonListener(){
		
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
	
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// checkFields shows a toast and returns false when no pet is selected, so nothing
				// is launched.
				if(checkFields()) {
					
					
					String buttonLabel;
					if (activityType.equals(getString(R.string.takeawalk))) {
						buttonLabel = getString(R.string.fpetometersetupstartwalking);
					} else {
						buttonLabel = getString(R.string.fpetometersetupstartplayingfetch);
					}
					
					// The event label is the localized start-button text for the current activity
					// type.
					easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", buttonLabel , null).build());
					
					Log.d(loglabel, "startWalkingButton click");
					Intent i = new Intent(v.getContext(),PetometerActivity.class);
					i.putExtra("activityType", activityType);
					i.putExtra("petIds", selectedPetIds);
					i.putExtra("petNames", selectedPetNames);
					i.putExtra("petWeights", selectedPetWeights);
					// GPS is only used when taking a walk
					if (gpsToggle.isChecked() && activityType.equals(getResources().getString(R.string.takeawalk))) {
						
						i.putExtra("gps", true);
					} else {
						i.putExtra("gps", false);
					}
					// The extras carry the comma-joined strings, which PetometerActivity receives
					// in the order the pets were listed.
					startActivity(i);
				}	
			}
		});
		
		// Only sends an analytics event; the toggle's state is read later, when start is pressed.
		gpsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	           
	           String buttonLabel;
	            if (isChecked) {
						buttonLabel = getString(R.string.fpetometersetupgpson);
						} else {
						buttonLabel = getString(R.string.fpetometersetupgpsoff);
						
					}
					easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", buttonLabel , null).build());
					
	        }
	    }); 
	}
	
	
	
	/*
	 * Get list of all pets
	 */
	private void getPetList() {
		petsList = new ArrayList<HashMap<String, String>>();
		Cursor petsCursor = mDbHelper.fetchAllPets();
		startManagingCursor(petsCursor);
		HashMap<String, String> pet;
		// The cursor starts before the first row, so moving next once per counted row visits each
		// pet once. The weight is kept as a string and may be null.
		for (int i=0;i<petsCursor.getCount();i++) {
			petsCursor.moveToNext();
			pet = new HashMap<String, String>();
			pet.put("id", petsCursor.getString(petsCursor.getColumnIndexOrThrow("_id")));
			pet.put("name", petsCursor.getString(petsCursor.getColumnIndexOrThrow("name")));
			pet.put("db", "NO");
			pet.put("weight", petsCursor.getString(petsCursor.getColumnIndexOrThrow("weight")));
			petsList.add(pet);
		}
		petNames = new CharSequence[petsList.size()];
		petIds = new CharSequence[petsList.size()];
		petWeights = new CharSequence[petsList.size()];
		selectedPets = new boolean[petsList.size()];
		tmpSelectedPets = new boolean[petsList.size()];
		
		for (int x=0;x<petsList.size();x++) {
			pet = petsList.get(x);
			petNames[x] = pet.get("name");
			petIds[x] = pet.get("id");
			// A null or empty weight becomes "0", which later code treats as a missing weight. For
			// example, weight "" is stored as "0".
			if (pet.get("weight") == null || pet.get("weight").equals("") ) {
				petWeights[x]= "0";
			} else {
				petWeights[x] = pet.get("weight");		
			}
				
			selectedPets[x] = false;
		}
		
		// The cursor is released once its data has been copied into the map list and arrays.
		stopManagingCursor(petsCursor);
		petsCursor.close();
	}
	
	/*
	 * Fill activity fields
	 */
	private void fillData() {
		// Clears any previous selection, label and warning before deciding whether to preselect a
		// pet.
		weightWarning.setVisibility(View.GONE);
		selectedPetIds = "";
		selectedPetNames = "";
		selectedPetWeights = "";
		missingWeight = false;
		petometerSelectedPets.setText(selectedPetNames);
		// if user has only one pet it is automatically selected
		if (petsList.size() == 1) {
			
			// A lone pet is preselected so the user can start without opening the dialog. For
			// fetch, its weight string stays empty.
			selectedPets[0] = true;
			
			HashMap<String, String> pet = petsList.get(0);
			selectedPetIds = pet.get("id");
			selectedPetNames = pet.get("name");
			if (activityType.equals(getResources().getString(R.string.takeawalk))) {
				// Unlike the Apply handler, this reads the raw map weight, so null, "" and "0" are
				// all checked. For example, a walk with weight "0" gives names "Max*", weights
				// "0", and shows the warning.
				if (pet.get("weight") == null || pet.get("weight").equals("") || pet.get("weight").equals("0")) {
					selectedPetWeights = "0";
					selectedPetNames = selectedPetNames + "*";
					missingWeight = true;
				} else {
					selectedPetWeights = pet.get("weight");		
				}
				
				
			}
			
			
			petometerSelectedPets.setText(selectedPetNames);
			if (missingWeight) weightWarning.setVisibility(View.VISIBLE);
		}	
	}
	
	/*
	 * Show dialog with a list of available pets to choose from
	 */
	public void showPetsDialog() {
    	
    	// Seeds the working copy from the committed selection, so the dialog opens with the
    	// current pets checked.
    	for(int x=0;x<petsList.size();x++)
    		tmpSelectedPets[x] = selectedPets[x];
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    	builder.setTitle(R.string.appointmentselectpets);
    	// The checked array passed to the builder is tmpSelectedPets, and the listener keeps it in
    	// step with each tap.
    	builder.setMultiChoiceItems(petNames, tmpSelectedPets, new DialogInterface.OnMultiChoiceClickListener() {
    		public void onClick(DialogInterface dialog, int item, boolean isChecked) {
    			tmpSelectedPets[item] = isChecked;
    		}
    	}).setPositiveButton("Apply", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			int listSize = petsList.size();
    			// Applying copies the working choices into the committed selection.
    			for (int x=0;x<listSize;x++) selectedPets[x] = tmpSelectedPets[x];
    			missingWeight = false;
    			selectedPetNames = "";
    			selectedPetIds = "";
    			selectedPetWeights = "";
    			// Rebuilds all three strings in list order. For example, pets 1 (weight 5) and 2
    			// (weight 0) on a walk give names "A, B*", ids "1,2", weights "5,0", and
    			// missingWeight true.
    			for (int i = 0; i < selectedPets.length; i++) {	
        			if (selectedPets[i]) {
        				Log.i(loglabel, petNames[i] + "'s weight=" + petWeights[i].toString());
        				// An empty names string marks the first chosen pet, which gets no leading
        				// separator.
        				if (selectedPetNames.length() == 0) {
        					selectedPetNames += petNames[i];
        					selectedPetIds += petIds[i].toString();
        					selectedPetWeights += petWeights[i].toString();
        				} else {
            				selectedPetNames += ", " + petNames [i];
            				selectedPetIds += "," + petIds[i].toString();
            				selectedPetWeights += "," + petWeights[i].toString();
        				
        				}
        				// mark pets without a weight when taking a walk
        				if (activityType.equals(getResources().getString(R.string.takeawalk)) ) {
        					// "0" here also covers null or empty weights, because getPetList
        					// normalized them.
        					if ( petWeights[i].toString().equals("0")) {
            					selectedPetNames += "*";
            					missingWeight = true;
            				}		
        				}
        				
        				
        			}
    			}  
    			
    			Log.i("petWeights", selectedPetWeights);
    			petometerSelectedPets.setText(selectedPetNames);
    			// The warning is shown or hidden to match the pets just applied.
    			weightWarning.setVisibility(missingWeight ? View.VISIBLE : View.GONE);
    			// Closes the dialog after the label and warning reflect the new choice.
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
	
	/*
	 * Check that the mandatory fields are filled in
	 */
	private Boolean checkFields() {
		// The list starts with a header entry, so a size above 1 means at least one field is
		// missing.
		Boolean result = true;
		ArrayList<String> missing = new ArrayList<String>();
		missing.add(getString(R.string.mandatoryfields));
		// A pet selection is the only mandatory field checked.
		if (selectedPetIds.equals("")) {
			missing.add(getString(R.string.petometer_setup_missing_pets));
		}
		if (missing.size() > 1) {
			String message = "";
			for(int i=0; i < missing.size(); i++)
			{
				// The toast shows the header, then each missing item, each on its own line.
				message += missing.get(i) + "\n";
			}	
			Toast.makeText(
					getApplicationContext(),
					message,
					Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_petometer_setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
