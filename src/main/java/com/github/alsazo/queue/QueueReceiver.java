/*
 * Callback that takes one received message and may throw any Exception.
 */
package com.github.alsazo.queue;

public interface QueueReceiver<K, V> {

	public void onMessageReceive(QueueMessage<K, V> message) throws Exception;
	
}
