/*
 * Reads and writes three legacy SQLite tables (surveys, responses and pending surveys) through the
 * open helper taken from AppDb, so they live in that database's file. One lazily created instance
 * holds that helper, and most queries and deletes serialize on a private lock object; the survey
 * and response inserts, selectSurvey, deleteResponse and the table drop do not take it. Some
 * response queries and the summary reader keep only rows of the client and user read from the
 * SurveyApp application object. The "all" readers and entity converters return every row and map
 * it to FormEntity, FormResponseEntity or PendingFormEntity. insertPending deletes a client and
 * user's pending rows before inserting the new one.
 */
package info.obvobex.surveyapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import info.obvobex.formslib.models.FormResponseDAO;
import info.obvobex.formslib.models.FormResponseLegacy;
import info.obvobex.formslib.models.FormSummaryDAO;
import info.obvobex.surveyapp.app.SurveyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SQLite database driver for the legacy survey tables, running on the open helper of the Room database.
 *
 * @deprecated Replaced by Room App Database
 * @see AppDb
 */
@Deprecated
public class DBHistoryHandler {

    /**
     * Shared instance, created on the first getInstance call and returned unchanged by every later
     * call.
     */
    private static DBHistoryHandler dbHistoryHandlerInstance;
    /**
     * Used to reach the SurveyApp application object, which supplies the current client and user
     * for the filtered queries.
     */
    private Context context;
    /**
     * Open helper of the AppDb database; every method asks it for a writable or readable handle at
     * the moment it runs the statement.
     */
    private SupportSQLiteOpenHelper dbHelper;
    /**
     * Log tag for the insert and delete messages; it is empty, so those lines carry no tag text.
     */
    private String tag = "";
    /**
     * Monitor shared by the synchronized methods; a method that does not take it can run at the
     * same time as one that does.
     */
    private final Object lock = new Object();

    /****************************************************************************************************************************
     * SQL
     ****************************************************************************************************************************/

    private static final String DB_TABLE_PENDING = "pending_surveys";
    private static final String FIELD_ID_PENDING = "id";
    private static final String FIELD_JSON_SURVEY = "survey";
    private static final String FIELD_JSON_RESPONSE = "response";
    private static final String FIELD_POI_GROUPS = "poi_group_ids";
    private static final String FIELD_POSITION = "position";
    private static final String FIELD_SURVEY_ID = "survey_id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TIMESTAMP = "timestamp";
    /**
     * Package-visible, like the checksum and poi_id names, so other classes in this package can
     * refer to these columns.
     */
    static final String FIELD_WORK_ID = "work_id";
    private static final String FIELD_USER = "user";
    private static final String FIELD_CLIENT = "client";
    /**
     * Primary key of the surveys table; the caller supplies its value, so it is not auto-assigned.
     */
    private static final String FIELD_ID_SURVEYS = "identification_number_survey";
    private static final String FIELD_TITLE_SURVEYS = "title_survey";
    static final String FIELD_CHECKSUM = "checksum_survey";
    /**
     * Holds a comma-separated list of ids as text; selectAllSurveySummaries parses it with
     * toLongArray.
     */
    private static final String FIELD_POIS = "poi_ids";
    private static final String FIELD_ID_RESPONSES = "id_response";
    static final String FIELD_POI_ID = "poi_id";

    static final String DB_TABLE_RESPONSES = "responses";
    static final String DB_TABLE_SURVEYS = "surveys";
    /**
     * Response rows get an auto-increment id; work_id is the one data column that allows NULL, and
     * insertResponse never sets it.
     */
    static final String DB_CREATE_TABLE_RESPONSES = "CREATE TABLE IF NOT EXISTS "+DB_TABLE_RESPONSES+" ("
            +FIELD_ID_RESPONSES+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            +FIELD_SURVEY_ID+" number not null,"
            +FIELD_NAME+" text not null, "
            +FIELD_CLIENT+" text not null, "
            +FIELD_USER+" text not null, "
            +FIELD_TIMESTAMP+" number not null, "
            +FIELD_WORK_ID+" number, "
            +FIELD_JSON_RESPONSE+" text not null);";

