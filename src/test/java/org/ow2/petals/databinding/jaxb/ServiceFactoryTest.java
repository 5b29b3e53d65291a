/*
 * Tests the library against the example service, set up once per class. The setup builds the JAXB
 * jar from the WSDL, compiles the service classes into their own loader, and creates one shared
 * Service, and every helper reads these static fields, so buildFixture must run first. Most tests
 * marshal values and unmarshal them again without ever invoking the service, so they check
 * conversion and not service behaviour. Other tests write altered WSDL copies into the build
 * folder to check one-way operations and refusals.
 */
package org.ow2.petals.databinding.jaxb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.databinding.jaxb.service.Message;
import org.ow2.petals.databinding.jaxb.service.Operation;
import org.ow2.petals.databinding.jaxb.service.Service;
import org.ow2.petals.databinding.jaxb.tools.Util;

import example.Example;

/**
 * The library's calls on the example service, laid out as a host lays it out:
 * the jar that xjc generated from people.wsdl, and the service classes in a
 * class loader of their own.
 */
public class ServiceFactoryTest {

	/**
	 * Target namespace that the tests expect on the service, the interface and every message
	 * QName.
	 */
	private static final String NS = "http://example.org/people";

	private static final File WSDL = new File("example/people.wsdl");

	/**
	 * Build folder, shared with the altered WSDL copies that some tests write, and whose
	 * service-classes folder one test passes in place of the JAXB jar.
	 */
	private static final File DIR = new File("target/test-fixture");

	private static URL jaxbJar;

	private static URLClassLoader serviceClassLoader;

	private static Class<?> serviceClass;

	private static Service service;

	@BeforeClass
	public static void buildFixture() throws Exception {
		// The order matters: the jar and the loaded service class must both exist before
		// createService can use them.
		jaxbJar = Example.buildJaxbJar(WSDL, DIR);
		serviceClassLoader = Example.loadService(new File("example/service"), DIR);
		serviceClass = serviceClassLoader.loadClass("org.example.people.PeopleService");
		service = createService(WSDL, jaxbJar);
	}

	/**
	 * Always passes the shared loader and service class, so only the WSDL and the jar vary between
	 * tests.
	 */
	private static Service createService(File wsdl, URL jar) throws DataBindingException {
		return ServiceFactory.getInstance().crateService(wsdl.toURI().toString(), jar.toString(), serviceClassLoader,
				serviceClass);
	}

	/**
	 * Linear search by name; an unknown name fails the test with an AssertionError instead of
	 * returning null.
	 */
	private static Operation operation(String name) {
		for (Operation operation : service.getOperations()) {
			if (operation.getOperationName().equals(name)) {
				return operation;
			}
		}
		throw new AssertionError("no operation " + name);
	}

	private static String requestXml(String operation, Object... params) throws Exception {
		return text(service.getServiceMarshaller().marshallMethodParam(operation(operation), params));
	}

	private static String responseXml(String operation, Object result) throws Exception {
		return text(service.getServiceMarshaller().marshallMethodResult(operation(operation), new Object[] { result }));
	}

