/*
 * Keeps a local SQLite store of named profiles and the spells saved under each. The outer helper
 * creates both tables when the database file is first opened. The inner SpellbookDataSource opens
 * its own helper and writable database in its constructor, then inserts, deletes and lists rows.
 * Spells are tied to a profile by the profile's name string rather than by the Profil id, so
 * deleting a profile removes its spells by name match. The query methods read through the
 * enclosing helper's readable database and return plain string arrays that are already sorted in
 * SQL.
 */
package org.dalberen.larsbm.spellbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Spellbook.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Profil rows get an autoincrement id, but the methods here look profiles up and delete them
     * by name only.
     */
    private static final String DATABASE_CREATE_Profil =
            "create table Profil " +
                    "(id integer primary key autoincrement," +
                    "name text not null);";

    /**
     * Spells has no primary key or unique constraint, so inserting the same profile and id twice
     * stores two rows. SQLite accepts profile and id declared without a type.
     */
    private static final String DATABASE_CREATE_Spells =
            "create table Spells " +
                    "(profile not null, id not null," +
                    "name text not null," +
                    "level text," +
                    "casttime text," +
                    "range text," +
                    "components text," +
                    "duration text," +
                    "classes text," +
                    "source text," +
                    "description text);";

    /**
     * SQLiteOpenHelper calls onCreate with version 1 the first time Spellbook.db is opened and
     * does not yet exist.
     */
    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in the same onCreate call, so a new file always has both before
        // any data source method runs.
        db.execSQL(DATABASE_CREATE_Profil);
        db.execSQL(DATABASE_CREATE_Spells);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * This is a non-static inner class, so callers build it as helper.new
     * SpellbookDataSource(context). Its query methods call getReadableDatabase on that enclosing
     * helper, while inserts and deletes use the database opened from the helper made in the
     * constructor.
     */
    public class SpellbookDataSource {

        //Tabell Spells
        public static final String Spell_Table = "Spells";
        /**
         * Column names of Spells. GetSpells uses them to look up cursor column indexes, so they
         * must match the create statement above.
         */
        public static final String profil = "profile";
        public static final String id = "id";
        public static final String navn = "name";
        public static final String level = "level";
        public static final String casttime = "casttime";
        public static final String range = "range";
        public static final String components = "components";
        public static final String duration = "duration";
        public static final String classes = "classes";
        public static final String source = "source";
        public static final String description = "description";

        //Tabell Profil
        public static final String Profil_Table = "Profil";
        /**
         * This is the same string as navn, which is why insertProfile can use navn as the column
         * for the Profil table.
         */
        public static final String pnavn = "name";

        public String[] stringArray;
        private SQLiteDatabase database;
        private MyDatabaseHelper dbHelper;

        public SpellbookDataSource(Context context) {
            dbHelper = new MyDatabaseHelper(context);
            // Opening the writable database here can create the file and run onCreate, so the
            // tables exist before the first insert or delete.
            database = dbHelper.getWritableDatabase();
        }

        /**
         * Every value is stored as text. The method returns the new rowid, or -1 if
         * SQLiteDatabase.insert fails.
         */
        public long insertSpell(String sprofile, String sid, String sname, String slevel, String scasttime, String srange, String scomp, String sduration, String sclasses, String ssource, String sdesc) {
            ContentValues values = new ContentValues();
            values.put(profil, sprofile);
            values.put(id, sid);
            values.put(navn, sname);
            values.put(level, slevel);
            values.put(casttime, scasttime);
            values.put(range, srange);
            values.put(components, scomp);
            values.put(duration, sduration);
            values.put(classes, sclasses);
            values.put(source, ssource);
            values.put(description, sdesc);
            return database.insert(Spell_Table, null, values);
        }

        public long insertProfile(String pname) {
            ContentValues values = new ContentValues();
            values.put(navn, pname);
            return database.insert(Profil_Table, null, values);
        }

        /**
         * Removes every row matching both the profile name and the spell id, including any
         * duplicate rows with that pair.
         */
        public void deleteSpell(String profil, String id) {
            database.delete(Spell_Table, "profile= ? and id= ?", new String[] {profil, id});
        }

        /**
         * Deletes the profile row first and then all spells stored under the same name. A name
         * with no Profil row still has its spells cleared.
         */
        public void deleteProfile(String navn) {
            database.delete(Profil_Table, "name= ?", new String[] {navn});
            database.delete(Spell_Table, "profile= ?", new String[] {navn});
        }

        /**
         * Level is text, so the DESC ordering compares strings: '9' sorts before '10' because '9'
         * is greater than '1'. Result rows hold id, name, level, casttime, range, components,
         * duration, classes, source and description at indexes 0 to 9. The array is sized from the
         * cursor count, so a profile with no spells gives a zero-length array.
         */
        public String[][] GetSpells(String profilsendt) {
            int i = 0;
            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Spells WHERE profile = ? ORDER BY level DESC, name ASC", new String[] {profilsendt});
            String[][] spellArray = new String[c.getCount()][11];
            if (c != null && c.moveToFirst()) {
                do {
                    spellArray[i][0] = c.getString(c.getColumnIndex(id));
                    spellArray[i][1] = c.getString(c.getColumnIndex(navn));
                    spellArray[i][2] = c.getString(c.getColumnIndex(level));
                    spellArray[i][3] = c.getString(c.getColumnIndex(casttime));
                    spellArray[i][4] = c.getString(c.getColumnIndex(range));
                    spellArray[i][5] = c.getString(c.getColumnIndex(components));
                    spellArray[i][6] = c.getString(c.getColumnIndex(duration));
                    spellArray[i][7] = c.getString(c.getColumnIndex(classes));
                    spellArray[i][8] = c.getString(c.getColumnIndex(source));
                    spellArray[i][9] = c.getString(c.getColumnIndex(description));
                    i++;
                } while (c.moveToNext());
            }
            c.close();
            return spellArray;
        }

        /**
         * Returns the ids saved under one profile name, sorted as text. SearchRequest uses them to
         * mark search results that are already stored.
         */
        public String[] GetSpellIdsProfile(String profilsendt) {
            int i = 0;
            Cursor c = getReadableDatabase().rawQuery("SELECT id FROM Spells WHERE profile = ? ORDER BY id", new String[] {profilsendt});
            String[] spellArray = new String[c.getCount()];
            if (c != null && c.moveToFirst()) {
                do {
                    spellArray[i] = c.getString(c.getColumnIndex(id));
                    i++;
                } while (c.moveToNext());
            }
            c.close();
            return spellArray;
        }

        /**
         * Returns profile names in alphabetical order. On an empty Profil table the count is zero,
         * so an empty array comes back.
         */
        public String[] GetProfiles() {
            int i = 0;
            Cursor c = getReadableDatabase().rawQuery("SELECT name FROM Profil ORDER BY name", null);
            String[] profileArray = new String[c.getCount()];
            if (c != null && c.moveToFirst()) {
                do {
                    profileArray[i] = c.getString(c.getColumnIndex(navn));
                    i++;
                } while (c.moveToNext());
            }
            c.close();
            return profileArray;
        }
    }
}
