/*
 * Stand-in for the afinal ORM's FinalDb: one SQLite table per entity class, named after the class,
 * one column per field, the int field "id" its key.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinalDb {
	private static final Map<String, FinalDb> dbs = new HashMap<String, FinalDb>();
	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context) {
		String path = context.getDatabasePath("afinal.db").getPath();
		FinalDb db = dbs.get(path);
		if (db == null) {
			dbs.put(path, db = new FinalDb(context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null)));
		}
		return db;
	}

	public void save(Object entity) {
		try {
			long id = db.insert(table(entity.getClass()), null, values(entity));
			// Writes the new row id back into the entity's id field, unlike afinal, whose save
			// leaves the entity's id untouched and whose saveBindId does that.
			field(entity.getClass(), "id").setInt(entity, (int) id);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void update(Object entity) {
		db.update(table(entity.getClass()), values(entity), "id=?", id(entity));
	}

	public void delete(Object entity) {
		db.delete(table(entity.getClass()), "id=?", id(entity));
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAll(clazz, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor c = db.query(table(clazz), null, null, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int i = c.getColumnIndex(f.getName());
					Class<?> type = f.getType();
					if (type == String.class) {
						f.set(entity, c.getString(i));
					} else if (type == long.class) {
						f.setLong(entity, c.getLong(i));
					} else if (type == boolean.class) {
						f.setBoolean(entity, c.getInt(i) != 0);
					} else {
						f.setInt(entity, c.getInt(i));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private String table(Class<?> clazz) {
		String name = clazz.getName().replace('.', '_');
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields(clazz)) {
			if (!f.getName().equals("id")) {
				sql.append(", ").append(f.getName());
			}
		}
		db.execSQL(sql.append(")").toString());
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field field(Class<?> clazz, String name) throws NoSuchFieldException {
		Field f = clazz.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String[] id(Object entity) {
		try {
			return new String[] { String.valueOf(field(entity.getClass(), "id").get(entity)) };
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				if (f.getName().equals("id")) {
					continue;
				} else if (v instanceof String) {
					values.put(f.getName(), (String) v);
				} else if (v instanceof Boolean) {
					values.put(f.getName(), (Boolean) v);
				} else if (v instanceof Number) {
					values.put(f.getName(), ((Number) v).longValue());
				} else {
					values.putNull(f.getName());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}
}
