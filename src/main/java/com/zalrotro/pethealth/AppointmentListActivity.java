/*
 * Shows a list of appointments for one pet or for all pets. They are read from PetDbAdapter
 * through a cursor and bound to rows by a custom view binder that formats dates and loads photo
 * thumbnails. The pet id comes from saved instance state if present, otherwise from the launching
 * intent's "_id" extra, and an id of 0 selects every appointment. Each onResume opens the
 * database, resolves the id and rebuilds the adapter, and onPause closes the cursor and database,
 * so the list is reloaded whenever the activity returns. Tapping a row or the add button logs an
 * analytics event and opens AppointmentDetailActivity with the pet name.
 */
package com.zalrotro.pethealth;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppointmentListActivity extends
		android.app.ListActivity {
	
	private Button 							addApptButton;
	private TextView 						subtitle;
	private PetDbAdapter 					mDbHelper;
	/**
	 * Boxed so that null can mean not yet resolved; setRowIdFromIntent fills it only while it is
	 * null, and a value of 0 makes fillData load appointments for all pets.
	 */
	private Long							petid;
	private String							petName;	
	/**
	 * Replaced by each fillData call and closed in onPause.
	 */
	private Cursor 							petsApptCursor = null;
	private SimpleCursorAdapter 			appts = null;
	/**
	 * True while the list shows only the no-appointments message row, so that onListItemClick
	 * ignores taps on it.
	 */
	private boolean							noItems;
	
	/**
	 * Thumbnail size in pixels; rows request exactly this size, so every photo ends up 140 by 105
	 * before any rotation.
	 */
	private static final int 	PHOTO_WIDTH = 140;
	private static final int 	PHOTO_HEIGHT = 105;
	
	// Format dates
	private static final String DATE_FORMAT = "E, MMM dd, yyyy";
	/**
	 * Both patterns are used with Locale.US, so day names, month names and the AM/PM marker stay
	 * English whatever the device locale; the time pattern gives, for example, 3:05 PM.
	 */
	private static final String TIME_FORMAT = "h:mm a";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentlist);

		addApptButton = (Button) findViewById(R.id.addApptBtn);	
		
		subtitle = (TextView)findViewById(R.id.petName);
		((ZalrotroHealthApp)getApplication()).setBoldTypeface(subtitle);		
		
		// A restored id takes precedence; if none was saved, petid stays null here and onResume
		// reads it from the intent.
		petid = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");
		
		// Extract petName from calling activity
		Bundle extras = getIntent().getExtras();
		// The name is shown as the subtitle and forwarded to the detail screen on both add and row
		// taps.
		petName = extras.getString("petName");
		
		subtitle.setText(petName);
		
		// Get database adapter
		mDbHelper = new PetDbAdapter(this);
		
		// Register for events 
		registerButtonListener();
	}

    private void setRowIdFromIntent() {
    	Log.d("appointment", "setRowIdFromIntent");
    	
        // Only the first resolution reads the intent, so an id restored from saved state is never
        // overwritten. Extras without an "_id" key give 0 from getLong, which fillData treats as
        // all pets.
        if (petid == null) {
        	Log.d("appointment", "setRowIdFromIntent 2");
        	
            Bundle extras = getIntent().getExtras();
            Log.d("appointment", "setRowIdFromIntent 3 petid=" + petid);
            petid = (extras != null) ? extras.getLong("_id") 
                                    : null;

            Log.d("appointment", "setRowIdFromIntent 4");
        }
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("appointment", "onSaveInstanceState");
		if (petid != null) {
			Log.d("appointment", "onSaveInstanceState 2 petid=" + petid);
		}
		// Stored under the same key that onCreate reads back.
		outState.putLong("_id", petid);		
		Log.d("appointment", "onSaveInstanceState 3");
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        Log.d("appointment", "onPause");

        // Both the cursor and the database are closed on every pause; onResume reopens the
        // database and fillData fetches a fresh cursor.
        if ( petsApptCursor != null ) petsApptCursor.close();
        if ( mDbHelper != null ) mDbHelper.close();

	}	
	
	@Override
	protected void onStart() {
		super.onStart();
        Log.d("appointment", "onStart");
        
		// Paired with activityStop in onStop for analytics activity tracking.
		EasyTracker.getInstance(this).activityStart(this);
        
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
        Log.d("appointment", "onResume");
        
		// The database must be open and the id resolved before fillData queries, hence this order.
		mDbHelper.open();
        Log.d("appointment", "onResume 2");
        
        setRowIdFromIntent();
        Log.d("appointment", "onResume 3");
        
        fillData();		
	}		
	
	@Override
	protected void onStop() {
		super.onStop();
        Log.d("appointment", "onStop");
        
		EasyTracker.getInstance(this).activityStop(this);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.d("appointment", "onDestroy");
        
		if ( mDbHelper != null ) mDbHelper.close();
	}	
	
	/**
	 * Decodes the image downsampled so that both sides stay at least about width and height, then
	 * scales it to exactly width by height if exact is set. Returns null when the file's bounds
	 * can't be read. The first pass with inJustDecodeBounds reads only the size, without
	 * allocating pixels.
	 */
	public static Bitmap loadResizedBitmap(String filename, int width, int height,
	        boolean exact) {
		final int IN_SAMPLE_SIZE = 2;
	    Bitmap bitmap = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, options);
	    
	    // Verify bitmap is valid
	    if ((options.outHeight > 0) && (options.outWidth > 0)) {
		    options.inJustDecodeBounds = false;
		    // We want to decode as a 1/IN_SAMPLE_SIZE size image
		    options.inSampleSize = IN_SAMPLE_SIZE;
		    // The sample size grows while both scaled sides still exceed the target, then steps
		    // back by one. For a 1600x1200 file and a 140x105 target, sizes 2 through 11 keep both
		    // sides larger (1600/11=145, 1200/11=109), 12 gives 133 wide and stops the loop, and
		    // 11 is used. A file whose sides are already near the target stops at 2 and ends at 1,
		    // which is a full-size decode.
		    for(;;) {
		       if(((options.outWidth / options.inSampleSize) > width)
		               &&((options.outHeight / options.inSampleSize) > height))
		           options.inSampleSize++;
		       else
		           break;
		    }
		    // Reduce sample size by 1 so it's above the min sizes
		    // passed in for height and width
		    options.inSampleSize--;		    
		    bitmap = BitmapFactory.decodeFile(filename, options);
		    // Scaling ignores the aspect ratio, so a photo whose shape differs from width:height
		    // is stretched.
		    if (bitmap != null && exact) {
		        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		    }
		}
	    return bitmap;
	}	
	
	// Lookup photo rotation using exif
	private int getExifRotation(String imgPath){
	    // Returns clockwise degrees from the EXIF orientation tag. A missing tag, an unparseable
	    // value, any failure reading the file, and mirrored or transposed orientations all give 0,
	    // meaning no rotation.
	    try {
	        ExifInterface exif = new ExifInterface(imgPath);
	        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	        if (!TextUtils.isEmpty(orientation)) {
	            switch (Integer.parseInt(orientation)) {
	            case ExifInterface.ORIENTATION_NORMAL:
	                return 0;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                return 90;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                return 180;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                return 270;
	            default:
	                return 0;               
	            }

	        }
	        else {
	            return 0;
	        }
	    } catch (Exception e) {
	        return 0;
	    }
	}		
	
    /**
     * Chooses the query by pet id, then binds either the appointment rows or a single message row
     * when the cursor is empty. Because it runs on every resume, it builds a new adapter each
     * time.
     */
    private void fillData() {
    	Log.d("appointment", "filldata 1");
        // Get all of the appointments from the database and create the item list
    	if (petid == 0){
        	Log.d("appointment", "filldata 2");
    		petsApptCursor = mDbHelper.fetchAllAppointments();
    	}
    	else{
        	Log.d("appointment", "filldata 3");
    		petsApptCursor = mDbHelper.fetchAllAppointmentsByPet(petid);
    	}	
    	
    	Log.d("appointment", "filldata 4");
    	
        startManagingCursor(petsApptCursor);
        
    	Log.d("appointment", "filldata 5");    

        if(petsApptCursor.getCount()> 0){
        	noItems = false;
        	
        	Log.d("appointment", "filldata 6");        	
	        // The date and photo columns are each listed twice so that one column feeds two views;
	        // the binder below tells those views apart by their id.
	        String[] from = new String[] { "appointmentPetNames", "appointmentTitle", 
	    			"appointmentFromDate", "appointmentFromDate", 
	    			"photo", "photo" };
	    	int[] to = new int[] { R.id.petName, R.id.apptTitle, 
	    			R.id.apptFromDate, R.id.apptFromTime,
	    			R.id.imageHolder, R.id.imageHolderForeground };
	    			
	    	// Now create an array adapter and set it to display using our row
	    	appts = new SimpleCursorAdapter(this, R.layout.appointment_row, petsApptCursor, from, to);  

	    	Log.d("appointment", "filldata 7");  
	    	
	    	appts.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	            @Override
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                // Every text view gets the normal typeface first. The pet name and title views
	                // then fall through to return false, so the adapter sets their text itself.
	                if (view instanceof TextView) {             // Apply the app's normal typeface to text views
	                    ((ZalrotroHealthApp)getApplicationContext()).setNormalTypeface(view);
	                }
	                
	                if(view.getId() == R.id.apptFromDate){
	                    // The column is read as milliseconds since the epoch, and SimpleDateFormat
	                    // formats a Number as that instant.
	                    long myDate = cursor.getLong(columnIndex);	                
	                    TextView myView = (TextView)view;
	                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	                	String dateString = dateFormat.format(myDate);
	                	myView.setText(dateString);
	                	return true;
	                }
	                else if (view.getId() == R.id.apptFromTime){
	                    long myDate = cursor.getLong(columnIndex);	                
	                    TextView myView = (TextView)view;
	                    SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
	                	String dateString = dateFormat.format(myDate);
	                	myView.setText(dateString);	                	
	                	return true;
	                }                
	                else if (view.getId() == R.id.imageHolder){	                	
	                	String selectedImagePath = cursor.getString(columnIndex);
	                	
	                	// Get the thumbnail for displaying the photo
	            		if (selectedImagePath != null) {
	        	    		ImageView petImage = (ImageView)view;
	        	    		
	        	    		try{
			    	    		// Loading and rotating happen inside the try, so an
			    	    		// OutOfMemoryError is only logged and the view keeps whatever
			    	    		// image it already had.
			    	    		Bitmap myBitmap = loadResizedBitmap(selectedImagePath,PHOTO_WIDTH,PHOTO_HEIGHT,true);
	
			    	    		// Check for rotation
			    	    		int rotateAmount;
			    	    		rotateAmount = getExifRotation(selectedImagePath);
			    	    		// A 90 or 270 degree turn swaps the sides, so a 140x105 thumbnail
			    	    		// becomes 105x140; the rotated copy is drawn with filtering.
			    	    		if (rotateAmount != 0){
				    	            Matrix matrix = new Matrix();
				    	            matrix.postRotate(rotateAmount);
				    	            Bitmap rotatedPetBitmap =  Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
				    	                            myBitmap.getHeight(), matrix, true);
				    	            petImage.setImageBitmap(rotatedPetBitmap);
			    	    		}
			    	    		else{
			    	    			petImage.setImageBitmap(myBitmap);
			    	    		}
	        	    		}
	        	    		catch(OutOfMemoryError e){
	    	            	    Log.d("pet", "OutOfMemoryError:" + e.getMessage()); 	
	        	    		}
	            		}
	            		else{
	            			// A reused row may still hold another pet's photo.
	            			((ImageView)view).setImageDrawable(null);
	            		}
	                	return true;
	                }
	                else if (view.getId() == R.id.imageHolderForeground){	                	
	                	String selectedImagePath = cursor.getString(columnIndex);
	                	
	                	// Don't show default pet image if user has uploaded an image
	            		if (selectedImagePath != null) {
	            			// The default foreground image is hidden whenever a photo path exists,
	            			// leaving the photo in imageHolder visible.
	            			view.setVisibility(ImageView.GONE);
	        	    	}
	            		else{
	            			// A reused row may have hidden it for a pet with a photo.
	            			view.setVisibility(ImageView.VISIBLE);
	            		}
	            		
	                	return true;
	                }                	
	                else
	                	return false;
	            }
	        });	        
    	
	    	Log.d("appointment", "filldata 100");  
	    	
	        setListAdapter(appts);
	        
	        Log.d("appointment", "filldata 101");
        }
        else{
        	noItems = true;
        	// A one-row ArrayAdapter carrying the message replaces the cursor adapter, so an empty
        	// result still shows text rather than a blank list.
        	String[] items = {getString(R.string.appointmentnoappointments)}; 
        	@SuppressWarnings("unchecked")
			ArrayAdapter<String> itemsAdapter = new ArrayAdapter(this,R.layout.petometer_pet_row_no_items,R.id.noitems,items);
        	setListAdapter(itemsAdapter);
        }
        // From here on the activity no longer manages the cursor; it is closed explicitly in
        // onPause instead.
        stopManagingCursor(petsApptCursor);
    }    
	
	private void registerButtonListener(){
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		
		addApptButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// The category and action match the row-select event; only the label resource
				// differs.
				easyTracker.send(MapBuilder.createEvent("ui_action",     	// Event category (required)
	                    "button_press",  									// Event action (required)
	                    getString(R.string.fappointmentlistadd),   													// Event label
	                    null)            									// Event value
	                    .build()
				);					
				
				// No "_id" extra is passed, so the detail screen receives only the add action and
				// the pet name.
				Intent i = new Intent(v.getContext(), AppointmentDetailActivity.class);
				i.putExtra("action", "add");
				i.putExtra("petName", petName);
				startActivity(i);
			}
		});		
	}	
	
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		// If we aren't dispaying "no appointments" process the click event
		if (!noItems){		
			final EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createEvent("ui_action",     	// Event category (required)
					                "button_press",  					// Event action (required)
					                getString(R.string.fappointmentlistselect),   // Event label
					                null)            					// Event value
					            .build()
			);					
			
			Intent i = new Intent(this, AppointmentDetailActivity.class);
			// For a cursor adapter, id is the row's _id column value, which identifies the
			// appointment to open.
			i.putExtra("_id", id);
			i.putExtra("petName", petName);
			startActivity(i);
		}		
	}		
}
