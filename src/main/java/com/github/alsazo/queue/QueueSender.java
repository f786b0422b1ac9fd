/*
 * Sends a message, with an overload taking a boolean delay flag.
 */
package com.github.alsazo.queue;

public interface QueueSender<K, V> {

	public void sendMessage(QueueMessage<K, V> message);
	
	public void sendMessage(QueueMessage<K, V> message, boolean delay);
	
}
