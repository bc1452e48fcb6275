package com.zalrotro.pethealth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pet database adapter to manage database access/functions for an App
 */
public class PetDbAdapter {

	/**
	 * Android's CursorAdapter needs a column called _id, so every table uses this name for its
	 * primary key. Each key is declared autoincrement, so SQLite never reuses the id of a deleted
	 * row. Rows left pointing at a deleted pet or appointment therefore cannot attach to a later
	 * one.
	 */
	public static final String KEY_ROWID = "_id";
	// -- Pet table fields
	public static final String KEY_PET_NAME = "name";
	public static final String KEY_PET_PHOTO = "photo";
	public static final String KEY_PET_BIRTHDAY = "birthday";
	public static final String KEY_PET_BREED = "breed";
	public static final String KEY_PET_GENDER = "gender";
	public static final String KEY_PET_SPECIES = "species";
	public static final String KEY_PET_PRIMARY_VET_ID = "primaryVet";
	public static final String KEY_PET_GROOMER_ID = "groomer";
	public static final String KEY_PET_KENNEL_ID = "kennel";
	public static final String KEY_PET_EMERGENCY_VET_ID = "emergencyVet";
	public static final String KEY_PET_MARKINGS = "markings";
	public static final String KEY_PET_NICK_NAME = "nickname";
	public static final String KEY_PET_WEIGHT = "weight";
	public static final String KEY_PET_TAG_NO = "tagNo";
	public static final String KEY_PET_CHIP_NO = "chipNo";
	public static final String KEY_PET_LICENSE_NO = "licenseNo";
	public static final String KEY_PET_SPAY_NEUTERED = "spayNeutered";
	public static final String KEY_PET_EYE_COLOR = "eyeColor";
	public static final String KEY_PET_COAT = "coat";
	public static final String KEY_PET_COLOR = "color";
	public static final String KEY_PET_PEDIGREE = "pedigree";
	public static final String KEY_PET_DATE_OWNED = "dateOwned";
	public static final String KEY_PET_PRICE = "price";
	public static final String KEY_PET_DATE_ADDED = "dateAdded";
	public static final String KEY_PET_CONTACT_ID = "contact";

	// -- Contact table fields
	public static final String KEY_CONTACT_ID = "contactId";
	public static final String KEY_CONTACT_NAME = "name";
	public static final String KEY_CONTACT_STREET_ADDRESS = "streetAddress";
	public static final String KEY_CONTACT_CITY = "city";
	public static final String KEY_CONTACT_STATE = "state";
	public static final String KEY_CONTACT_ZIPCODE = "zipCode";
	public static final String KEY_CONTACT_PHONE = "phone";
	public static final String KEY_CONTACT_EMAIL = "email";
	public static final String KEY_CONTACT_PREFERRED = "preferred";
	public static final String KEY_CONTACT_TYPE = "type";
	public static final String KEY_CONTACT_PET_ID = "pet_id";
	public static final String KEY_CONTACT_EMERGENCY_VET = "emergency_vet";
	public static final String KEY_CONTACT_LONGITUDE = "longitude";
	public static final String KEY_CONTACT_LATITUDE = "latitude";

	// -- Appointment table fields
	public static final String KEY_APPOINTMENT_ID = "appointmentId";
	public static final String KEY_APPOINTMENT_TITLE = "appointmentTitle";
	public static final String KEY_APPOINTMENT_TYPE = "appointmentType";
	public static final String KEY_APPOINTMENT_FROMDATE = "appointmentFromDate";
	public static final String KEY_APPOINTMENT_NOTES = "appointmentNotes";
	public static final String KEY_APPOINTMENT_PET_NAMES = "appointmentPetNames";

	// -- Appointment Detail table fields
	public static final String KEY_APPOINTMENT_DETAIL_ID = "appointmentId";
	/**
	 * The appointment detail columns match the spelling in the raw join queries below
	 * (appointmentId, pet_id). Renaming a constant here also means editing those query strings.
	 */
	public static final String KEY_APPOINTMENT_DETAIL_PET_ID = "pet_id";
	public static final String KEY_APPOINTMENT_DETAIL_CONTACT_ID = "contact_id";

	// -- Medical table fields
	public static final String KEY_MEDICAL_PET_ID = "pet_id";
	public static final String KEY_MEDICAL_NAME = "name";
	public static final String KEY_MEDICAL_DATE = "medicalDate";
	public static final String KEY_MEDICAL_NOTES = "notes";
	public static final String KEY_MEDICAL_TYPE = "type";

	// -- Migration table fields
	public static final String KEY_MIGRATED_DATE = "migratedDate";

	// -- Petometer Activity table fields
	public static final String KEY_PETOMETER_ACTIVITY_ID = "activityId";
	public static final String KEY_PETOMETER_ACTIVITY_DATETIME = "datetime";
	public static final String KEY_PETOMETER_ACTIVITY_DISTANCE = "distance";
	public static final String KEY_PETOMETER_ACTIVITY_ELAPSED_TIME = "elapsed_time";
	public static final String KEY_PETOMETER_ACTIVITY_TYPE = "type";
	public static final String KEY_PETOMETER_ACTIVITY_PACE = "pace";

	// -- Petometer Activity Detail table fields
	public static final String KEY_PETOMETER_ACTIVITY_DETAIL_PET_ID = "pet_id";
	public static final String KEY_PETOMETER_ACTIVITY_DETAIL_CALORIES = "calories";