    /**
     * Because the id is a plain primary key, an insert with CONFLICT_REPLACE for an existing id
     * replaces that row rather than adding another.
     */
    static final String DB_CREATE_TABLE_SURVEYS = "CREATE TABLE IF NOT EXISTS "+DB_TABLE_SURVEYS+" ("
            +FIELD_ID_SURVEYS+" integer PRIMARY KEY, "
            +FIELD_CLIENT+" text not null, "
            +FIELD_TITLE_SURVEYS+" text , "
            +FIELD_CHECKSUM+" text, "
            +FIELD_POIS+" text, "
            +FIELD_POI_GROUPS+" text, "
            +FIELD_JSON_SURVEY+" text not null);";

    /*  Pending Surveys table
     */
    static final String DB_CREATE_TABLE_PENDING_SURVEYS = "CREATE TABLE IF NOT EXISTS "+DB_TABLE_PENDING+" ("
            +FIELD_ID_PENDING+" integer PRIMARY KEY AUTOINCREMENT, "
            +FIELD_CLIENT+" text not null, "
            +FIELD_USER+" text not null, "
            +FIELD_JSON_SURVEY+" text not null, "
            +FIELD_JSON_RESPONSE+" text not null, "
            +FIELD_POSITION+" integer not null);";

    static final int DB_VERSION = 7;
    static final String DB_NAME = "quetalito.db";


    /**
     * Creates the instance with the given context on the first call only; later calls ignore their
     * argument and return the same object.
     */
    public static DBHistoryHandler getInstance(Context context) {
        if (dbHistoryHandlerInstance == null) {
            dbHistoryHandlerInstance = new DBHistoryHandler(context);
        }

        return dbHistoryHandlerInstance;
    }

    /**
     * Takes the open helper from AppDb's own instance, so this class opens no separate database
     * file.
     */
    private DBHistoryHandler(Context context) {
        this.context = context;
        dbHelper = AppDb.Companion.getInstance(context).getOpenHelper();
    }

    /**
     * Writes one survey row with CONFLICT_REPLACE, so calling twice with id 12 leaves a single row
     * holding the second call's values. insert returns -1 on failure, so the result is true
     * exactly when a row id of zero or more comes back.
     */
    public boolean insertSurvey(long id,String title, String client,String checksum,String survey, String poiIds, String poi_groups) {
        ContentValues values = new ContentValues(7);
        values.put(FIELD_JSON_SURVEY, survey);
        values.put(FIELD_ID_SURVEYS, id);
        values.put(FIELD_TITLE_SURVEYS, title);
        values.put(FIELD_CHECKSUM, checksum);
        values.put(FIELD_CLIENT, client);
        values.put(FIELD_POIS, poiIds);
        values.put(FIELD_POI_GROUPS, poi_groups);
        long result = dbHelper.getWritableDatabase().insert(DB_TABLE_SURVEYS, SQLiteDatabase.CONFLICT_REPLACE, values);
        boolean inserted = result >= 0;
        Log.i(tag, "survey Inserted ok? " + inserted);
        return inserted;
    }
    /**
     * Returns the JSON of the survey with this id, or null when no row matches. Only the first row
     * is read, which is enough because the id is the primary key. This method does not take the
     * lock.
     */
    public String selectSurvey(long id){

        String survey = null;
        SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(DB_TABLE_SURVEYS)
                .columns(new String[]{FIELD_JSON_SURVEY})
                .selection( FIELD_ID_SURVEYS + " = ?",new String[]{String.valueOf(id)} )
                .create();

        Cursor cursor = dbHelper.getReadableDatabase().query(query);

        if (cursor.moveToFirst()) {

            int surveyColumnIndex = cursor.getColumnIndex(FIELD_JSON_SURVEY);
            survey = cursor.getString(surveyColumnIndex);

        }

        cursor.close();
        return survey;

    }
    /**
     * Inserts a response with an auto-assigned id and no work_id. A failed insert (row id -1) is
     * only logged; nothing is returned or thrown to the caller.
     */
    public void insertResponse(String client,String user, long survey_id,String name, long timestamp,
                               String response) {

        ContentValues values = new ContentValues(6);
        values.put(FIELD_CLIENT, client);
        values.put(FIELD_USER, user);
        values.put(FIELD_SURVEY_ID, survey_id);
        values.put(FIELD_NAME, name);
        values.put(FIELD_TIMESTAMP, timestamp);
        values.put(FIELD_JSON_RESPONSE, response);

        int rowId = (int)dbHelper.getWritableDatabase().insert(DB_TABLE_RESPONSES, SQLiteDatabase.CONFLICT_REPLACE, values);
        Log.i(tag, "response Inserted ok? " + (rowId!=-1));
    }
    /**
     * A null id deletes nothing and is logged as not deleted; otherwise the row with that response
     * id is removed and success means at least one row went.
     */
    public void deleteResponse(Integer id) {

        boolean deleted=false;
        if(id!=null){
            int result = dbHelper.getWritableDatabase().delete(DB_TABLE_RESPONSES, FIELD_ID_RESPONSES + " = " + id, null);
            deleted=result >0;
        }
        Log.i(tag, "response "+id+" was Deleted ok: "+deleted);

    }

