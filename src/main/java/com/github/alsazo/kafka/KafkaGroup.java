/*
 * Describes one subscription: the topic, the consumer group, how many consumer threads to run and
 * which receiver gets the messages; KafkaSubscriber reads it when it starts.
 */
package com.github.alsazo.kafka;

import com.github.alsazo.queue.QueueReceiver;

public class KafkaGroup<K,V> {

	private String topicName;
	/**
	 * Becomes the Kafka group id of every consumer built for this group.
	 */
	private String groupName;
	/**
	 * KafkaSubscriber treats null or a value below one as one.
	 */
	private Integer consumers;
	private QueueReceiver<K, V> receiver;
	
	public KafkaGroup() {
		
	}
	
	public KafkaGroup(String topicName, Integer consumers, String groupName, QueueReceiver<K, V> receiver) {
		this.topicName = topicName;
		this.groupName = groupName;
		this.consumers = consumers;
		this.receiver = receiver;
	}
	
	public void setTopicName(final String topicName) {
		this.topicName = topicName;
	}

	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	public void setConsumers(final Integer consumers) {
		this.consumers = consumers;
	}

	public void setReceiver(final QueueReceiver<K, V> receiver) {
		this.receiver = receiver;
	}

	public String getTopicName() {
		return topicName;
	}

	public String getGroupName() {
		return groupName;
	}

	public Integer getConsumers() {
		return consumers;
	}

	public QueueReceiver<K, V> getReceiver() {
		return receiver;
	}
	
}
