package com.alvitra.sf.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a record as text, by name; serialized as {"map":{fields}}.
 */
public class SFMapObject {

	private HashMap<String,String> map = null;

	public SFMapObject(HashMap<String,String> map) {
		this.map = map;
	}

	/**
	 * Copies the object's declared instance fields, or a Map's entries: name to the value's
	 * toString(). Null values are left out.
	 */
	public SFMapObject(Object object) throws IllegalArgumentException, IllegalAccessException {
		this.map = new HashMap<String,String>();
		if (object instanceof Map) {
			for (Map.Entry<?,?> entry : ((Map<?,?>) object).entrySet()) {
				if (entry.getValue() != null) map.put(String.valueOf(entry.getKey()), entry.getValue().toString());
			}
			return;
		}
		for (Field field : object.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) continue;
			field.setAccessible(true);
			Object value = field.get(object);
			if (value != null) map.put(field.getName(), value.toString());
		}
	}

	/**
	 * @return the map
	 */
	public HashMap<String,String> getMap() {
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(HashMap<String,String> map) {
		this.map = map;
	}

	@Override
	public String toString() {
		return map.toString();
	}

}
