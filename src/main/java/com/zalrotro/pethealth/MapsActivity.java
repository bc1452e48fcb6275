package com.zalrotro.pethealth;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/** Creates the Google Maps view of contact locations. Shows a marker for each contact,
 * with the selected contact centered and highlighted with a balloon describing the location.
 * This class is used when viewing a map from the list view and the search results view */
public class MapsActivity extends FragmentActivity {
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.

	/**
	 * These fields are the input to setUpMap, which reads them instead of taking parameters. Set
	 * isSelectedContact and the contact fields before each call.
	 */
	private Boolean isSelectedContact;
	private double longitude;
	private double latitude;
	private String contactName;
	private String contactAddress;
	private String contactPhone;
	
	private double lastKnownLongitude;
	private double lastKnownLatitude;

    // arraylist for my contacts
    ArrayList<HashMap<String, String>> contactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        
        contactList = new ArrayList<HashMap<String, String>>();
        
        // Each map in the "contacts" extra needs Longitude and Latitude strings that parseDouble
        // accepts, or it throws. Firm_Name, Address and City fill the marker text.
        contactList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("contacts");
        // A value of -1 means no contact is highlighted; any other value is an index into
        // contactList.
        int selectedContact = getIntent().getIntExtra("selectedContact", -1);
        
        // add a plain marker for every contact except the selected one
        isSelectedContact = false;
        // The selected contact is skipped here and drawn last with isSelectedContact true, so only
        // that contact moves the camera and opens an info window.
        for (int i = 0; i < contactList.size(); i++) {
        	if (i != selectedContact) {
				HashMap<String, String> contact = contactList.get(i);
				longitude = Double.parseDouble(contact.get("Longitude"));
				latitude = Double.parseDouble(contact.get("Latitude"));
				contactName = contact.get("Firm_Name");
				contactAddress = contact.get("Address") + ", " + contact.get("City");
				contactPhone = contact.get("Phone");

	            // Do a null check to confirm that we have not already instantiated the map.
	            if (mMap == null) {
	                // When the map is first obtained, setUpMapIfNeeded calls setUpMap for this
	                // contact itself, so the marker is not added twice.
	                setUpMapIfNeeded();
	            }
	            else
	            {
	            	setUpMap();
	            }
        	}
        }

        if (selectedContact >= 0) {
	        // selected contact, show bubble with this contact's address
	        isSelectedContact = true;
	        
			HashMap<String, String> contact = contactList.get(selectedContact);
			longitude = Double.parseDouble(contact.get("Longitude"));
			latitude = Double.parseDouble(contact.get("Latitude"));
			contactName = contact.get("Firm_Name");
			contactAddress = contact.get("Address") + ", " + contact.get("City");
			contactPhone = contact.get("Phone");
            // Do a null check to confirm that we have not already instantiated the map.
            if (mMap == null) {
                // Try to obtain the map from the SupportMapFragment.
                setUpMapIfNeeded();
            }
            else
            {
            	setUpMap();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A marker is added here only if the map was still null. A map that is already set up
        // keeps the markers added in onCreate.
        setUpMapIfNeeded();
    }

    /**
     * Sets up the map if it has not already been instantiated, enabling the zoom controls
     * and compass, and adds a marker for the current contact once the map is obtained.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                UiSettings mUiSettings = mMap.getUiSettings();
                
                // Enable zoom control
                mUiSettings.setZoomControlsEnabled(true);
                mUiSettings.setCompassEnabled(true);
                setUpMap();
            }
        }
    }

    /**
     * Adds a marker for the current contact. For the selected contact the camera is centered
     * on it and its info window is shown.
     * <p>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
    	if (isSelectedContact) {
    		// add marker for selected contact
    		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(latitude, longitude))	// Sets the center of the map to Location
				.zoom(12)                   			// Sets the zoom
				.bearing(0)                					// Sets the orientation of the camera to north
				.build();    

			// moveCamera jumps straight to the position without animating.
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			
			Marker marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title(contactName)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
				.snippet(contactAddress));
			// Google Maps shows one info window at a time, so this balloon is the only one open.
			marker.showInfoWindow();

    	}
    	else
    	{
        	mMap
        		.addMarker(new MarkerOptions()
        		.position(new LatLng(latitude, longitude))
        		.title(contactName)
        		.snippet(contactAddress));
    	}
    }
    

}
