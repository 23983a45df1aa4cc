/*
 * Reads one answer entry from a session's output data queue and turns it into a TelbetixResponse.
 * readFromQueue opens the ESTC queue in the library DataQueueWriter uses and waits up to the
 * pool's data queue timeout. It decodes the bytes in the client CCSID and hands the text to
 * toResponse. toResponse takes the sequence number from the first 3 characters, the last-entry
 * flag from characters 63 to 72 and the payload after the header.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.telbetix.as400.connector.exceptions.CommunicationException;
import com.telbetix.as400.proxy.model.TimeoutException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * Reads one response entry of a Sme.UP session from its output queue SMEUPUIDQ/ESTC&lt;sessionId&gt;.
 */
@ApplicationScoped
public class DataQueueReader {

	private static final String OUT_QUEUE_PREFIX = "ESTC";
	/**
	 * Matches the header DataQueueWriter builds: 3 digits, 60 blanks, then a 10-character marker.
	 */
	private static final int HEADER_LENGTH = 73;

	@Inject
	private AS400Producer as400Producer;

	public TelbetixResponse readFromQueue(AS400 as400, String sessionId, Integer CCSID) {
		int timeout = as400Producer.getPoolConfiguration().getAs400ConnectionPoolDataQTimeout();
		DataQueue dataQueue = new DataQueue(as400, new QSYSObjectPathName(DataQueueWriter.QUEUE_LIB,
				OUT_QUEUE_PREFIX + sessionId, "DTAQ").getPath());
		String row;
		try {
			// A null entry means the wait ran out. It becomes a TimeoutException below, outside
			// the try, so it is not wrapped as a CommunicationException.
			DataQueueEntry entry = dataQueue.read(timeout);
			row = entry == null ? null : new CharConverter(CCSID).byteArrayToString(entry.getData());
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		if (row == null) {
			throw new TimeoutException("No response received from the queue \"" + dataQueue.getName()
					+ "\" within " + timeout + " seconds");
		}
		return toResponse(row);
	}

	TelbetixResponse toResponse(String row) {
		if (row.length() < HEADER_LENGTH) {
			throw new CommunicationException("Response shorter than the " + HEADER_LENGTH + " characters header: " + row);
		}
		TelbetixResponse response = new TelbetixResponse();
		// Example: the row "  1" + 60 blanks + "FINE      " + "<xml/>" gives sequence 1, last
		// true, data "<xml/>". A non-numeric prefix throws NumberFormatException rather than
		// CommunicationException.
		response.setSeqNumber(Integer.valueOf(row.substring(0, 3).trim()));
		response.setLast(DataQueueWriter.LAST_MARKER.equals(row.substring(63, HEADER_LENGTH).trim()));
		// A row of exactly 73 characters yields empty data.
		response.setData(row.substring(HEADER_LENGTH));
		return response;
	}

	void setAs400Producer(AS400Producer as400Producer) {
		this.as400Producer = as400Producer;
	}

}
