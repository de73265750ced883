/*
 * Exercises the JMS server through one session, sender and receiver shared by all tests. Class
 * setup starts the server while capturing its console output, and class teardown stops it and
 * checks the stop message. Tests check the queue names bound in JNDI, that text replies come back
 * upper-cased, reversed and in send order, and that non-text messages are rejected at send time
 * with no reply queued.
 */
package com.talvobex.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JMSServerTest {
	/**
	 * Console output captured during start. It is checked later by a test rather than in setup.
	 */
	private static String _started;
	private static QueueSession _session;
	private static QueueSender _sender;
	private static QueueReceiver _receiver;

	@BeforeClass
	public static void start() throws Exception {
		_started = printed(() -> JMSServer.getInstance().start());
		InitialContext context = new InitialContext();
		QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup(JMSServer.QUEUE_CONNECTION_FACTORY);
		_session = factory.createQueueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		_sender = _session.createSender((Queue) context.lookup(JMSServer.SEND_QUEUE));
		_receiver = _session.createReceiver((Queue) context.lookup(JMSServer.REPLY_QUEUE));
	}

	@AfterClass
	public static void stop() {
		assertTrue(printed(() -> JMSServer.getInstance().stop()).contains("The JMS Server is stopping......Complete"));
	}

	@Test
	public void startBindsTheFactoryAndBothQueues() throws Exception {
		assertTrue(_started.contains("The JMS Server is starting......Complete"));
		assertEquals(JMSServer.SEND_QUEUE, _sender.getQueue().getQueueName());
		assertEquals(JMSServer.REPLY_QUEUE, _receiver.getQueue().getQueueName());
	}

	@Test
	public void textMessagesAreAnsweredInOrderUpperCasedAndReversed() throws Exception {
		_sender.send(_session.createTextMessage("hello"));
		_sender.send(_session.createTextMessage("Ab c"));
		// Example: "hello" upper-cased is "HELLO", and reversed gives "OLLEH". "Ab c" becomes "AB
		// C", and reversed gives "C BA".
		assertEquals("OLLEH", ((TextMessage) _receiver.receiveNoWait()).getText());
		assertEquals("C BA", ((TextMessage) _receiver.receiveNoWait()).getText());
	}

	@Test
	public void otherMessagesAreRefusedWithoutReply() throws Exception {
		try {
			_sender.send(_session.createObjectMessage("hello"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("This server only supports the JMS Text Message", e.getMessage());
		}
		// Null means nothing reached the reply queue for the refused message. receiveNoWait does
		// not wait, so any reply would already have to be queued.
		assertNull(_receiver.receiveNoWait());
	}

	private static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// An autoflushing PrintStream redirects System.out into the buffer. The finally block
		// restores the old stream even if the action throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
