package org.ow2.petals.databinding.jaxb.serialization;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.databinding.jaxb.DataBindingException;
import org.ow2.petals.databinding.jaxb.service.Message;
import org.ow2.petals.databinding.jaxb.service.Operation;
import org.ow2.petals.databinding.jaxb.tools.Util;

/**
 * This class use a JAXB unmarshaller in order to create the original service
 * method parameters.
 */
public class ServiceUnmarshaller {

	// the JAXB unmarshaller to use
	private Unmarshaller unmarshaller;

	// the service classLoader
	private ClassLoader serviceClassLoader;

	/**
	 * This method unmarshall a {@link Source} and create the parameters object
	 * array.
	 * 
	 * @param serviceOperation
	 *            The operation from which the parameters will be set.
	 * @param source
	 *            The source to unmarshall.
	 * @return The parameter object array.
	 * @throws DataBindingException
	 */
	public Object[] unmarshallMethodParam(Operation serviceOperation,
			Source source) throws DataBindingException {
		Object[] methodParams = null;
		try {
			Message inputMessage = serviceOperation.getInputMessage();

			Object jaxbMessageObject = null;
			try {
				if (source instanceof StreamSource && ((StreamSource) source).getInputStream() != null) {
					jaxbMessageObject = unmarshaller
							.unmarshal(((StreamSource) source)
									.getInputStream());
				} else {
					// Create the JAXB message
					jaxbMessageObject = unmarshaller.unmarshal(source);
				}
			} catch (UnmarshalException e) {
				// Fall back on writing the source to a temporary file
				File request = File.createTempFile("request-temp", ".xml");
				// When direct unmarshalling throws an UnmarshalException, the source is copied to
				// a temporary file of its own and unmarshalled from there.
				Result result = new StreamResult(request);

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// Secure processing is set on the factory before the transformer is created, so it
				// applies to this copy.
				transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				Transformer transformer = transformerFactory.newTransformer();
				try {
					transformer.transform(source, result);

					jaxbMessageObject = unmarshaller.unmarshal(request);
				} finally {
					request.delete();
				}
			}

			// An element type without a root-element annotation comes back wrapped in a
			// JAXBElement. Its value is the message bean whose fields hold the parts.
			if (jaxbMessageObject instanceof JAXBElement) {
				JAXBElement<?> jaxbElement = (JAXBElement<?>) jaxbMessageObject;
				jaxbMessageObject = jaxbElement.getValue();
			}

			Map<String, Class<?>> messageParts = inputMessage
					.getMessageParts();

			// There is one slot per message part. If the operation declares fewer parameter types
			// than there are parts, the indexing below throws, and the error is reported as a
			// DataBindingException.
			methodParams = new Object[inputMessage.getMessageParts().size()];
			Class<?> messageJaxbClass = jaxbMessageObject.getClass();
			Class<?>[] methodParamTypes = serviceOperation
					.getParameterTypes();
			Type[] genericParamTypes = serviceOperation
					.getGenericParameterTypes();
			int paramIndex = 0;
			// Parts are matched to method parameters by position, since paramIndex advances once
			// per part. The map's iteration order must follow the operation's parameter order.
			for (String messagePartName : messageParts.keySet()) {

				// Get the good field from the Java type of the message
				// In case of not pure document style (rpc for example)
				// the root objet is the method name.
				// So we don't have to find the root object
				// and in case of document style we can get the object directly
				// from the
				// JAXB object
				Field field = messageJaxbClass
						.getDeclaredField(messagePartName);

				// Find the good getter from the field name and the field type
				String getterMethodName = null;
				// Boolean fields are read through an "is" getter and all others through "get". The
				// name is the part name with its first letter upper-cased, so part "count" gives
				// getCount.
				if (field.getType().equals(boolean.class)
						|| field.getType().equals(Boolean.class)) {
					getterMethodName = "is"
							+ Util.upperFirstLetter(messagePartName);
				} else
					getterMethodName = "get"
							+ Util.upperFirstLetter(messagePartName);
				// getDeclaredMethod only sees getters declared on the message class itself, not
				// inherited ones. A missing field or getter throws, and that is wrapped as a
				// DataBindingException.
				Method getterMethod = messageJaxbClass
						.getDeclaredMethod(getterMethodName);

				// The conversion is chosen by the service method's declared parameter type, not by
				// the runtime type of the JAXB value.
				if (methodParamTypes[paramIndex].isPrimitive()
						|| Util.isSimpleType(methodParamTypes[paramIndex])) {
					// It's a primitive or wrapped primitive so we can get
					// directly the value
					methodParams[paramIndex] = getterMethod
							.invoke(jaxbMessageObject);

				} else {
					// It's not a primitive so we must instanciate a new
					// object

					// If the parameter is a Calendar
					if (methodParamTypes[paramIndex].getName().equals(
							"java.util.Calendar")) {
						// JAXB binds XML date types to XMLGregorianCalendar. A null value stays
						// null instead of being converted.
						XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) getterMethod
								.invoke(jaxbMessageObject);
						Calendar date = null;
						if (jaxbDate != null) {
							date = jaxbDate.toGregorianCalendar();
						}
						methodParams[paramIndex] = date;
					} else if (methodParamTypes[paramIndex].getName().equals(
							"java.util.Date")) {
						XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) getterMethod
								.invoke(jaxbMessageObject);
						Date date = null;
						if (jaxbDate != null) {
							// The Date is taken through a GregorianCalendar so that the time zone
							// carried by the XML value is applied.
							date = jaxbDate.toGregorianCalendar().getTime();
						}
						methodParams[paramIndex] = date;
					} else if (Collection.class
							.isAssignableFrom(methodParamTypes[paramIndex])
							|| methodParamTypes[paramIndex].isArray()) {
						Object jaxbArrayObject = getterMethod
								.invoke(jaxbMessageObject);
						// An array returned by the JAXB getter, or null for an absent element, is
						// passed through as is, without converting its elements.
						if (jaxbArrayObject == null || jaxbArrayObject.getClass().isArray()) {
							methodParams[paramIndex] = jaxbArrayObject;
						} else {
							Collection<?> jaxbList;
							// For a wrapper object, the first declared method is invoked. The
							// wrapper must therefore declare exactly one method, the one returning
							// the list.
							if (!Collection.class
									.isAssignableFrom(jaxbArrayObject.getClass())) {
								// In case of the list is inside an other
								// object
								Method getListMethod = jaxbArrayObject
										.getClass().getDeclaredMethods()[0];
								jaxbList = (Collection<?>) getListMethod
										.invoke(jaxbArrayObject);
							} else {
								jaxbList = (Collection<?>) jaxbArrayObject;
							}

							// Se if the collection to fill must be an
							// array or not
							if (!methodParamTypes[paramIndex].isArray()) {
								// The generic parameter type gives the element class, e.g. Foo for
								// List<Foo>, so nested beans can be rebuilt.
								methodParams[paramIndex] = createOriginalList(
										jaxbList,
										genericParamTypes[paramIndex]);
							} else {
								// If it's an array type we must change
								// the collection to an array.
								Collection<?> originalList = createOriginalList(
										jaxbList, genericParamTypes[paramIndex]);

								Class<?> elementType = methodParamTypes[paramIndex]
										.getComponentType();

								try {
									// For a primitive component type, Array.newInstance returns
									// e.g. an int[], which cannot be cast to Object[]. The
									// ClassCastException sends those cases to
									// Util.listToPrimitiveArray with the component type.
									Object[] tab = (Object[]) Array
											.newInstance(elementType,
													originalList.size());
									methodParams[paramIndex] = originalList
											.toArray(tab);									
								} catch (ClassCastException e) {
									methodParams[paramIndex] = Util.listToPrimitiveArray((List) originalList, elementType);
								}
							}
						}
					}
					// If the type is not a Collection => It's a bean
					else {
						// Any other type is treated as a bean and copied into an instance of the
						// service's own class.
						methodParams[paramIndex] = createOriginalBean(
								getterMethod.invoke(jaxbMessageObject),
								methodParamTypes[paramIndex]);
					}
				}
				paramIndex++;
			}
			return methodParams;
		} catch (Exception e) {
			// Every failure, including reflection and transformation errors, is reported as a
			// DataBindingException with the cause kept.
			throw new DataBindingException(e);
		}
	}

	/**
	 * This method unmarshall a {@link Source} and create the return value as an
	 * object.
	 * 
	 * @param serviceOperation
	 *            The operation from which the parameters will be set.
	 * @param source
	 *            The source to unmarshall.
	 * @return The return value.
	 * @throws DataBindingException
	 */
	public Object unmarshallMethodResult(Operation serviceOperation,
			Source source) throws DataBindingException {
		// This holds one converted value per output part. Only element 0 is returned, so the first
		// part in map order is the result; a response without parts, of a void method, gives null.
		Object[] methodResult = null;
		try {
			Message outputMessage = serviceOperation.getOutputMessage();

			
			Object jaxbMessageObject = null;
			try {
				if (source instanceof StreamSource && ((StreamSource) source).getInputStream() != null) {
					jaxbMessageObject = unmarshaller
							.unmarshal(((StreamSource) source)
									.getInputStream());
				} else {
					// Create the JAXB message
					jaxbMessageObject = unmarshaller.unmarshal(source);
				}
			} catch (UnmarshalException e) {
				// Fall back on writing the source to a temporary file
				File response = File.createTempFile("response-temp", ".xml");
				Result result = new StreamResult(response);

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				Transformer transformer = transformerFactory.newTransformer();
				try {
					transformer.transform(source, result);

					jaxbMessageObject = unmarshaller.unmarshal(response);
				} finally {
					response.delete();
				}
			}

			if (jaxbMessageObject instanceof JAXBElement) {
				JAXBElement<?> jaxbElement = (JAXBElement<?>) jaxbMessageObject;
				jaxbMessageObject = jaxbElement.getValue();
			}

			Map<String, Class<?>> messageParts = outputMessage
					.getMessageParts();

			methodResult = new Object[outputMessage.getMessageParts().size()];
			Class<?> messageJaxbClass = jaxbMessageObject.getClass();
			Class<?> methodReturnType = serviceOperation.getReturnType();
			Type genericReturnType = serviceOperation.getGenericReturnType();
			int paramIndex = 0;
			for (String messagePartName : messageParts.keySet()) {

				// Get the good field from the Java type of the message
				// In case of not pure document style (rpc for example)
				// the root objet is the method name.
				// So we don't have to find the root object
				// and in case of document style we can get the object directly
				// from the
				// JAXB object
				String jaxbFieldName = messagePartName;
				// A part named "return" is stored in a field named "_return", because return is a
				// Java keyword. The getter name below is still built from the part name, giving
				// getReturn.
				if (jaxbFieldName.equals("return"))
					jaxbFieldName = "_return";
				Field field = messageJaxbClass
						.getDeclaredField(jaxbFieldName);

				// Find the good getter from the field name and the field type
				String getterMethodName = null;
				if (field.getType().equals(boolean.class)
						|| field.getType().equals(Boolean.class)) {
					getterMethodName = "is"
							+ Util.upperFirstLetter(messagePartName);
				} else
					getterMethodName = "get"
							+ Util.upperFirstLetter(messagePartName);
				Method getterMethod = messageJaxbClass
						.getDeclaredMethod(getterMethodName);

				// Every part is converted against the single method return type.
				if (methodReturnType.isPrimitive()
						|| Util.isSimpleType(methodReturnType)) {
					// It's a primitive or wrapped primitive so we can get
					// directly the value
					methodResult[paramIndex] = getterMethod
							.invoke(jaxbMessageObject);

				} else {
					// It's not a primitive so we must instanciate a new
					// object

					// If the parameter is a Calendar
					if (methodReturnType.getName().equals("java.util.Calendar")) {
						XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) getterMethod
								.invoke(jaxbMessageObject);
						Calendar date = null;
						if (jaxbDate != null) {
							date = jaxbDate.toGregorianCalendar();
						}
						methodResult[paramIndex] = date;
					} else if (methodReturnType.getName().equals("java.util.Date")) {
						XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) getterMethod
								.invoke(jaxbMessageObject);
						Date date = null;
						if (jaxbDate != null) {
							date = jaxbDate.toGregorianCalendar().getTime();
						}
						methodResult[paramIndex] = date;
					} else if (Collection.class.isAssignableFrom(methodReturnType)
							|| methodReturnType.isArray()) {
						Object jaxbArrayObject = getterMethod
								.invoke(jaxbMessageObject);
						if (jaxbArrayObject == null || jaxbArrayObject.getClass().isArray()) {
							methodResult[paramIndex] = jaxbArrayObject;
						} else {
							Collection<?> jaxbList;
							if (!Collection.class
									.isAssignableFrom(jaxbArrayObject.getClass())) {
								// In case of the list is inside an other
								// object
								Method getListMethod = jaxbArrayObject
										.getClass().getDeclaredMethods()[0];
								jaxbList = (Collection<?>) getListMethod
										.invoke(jaxbArrayObject);
							} else {
								jaxbList = (Collection<?>) jaxbArrayObject;
							}

							if (!methodReturnType.isArray()) {
								methodResult[paramIndex] = createOriginalList(
										jaxbList, genericReturnType);
							} else {
								// If it's an array type we must change
								// the collection to an array.
								Collection<?> originalList = createOriginalList(
										jaxbList, genericReturnType);

								Class<?> elementType = methodReturnType.getComponentType();

								try {
									Object[] tab = (Object[]) Array
											.newInstance(elementType,
													originalList.size());
									methodResult[paramIndex] = originalList
											.toArray(tab);
								} catch (ClassCastException e) {
									methodResult[paramIndex] = Util.listToPrimitiveArray((List) originalList, elementType);
								}
							}
						}
					}
					// If the type is not a Collection => It's a bean
					else {
						methodResult[paramIndex] = createOriginalBean(
								getterMethod.invoke(jaxbMessageObject),
								methodReturnType);
					}
				}
				paramIndex++;
			}
		} catch (Exception e) {
			throw new DataBindingException(e);
		}
		// We have only one result, so we onlywant to return the object
		return methodResult.length == 0 ? null : methodResult[0];
	}

	/**
	 * This method create an instance of the original class given a JAXB object
	 * instance.
	 * 
	 * @param jaxbBeanInstance
	 *            The JAXB bean from which the data is extract
	 * @param originalBeanClazz
	 *            The class of the original bean, used when the JAXB bean class
	 *            can not be loaded by the service classLoader.
	 * @return The created object
	 * @throws DataBindingException
	 */
	private Object createOriginalBean(Object jaxbBeanInstance,
			Class<?> originalBeanClazz) throws DataBindingException {
		// If the JAXB bean is null no need to create the original bean
		if (jaxbBeanInstance == null)
			return null;

		Object originalBeanInstance = null;
		try {
			Class<?> originalBeanClass = null;

			try {
				// The bean class is first loaded by the JAXB class's name through the service
				// class loader. If that fails, the declared type's name is tried instead.
				originalBeanClass = serviceClassLoader
						.loadClass(jaxbBeanInstance.getClass().getName());
			} catch (Exception e) {
				// With no declared type, the first lookup failure is rethrown. A failure of the
				// second lookup is wrapped by the outer catch.
				if (originalBeanClazz == null) {
					throw new DataBindingException(e);
				} else {
					originalBeanClass = serviceClassLoader
							.loadClass(originalBeanClazz.getName());
				}
			}

			// The class needs an accessible no-argument constructor.
			originalBeanInstance = originalBeanClass.newInstance();

			// We get all the field of the original bean
			Field[] originalBeanFields = Util
					.getFieldsFromBeanClassAndSuperClass(originalBeanClass);

			// Setting every field
			for (Field originalBeanField : originalBeanFields) {

				String fieldName = originalBeanField.getName();
				// serialVersionUID holds no bean data and is skipped.
				if (!fieldName.equals("serialVersionUID")) {
					Field[] jaxbBeanFields = Util
							.getFieldsFromBeanClassAndSuperClass(jaxbBeanInstance
									.getClass());
					// Find the JAXB field which correspond to the original
					// field
					Field jaxbField = Util.getJaxbField(fieldName,
							jaxbBeanFields);
					// Fields with no JAXB counterpart keep the value set by the constructor.
					if (jaxbField != null) {
						// Get the getter method name corresponding to the field
						// name
						String getterMethodName = "get"
								+ Util.upperFirstLetter(jaxbField.getName());

						Method getterMethod = null;
						// Try to get the getter method from the JAXB bean
						try {
							// getMethod also finds inherited public getters. When no "get" method
							// exists the "is" form is tried, and if that is missing too,
							// NoSuchMethodException ends the copy.
							getterMethod = jaxbBeanInstance.getClass()
									.getMethod(getterMethodName);
						} catch (NoSuchMethodException e) {
							getterMethodName = "is"
									+ Util.upperFirstLetter(jaxbField.getName());
							getterMethod = jaxbBeanInstance.getClass()
									.getMethod(getterMethodName);
						}

						// Get the setter method name corresponding to the field
						// name
						String setterMethodName = "set"
								+ Util.upperFirstLetter(fieldName);
						// Try to get the setter method from the original bean
						// bean
						Method setterMethod = Util
								.getMethodFromBeanClassOrSuperClass(
										setterMethodName, originalBeanClass,
										originalBeanField.getType());

						// If the jaxb method is a JAXBElement, that means that
						// we have to get the value from this Element Method
						// WARNING ONLY IS THE METHOD NAME IS "getValue"
						String getValueMethodName = "getValue";
						Object jaxbElement = getterMethod
								.invoke(jaxbBeanInstance);

						// A null JAXB value leaves the setter uncalled, so the field keeps its
						// default.
						if (jaxbElement != null) {
							Method getValueMethod = null;
							// getValueMethod is set only when the getter returned a JAXBElement.
							// The branches below use it to unwrap the value.
							if (jaxbElement instanceof JAXBElement) {
								getValueMethod = jaxbElement.getClass()
										.getDeclaredMethod(getValueMethodName);
							}

							// If the field is a primitive or a wrapped
							// primitive
							if (originalBeanField.getType().isPrimitive()
									|| Util.isSimpleType(originalBeanField
											.getType())) {

								// If the method corresponding is a
								// JAXBElement the getter method will
								// be
								// the getValue() method, otherwise it can
								// be the getter method
								if (getValueMethod != null) {
									setterMethod
											.invoke(originalBeanInstance,
													getValueMethod
															.invoke(jaxbElement));
								} else {
									setterMethod.invoke(originalBeanInstance,
											jaxbElement);
								}
							} else {
								// It's not a primitive so we must instanciate a
								// new
								// object
								// If the field is a Calendar
								if (originalBeanField.getType().getName()
										.equals("java.util.Calendar")) {
									// The JAXB value is read through getValueMethod when it is a
									// JAXBElement, and taken as it is otherwise.
									XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) (getValueMethod != null
											? getValueMethod.invoke(jaxbElement) : jaxbElement);
									Calendar date = jaxbDate
											.toGregorianCalendar();
									setterMethod.invoke(originalBeanInstance,
											date);
									// If the field is a Date
								} else if (originalBeanField.getType()
										.getName().equals("java.util.Date")) {
									XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) (getValueMethod != null
											? getValueMethod.invoke(jaxbElement) : jaxbElement);
									Date date = jaxbDate
											.toGregorianCalendar().getTime();
									setterMethod.invoke(originalBeanInstance,
											date);
									// If the field is a Collection orArray
									// Create an ArrayList to add the values of
									// the collection inside
								} else if (Collection.class
										.isAssignableFrom(originalBeanField
												.getType())
										|| originalBeanField.getType()
												.isArray()) {
									Object jaxbArrayObject;
									if (getValueMethod != null) {
										// If the jaxbList is null no need to
										// create the
										// original ArrayList
										jaxbArrayObject = getValueMethod
												.invoke(jaxbElement);
										// A JAXBElement holding null skips the field, leaving it
										// at its default.
										if (jaxbArrayObject == null)
											continue;
									} else {
										jaxbArrayObject = jaxbElement;
									}

									if (jaxbArrayObject.getClass().isArray()) {
										setterMethod.invoke(originalBeanInstance, jaxbArrayObject);
									} else {
										Collection<?> jaxbList = null;
										if (!Collection
												.class
												.isAssignableFrom(jaxbArrayObject
														.getClass())) {
											// In case of the list is inside an
											// other
											// object
											Method getListMethod = jaxbArrayObject
													.getClass()
													.getDeclaredMethods()[0];
											jaxbList = (Collection<?>) getListMethod
													.invoke(jaxbArrayObject);
										} else {
											jaxbList = (Collection<?>) jaxbArrayObject;
										}

										if (!originalBeanField.getType()
												.isArray()) {
											setterMethod.invoke(
													originalBeanInstance,
													createOriginalList(
															jaxbList,
															originalBeanField
																	.getGenericType()));
										} else {
											// If it's an array type we must
											// change
											// the collection to an array.
											Collection<?> originalList = createOriginalList(
													jaxbList,
													originalBeanField
															.getGenericType());

											Class<?> elementType = originalBeanField.getType()
													.getComponentType();									
											try {
												Object[] tab = (Object[]) Array
													.newInstance(
															elementType,
															originalList
																	.size());
												// The array is wrapped in Object[] so that invoke
												// passes it as the single setter argument instead of
												// spreading it as the argument list.
												setterMethod
												.invoke(originalBeanInstance,
														new Object[] { originalList
																.toArray(tab) });												
											} catch (ClassCastException e) {
												setterMethod.invoke(originalBeanInstance, Util.listToPrimitiveArray((List) originalList, elementType));
											}
											
										}
									}
								} else {
									// If the method corresponding is a
									// JAXBElement the getter method will
									// be
									// the getValue() method, otherwise it can
									// be the getter method
									if (getValueMethod != null) {
										// Nested beans are converted recursively, with the field
										// type as the fallback class.
										setterMethod
												.invoke(originalBeanInstance,
														createOriginalBean(
																getValueMethod
																		.invoke(jaxbElement),
																originalBeanField
																		.getType()));
									} else {
										// If the field is a bean
										setterMethod
												.invoke(originalBeanInstance,
														createOriginalBean(
																jaxbElement,
																originalBeanField
																		.getType()));

									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new DataBindingException(e);
		}
		return originalBeanInstance;
	}

	/**
	 * This method return a collection of the original generic class contained
	 * in the original method which correspond to the JAXBList
	 * 
	 * @param jaxbList
	 *            The JAXB collection from which the data is extract.
	 * @param collectionClass
	 *            The type of the collection originally (from the original
	 *            service).
	 * @return The corresponding collection
	 * @throws DataBindingException
	 */
	private Collection<?> createOriginalList(Collection<?> jaxbList,
			Type collectionClass) throws DataBindingException {
		// If the JAXB List is null no need to create the original ArrayList
		if (jaxbList == null)
			return null;

		Collection<Object> originalList = null;
		try {
			Class<?> genericTypeClass = null;
			Type genericType = null;
			
			if (collectionClass instanceof Class){
				// Create the same kind of original List than the JAXB one
				if (((Class<?>) collectionClass).isArray()) {
					// An array target collects its elements in an ArrayList, and the caller turns
					// it into an array. The component type becomes the element class.
					originalList = new ArrayList<Object>();
					genericTypeClass = ((Class<?>) collectionClass).getComponentType();
				} else {
					// A raw collection class must be concrete with a no-argument constructor. The
					// element class stays null, so bean elements are loaded by their JAXB class
					// name only.
					originalList = (Collection<Object>) ((Class<?>) collectionClass).newInstance();
				}
				
			} else if (collectionClass instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) collectionClass;
				
				// The raw type is instantiated directly, so it must be concrete: ArrayList<Foo>
				// works, while List<Foo> throws InstantiationException.
				Class<?> originalListClass = (Class<?>)pt.getRawType();
				originalList = (Collection<Object>) originalListClass.newInstance();
				// Only the first type argument is used. For List<List<Foo>> the element class is
				// List, and List<Foo> is kept for the recursion.
				genericType = pt.getActualTypeArguments()[0];
				if (genericType instanceof Class){
					genericTypeClass = (Class<?>)genericType;
				} else if (genericType instanceof ParameterizedType) {
					genericTypeClass = (Class<?>)((ParameterizedType) genericType).getRawType();
				} else {
					// Wildcards and type variables are rejected.
					throw new DataBindingException(" Unknow type :  "
							+ genericType.getClass().getName());
				}
			} else {
				throw new DataBindingException(" Unknow type :  "
						+ collectionClass.getClass().getName());
			}
						

			// Null elements are dropped, so the result can be shorter than the JAXB list.
			for (Object listContent : jaxbList) {
				// If the element of the collection is null, that means that we
				// do not get it in the original object
				if (listContent == null)
					continue;

				if (listContent.getClass().isPrimitive()
						|| Util.isSimpleType(listContent.getClass())) {
					originalList.add(listContent);
				} else {
					// If the type of the list is a Calendar
					if (listContent instanceof XMLGregorianCalendar) {
						XMLGregorianCalendar jaxbDate = (XMLGregorianCalendar) listContent;
						Calendar date = null;
						if (jaxbDate != null) {
							date = jaxbDate.toGregorianCalendar();
						}
						// Elements become Date only when the declared element class is Date, and
						// Calendar otherwise.
						if (genericTypeClass != null && genericTypeClass.getName().equals(
								"java.util.Date")) {
							originalList.add(date.getTime());
						} else {
							originalList.add(date);
						}
					} else {
						// If the list is another collection
						if (genericTypeClass != null && Collection.class.isAssignableFrom(genericTypeClass)) {
							originalList.add(createOriginalList(
									(Collection<?>) listContent, genericType));
						} else {
							// If the type of the list a bean
							originalList.add(createOriginalBean(listContent,
									genericTypeClass));
						}
					}
				}
			}

		} catch (Exception e) {
			throw new DataBindingException(e);
		}
		return originalList;
	}

	/**
	 * @return the unmarshaller
	 */
	public Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	/**
	 * @param unmarshaller
	 *            the unmarshaller to set
	 */
	public void setUnmarshaller(Unmarshaller unmarshaller) {
		this.unmarshaller = unmarshaller;
	}

	/**
	 * @return the serviceClassLoader
	 */
	public ClassLoader getServiceClassLoader() {
		return serviceClassLoader;
	}

	/**
	 * @param serviceClassLoader
	 *            the serviceClassLoader to set
	 */
	public void setServiceClassLoader(ClassLoader serviceClassLoader) {
		this.serviceClassLoader = serviceClassLoader;
	}

}
