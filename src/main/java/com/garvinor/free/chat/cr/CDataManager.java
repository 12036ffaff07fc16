/*
 * Caches game templates in a local SQLite database with one table per template type, and keeps in
 * memory a map from template id to stored version for each type. The constructor opens the
 * database, fills the five maps inside one transaction, advances the loading stage between types
 * and reports the total row count. The Find lookups then answer from memory, giving -1 for unknown
 * ids, while SaveTemplate and LoadTemplate write and read the full binary value directly. Saves
 * are grouped with beginSave and endSave, or started through StartSave.
 */
package com.garvinor.free.chat.cr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvinor.free.chat.world.CTemplate;

import java.util.Hashtable;

public class CDataManager
{
    /**
     * Answers from the map filled by the constructor; before that the static map is null and the
     * lookup throws NullPointerException.
     */
    public static int FindTemplateImg(int idtemplate)
    {
        return  valuesImg.containsKey(idtemplate)?valuesImg.get(idtemplate):-1;
    }

    public static int FindTemplateView(int idtemplate)
    {
        return  valuesView.containsKey(idtemplate)?valuesView.get(idtemplate):-1;
    }

    public static int FindTemplateObj(int idtemplate)
    {
        return  valuesObj.containsKey(idtemplate)?valuesObj.get(idtemplate):-1;
    }

    public static int FindTemplateWorld(int idtemplate)
    {
        return  valuesWorld.containsKey(idtemplate)?valuesWorld.get(idtemplate):-1;
    }

    public static int FindTemplateSound(int idTemplate){
         return valuesSound.containsKey(idTemplate)? valuesSound.get(idTemplate):-1;
    }


    /**
     * LOAD_QUERY fetches the stored blob and version of one template; INIT_QUERY fetches only id
     * and version, which is all the startup maps need.
     */
    private final static String[] LOAD_QUERY= new String[]{DBHelper.FIELD_VALUE , DBHelper.FIELD_VERSION};
    private final static String[] INIT_QUERY= new String[]{DBHelper.FIELD_ID,DBHelper.FIELD_VERSION};

    private final class DBHelper extends SQLiteOpenHelper {

         public final static String DATA_TABLE_NAME= "data";
         public final static int DB_VERSION=1;
         public final static String DB_NAME = "chilliroad.db";

         public final static String FIELD_ID="id";
         public final static String FIELD_VERSION="version";
         public final static String FIELD_VALUE="value";

         public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
         }

         /**
          * Table names are the prefix plus the numeric type, so type 2 gives data2; id is the
          * primary key, so a row with an id already in the table is rejected unless it is
          * replaced.
          */
         private String createDataTableQuery(int type){
            String tableName=DATA_TABLE_NAME+type;
            return "CREATE TABLE "+tableName+" ("+FIELD_ID+" INT PRIMARY KEY, "+FIELD_VERSION+" INTEGER DEFAULT '0', "+FIELD_VALUE+" BLOB);";
         }

         /**
          * Every case returns null, so onUpgrade currently runs no statements.
          */
         private String[] upgradeQuery(int oldVersion, int newVersion){
            switch(oldVersion){
               case 1: 
                  return null;
               default: return null;
            }
         }

