package org.ow2.petals.databinding.jaxb.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ow2.petals.databinding.jaxb.serialization.ServiceMarshaller;
import org.ow2.petals.databinding.jaxb.serialization.ServiceUnmarshaller;

/**
 * A service description: its names, its operations, and the marshaller and
 * unmarshaller that convert their messages.
 */
public class Service {

	private QName serviceName;

	private QName interfaceName;

	private final List<Operation> operations = new ArrayList<Operation>();

	private ServiceMarshaller serviceMarshaller;

	private ServiceUnmarshaller serviceUnmarshaller;

	/**
	 * @return the QName of the WSDL service
	 */
	public QName getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            the QName of the WSDL service
	 */
	public void setServiceName(QName serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the QName of the port type
	 */
	public QName getInterfaceName() {
		return interfaceName;
	}

	/**
	 * @param interfaceName
	 *            the QName of the port type
	 */
	public void setInterfaceName(QName interfaceName) {
		this.interfaceName = interfaceName;
	}

	/**
	 * @return the operations, in binding order
	 */
	public List<Operation> getOperations() {
		return operations;
	}

	/**
	 * @return the marshaller of method parameters and results
	 */
	public ServiceMarshaller getServiceMarshaller() {
		return serviceMarshaller;
	}

	/**
	 * @param serviceMarshaller
	 *            the marshaller of method parameters and results
	 */
	public void setServiceMarshaller(ServiceMarshaller serviceMarshaller) {
		this.serviceMarshaller = serviceMarshaller;
	}

	/**
	 * @return the unmarshaller of method parameters and results
	 */
	public ServiceUnmarshaller getServiceUnmarshaller() {
		return serviceUnmarshaller;
	}

	/**
	 * @param serviceUnmarshaller
	 *            the unmarshaller of method parameters and results
	 */
	public void setServiceUnmarshaller(ServiceUnmarshaller serviceUnmarshaller) {
		this.serviceUnmarshaller = serviceUnmarshaller;
	}
}
