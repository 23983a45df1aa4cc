/*
 * Checks DataQueueReader.toResponse on data queue entries made of a 63-character field starting
 * with the sequence number, a 10-character last marker and then the text, which is kept whole,
 * trailing spaces included. An entry shorter than that header fails with CommunicationException.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.as400.connector.exceptions.CommunicationException;

import org.junit.jupiter.api.Test;

class DataQueueReaderTest {

	/**
	 * Pads the sequence to 63 characters and the marker to 10, e.g. "007" followed by 60 spaces
	 * and then "FINE" plus 6 spaces, the same 73 characters DataQueueWriter writes.
	 */
	private static String entry(String seq, String marker, String text) {
		return String.format("%-63s%-10s", seq, marker) + text;
	}

	@Test
	void readsSequenceLastMarkerAndTheWholeTextOfAnEntry() {
		DataQueueReader reader = new DataQueueReader();
		TelbetixResponse first = reader.toResponse(entry("007", "", "<UiSmeup IdFun=\"F1\"> "));
		TelbetixResponse last = reader.toResponse(entry("007", "FINE", "</UiSmeup>"));
		assertEquals(7, first.getSeqNumber());
		assertFalse(first.isLast());
		assertEquals("<UiSmeup IdFun=\"F1\"> ", first.getData());
		assertTrue(last.isLast());
		assertEquals("</UiSmeup>", last.getData());
		// "007 FINE" is only 8 characters long, far short of the 73-character header.
		assertThrows(CommunicationException.class, () -> reader.toResponse("007 FINE"));
	}
}
