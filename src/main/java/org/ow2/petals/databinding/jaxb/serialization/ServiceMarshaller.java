/*
 * Turns the parameters or the result of a service method into the generated JAXB message object
 * and marshals that object to an XML Source. marshallMethodParam and marshallMethodResult each
 * build the message object through the root factory, then fill every message part with a
 * reflective setter. Simple values pass through unchanged, Calendar and Date values become
 * XMLGregorianCalendar, collections and arrays go through createJaxbList, and other objects go
 * through createJaxbBean. createJaxbBean and createJaxbList call each other recursively and carry
 * two parallel parent lists, so a bean already on the current path maps to null. The class loader,
 * marshaller, factory class and factory instance must all be set through their setters before
 * either marshal method is called.
 */
package org.ow2.petals.databinding.jaxb.serialization;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.ow2.petals.databinding.jaxb.DataBindingException;
import org.ow2.petals.databinding.jaxb.service.Message;
import org.ow2.petals.databinding.jaxb.service.Operation;
import org.ow2.petals.databinding.jaxb.tools.Util;

public class ServiceMarshaller {
	/**
	 * Loads the generated bean classes and the ObjectFactory class of each generated package by
	 * name, so every generated package reached while converting must be visible to this loader.
	 */
	private ClassLoader jaxbClassLoader;
	/**
	 * Shared by both marshal methods, each of which sets formatted output on it before
	 * marshalling, so one instance used from several threads at once would be shared mutable
	 * state.
	 */
	private Marshaller marshaller;
	/**
	 * Root generated factory whose no-argument create method, named after the message's local
	 * name, builds the top-level message object.
	 */
	private Class<?> jaxbFactoryClass;
	/**
	 * Receiver for the methods of jaxbFactoryClass; Method.invoke requires it to be an instance of
	 * that class, or it throws IllegalArgumentException, which is wrapped in DataBindingException.
	 */
	private Object jaxbFactoryInstance;

