package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.QSYSObjectPathName;
import com.telbetix.as400.connector.exceptions.CommunicationException;

import javax.enterprise.context.ApplicationScoped;

/**
 * Writes a FUN to the input queue SMEUPUIDQ/ECTS&lt;sessionId&gt; of a Sme.UP session: one entry made of
 * the 73-character header (sequence number, FINE marker) and the FUN.
 */
@ApplicationScoped
public class DataQueueWriter {

	static final String QUEUE_LIB = "SMEUPUIDQ";
	static final String IN_QUEUE_PREFIX = "ECTS";
	static final String LAST_MARKER = "FINE";

	public void writeToQueue(Integer seqNumber, AS400 as400, String fun, String sessionId, Integer CCSID) {
		String header = String.format("%03d%-60s%-10s", seqNumber, "", LAST_MARKER);
		try {
			DataQueue dataQueue = new DataQueue(as400,
					new QSYSObjectPathName(QUEUE_LIB, IN_QUEUE_PREFIX + sessionId, "DTAQ").getPath());
			dataQueue.write(new CharConverter(CCSID).stringToByteArray(header + fun));
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
	}

}
