/*
 * Lets the user choose how, with whom and which information about a pet to share, then returns the
 * choices to the caller as an activity result. Three tappable images open dialogs: two
 * single-choice dialogs that store an index, and one multi-choice dialog whose selection is kept
 * in checkedItems as a comma-separated string of labels. onResume seeds checkedItems from the
 * intent on the first resume and redraws all three summaries through populateFields. The send
 * button returns the two indexes and the label string only when checkedItems is non-empty.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SharePetActivity extends Activity {
	
	private Button sendButton;
	private TextView subtitle;
	private String petName;

	/**
	 * Index into shareUsingTypes; it starts at 0 and goes back to the caller as an int, not a
	 * label, as does shareWithTypeIndex.
	 */
	private int shareUsingTypeIndex = 0;
	private Resources res;
	private String[] shareUsingTypes;
	private TextView shareUsingTypeTextView;
	private ImageView shareUsingTypeContainer;

	private TextView shareWithTypeTextView;
	private ImageView shareWithTypeContainer;
	private int shareWithTypeIndex = 0;
	private String[] shareWithTypes;
	
	private TextView shareInfoTypeTextView;
	private ImageView shareInfoTypeContainer;
	private int shareInfoTypeIndex = 0;	
	private String[] shareInfoTypes;
	/**
	 * Rebuilt each time the info dialog opens; between openings the selection lives only in
	 * checkedItems.
	 */
	private boolean[] shareInfoTypeChecked;
	/**
	 * Holds labels joined by ", ", for example "A, C" when the first and third labels are chosen.
	 * It stays null until the first onResume reads the intent.
	 */
	private String checkedItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_pet_info);
		
		sendButton = (Button) findViewById(R.id.sendBtn);
		subtitle = (TextView) findViewById(R.id.petName);
		// getExtras() is dereferenced directly, so the starting intent must carry extras,
		// including petName.
		petName = getIntent().getExtras().getString("petName");
		subtitle.setText(petName);
		
		res = getResources();
		shareUsingTypes = res.getStringArray(R.array.share_using_type);
		shareUsingTypeTextView = (TextView) findViewById(R.id.shareUsingType);
		shareUsingTypeContainer = (ImageView) findViewById(R.id.shareUsingTypeContainer);
		
		shareWithTypeTextView = (TextView) findViewById(R.id.shareWithType);
		shareWithTypeContainer = (ImageView) findViewById(R.id.shareWithTypeContainer);
		shareWithTypes = res.getStringArray(R.array.share_with_type);
		
		shareInfoTypeTextView = (TextView) findViewById(R.id.shareInfoType);
		shareInfoTypeContainer = (ImageView) findViewById(R.id.shareInfoTypeContainer);
		
		shareInfoTypes = res.getStringArray(R.array.share_info_type);
		
		registerButtonListener();
	}
	
	/**
	 * Collects missing-field names after a header line. When any were added, it shows them all in
	 * one long toast and returns false. Only the info selection is checked, so the toast can only
	 * read the header plus "Info to share".
	 */
	private Boolean checkFields()
	{
		Boolean result = true;
		ArrayList<String> missing = new ArrayList<String>();
		missing.add("The following field(s) are mandatory:");

		if(checkedItems.equals(""))
		{
			missing.add("Info to share");
		}
		
		// The header is always the first entry, so more than one entry means a field is missing.
		if(missing.size()>1)
		{
			String message = "";
			for (int i=0; i<missing.size(); i++)
			  message += missing.get(i) + "\n";

			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			result=false;
		}
		
		return result;
	}
	
	private void registerButtonListener()
	{
		sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {             
            	if(checkFields())
            	{
	            	Intent intent = new Intent();
	            	// Indexes, not labels, are returned for the two single-choice fields; the info
	            	// field goes back as its joined label string.
	            	intent.putExtra("shareusing", shareUsingTypeIndex);
	            	intent.putExtra("sharewith", shareWithTypeIndex);
	            	intent.putExtra("infotoshare", checkedItems);
	            	setResult(Activity.RESULT_OK, intent);
	                finish();
            	}
            }        
        });
		
		shareUsingTypeContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {                 
        		showShareUsingTypeDialog();
            }            
        });
		
		shareWithTypeContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {             
            	showShareWithTypeDialog();
            }          
        });
		
		shareInfoTypeContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {   
            	showShareInfoTypeDialog();

            }            
        });
	}
	
	public void showShareUsingTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String title = res.getString(R.string.shareusingtype);
		builder.setTitle(title);
		// The current index pre-selects the row. Choosing a row stores it, updates the summary and
		// closes the dialog at once, with no confirm step.
		builder.setSingleChoiceItems(shareUsingTypes, shareUsingTypeIndex, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	shareUsingTypeIndex = item;
		    	shareUsingTypeTextView.setText(title + ": " + shareUsingTypes[shareUsingTypeIndex]);

		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showShareWithTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String title = res.getString(R.string.sharewithtype);
		builder.setTitle(title);
		builder.setSingleChoiceItems(shareWithTypes, shareWithTypeIndex, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	shareWithTypeIndex = item;
		    	shareWithTypeTextView.setText(title + ": " + shareWithTypes[shareWithTypeIndex]);

		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void showShareInfoTypeDialog() {
		

		// The checked state is rebuilt on every open from checkedItems, matching whole labels, so
		// "Emergency Veterinarian" does not check "Veterinarian". Toggles from a cancelled dialog
		// are therefore discarded.
		shareInfoTypeChecked = new boolean[shareInfoTypes.length];
		Log.d("showShareInfoTypeDialog, checkedItems:", checkedItems);
		if(!checkedItems.equals(""))
		{
			int idx = 0;
			for (String s:shareInfoTypes) {
				Log.d("showShareInfoTypeDialog, shareInfoTypes:", s);
				// Padding both sides with ", " lets the first and last labels match like the
				// middle ones. For example, "A, B" becomes ", A, B, ", which contains ", A, " but
				// not ", AB, ".
				if( (", " + checkedItems + ", ").contains(", " + s + ", ") )
				{
					Log.d("showShareInfoTypeDialog, contains:", s);
					shareInfoTypeChecked[idx] = true;
					
				}
				idx++;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String title = res.getString(R.string.shareinfotype);
		builder.setTitle(title);
		builder.setMultiChoiceItems(shareInfoTypes, shareInfoTypeChecked,
		          new DialogInterface.OnMultiChoiceClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {
		    	
		    	// Toggles are written straight into the array the dialog was built with; only
		    	// Apply turns them into checkedItems.
		    	shareInfoTypeChecked[item] = isChecked;
		    }
		});
		builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            	int idx=0;
            	checkedItems = "";

            	 
            	// Joins the checked labels in array order with ", ". For example, the first and
            	// third checked give "A, C", while none checked gives "", which checkFields then
            	// rejects.
            	for (boolean s:shareInfoTypeChecked) {
            		
            		if (s) {
            			if (checkedItems.equals("")) {
		            		checkedItems += shareInfoTypes[idx];
            			} else {
		           		checkedItems += ", " + shareInfoTypes[idx];
            			}
            		}
            		idx ++;
            	}
            	shareInfoTypeTextView.setText(title + ": " + checkedItems);
            	
                dialog.cancel();
            }
            
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
    protected void onResume() {
        Log.d("SharePetActivity", "onResume");
        super.onResume();
        // This must run before populateFields, which reads checkedItems. The intent is read on
        // the first resume only, so a selection applied later is kept.
        if (checkedItems == null) setCheckedItemsFromIntent();
        populateFields();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

    }
	 @Override
	 protected void onDestroy() {
	        super.onDestroy();
	    }
	 
    /**
     * A missing infotoshare extra becomes "", which populateFields then replaces with a default
     * info type.
     */
    private void setCheckedItemsFromIntent() {
        Log.d("SharePetActivity", "setRowIdFromIntent");
        checkedItems = getIntent().getExtras().getString("infotoshare");
        if(checkedItems == null)
        {
        	checkedItems = "";
        }
    }
    
    private void populateFields() {
        Log.d("populateFields", "SharePetActivity");
    	String usingtitle = res.getString(R.string.shareusingtype);
    	// Both indexes are used as they are, so each must stay within its string array.
    	shareUsingTypeTextView.setText(usingtitle + ": " + shareUsingTypes[shareUsingTypeIndex]);
    	
    	String withtitle = res.getString(R.string.sharewithtype);
    	shareWithTypeTextView.setText(withtitle + ": " + shareWithTypes[shareWithTypeIndex]);
    	
    	String infotitle = res.getString(R.string.shareinfotype);
    	String tmp;

		// Rebuilds the summary from checkedItems in array order, dropping any label not found in
		// shareInfoTypes; checkedItems itself is left unchanged on this path.
		if(!checkedItems.equals(""))
		{
			int idx = 0;
			tmp = "";
			for (String s:shareInfoTypes) {
				Log.d("showShareInfoTypeDialog, shareInfoTypes:", s);
				if( (", " + checkedItems + ", ").contains(", " + s + ", ") )
				{
	            	if (tmp.equals("")) {
	            		tmp += shareInfoTypes[idx];
	            	} else {
	            		tmp += ", " + shareInfoTypes[idx];
	            	}
				}
				idx++;
			}	
		} else {
			// With nothing selected, the info type at shareInfoTypeIndex is both shown and stored
			// as the selection, so checkedItems is non-empty once this runs.
			tmp = shareInfoTypes[shareInfoTypeIndex];	
			checkedItems = shareInfoTypes[shareInfoTypeIndex];
		}
    	
    	shareInfoTypeTextView.setText(infotitle + ": " + tmp);
    }
}
