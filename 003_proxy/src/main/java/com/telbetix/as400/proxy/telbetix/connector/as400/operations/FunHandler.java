/*
 * Sends function strings for a session to an AS400 data queue and streams the reply back to a
 * caller's Writer. executeFun holds a per-session lock and hands the write to a pooled thread,
 * using a sequence number from a shared counter. It then reads reply chunks on its own borrowed
 * AS400 connection until the last one and returns the function id found in them. ping and
 * disconnect only queue a write, and changeEnvironment runs a fixed setup function through the
 * container proxy.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.google.common.collect.MapMaker;
import com.ibm.as400.access.AS400;
import com.telbetix.as400.proxy.model.TimeoutException;
import com.telbetix.qylog.event.QylogEvent;
import com.telbetix.qylog.event.QylogEventAttribute;
import com.telbetix.qylog.event.QylogEventType;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@QylogEvent
public class FunHandler {

    /**
     * A string of 256 '0' characters, placed inside P(...) of the environment-change function.
     */
    private static final String TWO_HUNDRED_AND_FIFTY_SIX_ZEROS = String.format("%0256d", 0);
    private static final String VERSION = "V4R1M151024";
    /**
     * {0} is replaced by the environment name in changeEnvironment; the pattern has no single
     * quotes, so MessageFormat leaves the rest as written.
     */
    private static final String CHG_ENV_FUNCTION_STRING = "C(COL;CHG;) 1(IU;;{0}) P(" + TWO_HUNDRED_AND_FIFTY_SIX_ZEROS + ") INPUT(<UISmeup><Setup><LO version=\"" + VERSION
            + "\"></LO></Setup></UISmeup>)";
    private static final String DISCONNECT_STRING = "C(COL;F-E;)";

    /**
     * Per-session lock objects keyed by session id; values are held weakly, so an entry can be
     * dropped once no call holds its lock.
     */
    private Map<String, String> funCalls = new MapMaker().weakValues().makeMap();

    private static final Logger LOGGER = LoggerFactory.getLogger(FunHandler.class);

    /**
     * Shared by all sessions; each queued write takes the next value modulo 1000, so the 1001st
     * write gets sequence number 1.
     */
    private AtomicInteger atomicInteger = new AtomicInteger(0);

    @Inject
    private DataQueueWriter dataQueueWriter;
    
    @Resource
    private ManagedThreadFactory managedThreadFactory;
    
    private Executor executor;

    @Inject
    private DataQueueReader dataQueueReader;
    
    @Inject
    private AS400Producer as400Producer;

    // This bean through the container: a call on it is intercepted (qylog), a call on "this" is not
    @Inject
    private FunHandler self;

    @PostConstruct
    public void init() {
        // Runs after injection, when the managed thread factory is set; a cached pool reuses idle
        // threads and creates more when all are busy.
        executor = Executors.newCachedThreadPool(getManagedThreadFactory());
    }
    
    /**
     * A null as400 means a connection is borrowed here and closed in finally; a caller-supplied
     * one is left for the caller to close.
     */
    private String readFromQueue(Writer writer, String sessionId, Integer CCSID, AS400 as400) {
        String funId = null;

        AS400Producer as400Producer = getAS400Producer();
        AS400 as = (null == as400) ? as400Producer.provide() : as400;
        try {
            Long t0 = System.currentTimeMillis();
            TelbetixResponse telbetixResponse = null;
            try {
                // Runs at least once; each chunk is written out before isLast is tested, so the
                // writer receives every chunk in queue order.
                do {
                    telbetixResponse = getDataQueueReader().readFromQueue(as, sessionId, CCSID);
                    writer.write(telbetixResponse.getData());
                    // the IdFun stands in one entry of the answer: the others keep it
                    if (funId == null || telbetixResponse.getData().contains("IdFun=\"")) {
                        funId = getFunId(telbetixResponse.getData());
                    }
                } while (!telbetixResponse.isLast());
            } catch (IOException e) {
                LOGGER.error("IO Error during read from queue ", e);
                // TBD, how manage main thread exception?
                throw new RuntimeException(e.getMessage());
            }
            LOGGER.trace("Received response from dataqueue with session \"{}\"\", time elapsed {}", sessionId, System.currentTimeMillis() - t0);
        } catch (RuntimeException e) {
            LOGGER.error("Error during read from queue ", e);
            throw e;
        } finally {
            if (null == as400) {
                as400Producer.close(as);
            }
        }
        return funId;
    }

    /**
     * Takes the text between IdFun=" and the next quote; when absent, builds "I" plus 13 digits:
     * month, day, 12-hour-clock hour, minute, second and millisecond.
     */
    private String getFunId(String data) {
        String funId = StringUtils.substringBetween(data, "IdFun=\"", "\"");
        if (funId == null) {
            funId = "I" + DateTimeFormatter.ofPattern("MMddhhmmssSSS").format(LocalDateTime.now());
        }
        return funId;
    }
    
    /**
     * Returns at once; the write runs on a pooled thread with its own connection, so it may still
     * be running when executeFun starts reading.
     */
    private void writeToQueue(Integer seqNumber, String fun, String sessionId, Integer CCSID) {
        getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                writeToQueue(seqNumber, fun, sessionId, CCSID, null);
            }
        });
    }

    /**
     * Same connection rule as readFromQueue: a connection is borrowed and closed here only when
     * as400 is null.
     */
    private void writeToQueue(Integer seqNumber, String fun, String sessionId, Integer CCSID, AS400 as400) {
        LOGGER.trace("Sending fun to dataqueue \"{}\", with session \"{}\"", fun, sessionId);

        AS400Producer as400Producer = getAS400Producer();
        AS400 as = (null == as400) ? as400Producer.provide() : as400;
        try {
            getDataQueueWriter().writeToQueue(seqNumber,as, fun, sessionId, CCSID);
        } finally {
            if (null == as400) {
                as400Producer.close(as);
            }
        }
    }

    @QylogEventType("FUN_EXECUTION")
    public @QylogEventAttribute("funId") String executeFun(@QylogEventAttribute("fun") String fun, Writer writer, @QylogEventAttribute("sessionId") String sessionId, Integer CCSID) {
        List<String> funIds = new ArrayList<>();
        // one lock per session serializes its calls; the map holds it weakly, only while a call uses it
        synchronized (getFunCalls().computeIfAbsent(sessionId, String::new)) {
            AS400 as400 = null;
            LocalDateTime enteredAt = LocalDateTime.now();
            try {
                writeToQueue(getAtomicInteger().incrementAndGet() % 1000, fun, sessionId, CCSID);
                
                // The reading connection is taken after the write is queued and closed in finally;
                // readFromQueue leaves it open because it is not null.
                as400 = getAS400Producer().provide();
                
                LOGGER.debug("Waiting data \"{}\" from session \"{}\"",fun,sessionId);
                funIds.add(readFromQueue(writer, sessionId, CCSID, as400));
            } catch (TimeoutException e) {
                LOGGER.warn("Timeout calling fun {} entered at {}",fun,enteredAt);
                // On timeout the session is sent the disconnect function before the exception
                // propagates; this call goes through this, not self.
                disconnect(sessionId, CCSID);
                throw e;
            } finally {
                this.as400Producer.close(as400);
            }
        }
        // Normally holds the one id returned by readFromQueue; if the read throws, the method
        // exits by exception instead.
        return funIds.isEmpty() ? null : funIds.get(0);
    }

    @QylogEventType("PING")
    public void ping(@QylogEventAttribute("sessionId") String sessionId, Integer CCSID) {
        // Only queues a write; no reply is read and the session lock is not taken.
        writeToQueue(getAtomicInteger().incrementAndGet() % 1000, "PING", sessionId, CCSID);
    }

    public void changeEnvironment(String environment, Writer writer, String sessionId, Integer CCSID) {
        // Goes through self so the call passes the container interceptor; the setup reply is
        // written to writer and the returned id is discarded.
        self.executeFun(MessageFormat.format(CHG_ENV_FUNCTION_STRING, environment), writer, sessionId, CCSID);
    }
    
    @QylogEventType("LOGOUT")
    public void disconnect(@QylogEventAttribute("sessionId") String sessionId, Integer CCSID) {
        // Like ping, queues the write and returns before it happens.
        writeToQueue(getAtomicInteger().incrementAndGet() % 1000, DISCONNECT_STRING, sessionId, CCSID);
    }

    /**
     * Package-private accessors let code in the same package replace collaborators; the methods
     * above go through the getters, except executeFun's finally, which reads the as400Producer
     * field directly.
     */
    DataQueueWriter getDataQueueWriter() {
        return dataQueueWriter;
    }

    void setDataQueueWriter(DataQueueWriter dataQueueWriter) {
        this.dataQueueWriter = dataQueueWriter;
    }

    DataQueueReader getDataQueueReader() {
        return dataQueueReader;
    }

    void setDataQueueReader(DataQueueReader dataQueueReader) {
        this.dataQueueReader = dataQueueReader;
    }

    Map<String, String> getFunCalls() {
        return funCalls;
    }

    void setFunCalls(Map<String, String> funCalls) {
        this.funCalls = funCalls;
    }

    AS400Producer getAS400Producer() {
        return as400Producer;
    }

    void setAS400Producer(AS400Producer as400Producer) {
        this.as400Producer = as400Producer;
    }

    ManagedThreadFactory getManagedThreadFactory() {
        return managedThreadFactory;
    }

    void setManagedThreadFactory(ManagedThreadFactory managedThreadFactory) {
        this.managedThreadFactory = managedThreadFactory;
    }

    Executor getExecutor() {
        return executor;
    }

    /**
     * Replacing the executor changes where the four-argument writeToQueue runs its writes.
     */
    void setExecutor(Executor executor) {
        this.executor = executor;
    }

    AtomicInteger getAtomicInteger() {
        return atomicInteger;
    }

    void setAtomicInteger(AtomicInteger atomicInteger) {
        this.atomicInteger = atomicInteger;
    }

}
