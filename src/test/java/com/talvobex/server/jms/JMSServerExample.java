/*
 * Starts the JMS server in this process and looks up its connection factory and both queues
 * through JNDI. It then sends each command-line argument as a text message and prints the reply
 * before stopping the server.
 */
package com.talvobex.server.jms;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

/**
 * A caller's part: sends each argument to the request queue and prints each reply.
 */
public class JMSServerExample {
	public static void main(String[] args) throws Exception {
		JMSServer.getInstance().start();
		InitialContext context = new InitialContext();
		QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup(JMSServer.QUEUE_CONNECTION_FACTORY);
		QueueSession session = factory.createQueueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueSender sender = session.createSender((Queue) context.lookup(JMSServer.SEND_QUEUE));
		QueueReceiver receiver = session.createReceiver((Queue) context.lookup(JMSServer.REPLY_QUEUE));
		for (String word : args) {
			sender.send(session.createTextMessage(word));
			// receiveNoWait does not block, so this expects the reply to be on the reply queue as
			// soon as send returns.
			System.out.println(word + " -> " + ((TextMessage) receiver.receiveNoWait()).getText());
		}
		JMSServer.getInstance().stop();
	}
}
