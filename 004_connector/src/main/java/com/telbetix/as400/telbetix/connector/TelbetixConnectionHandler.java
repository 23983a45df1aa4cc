package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SecureAS400;
import com.telbetix.telbetix.connector.fun.FUN;

import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

/**
 * Class to hide to consumer's details about how connects to the Telbetix server
 * 
 * 
 */
public class TelbetixConnectionHandler {

	private final static String DEFAULT_LIBRARIES = "*LIBL";
	private final static String DEFAULT_PROGRAM = "JAJAC0";
	private String server;
	private String user;
	private String password;
	private String env;
	private AS400 as400;
	private SSLStatus sslStatus = SSLStatus.SSL_DISABLED;
	private QueueHandler queueHandler;
	private Logger logger;
	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(TelbetixConnectionHandler.class);

	private String responseFromChangeEnv;
	private Integer CCSID;

	private QueueHandler buildQueueHandler(String sessionId) {
		QueueHandler qh = new QueueHandler();
		qh.setAs400(as400);
		qh.setId(sessionId);
		qh.setLogger(logger);
		qh.init();
		return qh;
	}

	/**
	 * Change AS400 profile environment
	 * 
	 * @param handler
	 * @throws CommunicationException
	 */
	private void changeEnvironment(QueueHandler handler) throws CommunicationException {
		Request request = new Request();
		request.setFun(MessageFormat.format(CHG_ENV_FUNCTION_STRING, getUser(), getEnv()));

		handler.writeToQueue(request);
		setResponseFromChangeEnv(handler.readFromQueue(request));
	}

	/**
	 * Connect to the AS400 server
	 * @throws ConnectionException 
	 * 
	 */
	public void connect() throws ConnectionException {
		// A second connect is refused while a session is open. disconnect clears queueHandler,
		// after which connect may run again.
		if(null != queueHandler) {
			throw new ConnectionException("Handler already connected");
		}
		
		try {
			// The AS400 object is rebuilt on every connect, so changes to server, user, password,
			// CCSID or SSL status apply from the next connect.
			init();

			ProgramCall call = createCall(createParameterList(CREATION_PARAMS));
			call.setTimeOut(PROGRAM_CALL_TIME_OUT);

			boolean exitStatus = call.run();
			if (!exitStatus) {
				// manage errore
				this.disconnect();
				throw new Exception("Program call to: " + DEFAULT_PROGRAM + " failed");
			}

			// Parameter 8 is a 62-character field filled by the program. The session id is its
			// characters 30 to 35, six characters, decoded with the same CCSID used for encoding.
			String sessionId = new AS400Text(CREATION_PARAMS[8].length(), getCalculatedCCSID())
					.toObject(call.getParameterList()[8].getOutputData()).toString().substring(30, 36);

			// Assigned before changeEnvironment, so a failed environment change makes disconnect
			// end the session that was just created.
			queueHandler = buildQueueHandler(sessionId);
			LOGGER.trace(printParameterList(call.getParameterList()));		
			if (null != getEnv()) {
				try {
					changeEnvironment(queueHandler);
				} catch (CommunicationException ex) {
					this.disconnect();
					throw new ConnectionException(ex);
				} catch (Exception ex) {
					this.disconnect();
					throw new ConnectionException(ex);
				}
			}
		} catch (Exception ex) {
			this.disconnect();
			throw new ConnectionException(ex);
		}finally{
			// The command service is released after every attempt, whether it succeeds or fails.
			as400.disconnectService(AS400.COMMAND);
		}
	}

	private AS400Text[] createAS400Texts() {
		AS400Text[] txts = new AS400Text[CREATION_PARAMS.length];

		int i = 0;
		int ccsid = getCalculatedCCSID();
		for (String param : CREATION_PARAMS) {
			txts[i] = new AS400Text(param.length(), ccsid);
			i++;
		}

		return txts;
	}

	private ProgramCall createCall(ProgramParameter[] programParameters) throws PropertyVetoException {
		ProgramCall call = new ProgramCall();
		call.setSystem(as400);
		call.setProgram(PROGRAM_PATH_NAME.getPath());
		call.setParameterList(programParameters);
		return call;
	}

