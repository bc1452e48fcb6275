/*
 * Offers two image buttons: one opens AppointmentDetailActivity to add a veterinarian appointment
 * for "All Pets", the other opens AppointmentListActivity listing appointments for all pets.
 */
package com.zalrotro.pethealth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class AppointmentActivity extends Activity {

	private ImageButton viewApptButton;
	private ImageButton createApptButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment);
        
        createApptButton = (ImageButton)findViewById(R.id.createApptButton);
        createApptButton.setOnClickListener(new View.OnClickListener() {
        	@Override
 			public void onClick(View v) {				
 				// The detail screen gets the contact type, the "add" action and the pet name "All
 				// Pets" as extras.
 				Bundle bundle = new Bundle();
        		bundle.putString("contactType", "veterinarian");
        		bundle.putString("action", "add");
        		bundle.putString("petName", "All Pets");

 				Intent i = new Intent(v.getContext(), AppointmentDetailActivity.class);
 				i.putExtras(bundle);
 				startActivity(i);					
 			}
        });
        
        viewApptButton = (ImageButton)findViewById(R.id.viewApptButton);
        viewApptButton.setOnClickListener(new View.OnClickListener() {
        	@Override
 			public void onClick(View v) {				
 				// The list screen shows the appointments of all pets, as from the home screen.
 				Intent i = new Intent(v.getContext(), AppointmentListActivity.class);
 				// The id is put as a Long, so the receiver must read it as a long; 0 goes together
 				// with the pet name "All Pets".
 				i.putExtra("_id", Long.valueOf(0));
 				i.putExtra("petName", "All Pets");
 				startActivity(i);					
 			}
        });
        
        Log.v("AppointmentActivity", "5");

    }
}