    /**
     * Returns the responses whose client and user match the values currently held by SurveyApp,
     * each wrapped as FormResponseDAO with -1L and an empty string as its last two arguments. An
     * empty queue comes back when nothing matches.
     */
    public ConcurrentLinkedQueue<FormResponseDAO> selectAllResponsesOpenClose(){
        SurveyApp app=(SurveyApp)context.getApplicationContext();

        ConcurrentLinkedQueue<FormResponseDAO> results=new ConcurrentLinkedQueue<FormResponseDAO>();
        synchronized (lock) {

            long id;
            String res;
            long surveyId;
            String name;
            long timestamp;

            Log.d("APPCREDENTIALS", "selectAll> client: " + app.getClient() + " user: " + app.getUser());
            // Client and user are bound as arguments, not spliced into the SQL text.
            SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(DB_TABLE_RESPONSES)
                    .selection(FIELD_CLIENT + " = ?" + " AND " + FIELD_USER + " = ?", new String[]{app.getClient(), app.getUser()})
                    .create();
            Cursor cursor = dbHelper.getReadableDatabase().query(query);

            int idResponseColumnIndex = cursor.getColumnIndex(FIELD_ID_RESPONSES);
            int jsonResponseColumnIndex = cursor.getColumnIndex(FIELD_JSON_RESPONSE);
            int surveyIdColumnIndex = cursor.getColumnIndex(FIELD_SURVEY_ID);
            int nameColumnIndex = cursor.getColumnIndex(FIELD_NAME);
            int timestampColumnIndex = cursor.getColumnIndex(FIELD_TIMESTAMP);
            while (cursor.moveToNext()) {
                // The response id is read as an int and passed on as an int.
                id = cursor.getInt(idResponseColumnIndex);
                res = cursor.getString(jsonResponseColumnIndex);

                surveyId = cursor.getLong(surveyIdColumnIndex);
                name = cursor.getString(nameColumnIndex);
                timestamp = cursor.getLong(timestampColumnIndex);

                results.add(new FormResponseDAO((int) id, surveyId, name, timestamp, res, -1L, ""));
            }

            cursor.close();
            return results;

        }
    }