         @Override
         public void onCreate(SQLiteDatabase db) {
            // All five per-type tables are created together when the database file is first made.
            db.execSQL(createDataTableQuery(CTemplate.TYPE_IMAGE));
            db.execSQL(createDataTableQuery(CTemplate.TYPE_VIEW));
            db.execSQL(createDataTableQuery(CTemplate.TYPE_OBJECT));
            db.execSQL(createDataTableQuery(CTemplate.TYPE_SND));
            db.execSQL(createDataTableQuery(CTemplate.TYPE_WORLD));
         }

         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
            String[] query=upgradeQuery(oldVersion,newVersion);
            if(query!=null){
               for(int i=0;i<query.length;i++){
                  db.execSQL(query[i]);
               }
            }
         }
    }

    private static Hashtable<Integer,Integer> valuesView,valuesImg,valuesObj,valuesSound,valuesWorld;

    static Context context;
    private static DBHelper helper;

    public CDataManager(Context context)
    {
       this.context=context;
       helper = new DBHelper(this.context);
       // A readable handle is enough for loading; StartSave later swaps it for a writable one.
       db=helper.getReadableDatabase();

             int count=0;
             valuesImg=new Hashtable<Integer,Integer>(100);
             valuesObj=new Hashtable<Integer,Integer>(100);
             valuesView=new Hashtable<Integer,Integer>(100);
             valuesSound=new Hashtable<Integer,Integer>(5);
             valuesWorld=new Hashtable<Integer,Integer>(5);

             // All five loads share one transaction and commit in a single step; CGame.NextStage
             // runs after images, objects and views, three stage steps in all, while sounds and
             // worlds share the last stage.
             db.beginTransaction();
             count+=loadBase(CTemplate.TYPE_IMAGE, valuesImg);
             CGame.NextStage();
             count+=loadBase(CTemplate.TYPE_OBJECT, valuesObj);
             CGame.NextStage();
             count+=loadBase(CTemplate.TYPE_VIEW, valuesView);
             CGame.NextStage();
             count+=loadBase(CTemplate.TYPE_SND, valuesSound);
             count+=loadBase(CTemplate.TYPE_WORLD, valuesWorld);
             db.setTransactionSuccessful();
             db.endTransaction();
             
             CAnalytics.onEndLoadCache(count);
    }


    public static boolean bHasChange=false;
    static SQLiteDatabase db=null;

    public static void ClearAll(){
    }

    /**
     * Begins a transaction only when the database is open and not already in one, and returns
     * whether it did, so a caller can tell whether it opened the transaction.
     */
    public static boolean beginSave(){
        boolean b=false;

        if((db.isOpen())&&(!db.inTransaction())){
            db.beginTransaction();
            b=true;
        }

        return b;
    }

    /**
     * Commits whatever transaction is open; returns false when there is none or the database is
     * closed.
     */
    public static boolean endSave(){
        boolean b=false;
        if((db.isOpen())&&(db.inTransaction())){
            db.setTransactionSuccessful();
            db.endTransaction();
            b=true;
        }

        return b;
    }

    /**
     * Closes the current handle and opens a writable one with a transaction already begun; that
     * transaction stays open until something such as endSave commits it.
     */
    public static void StartSave()
    {
       if(db.isOpen())db.close();
       db = helper.getWritableDatabase();
       db.beginTransaction();
    }

    public static void EndSave()
    {
    }

    /**
     * Puts the id and version of every row of the type's table into values, overwriting any entry
     * with the same id, and returns the row count; an empty table adds nothing and returns 0.
     */
    public int loadBase(int type, Hashtable<Integer,Integer> values){
         int count=0;
         Cursor c=db.query(DBHelper.DATA_TABLE_NAME+type,INIT_QUERY, null, null, null, null, null);
             int idColumnIndex=c.getColumnIndex(DBHelper.FIELD_ID);
             int versionColumnIndex=c.getColumnIndex(DBHelper.FIELD_VERSION);
         while(c.moveToNext()){
            int id=c.getInt(idColumnIndex);
            int version=c.getInt(versionColumnIndex);
            values.put(id, version);
            count++;
         }
         c.close();

         return count;
    }
    
    /**
     * replace removes any row with the same id and inserts the new one, so saving an id again
     * overwrites its version and value; the template's type selects the table.
     */
    public static void SaveTemplate(CTemplate template){
         ContentValues content=new ContentValues();
         content.put(DBHelper.FIELD_ID, template.getId());
         content.put(DBHelper.FIELD_VERSION, template.GetVersion());
         content.put(DBHelper.FIELD_VALUE, template.getBinDescr());
         db.replace(DBHelper.DATA_TABLE_NAME+template.getType(), null, content);
    }
    
    /**
     * A template is still returned when no row matches, with version 0 and null data, so callers
     * recognise a miss by those values.
     */
    public static CTemplate LoadTemplate(int type, int id){
            Cursor c=db.query(DBHelper.DATA_TABLE_NAME+type,LOAD_QUERY, DBHelper.FIELD_ID+" = ?", new String[]{""+id}, null, null, null);
            int version=0;
            byte[] data=null;

            if(c.moveToNext()){
               int valueColumnIndex=c.getColumnIndex(DBHelper.FIELD_VALUE);
               int versionColumnIndex=c.getColumnIndex(DBHelper.FIELD_VERSION);
               data=c.getBlob(valueColumnIndex);
               version=c.getInt(versionColumnIndex);
            }
            c.close();
            return new CTemplate(type, id, version, data);
    }
    
         

}//class CDataManager
