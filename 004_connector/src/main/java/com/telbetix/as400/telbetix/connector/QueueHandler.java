package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Uses two data queues in SMEUPUIDQ named prefix plus id: ECTS<id> takes requests, ESTC<id>
 * returns responses.
 */
public class QueueHandler {

	private static final String QUEUE_LIB = "SMEUPUIDQ";
	private static final String OUT_QUEUE_PREFIX = "ESTC";
	private static final String IN_QUEUE_PREFIX = "ECTS";
	private static final int HEADER_LENGTH = 73;
	
	/**
	 * Maximum length of each chunk of the input written to the queue
	 */
	private static final int INPUT_MAX_LENGTH = 25000;
	
	/*
	 * The connection with the AS400
	 */
	private AS400 as400;
	private String id;
	private DataQueue inQueue;
	private DataQueue outQueue;
	private Logger logger;
	private CharConverter charConverter;
	private Record record = null;
	private InputCalculator inputCalculator;
	
	private static final org.slf4j.Logger UTIL_LOGGER = LoggerFactory.getLogger(QueueHandler.class);


	private static final int TIMEOUT = 1800;		// 30 minutes

	private DataQueue createInQueue() {
		return createDataQueue(IN_QUEUE_PREFIX);
	}

	private DataQueue createOutQueue() {
		return createDataQueue(OUT_QUEUE_PREFIX);
	}

	private DataQueue createDataQueue(String queuePrefix) {
		// id must be set before init, since the queue path is built from it.
		return new DataQueue(as400, new QSYSObjectPathName(QUEUE_LIB, queuePrefix + id, "DTAQ").getPath());
	}

	public AS400 getAs400() {
		return as400;
	}

	public String getId() {
		return id;
	}

	private DataQueue getInQueue() {
		return inQueue;
	}

	/**
	 * Warehouse to record the data returned from the server
	 * @return the output queue
	 */
	private DataQueue getOutQueue() {
		return outQueue;
	}

	/**
	 * Requires as400 and id to be set first; responses are decoded with the system's CCSID.
	 */
	public void init() {
		inQueue = createInQueue();
		outQueue = createOutQueue();
		try {
			/**
			 * charConverter is used to convert the data read from the queue into a String
			 */
			charConverter = new CharConverter(getAs400().getCcsid());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the response to the request from the output queue on the server
	 * @throws CommunicationException
	 */
	public String readFromQueue(Request request) throws CommunicationException {
		Logger logger = getLogger();
		if (null != logger) {
			logger.log(request);
		}
		String buffer = "";
		DataQueue dataQueue = getOutQueue();
		int i = 0;
		try {
			while (true) {
				i++;
				/**
				 * Returns a copy of the next entry on the queue and optionally removes it from the queue.
                 * Param wait: The maximum amount of time in seconds to wait for a queue entry. If this parameter is negative, the program will wait indefinitely.
				 */
				DataQueueEntry dataQueueEntry = dataQueue.read(TIMEOUT);
				if (null == dataQueueEntry) {
					// The 1800 s limit applies to each entry, not to the whole response.
					throw new RuntimeException("No response received from the queue \"" + dataQueue.getName() + "\" within " + TIMEOUT + " seconds");
				}
				String row = getCharConverter().byteArrayToString(dataQueueEntry.getData());
				// Only FUN and COM replies arrive in headed chunks; any other message is answered
				// by a single entry, taken whole.
				if ("FUN".equals(request.getFunAsObject().getMessaggio()) || "COM".equals(request.getFunAsObject().getMessaggio())) {
					if (row.length() < HEADER_LENGTH) {
						throw new RuntimeException("Response with buffer shorter then " + HEADER_LENGTH + "(byte): " + row );
					}
					// Characters 63 to 72 hold the chunk marker, and text from 73 on is the
					// content. A 100-char entry gives a 10-char marker and 27 chars of content;
					// the marker FINE ends the loop.
					String header = row.substring(63, HEADER_LENGTH).trim();
					String content = row.substring(HEADER_LENGTH).trim();
					buffer += content;
					if ("FINE".equalsIgnoreCase(header)) {
						break;
					}
				} else {
					break;
				}
			}
		} catch (Exception ex) {
			// Any failure disconnects the data queue service before being rethrown.
			getAs400().disconnectService(AS400.DATAQUEUE);
			throw new CommunicationException(ex);
		}
		UTIL_LOGGER.trace("Number of iteration: " + i);
		if (null != logger) {
			// Duration counts from the start time set in writeToQueue, so it includes the write.
			request.setDuration(System.currentTimeMillis() - request.getStartTime());
			request.setResponse(buffer);	
			logger.log(request);
		}
		return buffer;
	}
	
	/**
	 * The AS400 instance is used throughout the connection with the AS400
	 * @param as400 - the instance of AS400
	 */
	public void setAs400(AS400 as400) {
		this.as400 = as400;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Writes the request to the input queue on the server,
	 * splitting its input into chunks of at most INPUT_MAX_LENGTH characters
	 * @param request
	 * @throws CommunicationException
	 */
	public void writeToQueue(Request request) throws CommunicationException {
		UTIL_LOGGER.debug(request.getFun());
		request.setStartTime(System.currentTimeMillis());
		request.setQueueId(getId());
		FUN f = new FUNParser().parse(request.getFun());
		request.setFunAsObject(f);
		
		String input = f.getInput();
		UTIL_LOGGER.debug("Trovato input con lunghezza: " + input.length());

		// \G anchors each match at the end of the previous one, giving pieces of 25000 chars:
		// 60000 chars split into 25000, 25000 and 10000. Empty input still yields one empty piece,
		// so one entry is written.
		String[] inputArray = input.split("(?<=\\G.{"+ INPUT_MAX_LENGTH + "})");
		
		Iterator<String> inpsIterator = Arrays.stream(inputArray).iterator();
		while (inpsIterator.hasNext()) {
			String inp = inpsIterator.next();
			// The same FUN is reused, so after the loop its input holds only the last chunk.
			f.setInput(inp);
			// each chunk is written as a separate entry, flagged when more chunks follow
			try {
				// The flag is true for every chunk except the last.
				byte[] bs = getInputCalculator().toByte(f, inpsIterator.hasNext());
				getInQueue().write(bs);
			} catch (Exception ex) {
				getAs400().disconnectService(AS400.DATAQUEUE);
				throw new CommunicationException(ex);
			}	
		}
	}

	private InputCalculator getInputCalculator() {
		if (null==inputCalculator) {
			inputCalculator = new InputCalculator();
			// The CCSID is read once; later changes on as400 are not picked up.
			inputCalculator.setCcsid(getAs400().getCcsid());
		}
		return inputCalculator;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	Record getRecord() {
		return record;
	}

	void setRecord(Record record) {
		this.record = record;
	}

	public CharConverter getCharConverter() {
		return charConverter;
	}

	public void setCharConverter(CharConverter charConverter) {
		this.charConverter = charConverter;
	}

}
