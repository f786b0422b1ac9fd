/*
 * Serializable envelope of header, key, value and timestamp whose setters return the same
 * instance, so a message can be built in one chained expression. Serializing succeeds only when
 * the header, key and value objects are serializable too.
 */
package com.github.alsazo.queue;

import java.io.Serializable;

public class QueueMessage<K, V> implements Serializable {
	
	private static final long serialVersionUID = -3178457711237609188L;
	
	private QueueHeader header;
	private K key;
	private V value;
	private long timestamp;
	
	public K getKey() {
		return key;
	}
	
	public QueueMessage<K, V> setKey(K key) {
		this.key = key;
		return this;
	}
	
	public QueueHeader getHeader() {
		return header;
	}
	
	public QueueMessage<K, V> setHeader(QueueHeader header) {
		this.header = header;
		return this;
	}
	
	public V getValue() {
		return value;
	}
	
	public QueueMessage<K, V> setValue(V value) {
		this.value = value;
		return this;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public QueueMessage<K, V> setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
}