    /**
     * Reads every response row for every client and user and copies all eight columns into
     * FormResponseEntity, passing null as the last argument.
     */
    public List<FormResponseEntity> selectAllResponsesAsFormResponses(){
        List<FormResponseEntity> results=new ArrayList<FormResponseEntity>();

        synchronized (lock) {

            Cursor cursor = dbHelper.getReadableDatabase().query(SupportSQLiteQueryBuilder.builder(DB_TABLE_RESPONSES).create());

            int idResponseColumnIndex = cursor.getColumnIndex(FIELD_ID_RESPONSES);
            int surveyIdColumnIndex = cursor.getColumnIndex(FIELD_SURVEY_ID);
            int nameColumnIndex = cursor.getColumnIndex(FIELD_NAME);
            int clientColumnIndex = cursor.getColumnIndex(FIELD_CLIENT);
            int userColumnIndex = cursor.getColumnIndex(FIELD_USER);
            int timestampColumnIndex = cursor.getColumnIndex(FIELD_TIMESTAMP);
            int workIdColumnIndex = cursor.getColumnIndex(FIELD_WORK_ID);
            int jsonResponseColumnIndex = cursor.getColumnIndex(FIELD_JSON_RESPONSE);
            while (cursor.moveToNext()) {
                FormResponseEntity rsp = new FormResponseEntity(
                        cursor.getInt(idResponseColumnIndex),
                        cursor.getLong(surveyIdColumnIndex),
                        cursor.getString(nameColumnIndex),
                        cursor.getString(clientColumnIndex),
                        cursor.getString(userColumnIndex),
                        cursor.getLong(timestampColumnIndex),
                        cursor.getLong(workIdColumnIndex),
                        cursor.getString(jsonResponseColumnIndex),
                        null);

                results.add(rsp);
            }

            cursor.close();
            return results;

        }
    }

    /**
     * Same client and user filter as selectAllResponsesOpenClose, with LIMIT 5 in the SQL. No
     * ORDER BY is given, so the five rows are whichever SQLite yields first.
     */
    public ConcurrentLinkedQueue<FormResponseDAO> selectNextFiveResponsesOpenClose(){
        SurveyApp app=(SurveyApp)context.getApplicationContext();
        ConcurrentLinkedQueue<FormResponseDAO> results=new ConcurrentLinkedQueue<FormResponseDAO>();
        synchronized (lock) {

            long id;
            String res;
            long surveyId;
            String name;
            long timestamp;

            SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(DB_TABLE_RESPONSES)
                    .selection(FIELD_CLIENT + " = ?" + " AND " + FIELD_USER + " = ?", new String[]{app.getClient(), app.getUser()})
                    .limit("5")
                    .create();
            Cursor cursor = dbHelper.getReadableDatabase().query(query);

            int idResponseColumnIndex = cursor.getColumnIndex(FIELD_ID_RESPONSES);
            int jsonResponseColumnIndex = cursor.getColumnIndex(FIELD_JSON_RESPONSE);
            int surveyIdColumnIndex = cursor.getColumnIndex(FIELD_SURVEY_ID);
            int nameColumnIndex = cursor.getColumnIndex(FIELD_NAME);
            int timestampColumnIndex = cursor.getColumnIndex(FIELD_TIMESTAMP);
            int i = 1;
            // moveToNext runs before the counter test, and the loop stops as soon as the cursor is
            // exhausted or five items have been added.
            while (cursor.moveToNext() && (i <= 5)) {
                id = cursor.getInt(idResponseColumnIndex);
                res = cursor.getString(jsonResponseColumnIndex);

                surveyId = cursor.getLong(surveyIdColumnIndex);
                name = cursor.getString(nameColumnIndex);
                timestamp = cursor.getLong(timestampColumnIndex);

                results.add(new FormResponseDAO((int) id, surveyId, name, timestamp, res, -1L, ""));
                i++;
            }

            cursor.close();
            return results;

        }
    }