	private ProgramParameter[] createParameterList(String[] params) {
		ProgramParameter[] programParameters = new ProgramParameter[params.length];
		int i = 0;
		AS400Text[] texts = createAS400Texts();
		for (String param : params) {
			// Each parameter is input and output with the same length, which lets connect read
			// data back from parameter 8.
			programParameters[i] = new ProgramParameter(texts[i].toBytes(param), param.length());
			i++;
		}
		return programParameters;
	}

	/**
	 * Disconnect from the AS400 server
	 * 
	 * @throws ConnectionException 
	 */
	public void disconnect() throws ConnectionException {
		try {
			if (null == queueHandler) {
				// no session to end: only the services are released
				return;
			}
			// The 512-character field 6 keeps its first 35 characters, then the 6-character
			// session id, then the rest from index 41: 35 + 6 + 471 = 512.
			String paramsString = DESTRUCTION_PARAMS_TEMPLATE[6].substring(0, 35) + queueHandler.getId()
					+ DESTRUCTION_PARAMS_TEMPLATE[6].substring(41);
			ProgramParameter[] programParameters = createParameterList(DESTRUCTION_PARAMS_TEMPLATE);
			// Replaces the blank field-6 input that createParameterList encoded from the template.
			programParameters[6].setInputData(new AS400Text(paramsString.length(), getCalculatedCCSID()).toBytes(paramsString));
			ProgramCall call = createCall(programParameters);
			call.setTimeOut(PROGRAM_CALL_TIME_OUT);
			// The boolean result is not checked; the handler is cleared whenever the call returns
			// without throwing.
			call.run();
			queueHandler = null;

		}catch (Exception ex) {
			throw new ConnectionException(ex);
		}finally{
			// All services are released even when ending the session throws.
			as400.disconnectAllServices();
		}
	}

	/**
	 * Get the ccsid
	 * 
	 * @return integer
	 */
	public Integer getCCSID() {
		return CCSID;
	}

	/**
	 * Get the environment to change
	 * 
	 * @return String
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * Get the password to contact the AS400 server
	 * 
	 * @return String
	 */
	private String getPassword() {
		return password;
	}

	/**
	 * Get the response received after an attempt to change environment
	 * 
	 * @return String
	 */
	public String getResponseFromChangeEnv() {
		return responseFromChangeEnv;
	}

	/**
	 * Get the server name
	 * 
	 * @return a String representing the server name
	 */
	public String getServer() {
		return server;
	}

	/**
	 * Get the user name to contact the AS400 server
	 * 
	 * @return String
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Init the AS400 object used by the program calls
	 * 
	 * @throws PropertyVetoException
	 */
	private void init() throws PropertyVetoException {
		// SecureAS400 is chosen only here, so setSslStatus must be called before connect to take
		// effect.
		if (sslStatus.equals(SSLStatus.SSL_ENABLED)) {
			as400 = new SecureAS400(getServer());
		} else {
			as400 = new AS400(getServer());
		}

		as400.setUserId(getUser());
		as400.setPassword(getPassword());

		// A CCSID is forced only when one is configured; otherwise the AS400 object keeps its own.
		if (null != getCCSID()) {
			as400.setCcsid(getCCSID());
		}

		as400.setThreadUsed(true);

	}

	/**
	 * A configured CCSID wins over the system's. The result is null only when none is configured
	 * and init has not yet run.
	 */
	private Integer getCalculatedCCSID() {
		Integer ccsid = getCCSID();
		if (null == ccsid && null != as400) {
			ccsid = as400.getCcsid();
		}
		return ccsid;
	}

	private String printParameterList(ProgramParameter[] programParameters) {
		String s = "{";
		for (int i = 0; i < programParameters.length; i++) {
			ProgramParameter programParameter = programParameters[i];
			s += "{" + new AS400Text(programParameter.getOutputData().length, getCalculatedCCSID())
					.toObject(programParameter.getOutputData()) + "}";

			if (i < programParameters.length - 1) {
				s += ", ";
			}
		}

		return s + "}";
	}

