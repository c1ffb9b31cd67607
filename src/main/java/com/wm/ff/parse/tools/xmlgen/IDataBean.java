package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * A bean of the XML form of FF Schemas and FF Dictionaries. Its IData form (and so its XML)
 * has a key for each property: the property's field name with a capital. A property is
 * text, a bean, or a list of beans, where a single element is accepted too.
 */
abstract class IDataBean
{
	/**
	 * The names of the fields that are properties, in the order of the IData form.
	 */
	abstract String[] properties();

	IData toIData()
	{
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		for (String p : properties()) {
			Object value = get(p);
			if (value instanceof IDataBean) {
				value = ((IDataBean)value).toIData();
			}
			else if (value instanceof IDataBean[]) {
				IDataBean[] beans = (IDataBean[])value;
				IData[] list = new IData[beans.length];
				for (int i = 0; i < beans.length; i++) {
					list[i] = beans[i].toIData();
				}
				value = list;
			}
			if (value != null) {
				cur.last();
				cur.insertAfter(key(p), value);
			}
		}
		cur.destroy();
		return data;
	}

	/**
	 * Sets the properties from the IData form; a value of the wrong kind is an error.
	 */
	void read(IData data, String path, ErrorCollector errors)
	{
		for (String p : properties()) {
			String key = key(p);
			Object value = ValuesEmulator.get(data, key);
			Class type = field(p).getType();
			if ((value == null) || ((value instanceof String) && (type != String.class)
				&& (((String)value).trim().length() == 0))) {
				continue;
			}
			if (type == String.class) {
				if (value instanceof String) {
					set(p, value);
				}
				else {
					errors.addError(path + "/" + key + " must be text");
				}
				continue;
			}
			IData[] items = (value instanceof IData) ? new IData[] {(IData)value} :
				(value instanceof IData[]) ? (IData[])value : null;
			if ((items == null) || (!type.isArray() && (items.length != 1))) {
				errors.addError(path + "/" + key + " must be " + (type.isArray() ? "a list of records" : "a record"));
				continue;
			}
			Class beanType = type.isArray() ? type.getComponentType() : type;
			Object beans = Array.newInstance(beanType, items.length);
			for (int i = 0; i < items.length; i++) {
				try {
					IDataBean bean = (IDataBean)beanType.getDeclaredConstructor().newInstance();
					bean.read(items[i], path + "/" + key, errors);
					Array.set(beans, i, bean);
				}
				catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			set(p, type.isArray() ? beans : Array.get(beans, 0));
		}
	}

	/**
	 * The number of a property; null or blank gives the default, "unbounded" -1.
	 */
	static int toInt(String value, int defaultValue, String what, ErrorCollector errors)
	{
		if ((value == null) || (value.trim().length() == 0)) {
			return defaultValue;
		}
		if ("unbounded".equals(value.trim())) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			errors.addError(what + " is not a number: " + value);
			return defaultValue;
		}
	}

	/**
	 * Reports a minimum or maximum (MinLength, MaxOccurs...) that is no number, and a minimum over the maximum.
	 */
	static void checkRange(String path, String what, String minimum, int minDefault, String maximum, int maxDefault,
		ErrorCollector errors)
	{
		int min = toInt(minimum, minDefault, path + " Min" + what, errors);
		int max = toInt(maximum, maxDefault, path + " Max" + what, errors);
		if ((max >= 0) && (min > max)) {
			errors.addError(path + ": Min" + what + " " + min + " is over Max" + what + " " + max);
		}
	}

	/**
	 * A number as a property, null for the default.
	 */
	static String toString(int value, int defaultValue)
	{
		return (value == defaultValue) ? null : (value == -1) ? "unbounded" : String.valueOf(value);
	}

	private static String key(String property)
	{
		return Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	private Field field(String property)
	{
		for (Class c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(property);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) {
				// in a superclass
			}
		}
		throw new IllegalStateException("no property " + property);
	}

	private Object get(String property)
	{
		try {
			return field(property).get(this);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(String property, Object value)
	{
		try {
			field(property).set(this, value);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