    /**
     * Counts every response row of every client and user by opening a cursor over the whole table
     * and taking getCount.
     */
    public long getResponseTableSize() {
        long result;
        synchronized (lock) {
            SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(DB_TABLE_RESPONSES).create();
            Cursor cursor = dbHelper.getReadableDatabase().query(query);
            result = cursor.getCount();
            cursor.close();

            return result;

        }
    }

    /**
     * Reads all surveys but keeps only those whose client equals SurveyApp's current client; the
     * filter runs in Java, not in SQL. The id and group-id text columns become Long lists.
     */
    public ConcurrentLinkedQueue<FormSummaryDAO> selectAllSurveySummaries(){
        ConcurrentLinkedQueue<FormSummaryDAO> results=new ConcurrentLinkedQueue<FormSummaryDAO>();
        synchronized (lock) {
            SurveyApp app=(SurveyApp)context.getApplicationContext();
            long id;
            String title;
            String client;
            String poiIds;
            String poiGroupsIds;

            SupportSQLiteQuery query = SupportSQLiteQueryBuilder.builder(DB_TABLE_SURVEYS).create();
            Cursor cursor = dbHelper.getReadableDatabase().query(query);

            int idSurveysColumnIndex = cursor.getColumnIndex(FIELD_ID_SURVEYS);
            int titleSurveysColumnIndex = cursor.getColumnIndex(FIELD_TITLE_SURVEYS);
            int clientColumnIndex = cursor.getColumnIndex(FIELD_CLIENT);
            int poiIdColumnIndex = cursor.getColumnIndex(FIELD_POIS);
            int poiGroupIdColumnIndex = cursor.getColumnIndex(FIELD_POI_GROUPS);
            while (cursor.moveToNext()) {

                id = cursor.getInt(idSurveysColumnIndex);
                title = cursor.getString(titleSurveysColumnIndex);
                client = cursor.getString(clientColumnIndex);
                poiIds = cursor.getString(poiIdColumnIndex);
                poiGroupsIds = cursor.getString(poiGroupIdColumnIndex);
                // The client column is declared not null, so calling equals on it does not meet a
                // null.
                if(client.equals(app.getClient())){
                    ArrayList<Long> poiIdList = null;
                    // TextUtils.isEmpty is true for both null and "", so a survey without ids gets
                    // a null list rather than an empty one.
                    if (!TextUtils.isEmpty(poiIds)) {
                            poiIdList=toLongArray(poiIds);
                    }
                    ArrayList<Long> poiGroupIdList = null;
                    if (!TextUtils.isEmpty(poiGroupsIds)) {
                        poiGroupIdList=toLongArray(poiGroupsIds);
                    }
                    // The survey id is passed as both of the first two constructor arguments, and
                    // an empty string fills the fourth.
                    results.add(new FormSummaryDAO(id,id,title,"",poiIdList,poiGroupIdList));}

            }

            cursor.close();
        }
        return results;
    }

