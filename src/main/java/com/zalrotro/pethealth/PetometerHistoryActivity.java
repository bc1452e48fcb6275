/*
 * Shows one pet's activity history. onResume opens the database, takes the pet id from the
 * launching intent's "_id" extra, and fills the header with the pet's name and a resized,
 * EXIF-rotated photo. It then binds the pet's history rows to the list through a cursor adapter
 * whose binder formats dates, durations, distance and pace. fillData also records each row's
 * activity id by list position in historyItems. deleteHistoryClickHandler uses those ids to find
 * which activity a row's delete button belongs to, asks how much to delete, and calls fillData
 * again to refresh.
 */
package com.zalrotro.pethealth;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PetometerHistoryActivity extends ListActivity {

	/**
	 * Pattern for the history date column; it is used with Locale.US, so month names and the AM/PM
	 * marker come out in English whatever the device locale.
	 */
	private static final String DATE_FORMAT = "MMM dd, yyyy h:mm a";
 	/**
 	 * Set to true by fillData when the pet has history rows, and to false when the list shows the
 	 * empty placeholder.
 	 */
 	private Boolean historyExists;
 	private String imagePath;
 	TextView petName;
 	/**
 	 * Database id of the pet whose history is shown. It is read from the intent once, and
 	 * getPetData treats a value of 0 as no pet.
 	 */
 	Long rowId;
 	/**
 	 * Target size in pixels for the header photo; loadResizedBitmap is asked to scale the decoded
 	 * image to exactly this width and height.
 	 */
 	private static final int PHOTO_WIDTH	= 140;
 	private static final int PHOTO_HEIGHT	= 105;
	private PetDbAdapter mDbHelper;
	private ImageView petImage;
	private ImageView petImageForeground;
	private String loglabel = "PetometerHistoryActivity";
	private Context myContext;
 	/**
 	 * Adapter for the current history cursor. It is kept so that onStop, or the next fillData, can
 	 * close the cursor it holds.
 	 */
 	private SimpleCursorAdapter historySimpleCursorAdapter = null;
 	/**
 	 * The activityId of each history row, indexed by list position. fillData fills it, and
 	 * deleteHistoryClickHandler and its dialog buttons read it.
 	 */
 	private String[] historyItems; 
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.petometer_activity_history);
        
        myContext = this;
        
        petName = (TextView) findViewById(R.id.petName);
        petImage = (ImageView) findViewById(R.id.imageHolder);
        petImageForeground = (ImageView) findViewById(R.id.imageHolderForeground);
        
        // Only constructs the helper; the connection is opened in onResume, so no query may run
        // before that.
        mDbHelper = new PetDbAdapter(this);
        
        registerButtonListener();
    }
    
    /**
     * Reads the pet id only while rowId is still null, so later resumes keep the first value. With
     * no extras, rowId stays null; with extras but no "_id" key, getLong yields 0.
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
        Log.d(loglabel,"onPause");
        // Closed on every pause and reopened at the top of onResume, so the queries that follow
        // there always run on an open helper.
        mDbHelper.close();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(loglabel,"onResume 1");
        mDbHelper.open();
        Log.d(loglabel,"onResume 2");
        
    	// The order matters: the database is open by now, and the pet id must be set before
    	// getPetData and fillData query by it.
    	setRowIdFromIntent();
    	getPetData();
 		fillData();
    }
    
    private void getPetData() {
 		// Skips the header when there is no pet id, including the 0 that getLong gives for a
 		// missing extra.
 		if (rowId != null && rowId != 0L) {
 			Log.d(loglabel,"getPetData");
 			Cursor petCursor = mDbHelper.fetchPet(rowId);
 			startManagingCursor(petCursor);
 			if (petCursor != null) {
 				if (petCursor.moveToFirst()) {
 	 				petName.setText(petCursor.getString(
 	 		 				petCursor.getColumnIndexOrThrow("name")));
 	 				// Stored file path of the pet photo. When it is null, the image view is left
 	 				// untouched.
 	 				imagePath = petCursor.getString(petCursor.getColumnIndexOrThrow("photo"));
 					if (imagePath != null) {
 						try {
 							// load and resize the full payload into a bitmap of the desired width and height and, if necessary, scale to exact dimentions
 							Bitmap myBitmap = loadResizedBitmap(imagePath, PHOTO_WIDTH, PHOTO_HEIGHT, true);

 							// first see if there's any rotation information in the exif data, such as when taking a picture with the camera
 							int rotateAmount = getExifRotation(imagePath);
 							// A nonzero angle from the EXIF data means the bitmap is redrawn
 							// through a rotation matrix of that many degrees before display.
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
 						catch (OutOfMemoryError e) { }
 					}
 	 			}
 			}
 			Log.d(loglabel,"getPetData 1");
 			stopManagingCursor(petCursor);
 			petCursor.close();
 			Log.d(loglabel,"getPetData 2");
 		}
    }
	
	/**
	 * Decodes an image file at reduced size. A first pass reads only the dimensions; if either is
	 * not positive, null is returned. Otherwise the sample size grows from 2 while both sampled
	 * dimensions still exceed the target. Example: 1280x960 toward 140x105 stops at 10, because
	 * 128 is not above 140. It then steps back to 9 and decodes about 142x106, which exact scaling
	 * turns into 140x105.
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
	        // Steps back to the last sample size at which both dimensions still exceeded the
	        // target. When the loop never ran, this gives 1, a full-size decode.
	        options.inSampleSize--;
	        bitmap = BitmapFactory.decodeFile(filename, options);
	        // With exact set, the result is stretched to the requested size, which changes the
	        // aspect ratio when the source ratio differs from the target's.
	        if (bitmap != null && exact) {
	        	bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
	        }
	    }
	    return bitmap;
	}
	
	/**
	 * Maps the EXIF orientation tag to a rotation in degrees for Matrix.postRotate. A missing tag
	 * makes parseInt throw, and an unreadable file makes the ExifInterface constructor throw; both
	 * end in the catch and give 0. Mirrored orientations also give 0, through the default case.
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
	
    @Override
    protected void onStart() {
      super.onStart();
      Log.d(loglabel,"onStart");
      // Pairs with activityStop in onStop, so analytics tracks the span during which this screen
      // is started.
      EasyTracker.getInstance(this).activityStart(this); 
    }

    @Override
    protected void onStop() {
      super.onStop();

      EasyTracker.getInstance(this).activityStop(this);
      if (historySimpleCursorAdapter != null) {
      	// Releases the cursor the adapter still holds, since fillData stopped managing it and the
      	// activity will not close it.
      	historySimpleCursorAdapter.getCursor().close();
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
    }    

    /**
     * Queries the pet's history rows and binds them to the list, or shows a single placeholder row
     * when there are none.
     */
    private void fillData() {
    	
    	Log.d(loglabel,"fillData 1");    
        
        Cursor historyCursor = mDbHelper.fetchAllPetometerHistoryByPet(rowId);
        startManagingCursor(historyCursor);

        // Columns in from bind pairwise to the views in to: elapsed_time to activitylength,
        // distance to activitydistance, and so on in order.
        String[] from = new String[] { "elapsed_time", "distance", 
        		"datetime", "type",
        		"calories", "pace" };
        int[] to = new int[] { R.id.activitylength, R.id.activitydistance, R.id.activitydate, R.id.activitytype, 
        		R.id.calories, R.id.activitypace };
        
        if (historyCursor.getCount() > 0) {
        	Log.d(loglabel,"fillData 2, count="+historyCursor.getCount());

        	// Copies each row's activityId by position, so a list position can later be turned
        	// into an activity id without touching the cursor.
        	historyItems = new String[historyCursor.getCount()]; 
        	for(int i=0;i<historyCursor.getCount(); i++) {
        		historyItems[i] = historyCursor.getString(historyCursor.getColumnIndexOrThrow("activityId"));
        		historyCursor.moveToNext();
        	}
        	
        	// Rewinds the cursor after the copy loop has moved it past the rows, so the adapter
        	// starts from the first one.
        	historyCursor.moveToFirst();
            historyExists = true;
            if (historySimpleCursorAdapter != null) {
            	// The previous cursor is closed before the adapter is replaced, because it is no
            	// longer managed and nothing else closes it.
            	historySimpleCursorAdapter.getCursor().close();
            }
            historySimpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.petometer_activity_history_row, historyCursor, from, to);
            
            historySimpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        		@Override
        		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
        			
        			// Every bound TextView first gets the app's normal typeface, and the activity
        			// type is then made bold. Views with no branch below return false, so the
        			// adapter sets their text itself, as for type and calories.
        			if (aView instanceof TextView) {
        				((ZalrotroHealthApp)getApplicationContext()).setNormalTypeface(aView);
        			}
        			if (aView.getId() == R.id.activitytype) {
        				((ZalrotroHealthApp)getApplicationContext()).setBoldTypeface(aView);
        			}
        			if(aView.getId()==R.id.activitydate){  
        		    	// The column holds epoch milliseconds, which SimpleDateFormat.format
        		    	// accepts as a Number through its Object overload.
        		    	long myDate = aCursor.getLong(aColumnIndex);	
       		            TextView textView = (TextView) aView;
      		            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        		      String formattedDate = dateFormat.format(myDate); 
        		      textView.setText(formattedDate);  
        		      return true;  
        		    }
        			else if(aView.getId()==R.id.activitylength){  
        				
        		    	// Splits the milliseconds into hours, minutes within the hour and seconds
        		    	// within the minute. Example: 3,725,000 ms gives 1 hour, 62 minus 60 = 2
        		    	// minutes and 3725 minus 3720 = 5 seconds, shown as 01:02:05.
        		    	long elapsedMillis = aCursor.getLong(aColumnIndex);	
        		    	
        		    	String activityTime = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis),
        		          TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - 
        		          TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)),
        		          TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - 
        		          TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));
        		    	TextView textView = (TextView) aView;  
        		    	textView.setText(activityTime);  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.activitydistance){  
        				
        		    	String myMiles = aCursor.getString(aColumnIndex);	
        		    	
        		    	TextView textView = (TextView) aView;
        		    	// The stored distance text is shown as is, with a unit label from
        		    	// resources appended after a space; pace below follows the same pattern.
        		    	String distanceStr = myMiles + " " + getResources().getString(R.string.petometeractivityhistorymiles); 
        		    	textView.setText(distanceStr);  
        		    	return true;  
        		    }
        			else if(aView.getId()==R.id.activitypace){  
        				
        		    	String myPace= aCursor.getString(aColumnIndex);	
        		    	
        		    	TextView textView = (TextView) aView;  
        		    	String paceStr = myPace + " " + getResources().getString(R.string.petometeractivityhistorypace); 
        		    	textView.setText(paceStr);  
        		    	return true;  
        		    } 
        			return false;
        		}
        	});
            
            setListAdapter(historySimpleCursorAdapter);
        }
        else {
    		// The unused cursor is closed right away, and the list is backed by a one-item string
    		// array instead.
    		historyExists = false;
        	String[] items = new String[] {getResources().getString(R.string.petometerhistorynoitems)};
            ArrayAdapter<String> adapter =  
            		new ArrayAdapter<String>(this, R.layout.petometer_pet_row_no_items, R.id.noitems, items);
        	
        	setListAdapter(adapter);
        	historyCursor.close();
        }
        // The cursor stays open for the adapter and is closed in onStop, or when fillData replaces it.
        stopManagingCursor(historyCursor);
    }
    
    @Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
    }
    
    public void deleteHistoryClickHandler(View v) {
    	
        // The clicked button's parent is taken as the row view; that row's position in the list is
        // the index into historyItems.
        final int position = getListView().getPositionForView((View) v.getParent());
    	Log.i(loglabel, "delete button clicked, pos=" + position + ", id=" + historyItems[position]);
        
        final EasyTracker easyTracker = EasyTracker.getInstance(myContext);
    	String action = getResources().getString(R.string.fpetometerhistorylistitemdelete);
    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", action, null).build());

    	// before we delete this we have to check to see if we're the only pet associated with this activity
        Cursor activityCursor = mDbHelper.fetchAllPetometerHistoryByActivityId(Long.valueOf(historyItems[position]));
        startManagingCursor(activityCursor);
        Boolean multiplePets = false;
 
        // More than one history row with this activity id means other pets share the activity.
        // That decides both the dialog's buttons and what the delete removes.
        if (activityCursor.getCount() > 1) {
        	
        	multiplePets = true;
        }
        stopManagingCursor(activityCursor);
        activityCursor.close();
        
		// Final copy, so the anonymous dialog listeners below can read it.
		final Boolean isMultiple = multiplePets;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
		builder.setTitle(getResources().getString(R.string.petometerdeletealertdialogtitle));
		builder.setMessage(getResources().getString(R.string.petometerdeletealertdialogmessage));
		String btnLabel;
		if (isMultiple) {
			btnLabel = getResources().getString(R.string.petometerdeletealertdialogbuttondeletethis); 
		}
		else {
			btnLabel = getResources().getString(R.string.petometerdeletealertdialogbuttondelete); 
		}
		
		builder.setPositiveButton(btnLabel,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
			    			
			    			// Removes only this pet's row for the activity. When no other pet
			    			// shared it, the activity record itself is then deleted as well.
			    			Boolean deleteResult = 
			    					mDbHelper.deletePetometerActivityDetailSinglePet(Long.valueOf(historyItems[position]), rowId);
			    			
			    			if(deleteResult){
			    				
			    				String action;
			    				if (isMultiple) {
			    			    	action = getResources().getString(R.string.fpetometerhistorydeletethis);
			    				}
			    				else {
			    			    	action = getResources().getString(R.string.fpetometerhistorydelete);
			    				}
						    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", action, null).build());

			    				if (!isMultiple) {
							    	Boolean  deleteHeaderResult = 
							    			mDbHelper.deletePetometerActivity(Long.valueOf(historyItems[position]));
			    					if (deleteHeaderResult) {}
			    				}
			    			}					
							dialog.dismiss();
							// Re-queries the history so the removed row disappears; fillData
							// closes the adapter's old cursor before swapping in the new one.
							fillData();	
					}
		});
		if (isMultiple) {
			// Shown only for a shared activity; it removes every pet's row for the activity and
			// then the activity record.
			builder.setNeutralButton(getResources().getString(R.string.petometerdeletealertdialogbuttondeleteall),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    		Boolean deleteResult = 
					    				mDbHelper.deletePetometerActivityDetailAll(Long.valueOf(historyItems[position]));
					    			
					    		if(deleteResult){
			    			    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", 
			    			    			getResources().getString(R.string.fpetometerhistorydeleteall), null).build());
						    		Boolean deleteHeaderResult = 
						    				mDbHelper.deletePetometerActivity(Long.valueOf(historyItems[position]));
						    		if (deleteHeaderResult) {}
					    		}					
								dialog.dismiss();
								fillData();	
						}
			});
		}
		builder.setNegativeButton(getResources().getString(R.string.dialogCancel),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
							// Cancel changes nothing in the database and does not refresh the
							// list; it only sends an analytics event.
							dialog.cancel(); 
					    	easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", 
			    			    	getResources().getString(R.string.fpetometerhistorydeletecancel), null).build());
					}
				});
		
		AlertDialog confirmDelete = builder.create();
		confirmDelete.show();
    }
}