	/**
	 * Bytes are decoded as ISO-8859-1, which maps each byte to one char, so createSourceFromString
	 * re-encodes them to the exact same bytes; this keeps non-ASCII text such as ë intact across
	 * the round trip.
	 */
	private static String text(javax.xml.transform.Source source) throws Exception {
		return new String(Example.bytes(source), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Full request round trip: the params are marshalled to text, then unmarshalled back into
	 * parameter values for the same operation.
	 */
	private static Object[] params(String operation, Object... params) throws Exception {
		return service.getServiceUnmarshaller().unmarshallMethodParam(operation(operation),
				Util.createSourceFromString(requestXml(operation, params)));
	}

	/**
	 * Same round trip as params, for the response of an operation.
	 */
	private static Object result(String operation, Object result) throws Exception {
		return service.getServiceUnmarshaller().unmarshallMethodResult(operation(operation),
				Util.createSourceFromString(responseXml(operation, result)));
	}

	private static Object person(String name, int age, boolean active, Date birth, Calendar lastSeen) throws Exception {
		// Created through the service loader so that the bean has the class the service sees, and
		// its setters are therefore reached by reflection.
		Object person = serviceClassLoader.loadClass("org.example.people.Person").getDeclaredConstructor().newInstance();
		set(person, "setName", String.class, name);
		set(person, "setAge", int.class, age);
		set(person, "setActive", boolean.class, active);
		set(person, "setBirth", Date.class, birth);
		set(person, "setLastSeen", Calendar.class, lastSeen);
		return person;
	}

	private static void set(Object bean, String setter, Class<?> type, Object value) throws Exception {
		// getMethod needs the exact declared type, so primitives must be given as int.class or
		// boolean.class; Integer.class would not find setAge.
		bean.getClass().getMethod(setter, type).invoke(bean, value);
	}

	private static Object get(Object bean, String getter) throws Exception {
		return bean.getClass().getMethod(getter).invoke(bean);
	}

	@Test
	public void describesTheServiceFromTheSoapPortOnly() throws Exception {
		assertEquals(new QName(NS, "PeopleService"), service.getServiceName());
		assertEquals(new QName(NS, "People"), service.getInterfaceName());
		List<String> names = new ArrayList<String>();
		for (Operation operation : service.getOperations()) {
			names.add(operation.getOperationName());
			// Every operation's SOAP action is expected to be the urn:people: prefix followed by
			// the operation name.
			assertEquals("urn:people:" + operation.getOperationName(), operation.getSoapActionName());
		}
		// Operations are expected in this exact order, which later tests rely on when they take
		// the first operation as greet.
		assertEquals(Arrays.asList("greet", "older", "nextDay", "adults", "doubled", "later", "record"), names);

		Operation older = operation("older");
		Message input = older.getInputMessage();
		assertEquals(new QName(NS, "older"), input.getMessageName());
		assertEquals("org.example.people.Older", input.getMessageJaxbClass().getName());
		// Parts are expected in the order of the JAXB fields, which matches the parameter order of
		// older.
		assertEquals(Arrays.asList("person", "years"), new ArrayList<String>(input.getMessageParts().keySet()));
		assertEquals(int.class, input.getMessageParts().get("years"));
		Message output = older.getOutputMessage();
		assertEquals(new QName(NS, "olderResponse"), output.getMessageName());
		assertEquals(Arrays.asList("return"), new ArrayList<String>(output.getMessageParts().keySet()));
		Class<?> person = serviceClassLoader.loadClass("org.example.people.Person");
		// The parameter types must be the Person loaded by the service loader, not a class of the
		// same name from another loader.
		assertArrayEquals(new Class<?>[] { person, int.class }, older.getParameterTypes());
		assertEquals(person, older.getReturnType());
		Type adults = operation("adults").getGenericParameterTypes()[0];
		assertEquals("java.util.ArrayList<org.example.people.Person>", adults.getTypeName());
	}

	@Test
	public void describesAOneWayOperation() throws Exception {
		File wsdl = new File(DIR, "one-way.wsdl");
		// The first replace removes greet's output from the port type; the regex removes the
		// output element that directly follows greet's input, and keeps the input through $1. Both
		// rely on the WSDL's exact spelling, and .{0,30} bounds how far each match may reach.
		String oneWay = new String(Files.readAllBytes(WSDL.toPath()), StandardCharsets.UTF_8)
				.replace("<wsdl:output message=\"tns:greetResponse\"/>", "")
				.replaceAll("(greet\"/><wsdl:input>.{0,30}</wsdl:input>)<wsdl:output>.{0,30}</wsdl:output>", "$1");
		Files.write(wsdl.toPath(), oneWay.getBytes(StandardCharsets.UTF_8));
		Operation greet = createService(wsdl, jaxbJar).getOperations().get(0);
		assertEquals(new QName(NS, "greet"), greet.getInputMessage().getMessageName());
		// A one-way operation is expected to have a null output message, not an empty one.
		assertNull(greet.getOutputMessage());
	}

	/** greet has an @XmlRootElement message class, marshalled as it is. */
	@Test
	public void marshalsARequestFromTheMethodParameters() throws Exception {
		String xml = requestXml("greet", "Ada", 2);
		assertTrue(xml, xml.contains("<greet xmlns=\"" + NS + "\">"));
		assertTrue(xml, xml.contains("<name>Ada</name>"));
		assertTrue(xml, xml.contains("<times>2</times>"));
	}

	/** older has @XmlType message classes, wrapped in a JAXBElement named by the message QName. */
	@Test
	public void marshalsAResponseFromTheMethodResult() throws Exception {
		String xml = responseXml("older", person("Ada", 41, true, null, null));
		assertTrue(xml, xml.contains("<olderResponse xmlns=\"" + NS + "\">"));
		assertTrue(xml, xml.contains("<name>Ada</name>"));
		assertTrue(xml, xml.contains("<age>41</age>"));
		assertTrue(xml, xml.contains("<active>true</active>"));
	}

	/** A back reference to a parent bean is left out, as XML can't hold the cycle. */
	@Test
	public void leavesABackReferenceOut() throws Exception {
		Object ada = person("Ada", 36, true, null, null);
		Object bob = person("Bob", 12, false, null, null);
		set(ada, "setFriend", ada.getClass(), bob);
		set(bob, "setFriend", ada.getClass(), ada);
		// The friend of the first parameter comes back named Bob, but with no friend of its own,
		// so the cycle is cut on the way out.
		Object friend = get(params("older", ada, 1)[0], "getFriend");
		assertEquals("Bob", get(friend, "getName"));
		assertNull(get(friend, "getFriend"));
	}

	@Test
	public void unmarshalsARequestIntoTheServiceBeans() throws Exception {
		// A fixed instant in milliseconds, so equality is exact in any time zone.
		Date birth = new Date(1000000000000L);
		String xml = requestXml("older", person("Ada", 36, true, birth, null), 5);
		assertTrue(xml, xml.contains("<person>"));
		Object[] params = service.getServiceUnmarshaller().unmarshallMethodParam(operation("older"),
				Util.createSourceFromString(xml));
		Object person = params[0];
		// The unmarshalled bean must come from the service loader, so that the service method can
		// accept it.
		assertSame(serviceClassLoader, person.getClass().getClassLoader());
		assertEquals("Ada", get(person, "getName"));
		assertEquals(36, get(person, "getAge"));
		assertEquals(true, get(person, "isActive"));
		assertEquals(birth, get(person, "getBirth"));
		assertEquals(5, params[1]);
		// A StreamSource over a Reader instead of bytes must be accepted as well.
		StreamSource reader = new StreamSource(new StringReader(requestXml("greet", "Ada", 1)));
		assertEquals("Ada", service.getServiceUnmarshaller().unmarshallMethodParam(operation("greet"), reader)[0]);
	}

	@Test
	public void unmarshalsAResponseIntoTheReturnType() throws Exception {
		assertEquals("Hello Ada!", result("greet", "Hello Ada!"));
		StreamSource reader = new StreamSource(new StringReader(responseXml("greet", "Hi")));
		assertEquals("Hi", service.getServiceUnmarshaller().unmarshallMethodResult(operation("greet"), reader));
		// a void method's response is empty
		assertNull(result("record", null));
	}

	@Test
	public void convertsDatesAndCalendarsBothWays() throws Exception {
		Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 30);
		Calendar received = (Calendar) params("nextDay", day)[0];
		// Millis are compared, since Calendar.equals also weighs fields such as the time zone.
		assertEquals(day.getTimeInMillis(), received.getTimeInMillis());
		Calendar next = (Calendar) result("nextDay", new GregorianCalendar(2026, Calendar.DECEMBER, 18));
		assertEquals(18, next.get(Calendar.DAY_OF_MONTH));

		Date birth = new Date(1000000000000L);
		Object sent = person("Ada", 36, false, birth, day);
		// and a Calendar as a plain element, a Date through a JAXBElement
		set(sent, "setJoined", Calendar.class, day);
		set(sent, "setLeft", Date.class, birth);
		Object person = result("older", sent);
		assertEquals(birth, get(person, "getBirth"));
		assertEquals(day.getTimeInMillis(), ((Calendar) get(person, "getLastSeen")).getTimeInMillis());
		assertEquals(false, get(person, "isActive"));
		assertEquals(day.getTimeInMillis(), ((Calendar) get(person, "getJoined")).getTimeInMillis());
		assertEquals(birth, get(person, "getLeft"));
	}

	@Test
	public void convertsPrimitiveArraysAndListsOfBeansBothWays() throws Exception {
		int[] values = (int[]) params("doubled", new int[] { 1, 2, 3 })[0];
		// The values come back as 1, 2, 3 and not doubled, because only the request is
		// round-tripped and the service never runs.
		assertArrayEquals(new int[] { 1, 2, 3 }, values);
		String xml = responseXml("doubled", new int[] { 2, 4 });
		// Each element of the array is expected as its own return element.
		assertTrue(xml, xml.contains("<return>2</return>"));
		assertArrayEquals(new int[] { 2, 4 }, (int[]) result("doubled", new int[] { 2, 4 }));
		Object person = person("Ada", 36, true, null, null);
		set(person, "setScores", int[].class, new int[] { 7, 9 });
		assertArrayEquals(new int[] { 7, 9 }, (int[]) get(params("older", person, 1)[0], "getScores"));

		ArrayList<Object> people = new ArrayList<Object>(Arrays.asList(person("Ada", 36, true, null, null),
				person("Bob", 12, false, null, null)));
		ArrayList<?> received = (ArrayList<?>) params("adults", people)[0];
		// Both people come back, Bob included, because the adults filter never runs in a round
		// trip.
		assertEquals(2, received.size());
		assertEquals("Bob", get(received.get(1), "getName"));
		assertSame(serviceClassLoader, received.get(1).getClass().getClassLoader());
		// A subList is not an ArrayList, yet the result is expected back as an ArrayList with the
		// one person.
		ArrayList<?> adults = (ArrayList<?>) result("adults", people.subList(0, 1));
		assertEquals(1, adults.size());
		assertEquals("Ada", get(adults.get(0), "getName"));
	}

	/** Lists of dates: the elements are GregorianCalendar and XMLGregorianCalendar implementations. */
	@Test
	public void convertsListsOfDatesAndCalendarsBothWays() throws Exception {
		Date day = new Date(1000000000000L);
		ArrayList<?> days = (ArrayList<?>) params("later", new ArrayList<Date>(Arrays.asList(day)))[0];
		assertEquals(Arrays.asList(day), days);
		// The element class must be Date itself, not a Calendar or one of its subclasses.
		assertEquals(Date.class, days.get(0).getClass());
		Calendar later = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 10, 30);
		ArrayList<?> received = (ArrayList<?>) result("later", new ArrayList<Calendar>(Arrays.asList(later)));
		assertEquals(1, received.size());
		assertEquals(later.getTimeInMillis(), ((Calendar) received.get(0)).getTimeInMillis());
	}

