// Stand-in for LitePal 1.x's DataSupport (library not served): each subclass is stored in its own
// SQLite table (database "litepal.db"), made from the subclass's fields of type String, number or
// boolean, plus an autoincrement "id" column. A subclass field named "id" receives the row id.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {
    private static final List<Class<?>> COLUMN_TYPES = Arrays.<Class<?>>asList(String.class,
            Integer.class, int.class, Long.class, long.class, Short.class, short.class, Byte.class, byte.class,
            Boolean.class, boolean.class, Double.class, double.class, Float.class, float.class);
    private static SQLiteDatabase db;
    private static Context dbContext;
    private static final Set<String> tables = new HashSet<>();

    /** Row id once saved; transient, so Gson leaves it out. */
    private transient long baseObjId;

    /** Inserts this object as a new row, or updates its row if it was saved or found before. */
    public boolean save() {
        synchronized (DataSupport.class) {
            String table = table(getClass());
            ContentValues values = new ContentValues();
            try {
                for (Field f : columns(getClass())) {
                    Object v = f.get(this);
                    if (v == null) values.putNull(f.getName());
                    else if (v instanceof String) values.put(f.getName(), (String) v);
                    else if (v instanceof Boolean) values.put(f.getName(), (Boolean) v ? 1 : 0);
                    else if (v instanceof Double || v instanceof Float) values.put(f.getName(), ((Number) v).doubleValue());
                    else values.put(f.getName(), ((Number) v).longValue());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (baseObjId > 0) {
                return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
            }
            long id = db.insert(table, "id", values);
            if (id == -1) return false;
            setId(this, id);
            return true;
        }
    }

    /** Starts a query whose rows come in this ORDER BY clause (e.g. "id desc"). */
    public static ClusterQuery order(String column) {
        return new ClusterQuery(column);
    }

    /** Deletes the rows matching conditions[0] (a WHERE clause with ?) with the rest as its values; no conditions, every row. */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        String table = table(modelClass);
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return db.delete(table, where, args);
    }

    static synchronized <T> List<T> findAll(Class<T> modelClass, String orderBy) {
        String table = table(modelClass);
        List<Field> fields = columns(modelClass);
        List<T> result = new ArrayList<>();
        try (Cursor c = db.query(table, null, null, null, null, null, orderBy)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T item = constructor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !(c.isNull(i) && f.getType().isPrimitive())) f.set(item, read(c, i, f.getType()));
                }
                setId((DataSupport) item, c.getLong(c.getColumnIndexOrThrow("id")));
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (c.isNull(i)) return null;
        if (type == String.class) return c.getString(i);
        if (type == Integer.class || type == int.class) return c.getInt(i);
        if (type == Long.class || type == long.class) return c.getLong(i);
        if (type == Short.class || type == short.class) return c.getShort(i);
        if (type == Byte.class || type == byte.class) return (byte) c.getInt(i);
        if (type == Boolean.class || type == boolean.class) return c.getInt(i) != 0;
        if (type == Double.class || type == double.class) return c.getDouble(i);
        return c.getFloat(i);
    }

    private static void setId(DataSupport item, long id) {
        item.baseObjId = id;
        for (Class<?> k = item.getClass(); k != DataSupport.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField("id");
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (t == Integer.class || t == int.class) f.set(item, (int) id);
                else if (t == Long.class || t == long.class) f.set(item, id);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stored fields of a model class: non-static, non-transient, of a column type, not "id". */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> k = modelClass; k != DataSupport.class && k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || !COLUMN_TYPES.contains(f.getType()) || f.getName().equalsIgnoreCase("id")) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** Opens the database (again, for a new application) and creates the class's table if needed. */
    private static synchronized String table(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (db == null || !db.isOpen() || dbContext != context) {
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            dbContext = context;
            tables.clear();
        }
        String table = modelClass.getSimpleName();
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(modelClass)) {
                Class<?> t = f.getType();
                String type = t == String.class ? "TEXT"
                        : t == Double.class || t == double.class || t == Float.class || t == float.class ? "REAL" : "INTEGER";
                sql.append(", \"").append(f.getName()).append("\" ").append(type);
            }
            db.execSQL(sql.append(')').toString());
        }
        return table;
    }
}
