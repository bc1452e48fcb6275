/*
 * Offers three search buttons, for vets, groomers and kennels, each of which opens
 * SearchContactListActivity with its contact type. onCreate finds the buttons, gives them the bold
 * typeface from the application object and attaches the listeners. onResume then enables or
 * disables all three by network state, so the check runs again whenever the screen returns to the
 * foreground.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class FindPetCareActivity extends Activity {
	private Button findVetButton, findGroomerButton, findKennelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpetcare);

		// The cast requires the app's application object to be the custom class that provides
		// setBoldTypeface; any other class throws ClassCastException.
		findVetButton = (Button) findViewById(R.id.findVetButton);
		((ZalrotroHealthApp) getApplication()).setBoldTypeface(findVetButton);

		findGroomerButton = (Button) findViewById(R.id.findGroomerButton);
		((ZalrotroHealthApp) getApplication()).setBoldTypeface(findGroomerButton);

		findKennelButton = (Button) findViewById(R.id.findKennelButton);
		((ZalrotroHealthApp) getApplication()).setBoldTypeface(findKennelButton);
		registerButtons();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every search needs the network. When offline on resume, all three buttons are disabled
		// and a toast explains why; when online, they are enabled again.
		if (!isOnline()) {
			findVetButton.setEnabled(false);
			findGroomerButton.setEnabled(false);
			findKennelButton.setEnabled(false);

			Toast.makeText(getApplicationContext(),
					getString(R.string.searchnetworkconnectionerror),
					Toast.LENGTH_LONG).show();
		} else {
			findVetButton.setEnabled(true);
			findGroomerButton.setEnabled(true);
			findKennelButton.setEnabled(true);
		}
	}

	/**
	 * Returns true when an active network exists and is connected or connecting. A null active
	 * network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The three listeners send the same extras except contactType. "fromActivity" names this
	 * screen, and "viewMap" is stored as the string "true", not a boolean, so it must be read back
	 * with getString.
	 */
	private void registerButtons() {

		findVetButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle bundle = new Bundle();

				bundle.putString("contactType", "veterinarian");
				bundle.putString("fromActivity", "findPetCareActivity");
				bundle.putString("viewMap", "true");
				Intent i = new Intent(v.getContext(),
						SearchContactListActivity.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});

		findGroomerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle bundle = new Bundle();

				bundle.putString("contactType", "groomer");
				bundle.putString("fromActivity", "findPetCareActivity");
				bundle.putString("viewMap", "true");
				Intent i = new Intent(v.getContext(),
						SearchContactListActivity.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});

		findKennelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle bundle = new Bundle();

				bundle.putString("contactType", "kennel");
				bundle.putString("fromActivity", "findPetCareActivity");
				bundle.putString("viewMap", "true");
				Intent i = new Intent(v.getContext(),
						SearchContactListActivity.class);
				i.putExtras(bundle);
				startActivity(i);

			}
		});
	}
}