	/**
	 * Read a stringified xml object from the output queue
	 * 
	 * @return a the string representing the xml read from the queue
	 *  @throws CommunicationException
	 */
	@Deprecated
	public String readFromQueue() throws CommunicationException {
		// The Request gets an empty FUN object and no id, unlike the overload that takes the
		// caller's Request.
		Request request = new Request();
		FUN fun = new FUN();
		request.setFunAsObject(fun);
		return queueHandler.readFromQueue(request);
	}

	public String readFromQueue(Request request) throws CommunicationException {
		return queueHandler.readFromQueue(request);
	}

	/**
	 * Set the ccsid
	 * 
	 * @param CCSID
	 */
	public void setCCSID(Integer CCSID) {
		this.CCSID = CCSID;
	}

	/**
	 * Set the environment to change
	 * 
	 * @param env
	 */
	public void setEnv(String env) {
		this.env = env;
	}

	/**
	 * Set password to contact the AS400 server
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Set the response received after an attempt to change environment
	 * 
	 * @param response
	 */
	private void setResponseFromChangeEnv(String response) {
		this.responseFromChangeEnv = response;
	}

	/**
	 * Set the server's name where the connection will be done to
	 * 
	 * @param server
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Set the user to contact the AS400 server
	 * 
	 * @param user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Write a FUN to the queue
	 * 
	 * @param fun
	 *            the string to be written into the queue
	 * @throws CommunicationException 
	 */
	@Deprecated
	public void writeToQueue(String fun) throws CommunicationException {
		Request request = new Request();
		request.setFun(fun);
		queueHandler.writeToQueue(request);
	}

	public void writeToQueue(Request request) throws CommunicationException {
		queueHandler.writeToQueue(request);
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
		// Forwards to a live handler; handlers built later receive the logger in
		// buildQueueHandler.
		if (null != queueHandler) {
			queueHandler.setLogger(logger);
		}
	}

	public SSLStatus getSslStatus() {
		return sslStatus;
	}

	public void setSslStatus(SSLStatus status) {
		this.sslStatus = status;
	}

	public AS400 getAs400() {
		return as400;
	}

	/**
	 * Applied to both the program call that creates the session and the one that ends it.
	 */
	private static final int PROGRAM_CALL_TIME_OUT = 30;
	private static final String VERSION = "V4R1M151024";
	/**
	 * Nine blank-padded fields with widths 10, 10, 10, 10, 15, 15, 512, 128 and 62. Indexes 6 and
	 * 8 are used by position in disconnect and connect.
	 */
	private static final String[] CREATION_PARAMS = { String.format("%1$-10s", "JA"),
			String.format("%1$-10s", "DATSES"), String.format("%1$-10s", "CON"), String.format("%1$-10s", "MAS"),
			String.format("%1$-15s", ""), String.format("%1$-15s", ""), String.format("%1$-512s", ""),
			String.format("%1$-128s", ""), String.format("%1$-62s", "") };
	/**
	 * A separate array, so the static block below changes only the destruction list and leaves
	 * CREATION_PARAMS untouched.
	 */
	private static final String[] DESTRUCTION_PARAMS_TEMPLATE = Arrays.copyOf(CREATION_PARAMS, CREATION_PARAMS.length);
	static {
		// Padded to 10 characters to keep the width of field 2.
		DESTRUCTION_PARAMS_TEMPLATE[2] = "DIS       ";
	}
	private static final QSYSObjectPathName PROGRAM_PATH_NAME = new QSYSObjectPathName(DEFAULT_LIBRARIES, DEFAULT_PROGRAM, "PGM");
	/**
	 * 256 '0' characters.
	 */
	private static final String TWO_HUNDRED_AND_FIFTY_SIX_ZEROS = String.format("%0256d", 0);
	/**
	 * {0} is filled with the user and {1} with the environment through MessageFormat in
	 * changeEnvironment.
	 */
	private static final String CHG_ENV_FUNCTION_STRING = new StringBuilder().append("C(COL;CHG;) 1(IU;{0};{1}) P(")
			.append(TWO_HUNDRED_AND_FIFTY_SIX_ZEROS).append(")").append(" INPUT(<UISmeup><Setup><LO version=\"")
			.append(VERSION).append("\"></LO></Setup></UISmeup>)").toString();
}
