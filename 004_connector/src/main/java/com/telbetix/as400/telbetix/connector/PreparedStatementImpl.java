/*
 * Executes one fun over its connection: executeToXMLString tags it with a fresh request id, writes
 * it to the handler's queue and reads back the XML reply, executeQuery passes the fun to the
 * inherited createDocument, and executeUpdate scans the resulting events for error messages. The
 * fun text is set at construction; the constructors without a fun argument leave it null.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.PreparedStatement;
import com.telbetix.telbetix.connector.TelbeTixException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class PreparedStatementImpl extends StatementImpl implements PreparedStatement {
	
	private static final String MESSAGGIO_TAG_NAME = "Messaggio";
	
	private static final String LIVELLO_ATTRIBUTE = "Livello";
	
	/**
	 * A Messaggio element whose Livello attribute equals this value is treated as an error.
	 */
	private static final String LIVELLO_ERRORE = "90";
	
	private static final String TESTO_ERRORE = "Testo";
	
	private String fun;
	
	PreparedStatementImpl() {
		super();
	}
	
	PreparedStatementImpl(ConnectionImpl connection) {
		this();
		setConnection(connection);
	}
	
	PreparedStatementImpl(ConnectionImpl connection, String fun) {
		this(connection);
		this.fun = fun;
	}

	@Override
	public XMLEventReader executeQuery() {
		return createDocument(fun);
	}

	@Override
	public String executeToXMLString() {
		String xmlResponse = null;
		try {
			ConnectionImpl connectionImpl = getConnection();
			long requestId = connectionImpl.createRequestId();
			TelbetixConnectionHandler telbetixConnectionHandler = connectionImpl.getTelbetixConnectionHandler();
			Request request = new Request();
			request.setId(requestId);
			request.setFun(fun);
			telbetixConnectionHandler.writeToQueue(request);
			xmlResponse = telbetixConnectionHandler.readFromQueue(request);
		} catch (Exception e) {
			// Any failure while writing or reading, checked ones included, surfaces as the
			// unchecked TelbeTixException.
			throw new TelbeTixException(e);
		}
		return xmlResponse;
	}

	/**
	 * Executes the fun and checks the response for error messages.
	 * 
	 * @throws TelbeTixException
	 *             if the response cannot be read,
	 *             if the response contains an error message
	 */
	@Override
	public void executeUpdate() throws TelbeTixException {
		XMLEventReader xmlEventReader = null;
		try {
			xmlEventReader = executeQuery();
			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();
				// Stops at the first error message, because handleEvent throws on it; otherwise
				// every event is consumed.
				handleEvent(xmlEvent);
			}	
		} catch (XMLStreamException cause) {
			throw new TelbeTixException(cause);
		} finally {
			// The reader is closed on every path; an exception from close replaces any exception
			// already in flight.
			if (null!=xmlEventReader) {
				try {
					xmlEventReader.close();
				} catch (XMLStreamException e) {
					throw new TelbeTixException(e);
				}
			}
		}
	}

	private static void handleEvent(XMLEvent xmlEvent) throws TelbeTixException {
		if (isStartMessaggioEvent(xmlEvent)) {
			handleStartMessaggioEvent(xmlEvent.asStartElement());
		}
	}

	private static void handleStartMessaggioEvent(StartElement asStartElement) {
		// getAttributeByName returns null when Livello is absent, so such an element throws
		// NullPointerException here rather than TelbeTixException.
		if (LIVELLO_ERRORE.equals(asStartElement.getAttributeByName(new QName(LIVELLO_ATTRIBUTE)).getValue())) {
			throw new TelbeTixException(asStartElement.getAttributeByName(new QName(TESTO_ERRORE)).getValue());
		}
	}

	private static boolean isStartMessaggioEvent(XMLEvent xmlEvent) {
		// Matches on the local name only, so a namespace prefix on the element does not change the
		// result.
		return xmlEvent.isStartElement() && xmlEvent.asStartElement().getName().getLocalPart().equals(MESSAGGIO_TAG_NAME);
	}

}
