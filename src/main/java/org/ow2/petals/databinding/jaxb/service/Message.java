package org.ow2.petals.databinding.jaxb.service;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An operation's input or output message: the QName of its element, the JAXB
 * class bound to that element and its parts.
 */
public class Message {

	private QName messageName;

	private Class<?> messageJaxbClass;

	/**
	 * The parts by name, in the order of the JAXB class fields, which is the
	 * order of the service method parameters.
	 */
	private final Map<String, Class<?>> messageParts = new LinkedHashMap<String, Class<?>>();

	/**
	 * @return the QName of the message element
	 */
	public QName getMessageName() {
		return messageName;
	}

	/**
	 * @param messageName
	 *            the QName of the message element
	 */
	public void setMessageName(QName messageName) {
		this.messageName = messageName;
	}

	/**
	 * @return the JAXB class bound to the message element
	 */
	public Class<?> getMessageJaxbClass() {
		return messageJaxbClass;
	}

	/**
	 * @param messageJaxbClass
	 *            the JAXB class bound to the message element
	 */
	public void setMessageJaxbClass(Class<?> messageJaxbClass) {
		this.messageJaxbClass = messageJaxbClass;
	}

	/**
	 * @return the parts, name to JAXB field type, in insertion order
	 */
	public Map<String, Class<?>> getMessageParts() {
		return messageParts;
	}
}