	// marshaller la reponse
	public Source marshallMethodResult(Operation serviceOperation,
			Object[] methodResult) throws DataBindingException {

		// Fills the output message part by part, walking the part map's keys in iteration order,
		// so methodResult[i] must hold the value of the i-th key. The conversion branch is chosen
		// from the operation's return type rather than from each part, so all parts of a result
		// are converted the same way. Any reflective, class-loading or JAXB failure inside the try
		// is rethrown wrapped in DataBindingException.
		Source messageContent = null;
		try {

			Message outputMessage = serviceOperation.getOutputMessage();//message representant le retour

			// Maps each part name to its Java type; the name gives the setter name and the type is
			// the exact parameter type used to find that setter.
			Map<String, Class<?>> messageParts = outputMessage
					.getMessageParts();

			// creation de l' instance de la methode
			String methodName = "create"
					+ Util.upperFirstLetter(outputMessage.getMessageName()
							.getLocalPart());

			// The create method is looked up with no parameters on the root factory class; if the
			// factory has no such method, NoSuchMethodException ends the call through the outer
			// catch.
			Method createJaxbObject = jaxbFactoryClass
					.getDeclaredMethod(methodName);

			Object messageJaxbObject = createJaxbObject
					.invoke(jaxbFactoryInstance);// creer un objet jaxb correspondant a la classe message 

			// The class is taken from the message description rather than from messageJaxbObject,
			// so setters are searched on that declared class.
			Class<?> messageJaxbClass = outputMessage.getMessageJaxbClass();

			Class<?> returnType = serviceOperation.getReturnType();

			// Position in methodResult, advanced once at the end of each pass over the parts.
			int messageParamIndex = 0;
			for (String messagePartName : messageParts.keySet()) {// la liste des messageparts
				Class<?> messagePartClass = messageParts.get(messagePartName);

				Method setterMethod = null;
				// Setters are looked up only for non-collection parts. For a collection part
				// setterMethod stays null, and the list is reached through its getter further
				// down, or left empty for a null result.
				if (!Collection.class.isAssignableFrom(messagePartClass)) {
					String setterMethodName = "set"
							+ Util.upperFirstLetter(messagePartName);

					// getDeclaredMethod only sees methods declared on the message class itself, so
					// a setter inherited from a superclass is not found, and the parameter type
					// must equal the part type exactly.
					setterMethod = messageJaxbClass.getDeclaredMethod(
							setterMethodName, messagePartClass);
				}

				// A null value reaches the setter as an explicit null, which leaves the element
				// empty; a collection part has no setter and keeps whatever list the factory
				// created.
				if (methodResult[messageParamIndex] == null) {// cas ou le resultat est un objet null

					if (setterMethod != null) {
						setterMethod.invoke(messageJaxbObject, (Object) null);
					}

				} else if (returnType.isPrimitive()
						|| Util.isSimpleType(returnType)) {

					// A primitive result arrives boxed in the Object array, and Method.invoke
					// unboxes it when the setter takes a primitive.
					setterMethod.invoke(messageJaxbObject,
							methodResult[messageParamIndex]);

				} else if (returnType.getName().equals("java.util.Calendar")) {

					// The Calendar is converted through its Date, so the resulting
					// XMLGregorianCalendar carries the JVM default time zone rather than the
					// Calendar's own zone.
					XMLGregorianCalendar jaxbDate = null;
					Calendar originalBeanDate = (Calendar) methodResult[messageParamIndex];
					if (originalBeanDate != null) {
						jaxbDate = createXMLGregorianCalendarFromDate(originalBeanDate
								.getTime());

					}

					setterMethod.invoke(messageJaxbObject, jaxbDate);

				} else if (returnType.getName().equals("java.util.Date")
						|| returnType.getName().equals("java.sql.Date")) {
					// java.sql.Date extends java.util.Date, so both names can be handled with the
					// same cast.
					XMLGregorianCalendar jaxbDate = null;
					Date originalBeanDate = (Date) methodResult[messageParamIndex];
					if (originalBeanDate != null) {
						jaxbDate = createXMLGregorianCalendarFromDate(originalBeanDate);
					}
					setterMethod.invoke(messageJaxbObject, jaxbDate);

				} else if (Collection.class.isAssignableFrom(returnType)
						|| returnType.isArray()) {

					Object jaxbList = null;

					// Both parent lists start empty for each part, so no top-level value is ever
					// treated as part of a cycle.
					List<Object> originalBeanParents = new ArrayList<Object>();
					List<Object> jaxbBeanParents = new ArrayList<Object>();
					// traiter à partir d' une liste.
					Field messageField = Util.getJaxbField(messagePartName,
							messageJaxbClass.getDeclaredFields());//recuperer le champ

					// The generated field takes one of three shapes: a Collection filled with
					// converted elements, an array passed as it is, or a wrapper class built by
					// its own package's factory.
					if (Collection.class.isAssignableFrom(messageField.getType())) {// si le field est une liste

						// With a setter, a new ArrayList is filled and then set; without one, the
						// live list returned by the generated getter is filled in place, and no
						// setter call is needed afterwards.
						if (setterMethod != null) {
							jaxbList = new ArrayList<Object>();
						} else {
							String getterMethodName = "get"
									+ Util.upperFirstLetter(messagePartName);

							Method getterMethod = messageJaxbClass
									.getDeclaredMethod(getterMethodName);
							jaxbList = getterMethod.invoke(messageJaxbObject);
						}

						// Casting a primitive array such as int[] to Object[] throws
						// ClassCastException, which is how the catch below tells primitive arrays
						// apart from object arrays.
						if (methodResult[messageParamIndex].getClass().isArray()) {
							try {
								createJaxbList(Arrays.asList((Object[]) methodResult[messageParamIndex]),jaxbList,originalBeanParents,jaxbBeanParents);
							} catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
								
								List<? extends Object> listOfWrappedClass=Util.primitiveArrayToList(methodResult[messageParamIndex]);//convertir le tableau en une liste de type objet correspondant ( int[] -> List<Integer>...)
								createJaxbList(listOfWrappedClass,jaxbList,originalBeanParents,jaxbBeanParents);
								
							}
						} else {
							createJaxbList(
									(Collection<?>) methodResult[messageParamIndex],
									jaxbList, originalBeanParents,
									jaxbBeanParents);
						}

						if (setterMethod != null) {
							setterMethod.invoke(messageJaxbObject, jaxbList);
						}

					}

					else if (messageField.getType().isArray()) {
						setterMethod.invoke(messageJaxbObject,
								methodResult[messageParamIndex]);
					}

					// si le column type est different de liste ( ou tableau) on
					// invoque la méthode factory
					else {
						// For the wrapper case, the factory method name is create followed by the
						// part's simple class name: a part of class ArrayOfInt in package p leads
						// to p.ObjectFactory and its method createArrayOfInt.
						String messagePartShortClassName = messageParts.get(
								messagePartName).getSimpleName();
						String createValueMethodName = "create"
								+ messagePartShortClassName;
						Class<?> jaxbArrayClass = messageParts
								.get(messagePartName);
						Class<?> arrayFactoryClass = jaxbClassLoader
								.loadClass(jaxbArrayClass.getPackage().getName()
										+ "." + "ObjectFactory");
						// Class.newInstance runs the factory's no-argument constructor, so a fresh
						// factory is created for each such part.
						Object arrayFactoryInstance = arrayFactoryClass
								.newInstance();
						Method[] arrayFactoryMethods = arrayFactoryClass
								.getDeclaredMethods();
						Method createArrayMethod = null;

						// Every declared method is scanned and the last one with a matching name
						// wins, whatever its parameters; if none matches, createArrayMethod stays
						// null and the invoke below throws.
						for (Method method : arrayFactoryMethods) {
							if (method.getName().equals(createValueMethodName)) {
								createArrayMethod = method;
							}
						}

						// The wrapper is created empty; createJaxbList then reaches its inner list
						// through the wrapper's first declared method and appends the converted
						// elements.
						jaxbList = createArrayMethod
								.invoke(arrayFactoryInstance);

						if (methodResult[messageParamIndex] != null) {
							if(!returnType.isArray())
							{
							createJaxbList(
									(Collection<?>) methodResult[messageParamIndex],
									jaxbList, originalBeanParents,
									jaxbBeanParents);
							}else
							{
								try {
									
								
									createJaxbList(Arrays.asList((Object[]) methodResult[messageParamIndex]),jaxbList,originalBeanParents,jaxbBeanParents);
								} catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
									List<? extends Object> listOfWrappedClass=Util.primitiveArrayToList(methodResult[messageParamIndex]);//convertir le tableau en une liste de type objet correspondant ( int[] -> List<Integer>...)
									createJaxbList(listOfWrappedClass,jaxbList,originalBeanParents,jaxbBeanParents);	
								}
							}
						}

						setterMethod.invoke(messageJaxbObject, jaxbList);
					}

				} else {

					// Any other return type is treated as a bean of the service and converted to
					// its JAXB class with fresh, empty parent lists.
					List<Object> originalBeanParents = new ArrayList<Object>();
					List<Object> jaxbBeanParents = new ArrayList<Object>();
					setterMethod.invoke(messageJaxbObject, createJaxbBean(
							methodResult[messageParamIndex],
							originalBeanParents, jaxbBeanParents));

				}

				messageParamIndex++;

			}
			String stringMessageContent = null;
			// The property is set again on every call because the marshaller is a field shared by
			// both marshal methods.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			final StringWriter buffer = new StringWriter();

