package org.ow2.petals.databinding.jaxb;

import com.ibm.wsdl.PartImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12OperationImpl;
import com.sun.tools.xjc.api.XJC;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.ow2.petals.databinding.jaxb.serialization.ServiceMarshaller;
import org.ow2.petals.databinding.jaxb.serialization.ServiceUnmarshaller;
import org.ow2.petals.databinding.jaxb.service.Message;
import org.ow2.petals.databinding.jaxb.service.Operation;
import org.ow2.petals.databinding.jaxb.service.Service;
import org.ow2.petals.databinding.jaxb.tools.Util;

/**
 * Builds a Service description from a WSDL, a jar of generated JAXB classes and a service class.
 * Only messages with at most one part each, in document/literal wrapped style, are accepted.
 */
public class ServiceFactory {

	/**
	 * The singleton instance
	 */
	private static ServiceFactory instance;

	/**
	 * Singleton instance generator
	 * 
	 * @return the singleton instance, or a new instance when none is set
	 */
	public static ServiceFactory getInstance() {
		if (instance == null) {
			return new ServiceFactory();
		} else {
			return instance;
		}
	}

	/**
	 * Create a new Service description
	 * 
	 * @param wsdlUrl
	 *            the WSDL file url
	 * @param jaxbClassJar
	 *            the url of the jar containing the data binding classes
	 * @param serviceClassLoader
	 *            the service class loader
	 * @param serviceClass
	 *            the service class whose methods match the operations
	 * @return a new Service description
	 * @throws DataBindingException
	 */
	public Service crateService(String wsdlUrl, String jaxbClassJar, ClassLoader serviceClassLoader, Class<?> serviceClass) throws DataBindingException {
		Service _service = new Service();
		// The order matters. The JAXB step reads the service name and operations stored by the
		// WSDL step, and the method step needs those operations too.
		setWsdlServiceInfo(wsdlUrl, _service);
		setJaxbInfo(jaxbClassJar, _service, serviceClassLoader);
		addMethodSignature(_service, serviceClass);
		return _service;
	}

