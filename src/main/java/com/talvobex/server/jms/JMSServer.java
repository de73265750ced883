/*
 * Runs an in-process mock JMS server built on MockRunner. start prepares the mock environment,
 * binds a queue connection factory and a request and a reply queue into the mock JNDI context,
 * then registers a listener on the request queue. Each text message arriving there is answered by
 * putting its body, upper-cased and reversed, on the reply queue. start works through the static
 * instance, so getInstance must have been called first, and stop only pauses and logs.
 */
package com.talvobex.server.jms;

import com.mockrunner.ejb.EJBTestModule;
import com.mockrunner.jms.JMSTestCaseAdapter;
import com.mockrunner.mock.jms.MockQueue;
import com.mockrunner.mock.jms.MockTextMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * This server is a Singleton that provides an entry point to send jms messages.  It uses mock objects from MockRunner.
 */
public class JMSServer extends JMSTestCaseAdapter {
	public static final String QUEUE_CONNECTION_FACTORY = "java:/QueueConnectionFactory";
	public static final String SEND_QUEUE = "queue/requestQueue";
	public static final String REPLY_QUEUE = "queue/replyQueue";

	protected EJBTestModule _ejbModule;
	protected MockQueue _requestQueue;
	protected MockQueue _replyQueue;

	private static JMSServer _jmsServer;

	private JMSServer() {
		super();
	}

	/**
	 * Creates the instance on the first call; later calls return that same instance.
	 */
	public static JMSServer getInstance() {
		if (_jmsServer == null) {
			_jmsServer = new JMSServer();
		}
		return _jmsServer;
	}

	public void start() {
		System.out.println("The JMS Server is starting......");
		try {
			// initServer must run before initMessageListener, because the listener is registered
			// on the request queue that initServer creates and binds.
			_jmsServer.initServer();
			System.out.println("\tRegistering Message Listener for queue/requestQueue....");
			_jmsServer.initMessageListener();

		} catch (Exception e) {
			e.printStackTrace();
			// Report the underlying cause when there is one, otherwise the exception itself
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new RuntimeException("The JMS Server was not able to start or initialize : " + cause.getMessage());
		}

		System.out.println("\tRegistering Message Listener for queue/requestQueue....Complete");
		System.out.println("The JMS Server is starting......Complete");
	}

	public void stop() {
		System.out.println("The JMS Server is stopping......");
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("The JMS Server is stopping......Complete");
	}

	private void initServer() throws Exception {
		// Runs the adapter's own setup before any module, mock factory or destination manager is
		// used.
		super.setUp();
		_ejbModule = createEJBTestModule();

		System.out.println("\tQueueConnectionFactory bound in JNDI with the following name : " + QUEUE_CONNECTION_FACTORY);
		_ejbModule.bindToContext(QUEUE_CONNECTION_FACTORY, getJMSMockObjectFactory().getMockQueueConnectionFactory());

		_requestQueue = getDestinationManager().createQueue(SEND_QUEUE);
		_ejbModule.bindToContext(SEND_QUEUE, _requestQueue);
		System.out.println("\tRequest Queue bound in JNDI with the following name : " + SEND_QUEUE);

		_replyQueue = getDestinationManager().createQueue(REPLY_QUEUE);
		_ejbModule.bindToContext(REPLY_QUEUE, _replyQueue);
		System.out.println("\tReply Queue bound in JNDI with the following name : " + REPLY_QUEUE);

	}

	private void initMessageListener() {
		// The listener receives the shared instance so it can reach the reply queue that
		// initServer created.
		registerTestMessageListenerForQueue(SEND_QUEUE, new JMSMessageListener(_jmsServer));
	}

	class JMSMessageListener implements MessageListener {
		private JMSServer _server;
		public JMSMessageListener(JMSServer jmsServer) {
			super();
			_server = jmsServer;
		}

		public void onMessage(Message message) {
			String body = null;
			TextMessage textMessage = null;
			MockTextMessage mockTextMessage = null;

			if (message instanceof TextMessage) {
				textMessage = (TextMessage) message;
			} else {
				// A non-text message is rejected with this exception, and nothing is added to the
				// reply queue.
				throw new IllegalArgumentException("This server only supports the JMS Text Message");
			}

			try {
				body = textMessage.getText();
				mockTextMessage = new MockTextMessage();
				// Worked example: the body "abc" becomes "ABC", then "CBA".
				mockTextMessage.setText(new StringBuffer(body.toUpperCase()).reverse().toString());
				_server._replyQueue.addMessage(mockTextMessage);
				// The message is acknowledged only after the reply is queued; if any JMS call
				// throws, the stack trace is printed and the message stays unacknowledged.
				textMessage.acknowledge();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
}
