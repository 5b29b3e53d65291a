package example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.databinding.jaxb.ServiceFactory;
import org.ow2.petals.databinding.jaxb.service.Operation;
import org.ow2.petals.databinding.jaxb.service.Service;

import com.sun.tools.xjc.Driver;

/**
 * Plays the host and the client of the example service: builds the JAXB jar of
 * people.wsdl with xjc, loads the service classes in a class loader of their
 * own, then takes one call of the greet operation through the library.
 */
public class Example {

	/**
	 * Runs xjc on a WSDL, compiles what it generates and packs it into a jar,
	 * as a user does before handing that jar to the library.
	 * 
	 * @param wsdl
	 *            the WSDL file
	 * @param dir
	 *            the folder to build in
	 * @return the URL of the jar
	 * @throws Exception
	 *             when xjc, javac or jar fails
	 */
	public static URL buildJaxbJar(File wsdl, File dir) throws Exception {
		File sources = new File(dir, "jaxb-sources");
		sources.mkdirs();
		if (Driver.run(new String[] { "-wsdl", "-quiet", "-d", sources.getPath(), wsdl.getPath() }, System.out,
				System.out) != 0) {
			throw new IllegalStateException("xjc failed on " + wsdl);
		}
		String jaxbApi = new File(XmlElement.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		File classes = compile(sources, new File(dir, "jaxb-classes"), jaxbApi);
		File jar = new File(dir, "people-jaxb.jar");
		run("jar", "--create", "--file", jar.getPath(), "-C", classes.getPath(), ".");
		return jar.toURI().toURL();
	}

	/**
	 * Compiles the service classes apart and loads them in a class loader of
	 * their own, as a host does.
	 * 
	 * @param sources
	 *            the folder of the service sources
	 * @param dir
	 *            the folder to build in
	 * @return the service class loader
	 * @throws Exception
	 *             when javac fails
	 */
	public static URLClassLoader loadService(File sources, File dir) throws Exception {
		File classes = compile(sources, new File(dir, "service-classes"), sources.getPath());
		return new URLClassLoader(new URL[] { classes.toURI().toURL() }, Example.class.getClassLoader());
	}

	private static File compile(File sources, File classes, String classpath) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-d", classes.getPath(), "-cp", classpath));
		try (Stream<Path> files = Files.walk(sources.toPath())) {
			files.filter(file -> file.toString().endsWith(".java")).forEach(file -> args.add(file.toString()));
		}
		run("javac", args.toArray(new String[0]));
		return classes;
	}

	private static void run(String tool, String... args) {
		if (ToolProvider.findFirst(tool).get().run(System.out, System.err, args) != 0) {
			throw new IllegalStateException(tool + " failed");
		}
	}

	/**
	 * Reads the bytes of a marshalled message, as they would go on the wire.
	 * 
	 * @param source
	 *            a Source the marshaller returned
	 * @return its bytes
	 * @throws Exception
	 *             when the bytes can't be read
	 */
	public static byte[] bytes(Source source) throws Exception {
		try (InputStream in = ((StreamSource) source).getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Runs the example from the project folder.
	 * 
	 * @param args
	 *            none
	 * @throws Exception
	 *             when a step fails
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File("target/example");
		File wsdl = new File("example/people.wsdl");
		URL jaxbJar = buildJaxbJar(wsdl, dir);
		URLClassLoader serviceClassLoader = loadService(new File("example/service"), dir);
		Class<?> serviceClass = serviceClassLoader.loadClass("org.example.people.PeopleService");

		Service service = ServiceFactory.getInstance().crateService(wsdl.toURI().toString(), jaxbJar.toString(),
				serviceClassLoader, serviceClass);
		System.out.println("service " + service.getServiceName() + ", interface " + service.getInterfaceName());
		Operation greet = null;
		for (Operation operation : service.getOperations()) {
			System.out.println("operation " + operation.getOperationName() + ", SOAP action "
					+ operation.getSoapActionName());
			if (operation.getOperationName().equals("greet")) {
				greet = operation;
			}
		}

		Object[] params = { "Zoë", 2 };
		System.out.println("\nclient sends greet" + Arrays.toString(params));
		byte[] request = bytes(service.getServiceMarshaller().marshallMethodParam(greet, params));
		System.out.println(new String(request, "ISO-8859-1"));

		Object[] received = service.getServiceUnmarshaller().unmarshallMethodParam(greet,
				new StreamSource(new ByteArrayInputStream(request)));
		Object result = serviceClass.getMethod(greet.getOperationName(), greet.getParameterTypes())
				.invoke(serviceClass.getDeclaredConstructor().newInstance(), received);
		System.out.println("host receives " + Arrays.toString(received) + " and answers \"" + result + "\"");
		byte[] response = bytes(service.getServiceMarshaller().marshallMethodResult(greet, new Object[] { result }));
		System.out.println(new String(response, "ISO-8859-1"));

		Object answer = service.getServiceUnmarshaller().unmarshallMethodResult(greet,
				new StreamSource(new ByteArrayInputStream(response)));
		System.out.println("client receives \"" + answer + "\"");
	}
}