	/**
	 * Store the information from the WSDL description in a Service object
	 * 
	 * @param wsdlUrl
	 * @param _service
	 * @throws DataBindingException
	 *             when a parsing error occurs
	 */
	private void setWsdlServiceInfo(String wsdlUrl, Service _service) throws DataBindingException {
		WSDLFactory wsdlFactory = null;
		Binding binding;
		Definition definition = null;
		List<BindingOperation> bindingOperations;

		try {
			wsdlFactory = WSDLFactory.newInstance();
		} catch (WSDLException e1) {
			throw new DataBindingException("Can't create the WSDL factory", e1);
		}
		WSDLReader wsdlReader = wsdlFactory.newWSDLReader();

		try {
			definition = wsdlReader.readWSDL(wsdlUrl);
			Map<QName, javax.wsdl.Service> services = definition.getServices();
			Set<QName> serviceNames = services.keySet();
			// Only the first service from the map's key iterator is used, so with several services
			// the choice depends on iteration order. An empty map makes next() throw, and the
			// catch below rewraps that.
			javax.wsdl.Service service = services.get(serviceNames.iterator().next());
			_service.setServiceName(service.getQName());

			Map<String, Port> ports = service.getPorts();
			Set<String> portNames = ports.keySet();
			// The "Soap" filter applies only with several ports; a single port is taken whatever
			// its name. Each matching port overwrites the interface name and appends its own copy
			// of the operations.
			for (String portName : portNames) {
				// When there are multiple ports, only take the ones whose
				// name ends with "Soap"
				if (ports.size() > 1 && !portName.endsWith("Soap")) {
					continue;
				}
				Port port = ports.get(portName);
				binding = port.getBinding();
				_service.setInterfaceName(binding.getPortType().getQName());
				bindingOperations = binding.getBindingOperations();
				for (BindingOperation bindingOperation : bindingOperations) {
					Operation serviceOperation = new Operation();
					javax.wsdl.Operation operation = bindingOperation.getOperation();
					serviceOperation.setOperationName(operation.getName());

					// Get the input message of the operation
					Message inputMessage = new Message();
					Input input = operation.getInput();
					javax.wsdl.Message message = input.getMessage();
					// A message with zero parts passes this check, but the following next() call
					// then throws and ends as the generic parsing error.
					if (message.getParts().size() > 1) {
						throw new DataBindingException(
								"The message element has more than one part, only the document/literal wrapped WSDL style is supported ");
					}
					// Retrieve the Qname of the Element that describes the parameters
					PartImpl partImpl = (PartImpl) message.getParts().values().iterator().next();
					String partName = partImpl.getName();

					// Add the parameters Qname to the message part
					inputMessage.setMessageName(message.getPart(partName).getElementName());
					serviceOperation.setInputMessage(inputMessage);

					// Get the output message of the operation; a one-way operation has none, and its
					// output message stays null
					Message outputMessage = new Message();
					Output output = operation.getOutput();
					if (output != null) {
						message = output.getMessage();
						if (message.getParts().size() > 1) {
							throw new DataBindingException(
									"The message element has more than one part, only the document/literal wrapped WSDL style is supported ");
						}
						// Retrieve the Qname of the Element that describes the return type
						partImpl = (PartImpl) message.getParts().values().iterator().next();
						partName = partImpl.getName();

						// Add the return type Qname to the message part
						outputMessage.setMessageName(message.getPart(partName).getElementName());
						serviceOperation.setOutputMessage(outputMessage);
					}

					// A later SOAP or SOAP 1.2 operation element overwrites the action set by an
					// earlier one. With neither present, the action is never set.
					List extensions = bindingOperation.getExtensibilityElements();
					for (Object extension : extensions) {
						if (extension instanceof SOAPOperationImpl) {
							SOAPOperationImpl soapOperation = (SOAPOperationImpl) extension;
							String soapAction = soapOperation.getSoapActionURI();
							serviceOperation.setSoapActionName(soapAction);
						} else if (extension instanceof SOAP12OperationImpl) {
							SOAP12OperationImpl soapOperation = (SOAP12OperationImpl) extension;
							String soapAction = soapOperation.getSoapActionURI();
							serviceOperation.setSoapActionName(soapAction);
						}
					}
					_service.getOperations().add(serviceOperation);
				}
			}

		} catch (Exception e) {
			// Every failure, including the DataBindingException thrown above for multi-part
			// messages, becomes the cause of this exception.
			throw new DataBindingException("WSDL parsing error, can't get service inofrmationsFrom the WSDL", e);
		}
	}

