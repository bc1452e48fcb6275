/*
 * Shows one pet's medical records as an expandable list with one group per category, and opens the
 * detail screen either to view a record or to add one. onResume opens the database, reads the pet
 * id and name from the launching intent, and rebuilds every list structure from a cursor; onPause
 * closes the database again. The headers, the per-group display texts and the per-group record id
 * arrays are built in step, so a child click can be mapped back to a record id. The application
 * object keeps the name of the expanded group so that the same group opens again after the detail
 * screen returns.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MedicalActivity extends Activity {

	private PetDbAdapter dbAdapter;
	/**
	 * Pet id taken from the "_id" extra, or null when the intent has no extras; it is filled only
	 * while null, so it keeps its value across resumes.
	 */
	Long rowId;
	String petName;
	Button addButton;
	TextView petNameTextView;
	Context myContext;
	ExpandableListView expListView;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;
	ExpandableListAdapterMedical listAdapter;
	/**
	 * One array of record id strings per group, in the same order as listDataHeader, so
	 * ids.get(g)[c] is the id of the child shown at group g, child c.
	 */
	List<String[]> ids;
	String[] medicalCategories;
	/**
	 * Index of the last choice in the category dialog, which is preselected the next time the
	 * dialog opens; it starts at 0.
	 */
	int medicalCategoryIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medical_new);
		dbAdapter = new PetDbAdapter(this);

		addButton = (Button) findViewById(R.id.addMedicalInfoBtn);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMedicalTypeDialog();
			}              
		});   

		petNameTextView = (TextView) findViewById(R.id.petName);
		ZalrotroHealthApp app = (ZalrotroHealthApp) getApplication();
		app.setBoldTypeface(petNameTextView);
		myContext = this;
		expListView = (ExpandableListView) findViewById(R.id.MedicalLvExp);
		medicalCategories = getResources().getStringArray(R.array.medical_categories);

		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The id array and the child texts were appended in the same loop pass, so
				// childPosition indexes both.
				String[] childIds = ids.get(groupPosition);
				String medicalRecordId = childIds[childPosition];
				String medicalCategory = listDataHeader.get(groupPosition);

				Bundle bundle = new Bundle();
				// The string id is parsed back to a long, so the detail screen receives the id of
				// the existing record.
				bundle.putLong("rowId", Long.valueOf(medicalRecordId));
				bundle.putLong("petId", rowId);
				bundle.putString("medicalType", medicalCategory);
				Intent i = new Intent(v.getContext(), MedicalDetailActivity.class);
				i.putExtras(bundle);
				startActivity(i);

				return false;
			}
		});


		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// -1 means no group has been expanded yet.
			int previousItem = -1;

			@Override
			public void onGroupExpand(int groupPosition) {

				//collapse the old expanded group, if not the same as new group to expand
				if (groupPosition != previousItem)
					expListView.collapseGroup(previousItem);

				previousItem = groupPosition;
				ZalrotroHealthApp app = (ZalrotroHealthApp) getApplication();
				String groupName = listDataHeader.get(previousItem);
				// This must run after the collapseGroup call above, because collapsing fires the
				// collapse listener, which clears the stored name.
				app.setExpListGroupName(groupName);
			}
		});

		expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				ZalrotroHealthApp app = (ZalrotroHealthApp) getApplication();
				// Clearing the name means the next rebuild of the list leaves every group closed.
				app.setExpListGroupName("");
			}
		});
	}


	public void showMedicalTypeDialog() {
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.medicalcategory);
		// Choosing an item at once stores the index, sends an analytics event and opens the detail
		// screen; there is no confirm button.
		builder.setSingleChoiceItems(medicalCategories, medicalCategoryIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				medicalCategoryIndex = item;
				String medicalType = medicalCategories[medicalCategoryIndex];
				// The label stays empty when the chosen category text matches none of the names
				// below.
				String gaLabel = "";
				
				//add to google analytics
				if (medicalType.equals("Vaccinations"))
					gaLabel = getString(R.string.fmedicalvaccinationsadd);
				else if (medicalType.equals("Surgeries"))
					gaLabel = getString(R.string.fmedicalsurgeriesadd);
				else if (medicalType.equals("Insurance"))
					gaLabel = getString(R.string.fmedicalinsuranceinfoadd);
				else if (medicalType.equals("Diet"))
					gaLabel = getString(R.string.fmedicaldietinfoadd);
				else if (medicalType.equals("Notes"))
					gaLabel = getString(R.string.fmedicalnotesadd);
				else if (medicalType.equals("Medical Conditions"))
					gaLabel = getString(R.string.fmedicalconditionsadd);
				else if (medicalType.equals("Special Needs"))
					gaLabel = getString(R.string.fmedicalspecialneedsadd);
				else if (medicalType.equals("Allergies"))
					gaLabel = getString(R.string.fmedicalallergiesadd);
				else if (medicalType.equals("Medications"))
					gaLabel = getString(R.string.fmedicalmedicationsadd);

				easyTracker.send(MapBuilder.createEvent("ui_action",     // category
						"button_press",  // action
						gaLabel,   // label
						null)            // value
						.build());
				
				Bundle bundle = new Bundle();
				// A rowId of 0 is sent here, while the child click path sends the id of a stored
				// record.
				bundle.putLong("rowId", 0);
				bundle.putLong("petId", rowId);
				bundle.putString("medicalType", medicalType);
				Intent i = new Intent(myContext, MedicalDetailActivity.class);
				i.putExtras(bundle);
				startActivity(i);
				dialog.dismiss();
			}
		});              
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rowId != null)
			outState.putLong("_id", rowId);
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


	protected void onPause() {
		Log.v("MedicalActivity", "onPause");
		super.onPause();
		// Balances the open() in onResume, so the adapter is closed whenever the screen is not in
		// front.
		dbAdapter.close();
	}

	private void setRowIdFromIntent() {
		Bundle extras = getIntent().getExtras();
		// When extras exist but hold no "_id", getLong returns 0, which getMedicalInfo treats as
		// having no pet.
		if (rowId == null)
			rowId = (extras != null) ? Long.valueOf(extras.getLong("_id")) : null;
		if (petName == null)
			petName = (extras != null) ? extras.getString("petName") : null;
	}

	protected void onResume() {
		Log.v("MedicalActivity", "onResume");
		super.onResume();
		dbAdapter.open();  
		setRowIdFromIntent();
		getMedicalInfo();
	}


	private void getMedicalInfo() {

		// Stays -1 unless a built group's name equals the remembered group name.
		int expListGroupIndex = -1;
		petNameTextView.setText(petName);
		// preparing list data

		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		List<String> list = new ArrayList<String>();
		ids = new ArrayList<String[]>();
		// savedcategory holds the previous row's type, and "%%" marks that no row has been read
		// yet; tempIds collects the current group's ids joined by commas.
		String tempIds = "", notes, type, id, name, savedcategory = "%%";
		Cursor medicalCursor;
		int groupCount = 0;

		// Without a pet id, nothing is queried and no adapter is set.
		if (rowId != null && rowId != 0) {
			medicalCursor = dbAdapter.fetchMedicalByPet(rowId);
			startManagingCursor(medicalCursor);
			if (medicalCursor.getCount() > 0) {
				String groupName = ((ZalrotroHealthApp)getApplication()).getExpListGroupName();
				// Groups are formed from runs of consecutive rows with equal type. For types Diet,
				// Diet, Allergies, the third row flushes "Diet" with two children, and tempIds
				// such as "4,7" becomes ["4","7"].
				while(medicalCursor.moveToNext()) {
					id = medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("_id"));
					type = medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("type"));
					name = medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("name"));
					notes = medicalCursor.getString(medicalCursor.getColumnIndexOrThrow("notes"));

					if (!(savedcategory.equalsIgnoreCase("%%")) && !(type.equals(savedcategory))) {
						listDataHeader.add(savedcategory);
						listDataChild.put(savedcategory, list);
						list = new ArrayList<String>();

						ids.add(tempIds.split(","));
						tempIds = "";

						// groupCount equals the index that the flushed header just took in
						// listDataHeader.
						if (savedcategory.equals(groupName))
							expListGroupIndex = groupCount;
						groupCount ++;
					}
					// For these categories the child text is the notes column; other categories,
					// such as vaccinations, show the name column.
					if (type.equals("Insurance") || type.equals("Diet") || type.equals("Notes") || type.equals("Medical Conditions") || type.equals("Special Needs")
							|| type.equals("Allergies") || type.equals("Medications"))
						list.add(notes);
					else
						list.add(name);

					if(tempIds.equals(""))
						tempIds = id;
					else
						tempIds = tempIds+","+id;

					savedcategory = type;
				}
				// The last run is never followed by a change of type, so it is flushed here, at
				// index groupCount.
				if (savedcategory.equals(groupName))
					expListGroupIndex = groupCount;

				listDataHeader.add(savedcategory);
				listDataChild.put(savedcategory, list);

				ids.add(tempIds.split(","));
			}
			medicalCursor.close();
			stopManagingCursor(medicalCursor); 

			// A new adapter is built on each resume, so records added on the detail screen appear.
			listAdapter = new ExpandableListAdapterMedical(this, listDataHeader, listDataChild);
			expListView.setAdapter(listAdapter);
			// Reopens the group that was expanded before the screen was left.
			if (expListGroupIndex != -1)
				expListView.expandGroup(expListGroupIndex);
		}
	}
}
