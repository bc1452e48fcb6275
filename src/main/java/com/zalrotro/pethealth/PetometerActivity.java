/*
 * Runs a timed walk or fetch session for the pets passed in the launching intent, optionally
 * tracking GPS distance, pace and calories, and stores the result when the user finishes. onCreate
 * parses the comma-separated pet extras, hides the GPS widgets when they are not used, and starts
 * the chronometer, either at once or after the GPS prompt is answered. While resumed, walk
 * sessions with GPS receive fixes into makeUseOfNewLocation, which adds to totalMiles. Pause and
 * resume shift the chronometer base through timeWhenStopped, and the finish button computes the
 * final pace and per-pet calories before saveState writes them through mDbHelper.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.concurrent.TimeUnit;

public class PetometerActivity extends Activity {
	/**
	 * Opened in onResume and closed in onPause and onDestroy, so saveState can use it only while
	 * the activity is resumed, which holds for a button click.
	 */
	private PetDbAdapter mDbHelper;
	
	private Button cancelButton;
	private Button finishButton;
	private Button pauseButton;
	private Button resumeButton;
	private TextView selectedPetsLabel;
	private TextView selectedPets;
	private TextView caloriesburned;
	private ImageView caloriesburnedcontainer;
	private TextView caloriesBurnedLabel;
	private TextView distancewalked;
	private TextView distanceWalkedLabel;
	private ImageView pacedistancecontainer;
	private TextView walkingpace;
	private TextView walkingPaceLabel;
	private TextView title;
	private Chronometer chron;
	private LocationManager locationManager;
    private LocationListener locationListener;

	private String loglabel = "PetometerActivity";
	private long currTime;
	
	private String petNames;
	/**
	 * The id, name and weight arrays are parallel by position: saveState reads weights and
	 * calories at the same index as each id, so the extras must list pets in the same order.
	 */
	private String[] petIdsArray;
	private String[] petNamesArray;
	private String[] petWeightsArray;
	/**
	 * Same length as the weights array; entries are filled only in the finish handler and stay
	 * null for pets whose weight is "0".
	 */
	private String[] petCaloriesArray;
	/**
	 * Counts weight entries that are not exactly "0", e.g. "12,0,30" gives 2; it is the divisor
	 * for the average calories and decides the label text.
	 */
	private int petWeightsCount = 0;
	private String activityType;
	
	/**
	 * These unit labels are appended after each number on screen, and saveState finds them again
	 * with indexOf to cut the number back out, so the texts must keep them.
	 */
	private String timeResLabel;
	private String distanceResLabel;
	private String paceResLabel;
	
	//location
    private static final long MIN_TIME = 5000L;
    /**
     * A minimum distance of 0 means location updates are limited only by the 5000 ms MIN_TIME.
     */
    private static final float MIN_DISTANCE = 0F;
    /**
     * Last fix received; a latitude of 0 marks that no fix has been stored yet.
     */
    private double savelat = 0;
    private double savelong = 0;
    private float totalMiles = 0;
    /**
     * Elapsed milliseconds with paused time excluded, set only by the finish handler just before
     * saveState stores it.
     */
    private long activityTime;
    /**
     * Starts from the intent extra, which getBoolean reads as false when absent, and is changed by
     * the GPS prompt answers.
     */
    private Boolean gps;
    
    //chron variable
    private long timeWhenStopped = 0;
    
    /**
     * Calories per pet are velocityFactor * mph * weight * miles, e.g. 0.37 * 2 * 20 * 1 = 14.8.
     */
    private double velocityFactor = 0.37; //custom scale factor
    
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petometer_activity);
		// The extras are read without null checks, so the launching intent must supply
		// activityType, petIds, petNames, petWeights and gps.
		Bundle extras = getIntent().getExtras();
		
		activityType = extras.getString("activityType");
		
		title = (TextView)findViewById(R.id.title);
		title.setText(activityType);

		petIdsArray = extras.getString("petIds").split(",");
		petNames = extras.getString("petNames");
		petNamesArray = petNames.split(",");
		petWeightsArray = extras.getString("petWeights").split(",");
		petCaloriesArray = new String[petWeightsArray.length];
		for (int i = 0; i < petWeightsArray.length; i++){
			if (!(petWeightsArray[i].equals("0"))) petWeightsCount++;
		}
		Log.i(loglabel, extras.getString("petIds"));
		Log.i(loglabel, "petWeightsCount="+petWeightsCount+"");
		gps =extras.getBoolean("gps");
		
		selectedPetsLabel = (TextView)findViewById(R.id.selectedPetsLabel);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(selectedPetsLabel);
		
		selectedPets = (TextView)findViewById(R.id.selectedpets);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(selectedPets);
		
		//buttons
		cancelButton = (Button) findViewById(R.id.cancel_button);
		finishButton = (Button) findViewById(R.id.finish_button);
		pauseButton = (Button) findViewById(R.id.pause_button);
		resumeButton = (Button) findViewById(R.id.resume_button);

		//calories burned
		caloriesburnedcontainer = (ImageView) findViewById(R.id.caloriesburnedcontainer);	
		caloriesburned = (TextView)findViewById(R.id.caloriesburned);	
		caloriesburned.setText("0");

		caloriesBurnedLabel = (TextView)findViewById(R.id.caloriesburnedlabel);	
		// Switches to the average label only when more than one pet has a non-zero weight,
		// matching the division in makeUseOfNewLocation.
		if (petWeightsCount>1){ //if more than one pet
			caloriesBurnedLabel.setText(getResources().getString(R.string.avg_calories_burned));
		}
		
		//distance
		pacedistancecontainer = (ImageView) findViewById(R.id.pacedistancecontainer);	
		distancewalked = (TextView)findViewById(R.id.distancewalked);	
		walkingpace = (TextView)findViewById(R.id.walkingpace);	
		
		distanceWalkedLabel = (TextView)findViewById(R.id.distancewalkedlabel);	
		walkingPaceLabel = (TextView)findViewById(R.id.walkingpacelabel);	
		
		// Fetch is recognised here by the literal "Play Fetch", while the other methods compare
		// against the takeawalk string resource.
		if (activityType.equals("Play Fetch") || !gps){
			caloriesburnedcontainer.setVisibility(View.GONE);
			caloriesBurnedLabel.setVisibility(View.GONE);
			caloriesburned.setVisibility(View.GONE);

			pacedistancecontainer.setVisibility(View.GONE);
			distancewalked.setVisibility(View.GONE);
			walkingpace.setVisibility(View.GONE);	
		
			distanceWalkedLabel.setVisibility(View.GONE);
			walkingPaceLabel.setVisibility(View.GONE);
		}
	
	    timeResLabel = getResources().getString(R.string.petometeractivityhistoryminute);
	    distanceResLabel = getResources().getString(R.string.petometeractivityhistorymiles);
	    paceResLabel = getResources().getString(R.string.petometeractivityhistorypace);
		
	    mDbHelper = new PetDbAdapter(this);
	    
	    if (gps) {
	        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        // With the GPS provider off, the timer waits for an answer to a dialog that cannot be
	        // dismissed; with it on, the timer starts immediately.
	        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {	         
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			    .setCancelable(false);
			    builder.setTitle("Location Manager");
			    builder.setMessage("Would you like to enable GPS?");
			    
			    builder.setPositiveButton("Yes", new OnClickListener(){
		            public void onClick(DialogInterface dialog, int id) {
		            	// Keeps gps true after sending the user to the location settings, so
		            	// onResume still registers for fixes on a walk.
		            	gps = true;
		            	Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			            startActivity(i);
			            
			            // Start Walking
						createChron();
						startTime();
		            }
		        });
			    builder.setNegativeButton("No", new OnClickListener(){
		            public void onClick(DialogInterface dialog, int id) {
		            	// With gps false, onResume registers no location listener, so distance
		            	// stays at its initial text.
		            	gps = false;
		            	
		            	//hide gps controls
		    			caloriesburnedcontainer.setVisibility(View.GONE);
		    			caloriesBurnedLabel.setVisibility(View.GONE);
		    			caloriesburned.setVisibility(View.GONE);

		    			pacedistancecontainer.setVisibility(View.GONE);
		    			distancewalked.setVisibility(View.GONE);
		    			walkingpace.setVisibility(View.GONE);	
		            	
		            	//Start Walking
		            	createChron();
		            	startTime();
		            }
		        });
			    AlertDialog alert = builder.create();
			    alert.show();	        	
	        } else {
	        	//Start Walking
	        	createChron();
	        	startTime();
	        }
	    } else {
	    	//Start Walking
			createChron();
			startTime();
	    }
	    
		//button actions
		registerButtonListener();		
	}	
	
	/**
	 * The timer starts only when Start is pressed, because the dialog cannot be cancelled.
	 */
	private void startButton(){
		//start activity after confirming (prevents timer start until ready)
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    .setCancelable(false);
	    builder.setTitle("Ready");
	    builder.setMessage("Press Start");
	    builder.setPositiveButton("Start", new OnClickListener(){
	        public void onClick(DialogInterface dialog, int id) {
	            
	        	//Start Walking
				createChron();
				startTime();
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private void createChron(){
		//chron
		chron = (Chronometer) findViewById(R.id.chronometer);
		chron.setTextColor(getResources().getColor(R.color.graycolor));
		// Replaces the chronometer's default text with HH:MM:SS; e.g. 3,725,000 ms gives hours 1,
		// minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, shown as 01:02:05.
		chron.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				long time = SystemClock.elapsedRealtime() - chronometer.getBase();
				
				String h = String.format(
						"%02d",
						TimeUnit.MILLISECONDS.toHours(time)
						);
				String m = String.format(
						"%02d",
						TimeUnit.MILLISECONDS.toMinutes(time) - 
						TimeUnit.HOURS.toMinutes( 
								TimeUnit.MILLISECONDS.toHours(time)
								)
						);
				String s = String.format(
						"%02d",
						
						TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(
								TimeUnit.MILLISECONDS.toMinutes(time)
								)							
						);
	
				chronometer.setText(h + ":" + m + ":" + s);
			}
		});
	}
	
	private void startTime(){
		distancewalked.setText(getResources().getString(R.string.distance_init) + " " + distanceResLabel);
		walkingpace.setText(getResources().getString(R.string.walkingpace_init) + " " + paceResLabel);
		// Resets the distance total, so anything gathered before the timer starts is dropped.
		totalMiles = 0;
		// timeWhenStopped is 0 or negative (base minus now at pause), so adding it moves the base
		// back by the time already counted; at first start it is 0.
		chron.setBase(SystemClock.elapsedRealtime()+timeWhenStopped);
		currTime = chron.getBase();
		Log.d("currtime=",String.valueOf(currTime));
		chron.start();
	}
	
	/**
	 * Only builds a listener that forwards fixes to makeUseOfNewLocation; it does not request
	 * updates itself.
	 */
	private void turnOnGPS(){
        locationListener = new LocationListener() {
    		public void onLocationChanged(Location location) {
    			makeUseOfNewLocation(location);
    		}

    		public void onStatusChanged(String provider, int status, Bundle extras) {}

    		public void onProviderEnabled(String provider) {}

    		public void onProviderDisabled(String provider) {}
    	};
	}
	
	private void stopLocationManager() {
        // Needs both the manager and the listener to be set; onPause calls this only when the
        // listener is non-null.
        locationManager.removeUpdates(locationListener);
        // Nulling the manager makes onResume fetch the service again, and nulling the listener
        // makes a later onPause skip this call.
        locationManager = null;
        if (locationListener != null) {
            locationListener = null;
        }
    }
	
	/**
	 * Returns miles per hour from milliseconds, e.g. 1.5 miles over 1,800,000 ms is 0.5 h, giving
	 * 3.0; a zero or negative time returns 0 instead of dividing by zero.
	 */
	private float calculateSpeed(long elapseTime, float totalMiles){
		float currSpeed = 0;	
		if (elapseTime>0){
			float currHours = (float)elapseTime/3600000F;
			currSpeed = totalMiles/currHours;
		}
		return currSpeed;
	}
	
	private void makeUseOfNewLocation(Location loc) {
	    double la = loc.getLatitude();
	    double lo = loc.getLongitude();
	    // The first fix, and any fix while paused, only sets the starting point and adds no distance.
	    // A stored latitude of exactly 0 is treated as having no previous fix.
	    if(savelat != 0 && resumeButton.getVisibility() != View.VISIBLE) {
	        // Each fix adds the straight-line leg from the previous fix, so after a gap in updates
	        // the whole gap counts as one straight leg.
	        float miles = getDistanceInMiles(loc, savelat, savelong, la, lo);
	        totalMiles += miles;
	        distancewalked.setText(String.format("%.2f", totalMiles) + " " + distanceResLabel);
	        
	        // Measured from the chronometer base, which resume shifts forward, so paused time does
	        // not lower the pace.
	        long elapseTime = SystemClock.elapsedRealtime() - chron.getBase();
	        double cSpeed = calculateSpeed(elapseTime, totalMiles);
	        
	        walkingpace.setText(String.format("%.1f", cSpeed) + " " + paceResLabel);

	        // Each pet's term uses the running total distance and the current average speed, so
	        // the figure covers the whole walk so far and is replaced, not added to, on each fix.
	        if (petWeightsCount > 0){
		        double totCalories=0;
		        for (int i=0; i<petWeightsArray.length;i++){
		        	if (!(petWeightsArray[i].equals("0"))){
		        		// A weight that is not a whole number, such as "12.5", makes parseInt
		        		// throw.
		        		int thisWeight = Integer.parseInt(petWeightsArray[i]);
		        		totCalories += velocityFactor*cSpeed*thisWeight*totalMiles;
		        	}
		        }
		        double avgCal = totCalories/petWeightsCount;
		        caloriesburned.setText(String.format("%.1f", avgCal));
	        }
	    }
	    // The fix is stored even while paused, so the distance covered during a pause is not
	    // counted after resuming.
	    savelat = la;
	    savelong = lo;
	}
	
	/**
	 * distanceBetween writes meters into dist[0]; the factor converts to miles, e.g. 1609.344 m
	 * gives about 1.0.
	 */
	private float getDistanceInMiles(Location loc,double lat1, double long1, double lat2, double long2) {
		float[] dist = new float[1];
        Location.distanceBetween(lat1,long1,lat2,long2,dist);
        return dist[0] * 0.000621371192F;
    }
	
	@Override
	protected void onPause ()
	{
		super.onPause();
			Log.i(loglabel, "pause");
			// Stops fixes while in the background; savelat is kept, so the first fix after
			// resuming adds the straight line from the last point before pausing.
			if (locationListener != null) stopLocationManager();
			if (mDbHelper!=null) {mDbHelper.close();}
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
			Log.i(loglabel, "resume");
			// The database is reopened here, matching the close in onPause.
			mDbHelper.open();
			this.fillData();
			// Location tracking is registered only for walks with gps on; a new listener is made
			// on each resume and removed again on the next pause.
			if (activityType.equals(getResources().getString(R.string.takeawalk))){
                if (gps) {
    				// need to reinit GPS
    				if ( locationManager == null ) {
    	                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	            }
    	        
    	            locationListener = new LocationListener() {
    	                public void onLocationChanged(Location location) {
    	                    makeUseOfNewLocation(location);
    	                }
    	        
    	                public void onStatusChanged(String provider, int status, Bundle extras) {}
    	        
    	                public void onProviderEnabled(String provider) {}
    	        
    	                public void onProviderDisabled(String provider) {}
    	            };
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener );
                }
			}
	}
	
	@Override
	protected void onStart ()
	{
	    super.onStart();
		Log.i(loglabel, "start");
	    // Paired with activityStop in onStop so analytics sees this screen's start and stop.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop ()
	{
	    super.onStop();
		Log.i(loglabel, "stop");
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy () 
	{
		super.onDestroy();
		Log.i(loglabel, "destroy");
			if (mDbHelper!=null) {mDbHelper.close();}		
	}
	
	private void registerButtonListener() {
		// Each handler sends a button_press event labelled walk when activityType equals the
		// takeawalk resource and fetch otherwise.
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String action;
            	if (activityType.equals( getResources().getString(R.string.takeawalk))) {
            		action  = getResources().getString(R.string.fpetometeractivitycancelwalk);
            	} else {
            		action  = getResources().getString(R.string.fpetometeractivitycancelplayfetch);
            	}		            	
				easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
						"button_press",  // Event action (required)
						action,   // Event label
						null)            // Event value
						.build()
						);
            	

            	Log.d(loglabel, "cancelButton click");
                // Leaves without saving anything.
                finish();
            }
        });
        
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String action;
            	if (activityType.equals( getResources().getString(R.string.takeawalk))) {
            		action  = getResources().getString(R.string.fpetometeractivityfinishwalk);
            	} else {
            		action  = getResources().getString(R.string.fpetometeractivityfinishplayfetch);
            	}
            	
				easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
						"button_press",  // Event action (required)
						action,   // Event label
						null)            // Event value
						.build()
						);
				
            	Log.d(loglabel, "finishButton click");
            	// Stops the display. The elapsed time is then read from the base, which is first shifted
            	// as on resume when the walk is paused, so the pause is not counted.
            	chron.stop();
            	if (resumeButton.getVisibility() == View.VISIBLE) chron.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            	long elapseTime = SystemClock.elapsedRealtime() - chron.getBase();
            	activityTime = elapseTime;
            	
	            // The final pace uses the total miles over elapsed time without pauses and
	            // overwrites the last value shown.
	            double cSpeed = calculateSpeed(elapseTime, totalMiles);
	        
	            walkingpace.setText(String.format("%.1f", cSpeed) + " " + paceResLabel);
	            // Per-pet calories are stored only for walks; other types leave petCaloriesArray
	            // empty of values.
	            if (petWeightsCount > 0 && activityType.equals(getResources().getString(R.string.takeawalk))){
			        for (int i=0; i<petWeightsArray.length;i++){
			        	if (!(petWeightsArray[i].equals("0"))){
			        		int thisWeight = Integer.parseInt(petWeightsArray[i]);
			        		double calories = velocityFactor*cSpeed*thisWeight*totalMiles;
			        		petCaloriesArray[i] = String.format("%.1f", calories);
			        	}
			        }
	            }
            	// Must run before finish, while the database is still open, because it reads the
            	// on-screen distance and pace text.
            	saveState();
                finish();
            }
        });
        
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String action;
            	if (activityType.equals( getResources().getString(R.string.takeawalk))) {
            		action  = getResources().getString(R.string.fpetometeractivitypausewalk);
            	} else {
            		action  = getResources().getString(R.string.fpetometeractivitypauseplayfetch);
            	}
            	
				easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
						"button_press",  // Event action (required)
						action,   // Event label
						null)            // Event value
						.build()
						);
				
            	Log.d(loglabel, "pauseButton click");
            	pauseButton.setVisibility(View.GONE);
            	resumeButton.setVisibility(View.VISIBLE);
            	// Stores the base offset as a negative duration, e.g. base 100,000 and now 160,000
            	// give -60,000; resuming at 200,000 sets base 140,000, so 60,000 ms show again.
            	timeWhenStopped = chron.getBase() - SystemClock.elapsedRealtime();
            	chron.stop();
	            long elapseTime = SystemClock.elapsedRealtime() - chron.getBase();
	            // The pace is computed at the moment of pausing.
	            double cSpeed = calculateSpeed(elapseTime, totalMiles);
	            walkingpace.setText(String.format("%.1f", cSpeed) + " " + paceResLabel);
            }
        });
        
        resumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String action;
            	if (activityType.equals( getResources().getString(R.string.takeawalk))) {
            		action  = getResources().getString(R.string.fpetometeractivityresumewalk);
            	} else {
            		action  = getResources().getString(R.string.fpetometeractivityresumeplayfetch);
            	}
            	
				easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
						"button_press",  // Event action (required)
						action,   // Event label
						null)            // Event value
						.build()
						);

            	Log.d(loglabel, "resumeButton click");
            	pauseButton.setVisibility(View.VISIBLE);
            	resumeButton.setVisibility(View.GONE);
            	// Restores the counted time by placing the base timeWhenStopped before now, as
            	// startTime does.
            	chron.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            	chron.start();
            }
        });
	}
	
    private void fillData() {
    	// Shows the names extra as passed, commas included.
    	selectedPets.setText(petNames);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_petometer, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Reads distance and pace back from their TextViews, keeping only the text before the unit
     * label; if the label were missing, indexOf would give -1 and substring would throw.
     */
    private void saveState() {
    	Time now = new Time();
    	now.setToNow();
    	
    	
    	
    	String dist = distancewalked.getText().toString();
    	int cutoff = dist.indexOf(distanceResLabel);
    	dist = dist.substring(0, cutoff).trim();
    	
    	String ppace = walkingpace.getText().toString();
    	cutoff = ppace.indexOf(paceResLabel);
    	ppace = ppace.substring(0, cutoff).trim();
    	
	    // The returned row id is passed to every detail row written below, along with the time of
	    // saving in milliseconds.
	    Long newRowId = mDbHelper.createPetometerActivity(
	    		now.toMillis(false), 
	    		dist, 
	    		activityTime,
	    		activityType,
	    		ppace);
	    
	    // One detail row per pet id; pets whose weight is "0" get an empty calorie string, and the
	    // others get the value formatted by the finish handler.
	    for (int i=0; i<petIdsArray.length;i++){
	    	
			int pid = Integer.parseInt(petIdsArray[i]);
			
			String calories = "";
			if (petCaloriesArray.length==0){
				calories = "";
			} else {
				if (!(petWeightsArray[i].equals("0"))) calories = petCaloriesArray[i];
			}
			
			mDbHelper.createPetometerActivityDetail(newRowId,pid,calories);
	    }
    }
}
