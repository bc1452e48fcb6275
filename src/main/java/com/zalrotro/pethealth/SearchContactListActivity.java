/*
 * Lets the user search a remote geographic service for veterinarians, emergency vets, groomers,
 * kennels or dog parks by a free-text location and shows the matches as a list. The search button
 * is enabled only while the box holds text. A click builds finalUrl from contactType and the
 * URL-encoded text, then starts a SearchVet task. The task parses the JSON into one map per
 * contact, and its post-execute step swaps them into contactList and calls displaySearchItems.
 * Tapping a row either opens a map over all results or returns the chosen map to the caller,
 * depending on the viewMap extra, while an empty result shows one placeholder row that simply
 * closes the activity.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactListActivity extends ListActivity {
	
	/**
	 * These keys name the JSON response fields, the per-contact HashMap entries and the
	 * SimpleAdapter column bindings; TAG_ID and TAG_CSZ are not read from the JSON but are built
	 * locally in SearchVet.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "Firm_Name";
	private static final String TAG_STREET = "Address";
	private static final String TAG_CITY = "City";
	private static final String TAG_STATE = "State";
	private static final String TAG_ZIP_CODE = "ZipCode";
	private static final String TAG_PHONE = "Phone";
	private static final String TAG_EMAIL = "Email";
	private static final String TAG_CSZ = "cityStZip";
	private static final String TAG_DISTANCE = "Miles";
	private static final String TAG_LONGITUDE = "Longitude";
	private static final String TAG_LATITUDE = "Latitude";
	private static final String TAG_PREFERRED_VET = "PreferredVendor";
	
	/**
	 * Holds the current results, one map per contact keyed by the TAG_ constants. Each finished
	 * search replaces the whole list, and onListItemClick indexes it by list position, so it must
	 * match the adapter's rows.
	 */
	ArrayList<HashMap<String, String>> contactList;
	
	/**
	 * The request URL is urlFind + service name + urlFind2 + encoded search + urlFind3. For
	 * example, ".../Zalrotro_FindVets.ashx?W=St+Louis&R=20&L=50&F=json".
	 */
	private static final String urlFind = "http://geosearch.example/GeoServices/";
	private static final String urlFind2 = "?W=";
	/**
	 * This fixed query tail is appended after the search text, so the R, L and F parameters are
	 * sent unchanged with every search.
	 */
	private static final String urlFind3 = "&R=20&L=50&F=json";
	/**
	 * Set once from the "contactType" extra; it selects both the service endpoint and the title
	 * used in the empty-result placeholder.
	 */
	private String contactType;
	/**
	 * Built on each click and read by SearchVet.doInBackground, so it must be assigned before
	 * execute is called.
	 */
	private String finalUrl;
	private JSONParser jparser;
	private JSONObject jobj;
	JSONArray vets = null;
	private Button searchButton;
	private EditText searchBox;
	/**
	 * True while the placeholder row is shown; onListItemClick checks it so a tap closes the
	 * activity instead of indexing contactList.
	 */
	private boolean noItems = false;
	private NoItemsArrayAdapter noItemsArrayAdapter;
	SimpleAdapter adapter=null;
	/**
	 * Holds the "viewMap" extra as a string; only the exact value "true" sends taps to
	 * MapsActivity.
	 */
	private String viewMap;
	private ProgressBar mProgressBar;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vetlist);
				
		contactList = new ArrayList<HashMap<String, String>>();
		searchBox = (EditText) findViewById(R.id.searchBox);
		((ZalrotroHealthApp) getApplication()).setNormalTypeface(searchBox);
		// getExtras() is dereferenced directly, so the starting intent must carry extras with
		// contactType and viewMap.
		contactType = getIntent().getExtras().getString("contactType");
		viewMap = getIntent().getExtras().getString("viewMap");
		mProgressBar = (ProgressBar)findViewById(R.id.searchProgressBar);
		
		mProgressBar.setVisibility(View.GONE);
		
		searchBox.setHint(getString(R.string.searchboxhint));
		searchButton = (Button) findViewById(R.id.searchBtn);
	    // Starts disabled because the box starts empty; the watcher below keeps the button state
	    // in step with the text length.
	    searchButton.setEnabled(false);
		searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, 
                      int before, int count) {
                // Any non-empty text enables the button, including whitespace only; blank input is
                // caught later, when prepareSearchString trims it to an empty string.
                if(s.length() > 0)
                {
                	searchButton.setEnabled(true);
                }
                else
                {
                	searchButton.setEnabled(false);
                }
            }
        });
	    registerButtonListener();
		
		// The country check only warns and the search still runs anywhere. A null result (no
		// two-letter SIM or network code) also triggers the toast, since it matches neither "us"
		// nor "ca".
		String countryCode = getUserCountry(getApplicationContext());
		Log.d("Country code=", String.valueOf(countryCode));
		if (!("us".equals(countryCode) || "ca".equals(countryCode)))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.searchwarning), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
	    if (mlocManager != null) {
	    	mlocManager.removeUpdates(mlocListener); 
	    	mlocManager = null;
	    }
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This only warns; the search button re-checks connectivity on every click, so nothing is
		// blocked here.
		if (!isOnline())
		{
			Toast.makeText(getApplicationContext(), getString(R.string.searchnetworkconnectionerror), Toast.LENGTH_SHORT).show();
		}
			
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
 	    if (mlocManager != null) {
	    	mlocManager.removeUpdates(mlocListener); 
	    	mlocManager = null;
	    }

    }

	/**
	 * Returns a lowercase two-letter ISO country code, preferring the SIM's code and falling back
	 * to the network's. It returns null when neither is exactly two characters or when the
	 * telephony lookup throws. For example, a SIM reporting "US" yields "us".
	 */
	public static String getUserCountry(Context context) {
	   try {
	      final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	      final String simCountry = tm.getSimCountryIso();
	      if (simCountry != null && simCountry.length() == 2) // SIM country code is available
	      {
	         return simCountry.toLowerCase(Locale.US);
	      }
	      else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
	      {
	         // The network country is consulted only on non-CDMA phones; on CDMA the method falls
	         // through to null.
	         String networkCountry = tm.getNetworkCountryIso();
	         if (networkCountry != null && networkCountry.length() == 2) // network country code is available
	          {
	              return networkCountry.toLowerCase(Locale.US);
	         }
	      }
	   }
	   catch (Exception e) { }
	   // Reached when no two-letter code was found, or when an exception was swallowed by the
	   // empty catch.
	   return null;
	}
	
	private void registerButtonListener()
	{
		searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {                                
            	// Connectivity is checked at click time; when offline, nothing is sent and the
            	// current list is left as it is.
            	if (isOnline()) {
	            	String serviceToUse="";
	            	// The text is trimmed and URL-encoded; for example, "  St Louis " becomes
	            	// "St+Louis".
	            	String searchString = prepareSearchString(searchBox.getText().toString());
		            if(searchString.length()>0) {
		                // Emergency and veterinarian searches share one endpoint; they differ only
		                // in the title shown in the empty placeholder.
		                if(contactType.equals("veterinarian") || contactType.equals("emergency"))
		                {
		                	serviceToUse = "Zalrotro_FindVets.ashx";   
		                }
		                else if(contactType.equals("groomer"))
		                {
		                	serviceToUse = "Zalrotro_FindGroomers.ashx"; 
		                }
		                else if(contactType.equals("kennel"))
		                {
		                	serviceToUse = "Zalrotro_FindKennels.ashx";
		                }
		                else if(contactType.equals("dog park"))
		                {
		                	serviceToUse = "Zalrotro_FindDogParks.ashx";
		                }
		                // serviceToUse keeps the initial "" literal when contactType matches none
		                // of the cases above, and then no request is sent.
		                if(serviceToUse!="")
		                {
		                	// For example, a kennel search for "St Louis" produces urlFind +
		                	// "Zalrotro_FindKennels.ashx?W=St+Louis&R=20&L=50&F=json".
		                	finalUrl = urlFind + serviceToUse + urlFind2 + searchString + urlFind3;
		                	// The task reads finalUrl itself; the string argument passed here is
		                	// not used by doInBackground.
		                	new SearchVet().execute("");
		                }
		            } else {
		            	Toast.makeText(getApplicationContext(), getString(R.string.searchstringprompt), Toast.LENGTH_SHORT).show();
		            }
		            // Clears the list at once, so results from the previous search disappear while
		            // the new one runs; the task installs a fresh adapter when it finishes.
		            setListAdapter(null);
	            } else {
	            	Toast.makeText(getApplicationContext(), getString(R.string.searchnetworkconnectionerror), Toast.LENGTH_SHORT).show();
	            }
            }
            
        });		
	}
	
	/**
	 * True when an active network is connected or still connecting; a null active network counts
	 * as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Produces the W query value. Whitespace-only input comes back as an empty string, which the
	 * click handler treats as no search.
	 */
	protected static String prepareSearchString(String search)
	{
		String preString = search.trim();
		// Encode for use as a query parameter (spaces become '+')
		try {
			preString = URLEncoder.encode(preString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// In this fallback only spaces are swapped for '+'; every other character is left
			// unencoded.
			preString = preString.replace(' ', '+');
		}
		return preString;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    Log.i("SearchContactList", "1");
		super.onListItemClick(l, v, position, id);
	    // While the placeholder is shown, position 0 is not a contact, so the tap just closes the
	    // activity.
	    if(noItems)
	    {
	    	finish();
	    }
	    else
	    {
	    	
	    	// The position indexes contactList directly, which holds because the adapter was built
	    	// over this same list.
	    	HashMap<String,String> contact = contactList.get(position);
	    	// With viewMap "true", the whole result list and the tapped position go to
	    	// MapsActivity and this activity stays open. Otherwise the tapped map is returned to
	    	// the caller with RESULT_OK and the activity finishes.
	    	if (viewMap.equals("true")) 
	    	{
	    		
	    		Log.i("SearchContactList", "2");
	    		final Intent mapIntent = new Intent(v.getContext(), MapsActivity.class);
	    		mapIntent.putExtra("selectedContact", position);
	    		// ArrayList and HashMap are both Serializable, so the whole result list travels as
	    		// a single extra.
	    		mapIntent.putExtra("contacts", contactList);
	    		startActivity(mapIntent);
	    		
	    	} else {
	    		final Intent resultIntent = new Intent();
	    		resultIntent.putExtra("contactMap", contact);
		    
	    		setResult(Activity.RESULT_OK, resultIntent);
	    		finish();
	    	}
	    }
	}

    
    /**
     * Performs one search. doInBackground fills the task's own list from the JSON "Result" array,
     * so the list shown and tapped is never changed off the UI thread. onPostExecute then runs on
     * the UI thread, makes that list contactList, hides the spinner and rebuilds the list.
     */
    private class SearchVet extends AsyncTask<String, Void, String> { 
          private Boolean success = true;
          // The list starts empty so that a failed or empty response ends with the placeholder
          // row, not stale results.
          private ArrayList<HashMap<String, String>> foundList = new ArrayList<HashMap<String, String>>();
          @Override
          protected String doInBackground(String... params) {
               // Creating JSON Parser instance
               jparser = new JSONParser();
               
               // getting JSON string from URL
               jobj = jparser.getJSONFromUrl(finalUrl);
               
               // A null result leaves the list empty, so the placeholder is shown.
               if(jobj == null)
            	   	success = false;
               else
               {
               
	               try {
	                	   try {
	                	   vets = jobj.getJSONArray("Result");
	                	   }
	                	   catch (NullPointerException ne) {
	                		   success = false;
	                		   return "Executed";
	                	   }
	                   // Each object must carry every field read below, because getString throws
	                   // JSONException on a missing key. That stops the loop and keeps only the
	                   // rows added before the failing one.
	                   for(int i = 0; i < vets.length(); i++){
	                	   
	                	   JSONObject c = vets.getJSONObject(i);
	                	   
	                       // Creating new HashMap
	                       HashMap<String, String> map = new HashMap<String, String>();
	                                                
	                       String name = c.getString(TAG_NAME);
	                       String street = c.getString(TAG_STREET);
	                       String city = c.getString(TAG_CITY);
	                       String state = c.getString(TAG_STATE);
	                       String zipcode = c.getString(TAG_ZIP_CODE);
	                       String phone = c.getString(TAG_PHONE);
	                       String email = c.getString(TAG_EMAIL);
	                       // The id is a fresh random UUID per row, not a server value, so the
	                       // same contact gets a different id on each search.
	                       String id = UUID.randomUUID().toString();
	                       // For example, City "St Louis", State "MO" and ZipCode "63101" give "St
	                       // Louis MO 63101".
	                       String csz = c.getString(TAG_CITY) + " " + c.getString(TAG_STATE) + " " + c.getString(TAG_ZIP_CODE);
	                       // The distance gets a display suffix, so "4.2" becomes "4.2 mi" and the
	                       // stored value is no longer a bare number.
	                       String distance = c.getString(TAG_DISTANCE) + " mi";
	                       String longitude = c.getString(TAG_LONGITUDE);
	                       String latitude = c.getString(TAG_LATITUDE);
	                       // Kept as the raw string; displaySearchItems shows the marker only for
	                       // the exact value "True".
	                       String preferredvet = c.getString(TAG_PREFERRED_VET);
	                       
	                       map.put(TAG_ID, id);
	                       map.put(TAG_NAME, name);
	                       map.put(TAG_STREET, street);
	                       map.put(TAG_CITY, city);
	                       map.put(TAG_STATE, state);
	                       map.put(TAG_ZIP_CODE, zipcode);
	                       map.put(TAG_PHONE, phone);
	                       map.put(TAG_EMAIL, email);
	                       map.put(TAG_CSZ, csz);
	                       map.put(TAG_DISTANCE, distance);
	                       map.put(TAG_LONGITUDE, longitude);
	                       map.put(TAG_LATITUDE, latitude);
	                       map.put(TAG_PREFERRED_VET, preferredvet);
	   
	                       // adding HashList to ArrayList
	                       foundList.add(map);
	                        	                           
	                       }
	               } catch (JSONException e) {
	            	   success = false;
	               }
               
               }

               return "Executed";
          }

          @Override
          protected void onPostExecute(String result) { 
        	  // Reset before display; displaySearchItems sets it back to true when foundList is
        	  // empty.
        	  noItems = false;
        	  contactList = foundList;
        	  mProgressBar.setVisibility(View.GONE);
        	  displaySearchItems();
        
          }

          @Override
          protected void onPreExecute() {
        	  // Runs on the UI thread before doInBackground starts; onPostExecute hides the
        	  // spinner again.
        	  mProgressBar.setVisibility(View.VISIBLE);
          }

          @Override
          protected void onProgressUpdate(Void... values) {
          }
    }
    
    /**
     * Builds the list adapter from contactList. With results, it binds six columns through a
     * SimpleAdapter; otherwise it shows a single-row NoItemsArrayAdapter whose text names the
     * searched contact type.
     */
    private void displaySearchItems()
    {
    	Log.d("cont displaySearchItems", Integer.toString(contactList.size()));
        // If there's nothing found, insert placeholder
        if(contactList.size()>0)
        {
        	adapter = new SimpleAdapter(
            this, contactList,
                R.layout.contact_row, new String[] { TAG_NAME, TAG_STREET,
                        TAG_CSZ, TAG_PHONE, TAG_DISTANCE, TAG_PREFERRED_VET }, new int[] {
                        R.id.contactName, R.id.contactStreet, R.id.contactCityStZip, R.id.contactPhone,
                        R.id.contactDistance, R.id.preferredcontact });
        	
            // The binder returns true only for the preferred-vet image, which it sets itself. For
            // every other view it returns false, so SimpleAdapter still sets their text after the
            // typeface is applied.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                	// Set text view typefaces here
                	if( view instanceof TextView )
                	{
                		((ZalrotroHealthApp) getApplicationContext()).setNormalTypeface(view);
                	}        	
                	boolean b = false;
                    
                    if(view.getId() == R.id.preferredcontact) {
                        ImageView imgView = (ImageView) view;
                        // Only the exact string "True" shows the marker; "true", "False" or any
                        // other value hides it.
                        if(data.toString().equals("True"))
                        {
                            imgView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                        	imgView.setVisibility(View.GONE);
                        }
                        b=true;
                    }
                    return b;
                }
           });
            // updating listview
            setListAdapter(adapter);
        }
        else
        {
        	noItems = true;
        	// Falls back to the raw contactType when none of the known types below match.
        	String tmpContactType = contactType;
        	
        	if(contactType.equals("emergency"))
        	{
        		tmpContactType = getString(R.string.emergencyvettitle);
        	}
        	else if(contactType.equals("veterinarian"))
        	{
        		tmpContactType = getString(R.string.veterinariantitle);
        	}
        	else if(contactType.equals("groomer"))
        	{
        		tmpContactType = getString(R.string.groomertitle);
        	}
        	else if(contactType.equals("kennel"))
        	{
        		tmpContactType = getString(R.string.kenneltitle);
        	}
        	else if(contactType.equals("dog park"))
        	{
        		tmpContactType = getString(R.string.dogparktitle);
        	}
        	
        	
        	// R.string.searchresults is a format string, filled here with the localized type
        	// title.
        	String[] items = {
        			getString(R.string.searchresults, tmpContactType)
        	};
        	
        	noItemsArrayAdapter = new NoItemsArrayAdapter(this, items);
            setListAdapter(noItemsArrayAdapter);
        }
        
        
        
    }
    
	/**
	 * Shared by onPause, onDestroy and MyLocationListener. Setting mlocManager to null after
	 * removeUpdates marks the listener as detached, so later cleanup skips it.
	 */
	private LocationManager mlocManager;
	private LocationListener mlocListener;
    
    /**
     * Shows the first location fix in a toast and then unregisters itself; when the provider is
     * disabled, it prompts the user to enable GPS.
     */
    public class MyLocationListener implements LocationListener 
    {   
      public void onLocationChanged( Location loc )
      {
          String text = "My current location is: " +
          "Latitud = " + loc.getLatitude() +
          "Longitud = " + loc.getLongitude();

          Toast.makeText( getApplicationContext(),
            text,
            Toast.LENGTH_SHORT).show();
          
          // Only one fix is needed, so stop listening
          mlocManager.removeUpdates(mlocListener);
          mlocManager = null;
          
      }

      public void onProviderDisabled( String provider )
      {
      	Toast.makeText( getApplicationContext(),
      			getString(R.string.searchenablegps),
          	    Toast.LENGTH_SHORT ).show();
      }


      public void onProviderEnabled( String provider )
      {
      	
      }


      public void onStatusChanged( String provider, int status, Bundle extras )
      {
      }


    }/* End of Class MyLocationListener */
}