	/**
	 * This is the database file name. Changing it makes the helper create a new, empty database
	 * instead of opening the existing one.
	 */
	private static final String DATABASE_NAME = "purinahealth";
	private static final String DATABASE_TABLE_PET = "pet";
	private static final String DATABASE_TABLE_CONTACT = "contact";
	private static final String DATABASE_TABLE_APPOINTMENT = "appointment";
	private static final String DATABASE_TABLE_APPOINTMENT_DETAIL = "appointment_detail";
	private static final String DATABASE_TABLE_MEDICAL = "medical";
	private static final String DATABASE_TABLE_MIGRATION = "database_migration";
	private static final String DATABASE_TABLE_PETOMETER_ACTIVITY = "petometer_activity";
	private static final String DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL = "petometer_activity_detail";

	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes existing installs run onUpgrade
	 * once, starting from their stored version. Fresh installs run only onCreate. So every schema
	 * change needs a new case in onUpgrade and the same change in the CREATE statements used by
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Database creation sql statement for the Pet table
	 */
	private static final String CREATE_PET_TABLE = "create table "
			+ DATABASE_TABLE_PET + " (_id integer primary key autoincrement, "
			+ KEY_PET_NAME + " text not null, " + KEY_PET_BREED + " text, "
			+ KEY_PET_BIRTHDAY + " text, " + KEY_PET_CHIP_NO + " text, "
			+ KEY_PET_COAT + " text, " + KEY_PET_COLOR + " text, "
			+ KEY_PET_DATE_ADDED + " text , " + KEY_PET_DATE_OWNED
			+ " text , " + KEY_PET_EMERGENCY_VET_ID + " integer, "
			+ KEY_PET_EYE_COLOR + " text , " + KEY_PET_GENDER + " text, "
			+ KEY_PET_GROOMER_ID + " integer, " + KEY_PET_KENNEL_ID
			+ " integer, " + KEY_PET_LICENSE_NO + " text, " + KEY_PET_NICK_NAME
			+ " text , " + KEY_PET_PEDIGREE + " text , " + KEY_PET_PHOTO
			+ " text, " + KEY_PET_PRICE + " text, " + KEY_PET_PRIMARY_VET_ID
			+ " integer, " + KEY_PET_SPAY_NEUTERED + " text, "
			+ KEY_PET_SPECIES + " text, " + KEY_PET_TAG_NO + " text, "
			+ KEY_PET_WEIGHT + " text, " + KEY_PET_CONTACT_ID + " integer, "
			+ KEY_PET_MARKINGS + " text);";

	/**
	 * Database creation sql statement for the Contact table
	 */
	private static final String CREATE_CONTACT_TABLE = "create table "
			+ DATABASE_TABLE_CONTACT + " (_id integer primary key autoincrement, "
			+ KEY_CONTACT_ID + " text not null, " + KEY_CONTACT_NAME
			+ " text not null, " + KEY_CONTACT_STREET_ADDRESS + " text , "
			+ KEY_CONTACT_CITY + " text , " + KEY_CONTACT_STATE + " text , "
			+ KEY_CONTACT_ZIPCODE + " text , " + KEY_CONTACT_EMAIL + " text, "
			+ KEY_CONTACT_PREFERRED + " text, " + KEY_CONTACT_TYPE + " text, "
			+ KEY_CONTACT_PHONE + " text, " + KEY_CONTACT_PET_ID
			+ " integer, " + KEY_CONTACT_EMERGENCY_VET + " integer, "
			+ KEY_CONTACT_LONGITUDE + " text, " + KEY_CONTACT_LATITUDE
			+ " text);";

	/**
	 * Database creation sql statement for the Appointment table
	 */
	private static final String CREATE_APPOINTMENT_TABLE = "create table "
			+ DATABASE_TABLE_APPOINTMENT + " (_id integer primary key autoincrement, "
			+ KEY_APPOINTMENT_TITLE + " text, " + KEY_APPOINTMENT_TYPE
			+ " text, " + KEY_APPOINTMENT_FROMDATE + " integer, "
			+ KEY_APPOINTMENT_NOTES + " text, " + KEY_APPOINTMENT_PET_NAMES
			+ " text);";

	/**
	 * Database creation sql statement for the Appointment Detail table
	 */
	private static final String CREATE_APPOINTMENT_DETAIL_TABLE = "create table "
			+ DATABASE_TABLE_APPOINTMENT_DETAIL
			+ " (_id integer primary key autoincrement, "
			+ KEY_APPOINTMENT_DETAIL_ID
			+ " integer, "
			+ KEY_APPOINTMENT_DETAIL_PET_ID
			+ " integer, "
			+ KEY_APPOINTMENT_DETAIL_CONTACT_ID + " integer);";

	/**
	 * Database creation sql statement for the Medical table
	 */
	private static final String CREATE_MEDICAL_TABLE = "create table "
			+ DATABASE_TABLE_MEDICAL + " (_id integer primary key autoincrement, "
			+ KEY_MEDICAL_PET_ID + " integer, " + KEY_MEDICAL_TYPE + " text, "
			+ KEY_MEDICAL_NAME + " text, " + KEY_MEDICAL_DATE + " integer, " + KEY_MEDICAL_NOTES
			+ " text);";

	/**
	 * Database creation sql statement for the Migration table
	 */
	private static final String CREATE_MIGRATION_TABLE = "create table "
			+ DATABASE_TABLE_MIGRATION + " (_id integer primary key autoincrement, "
			+ KEY_MIGRATED_DATE + " text);";

	/**
	 * Database creation sql statement for the Petometer Activity table
	 */
	private static final String CREATE_PETOMETER_ACTIVITY_TABLE = "create table "
			+ DATABASE_TABLE_PETOMETER_ACTIVITY + " (_id integer primary key autoincrement, "
			+ KEY_PETOMETER_ACTIVITY_DATETIME + " integer, " + KEY_PETOMETER_ACTIVITY_DISTANCE + " text, " 
			+ KEY_PETOMETER_ACTIVITY_ELAPSED_TIME + " integer, " + KEY_PETOMETER_ACTIVITY_TYPE + " text, "
			+ KEY_PETOMETER_ACTIVITY_PACE + " text);";

	/**
	 * Database creation sql statement for the Petometer Activity Detail table
	 */
	private static final String CREATE_PETOMETER_ACTIVITY_DETAIL_TABLE = "create table "
			+ DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL + " (_id integer primary key autoincrement, "
			+ KEY_PETOMETER_ACTIVITY_ID + " integer, " + KEY_PETOMETER_ACTIVITY_DETAIL_PET_ID + " integer, "
			+ KEY_PETOMETER_ACTIVITY_DETAIL_CALORIES + " text);";

	/**
	 * Only stored here; the constructor opens nothing, and open builds the helper from it.
	 */
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v("PetDbAdapter", "onCreate");
			