	/**
	 * Store the data binding informations in the Service
	 * 
	 * @param _service
	 */
	private void setJaxbInfo(String jaxbClassJar, Service _service, ClassLoader serviceClassLoader) throws DataBindingException {
		// Get the JAXBContext
		ServiceMarshaller serviceMarshaller = new ServiceMarshaller();
		ServiceUnmarshaller serviceUnmarshaller = new ServiceUnmarshaller();
		ClassLoader jaxbClassLoader = null;
		try {
			// Initialize the Jaxb class loader with the Jaxb classes jar
			jaxbClassLoader = new URLClassLoader(new URL[] { new URL(jaxbClassJar) }, this.getClass().getClassLoader());
			serviceMarshaller.setJaxbClassLoader(jaxbClassLoader);
			serviceUnmarshaller.setServiceClassLoader(serviceClassLoader);

			// The package comes from the service namespace using the XJC default mapping, so the
			// jar must have been generated with default package names for that namespace.
			String packageName = XJC.getDefaultPackageName(_service.getServiceName().getNamespaceURI());
			JAXBContext jaxbContext = JAXBContext.newInstance(packageName, jaxbClassLoader);

			// Initialize the Marshaller object to convert a java object to XML elements
			serviceMarshaller.setMarshaller(jaxbContext.createMarshaller());
			// Marshalled XML is declared and encoded as ISO-8859-1 rather than the JAXB default
			// UTF-8.
			serviceMarshaller.getMarshaller().setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");

			// Initialize the Unmarshaller object to convert XML elements to java object
			serviceUnmarshaller.setUnmarshaller(jaxbContext.createUnmarshaller());

			// Load the jaxb factory class and use it to create instances
			Class<?> jaxbFactoryClass = jaxbClassLoader.loadClass(packageName + "." + "ObjectFactory");
			serviceMarshaller.setJaxbFactoryClass(jaxbFactoryClass);
			// ObjectFactory must have an accessible no-argument constructor.
			Object jaxbFactoryInstance = jaxbFactoryClass.newInstance();
			serviceMarshaller.setJaxbFactoryInstance(jaxbFactoryInstance);

			// Load the jaxb classes used in all the operations messages
			List<Operation> serviceOperations = _service.getOperations();
			for (Operation serviceOperation : serviceOperations) {
				Message inputMessage = serviceOperation.getInputMessage();

				// Load the jaxb class that represent the input message of the operation
				String messageName = Util.upperFirstLetter(inputMessage.getMessageName().getLocalPart());
				String jaxbMessageClassName = packageName + "." + messageName;
				Class<?> jaxbMessageClass = jaxbClassLoader.loadClass(jaxbMessageClassName);
				inputMessage.setMessageJaxbClass(jaxbMessageClass);

				// Process the fields of the object
				Field[] fields = jaxbMessageClass.getDeclaredFields();
				for (Field field : fields) {
					inputMessage.getMessageParts().put(field.getName(), field.getType());
				}

				// Load the jaxb class that represent the output message of the operation
				Message outputMessage = serviceOperation.getOutputMessage();
				if (outputMessage == null) {
					continue;
				}
				messageName = Util.upperFirstLetter(outputMessage.getMessageName().getLocalPart());
				jaxbMessageClassName = packageName + "." + messageName;
				jaxbMessageClass = jaxbClassLoader.loadClass(jaxbMessageClassName);
				outputMessage.setMessageJaxbClass(jaxbMessageClass);

				fields = jaxbMessageClass.getDeclaredFields();
				for (Field field : fields) {
					String fieldName = field.getName();
					// A return element is generated as the field "_return" because return is a
					// Java keyword. It is stored under "return", and other names are kept as they
					// are.
					if (fieldName.equals("_return")) {
						fieldName = fieldName.substring(1);
					}
					outputMessage.getMessageParts().put(fieldName, field.getType());
				}
			}
			_service.setServiceUnmarshaller(serviceUnmarshaller);
			_service.setServiceMarshaller(serviceMarshaller);
		} catch (Exception e) {
			throw new DataBindingException(" Can't extract the DataBinding inofrmations", e);
		}
	}

	/**
	 * Copy the parameter and return types of the service class methods to the
	 * operations of the same name
	 * 
	 * @param service
	 * @param serviceClass
	 */
	private void addMethodSignature(Service service, Class<?> serviceClass) {

		List<Operation> serviceOperations = service.getOperations();
		for (Operation serviceOperation : serviceOperations) {
			// Public methods, inherited ones included, are matched by name only. With overloads
			// the last one in getMethods order wins, and that order is unspecified. Operations
			// without a matching method keep no types.
			Method[] methods = serviceClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals(serviceOperation.getOperationName())) {
					serviceOperation.setParameterTypes(method.getParameterTypes());
					serviceOperation.setGenericParameterTypes(method.getGenericParameterTypes());
					// For void methods the return type fields stay unset rather than holding
					// Void.TYPE.
					if (!method.getReturnType().equals(Void.TYPE)) {
						serviceOperation.setReturnType(method.getReturnType());
						serviceOperation.setGenericReturnType(method.getGenericReturnType());
					}
				}
			}
		}
	}
}
