package org.ow2.petals.databinding.jaxb.service;

import java.lang.reflect.Type;

/**
 * A service operation: its WSDL name, SOAP action and messages, and the
 * signature of the service method of the same name.
 */
public class Operation {

	private String operationName;

	private String soapActionName;

	private Message inputMessage;

	private Message outputMessage;

	private Class<?>[] parameterTypes;

	private Type[] genericParameterTypes;

	private Class<?> returnType;

	private Type genericReturnType;

	/**
	 * @return the operation name
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * @param operationName
	 *            the operation name
	 */
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/**
	 * @return the SOAP action of the operation
	 */
	public String getSoapActionName() {
		return soapActionName;
	}

	/**
	 * @param soapActionName
	 *            the SOAP action of the operation
	 */
	public void setSoapActionName(String soapActionName) {
		this.soapActionName = soapActionName;
	}

	/**
	 * @return the input message
	 */
	public Message getInputMessage() {
		return inputMessage;
	}

	/**
	 * @param inputMessage
	 *            the input message
	 */
	public void setInputMessage(Message inputMessage) {
		this.inputMessage = inputMessage;
	}

	/**
	 * @return the output message
	 */
	public Message getOutputMessage() {
		return outputMessage;
	}

	/**
	 * @param outputMessage
	 *            the output message
	 */
	public void setOutputMessage(Message outputMessage) {
		this.outputMessage = outputMessage;
	}

	/**
	 * @return the parameter types of the service method
	 */
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * @param parameterTypes
	 *            the parameter types of the service method
	 */
	public void setParameterTypes(Class<?>[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	/**
	 * @return the generic parameter types of the service method
	 */
	public Type[] getGenericParameterTypes() {
		return genericParameterTypes;
	}

	/**
	 * @param genericParameterTypes
	 *            the generic parameter types of the service method
	 */
	public void setGenericParameterTypes(Type[] genericParameterTypes) {
		this.genericParameterTypes = genericParameterTypes;
	}

	/**
	 * @return the return type of the service method
	 */
	public Class<?> getReturnType() {
		return returnType;
	}

	/**
	 * @param returnType
	 *            the return type of the service method
	 */
	public void setReturnType(Class<?> returnType) {
		this.returnType = returnType;
	}

	/**
	 * @return the generic return type of the service method
	 */
	public Type getGenericReturnType() {
		return genericReturnType;
	}

	/**
	 * @param genericReturnType
	 *            the generic return type of the service method
	 */
	public void setGenericReturnType(Type genericReturnType) {
		this.genericReturnType = genericReturnType;
	}
}