			Result result = new StreamResult(buffer);
			// A class annotated with XmlRootElement carries its own element name; a class with
			// only XmlType has none, so it is wrapped in a JAXBElement whose name is the message's
			// QName.
			if (messageJaxbObject.getClass().getAnnotation(XmlRootElement.class) != null) {
				marshaller.marshal(messageJaxbObject, result);
				
				
			} else if (messageJaxbObject.getClass().getAnnotation(XmlType.class) != null) {
				JAXBElement<?> jaxbElement = new JAXBElement(outputMessage.getMessageName(),
						messageJaxbObject.getClass(), messageJaxbObject);
				marshaller.marshal(jaxbElement, result);
			} else {
				// Neither annotation is present, so JAXB would have no element name to write; the
				// failure is raised here and wrapped again by the catch below.
				throw new DataBindingException(
						" Can't matshall the "
								+ outputMessage.getMessageName().getLocalPart()
								+ "Missing Jaxb annotation");
			}

			// The object is marshalled into an in-memory string first, and that string is then
			// turned back into a Source by Util.
			stringMessageContent = buffer.toString();

			messageContent = Util.createSourceFromString(stringMessageContent);

		} catch (Exception e) {
			throw new DataBindingException(e);
		}

		return messageContent;

	}

	// marshaller la requete
	public Source marshallMethodParam(Operation serviceOperation,
			Object[] methodParams) throws DataBindingException {

		// Mirrors marshallMethodResult for the input message, but picks each part's conversion
		// from methodParamTypes at the same index, so the part map's iteration order must follow
		// the method's parameter order. For example, with parts (id, tags) and parameter types
		// (int, List), part id is set directly and part tags goes through createJaxbList.
		Source messageContent = null;

		try {

			Message inputMessage = serviceOperation.getInputMessage();

			Map<String, Class<?>> messageParts = inputMessage.getMessageParts();

			// creation de l' instance de la methode
			String methodName = "create"
					+ Util.upperFirstLetter(inputMessage.getMessageName()
							.getLocalPart());

			Method createJaxbObject = jaxbFactoryClass
					.getDeclaredMethod(methodName);

			Object messageJaxbObject = createJaxbObject
					.invoke(jaxbFactoryInstance);

			Class<?> messageJaxbClass = inputMessage.getMessageJaxbClass();

			Class<?>[] methodParamTypes = serviceOperation.getParameterTypes();

			// One index serves both methodParams and methodParamTypes, so both arrays need at
			// least as many entries as there are message parts, or an
			// ArrayIndexOutOfBoundsException is wrapped and thrown.
			int messageParamIndex = 0;// indice du parametre du message
			for (String messagePartName : messageParts.keySet()) {
				Class<?> messagePartClass = messageParts.get(messagePartName);

				// recuperation du setter de l' objet message à invoquer
				Method setterMethod = null;
				if (!Collection.class.isAssignableFrom(messagePartClass)) {
					String setterMethodName = "set"
							+ Util.upperFirstLetter(messagePartName);
					// As for the result, only setters declared on the message class itself are
					// found, with an exact parameter type.
					setterMethod = messageJaxbClass.getDeclaredMethod(
							setterMethodName, messagePartClass);
				}

				// A null parameter is skipped for collection parts, leaving the factory-created
				// list empty, and is set explicitly for all other parts.
				if (methodParams[messageParamIndex] == null) {

					if (setterMethod != null) {
						setterMethod.invoke(messageJaxbObject, (Object) null);
					}

				} else if (methodParamTypes[messageParamIndex].isPrimitive()
						|| Util.isSimpleType(methodParamTypes[messageParamIndex])) {

					setterMethod.invoke(messageJaxbObject,
							methodParams[messageParamIndex]);

				} else if (methodParamTypes[messageParamIndex].getName().equals(
						"java.util.Calendar")) {

					// As for the result, the Calendar's time zone is not kept; the value is
					// rebuilt from its Date in the default zone.
					XMLGregorianCalendar jaxbDate = null;
					Calendar originalBeanDate = (Calendar) methodParams[messageParamIndex];
					if (originalBeanDate != null) {
						jaxbDate = createXMLGregorianCalendarFromDate(originalBeanDate
								.getTime());

					}

					setterMethod.invoke(messageJaxbObject, jaxbDate);

				} else if (methodParamTypes[messageParamIndex].getName()
						.equals("java.util.Date")
						|| methodParamTypes[messageParamIndex].getName()
								.equals("java.sql.Date")) {
					XMLGregorianCalendar jaxbDate = null;
					if (methodParams[messageParamIndex] != null) {
						jaxbDate = createXMLGregorianCalendarFromDate((Date) methodParams[messageParamIndex]);

					}
					setterMethod.invoke(messageJaxbObject, jaxbDate);

				} else if (Collection.class
						.isAssignableFrom(methodParamTypes[messageParamIndex])
						|| methodParamTypes[messageParamIndex].isArray()) {

					Object jaxbList = null;
					// Fresh parent lists for each part, so values in different parameters are
					// never treated as cycles of each other.
					List<Object> originalBeanParents = new ArrayList<Object>();
					List<Object> jaxbBeanParents = new ArrayList<Object>();
					// traiter à partir d' une liste.
					Field messageField = Util.getJaxbField(messagePartName,
							messageJaxbClass.getDeclaredFields());

					// Same three generated field shapes as in the result path: a list filled in
					// place or set, an array passed as it is, or a wrapper built by its package's
					// factory.
					if (Collection.class.isAssignableFrom(messageField.getType())) {

						if (setterMethod != null) {
							jaxbList = new ArrayList<Object>();
						} else {
							String getterMethodName = "get"
									+ Util.upperFirstLetter(messagePartName);

							Method getterMethod = messageJaxbClass
									.getDeclaredMethod(getterMethodName);
							jaxbList = getterMethod.invoke(messageJaxbObject);
						}

						// The branch follows the runtime class of the value, not the declared
						// parameter type, so an array passed where a Collection is declared is
						// still converted element by element.
						if (methodParams[messageParamIndex].getClass().isArray()) {

							try {
								createJaxbList(Arrays.asList((Object[]) methodParams[messageParamIndex]),jaxbList,originalBeanParents,jaxbBeanParents);
							} catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
								
								List<? extends Object> listOfWrappedClass=Util.primitiveArrayToList(methodParams[messageParamIndex]);//convertir le tableau en une liste de type objet correspondant ( int[] -> List<Integer>...)
								createJaxbList(listOfWrappedClass,jaxbList,originalBeanParents,jaxbBeanParents);
								
							}
						} else {
							createJaxbList(
									(Collection<?>) methodParams[messageParamIndex],
									jaxbList, originalBeanParents,
									jaxbBeanParents);
						}

						if (setterMethod != null) {
							setterMethod.invoke(messageJaxbObject, jaxbList);
						}

					}

					else if (messageField.getType().isArray()) {
						setterMethod.invoke(messageJaxbObject,
								methodParams[messageParamIndex]);
					}

					else {
						String messagePartShortClassName = messageParts.get(
								messagePartName).getSimpleName();
						String createValueMethodName = "create"
								+ messagePartShortClassName;
						Class<?> jaxbArrayClass = messageParts
								.get(messagePartName);
						// The ObjectFactory is loaded from the package of the part's class, which
						// may differ from the package of the root factory.
						Class<?> arrayFactoryClass = jaxbClassLoader
								.loadClass(jaxbArrayClass.getPackage().getName()
										+ "." + "ObjectFactory");
						Object arrayFactoryInstance = arrayFactoryClass
								.newInstance();
						Method[] arrayFactoryMethods = arrayFactoryClass
								.getDeclaredMethods();
						Method createArrayMethod = null;

						for (Method method : arrayFactoryMethods) {
							if (method.getName().equals(createValueMethodName)) {
								createArrayMethod = method;
							}
						}

						// The wrapper starts empty and receives the converted elements through
						// createJaxbList before it is set on the message.
						jaxbList = createArrayMethod
								.invoke(arrayFactoryInstance);

						if (methodParams[messageParamIndex] != null) {
							if(!methodParamTypes[messageParamIndex].isArray()){
							createJaxbList(
									(Collection<?>) methodParams[messageParamIndex],
									jaxbList, originalBeanParents,
									jaxbBeanParents);
							}else{
							//cas des tableaux
								try {
									createJaxbList(Arrays.asList((Object[]) methodParams[messageParamIndex]),jaxbList,originalBeanParents,jaxbBeanParents);
								} catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
									List<? extends Object> listOfWrappedClass=Util.primitiveArrayToList(methodParams[messageParamIndex]);//convertir le tableau en une liste de type objet correspondant ( int[] -> List<Integer>...)
									createJaxbList(listOfWrappedClass,jaxbList,originalBeanParents,jaxbBeanParents);	
								}
							}
						}

						setterMethod.invoke(messageJaxbObject, jaxbList);

					}

				}

				else {
					// Other parameter objects are beans of the service, converted to their JAXB class.
					setterMethod.invoke(messageJaxbObject, createJaxbBean(
							methodParams[messageParamIndex],
							new ArrayList<Object>(), new ArrayList<Object>()));
				}

				messageParamIndex++;

			}
			// marshalling
			String stringMessageContent = null;
			// Formatted output is set on each call because the marshaller is shared with
			// marshallMethodResult.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			final StringWriter buffer = new StringWriter();

			Result result = new StreamResult(buffer);
			
			// Same choice as for the result: a root element is marshalled directly, and an XmlType
			// class is wrapped in a JAXBElement named by the input message's QName.
			if (messageJaxbObject.getClass().getAnnotation(XmlRootElement.class) != null) {
				marshaller.marshal(messageJaxbObject, result);
			} else if (messageJaxbObject.getClass().getAnnotation(XmlType.class) != null) {
				JAXBElement<?> jaxbElement = new JAXBElement(inputMessage.getMessageName(),
						messageJaxbObject.getClass(), messageJaxbObject);
				marshaller.marshal(jaxbElement, result);
			} else {
				throw new DataBindingException(" Can't matshall the "
						+ inputMessage.getMessageName().getLocalPart() + "Missing Jaxb annotation");
			}

			stringMessageContent = buffer.toString();

			messageContent = Util.createSourceFromString(stringMessageContent);

		} catch (Exception e) {
			throw new DataBindingException(e);
		}

		return messageContent;

	}

	/**
	 * Cette methode permet de creer l 'objet jaxb correspondant au bean de base
	 * @param originalBeanInstance l' objet Originale qu'on va convertir
	 * @param originalBeanParents la liste des parents de l'objet originale
	 * @param jaxbBeanParents la liste des parents jaxb
	 * @return l'objet jaxb correspondant
	 * @throws DataBindingException
	 */
	private Object createJaxbBean(Object originalBeanInstance,
			List<Object> originalBeanParents, List<Object> jaxbBeanParents)
			throws DataBindingException {

		// A bean that is one of its own parents closes a cycle, which XML can't hold: like a null
		// bean, it maps to a null JAXB object, so the back reference is left out.
		for (Object originalBeanParent : originalBeanParents) {
			// Parents are compared by identity with ==, so a bean equal to a parent but held in a
			// different object is still converted.
			if (originalBeanParent == originalBeanInstance) {
				return null;
			}
		}
		if (originalBeanInstance == null) {
			return null;
		} else {
			
		Object jaxbBeanInstance = null;
		
		try {
		// The generated class is expected to share the bean's package and simple name: a bean
		// p.Model.User is first looked for as p.Model.User through the JAXB class loader.
		String beanClassName=originalBeanInstance.getClass().getSimpleName();
		String beanPackageName=originalBeanInstance.getClass().getPackage().getName();
		Class<?> jaxbBeanClass = null;
		String jaxbBeanClassName = null, methodName = null;
		
			try {// verifier la classe : syntax camel case
		
				jaxbBeanClassName=beanPackageName+"."+beanClassName;
				jaxbBeanClass = jaxbClassLoader.loadClass(jaxbBeanClassName);
		
				} catch (NoClassDefFoundError e) {// verifier la classe : tout en minuscule
		
					// Only a NoClassDefFoundError leads to this retry with the package
					// lower-cased, giving p.model.User in the example; a ClassNotFoundException
					// goes straight to the outer catch. The lower-cased package is also used below
					// to locate ObjectFactory.
					beanPackageName=beanPackageName.toLowerCase();
					jaxbBeanClassName=beanPackageName+"."+beanClassName;
					jaxbBeanClass = jaxbClassLoader.loadClass(jaxbBeanClassName);
		
				}
					String simpleClassName = jaxbBeanClass.getSimpleName();
					
					methodName = "create" + simpleClassName;
					// The ObjectFactory of the same package must have a no-argument create method
					// named after the generated class, such as createUser.
					Class<?> beanFactoryClass = jaxbClassLoader
							.loadClass(beanPackageName + "." + "ObjectFactory");
		
					Object beanFactoryInstance = beanFactoryClass.newInstance();
		
					Method createJaxbObject = beanFactoryClass
							.getDeclaredMethod(methodName);
		
		
		
				jaxbBeanInstance = createJaxbObject.invoke(beanFactoryInstance);
			
		// Fields come from the bean's class and its superclasses, so inherited properties are
		// copied as well.
		Field[] originalBeanFields =Util.getFieldsFromBeanClassAndSuperClass(originalBeanInstance.getClass());
		
		for (Field originalBeanField : originalBeanFields) {
		
		// Each field starts with the bean's own factory, which is replaced below when the JAXB
		// field is declared in a class from another package.
		Class<?> fieldFactoryClass = beanFactoryClass;
		Object fieldFactoryInstance = beanFactoryInstance;
		
		// serialVersionUID has no XML counterpart and is skipped before any matching is done.
		if (originalBeanField.getName().equals("serialVersionUID")) {
			continue;
		}
				
		Field[] jaxbBeanFields = Util.getFieldsFromBeanClassAndSuperClass(jaxbBeanClass);
		// Source fields are matched to JAXB fields by name through Util.getJaxbField; a field with
		// no match returns null and is skipped without any error.
		Field jaxbBeanField = Util.getJaxbField(originalBeanField.getName(),
				jaxbBeanFields);
		
		if(jaxbBeanField!=null){
			Class<?> declaringFieldClass=jaxbBeanField.getDeclaringClass(); //classe à partir de la quelle on recupere les methodes
		
			
			
					// A field inherited from a generated superclass in another package needs that
					// package's ObjectFactory for its create methods.
					if (!declaringFieldClass.getPackage().getName().equals(
							beanFactoryClass.getPackage().getName())) {
						fieldFactoryClass = jaxbClassLoader.loadClass(declaringFieldClass.getPackage()
								.getName()
								+ "." + "ObjectFactory");
		
						fieldFactoryInstance = fieldFactoryClass.newInstance();
					}
		
					String getterMethodName;
		
					// boolean and Boolean fields try an is getter first; other types use get
					// directly.
					if ((originalBeanField.getType().equals(boolean.class) || originalBeanField
							.getType().equals(Boolean.class))) {
						getterMethodName = "is"
								+ Util.upperFirstLetter(originalBeanField
										.getName());
		
					} else {
						getterMethodName = "get"
								+ Util.upperFirstLetter(originalBeanField
										.getName());
		
					}
					
					Method getterMethod=Util.getMethodFromBeanClassOrSuperClass(getterMethodName,originalBeanInstance.getClass());
					if (getterMethod==null&&getterMethodName.startsWith("is")) {// verifier is -> get
								// Only the leading is is rewritten, so isActive becomes getActive;
								// when both getters are missing, the error below names the get
								// form.
								getterMethodName = getterMethodName.replaceFirst("is", "get");
								getterMethod=Util.getMethodFromBeanClassOrSuperClass(getterMethodName,originalBeanInstance.getClass());
					}
					
					if(getterMethod==null){
						throw new DataBindingException(" No such method  "+getterMethodName);
					}
					
					String setterMethodName = "set"
							+ Util.upperFirstLetter(jaxbBeanField.getName());
		
					Method setterMethod = null;
					// No setter is looked up for a collection field, so setterMethod stays null
					// and the list is later filled through the JAXB getter. getMethod finds public
					// setters, including inherited ones.
					try {
						if (!Collection.class.isAssignableFrom(jaxbBeanField
								.getType())) {
							setterMethod = jaxbBeanClass.getMethod(
									setterMethodName, jaxbBeanField.getType());
						}
		
					} catch (NoSuchMethodException e) {// si le setter jaxb n'existe pas, essayer a partir du nom du champ original
		
						// When no setter matches the JAXB field's name, the source field's name is
						// tried with the same parameter type; if that also fails, the
						// NoSuchMethodException ends the conversion.
						setterMethodName = "set"
								+ Util.upperFirstLetter(originalBeanField
										.getName());
						setterMethod = jaxbBeanClass.getMethod(setterMethodName,
								jaxbBeanField.getType());
		
					}
		
					// Follows the generated factory naming for JAXBElement properties: field name
					// declared in generated class Person gives createPersonName.
					String createValueMethodName = "create"
							+declaringFieldClass.getSimpleName()
							+ Util.upperFirstLetter(jaxbBeanField.getName());
		
					// Only non-null properties are copied, so a null property leaves the JAXB
					// field at its default value; the getter is called again inside each branch.
					if (getterMethod.invoke(originalBeanInstance) != null) {// si la prop en question n'est pas null
						
		
		
								if (originalBeanField.getType().isPrimitive()
										|| Util.isSimpleType(originalBeanField.getType())) {
		
									// on verifie si le champ jaxb est de type JAXBElement
									if (jaxbBeanField.getType().equals(
											JAXBElement.class)) {
		
		
										// The factory method must take exactly the source field's
										// type as its parameter, for example createPersonAge(int)
										// for an int field.
										Method createValueMethod = fieldFactoryClass
												.getDeclaredMethod(
														createValueMethodName,
														originalBeanField.getType());
		
		
										Object jaxbFieldValue = createValueMethod
												.invoke(
														fieldFactoryInstance,
														getterMethod
																.invoke(originalBeanInstance));
		
		
										setterMethod.invoke(jaxbBeanInstance, jaxbFieldValue);
		
									}// si non ( le champ est du mem type that the original )
									else {
										// The JAXB field has the same simple type as the source,
										// so the value is passed straight through.
										setterMethod.invoke(jaxbBeanInstance, getterMethod
														.invoke(originalBeanInstance));
		
									}
									//si la classe est de type Calendar
								}else if (originalBeanField.getType().getName().equals("java.util.Calendar")) {
		
									// The Calendar is set as an XMLGregorianCalendar, wrapped by
									// the factory only when the JAXB field is a JAXBElement.
									XMLGregorianCalendar jaxbDate = null;
									Calendar originalBeanDate = (Calendar) getterMethod
											.invoke(originalBeanInstance);
									Object jaxbFieldValue = null;
									if (originalBeanDate != null) {
										jaxbDate = createXMLGregorianCalendarFromDate(originalBeanDate
												.getTime());
										// A Calendar bound to a plain element is set as it is, and one bound to a
										// JAXBElement is wrapped by the factory.
										jaxbFieldValue = jaxbDate;
		
										if (jaxbBeanField.getType().equals(JAXBElement.class)) {
											Method createValueMethod = fieldFactoryClass
													.getDeclaredMethod(
															createValueMethodName,
															XMLGregorianCalendar.class);
		
											jaxbFieldValue = createValueMethod
													.invoke(fieldFactoryInstance,
															jaxbDate);
										}
		
									}
		
									setterMethod.invoke(jaxbBeanInstance, jaxbFieldValue);
								}// si date
								else if (originalBeanField.getType().getName()
										.equals("java.util.Date")
										|| originalBeanField.getType().getName()
										.equals("java.sql.Date")) {
		
		
									// Date and java.sql.Date values become XMLGregorianCalendar in
									// the default zone and are wrapped when the JAXB field is a
									// JAXBElement.
									XMLGregorianCalendar jaxbDate = null;
		
									Date originalBeanDate = (Date) getterMethod
											.invoke(originalBeanInstance);
									if (originalBeanDate != null) {
										jaxbDate = createXMLGregorianCalendarFromDate(originalBeanDate);
		
		
									}
		
									if (jaxbBeanField.getType().equals(JAXBElement.class)) {
		
		
										Method createValueMethod = fieldFactoryClass
												.getDeclaredMethod(
														createValueMethodName,
														XMLGregorianCalendar.class);
		
										setterMethod.invoke(
															jaxbBeanInstance,
															createValueMethod
																	.invoke(fieldFactoryInstance,
																			jaxbDate));
		
									} else
										setterMethod.invoke(jaxbBeanInstance, jaxbDate);
		
								} else if (Collection.class
										.isAssignableFrom(originalBeanField.getType())
										|| originalBeanField.getType().isArray()) {
		
									Object originalBeanList = getterMethod
											.invoke(originalBeanInstance);
		
									if (originalBeanList != null) {
		
										if (Collection.class
												.isAssignableFrom(jaxbBeanField.getType())) {
											// With no setter (the usual getter-only generated
											// list), the list returned by the JAXB getter is
											// filled in place.
											List<?> jaxbList = null;
											if (setterMethod != null) {
												jaxbList = new ArrayList<Object>();
											} else {
												String jaxbGetterMethodName = "get"
														+ Util.upperFirstLetter(jaxbBeanField.getName());
		
												Method jaxbGetterMethod = jaxbBeanClass
														.getMethod(jaxbGetterMethodName);
		
												jaxbList = (List<?>) jaxbGetterMethod
														.invoke(jaxbBeanInstance);
		
											}
		
											// Object arrays go through Arrays.asList; primitive
											// arrays fail that cast and are boxed element by
											// element by Util.
											if (originalBeanList.getClass().isArray()) {
												try{
													createJaxbList(Arrays.asList((Object[]) originalBeanList)
															, jaxbList,
															originalBeanParents, jaxbBeanParents);
												}catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
													
													List<? extends Object> listOfWrappedClass=Util.primitiveArrayToList(originalBeanList);//convertir le tableau en une liste de type objet correspondant ( int[] -> List<Integer>...)
													createJaxbList(listOfWrappedClass,jaxbList,originalBeanParents,jaxbBeanParents);
													
												}
		
		
											} else
												createJaxbList(
														(Collection<?>) originalBeanList,
														jaxbList, originalBeanParents,
														jaxbBeanParents);
		
											if (setterMethod != null) {
												setterMethod.invoke(jaxbBeanInstance, jaxbList);
											}
		
										} else if (jaxbBeanField.getType().isArray()) {
		
											// An array JAXB field receives the source array or
											// collection as it is, with no element conversion.
											setterMethod.invoke(jaxbBeanInstance,
													originalBeanList);
		
										}
		
										else {// sinon invoquer la methode factory...
		
		
											// Here the JAXB field is neither a list nor an array,
											// so its factory create method decides the shape: the
											// last declared method with the matching name is used,
											// and its first parameter type is inspected.
											Method[] jaxbBeanMethods = fieldFactoryClass
													.getDeclaredMethods();
		
		
		
											Method createValueMethod = null;
											for (Method method : jaxbBeanMethods) {
												if (method.getName().equals(
														createValueMethodName)) {
													createValueMethod = method;
												}
											}
		
		
											Class<?> jaxbArray = createValueMethod
													.getParameterTypes()[0];
		
		
											// An array parameter means the factory accepts the raw
											// source value directly.
											if (jaxbArray.isArray()) {
		
												Object jaxbFieldValue = createValueMethod
														.invoke(fieldFactoryInstance,
																getterMethod
																		.invoke(originalBeanInstance));
		
		
												setterMethod.invoke(jaxbBeanInstance,
														jaxbFieldValue);
											} else {
		
												// Otherwise the parameter is a generated wrapper
												// class, created empty through its own package's
												// factory and then filled before being wrapped.
												String jaxbArrayFactoryClassName = jaxbArray
														.getPackage().getName()
														+ "." + "ObjectFactory";
		
												Class<?> jaxbArrayFactoryClass = jaxbClassLoader
														.loadClass(jaxbArrayFactoryClassName);
												Object jaxbArrayFactoryInstance = jaxbArrayFactoryClass
														.newInstance();
		
												String jaxbArrayClassName = jaxbArray
														.getSimpleName();
												String createJaxbArrayMethodName = "create"
														+ jaxbArrayClassName;
												Method createJaxbArrayMethod = jaxbArrayFactoryClass
														.getDeclaredMethod(createJaxbArrayMethodName);
												Object jaxbArrayObject = createJaxbArrayMethod
														.invoke(jaxbArrayFactoryInstance);
		
												if (originalBeanList != null) {
		
													// The current pair is added to the caller's own
													// parent lists rather than to copies, so it stays on
													// them for the fields of this bean that are
													// processed after this one.
													originalBeanParents.add(originalBeanInstance);
													jaxbBeanParents.add(jaxbBeanInstance);
		
													if(!originalBeanField.getType().isArray()){
													createJaxbList((Collection<?>) originalBeanList,
															jaxbArrayObject,
															originalBeanParents,
															jaxbBeanParents);
													}else{
														try {
															createJaxbList(Arrays.asList((Object[]) originalBeanList),
																	jaxbArrayObject,
																	originalBeanParents,
																	jaxbBeanParents);
														} catch (ClassCastException e) {// cas des tableaux de types primitifs comme int[] , long[]..
															createJaxbList(Util.primitiveArrayToList(originalBeanList), jaxbArrayObject,
																	originalBeanParents, jaxbBeanParents);
														}
													}
												}
		
												// The filled wrapper is passed to the field factory
												// method, and the result goes to the JAXB setter.
												Object jaxbFieldValue = createValueMethod
														.invoke(fieldFactoryInstance,
																jaxbArrayObject);
		
												setterMethod.invoke(jaxbBeanInstance,
														jaxbFieldValue);
		
											}
		
										}
		
									}
								} else {
		
									boolean hasDependence = false;
									if (!hasDependence) {
		
											// The current pair is pushed onto the parent lists
											// before recursing into the nested bean, which gets
											// copies of them, so that a sibling bean does not see
											// the parents pushed below this one.
											originalBeanParents.add(originalBeanInstance);
											jaxbBeanParents.add(jaxbBeanInstance);
		
											// The nested bean receives copies of the parent lists;
											// it returns null when it is null or when it already
											// appears among the parents.
											Object jaxbBean = createJaxbBean(getterMethod
													.invoke(originalBeanInstance),
													new ArrayList<Object>(originalBeanParents), new ArrayList<Object>(jaxbBeanParents));
		
		
		
											if (jaxbBean != null) {
												if (!jaxbBeanField.getType().equals(
														JAXBElement.class)) {
		
													setterMethod.invoke(jaxbBeanInstance,
															jaxbBean);
		
												} else {
		
		
													// The factory method must accept exactly the runtime
													// class of the nested JAXB bean.
													Method createValueMethod = fieldFactoryClass
													.getDeclaredMethod(
															createValueMethodName,
															jaxbBean.getClass());
		
		
													Object jaxbFieldValue = createValueMethod
													.invoke(
															fieldFactoryInstance,
															jaxbBean);
		
		
													setterMethod.invoke(jaxbBeanInstance,
															jaxbFieldValue);
												}
		
											}// si le bean est égale à null
											else {
		
		
												// Wrapping null in an Object array passes one null
												// argument to the setter instead of an empty
												// argument list.
												setterMethod.invoke(jaxbBeanInstance, new Object[]{null});
		
											}
									}
		
		
								}
			}
		}
		
		}
			// Reached only for a non-null bean that is not one of its parents; any failure while
			// building it is wrapped in DataBindingException.
			return jaxbBeanInstance;
			} catch (Exception e) {
			throw new DataBindingException(e);
			}
		
		}

	}

	/**
	 * Appends the converted elements of originalList, in order, to a target that is either a
	 * Collection itself or a generated wrapper holding one. Null and simple elements are added
	 * unchanged, Calendar and Date become XMLGregorianCalendar, nested collections become new
	 * wrappers, and other objects become JAXB beans with copies of the parent lists, so siblings
	 * never see each other's parents.
	 */
	private void createJaxbList(Collection<?> originalList,
			Object jaxbArrayInstance, List<Object> originalBeanParents,
			List<Object> jaxbBeanParents) throws DataBindingException {

		try {

			Collection<Object> jaxbList;

			if (!(jaxbArrayInstance instanceof Collection)) {

				// For a wrapper, the first declared method is invoked with no arguments, and its
				// result is used as the list to fill.
				jaxbList = (Collection<Object>) jaxbArrayInstance.getClass()
						.getDeclaredMethods()[0].invoke(jaxbArrayInstance);
			} else {
				jaxbList = (Collection<Object>) jaxbArrayInstance;
			}

			for (Object listElement : originalList) {

				if (listElement == null
						|| Util.isSimpleType(listElement.getClass())) {

					// Null elements are kept as null entries, so the target list keeps the source
					// size and order.
					jaxbList.add(listElement);

				} else if (listElement instanceof Calendar) {

					XMLGregorianCalendar jaxbDate = null;
					Calendar originalDate = (Calendar) listElement;
					if (originalDate != null) {
						jaxbDate = createXMLGregorianCalendarFromDate(originalDate
								.getTime());

					}
					jaxbList.add(jaxbDate);

				} else if (listElement.getClass().getName().equals(
						"java.util.Date")) {
					XMLGregorianCalendar jaxbDate = null;
					Date originalDate = (Date) listElement;
					if (originalDate != null) {
						jaxbDate = createXMLGregorianCalendarFromDate(originalDate);

					}
					jaxbList.add(jaxbDate);
				}

				// cas de tableau tableau
				else if (Collection.class.isAssignableFrom(listElement
						.getClass())) {

					// The element type of the inner wrapper comes from the generic type of the
					// wrapper's first declared field: a field List<ArrayOfInt> gives ArrayOfInt,
					// which is built empty by the ObjectFactory of its package.
					Field field = jaxbArrayInstance.getClass()
							.getDeclaredFields()[0];

					Type type = field.getGenericType();
					if (type instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) type;
						Type genericType = pt.getActualTypeArguments()[0];
						Class<?> clazz = null;
						if (genericType instanceof Class<?>) {
							clazz = (Class<?>) genericType;
						}

						else if (genericType instanceof ParameterizedType) {
							// A parameterized element type such as List<X> is reduced to its raw
							// class, List, before its package's factory is searched.
							clazz = (Class<?>) ((ParameterizedType) genericType)
									.getRawType();
						}

						if (clazz != null) {

							String jaxbArrayFactoryClassName = clazz
									.getPackage().getName()
									+ "."
									+ "ObjectFactory";

							Class<?> jaxbArrayFactoryClass = jaxbClassLoader
									.loadClass(jaxbArrayFactoryClassName);
							Object jaxbArrayFactoryInstance = jaxbArrayFactoryClass
									.newInstance();

							String jaxbArrayClassName = clazz.getSimpleName();
							String createJaxbArrayMethodName = "create"
									+ jaxbArrayClassName;
							Method createJaxbArrayMethod = jaxbArrayFactoryClass
									.getDeclaredMethod(createJaxbArrayMethodName);
							Object jaxbArrayObject = createJaxbArrayMethod
									.invoke(jaxbArrayFactoryInstance);

							Collection<?> nestedList = (Collection<?>) listElement;

							if (nestedList != null) {

								// The nested elements reuse the same parent lists, without
								// copying, because no bean is being entered here.
								createJaxbList(nestedList, jaxbArrayObject,
										originalBeanParents, jaxbBeanParents);

							}
							jaxbList.add(jaxbArrayObject);

						} else {
							// Reached when the element type argument is neither a plain class nor
							// a parameterized type, so no factory can be derived.
							throw new DataBindingException(
									" The element list type : "
											+ listElement.getClass().getName()
											+ "is not supported ");

						}

					}
					// When the wrapper's first field is not parameterized, the nested collection
					// is skipped and nothing is added for it.
					continue;

				}

				// traitement des element de la liste qui sont des objets :
				else {
				
					// Copies of the parent lists keep parents found inside one element from
					// affecting the elements after it.
					Object jaxbBeanInstance = createJaxbBean(listElement,
							new ArrayList<Object>(originalBeanParents),new ArrayList<Object>(jaxbBeanParents));
					jaxbList.add(jaxbBeanInstance);
				}

			}
		} catch (Exception e) {
			throw new DataBindingException(e);
		}
	}

	private XMLGregorianCalendar createXMLGregorianCalendarFromDate(Date date)
			throws DatatypeConfigurationException {
		// The calendar is created in the JVM default time zone and locale, so the resulting XML
		// value carries that zone's offset.
		GregorianCalendar gCalendar = new GregorianCalendar();
		gCalendar.setTime(date);

		// A new DatatypeFactory is obtained on every conversion; DatatypeConfigurationException
		// propagates to the callers, which wrap it.
		return DatatypeFactory.newInstance()
				.newXMLGregorianCalendar(gCalendar);

	}

	public ClassLoader getJaxbClassLoader() {
		return jaxbClassLoader;
	}

	public void setJaxbClassLoader(ClassLoader jaxbClassLoader) {
		this.jaxbClassLoader = jaxbClassLoader;
	}

	public Marshaller getMarshaller() {
		return marshaller;
	}

	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	public Class<?> getJaxbFactoryClass() {
		return jaxbFactoryClass;
	}

	public void setJaxbFactoryClass(Class<?> jaxbFactoryClass) {
		this.jaxbFactoryClass = jaxbFactoryClass;
	}

	public Object getJaxbFactoryInstance() {
		return jaxbFactoryInstance;
	}

	public void setJaxbFactoryInstance(Object jaxbFactoryInstance) {
		this.jaxbFactoryInstance = jaxbFactoryInstance;
	}
}
