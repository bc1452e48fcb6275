/*
 * Shows the one stored emergency contact and offers buttons to change, call, email or map it. On
 * the first online resume it also searches a remote service for vets near the contact's city,
 * state and zip. onResume opens the database and calls getEmergencyContact, which copies the row
 * into views and fields and may start SearchForVet. That task fetches and parses JSON in the
 * background into the shared contactList, then onPostExecute binds the list on the UI thread.
 * noItems, rowId, searchString and the copied coordinates and email are shared between the
 * listeners, the task and the list callbacks.
 */
package com.zalrotro.pethealth;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyActivity extends ListActivity {
	private TextView emergencycontactname;
	private TextView emergencycontactstreet;
	private TextView emergencycontactphone;
	private Long rowId;
	private TextView emergencycontactcitystatezip;
	ArrayList<HashMap<String, String>> contactList;
	ArrayList<HashMap<String, String>> emergencyContactList;
	// JSON Node names
	private static final String TAG_LONGITUDE = "Longitude";
	private static final String TAG_LATITUDE = "Latitude";
	private static final String TAG_PHONE = "Phone";
	private static final String TAG_EMAIL = "Email";
	private static final String TAG_STATE = "State";
	private static final String TAG_CITY = "City";
	private static final String TAG_STREET = "Address";
	private static final String TAG_NAME = "Firm_Name";
	private static final String TAG_ID = "id";
	private static final String TAG_ZIP_CODE = "ZipCode";
	private static final String TAG_DISTANCE = "Miles";
	private static final String TAG_PREFERRED_VET = "PreferredVendor";

	/**
	 * Request code sent with the change-contact button, so onActivityResult can recognise that
	 * result.
	 */
	private static final int SELECT_EMERGENCY_VET = 22;

	/**
	 * The full search URL is urlFind + "Zalrotro_FindVets.ashx" + urlFind2 + searchString +
	 * urlFind3.
	 */
	private static final String urlFind = "http://utils.geoservice.example/GeoServices/";
	private static final String urlFind2 = "?W=";
	private static final String urlFind3 = "&R=20&L=10&F=json";

	/**
	 * Key for each result's combined "city state zip" line. It is built locally, not read from the
	 * JSON.
	 */
	private static final String TAG_CSZ = "cityStZip";
	JSONArray vets = null;

	private ProgressBar mProgressBar;

	private JSONParser jparser;
	private JSONObject jobj;

	private String finalUrl, searchString;

	private ArrayList<String> contact;
	private String longitude, latitude, email, city;

	private ImageButton arrowButton, mapButton, emailButton, phoneButton;

	private PetDbAdapter dbAdapter;
	/**
	 * firstTime limits the vet search to one run per activity instance. noItems marks that the
	 * list holds only the placeholder row.
	 */
	private boolean firstTime = true;
	private boolean noItems = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency);

		contactList = new ArrayList<HashMap<String, String>>();

		mProgressBar = (ProgressBar) findViewById(R.id.emergencyProgressBar);
		mProgressBar.setVisibility(View.GONE);

		emergencycontactname = (TextView) findViewById(R.id.emergencycontactname);
		emergencycontactstreet = (TextView) findViewById(R.id.emergencycontactstreet);
		emergencycontactcitystatezip = (TextView) findViewById(R.id.emergencycontactcitystatezip);
		emergencycontactphone = (TextView) findViewById(R.id.emergencycontactphone);

		arrowButton = (ImageButton) findViewById(R.id.arrowButton);
		mapButton = (ImageButton) findViewById(R.id.mapButton);
		emailButton = (ImageButton) findViewById(R.id.emailButton);
		phoneButton = (ImageButton) findViewById(R.id.phoneButton);

		// rowId stays 0 until a stored contact or a returned selection supplies a value.
		rowId = 0l;
		dbAdapter = new PetDbAdapter(this);
		firstTime = true;
		registerButtonListener();

	}

	@Override
	protected void onPause() {
		super.onPause();

		dbAdapter.close();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause closes the adapter, so it is reopened on every resume before getEmergencyContact
		// reads from it.
		dbAdapter.open();
		getEmergencyContact();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		dbAdapter.close();

	}

	private void getEmergencyContact() {
		// When a row exists, its _id, address parts, coordinates and email are copied into fields
		// that the button listeners read later. With no row, the email, map and phone buttons are
		// hidden and a placeholder name is shown.
		Cursor contact = dbAdapter.fetchEmergencyContact();
		startManagingCursor(contact); // TODO: Do i really need to manage this?
		// need to check that the contact we passed in actually exists in the
		// database. Someone may have deleted it.
		if (contact.getCount() > 0) {
			emailButton.setVisibility(View.VISIBLE);
			phoneButton.setVisibility(View.VISIBLE);
			rowId = contact.getLong(contact
					.getColumnIndexOrThrow("_id"));
			emergencycontactname
					.setText(contact.getString(contact
							.getColumnIndexOrThrow("name")));
			emergencycontactstreet
					.setText(contact.getString(contact
							.getColumnIndexOrThrow("streetAddress")));
			// The three parts are joined with single spaces: city "Dayton", state "OH" and zip
			// "45402" give "Dayton OH 45402". This text is also the source of the search string
			// below.
			emergencycontactcitystatezip
					.setText(contact.getString(contact
							.getColumnIndexOrThrow("city"))
							+ " "
							+ contact.getString(contact
									.getColumnIndexOrThrow("state"))
							+ " "
							+ contact.getString(contact
									.getColumnIndexOrThrow("zipCode")));
			city = contact.getString(contact.getColumnIndexOrThrow("city"));
			longitude = contact.getString(contact
					.getColumnIndexOrThrow("longitude"));
			latitude = contact.getString(contact
					.getColumnIndexOrThrow("latitude"));
			// The map needs both coordinates, so a blank value in either hides the map button.
			if (longitude.trim().equals("") || latitude.trim().equals("")) {
				mapButton.setVisibility(View.GONE);
			} else {
				mapButton.setVisibility(View.VISIBLE);
			}
			email = contact.getString(contact
					.getColumnIndexOrThrow("email"));
			emergencycontactphone.setText(contact.getString(contact
					.getColumnIndexOrThrow("phone")));
			searchString = prepareSearchString(emergencycontactcitystatezip
					.getText().toString());
			// firstTime is cleared only when online, so an offline resume shows the toast and the
			// search is retried on the next resume. Once online it is cleared even if the search
			// string is empty; in that case no search runs for the rest of this instance.
			if (firstTime) {
				if (isOnline()) {
					firstTime = false;
					Log.d("EmergencyActivity=", searchString);
					if (searchString.length() > 0) {
						// The task ignores its argument and reads searchString from the field.
						new SearchForVet().execute("");
					}

				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.searchnetworkconnectionerror),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			emailButton.setVisibility(View.GONE);
			mapButton.setVisibility(View.GONE);
			phoneButton.setVisibility(View.GONE);
			emergencycontactname.setText(getString(R.string.emergencyempty));
		}
		// Values are already copied into the views and fields, so the activity stops managing the
		// cursor and closes it.
		stopManagingCursor(contact);
		contact.close();

	}

	/**
	 * Returns true when an active network exists and is connected or connecting. A null active
	 * network means there is none and gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	protected String prepareSearchString(String ss) {
		// Encoded as a query parameter. Example: "Springfield IL 62701" becomes
		// "Springfield+IL+62701".
		return SearchContactListActivity.prepareSearchString(ss);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// This get called even when there is a zero item list.
		super.onListItemClick(l, v, position, id);
		// Taps on the placeholder row are ignored. Otherwise the whole result list goes to the map
		// screen along with the tapped position.
		if (!noItems) {

			Intent i = new Intent(v.getContext(), MapsActivity.class);
			i.putExtra("selectedContact", position);
			i.putExtra("contacts", contactList);

			startActivity(i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_EMERGENCY_VET) {
				// Only an OK result for the change-contact request is handled. The element at
				// index 2 of the returned list is parsed as the row id, so "17" gives 17. onResume
				// runs next and rereads the stored contact, replacing rowId with its _id whenever
				// a contact exists.
				contact = (ArrayList<String>) data
						.getSerializableExtra("contactInfo");
				rowId = Long.valueOf(contact.get(2).toString()).longValue();
			}
		}

	}

	private void sendEmail(String emailaddress) {
		// emailaddress has to be something
		if (emailaddress == null || emailaddress.trim().equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.emptyemail), Toast.LENGTH_LONG).show();
		} else { // There must be an email address
			// Sends a text/plain ACTION_SEND with the trimmed address as the only recipient. The
			// chooser lets the user pick the app that sends it.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String[] emailList = { emailaddress.trim() };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
			emailIntent.setType("text/plain");
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.sendemail)));

		}

	}

	private void registerButtonListener() {

		arrowButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the contact editor in emergency mode with the current rowId and waits for
				// a result under SELECT_EMERGENCY_VET.
				Bundle bundle = new Bundle();

				bundle.putString("contactType", "emergency");
				bundle.putLong("rowid", rowId);
				Intent i = new Intent(v.getContext(), AddContactActivity.class);

				i.putExtras(bundle);
				startActivityForResult(i, SELECT_EMERGENCY_VET);

			}
		});
		phoneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Get the phone number
				// If it has length then start up the call activity. Otherwise,
				// display a message.
				String phone = emergencycontactphone.getText().toString();
				if (phone == null || phone.trim().equals("")) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.emptyphone), Toast.LENGTH_LONG)
							.show();
				} else { // There must be something in the phone field
					// The trimmed text gets a "tel:" prefix, so " 555 0100 " becomes "tel:555
					// 0100". ACTION_CALL places the call directly instead of opening the dialer.
					String number = "tel:" + phone.trim();
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
							.parse(number));
					startActivity(callIntent);
				}

			}
		});
		emailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Uses the email copied at the last database read, not any view text.
				sendEmail(email);
			}
		});

		mapButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Builds a one-entry list with the same keys as the search results, so the map
				// screen reads both kinds the same way; position 0 selects that entry. Only the
				// name, street, city and coordinates are filled.
				HashMap<String, String> map = new HashMap<String, String>();
				emergencyContactList = new ArrayList<HashMap<String, String>>();

				map.put(TAG_NAME, emergencycontactname.getText().toString());
				map.put(TAG_STREET, emergencycontactstreet.getText().toString());
				map.put(TAG_CITY, city);
				map.put(TAG_LONGITUDE, longitude);
				map.put(TAG_LATITUDE, latitude);

				emergencyContactList.add(map);

				Intent i = new Intent(v.getContext(), MapsActivity.class);
				i.putExtra("selectedContact", 0);
				i.putExtra("contacts", emergencyContactList);

				startActivity(i);

			}
		});
	}

	private void displaySearchItems() {
		Log.d("evet displaySearchItems", Integer.toString(contactList.size()));
		if (contactList.size() > 0) {
			// The six keys bind in order to the six row views, so both arrays must keep the same
			// length and order.
			SimpleAdapter adapter = new SimpleAdapter(
					this, contactList, R.layout.contact_row, new String[] {
							TAG_NAME, TAG_STREET, TAG_CSZ, TAG_PHONE,
							TAG_DISTANCE, TAG_PREFERRED_VET }, new int[] {
							R.id.contactName, R.id.contactStreet,
							R.id.contactCityStZip, R.id.contactPhone,
							R.id.contactDistance, R.id.preferredcontact });

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				// Every TextView gets the normal typeface, and returning false lets SimpleAdapter
				// still set its text. The preferred-contact image shows only for the exact string
				// "True", and returning true stops any default binding for it.
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					// fonts
					if (view instanceof TextView) {
						((ZalrotroHealthApp) getApplication())
								.setNormalTypeface(view);
					}

					// Images
					if (view.getId() == R.id.preferredcontact) {
						ImageView iv = (ImageView) view;

						if (data.toString().equals("True")) {
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.GONE);
						}
						return true;
					}
					return false;
				}
			});

			setListAdapter(adapter);
		} else {
			// Setting noItems here makes onListItemClick ignore taps on the placeholder row.
			noItems = true;
			String[] items = { getString(R.string.emergencysearchresults) };
			ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(this,
					R.layout.contact_row, R.id.contactName, items);
			setListAdapter(emptyAdapter);

		}

	}

	private class SearchForVet extends AsyncTask<String, Void, String> {
		/**
		 * success starts true and every failure path below sets it false. onPostExecute reads it
		 * on the UI thread.
		 */
		private Boolean success = true;

		@Override
		protected String doInBackground(String... arg0) {
			// noItems is reset before each search; displaySearchItems sets it again if nothing is
			// found.
			noItems = false;
			finalUrl = urlFind + "Zalrotro_FindVets.ashx" + urlFind2
					+ searchString + urlFind3;

			jparser = new JSONParser();
			jobj = jparser.getJSONFromUrl(finalUrl);
			// A null parser result counts as a failed search and leaves contactList unchanged.
			if (jobj == null) {
				success = false;
			} else {
				contactList.clear();

				Log.d("url", finalUrl);
				Log.d("after clear contactlist",
						Integer.toString(contactList.size()));

				// Any JSONException, including a missing key in one result, stops the loop and
				// marks failure. Entries parsed before it stay in contactList and are still
				// listed.
				try {
					try {
						// A NullPointerException here ends the search early with success false.
						// contactList is already cleared, so the placeholder row follows.
						vets = jobj.getJSONArray("Result");
					} catch (NullPointerException p) {
						success = false;
						return "Executed";
					}
					for (int i = 0; i < vets.length(); i++) {
						JSONObject c = vets.getJSONObject(i);

						String name = c.getString(TAG_NAME);
						String street = c.getString(TAG_STREET);
						String city = c.getString(TAG_CITY);
						String state = c.getString(TAG_STATE);
						String zipcode = c.getString(TAG_ZIP_CODE);
						String phone = c.getString(TAG_PHONE);
						String email = c.getString(TAG_EMAIL);
						// Each result gets a fresh random UUID instead of a value from the
						// service, so ids change on every search.
						String id = UUID.randomUUID().toString();
						// For example "Dayton", "OH" and "45402" give "Dayton OH 45402". The
						// distance gets a " mi" suffix below, so "3.2" becomes "3.2 mi".
						String csz = c.getString(TAG_CITY) + " "
								+ c.getString(TAG_STATE) + " "
								+ c.getString(TAG_ZIP_CODE);
						String distance = c.getString(TAG_DISTANCE) + " mi";
						String longitude = c.getString(TAG_LONGITUDE);
						String latitude = c.getString(TAG_LATITUDE);
						String preferredvet = c.getString(TAG_PREFERRED_VET);

						HashMap<String, String> map = new HashMap<String, String>();
						Log.d("c", csz);
						map.put(TAG_ID, id);
						map.put(TAG_NAME, name);
						map.put(TAG_STREET, street);
						map.put(TAG_CITY, city);
						map.put(TAG_STATE, state);
						map.put(TAG_ZIP_CODE, zipcode);
						map.put(TAG_EMAIL, email);
						map.put(TAG_PHONE, phone);
						map.put(TAG_CSZ, csz);
						map.put(TAG_DISTANCE, distance);
						map.put(TAG_LONGITUDE, longitude);
						map.put(TAG_LATITUDE, latitude);
						map.put(TAG_PREFERRED_VET, preferredvet);

						contactList.add(map);
					}
				} catch (JSONException e) {
					success = false;
				}
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground. The list is rebuilt whether or not the
			// search succeeded.
			if (!success) { // Message if the search failed.
				Toast.makeText(getApplicationContext(),
						getString(R.string.searchresults, "Emergency Vet"),
						Toast.LENGTH_LONG).show();
			}
			mProgressBar.setVisibility(View.GONE);
			displaySearchItems();

		}

		@Override
		protected void onPreExecute() {
			// Shows the progress bar before the network request starts; onPostExecute hides it.
			mProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