    /**
     * Loads the list of surveys from the local database, creating the surveys table first if it is missing.
     */
    public List<FormEntity> selectAllSurveysAsFormEntities() {
        List<FormEntity> results = new ArrayList<>();
        synchronized (lock) {
            long id;
            String title;
            String client;
            String checksum;
            String poiIds;
            String poiGroupsIds;

            // Same statement as DB_CREATE_TABLE_SURVEYS, so after dropAllTables this method
            // returns an empty list instead of failing on a missing table.
            dbHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_SURVEYS + " ("
                    + FIELD_ID_SURVEYS + " integer PRIMARY KEY, "
                    + FIELD_CLIENT + " text not null, "
                    + FIELD_TITLE_SURVEYS + " text , "
                    + FIELD_CHECKSUM + " text, "
                    + FIELD_POIS + " text, "
                    + FIELD_POI_GROUPS + " text, "
                    + FIELD_JSON_SURVEY + " text not null);");

            // Raw query with no filter: rows of every client are returned.
            Cursor cursor = dbHelper.getReadableDatabase().query("SELECT * FROM " + DB_TABLE_SURVEYS);

            int idSurveysColumnIndex = cursor.getColumnIndex(FIELD_ID_SURVEYS);
            int clientColumnIndex = cursor.getColumnIndex(FIELD_CLIENT);
            int titleSurveysColumnIndex = cursor.getColumnIndex(FIELD_TITLE_SURVEYS);
            int checksumSurveysColumnIndex = cursor.getColumnIndex(FIELD_CHECKSUM);
            int poiIdColumnIndex = cursor.getColumnIndex(FIELD_POIS);
            int poiGroupIdColumnIndex = cursor.getColumnIndex(FIELD_POI_GROUPS);
            int jsonSurveyColumnIndex = cursor.getColumnIndex(FIELD_JSON_SURVEY);
            while (cursor.moveToNext()) {

                id = cursor.getInt(idSurveysColumnIndex);

                client = cursor.getString(clientColumnIndex);
                title = cursor.getString(titleSurveysColumnIndex);
                checksum = cursor.getString(checksumSurveysColumnIndex);
                poiIds = cursor.getString(poiIdColumnIndex);
                poiGroupsIds = cursor.getString(poiGroupIdColumnIndex);
                String res = cursor.getString(jsonSurveyColumnIndex);

                // The id lists are passed as their raw comma-separated text, unlike
                // selectAllSurveySummaries, which parses them.
                results.add(new FormEntity(id, client, title, checksum, poiIds, poiGroupsIds, res));

            }

            cursor.close();
            return results;
        }
    }

    /**
     * Splits on commas and keeps each piece that Long.parseLong accepts. For example, "4,x,7"
     * gives [4, 7], and "1, 2" gives [1] because parseLong does not trim the leading space of "
     * 2".
     */
    private ArrayList<Long> toLongArray(String textStringList) {
        ArrayList<Long> numberList=new ArrayList<>();
        String[] bits = textStringList.split(",");
        for (String bit : bits) {
            try {
                Long num = Long.parseLong(bit);
                numberList.add(num);
            }catch (NumberFormatException e){
                // entries that are not numbers are skipped
            }
        }
        return numberList;
    }

    /**
     * Empties the surveys table for every client. An SQLiteException, such as the table being
     * absent after dropAllTables, is printed and not rethrown.
     */
    public void deleteSurveys() {

        synchronized (lock) {
            try {
                dbHelper.getWritableDatabase().delete(DB_TABLE_SURVEYS, null, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every response row of every client and user; unlike deleteSurveys, any exception
     * reaches the caller.
     */
    public void deleteSurveyResponses() {

        synchronized (lock) {
            dbHelper.getWritableDatabase().execSQL("delete from " + DB_TABLE_RESPONSES);
        }
    }

    /****************************************************************************************************************************
     *   Pending SURVEYS
     */

    /**
     * Replaces the pending survey of the given client and user.
     */
    public boolean insertPending(String client, String user, String survey, String response, int position) {

        synchronized (lock) {

            // The pending id is auto-increment, so CONFLICT_REPLACE alone would never match an old
            // row; the explicit delete is what removes the pair's earlier pending rows.
            dbHelper.getWritableDatabase().delete(DB_TABLE_PENDING, FIELD_CLIENT + " = ? AND " + FIELD_USER + " = ?", new String[]{client, user});

            ContentValues values = new ContentValues(6);
            values.put(FIELD_CLIENT, client);
            values.put(FIELD_USER, user);
            values.put(FIELD_JSON_SURVEY, survey);
            values.put(FIELD_JSON_RESPONSE, response);
            values.put(FIELD_POSITION, position);

            long result = dbHelper.getWritableDatabase().insert(DB_TABLE_PENDING, SQLiteDatabase.CONFLICT_REPLACE, values);

            // True when insert returned a row id of zero or more, since it returns -1 on failure.
            return result >= 0;
        }
    }

    /**
     * Removes every pending row for this client and user pair; other pairs are untouched.
     */
    public void deletePending(String savedClient, String savedUser) {
        synchronized (lock) {
            dbHelper.getWritableDatabase().delete(DB_TABLE_PENDING, FIELD_CLIENT + " = ? AND " + FIELD_USER + " = ?", new String[]{savedClient, savedUser});

        }

    }

    /**
     * Returns the pending rows of the given pair as FormResponseLegacy objects built from the
     * arguments plus the survey JSON, response JSON and position columns. Rows written by
     * insertPending leave at most one per pair, hence the capacity of 1.
     */
    public ArrayList<FormResponseLegacy> selectPending(String savedClient, String savedUser) {
        Log.d("DBBUG", "selectPending: client " + savedClient + " - user: " + savedUser);

        ArrayList<FormResponseLegacy> rspList = new ArrayList<FormResponseLegacy>(1);

        synchronized (lock) {

            Cursor cursor = dbHelper.getReadableDatabase().query("SELECT * FROM " + DB_TABLE_PENDING + " WHERE " + FIELD_CLIENT + " = ? AND " + FIELD_USER + " = ?", new String[]{savedClient, savedUser});

            if (cursor != null) {

                int jsonSurveyColumnIndex = cursor.getColumnIndex(FIELD_JSON_SURVEY);
                int jsonResponseColumnIndex = cursor.getColumnIndex(FIELD_JSON_RESPONSE);
                int positionColumnIndex = cursor.getColumnIndex(FIELD_POSITION);
                // moveToFirst followed by isAfterLast walks the same rows as a moveToNext loop,
                // and yields nothing when the cursor is empty.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        FormResponseLegacy response = new FormResponseLegacy(savedClient, savedUser,
                                cursor.getString(jsonSurveyColumnIndex), cursor.getString(jsonResponseColumnIndex), cursor.getInt(positionColumnIndex));

                        rspList.add(response);
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }
        }
        return rspList;
    }

    /**
     * Reads the pending rows of every client and user, including their auto-assigned ids.
     */
    public List<PendingFormEntity> selectAllPending() {
        List<PendingFormEntity> rspList=new ArrayList<>();
        synchronized(lock) {

          Cursor  cursor = dbHelper.getReadableDatabase().query("SELECT * FROM " + DB_TABLE_PENDING);

            if (cursor != null) {
                int idColumnIndex = cursor.getColumnIndex(FIELD_ID_PENDING);
                int clientColumnIndex = cursor.getColumnIndex(FIELD_CLIENT);
                int userColumnIndex = cursor.getColumnIndex(FIELD_USER);
                int jsonSurveyColumnIndex = cursor.getColumnIndex(FIELD_JSON_SURVEY);
                int jsonResponseColumnIndex = cursor.getColumnIndex(FIELD_JSON_RESPONSE);
                int positionColumnIndex = cursor.getColumnIndex(FIELD_POSITION);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        rspList.add(new PendingFormEntity(
                                cursor.getInt(idColumnIndex),
                                cursor.getString(clientColumnIndex),
                                cursor.getString(userColumnIndex),
                                cursor.getString(jsonSurveyColumnIndex),
                                cursor.getString(jsonResponseColumnIndex),
                                cursor.getInt(positionColumnIndex)
                        ));
                        cursor.moveToNext();
                    }

                }
                cursor.close();
            }
        }
        return rspList;
    }

    /**
     * Clears the DB
     */
    public void dropAllTables() {

        // Drops the three tables inside one transaction; other tables of the helper's database
        // stay. Afterwards inserts and queries on these tables fail until something recreates
        // them, which selectAllSurveysAsFormEntities does for surveys.
        SupportSQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_SURVEYS);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RESPONSES);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_PENDING);
        db.setTransactionSuccessful();
        db.endTransaction();

    }


}
