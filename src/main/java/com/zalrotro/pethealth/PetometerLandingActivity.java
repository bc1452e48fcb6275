/*
 * Lists every pet as the entry point to activity tracking. Two buttons start
 * PetometerSetupActivity with an activityType extra of "Take a Walk" or "Play Fetch", and tapping
 * a pet row opens PetometerHistoryActivity with that row's id in the "_id" extra. The database is
 * opened in onResume, after which fillData binds the pet cursor through a view binder that builds
 * the possessive heading and loads a resized, EXIF-rotated photo. With no pets, a one-row
 * placeholder list is shown, and the noItems flag stops clicks on it from opening history.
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

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PetometerLandingActivity extends ListActivity{

    private PetDbAdapter mDbHelper;
	private Button takeAWalkButton;
	private Button playFetchButton;
	/**
	 * True while the placeholder row is shown. onListItemClick then ignores clicks, since that
	 * row's id is not a pet id.
	 */
	private boolean noItems;
	/**
	 * Target photo size in pixels for each row's image.
	 */
	private static final int PHOTO_WIDTH	= 140;
	private static final int PHOTO_HEIGHT	= 105;
 	/**
 	 * Holds the current pets cursor's adapter, so onStop or the next fillData can close that
 	 * cursor.
 	 */
 	private SimpleCursorAdapter petsSimpleCursorAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.petometer_landing);
        
        takeAWalkButton = (Button) findViewById(R.id.takeawalk_button);
        playFetchButton = (Button) findViewById(R.id.playfetch_button);

        // Only constructed here; it is opened in onResume before fillData queries it.
        mDbHelper = new PetDbAdapter(this);
        
    	registerButtonListener();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("petlist","onPause");
        mDbHelper.close();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("petlist","onResume 1");
        mDbHelper.open();
        Log.d("petlist","onResume 2");

    	fillData();
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      Log.d("petlist","onStart");
      EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();

      EasyTracker.getInstance(this).activityStop(this); 
      if (petsSimpleCursorAdapter != null) {
      	petsSimpleCursorAdapter.getCursor().close();
      }
      mDbHelper.close();
        
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
      mDbHelper.close();
    }
    
    private void registerButtonListener()
    {
      final EasyTracker easyTracker = EasyTracker.getInstance(this);
     	takeAWalkButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) { 
		    	// Each button logs an analytics event and then opens the setup screen; the
		    	// activityType extra tells it which activity to set up.
		    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fpetometerlandingtakeawalk), null).build());
				Intent i = new Intent(v.getContext(), PetometerSetupActivity.class);
				i.putExtra("activityType", "Take a Walk");
		        startActivityForResult(i, 0);
          }
     	});
     	
     	playFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
  		    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fpetometerlandingplayfetch), null).build());
  				Intent i = new Intent(v.getContext(), PetometerSetupActivity.class);
  				i.putExtra("activityType", "Play Fetch");
  		        startActivityForResult(i, 0);
  		    }
       	});
    }
    
	/**
	 * Uses the same sampling as the history screen: a bounds-only decode, then the sample size
	 * rises from 2 while both dimensions exceed the target, and steps back by one. Example: a
	 * 400x300 photo stops at 3, because 133 is not above 140. It steps back to 2 and decodes about
	 * 200x150, which exact scaling turns into 140x105.
	 */
	public static Bitmap loadResizedBitmap(String filename, int width, int height, boolean exact) {
		Bitmap bitmap = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, options);
	    if (options.outHeight > 0 && options.outWidth > 0) {
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = 2;
	        while (options.outWidth / options.inSampleSize > width 
	        			&& options.outHeight / options.inSampleSize > height) {
	                options.inSampleSize++;
	        }
	        options.inSampleSize--;
	        bitmap = BitmapFactory.decodeFile(filename, options);
	        if (bitmap != null && exact) {
	        	bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
	        }
	    }
	    return bitmap;
	}
	
	/**
	 * Returns the rotation in degrees named by the EXIF orientation tag. It returns 0 for a normal
	 * or mirrored orientation, and for a missing tag or unreadable file, since any exception ends
	 * in the catch.
	 */
	private int getExifRotation(String imgPath){
	    try {
	        ExifInterface exif = new ExifInterface(imgPath);
	        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	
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
	    catch (Exception e) {
	        return 0;
	    }
	}	
	
    private void fillData() {
    	
    	Log.d("petlist","fillData 1");
        Cursor petsCursor = mDbHelper.fetchAllPets();
        startManagingCursor(petsCursor);
        // name and photo each appear twice, so two views per row can be bound from the same
        // column; the binder below decides what each view shows.
        String[] from = new String[] {"name", "name", 
        		"photo", "photo"};
        int[] to = new int[] {R.id.nameLabel, R.id.petName, R.id.imageHolder, R.id.imageHolderForeground};
        
        if (petsCursor.getCount() > 0) {
        	
        	noItems = false;
        	if (petsSimpleCursorAdapter != null) {
        		// The old cursor is no longer managed, so it is closed here before a new adapter
        		// takes the new one.
        		petsSimpleCursorAdapter.getCursor().close();
        	}
            petsSimpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.petometer_pet_row, petsCursor, from, to);
            
            petsSimpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        		@Override
        		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
        			
        			// Every bound TextView gets the app's normal typeface before its branch runs.
        			// A view with no branch returns false and gets the adapter's default binding.
        			if (aView instanceof TextView) {
        				((ZalrotroHealthApp)getApplicationContext()).setNormalTypeface(aView);
        			}

        			if(aView.getId()==R.id.nameLabel){  
        				TextView textView = (TextView) aView;  
        		    	// This view shows a fixed label from resources; the name column only
        		    	// supplies its binding slot.
        		    	textView.setText(getString(R.string.namelabel));  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.petName){  
        				String petName = aCursor.getString(aColumnIndex);
        				// Builds the possessive heading. A name ending in s or S gets only an
        				// apostrophe, so Boots becomes "Boots' Activity", while Rex becomes "Rex's
        				// Activity".
        				if (petName.substring(petName.length()-1).toLowerCase().equals("s")) {
        					((TextView) aView).setText(aCursor.getString(aColumnIndex) + "' Activity");
        				}
        				else {
        					((TextView) aView).setText(aCursor.getString(aColumnIndex) + "'s Activity");
        				}
        				return true;  
        		    }
        			else if(aView.getId()==R.id.birthdayLabel){  
        				TextView textView = (TextView) aView;  
        		    	textView.setText(getString(R.string.birthdaylabel));  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.breedLabel){  
        				TextView textView = (TextView) aView;  
        		    	textView.setText(getString(R.string.breedlabel));  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.ageLabel){  
        				TextView textView = (TextView) aView;  
        		    	textView.setText(getString(R.string.viewpetagelabel));  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.petAge){  

        				// Expects the birthday text to hold a two-digit month at 0, a two-digit
        				// day at 3 and a four-digit year at 6. A null birthday leaves the age
        				// blank.
        				String birthday = aCursor.getString(aColumnIndex);
        				
        				if (birthday != null) {

        					int y = Integer.parseInt(birthday.substring(6,10));
        					int m = Integer.parseInt(birthday.substring(0,2));
        					int d = Integer.parseInt(birthday.substring(3,5));

        					int petAge = getAge(y, m, d);	
        					
        					TextView textView = (TextView) aView;  
        					textView.setText(String.valueOf(petAge));  
        				}
        				else {
        					TextView textView = (TextView) aView;  
        					textView.setText(""); 
        				}
        			        				
        				return true;  
        		    }
        			else if(aView.getId() == R.id.imageHolder){
        				
        				
        				// Each row decodes its photo when it is bound. An OutOfMemoryError is
        				// logged and leaves the view as it was.
        				String selectedImagePath = aCursor.getString(aColumnIndex);	
        				// A null path clears the image, so a recycled row does not keep another
        				// pet's photo.
        				if (selectedImagePath != null) {
        	
        					ImageView petImage = (ImageView) aView;

        					try {
        						// load and resize the full payload into a bitmap of the desired width and height and, if necessary, scale to exact dimentions
        						Bitmap myBitmap = loadResizedBitmap(selectedImagePath, PHOTO_WIDTH, PHOTO_HEIGHT, true);

        						// first see if there's any rotation information in the exif data, such as when taking a picture with the camera
        						int rotateAmount = getExifRotation(selectedImagePath);
        						// A nonzero EXIF angle rotates the scaled bitmap through a matrix
        						// before display.
        						if (rotateAmount != 0) {

        							Matrix matrix = new Matrix();
        							matrix.postRotate(rotateAmount);
        							Bitmap rotatedPetBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
        												matrix, true);

        							petImage.setImageBitmap(rotatedPetBitmap);
        						}
        						else {
        							petImage.setImageBitmap(myBitmap);
        						}
        					}
        					catch (OutOfMemoryError e) { 
        						Log.d("pet","OutOfMemoryError:"+e.getMessage());
        					}
        				}
        				else {
        					((ImageView) aView).setImageDrawable(null);
        				}
        				return true;
        			}
        			else if(aView.getId() == R.id.imageHolderForeground){

        				String selectedImagePath = aCursor.getString(aColumnIndex);	
        	
        				if (selectedImagePath != null) {
        					ImageView petImage = (ImageView) aView;
        					// Hidden whenever a photo path exists, so the decoded photo underneath
        					// shows. With no path it is shown, also on a row recycled from a photo.
        					petImage.setVisibility(View.GONE);
        				}
        				else {
        					aView.setVisibility(View.VISIBLE);
        				}
        				return true;
        			}
        			return false;
        		}
        	});
            
            setListAdapter(petsSimpleCursorAdapter);
        }
        else {
    		noItems = true;
        	String[] items = new String[] {getString(R.string.petometerlistnopets)};
            ArrayAdapter<String> adapter =  
            		new ArrayAdapter<String>(this, R.layout.petometer_pet_row_no_items, R.id.noitems, items);
        	
        	setListAdapter(adapter);
        	petsCursor.close();
        }
        // Management stops in both branches; the adapter's cursor stays open until onStop or the
        // next fillData closes it.
        stopManagingCursor(petsCursor);
    }

   /**
    * Counts whole years from the given birthday to today. Calendar months are 0-based, so the
    * month is shifted down by one before comparing. The year difference drops by one while this
    * year's birthday is still ahead. For example, a pet born in month 6 four years back, with
    * today in month 3, gives 4 − 1 = 3. A future birthday would give a negative count, which is
    * clamped to 0.
    */
   public int getAge (int _year, int _month, int _day) {
	    GregorianCalendar cal = new GregorianCalendar();
	    int y, m, d;

	    y = cal.get(Calendar.YEAR);
	    m = cal.get(Calendar.MONTH);
	    d = cal.get(Calendar.DAY_OF_MONTH);
	    cal.set(_year, _month - 1, _day);
	    int age = y - cal.get(Calendar.YEAR);
	    if ( (m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH))) ) {
	        --age;
	    }
	    if (age < 0) {
	        age = 0;
	    }

	    return age;
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In the placeholder list the id is only the row position, so the click is ignored.
        if (!noItems) {
        	
            final EasyTracker easyTracker = EasyTracker.getInstance(this);
        	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fpetometerlandingselectlistitem), null).build());
        	
        	Intent i = new Intent(this, PetometerHistoryActivity.class);
            // The cursor adapter's id is the pet row's _id, which PetometerHistoryActivity reads
            // back as its rowId.
            i.putExtra("_id", id);
            startActivity(i);
        }
      }
    
}
