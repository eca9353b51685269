/*
 * Converts between org.json values and plain Java objects by reflection over fields that carry
 * JsonField. Parsing creates the target with its no-argument constructor, then picks a branch by
 * each field's type code: scalars go through setFieldValue, nested arrays and objects recurse into
 * parseArray and parseObjectWithMode, and lists are built element by element. Writing walks the
 * same annotations through toJSONObject and putFieldValue. Dates travel as epoch milliseconds both
 * ways, so a Date written as 1000 reads back as the same instant.
 */
package com.telnovik.game.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telnovik.game.util.JsonBinding.JsonField;
import com.telnovik.game.util.JsonGroups.JsonGroup;

public class JsonMapper {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns the first type argument of the field's generic type, e.g. Foo for List<Foo>, and
	 * null when the field is declared with a raw type.
	 */
	private static Class<?> getListElementType(Field f) {
		Type genericType = f.getGenericType();
		return genericType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) genericType)
				.getActualTypeArguments()[0] : null;
	}

	public static <T> T parseArray(Class<T> clazz, JSONArray jsonArray) throws Exception {
		T result = clazz.newInstance();
		// An empty array returns the new instance untouched, with every field at its default.
		if (jsonArray.length() == 0) {
			return result;
		}
		// Unlike parseObjectWithMode, superclass fields are not included here, and the
		// annotation's index, not its key, picks the element.
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			JsonBinding.JsonField anno = f.getAnnotation(JsonField.class);
			f.setAccessible(true);
			if (anno == null) {
				continue;
			}
			int index = anno.index();
			int format = anno.type();
			if (format == 0) {
				String value = jsonArray.getString(index);
				// The literal text null leaves the field at its default.
				if (value == null || "null".equals(value)) {
					continue;
				}
				setFieldValue(result, f, value);
			} else if (format == 1) {
				JSONArray jsonArray2 = jsonArray.getJSONArray(index);
				if (jsonArray2 != null) {
					// Nested values are parsed into the field's declared type; nested objects
					// always use group 0 here.
					Object subObject = parseArray(f.getType(), jsonArray2);
					f.set(result, subObject);
				}
			} else if (format == 2) {
				JSONObject jo = jsonArray.getJSONObject(index);
				if (jo != null) {
					Object subObject = parseObject(f.getType(), jo);
					f.set(result, subObject);
				}
			} else if (format == 3) {
				// The list is set even when the element is missing or not an array, in which case
				// it stays empty.
				List arrayList = new ArrayList();
				JSONArray ja = jsonArray.optJSONArray(index);
				if (ja != null) {
					for (int i = 0; i < ja.length(); i++) {
						Object o = ja.get(i);
						if (o instanceof JSONObject) {
							Object subObject = parseObject(getListElementType(f), (JSONObject) o);
							arrayList.add(subObject);
						} else if (o instanceof JSONArray) {
							Object subObject = parseArray(getListElementType(f), (JSONArray) o);
							arrayList.add(subObject);
						} else {
							arrayList.add(o);
						}
					}
				}
				f.set(result, arrayList);
			}
		}
		return result;
	}

	public static <T> T parseObject(Class<T> clazz, JSONObject jo) throws Exception {
		return parseObjectWithMode(clazz, jo, 0);
	}

	/**
	 * Group 0 means no filtering; every annotated field is considered.
	 */
	public static <T> T parseObjectWithMode(Class<T> clazz, JSONObject jo, int group) throws Exception {
		Field[] resultFields = clazz.getDeclaredFields();
		Field[] superResultFields = null;
		// Only the immediate superclass is merged, after the class's own fields; fields of further
		// ancestors are not seen.
		if (clazz.getSuperclass() != Object.class) {
			Class superClazz = clazz.getSuperclass();
			superResultFields = superClazz.getDeclaredFields();

			Field[] tempResultFields = new Field[resultFields.length + superResultFields.length];
			System.arraycopy(resultFields, 0, tempResultFields, 0, resultFields.length);
			System.arraycopy(superResultFields, 0, tempResultFields, resultFields.length, superResultFields.length);
			resultFields = tempResultFields;
		}

		// With a non-zero group, a field stays only if its JsonGroup is that group or 0, and
		// fields without JsonGroup are dropped: for group 2, fields tagged 0 or 2 remain and one
		// tagged 1 is skipped.
		if (group != 0) {
			List<Field> filteredFields = new ArrayList<Field>();

			for (Field resultField : resultFields) {
				JsonGroups.JsonGroup fAnno = resultField.getAnnotation(JsonGroup.class);
				if (fAnno != null) {
					int fGroups = fAnno.group();
					if (fGroups == group || fGroups == 0) {
						filteredFields.add(resultField);
					}
				}
			}

			resultFields = filteredFields.toArray(new Field[filteredFields.size()]);
		}

		return parseFields(clazz, resultFields, jo, group);
	}

	private static <T> T parseFields(Class<T> clazz, Field[] resultFields, JSONObject jo, int group) throws Exception {
		T result;
		try {
			result = clazz.newInstance();
			for (Field f : resultFields) {
				JsonBinding.JsonField anno = f.getAnnotation(JsonField.class);
				f.setAccessible(true);
				if (anno == null) {
					continue;
				}
				String key = anno.key();
				int format = anno.type();
				if (format == 0) {
					// A missing key, the text null and an empty string all leave the field at its
					// default.
					String value = jo.optString(key, null);
					if (value == null || "null".equals(value) || "".equals(value)) {
						continue;
					}
					setFieldValue(result, f, value);
				} else if (format == 1) {
					JSONArray jsonArray = jo.optJSONArray(key);
					if (jsonArray != null) {
						Object subObject = parseArray(f.getType(), jsonArray);
						f.set(result, subObject);
					}
				} else if (format == 2) {
					JSONObject jo2 = jo.optJSONObject(key);
					if (jo2 != null) {
						// The group carries into nested objects and list elements, so the same
						// filtering applies at every depth.
						Object subObject = parseObjectWithMode(f.getType(), jo2, group);
						f.set(result, subObject);
					}
				} else if (format == 3) {
					List arrayList = new ArrayList();
					JSONArray ja = jo.optJSONArray(key);
					if (ja != null) {
						for (int i = 0; i < ja.length(); i++) {
							Object o = ja.get(i);
							if (o == null) {
								continue;
							}
							if (o instanceof JSONObject) {
								Object subObject = parseObjectWithMode(getListElementType(f), (JSONObject) o, group);
								arrayList.add(subObject);
							} else if (o instanceof JSONArray) {
								Object subObject = parseArray(getListElementType(f), (JSONArray) o);
								arrayList.add(subObject);
							} else if (!o.getClass().getName().contains("org.json.JSONObject")) {
								arrayList.add(o);
							}
						}
					}
					f.set(result, arrayList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and rethrown as a plain Exception carrying only the message,
			// so the original type and cause are not passed on.
			throw new Exception(e.getMessage());
		}
		return result;
	}

	public static String toJsonString(Object object) {
		// Returns null when conversion fails.
		String jsonStr = null;
		try {
			jsonStr = toJSONObject(object).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	public static Date parseDate(String jsonDateVal) {
		Date date;
		synchronized (DATE_FORMAT) {
			// The text is read as epoch milliseconds, so "1000" gives one second after the epoch;
			// non-numeric text throws NumberFormatException.
			date = new Date(Long.parseLong(jsonDateVal));
		}
		return date;
	}

	private static JSONObject putFieldValue(Field field, JSONObject jsonObj, String key, Object fieldVal) throws JSONException {
		// Only String, primitive boolean, double, int and long, Date and BigDecimal are written; a
		// boxed field type such as Integer, or any other type, leaves the key out.
		Class type = field.getType();
		if (fieldVal != null) {
			if (type == String.class) {
				jsonObj.put(key, fieldVal);
			} else if (type == Boolean.TYPE) {
				jsonObj.put(key, ((Boolean) fieldVal).booleanValue());
			} else if (type == Double.TYPE) {
				jsonObj.put(key, ((Double) fieldVal).doubleValue());
			} else if (type == Integer.TYPE) {
				jsonObj.put(key, ((Integer) fieldVal).intValue());
			} else if (type == Date.class) {
				Date dateFieldVal = (Date) fieldVal;
				if (dateFieldVal != null) {
					// Stored as epoch milliseconds so parseDate can read it back.
					jsonObj.put(key, dateFieldVal.getTime());
				}
			} else if (type == Long.TYPE) {
				jsonObj.put(key, ((Long) fieldVal).longValue());
			} else if (type == BigDecimal.class) {
				jsonObj.put(key, fieldVal);
			}
		}
		return jsonObj;
	}

	private static void setFieldValue(Object objResult, Field f, String fieldVal) throws IllegalAccessException,
			JSONException {
		// Handles the same types as putFieldValue plus JSONArray and JSONObject fields reparsed
		// from their text; a field of any other type is left unset, and malformed numbers throw.
		Class type = f.getType();
		if (type == String.class) {
			f.set(objResult, fieldVal);
		} else if (type == Boolean.TYPE) {
			f.set(objResult, Boolean.parseBoolean(fieldVal));
		} else if (type == Double.TYPE) {
			f.set(objResult, Double.parseDouble(fieldVal));
		} else if (type == Integer.TYPE) {
			f.set(objResult, Integer.parseInt(fieldVal));
		} else if (type == Date.class) {
			f.set(objResult, parseDate(fieldVal));
		} else if (type == JSONArray.class) {
			f.set(objResult, new JSONArray(fieldVal));
		} else if (type == JSONObject.class) {
			f.set(objResult, new JSONObject(fieldVal));
		} else if (type == Long.TYPE) {
			f.set(objResult, Long.parseLong(fieldVal));
		} else if (type == BigDecimal.class) {
			f.set(objResult, new BigDecimal(fieldVal));
		}
	}

	public static JSONObject toJSONObject(Object object) throws IllegalAccessException, JSONException {
		JSONObject jsonObj = new JSONObject();
		Class clazz = object.getClass();
		Field[] fields = clazz.getDeclaredFields();

		Field[] superfields = null;
		// Superclass fields are merged the same way as in parseObjectWithMode.
		if (clazz.getSuperclass() != Object.class) {
			Class superClazz = clazz.getSuperclass();
			superfields = superClazz.getDeclaredFields();

			Field[] tempFields = new Field[fields.length + superfields.length];
			System.arraycopy(fields, 0, tempFields, 0, fields.length);
			System.arraycopy(superfields, 0, tempFields, fields.length, superfields.length);
			fields = tempFields;
		}

		for (Field f : fields) {
			JsonBinding.JsonField anno = f.getAnnotation(JsonField.class);
			f.setAccessible(true);
			if (anno == null) {
				continue;
			}
			String key = anno.key();
			int format = anno.type();
			Object fieldVal = f.get(object);
			// Null fields are omitted entirely rather than written as JSON null.
			if (fieldVal == null) {
				continue;
			}
			if (format == 0) {
				putFieldValue(f, jsonObj, key, fieldVal);
			} else if (format == 2) {
				jsonObj.put(key, toJSONObject(fieldVal));
			} else if (format == 3) {
				JSONArray jsonArray = new JSONArray();
				// Plain list elements go in directly; anything else becomes a nested object
				// through recursion.
				for (Object elem : (List) fieldVal) {
					if (isPlainValue(elem)) {
						jsonArray.put(elem);
					} else {
						jsonArray.put(toJSONObject(elem));
					}
				}
				jsonObj.put(key, jsonArray);
			} else if (format == 1) {
				JSONArray jsonArray = new JSONArray();
				// The field's value has to be an object array for this cast; its elements are put
				// in unconverted.
				Object[] objs = (Object[]) fieldVal;
				for (Object obj : objs) {
					jsonArray.put(obj);
				}
				jsonObj.put(key, jsonArray);
			}
		}
		return jsonObj;
	}

	private static boolean isPlainValue(Object obj) {
		// Covers the values a JSONArray can hold directly: strings, booleans, Double, Long,
		// Integer and BigDecimal.
		return obj instanceof String || obj instanceof Boolean || obj instanceof Double || obj instanceof Long
				|| obj instanceof Integer || obj instanceof BigDecimal || obj.getClass().isPrimitive();
	}
}
