/*
 * Checks that FunHandler.executeFun lets two sessions with the same hash code run side by side.
 * Its collaborators are anonymous subclasses that do nothing except the reader, which blocks
 * session "Aa" inside readFromQueue until released. Session "BB" must then finish within 5
 * seconds, and each call returns the IdFun attribute of its own response.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.as400.access.AS400;

import java.io.StringWriter;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class FunHandlerTest {

	@Test
	void aSlowSessionDoesNotHoldUpAnotherOne() throws Exception {
		// release keeps "Aa" blocked; reading tells the test that "Aa" has reached its read, so
		// "BB" starts only while "Aa" is stuck there.
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch reading = new CountDownLatch(1);
		FunHandler handler = new FunHandler();
		// The executor runs each task at once on the calling thread.
		handler.setExecutor(Runnable::run);
		handler.setAS400Producer(new AS400Producer() {
			@Override
			public AS400 provide() {
				return null;
			}

			@Override
			public void close(AS400 as400) {
			}
		});
		handler.setDataQueueWriter(new DataQueueWriter() {
			@Override
			public void writeToQueue(Integer seqNumber, AS400 as400, String fun, String sessionId, Integer CCSID) {
			}
		});
		handler.setDataQueueReader(new DataQueueReader() {
			@Override
			public TelbetixResponse readFromQueue(AS400 as400, String sessionId, Integer CCSID) {
				if (sessionId.equals("Aa")) {
					reading.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						// The interrupt flag is set again so that it is not lost.
						Thread.currentThread().interrupt();
					}
				}
				TelbetixResponse response = new TelbetixResponse();
				response.setData("<UiSmeup IdFun=\"F" + sessionId + "\"/>");
				response.setLast(true);
				return response;
			}
		});
		// "Aa" and "BB" have the same hash code
		CompletableFuture<String> slow = CompletableFuture
				.supplyAsync(() -> handler.executeFun("F1", new StringWriter(), "Aa", 280));
		reading.await();
		try {
			assertEquals("FBB", assertTimeoutPreemptively(Duration.ofSeconds(5),
					() -> handler.executeFun("F2", new StringWriter(), "BB", 280)));
		} finally {
			// Released in finally so that "Aa" finishes even when the "BB" check fails.
			release.countDown();
		}
		assertEquals("FAa", slow.get());
	}
}
