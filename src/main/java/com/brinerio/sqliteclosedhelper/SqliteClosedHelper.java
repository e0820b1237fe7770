// Maps objects to SQLite tables: table = simple class name, one column per declared field; null fields count as unset.
package com.brinerio.sqliteclosedhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class SqliteClosedHelper {
    private final SQLiteDatabase db;
    private final Gson gson = new Gson();

    public SqliteClosedHelper(Context context, String name) {
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /**
     * The table name is the runtime class's simple name, so two classes with the same simple name
     * in different packages share one table.
     */
    private static String table(Object o) {
        return o.getClass().getSimpleName();
    }

    /**
     * Only fields declared on the object's own class are used, not inherited ones. Static,
     * transient and synthetic fields are left out, and the rest are made accessible so private
     * fields can be read and set.
     */
    private static List<Field> fields(Object o) {
        List<Field> l = new ArrayList<>();
        for (Field f : o.getClass().getDeclaredFields())
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                f.setAccessible(true);
                l.add(f);
            }
        return l;
    }

    private static String type(Field f) {
        String n = f.getType().getName();
        // The match is on the whole type name: int and Integer map to INTEGER, float and Double
        // map to REAL, and everything else, including char and any object, maps to TEXT.
        return n.matches("int|long|short|byte|boolean|java\\.lang\\.(Integer|Long|Short|Byte|Boolean)") ? "INTEGER"
                : n.matches("float|double|java\\.lang\\.(Float|Double)") ? "REAL" : "TEXT";
    }

    private static ContentValues values(Object o) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(o)) {
                Object v = f.get(o);
                String n = f.getName(), t = type(f);
                // A null value adds no key, so a template with only some fields set names just
                // those columns in where, and an insert leaves the column NULL.
                if (v == null) continue;
                if (t.equals("TEXT")) cv.put(n, String.valueOf(v));
                else if (t.equals("REAL")) cv.put(n, ((Number) v).doubleValue());
                else cv.put(n, v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : ((Number) v).longValue());
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so that the public methods declare no checked exceptions.
            throw new RuntimeException(e);
        }
        return cv;
    }

    /**
     * Builds "a=? AND b=?" from the non-null fields and appends each value as text to args, in the
     * same order as its placeholder; with no field set it returns an empty string.
     */
    private static String where(Object o, String sep, List<String> args) {
        ContentValues cv = values(o);
        StringBuilder w = new StringBuilder();
        for (String k : cv.keySet()) {
            w.append(w.length() > 0 ? sep : "").append(k).append("=?");
            args.add(cv.getAsString(k));
        }
        return w.toString();
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> read(Object o, String w, String[] args) {
        ArrayList<T> l = new ArrayList<>();
        List<Field> fs = fields(o);
        try (Cursor c = db.query(table(o), null, w, args, null, null, null)) {
            while (c.moveToNext()) {
                JsonObject j = new JsonObject();
                for (Field f : fs) {
                    String n = f.getName();
                    // A field with no matching column gets index -1 and type 0, which equals
                    // FIELD_TYPE_NULL, so it is skipped like a NULL cell and left out of the JSON.
                    int i = c.getColumnIndex(n), t = i < 0 ? 0 : c.getType(i);
                    if (t == Cursor.FIELD_TYPE_NULL) continue;
                    Class<?> k = f.getType();
                    // Boolean fields are decided by their Java type because the column holds 1 or
                    // 0; all other values follow the stored SQLite type.
                    if (k == boolean.class || k == Boolean.class) j.addProperty(n, c.getLong(i) != 0);
                    else if (t == Cursor.FIELD_TYPE_INTEGER) j.addProperty(n, c.getLong(i));
                    else if (t == Cursor.FIELD_TYPE_FLOAT) j.addProperty(n, c.getDouble(i));
                    else j.addProperty(n, c.getString(i));
                }
                // Gson rebuilds an instance of the template's runtime class from the column
                // values; the cast to T is unchecked.
                l.add((T) gson.fromJson(j, o.getClass()));
            }
        }
        return l;
    }

    public void createTable(Object o) {
        StringBuilder s = new StringBuilder();
        for (Field f : fields(o))
            s.append(s.length() > 0 ? "," : "").append(f.getName()).append(' ').append(type(f))
                    .append(f.isAnnotationPresent(SqliteAnnotations.Primary.class) ? " PRIMARY KEY" : "");
        // IF NOT EXISTS leaves an existing table untouched even when its columns differ. A class
        // Item with fields String name and long time gives Item(name TEXT,time INTEGER).
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(o) + "(" + s + ")");
    }

    public void insertTable(Object o) {
        db.insert(table(o), null, values(o));
    }

    public void insertAll(List<?> list) {
        // All inserts share one transaction; if any of them throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole batch back.
        db.beginTransaction();
        try {
            for (Object o : list) insertTable(o);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateTable(Object o) {
        // On a clash with the PRIMARY KEY column, the old row is deleted and the new one inserted;
        // without a clash this is a plain insert.
        db.insertWithOnConflict(table(o), null, values(o), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Object template) {
        List<String> a = new ArrayList<>();
        db.delete(table(template), where(template, " AND ", a), a.toArray(new String[0]));
    }

    public ArrayList<Object> whereOR(Object template) {
        List<String> a = new ArrayList<>();
        String w = where(template, " OR ", a);
        // no field set matches no row
        return read(template, w.isEmpty() ? "0" : w, a.toArray(new String[0]));
    }

    public <T> ArrayList<T> getAll(T template) {
        // A null condition and null args read every row of the template's table.
        return read(template, null, null);
    }

    public void removeAll(Object template) {
        // A null where clause deletes every row but keeps the table.
        db.delete(table(template), null, null);
    }

    public void Query(String sql) {
        db.execSQL(sql);
    }
}
