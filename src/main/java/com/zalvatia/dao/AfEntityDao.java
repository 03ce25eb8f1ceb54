/*
 * Maps objects of the subclass's entity type onto one SQLite table through reflection. The
 * constructor finds the entity class, collects its annotated fields into an ordered column map,
 * then, under a class-wide lock, makes or reuses the shared open helper and checks each table name
 * once per helper. Reads build SQL with clause and quote, run it through query, and build each row
 * into a new entity via fromCursor and fromColumn; add and update go the other way through
 * toColumn. Every instance shares one database file and one helper.
 */
package com.zalvatia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zalvatia.annotation.db.Column;
import com.zalvatia.annotation.db.Id;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stores entities of type T in one SQLite table of the app's database. The columns are the
 * entity's @Id and @Column fields (column name = annotation value or field name); String as TEXT,
 * numbers and booleans as INTEGER/REAL, Date as INTEGER milliseconds. The table is created (and
 * missing columns added) on first use. Where/order clauses are given with their keywords; a where
 * clause without "where" gets it added. Values are bound as parameters.
 */
public class AfEntityDao<T> {

    private static final String DATABASE = "af_entity.db";
    /**
     * Matches a clause that already starts with the word where, in any case and across newlines,
     * so clause adds no second keyword; the \b keeps text such as "whereabouts = 1" from matching.
     */
    private static final Pattern WHERE = Pattern.compile("(?i)^where\\b.*", Pattern.DOTALL);
    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;
    /**
     * Table names already created or extended by checkTable for the current helper; cleared when a
     * new helper is made, so a new database handle rechecks every table.
     */
    private static final Set<String> sCheckedTables = new HashSet<>();

    protected final Class<T> mClazz;
    protected final String mTable;
    /** Column name to field, @Id first. */
    private final Map<String, Field> mColumns = new LinkedHashMap<>();
    private final Gson mGson = new Gson();

    public AfEntityDao(Context context) {
        this(context, null);
    }

    public AfEntityDao(Context context, String table) {
        // Must run before collectColumns, which reads mClazz; throws when the subclass does not
        // name a concrete entity class.
        mClazz = findEntityClass();
        // A null or empty table name falls back to the entity's simple class name, e.g. an entity
        // class User gives table "User".
        mTable = table != null && table.length() > 0 ? table : mClazz.getSimpleName();
        collectColumns();
        synchronized (AfEntityDao.class) {
            // A context whose getApplicationContext returns null is used as it is.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (sHelper == null || sHelperContext != app) {
                // One helper per application instance (a new one when the app is recreated).
                sHelperContext = app;
                // The new helper may open a database that has not seen these tables, so every
                // table must be checked again.
                sCheckedTables.clear();
                // Version 1 with empty onCreate and onUpgrade: the schema comes from checkTable,
                // not from the helper's versioning.
                sHelper = new SQLiteOpenHelper(app, DATABASE, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
            }
            // add returns false for a name already checked, so the CREATE and ALTER statements run
            // only the first time each table is seen, on the calling thread and inside the lock.
            if (sCheckedTables.add(mTable)) {
                checkTable(sHelper.getWritableDatabase());
            }
        }
    }

    // ------------------------------------------------------------------ queries

    /** Rows matching where, in the given order, at most limit of them from offset. */
    public List<T> getLimit(String where, String order, int limit, int offset) {
        // Gives e.g. SELECT * FROM "User" WHERE age > 3 ORDER BY name LIMIT ? OFFSET ?; a null
        // order leaves just a space, and limit and offset are bound as text parameters.
        String sql = "SELECT * FROM " + quote(mTable) + clause(where) + " " + (order == null ? "" : order)
                + " LIMIT ? OFFSET ?";
        return query(sql, String.valueOf(limit), String.valueOf(offset));
    }

    /** The given columns ("*" for all) of the rows matching where, at most limit from offset. */
    public List<T> getModelsWhere(String select, String where, int limit, int offset) {
        // select is inserted as given; fields whose columns it leaves out are skipped by
        // fromCursor and keep the values the no-argument constructor gave them.
        String sql = "SELECT " + select + " FROM " + quote(mTable) + clause(where) + " LIMIT ? OFFSET ?";
        return query(sql, String.valueOf(limit), String.valueOf(offset));
    }

