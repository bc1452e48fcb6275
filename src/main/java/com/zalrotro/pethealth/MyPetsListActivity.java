/*
 * Shows the user's pets as a list read through PetDbAdapter, binding each row to a custom layout
 * with a view binder that fills fixed labels, works out age from the stored birthday and loads a
 * downsized, EXIF-rotated photo. The database is opened in onResume and closed in onPause, onStop
 * and onDestroy. fillData runs on every resume, so the list is rebuilt after returning from
 * AddPetActivity. With no pets a single placeholder row is shown, and the noItems flag keeps a tap
 * on it from opening ViewPetActivity.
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

public class MyPetsListActivity extends ListActivity {

	private PetDbAdapter mDbHelper;
	private TextView title;
	private Button addPetButton;
	/**
	 * Holds the cursor adapter from the last fillData that found pets. Its cursor is closed in
	 * onStop and before a replacement adapter is built.
	 */
	private SimpleCursorAdapter petsSimpleCursorAdapter = null;	
	/**
	 * Size in pixels that each row's photo is scaled to.
	 */
	private static final int PHOTO_WIDTH = 140;
	private static final int PHOTO_HEIGHT = 105;
	/**
	 * True while the placeholder row is shown, so onListItemClick ignores taps.
	 */
	private boolean noItems = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypetslist);
		
		//title
		title = (TextView)findViewById(R.id.titleAddPet);
	    ((ZalrotroHealthApp)getApplication()).setBoldTypeface(title);
	        
	    //add pet button
	    addPetButton = (Button)findViewById(R.id.addPetBtn);
	    ((ZalrotroHealthApp)getApplication()).setBoldTypeface(addPetButton);
	    
	    //Pets db adapter
	  	mDbHelper = new PetDbAdapter(this);  
	  	
	  	registerButtonListener();
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	Log.d("petlist", "onPause");
    	mDbHelper.close();
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        Log.d("petlist", "onResume 1");
        // Reopened here, before fillData, because onPause closed it. fetchAllPets therefore runs
        // on an open database.
        mDbHelper.open();
        Log.d("petlist", "onResume 2");
        fillData();
    }
    
	@Override
	protected void onStart(){
	    super.onStart();
	    Log.d("petlist", "onStart");
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop(){
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	    if (petsSimpleCursorAdapter != null) {
	    	// The cursor is closed by hand because fillData stops the activity from managing it.
	    	petsSimpleCursorAdapter.getCursor().close();
	    }
	    mDbHelper.close();
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    mDbHelper.close();
	}
	
	private void registerButtonListener() {
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
	    addPetButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", getString(R.string.fpetlistadd), null).build());
	  		  	Intent i = new Intent(v.getContext(), AddPetActivity.class);
	  		  	// This class does not override onActivityResult. The new pet appears because
	  		  	// onResume calls fillData on return.
	  		  	startActivityForResult(i, 0);
	  		}
	  	});
	}
	
	/**
	 * Picks the largest sample size at which both dimensions still exceed the target, then decodes
	 * at that size. With exact set, it stretches the result to exactly width by height, ignoring
	 * aspect ratio. It returns null when the file's bounds cannot be read.
	 */
	public static Bitmap loadResizedBitmap(String filename, int width, int height, boolean exact) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass fills outWidth and outHeight without allocating pixels. An unreadable
        // file leaves them not positive, so no decode follows.
        BitmapFactory.decodeFile(filename, options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 2;
            while (options.outWidth / options.inSampleSize > width && options.outHeight / options.inSampleSize > height) {
                options.inSampleSize++;
            }
            // Steps back to the last size that passed the loop test. Example: a 4000x3000 file
            // against 140x105 stops the loop at 29, because 4000/29 is 137, so 28 is used. If the
            // loop never ran, this gives 1 and the file decodes at full size.
            options.inSampleSize--;
            bitmap = BitmapFactory.decodeFile(filename, options);
            if (bitmap != null && exact) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
        }
        return bitmap;
    }
	
	private int getExifRotation(String imgPath){
	    try {
	        ExifInterface exif = new ExifInterface(imgPath);
	        // We only recognize a subset of orientation tag values
	        switch (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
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
	        // A missing orientation tag makes parseInt throw on null, and an unreadable file
	        // throws as well. Both cases fall back to no rotation.
	        return 0;
	    }
	}
	
    /**
     * Fill the screen with our data (list of pets).
     */
    private void fillData() {
    	Log.d("petlist", "fillData 1");
    	
    	// Get all of the pets from the database and create the item list
    	Cursor petsCursor = mDbHelper.fetchAllPets();
        startManagingCursor(petsCursor);

        // from and to are parallel arrays: column i is bound to view i. The four label views take
        // "name" only to get a binding slot, and the binder overwrites them with fixed text.
        String[] from = new String[] { 
        	"name", 
        	"name", 
        	"name", 
        	"name", 
        	"name",
        	"birthday", 
        	"birthday", 
        	"breed", 
        	"photo", 
        	"photo"
        };
        int[] to = new int[] { 
        	R.id.nameLabel, 
        	R.id.birthdayLabel, 
        	R.id.breedLabel, 
        	R.id.ageLabel, 
        	R.id.petName,
        	R.id.petBirthday, 
        	R.id.petAge, 
        	R.id.petBreed, 
        	R.id.imageHolder, 
        	R.id.imageHolderForeground
        };
                
        if (petsCursor.getCount() > 0) {
        	// Cleared here so that taps work again once a pet exists after an empty list.
        	noItems = false;
	        // A resume without a stop leaves the previous adapter's cursor open.
	        if (petsSimpleCursorAdapter != null) {
	        	petsSimpleCursorAdapter.getCursor().close();
	        }
	        // Now create a cursor adapter and set it to display using our row
	        petsSimpleCursorAdapter = 
	            new SimpleCursorAdapter(this, R.layout.pet_row, petsCursor, from, to);
	        
	        petsSimpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
	            @Override
	            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
	            	// Returning true tells the adapter this view is handled. False lets the
	            	// default binding copy the column text, which is how petName, petBirthday and
	            	// petBreed get their values.
	            	boolean changedText = false;
	            	if(aView instanceof TextView){
	            		((ZalrotroHealthApp)getApplicationContext()).setNormalTypeface(aView);
	            	}
	            	if (aView.getId() == R.id.nameLabel) {
	            		((TextView)aView).setText(getString(R.string.namelabel));
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.birthdayLabel) {
	            		((TextView)aView).setText(getString(R.string.birthdaylabel));
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.breedLabel) {
	            		((TextView)aView).setText(getString(R.string.breedlabel));
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.ageLabel) {
	            		((TextView)aView).setText(getString(R.string.viewpetagelabel));
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.petAge) {
	            		String birthday = aCursor.getString(aColumnIndex);
	            		if(birthday != null){
		            		// The birthday must be laid out as MM?DD?YYYY. For example,
		            		// "03/15/2010" gives y=2010, m=3 and d=15, the 1-based month that
		            		// getAge expects. A shorter string throws here.
		            		int y=Integer.parseInt(birthday.substring(6, 10));
		            		int m=Integer.parseInt(birthday.substring(0, 2));
		            		int d=Integer.parseInt(birthday.substring(3, 5));
		            		int age = getAge(y,m,d);
		            		((TextView)aView).setText(String.valueOf(age));
	            		} else {
		            		((TextView)aView).setText("");	            			
	            		}
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.imageHolder) {
	            		String selectedImagePath = aCursor.getString(aColumnIndex);
	            		if(selectedImagePath != null){
		            		ImageView petImage = (ImageView)aView;
		            		try{
		            			// exact=true forces a 140x105 bitmap whatever the photo's
		            			// proportions.
		            			Bitmap myBitmap = loadResizedBitmap(selectedImagePath, PHOTO_WIDTH, PHOTO_HEIGHT, true);	            				            			
		            			int rotateAmount = getExifRotation(selectedImagePath);
		            			if(rotateAmount != 0){
		            				Matrix matrix = new Matrix();
		            				matrix.postRotate(rotateAmount);
		            				// A 90 or 270 degree rotation swaps the sides, so the shown
		            				// bitmap becomes 105x140.
		            				Bitmap rotatedPetBitmap = Bitmap.createBitmap(myBitmap, 
				            				0, 
				            				0, 
				            				myBitmap.getWidth(), 
				            				myBitmap.getHeight(), 
				            				matrix, 
                                            true);
		            				petImage.setImageBitmap(rotatedPetBitmap);
		            			} else {
			            			petImage.setImageBitmap(myBitmap);		            				
		            			}
		            		}catch(OutOfMemoryError e){
		            			// After an OutOfMemoryError the view keeps whatever image it
		            			// already had.
		            			Log.d("pet", "OutOfMemoryError:" + e.getMessage());
		            		}
	            		} else {
	            			// A reused row may still hold another pet's photo.
	            			((ImageView)aView).setImageDrawable(null);
	            		}
	            		changedText = true;
	        	    }
	            	if (aView.getId() == R.id.imageHolderForeground) {
	            		String selectedImagePath = aCursor.getString(aColumnIndex);
	            		if(selectedImagePath != null){
		            		// Hidden when the pet has a photo path and shown when it does not, so
		            		// it toggles with the imageHolder content.
		            		aView.setVisibility(View.GONE);
	            		} else {
	            			aView.setVisibility(View.VISIBLE);
	            		}
	            		changedText = true;
	        	    }
	            	return changedText;
	            }
	        });
	        
	        setListAdapter(petsSimpleCursorAdapter);
        } else {
        	noItems = true;
        	// No adapter takes this cursor, so it is closed at once.
        	petsCursor.close();
            String[] items = {getString(R.string.petlistnopets)};        	
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.petometer_pet_row_no_items, R.id.noitems, items);
            setListAdapter(adapter);
        }

        // From here the cursor is closed only by the explicit calls in onStop and fillData, not by
        // the activity.
        stopManagingCursor(petsCursor);
    }
    
    /**
     * _month is 1-based; it is stored as _month - 1 in the 0-based MONTH field and compared
     * with today's 0-based m. Example: born 03/15/2010 and today is 2015-03-14 gives 5,
     * then 4 because the day hasn't come yet. A future birthday is clamped to 0.
     */
    public int getAge (int _year, int _month, int _day) {
        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        // set leaves the current time-of-day fields alone, and only year, month and day are
        // compared below.
        cal.set(_year, _month - 1, _day);
        a = y - cal.get(Calendar.YEAR);
        // One year is taken off when today's month is earlier than the birth month, or when the
        // month is the same and the day is earlier.
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal
                        .get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            a = 0;
        return a;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (!noItems) {
	        Intent i = new Intent(this, ViewPetActivity.class);
	        // id is the row's _id column, which SimpleCursorAdapter reports as the item id, and
	        // ViewPetActivity reads it under "_id".
	        i.putExtra("_id", id);
	        startActivity(i);
        }
    }
    
}
