/*
 * Runs the consumer threads for one KafkaGroup. subscribe replaces any running threads with the
 * configured number of MessageConsumer instances, each owning a KafkaConsumer in the same group
 * and a thread that polls it without end. Each polled record becomes a QueueMessage, goes to the
 * group's receiver, and has its offset committed right after, one record at a time. unsubscribe
 * stops and closes them all.
 */
package com.github.alsazo.kafka;

import com.github.alsazo.queue.QueueHeader;
import com.github.alsazo.queue.QueueMessage;
import com.github.alsazo.util.BeanUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSubscriber<K, V> {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaSubscriber.class);
	
	private final List<MessageConsumer> messageConsumers = new ArrayList<>();
	private final Deserializer<K> keyDeserializer;
	private final Deserializer<V> valueDeserializer;
	private final KafkaClient kafkaClient;
	private final Map<String, Object> consumerConfigs;
	private final KafkaGroup<K, V> kafkaGroup;
	
	/**
	 * Fails if there is no default deserializer for either class. The deserializer names and the
	 * group id from the KafkaGroup overwrite any in the given config.
	 */
	public KafkaSubscriber(
		Class<K> keyType, 
		Class<V> valueType, 
		KafkaClient kafkaClient, 
		Map<String, Object> consumerConfigs, 
		KafkaGroup<K, V> kafkaGroup) throws Exception {

		this.keyDeserializer = KafkaHelper.getDefaultDeserializer(keyType);
		if (this.keyDeserializer == null) {
			throw new Exception("KeyDeserializer is null");
		}
		this.valueDeserializer = KafkaHelper.getDefaultDeserializer(valueType);
		if (this.valueDeserializer == null) {
			throw new Exception("ValueDeserializer is null");
		}
		Map<String, Object> kconfig = consumerConfigs != null ? new HashMap<>(consumerConfigs) : new HashMap<>();
		kconfig.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, this.keyDeserializer.getClass().getName());
		kconfig.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, this.valueDeserializer.getClass().getName());
		kconfig.put(ConsumerConfig.GROUP_ID_CONFIG, kafkaGroup.getGroupName());
		this.consumerConfigs = Collections.unmodifiableMap(kconfig);
		this.kafkaClient = kafkaClient;
		this.kafkaGroup = kafkaGroup;
	}

	public Deserializer<K> getKeyDeserializer() {
		return keyDeserializer;
	}

	public Deserializer<V> getValueDeserializer() {
		return valueDeserializer;
	}

	public KafkaClient getKafkaClient() {
		return kafkaClient;
	}

	public Map<String, Object> getConsumerConfigs() {
		return consumerConfigs;
	}

	public KafkaGroup<K, V> getKafkaGroup() {
		return kafkaGroup;
	}

	public void subscribe() {
		// Stopping first makes a repeated call restart the threads rather than add more.
		unsubscribe();
		Integer consumers = kafkaGroup.getConsumers();
		// Example: consumers = 3 gives three consumers with the same group id, and Kafka splits
		// the topic's partitions among them; null or 0 gives one.
		if (consumers == null || consumers < 1) {
			consumers = 1;
		}
		for (int i = 0; i < consumers; i++) {
			messageConsumers.add(new MessageConsumer(i).start());
		}
	}

	public void unsubscribe() {
		while (!messageConsumers.isEmpty()) {
			messageConsumers.remove(0).stop();
		}
	}
	
	/**
	 * Pairs one KafkaConsumer with the thread that polls it. stop closes the consumer only after
	 * joining that thread.
	 */
	private class MessageConsumer {
		
		private final Integer index;
		private final KafkaConsumer<K, V> kafkaConsumer;
		private Thread consumerThread;
		
		public MessageConsumer(Integer index) {
			this.index = index;
			this.kafkaConsumer = new KafkaConsumer<>(consumerConfigs, keyDeserializer, valueDeserializer);
			this.kafkaConsumer.subscribe(Arrays.asList(kafkaGroup.getTopicName()));
		}
		
		private MessageConsumer start() {
			// A thread is created only when none exists or the old one was interrupted; returning
			// this lets subscribe add the consumer to the list in one step.
			if (consumerThread == null || consumerThread.isInterrupted()) {
				consumerThread = new Thread(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						for ( ; ; ) {
							ConsumerRecords<K, V> records = kafkaConsumer.poll(Duration.ofMillis(100));
							// While the receiver is null, polled records are skipped without a
							// commit, but the consumer's position still moves past them.
							if (kafkaGroup.getReceiver() == null) {
								continue;
							}
							for (ConsumerRecord<K, V> record : records) {
								LOGGER.debug("{}-{}-Receiver-{}: {}", kafkaGroup.getTopicName(), kafkaGroup.getGroupName(), index, record.value() + "");
								QueueMessage<K, V> message = new QueueMessage<K, V>();
								message.setValue(record.value());
								message.setKey(record.key());
								message.setTimestamp(record.timestamp());
								QueueHeader qheader  = new QueueHeader();
								qheader.setTopicName(record.topic());
								qheader.setGroupName(kafkaGroup.getGroupName());
								qheader.setConsumerIndex(index);
								Headers headers = record.headers();
								if (headers != null) {
									for (Header header : headers.toArray()) {
										if (header.value() != null) {
											qheader.put(header.key(), new String(header.value()));
										}
									}
								}
								message.setHeader(qheader);
								// A receiver exception is only logged, and the offset below is
								// still committed, so that record is not delivered again.
								try {
									kafkaGroup.getReceiver().onMessageReceive(message);
								} catch (Exception e) {
									LOGGER.error("", e);
								}
								Map<TopicPartition, OffsetAndMetadata> commitMessage = new HashMap<>();
								// The committed offset is the next one to read, hence offset + 1:
								// after offset 41 on partition 0, 42 is stored. The commit is
								// synchronous, so the loop blocks until the broker answers.
								commitMessage.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset() + 1));
								kafkaConsumer.commitSync(commitMessage);
								LOGGER.debug("Offset committed to Kafka.");
							}
						}
					}
				});
				consumerThread.start();
			}
			return this;
		}
		
		/**
		 * wakeup makes a blocked or later poll throw WakeupException, which ends the loop. The
		 * thread is then interrupted, passed to BeanUtil.stopThread and joined, unless stop runs
		 * on that thread itself, and only then is the consumer closed.
		 */
		private void stop() {
			if (consumerThread != null) {
				kafkaConsumer.wakeup();
				if (!consumerThread.isInterrupted()) {
					consumerThread.interrupt();
				}
				BeanUtil.stopThread(consumerThread);
				try {
					if (consumerThread != Thread.currentThread()) {
						consumerThread.join();
					}
				} catch (InterruptedException e) {
					// Restores the calling thread's interrupt flag after an interrupted join.
					Thread.currentThread().interrupt();
				}
				kafkaConsumer.close();
				consumerThread = null;
			}
		}
		
	}
	
}
