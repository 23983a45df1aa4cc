package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.TelbeTixException;
import com.telbetix.telbetix.connector.Statement;
import com.telbetix.telbetix.connector.reader.TelbetixEventReader;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.FactoryConfigurationError;

import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Statement} bound to a {@link ConnectionImpl}.
 * 
 * 
 */
class StatementImpl implements Statement {

	/**
	 * Stays null when the empty constructor is used and setConnection is never called;
	 * createDocument then fails, wrapped in TelbeTixException.
	 */
	private ConnectionImpl connection;

	private String debugInfo;

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(StatementImpl.class.getName());

	/**
	 * Empty constructor
	 */
	StatementImpl() {
	}

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            Connection used by the {@link Statement}
	 */
	StatementImpl(ConnectionImpl connection) {
		this();
		this.setConnection(connection);
	}

	/**
	 * Execute query on the associated {@link ConnectionImpl}
	 * 
	 * @param fun
	 *            execute query using passed fun
	 * @return query {@link TelbetixEventReader}
	 * @throws FactoryConfigurationError
	 * @throws TelbeTixException
	 */
	TelbetixEventReader createDocument(String fun) throws FactoryConfigurationError {
		TelbetixEventReader xmlEventReader = null;

		try {
			ConnectionImpl connectionImpl = getConnection();
			// Each query gets a fresh id from its connection. The id and the fun travel in one
			// Request, and that same Request is passed to readFromQueue.
			long requestId = connectionImpl.createRequestId();
			TelbetixConnectionHandler telbetixConnectionHandler = connectionImpl.getTelbetixConnectionHandler();
			Request request = new Request();
			request.setId(requestId);
			request.setFun(fun);
			telbetixConnectionHandler.writeToQueue(request);
			// the xml we get back as string
			String xmlAsString = telbetixConnectionHandler.readFromQueue(request);
			
			// Stored before the reader is built, so the raw reply is still available from
			// getDebugInfo when building the reader fails.
			setDebugInfo(xmlAsString);
			

			Reader reader = new StringReader(xmlAsString);
			LOGGER.trace("Getting the whole xml as string" + xmlAsString);
			xmlEventReader = new TelbetixEventReader(reader);
			
			
		} catch (Exception ce) {
			// Every failure, a null connection included, surfaces as TelbeTixException. This
			// compiles only because that type is unchecked; the method declares only
			// FactoryConfigurationError.
			throw new TelbeTixException(ce);
		}

		return xmlEventReader;
	}


	@Override
	public TelbetixEventReader executeQuery(String funz) throws FactoryConfigurationError {
		LOGGER.debug("Executing fun:" + funz);
		return createDocument(funz);
	}

	/**
	 * Get the {@link ConnectionImpl} associated to this {@link Statement}
	 * 
	 * @return connection associated to the {@link Statement}
	 */
	ConnectionImpl getConnection() {
		return this.connection;
	}

	/**
	 * Set {@link ConnectionImpl} for {@link Statement}
	 * 
	 * @param connection
	 *            connection associated to the {@link Statement}
	 */
	void setConnection(ConnectionImpl connection) {
		this.connection = connection;
	}

	@Override
	public String getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}
	
	
}
