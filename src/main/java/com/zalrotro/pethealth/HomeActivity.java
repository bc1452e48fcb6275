package com.zalrotro.pethealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** The home page view for the application. Includes a menu of buttons that
 * are used to navigate to various other areas of the app. */
public class HomeActivity extends Activity {
	
	private Context myContext;
	
	private ImageButton petometerButton;
	private ImageButton myPetsButton;
	private ImageButton appointmentsButton;
	private ImageButton findPetCareButton;
	private ImageButton findPetFunButton;
	private ImageButton petTipsButton;
	private ImageButton blogButton;
	
	private PetDbAdapter dbAdapter;
	private OldPetDbAdapter oldDbAdapter;
	private ArrayList<HashMap<String, String> > oldPetsList = new ArrayList<HashMap<String, String>>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_linear);
        myContext = this;
        
        // instantiate the analytics tracking
    	final EasyTracker easyTracker = EasyTracker.getInstance(this);
    	
    	// instantiate the petometerButton and set up an onclick listener
        petometerButton = (ImageButton) findViewById(R.id.petometer_btn);
        // Each button listener follows the same pattern: send a ui_action/button_press event
        // labelled with that screen's string resource, then start the target activity.
        petometerButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomepetometer),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the PetometerLandingActivity
            	Intent i = new Intent(v.getContext(), PetometerLandingActivity.class);
        		startActivity(i);
            }
        });

        // instantiate the myPetsButton and set up an onclick listener
        myPetsButton = (ImageButton) findViewById(R.id.my_pets_btn);
        myPetsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomemypets),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the MyPetsListActivity
            	Intent i = new Intent(v.getContext(), MyPetsListActivity.class);
        		startActivity(i);
            }
        });


        // instantiate the findPetFunButton and set up an onclick listener
        findPetFunButton = (ImageButton) findViewById(R.id.find_pet_fun_btn);
        findPetFunButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomefindpetfun),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the SearchContactListActivity for dog parks
        		// first, set up a bundle, add parameters and put the bundle in the intent
        		Bundle bundle = new Bundle();
        		// All three values are strings, including "true", so the receiving activity has to
        		// read them with getString and the same key names.
        		bundle.putString("contactType", "dog park");
        		bundle.putString("fromActivity", "home");
        		bundle.putString("viewMap", "true");
       			Intent i = new Intent(v.getContext(), SearchContactListActivity.class);
       			i.putExtras(bundle);
        		startActivity(i);
            }
        });
        
        // instantiate the findPetCareButton and set up an onclick listener
        findPetCareButton = (ImageButton) findViewById(R.id.find_pet_care_btn);
        findPetCareButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomefindpetcare),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the FindPetCareActivity
            	Intent i = new Intent(v.getContext(), FindPetCareActivity.class);
        		startActivity(i);
            }
        });
        
        // instantiate the petTipsButton and set up an onclick listener
        petTipsButton = (ImageButton) findViewById(R.id.pet_tips_btn);
        petTipsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhometips),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the TipsActivity
            	Intent i = new Intent(v.getContext(), TipsActivity.class);
        		startActivity(i);
            }
        });
        
        // instantiate the appointmentsButton and set up an onclick listener
        appointmentsButton = (ImageButton) findViewById(R.id.appointments_btn);
        appointmentsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomeappointments),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the AppointmentListActivity            	
            	Intent i = new Intent(v.getContext(), AppointmentListActivity.class);
            	i.putExtra("_id", Long.valueOf(0));
            	i.putExtra("petName", "All Pets");
        		startActivity(i);
            }
        });
        
        // instantiate the blogButton and set up an onclick listener
        blogButton = (ImageButton) findViewById(R.id.blog_btn);
        blogButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// track the button click
        		easyTracker.send(MapBuilder.createEvent("ui_action",     		// Event category
                        "button_press",  // Event action
                        getString(R.string.fhomeblog),            	// Event label (the screen name)
                        null).build());           					// event value
        		
        		// go to the BlogListActivity            	
            	Intent i = new Intent(v.getContext(), BlogListActivity.class);
        		startActivity(i);
            }
        });
        
        // instantiate the PetDbAdapter and the OldPetDbAdapter
        dbAdapter = new PetDbAdapter(this);
        oldDbAdapter = new OldPetDbAdapter(this);
        
			try {
				// Offered only until either dialog button has written the migration record.
				dbAdapter.open();
				Cursor migrationCursor = dbAdapter.migrationRecordExists();
				boolean needToMigrate = migrationCursor.getCount() == 0;
				migrationCursor.close();
				dbAdapter.close();

				// This check decides whether a migration is offered at all. Any exception it
				// throws lands in the catch below and is treated as no old database.
				if (oldDbAdapter.oldDatabaseExists()) {
					if (needToMigrate) {
						// put up a confirm dialog and wait for confirmation from user before doing the update
						AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
						builder.setTitle( "Confirm" );
						builder.setMessage("Update database from previous version?");
						// The steps run in a fixed order: the account becomes an emergency
						// contact, then each pet with its contacts and records, then appointments.
						// Appointments find their pet by name in oldPetsList, which only the pet
						// step fills.
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							oldDbAdapter.open();
							dbAdapter.open();
							// Each migration step below runs only when its table name was found
							// here, so an old database without a table skips that step.
							ArrayList<String> availableTables = new ArrayList<String>();
							// get the names of the tables in the old database
							Cursor oldCursor = oldDbAdapter.fetchAllTables();
							while (oldCursor.moveToNext() ) {
								availableTables.add(oldCursor.getString(0));
							}
							oldCursor.close();
							
							// first migrate the account, storing it in a contact
							if (availableTables.contains("Account")) {
								Cursor oldAccountCursor = oldDbAdapter.fetchAccount();
								while (oldAccountCursor.moveToNext() ) {
									try {
										// Each old row holds one JSON object in its first column.
										// A missing key makes getString throw, which drops only
										// this row and keeps rows already written.
										JSONObject jobj = new JSONObject(oldAccountCursor.getString(0));
										// A blank or whitespace-only emergency name means no
										// contact is created for this account.
										if (jobj.getString("_emergencyName").trim().length() > 0) {
											// generate a random UUID and use it for the contact Uid
											String contactId = UUID.randomUUID().toString();
											dbAdapter.createContact(contactId, 
													jobj.getString("_emergencyName"), 
													jobj.getString("_emergencyAddress"), 
													"", "", "", 
													jobj.getString("_emergencyEmail"), 
													jobj.getString("_emergencyPhone"), 
													"N", 
													"emergency", 
													null,
													1,
													"", "");
										}
									} catch (JSONException e) {
										
									}
								}
								oldAccountCursor.close();
							}
							
							// now, migrate the pets model info, along with veterinarian, groomer and kennel info
							// (this assumes only a single pet can be in the database)
							
							if (availableTables.contains("PetsModel")) {
								Cursor oldPetsCursor = oldDbAdapter.fetchAllPets();
									// For each pet, the vet and groomer contacts are created first
									// because their row ids are passed to createPet. The vet is
									// linked back once the pet id exists. A JSON error partway
									// through keeps whatever was inserted before it and shows a
									// toast.
									while (oldPetsCursor.moveToNext() ) {
										try {
											JSONObject jobj = new JSONObject(oldPetsCursor.getString(0));
											
											Long vetid = null;
											Long groomerid = null;
											// save the birthday
											// the old date format is like this: "_birthday":"May 22, 2011",
											String oldDateString = jobj.getString("_birthday");
											String newDateString = null;
											try {
												// Locale.US makes English month names parse on any
												// device locale. For example, "May 22, 2011" becomes
												// "05-22-2011".
												SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
												Date d = null;
												try {
													d = sdf.parse(oldDateString);		// Parsed date results
												} catch (ParseException e) {
													
												}
												// If parsing failed, d is null and format throws.
												// The outer catch then leaves newDateString null, so
												// the pet is created without a birthday.
												sdf.applyPattern("MM-dd-yyyy");            // Change format
												newDateString = sdf.format(d);
											} catch (Exception e) {
												
											}
											
											
											// generate a random UUID and use it for the vet contactId
											if (jobj.getString("_vetName").trim().length() > 0) {
												String contactId = UUID.randomUUID().toString();
												vetid = dbAdapter.createContact(contactId, 
														jobj.getString("_vetName"), 
														jobj.getString("_vetAddress"), 
														"", "", "", 
														jobj.getString("_vetEmail"), 
														jobj.getString("_vetPhone"), 
														"N", 
														"veterinarian", 
														null,
														0,
														"", "");				
											}
											// generate a random UUID and use it for the groomer contactId
											if (jobj.getString("_groomerName").trim().length() > 0) {
												String contactId = UUID.randomUUID().toString();
												groomerid = dbAdapter.createContact(contactId, 
														jobj.getString("_groomerName"), 
														jobj.getString("_groomerAddress"), 
														"", "", "", 
														jobj.getString("_groomerEmail"), 
														jobj.getString("_groomerPhone"), 
														"N", 
														"groomer", 
														null,
														0,
														"", "");				
											}

											// generate a random UUID and use it for the contactId
											if (jobj.getString("_kennelName").trim().length() > 0) {
												String contactId = UUID.randomUUID().toString();
												dbAdapter.createContact(contactId, 
														jobj.getString("_kennelName"), 
														jobj.getString("_kennelAddress"), 
														"", "", "", 
														jobj.getString("_kennelEmail"), 
														jobj.getString("_kennelPhone"), 
														"N", 
														"kennel", 
														null,
														0,
														"", "");				
											}

											// now create the pet, passing in the foreign keys for vet and groomer
											long id = dbAdapter.createPet(jobj.getString("_name"), 
													newDateString, 
													jobj.getString("_species"), 
													jobj.getString("_gender"), 
													jobj.getString("_breed"), 
													null, 
													vetid, 
													groomerid);
											
											// if there was a vetid, update the vet's petId
											if (id > 0 && vetid != null) {
												dbAdapter.updateContactPetId(vetid, id);
											}
											
									        // save the pet id and name in a property so appointments can link to them
									        oldPetsList = new ArrayList<HashMap<String, String>>();
									        HashMap<String,String> petInfo = new HashMap<String, String>();
									        petInfo.put("id", String.valueOf(id));	
									        petInfo.put("name", jobj.getString("_name"));	
									        oldPetsList.add(petInfo);
											
											// now update the identification fields
											if (id > 0) {
												dbAdapter.updatePetIdentification(id, 
														jobj.getString("_weight"), 
														jobj.getString("_neutered"), 
														"", 
														jobj.getString("_color"), 
														jobj.getString("_eyecolor"), 
														jobj.getString("_coat"), 
														jobj.getString("_markings"), 
														jobj.getString("_tab"), 
														jobj.getString("_chip"), 
														"", 
														"", 
														null, 
														"");									
											}
										
											// now insert the vaccinations
											if (jobj.getString("_vaccinations").trim().length() > 0) {
												dbAdapter.createMedical(id, "Vaccinations", jobj.getString("_vaccinations"), null, null);
											}
											
											// now insert the medical record notes
											if (jobj.getString("_currentMedications").trim().length() > 0) {
												dbAdapter.createMedical(id, "Medications", null, null, "Current meds - " + jobj.getString("_currentMedications"));
											}
											if (jobj.getString("_medicalAllergies").trim().length() > 0) {
												dbAdapter.createMedical(id, "Allergies", null, null, jobj.getString("_medicalAllergies"));
											}
											if (jobj.getString("_diet").trim().length() > 0) {
												dbAdapter.createMedical(id, "Diet", null, null, jobj.getString("_diet"));
											}
											if (jobj.getString("_medicalInsurance").trim().length() > 0) {
												dbAdapter.createMedical(id, "Insurance", null, null, jobj.getString("_medicalInsurance"));
											}
											if (jobj.getString("_medicalNotes").trim().length() > 0) {
												dbAdapter.createMedical(id, "Notes", null, null, jobj.getString("_medicalNotes"));
											}
											if (jobj.getString("_painMedications").trim().length() > 0) {
												dbAdapter.createMedical(id, "Medications", null, null, jobj.getString("_painMedications"));
											}


											// now insert the dental record notes
											if (jobj.getString("_dentalAllergies").trim().length() > 0) {
												dbAdapter.createMedical(id, "Allergies", null, null, "Dental allergies " + jobj.getString("_dentalAllergies"));
											}
											if (jobj.getString("_dentalInsurance").trim().length() > 0) {
												dbAdapter.createMedical(id, "Insurance", null, null, "Dental Insurance - " + jobj.getString("_dentalInsurance"));
											}
											if (jobj.getString("_dentalSurgeries").trim().length() > 0) {
												dbAdapter.createMedical(id, "Surgeries", "Dental Surgeries - " + jobj.getString("_dentalSurgeries"), null, null);
											}
											if (jobj.getString("_dentalNotes").trim().length() > 0) {
												dbAdapter.createMedical(id, "Notes", null, null, "Dental Notes - " + jobj.getString("_dentalNotes"));
											}
											if (jobj.getString("_rabiesVaccine").trim().length() > 0) {
												dbAdapter.createMedical(id, "Vaccinations", "Rabies - " + jobj.getString("_rabiesVaccine"), null, null);
											}
																				
										} catch (JSONException e) {
											Toast.makeText(getApplicationContext(), "JSON exception. " + e.getMessage(), Toast.LENGTH_LONG).show();
										}
									}
									oldPetsCursor.close();
							}
							
							// now insert the appointments
							if (availableTables.contains("AppointmentsModel")) {
								Cursor oldApptsCursor = oldDbAdapter.fetchAllAppointments();
									while (oldApptsCursor.moveToNext() ) {
										try {
											JSONObject jobj = new JSONObject(oldApptsCursor.getString(0));
											
										    // the old date format is like this: "_dateValue":"May 8, 2012 09:50 AM"
									        String oldDateString = jobj.getString("_dateValue");
									        			
											Date date = null;
											try {
												// The pattern takes a full month name and a 12-hour
												// clock with AM/PM, in Locale.US. For example, "May
												// 8, 2012 09:50 AM" becomes 09:50 on 8 May 2012 in
												// the device time zone.
												date = new SimpleDateFormat("MMMM d, yyyy hh:mm a", 
														Locale.US).parse(oldDateString);
											} catch (ParseException e) {
												e.printStackTrace();
												// This appointment is left out, with a toast.
												Toast.makeText(getApplicationContext(), "Parse exception. " + e.getMessage(), Toast.LENGTH_LONG).show();
												continue;
											}

										    Calendar cal = Calendar.getInstance();
										    cal.setTime(date);

										    String petName = jobj.getString("_petName");
											
										    // add the appointment record with no petid
											Long newRowId = dbAdapter.createAppointment("Migrated appointment", "Veterinarian", cal.getTimeInMillis(), "", petName);
							
											// find the pet id with the matching name
											int i = 0;
											// The first pet whose name equals petName exactly,
											// case included, gets the link; any later pet with the
											// same name is ignored.
											for (i = 0; i < oldPetsList.size(); i++) {
												HashMap<String, String> pet = oldPetsList.get(i);
												String testPetName = pet.get("name");
												if (testPetName.equals(petName)) {
													int pid = Integer.parseInt(pet.get("id"));
													dbAdapter.createAppointmentDetail(newRowId, pid);
													break;
												}
											}
										} catch (JSONException e) {
											Toast.makeText(getApplicationContext(), "JSON exception. " + e.getMessage(), Toast.LENGTH_LONG).show();
										}
									}
									oldApptsCursor.close();
							}
							
							
							// This record is written after all steps, however many rows were
							// skipped. The No button writes it as well, so either answer is
							// recorded.
							dbAdapter.createMigrationRecord();
							dbAdapter.close();
							oldDbAdapter.close();
							
							// show the user a toast when update has been done
							Toast.makeText(getApplicationContext(), getString(R.string.databaseupdate), Toast.LENGTH_LONG).show();
							
							dialog.dismiss();
						}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							// if user doesn't want to migrate, still need to create the migration record
								dbAdapter.open();
								dbAdapter.createMigrationRecord();
								dbAdapter.close();

								dialog.cancel();
							}
						});
						AlertDialog confirmUpdateDb = builder.create();
						confirmUpdateDb.show();										
					}						
				}

				
			}
			catch (Exception e)
			{
				// do nothing, old database doesn't exist so no need to migrate
			}
				
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts the screen as visible between
		// the two calls.
		EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