    /** The first row matching where, or null. */
    public T getOneWhere(String where) {
        // Asks for one row at offset 0, so the list holds at most one element.
        return getEntity(getModelsWhere("*", where, 1, 0));
    }

    /** The first element, or null. */
    public T getEntity(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    // ------------------------------------------------------------------ changes

    /** Inserts the entity, replacing a row with the same id. */
    public void add(T model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
            // Every mapped column is written, nulls included, so a replaced row also loses values
            // whose fields are null.
            Object value = toColumn(entry.getValue(), model);
            if (value == null) {
                values.putNull(entry.getKey());
            } else if (value instanceof Long) {
                values.put(entry.getKey(), (Long) value);
            } else if (value instanceof Double) {
                values.put(entry.getKey(), (Double) value);
            } else {
                // toColumn yields only null, Long, Double or String, so this branch writes text:
                // strings as they are and JSON for other field types.
                values.put(entry.getKey(), value.toString());
            }
        }
        // CONFLICT_REPLACE removes a row holding the same PRIMARY KEY, the @Id column, before
        // inserting this one.
        sHelper.getWritableDatabase().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes all the entity's columns into the rows matching where. */
    public void update(T model, String where) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(mTable)).append(" SET ");
        // One bound argument per column, in mColumns order, matching the placeholders appended
        // below; the @Id column is set as well.
        Object[] args = new Object[mColumns.size()];
        int i = 0;
        for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
            sql.append(i == 0 ? "" : ", ").append(quote(entry.getKey())).append(" = ?");
            args[i++] = toColumn(entry.getValue(), model);
        }
        // With a null or blank where, clause adds nothing and the UPDATE applies to every row of
        // the table.
        sql.append(clause(where));
        sHelper.getWritableDatabase().execSQL(sql.toString(), args);
    }

    /** Deletes the rows matching where. */
    public void delWhere(String where) {
        // A null or blank where leaves the DELETE without a condition, removing every row.
        sHelper.getWritableDatabase().execSQL("DELETE FROM " + quote(mTable) + clause(where));
    }

    // ------------------------------------------------------------------ internals

    private List<T> query(String sql, String... args) {
        List<T> list = new ArrayList<>();
        // The cursor is closed in finally even when fromCursor throws partway through the rows.
        Cursor cursor = sHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private T fromCursor(Cursor cursor) {
        try {
            // Needs a no-argument constructor, which may be private since setAccessible is called;
            // every row gets a new instance.
            Constructor<T> constructor = mClazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
                // getColumnIndex returns -1 for a column absent from the result, e.g. one left out
                // of a custom select, and that field is left untouched.
                int index = cursor.getColumnIndex(entry.getKey());
                if (index >= 0) {
                    fromColumn(entry.getValue(), model, cursor, index);
                }
            }
            return model;
        } catch (Exception e) {
            // Any reflection or conversion failure, including a Gson parse error, surfaces as an
            // IllegalStateException naming the entity class and table.
            throw new IllegalStateException("cannot read " + mClazz.getName() + " from " + mTable, e);
        }
    }

    private Object toColumn(Field field, T model) {
        try {
            Object value = field.get(model);
            if (value == null) {
                return null;
            }
            // The order of checks matters: booleans become 1 or 0, Dates milliseconds, floating
            // types doubles, other Numbers longs, Strings themselves and the rest JSON, e.g. true
            // gives 1L and 2.5f gives 2.5.
            Class<?> type = field.getType();
            if (type == boolean.class || type == Boolean.class) {
                return (Boolean) value ? 1L : 0L;
            } else if (value instanceof Date) {
                return ((Date) value).getTime();
            } else if (type == float.class || type == double.class || value instanceof Float || value instanceof Double) {
                return ((Number) value).doubleValue();
            } else if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                return value;
            }
            // Lists, maps and other objects go in as JSON text and are read back in fromColumn
            // with the field's generic type.
            return mGson.toJson(value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fromColumn(Field field, T model, Cursor cursor, int index) throws IllegalAccessException {
        // SQL NULL leaves a primitive field at its constructor value, since a primitive cannot
        // hold null; wrapper and object fields are set to null.
        if (cursor.isNull(index)) {
            if (!field.getType().isPrimitive()) {
                field.set(model, null);
            }
            return;
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(model, cursor.getString(index));
        } else if (type == long.class || type == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (type == short.class || type == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            // Cursor has no getByte, so the int is narrowed; values outside -128..127 wrap.
            field.set(model, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            // Any nonzero stored value reads as true, matching the 1 or 0 written by toColumn.
            field.set(model, cursor.getLong(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (Date.class.isAssignableFrom(type)) {
            field.set(model, new Date(cursor.getLong(index)));
        } else {
            // The field's generic type is passed to Gson, so a List<String> field comes back as a
            // list of strings rather than generic maps or values.
            field.set(model, mGson.fromJson(cursor.getString(index), field.getGenericType()));
        }
    }

    /**
     * Picks the column type for a field: REAL for float and double and their wrappers, INTEGER for
     * other primitives, Number subclasses, Boolean and Date, and TEXT for String and every other
     * type, which toColumn stores as JSON.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || Date.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }

    /** Creates the table if missing and adds columns it lacks. */
    private void checkTable(SQLiteDatabase db) {
        // Gives e.g. CREATE TABLE IF NOT EXISTS "User" ("id" INTEGER PRIMARY KEY, "name" TEXT); an
        // existing table is left as it is, which is why the column pass below follows.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mTable)).append(" (");
        int i = 0;
        for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(quote(entry.getKey())).append(' ')
                    .append(sqlType(entry.getValue().getType()));
            if (entry.getValue().isAnnotationPresent(Id.class)) {
                sql.append(" PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(mTable) + ")", null);
        try {
            int name = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(name));
            }
        } finally {
            cursor.close();
        }
        // Adds any mapped column the table lacks, with existing rows holding NULL in it; columns
        // are never dropped or retyped here.
        for (Map.Entry<String, Field> entry : mColumns.entrySet()) {
            if (!existing.contains(entry.getKey())) {
                db.execSQL("ALTER TABLE " + quote(mTable) + " ADD COLUMN " + quote(entry.getKey()) + " "
                        + sqlType(entry.getValue().getType()));
            }
        }
    }

    /** The @Id and @Column fields of the entity class chain, @Id first. */
    private void collectColumns() {
        List<Field> columns = new ArrayList<>();
        // Walks from the entity class up through its superclasses, so inherited annotated fields
        // are mapped too.
        for (Class<?> c = mClazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Id id = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                if (id != null || column != null) {
                    field.setAccessible(true);
                    // An empty annotation value means the field name is used, as below for @Column
                    // fields.
                    String name = id != null ? id.value() : column.value();
                    name = name.length() > 0 ? name : field.getName();
                    // @Id fields enter the map at once while @Column fields are held back, which
                    // puts the id column first in the LinkedHashMap.
                    if (id != null) {
                        mColumns.put(name, field);
                    } else {
                        columns.add(field);
                    }
                }
            }
        }
        for (Field field : columns) {
            String name = field.getAnnotation(Column.class).value();
            name = name.length() > 0 ? name : field.getName();
            // On a name clash the field already mapped wins: an @Id column keeps its field, and a
            // subclass @Column field, met earlier in the walk, shadows a superclass one of the
            // same name.
            if (!mColumns.containsKey(name)) {
                mColumns.put(name, field);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<T> findEntityClass() {
        // Climbs from the runtime class until it finds a superclass written as AfEntityDao<X>;
        // e.g. for UserDao extends AfEntityDao<User> it returns User.
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == AfEntityDao.class) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A type variable or a parameterized argument such as List<X> is not a Class, so
                // the walk goes on and may end in the exception below.
                if (arg instanceof Class) {
                    return (Class<T>) arg;
                }
            }
        }
        throw new IllegalStateException(getClass().getName() + " must name its entity type: extends AfEntityDao<Entity>");
    }

    /** " WHERE ..." for a clause given with or without the keyword; "" for none. */
    private static String clause(String where) {
        if (where == null || where.trim().length() == 0) {
            return "";
        }
        where = where.trim();
        // E.g. "id = ?" becomes " WHERE id = ?", while "where id = ?" is kept as it is, trimmed,
        // behind one space.
        return WHERE.matcher(where).matches() ? " " + where : " WHERE " + where;
    }

    private static String quote(String name) {
        // Doubles any inner double quote, so my"table becomes "my""table", and lets names such as
        // order serve as table or column names.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
