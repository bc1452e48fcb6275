/*
 * Lists saved contacts of one type (veterinarian, groomer or kennel) read from the local database,
 * and returns the tapped contact's row id to the caller. onCreate reads the type from the
 * launching intent, sets the title and opens the database helper, which stays open until
 * onDestroy. fillData queries by type and binds the rows, and onResume calls it again so contacts
 * added on the add screen appear on return. The add button logs an analytics event and starts the
 * add screen with the same type.
 */
package com.zalrotro.pethealth;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListActivity extends ListActivity {
	private PetDbAdapter mDbHelper;
	private Button addContactButton;
	private TextView title;
	String[] categoryList;

	String[] list;
	private String contactType;
	ArrayList<HashMap<String, String>> contactList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist);
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The launching intent must carry extras holding a "contactType" string. Without extras
		// getExtras() returns null and this line throws; without the key, the equals calls below
		// throw.
		contactType = getIntent().getExtras().getString("contactType");

		addContactButton = (Button) findViewById(R.id.addContactBtn);
		addContactButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				easyTracker.send(MapBuilder.createEvent(
						"ui_action",
						"button_press",
						getString(R.string.fcontactlistadd), null).build());

				Bundle bundle = new Bundle();
				bundle.putString("contactType", contactType);
				Intent i = new Intent(v.getContext(), AddContactActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		title = (TextView) findViewById(R.id.title);
		// Any other type keeps the title text from the layout.
		if (contactType.equals("veterinarian")) {
			title.setText(getString(R.string.contactlisttitlevet));
		} else if (contactType.equals("groomer")) {
			title.setText(getString(R.string.contactlisttitlegroomer));
		} else if (contactType.equals("kennel")) {
			title.setText(getString(R.string.contactlisttitlekennel));
		}
		mDbHelper = new PetDbAdapter(this);
		mDbHelper.open();

		fillData();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(this, ViewPetActivity.class);

		// For a cursor adapter the id is the row's _id, so the caller gets the contact's database
		// id, not its list position.
		i.putExtra("contactid", id);

		setResult(RESULT_OK, i);

		finish();
	}

	private void fillData() {
		Cursor contactsCursor = mDbHelper.fetchContactsByType(contactType);

		startManagingCursor(contactsCursor);

		String[] from = new String[] { "name",
				"streetAddress", "city", };
		int[] to = new int[] { R.id.contactName, R.id.contactStreet,
				R.id.contactCityStZip };

		// With no rows, a one-item placeholder list replaces the cursor adapter. The cursor must
		// expose an _id column, because SimpleCursorAdapter requires one.
		if (contactsCursor.getCount() > 0) {
			SimpleCursorAdapter contactsAdapter = new SimpleCursorAdapter(this,
					R.layout.contact_row, contactsCursor, from, to);
			setListAdapter(contactsAdapter);
		} else {
			String[] items = { getString(R.string.contactlistnopets) };
			ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(this,
					R.layout.contact_row, R.id.petName, items);
			setListAdapter(emptyAdapter);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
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
		mDbHelper.close();

	}
}
