package org.ow2.petals.databinding.jaxb.tools;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Reflection and conversion helpers shared by the service factory, marshaller
 * and unmarshaller.
 */
public class Util {

	/**
	 * The types that JAXB binds plain XML values to, passed as they are.
	 */
	private static final List<Class<?>> SIMPLE_TYPES = Arrays.<Class<?>> asList(String.class, Boolean.class,
			Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Character.class,
			BigInteger.class, BigDecimal.class);

	/**
	 * @param name
	 *            a name, for example sayHello
	 * @return the name with its first letter upper-cased, for example SayHello
	 */
	public static String upperFirstLetter(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * @param clazz
	 *            a class
	 * @return true for String, the primitive wrappers, BigInteger and BigDecimal
	 */
	public static boolean isSimpleType(Class<?> clazz) {
		return SIMPLE_TYPES.contains(clazz);
	}

	/**
	 * @param name
	 *            a property name
	 * @param fields
	 *            the fields of a JAXB class
	 * @return the field of that name, or of that name behind the "_" that xjc
	 *         puts before a Java keyword, or null when there is none
	 */
	public static Field getJaxbField(String name, Field[] fields) {
		for (Field field : fields) {
			if (field.getName().equals(name) || field.getName().equals("_" + name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * @param clazz
	 *            a bean class
	 * @return the declared fields of the class and of its superclasses below
	 *         Object
	 */
	public static Field[] getFieldsFromBeanClassAndSuperClass(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
			fields.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return fields.toArray(new Field[fields.size()]);
	}

	/**
	 * @param name
	 *            the method name
	 * @param clazz
	 *            the class searched first, then its superclasses
	 * @param parameterTypes
	 *            the method parameter types
	 * @return the method, or null when neither the class nor a superclass
	 *         declares it
	 */
	public static Method getMethodFromBeanClassOrSuperClass(String name, Class<?> clazz, Class<?>... parameterTypes) {
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * @param array
	 *            an array of primitives, for example an int[]
	 * @return its values as a list of their wrappers, for example a List of
	 *         Integer
	 */
	public static List<? extends Object> primitiveArrayToList(Object array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(array); i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}

	/**
	 * @param list
	 *            a list of primitive wrappers
	 * @param componentType
	 *            the primitive type, for example int.class
	 * @return the values as an array of that primitive type
	 */
	public static Object listToPrimitiveArray(List list, Class<?> componentType) {
		Object array = Array.newInstance(componentType, list.size());
		for (int i = 0; i < list.size(); i++) {
			Array.set(array, i, list.get(i));
		}
		return array;
	}

	/**
	 * @param xml
	 *            an XML document marshalled in ISO-8859-1
	 * @return a StreamSource over the document bytes in that encoding
	 * @throws UnsupportedEncodingException
	 */
	public static Source createSourceFromString(String xml) throws UnsupportedEncodingException {
		return new StreamSource(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
	}
}