			// SQLiteOpenHelper calls this only when the database file does not exist yet. It must
			// therefore build the full current schema, including every table an upgrade step adds.
			// No table declares a foreign key, so the order of these statements does not matter.
			db.execSQL(CREATE_PET_TABLE);
			db.execSQL(CREATE_CONTACT_TABLE);
			db.execSQL(CREATE_APPOINTMENT_TABLE);
			db.execSQL(CREATE_APPOINTMENT_DETAIL_TABLE);
			db.execSQL(CREATE_MEDICAL_TABLE);
			db.execSQL(CREATE_MIGRATION_TABLE);
			db.execSQL(CREATE_PETOMETER_ACTIVITY_TABLE);
			db.execSQL(CREATE_PETOMETER_ACTIVITY_DETAIL_TABLE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v("PetDbAdapter", "onUpgrade");
			
			// apply each version step between the old and the new version
			for (int dbVersion = oldVersion + 1; dbVersion <= newVersion; dbVersion++) {
				// Steps run in ascending order, each exactly once. A database at version 11 opened
				// as 13 runs the step for 12 and then the step for 13. Versions with no case made
				// no schema change and fall through to default.
				switch(dbVersion) {
					case 13:
						// Only databases created before version 13 reach this step. A new install
						// gets these tables from onCreate and never runs onUpgrade, so this plain
						// "create table" never meets an existing table.
						db.execSQL(CREATE_PETOMETER_ACTIVITY_TABLE);
						db.execSQL(CREATE_PETOMETER_ACTIVITY_DETAIL_TABLE);						
						break;
					
					default: break;
				}
			}
			
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public PetDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	private DatabaseHelper mDbHelper;

	private SQLiteDatabase mDb;

	/**
	 * Open the pet database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public PetDbAdapter open() throws SQLException {
		// Each call builds a new helper. The first getWritableDatabase runs onCreate or onUpgrade,
		// and it throws if the file cannot be opened or created. This must run before any other
		// method, because mDbHelper and mDb stay null until then.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes mDb. Call open again before reusing the adapter.
		mDbHelper.close();
	}

	public boolean isOpen() {
		// Throws NullPointerException if open was never called.
		return mDb.isOpen();
	}

	// *****************************************************************
	//
	// Migration operations
	//
	// *****************************************************************

	
	public long createMigrationRecord() {
		
		// Locale.US keeps the digits ASCII whatever the device locale is. The pattern yields a
		// fixed 15-character value in the device's default time zone: eight date digits, an
		// underscore, six time digits. Because the most significant fields come first, the stored
		// texts sort in time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",
	        Locale.US);
	    String currentDateTime = sdf.format(new Date()); // Find todays date
	    
	    ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MIGRATED_DATE, currentDateTime);
	
		// SQLiteDatabase.insert already returns -1 on failure. The catch also turns anything
		// thrown into -1. Callers only ever see a row id or -1, the same as in the other create
		// methods.
		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_MIGRATION, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		
		return lastrow;
	}
	

	/**
	 * Fetch all migration records
	 * 
	 * @return Cursor over all records
	 * @throws SQLException
	 *             if the migration records could not be retrieved
	 */
	public Cursor migrationRecordExists() throws SQLException {
		// Callers test this cursor's row count. An empty cursor means no migration record has been
		// written.
		String myQuery = "select * from " + DATABASE_TABLE_MIGRATION;
		return mDb.rawQuery(myQuery, null);
	}
 
	// *****************************************************************
	//
	// Medical CRUD operations
	//
	// *****************************************************************

	/**
	 * Create a new pet note (medical record) at the creation date If the data
	 * is successfully created return the new rowId for that note, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @param petId
	 * @param type
	 * @param name
	 * @param date
	 * @param notes
	 * @return rowId or -1 if failed
	 */
	public long createMedical(Long petId, String type, String name,
			Long date, String notes) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MEDICAL_NAME, name);
		initialValues.put(KEY_MEDICAL_TYPE, type);
		initialValues.put(KEY_MEDICAL_DATE, date);
		initialValues.put(KEY_MEDICAL_NOTES, notes);
		initialValues.put(KEY_MEDICAL_PET_ID, petId);

		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_MEDICAL, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	public boolean updateMedical(long rowId, String name,
			Long date, String notes) {
		ContentValues args = new ContentValues();
		args.put(KEY_MEDICAL_NAME, name);
		args.put(KEY_MEDICAL_DATE, date);
		args.put(KEY_MEDICAL_NOTES, notes);

		// Type and pet_id keep the values given at creation. A null date or notes clears that
		// column.
		return mDb.update(DATABASE_TABLE_MEDICAL, args, KEY_ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Return a Cursor positioned at the medical note that matches the given
	 * rowId
	 * 
	 * @return Cursor positioned to matching note, if found
	 */
	public Cursor fetchMedical(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_MEDICAL, new String[] {
				KEY_ROWID, KEY_MEDICAL_NAME, KEY_MEDICAL_TYPE, KEY_MEDICAL_DATE,
				KEY_MEDICAL_NOTES }, KEY_ROWID + "=" + rowId, null, null, null,
				null, null);
		if (mCursor != null) {
			// The result of moveToFirst is not checked. When no row matches, the cursor is empty,
			// so callers check getCount or the position before reading. The same holds for the
			// other fetches that call moveToFirst.
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor over the medical notes of a given type for a pet
	 * 
	 * @return Cursor over matching notes
	 */
	public Cursor fetchMedicalByPetByType(Long petId, String medtype) throws SQLException {
		String myQuery = "select m.* from " + DATABASE_TABLE_MEDICAL + " m "
				+ " where m.pet_id=" + petId + " and m.type=?";
		// medtype is bound as a parameter; a null medtype binds the text "null". The cursor is not
		// moved, so callers start before the first row.
		return mDb.rawQuery(myQuery, new String[] { String.valueOf(medtype) });

	}

	/**
	 * Return a Cursor over the medical notes of a particular pet, together
	 * with the pet's name, ordered by type
	 * 
	 * @return Cursor over matching notes
	 */
	public Cursor fetchMedicalByPet(Long petId) throws SQLException {
		// The result has two columns called name: the pet's from p.name first, then the note's
		// from m.*. Only their position tells them apart. A petId with no pet row or no notes
		// gives an empty cursor. A null petId turns the clause into "_id=null", which matches
		// nothing.
		String myQuery = "select p.name, m.* from " + DATABASE_TABLE_PET + " p "
				+ " inner join " + DATABASE_TABLE_MEDICAL + " m "
				+ " on p._id = m.pet_id " + " where p._id=" + petId
				+ " order by m.type";
		return mDb.rawQuery(myQuery, null);

	}

	/**
	 * Return a Cursor over the medical notes of a particular pet
	 * 
	 * @return Cursor over matching notes
	 */
	public Cursor fetchMedicalByPetOnlyMedical(Long petId) throws SQLException {
		String myQuery = "select m.* from " + DATABASE_TABLE_MEDICAL
				+ " m where m.pet_id=" + petId;
		return mDb.rawQuery(myQuery, null);

	}

	/**
	 * Delete all medical notes related to this pet
	 * 
	 * @param petId
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteMedical(long petId) {

		// This deletes by pet id and removes all of that pet's notes. deleteMedicalByRowId removes
		// a single note.
		return mDb.delete(DATABASE_TABLE_MEDICAL, KEY_MEDICAL_PET_ID + "="
				+ petId, null) > 0;
	}

	public boolean deleteMedicalByRowId(long rowId) {
		return mDb.delete(DATABASE_TABLE_MEDICAL, KEY_ROWID + "=" + rowId,
				null) > 0;
	}

	// *****************************************************************
	//
	// Pet CRUD operations
	//
	// *****************************************************************

	/**
	 * Create a pet using the details provided. If the pet is successfully
	 * created return the new rowId for that pet, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @param name
	 * @param birthday
	 * @return rowId or -1 if failed
	 */
	public long createPet(String name, String birthday, String species,
			String gender, String breed, String photo, Long vet, Long groomer) {
		Log.v("createRPet", "1 title=" + name + ",birthday=" + birthday);
		Log.v("createRPet", "1 species=" + species + ",gender=" + gender);

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PET_NAME, name);
		initialValues.put(KEY_PET_BREED, breed);
		initialValues.put(KEY_PET_BIRTHDAY, birthday);
		initialValues.put(KEY_PET_SPECIES, species);
		initialValues.put(KEY_PET_GENDER, gender);
		initialValues.put(KEY_PET_PHOTO, photo);
		initialValues.put(KEY_PET_PRIMARY_VET_ID, vet);
		initialValues.put(KEY_PET_GROOMER_ID, groomer);

		long lastrow = -1;
		try {
		    // name is declared not null, so a null name makes the insert fail and return -1. A
		    // null vet or groomer stores NULL. Kennel, emergency vet and the identification fields
		    // start as NULL and are filled by updatePetContact and updatePetIdentification.
		    lastrow = mDb.insert(DATABASE_TABLE_PET, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	/**
	 * Delete the pet with the given rowId
	 * 
	 * @param rowId
	 *            id of pet to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePet(long rowId) {

		// The schema declares no foreign keys, so this removes only the pet row. Its medical
		// notes, contacts and appointment details stay until the caller runs deleteMedical,
		// deleteContactByPetId and deleteAppointmentDetailPetOnly. Rows left behind drop out of
		// the joined fetches, which all inner join on the pet table.
		return mDb.delete(DATABASE_TABLE_PET, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all pets in the database
	 * 
	 * @return Cursor over all pets
	 */
	public Cursor fetchAllPets() {

		// There is no order by, and the cursor is not moved. Only these columns are returned; the
		// other pet fields come from fetchPet.
		return mDb.query(DATABASE_TABLE_PET, new String[] { KEY_ROWID,
				KEY_PET_NAME, KEY_PET_BIRTHDAY, KEY_PET_BREED, KEY_PET_GENDER,
				KEY_PET_SPECIES, KEY_PET_PRIMARY_VET_ID, KEY_PET_GROOMER_ID,
				KEY_PET_KENNEL_ID, KEY_PET_PHOTO, KEY_PET_WEIGHT }, null, null,
				null, null, null);
	}

	/**
	 * Return a Cursor positioned at the pet that matches the given rowId
	 * 
	 * @param rowId
	 *            id of pet to retrieve
	 * @return Cursor positioned to matching pet, if found
	 * @throws SQLException
	 *             if pet could not be found/retrieved
	 */
	public Cursor fetchPet(long rowId) throws SQLException {

		// This column list mirrors CREATE_PET_TABLE. A new pet column needs to be added here, to
		// the CREATE statement and to an onUpgrade step.
		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE_PET, new String[] { KEY_ROWID,
				KEY_PET_NAME, KEY_PET_BREED, KEY_PET_BIRTHDAY, KEY_PET_CHIP_NO,
				KEY_PET_COAT, KEY_PET_COLOR, KEY_PET_DATE_ADDED,
				KEY_PET_DATE_OWNED, KEY_PET_EMERGENCY_VET_ID, KEY_PET_EYE_COLOR,
				KEY_PET_GENDER, KEY_PET_GROOMER_ID, KEY_PET_KENNEL_ID,
				KEY_PET_LICENSE_NO, KEY_PET_NICK_NAME, KEY_PET_PEDIGREE,
				KEY_PET_PHOTO, KEY_PET_PRICE, KEY_PET_PRIMARY_VET_ID,
				KEY_PET_SPAY_NEUTERED, KEY_PET_SPECIES, KEY_PET_TAG_NO,
				KEY_PET_WEIGHT, KEY_PET_CONTACT_ID, KEY_PET_MARKINGS },

		KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * The cursor holds the single weight column, stored as text, positioned on the row if one
	 * matches.
	 */
	public Cursor fetchPetWeight(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_PET, new String[] { KEY_PET_WEIGHT },
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the pet using the details provided. The pet to be updated is
	 * specified using the rowId, and it is altered to use the details values
	 * passed in
	 * 
	 * @param rowId
	 *            id of pet to update
	 * @param nm
	 *            value to set pet name to
	 * @param bdy
	 *            value to set birthday to
	 * @return true if the pet was successfully updated, false otherwise
	 */
	public boolean updatePet(long rowId, String nm, String bdy, String spc,
			String gen, String brd, String pht, Long vet, Long grmr) {
		ContentValues args = new ContentValues();
		args.put(KEY_PET_NAME, nm);
		args.put(KEY_PET_BIRTHDAY, bdy);
		args.put(KEY_PET_SPECIES, spc);
		args.put(KEY_PET_GENDER, gen);
		args.put(KEY_PET_BREED, brd);
		args.put(KEY_PET_PHOTO, pht);
		args.put(KEY_PET_PRIMARY_VET_ID, vet);
		args.put(KEY_PET_GROOMER_ID, grmr);

		// The kennel id is left as it is. A null vet or grmr clears that link.
		return mDb.update(DATABASE_TABLE_PET, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Update the pet's contact info
	 * 
	 * @return true if the pet was successfully updated, false otherwise
	 */
	public boolean updatePetContact(long rowId, Long contactid, String cnttyp) {
		ContentValues args = new ContentValues();
		// cnttyp must not be null. Only "veterinarian", "groomer" and "kennel" set a column. Any
		// other value leaves args empty, and SQLiteDatabase.update throws IllegalArgumentException
		// for empty values instead of returning false. The emergency vet column is never set here.
		if (cnttyp.equals("veterinarian")) {
			args.put(KEY_PET_PRIMARY_VET_ID, contactid);
		} else if (cnttyp.equals("groomer")) {
			args.put(KEY_PET_GROOMER_ID, contactid);
		} else if (cnttyp.equals("kennel")) {
			args.put(KEY_PET_KENNEL_ID, contactid);
		}

		return mDb.update(DATABASE_TABLE_PET, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Update the pet's identification
	 * 
	 * @param rowId
	 * @param weight
	 * @param spayneutered
	 * @param nickname
	 * @param color
	 * @param eye
	 * @param coat
	 * @param markings
	 * @param tag
	 * @param chip
	 * @param license
	 * @param pedigree
	 * @param acquired
	 * @param price
	 * @return true if the pet was successfully updated, false otherwise
	 */
	public boolean updatePetIdentification(long rowId, String weight,
			String spayneutered, String nickname, String color, String eye,
			String coat, String markings, String tag, String chip,
			String license, String pedigree, String acquired, String price) {
		ContentValues args = new ContentValues();
		// Every identification field is overwritten, so a null argument clears its column. Price,
		// weight and acquired are stored as text.
		args.put(KEY_PET_WEIGHT, weight);
		args.put(KEY_PET_SPAY_NEUTERED, spayneutered);
		args.put(KEY_PET_NICK_NAME, nickname);
		args.put(KEY_PET_COLOR, color);
		args.put(KEY_PET_EYE_COLOR, eye);
		args.put(KEY_PET_COAT, coat);
		args.put(KEY_PET_MARKINGS, markings);
		args.put(KEY_PET_TAG_NO, tag);
		args.put(KEY_PET_CHIP_NO, chip);
		args.put(KEY_PET_LICENSE_NO, license);
		args.put(KEY_PET_PEDIGREE, pedigree);
		args.put(KEY_PET_DATE_OWNED, acquired);
		args.put(KEY_PET_PRICE, price);

		return mDb.update(DATABASE_TABLE_PET, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// *****************************************************************
	//
	// Contact CRUD operations
	//
	// *****************************************************************

	/**
	 * Create a new contact in the database. If the contact is successfully
	 * created return the new rowId for that contact, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createContact(String id, String nm, String ad, String cit,
			String st, String zip, String email, String phone, String pref,
			String type, Integer petid, Integer ev, String lon, String lat) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CONTACT_ID, id);
		initialValues.put(KEY_CONTACT_NAME, nm);
		initialValues.put(KEY_CONTACT_STREET_ADDRESS, ad);
		initialValues.put(KEY_CONTACT_CITY, cit);
		initialValues.put(KEY_CONTACT_STATE, st);
		initialValues.put(KEY_CONTACT_ZIPCODE, zip);
		initialValues.put(KEY_CONTACT_EMAIL, email);
		initialValues.put(KEY_CONTACT_PREFERRED, pref);
		initialValues.put(KEY_CONTACT_TYPE, type);
		initialValues.put(KEY_CONTACT_PHONE, phone);
		initialValues.put(KEY_CONTACT_PET_ID, petid);
		initialValues.put(KEY_CONTACT_EMERGENCY_VET, ev);
		initialValues.put(KEY_CONTACT_LONGITUDE, lon);
		initialValues.put(KEY_CONTACT_LATITUDE, lat);

		long lastrow = -1;
		try {
		    // contactId and name are the only not-null columns. A null id or nm makes this return
		    // -1.
		    lastrow = mDb.insert(DATABASE_TABLE_CONTACT, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	/**
	 * Update the contact using the details provided.
	 * 
	 * @param id
	 *            row id of contact to update
	 * @return true if the contact was successfully updated, false otherwise
	 */
	public boolean updateContact(Long id, String cid, String name,
			String streetAddress, String city, String state, String zipCode,
			String email, String phone, String preferred, String type,
			Integer emergencyVet, String longitude, String latitude) {
		ContentValues args = new ContentValues();
		args.put(KEY_CONTACT_NAME, name);
		args.put(KEY_CONTACT_STREET_ADDRESS, streetAddress);
		args.put(KEY_CONTACT_CITY, city);
		args.put(KEY_CONTACT_STATE, state);
		args.put(KEY_CONTACT_ZIPCODE, zipCode);
		args.put(KEY_CONTACT_EMAIL, email);
		args.put(KEY_CONTACT_PHONE, phone);
		args.put(KEY_CONTACT_PREFERRED, preferred);
		args.put(KEY_CONTACT_TYPE, type);
		args.put(KEY_CONTACT_EMERGENCY_VET, emergencyVet);
		args.put(KEY_CONTACT_LONGITUDE, longitude);
		args.put(KEY_CONTACT_LATITUDE, latitude);

		// pet_id is not among the columns written here; it changes only through
		// updateContactPetId. A null emergencyVet stores NULL, which fetchEmergencyContact does
		// not match. A null id matches no row and returns false.
		return mDb.update(DATABASE_TABLE_CONTACT, args, KEY_ROWID + "=" + id,
				null) > 0;
	}

	/**
	 * Update the contact's pet id. Used to tie the vet to a pet
	 * 
	 * @param id
	 *            id of contact to update
	 * @param petId
	 *            id of pet to whom this contact is tied
	 * @return true if the contact was successfully updated, false otherwise
	 */
	public boolean updateContactPetId(Long id, Long petId) {
		ContentValues args = new ContentValues();
		// A null petId stores NULL, which unties the contact from every pet. A null id matches no
		// row.
		args.put(KEY_CONTACT_PET_ID, petId);
		return mDb.update(DATABASE_TABLE_CONTACT, args, KEY_ROWID + "=" + id,
				null) > 0;
	}

	/**
	 * Return a Cursor positioned at the contact that matches the given rowId
	 * 
	 * @param rowId
	 *            id of contact to retrieve
	 * @return Cursor positioned to matching contact, if found
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchContact(Long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT, new String[] {
				KEY_ROWID, KEY_CONTACT_ID, KEY_CONTACT_NAME,
				KEY_CONTACT_STREET_ADDRESS, KEY_CONTACT_CITY,
				KEY_CONTACT_STATE, KEY_CONTACT_ZIPCODE, KEY_CONTACT_EMAIL,
				KEY_CONTACT_PREFERRED, KEY_CONTACT_TYPE, KEY_CONTACT_PHONE,
				KEY_CONTACT_PET_ID, KEY_CONTACT_EMERGENCY_VET,
				KEY_CONTACT_LONGITUDE, KEY_CONTACT_LATITUDE },

		KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor positioned at a contact that matches the given type
	 * 
	 * @return Cursor positioned to matching contact, if found
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchContactsByType(String type) throws SQLException {

		// The cursor holds every contact of this type, positioned on the first. A null type binds
		// the text "null", as in verifyContactById.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT, new String[] {
				KEY_ROWID, KEY_CONTACT_ID, KEY_CONTACT_NAME,
				KEY_CONTACT_STREET_ADDRESS, KEY_CONTACT_CITY,
				KEY_CONTACT_STATE, KEY_CONTACT_ZIPCODE, KEY_CONTACT_EMAIL,
				KEY_CONTACT_PREFERRED, KEY_CONTACT_TYPE, KEY_CONTACT_PHONE,
				KEY_CONTACT_PET_ID, KEY_CONTACT_EMERGENCY_VET,
				KEY_CONTACT_LONGITUDE, KEY_CONTACT_LATITUDE },

		KEY_CONTACT_TYPE + "=?", new String[] { String.valueOf(type) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor positioned at the emergency contact
	 * 
	 * @return Cursor positioned to matching contact, if found
	 * @throws SQLException
	 *             if contact could not be found/retrieved
	 */
	public Cursor fetchEmergencyContact() throws SQLException {

		// Matches rows whose flag is exactly 1. Several contacts can carry it. Calling
		// setContactEmergencyFlagToDefault before flagging one contact keeps this cursor to a
		// single row.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT, new String[] {
				KEY_ROWID, KEY_CONTACT_ID, KEY_CONTACT_NAME,
				KEY_CONTACT_STREET_ADDRESS, KEY_CONTACT_CITY,
				KEY_CONTACT_STATE, KEY_CONTACT_ZIPCODE, KEY_CONTACT_EMAIL,
				KEY_CONTACT_PREFERRED, KEY_CONTACT_TYPE, KEY_CONTACT_PHONE,
				KEY_CONTACT_PET_ID, KEY_CONTACT_EMERGENCY_VET,
				KEY_CONTACT_LONGITUDE, KEY_CONTACT_LATITUDE },

		KEY_CONTACT_EMERGENCY_VET + "= 1", null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Check whether a contact with the given contact id exists
	 * 
	 * @param id
	 *            contact id to look for
	 * @return true if a matching contact exists, false otherwise
	 * @throws SQLException
	 *             if contact could not be retrieved
	 */
	public boolean verifyContactById(String id) throws SQLException {

		// String.valueOf on a null id binds the text "null". A null id therefore matches only a
		// contact whose contactId is literally that text. The result only depends on whether a
		// first row exists.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT, new String[] {
				KEY_ROWID, KEY_CONTACT_NAME },

		KEY_CONTACT_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);

		Boolean exists = false;

		if (mCursor.moveToFirst()) {
			exists = true;
		}
		mCursor.close();

		return exists;

	}

	/**
	 * Check whether a contact tied to the given pet exists
	 * 
	 * @param id
	 *            id of the pet
	 * @return true if a matching contact exists, false otherwise
	 * @throws SQLException
	 *             if contact could not be retrieved
	 */
	public boolean verifyContactByPetId(Long id) throws SQLException {
		// A null id makes the clause "pet_id=null", which matches no row, so this returns false.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_CONTACT, new String[] {

				KEY_ROWID, KEY_CONTACT_NAME }, KEY_CONTACT_PET_ID + "=" + id,

		null, null, null, null, null);

		Boolean exists = false;

		if (mCursor.moveToFirst()) {
			exists = true;
		}
		mCursor.close();

		return exists;

	}

	/**
	 * Delete the contacts tied to the given pet
	 * 
	 * @param petId
	 *            id of the pet whose contacts are deleted
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteContactByPetId(long petId) {

		return mDb.delete(DATABASE_TABLE_CONTACT, KEY_CONTACT_PET_ID + "="
				+ petId, null) > 0;
	}

	// *****************************************************************
	//
	// Appointment CRUD operations
	//
	// *****************************************************************

	/**
	 * Create a new appointment using the details provided. If the appointment
	 * is successfully created return the new rowId for that appointment,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @param title
	 * @param type
	 * @param fromdate
	 * @param notes
	 * @return rowId or -1 if failed
	 */
	public long createAppointment(String title, String type, long fromdate,
			String notes, String petnames) {
		ContentValues initialValues = new ContentValues();
		// fromdate is stored in an integer column, which the by-pet fetch orders on.
		initialValues.put(KEY_APPOINTMENT_TITLE, title);
		initialValues.put(KEY_APPOINTMENT_TYPE, type);
		initialValues.put(KEY_APPOINTMENT_FROMDATE, fromdate);
		initialValues.put(KEY_APPOINTMENT_NOTES, notes);
		initialValues.put(KEY_APPOINTMENT_PET_NAMES, petnames);

		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_APPOINTMENT, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
		
	}

	/**
	 * Delete the appointment with the given rowId
	 * 
	 * @param rowId
	 *            id of appointment to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAppointment(long rowId) {

		// This removes only the appointment row. Its detail rows go through
		// deleteAppointmentDetail with the same id.
		return mDb.delete(DATABASE_TABLE_APPOINTMENT, KEY_ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Return a Cursor over the list of all appointments in the database
	 * 
	 * @return Cursor over all appointments
	 */
	public Cursor fetchAllAppointments() {
		// There is one row per pet linked to an appointment. An appointment with no detail rows,
		// or whose pets were all deleted, does not appear. There is no order by, so row order is
		// whatever SQLite yields, and the cursor is not moved.
		String queryAllAppointments = "select appt.*, detail.pet_id, p.name, p.photo from "
				+ DATABASE_TABLE_APPOINTMENT
				+ " appt inner join "
				+ DATABASE_TABLE_APPOINTMENT_DETAIL
				+ " detail "
				+ "on detail.appointmentId = appt._id "
				+ "inner join "
				+ DATABASE_TABLE_PET + " p " + "on detail.pet_id = p._id ";
		return mDb.rawQuery(queryAllAppointments, null);

	}

	/**
	 * Return a Cursor over the list of all appointments related to a particular
	 * pet in the database
	 * 
	 * @return Cursor over all appointments
	 */
	public Cursor fetchAllAppointmentsByPet(long petId) {
		// appointmentFromDate is an integer column, so this orders numerically, earliest first.
		String queryApptByPet = "select appt.*, detail.pet_id, "
				+ "p.name, p.photo from " + DATABASE_TABLE_APPOINTMENT
				+ " appt inner join " + DATABASE_TABLE_APPOINTMENT_DETAIL
				+ " detail " + "on detail.appointmentId = appt._id "
				+ "inner join " + DATABASE_TABLE_PET + " p "
				+ "on detail.pet_id = p._id " + " where detail.pet_id=? "
				+ " order by appt.appointmentFromDate";
		Cursor mCursor = mDb.rawQuery(queryApptByPet,
				new String[] { String.valueOf(petId) });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the appointment that matches the given
	 * rowId
	 * 
	 * @param rowId
	 *            id of appointment to retrieve
	 * @return Cursor positioned to matching appointment, if found
	 * @throws SQLException
	 *             if appointment could not be found/retrieved
	 */
	public Cursor fetchAppointment(long rowId) throws SQLException {
		// An appointment linked to several pets yields one row per pet. The cursor sits on the
		// first of them.
		String query = "select appt.*, detail.pet_id, p.name from "
				+ DATABASE_TABLE_APPOINTMENT + " appt inner join "
				+ DATABASE_TABLE_APPOINTMENT_DETAIL + " detail "
				+ "on appt._id = detail.appointmentId " + "inner join "
				+ DATABASE_TABLE_PET + " p " + "on p._id = detail.pet_id "
				+ "where appt._id=?";

		Cursor mCursor = mDb.rawQuery(query,
				new String[] { String.valueOf(rowId) });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the appointment using the details provided. The appointment to be
	 * updated is specified using the rowId, and it is altered to use the
	 * details values passed in
	 * 
	 * @param rowId
	 *            id of appointment to update
	 * @param title
	 *            value to set appointment title to
	 * @param type
	 *            value to set type to
	 * @param fromdate
	 * @return true if the appointment was successfully updated, false otherwise
	 */
	public boolean updateAppointment(long rowId, String title, String type,
			long fromdate, String notes, String petnames) {
		ContentValues args = new ContentValues();
		args.put(KEY_APPOINTMENT_TITLE, title);
		args.put(KEY_APPOINTMENT_TYPE, type);
		args.put(KEY_APPOINTMENT_FROMDATE, fromdate);
		args.put(KEY_APPOINTMENT_NOTES, notes);
		args.put(KEY_APPOINTMENT_PET_NAMES, petnames);

		return mDb.update(DATABASE_TABLE_APPOINTMENT, args, KEY_ROWID + "="
				+ rowId, null) > 0;
	}

	/**
	 * Create a new appointment detail using the details provided. If the
	 * detail is successfully created return the new rowId for it, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @param appointmentId
	 * @param petid
	 * @return rowId or -1 if failed
	 */
	public long createAppointmentDetail(Long appointmentId, int petid) {
		ContentValues initialValues = new ContentValues();
		// petid is an int while pet _id is a 64-bit integer. Pets whose id exceeds
		// Integer.MAX_VALUE cannot be linked through this method.
		initialValues.put(KEY_APPOINTMENT_DETAIL_ID, appointmentId);
		initialValues.put(KEY_APPOINTMENT_DETAIL_PET_ID, petid);

		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_APPOINTMENT_DETAIL, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	/**
	 * Return a Cursor over the appointment details, with pet names, of the
	 * given appointmentId
	 * 
	 * @param rowId
	 *            id of appointment related to detail to retrieve
	 * @return Cursor over matching details
	 */
	public Cursor fetchAppointmentDetail(long rowId) {
		String query = "select detail.*, p.name " + " from "
				+ DATABASE_TABLE_APPOINTMENT_DETAIL + " detail "
				+ "inner join " + DATABASE_TABLE_PET + " p "
				+ "on detail.pet_id = p._id "
				+ "where detail.appointmentId=?";
		Cursor mCursor = mDb.rawQuery(query,
				new String[] { String.valueOf(rowId) });
		// Unlike the other appointment fetches, this cursor is left before the first row. Callers
		// advance it themselves. It has one row per pet still present in the pet table.
		return mCursor;
	}

	/**
	 * Delete the appointment detail of the given appointment and pet
	 * 
	 * @param rowId
	 *            id of appointment
	 * @param petId
	 *            id of pet
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAppointmentDetailPet(long rowId, long petId) {

		// This removes one pet from one appointment. The appointment row stays even when no pets
		// remain, and it then drops out of the joined fetches.
		return mDb.delete(DATABASE_TABLE_APPOINTMENT_DETAIL,
				KEY_APPOINTMENT_DETAIL_ID + "=" + rowId + " and "
						+ KEY_APPOINTMENT_DETAIL_PET_ID + "=" + petId, null) > 0;
	}

	/**
	 * Delete the appointment details with the given petId
	 * 
	 * @param petId
	 *            id of pet whose appointment details are deleted
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAppointmentDetailPetOnly(long petId) {

		// This removes the pet from every appointment. The appointment rows themselves stay.
		return mDb.delete(DATABASE_TABLE_APPOINTMENT_DETAIL,
				" " + KEY_APPOINTMENT_DETAIL_PET_ID + "=" + petId, null) > 0;
	}

	/**
	 * Delete all the appointment details with the given rowId
	 * 
	 * @param rowId
	 *            id of appointment to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAppointmentDetail(long rowId) {

		return mDb.delete(DATABASE_TABLE_APPOINTMENT_DETAIL, KEY_APPOINTMENT_DETAIL_ID
				+ "=" + rowId, null) > 0;
	}

	/**
	 * Reset the emergency flag of all contacts to neutral
	 * 
	 * @return true if any contact was updated, false otherwise
	 */
	public boolean setContactEmergencyFlagToDefault() {
		ContentValues args = new ContentValues();
		args.put(KEY_CONTACT_EMERGENCY_VET, 0);
		// There is no where clause, so every contact gets 0. This returns false only when the
		// contact table is empty.
		return mDb.update(DATABASE_TABLE_CONTACT, args, null, null) > 0;
	}

	/**
	 * Create a new petometer activity in the database. If the activity is successfully
	 * created return the new rowId for that activity, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createPetometerActivity(long datetime, String distance, long elapsed_time,
			String type, String pace) {
		
		ContentValues args = new ContentValues();
		// distance and pace are text columns, so SQL ordering or arithmetic on them works on
		// strings. datetime and elapsed_time are integers.
		args.put(KEY_PETOMETER_ACTIVITY_DATETIME, datetime);
		args.put(KEY_PETOMETER_ACTIVITY_DISTANCE, distance);
		args.put(KEY_PETOMETER_ACTIVITY_ELAPSED_TIME, elapsed_time);
		args.put(KEY_PETOMETER_ACTIVITY_TYPE, type);
		args.put(KEY_PETOMETER_ACTIVITY_PACE, pace);

		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_PETOMETER_ACTIVITY, null, args);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	/**
	 * Create a new petometer activity detail in the database. If the activity detail is successfully
	 * created return the new rowId for that detail, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createPetometerActivityDetail(Long activityId, int petId, String calories) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PETOMETER_ACTIVITY_ID, activityId);
		// petId is an int here too, with the same limit as createAppointmentDetail. Calories are
		// stored as text.
		initialValues.put(KEY_PETOMETER_ACTIVITY_DETAIL_PET_ID, petId);
		initialValues.put(KEY_PETOMETER_ACTIVITY_DETAIL_CALORIES, calories);

		long lastrow = -1;
		try {
		    lastrow = mDb.insert(DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL, null, initialValues);
		 } catch (Exception e) {
		    ; // do nothing
		 }		
		return lastrow;
	}

	/**
	 * Return a Cursor over the petometer history of a pet, newest first
	 * 
	 * @return Cursor over the pet's activities
	 */
	public Cursor fetchAllPetometerHistoryByPet(long petId) {
		// The join on the pet table drops details whose pet row was deleted. Newest activities
		// come first by the integer datetime. detail.activityId repeats pa._id.
		String queryPetometerHistoryByPet = "select pa.*, detail.activityId, "
				+ "detail.calories from " + DATABASE_TABLE_PETOMETER_ACTIVITY
				+ " pa inner join " + DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL
				+ " detail " + "on detail.activityId = pa._id "
				+ "inner join " + DATABASE_TABLE_PET + " p "
				+ "on detail.pet_id = p._id " + " where detail.pet_id=? "
				+ " order by pa.datetime DESC";
		Cursor mCursor = mDb.rawQuery(queryPetometerHistoryByPet,
				new String[] { String.valueOf(petId) });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor over the list of all calories related to the activity id 
	 * in the petometer activity detail table
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllPetometerHistoryByActivityId(long activityId) {
		// There is one row per pet linked to the activity, with calories as text.
		String queryCaloriesByActivityId = "select detail.activityId, "
				+ "detail.calories from " + DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL
				+ " detail "
				+ "where detail.activityId=?";
		Cursor mCursor = mDb.rawQuery(queryCaloriesByActivityId,
				new String[] { String.valueOf(activityId) });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Delete the petometer activity with the given rowId
	 * 
	 * @param rowId
	 *            id of activity to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePetometerActivity(long rowId) {
		// This removes only the activity row. Its detail rows go through
		// deletePetometerActivityDetailAll with the same id.
		return mDb.delete(DATABASE_TABLE_PETOMETER_ACTIVITY, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Delete the petometer activity detail for a pet with the given rowId
	 * 
	 * @param rowId
	 *            id of activity to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePetometerActivityDetailSinglePet(long rowId, long petId) {
		// This removes only this pet's link. The activity row and other pets' details stay.
		return mDb.delete(DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL, KEY_PETOMETER_ACTIVITY_ID + "=" 
			+ rowId + " and " + KEY_PETOMETER_ACTIVITY_DETAIL_PET_ID + "= " + petId, null) > 0;
	}

	/**
	 * Delete the petometer activity detail for all pets with the given rowId
	 * 
	 * @param rowId
	 *            id of activity to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deletePetometerActivityDetailAll(long rowId) {
		// This removes every detail row of the activity but not the activity itself;
		// deletePetometerActivity removes that.
		return mDb.delete(DATABASE_TABLE_PETOMETER_ACTIVITY_DETAIL, KEY_PETOMETER_ACTIVITY_ID + "=" 
			+ rowId, null) > 0;
	}

}