	@Test
	public void leavesANullValueOutAndReadsItBackAsNull() throws Exception {
		String xml = requestXml("greet", null, 1);
		// A null parameter is left out entirely, so no name element appears at all, not even an
		// empty one.
		assertFalse(xml, xml.contains("<name"));
		assertNull(params("greet", null, 1)[0]);
		assertNull(params("older", null, 1)[0]);
		assertNull(result("older", null));
		assertFalse(requestXml("adults", (Object) null).contains("<people"));
		assertFalse(responseXml("adults", null).contains("<return"));
		// A null int array must read back as null, not as an empty array.
		assertNull(params("record", (Object) null)[0]);
	}

	@Test
	public void keepsNonAsciiText() throws Exception {
		assertEquals("Zoë", params("greet", "Zoë", 1)[0]);
	}

	@Test
	public void refusesAMessageWithTwoParts() throws Exception {
		File wsdl = new File(DIR, "two-parts.wsdl");
		// Adds a second part to older's input message, which the factory is expected to refuse
		// with a cause that mentions "more than one part".
		String twoParts = new String(Files.readAllBytes(WSDL.toPath()), StandardCharsets.UTF_8).replace(
				"<wsdl:part name=\"parameters\" element=\"tns:older\"/>",
				"<wsdl:part name=\"parameters\" element=\"tns:older\"/><wsdl:part name=\"extra\" element=\"tns:greet\"/>");
		Files.write(wsdl.toPath(), twoParts.getBytes(StandardCharsets.UTF_8));
		try {
			createService(wsdl, jaxbJar);
			fail("a message with two parts was accepted");
		} catch (DataBindingException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("more than one part"));
		}
	}

	@Test
	public void refusesAJarWithoutTheJaxbClasses() throws Exception {
		try {
			// This folder holds only the compiled service classes, so the JAXB classes the WSDL
			// needs cannot be found there.
			createService(WSDL, new File(DIR, "service-classes").toURI().toURL());
			fail("a jar without JAXB classes was accepted");
		} catch (DataBindingException e) {
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void refusesMalformedXml() throws Exception {
		try {
			service.getServiceUnmarshaller().unmarshallMethodParam(operation("greet"),
					Util.createSourceFromString("<greet><name>Ada</greet>"));
			fail("malformed XML was accepted");
		} catch (DataBindingException e) {
			assertNotNull(e.getCause());
		}
	}
}
