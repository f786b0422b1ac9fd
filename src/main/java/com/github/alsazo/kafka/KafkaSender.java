/*
 * Wraps one KafkaProducer that sends a QueueMessage's key, value and string headers to the first
 * configured topic. Serializers are chosen from the key and value classes. Sends do not wait, and
 * a callback only logs the outcome. The two-argument sendMessage can hand the send to a
 * TaskHandler instead of running it on the caller's thread.
 */
package com.github.alsazo.kafka;

import com.github.alsazo.queue.QueueHeader;
import com.github.alsazo.queue.QueueMessage;
import com.github.alsazo.queue.QueueSender;
import com.github.alsazo.task.TaskHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSender<K, V> implements QueueSender<K, V> {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaSender.class);
	
	private final Serializer<K> keySerializer;
	private final Serializer<V> valueSerializer;
	
	private final KafkaClient kafkaClient;
	private final KafkaProducer<K, V> kafkaProducer;
	private final TaskHandler taskHandler;
	private final Map<String, Object> producerConfigs;
	
	/**
	 * Must be set and non-empty before any send, because the record goes to the first entry's
	 * name. When setup is enabled, the whole list is passed to KafkaHelper.setupTopic.
	 */
	private List<NewTopic> topics;
	private boolean allowSetupTopic = false;

	/**
	 * Fails if there is no default serializer for either class. The serializer class names
	 * overwrite any given in the config, and a producer is created here, once for each sender.
	 */
	public KafkaSender(
		Class<K> keyType, 
		Class<V> valueType, 
		KafkaClient kafkaClient, 
		Map<String, Object> producerConfigs,
		TaskHandler taskHandler) throws Exception {
		
		this.keySerializer = KafkaHelper.getDefaultSerializer(keyType);
		if (this.keySerializer == null) {
			throw new Exception("KeySerializer is null");
		}
		this.valueSerializer = KafkaHelper.getDefaultSerializer(valueType);
		if (this.valueSerializer == null) {
			throw new Exception("ValueSerializer is null");
		}
		Map<String, Object> kconfig = producerConfigs != null ? new HashMap<>(producerConfigs) : new HashMap<>();
		kconfig.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, this.keySerializer.getClass().getName());
		kconfig.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, this.valueSerializer.getClass().getName());
		this.kafkaClient = kafkaClient;
		this.producerConfigs = Collections.unmodifiableMap(kconfig);
		this.kafkaProducer = new KafkaProducer<>(kconfig);
		this.taskHandler = taskHandler;
	}

	public Serializer<K> getKeySerializer() {
		return keySerializer;
	}

	public Serializer<V> getValueSerializer() {
		return valueSerializer;
	}
	
	public List<NewTopic> getTopics() {
		return topics;
	}

	public void setTopics(List<NewTopic> topics) {
		this.topics = topics;
	}

	public boolean isAllowSetupTopic() {
		return allowSetupTopic;
	}

	public void setAllowSetupTopic(boolean allowSetupTopic) {
		this.allowSetupTopic = allowSetupTopic;
	}

	public TaskHandler getTaskHandler() {
		return taskHandler;
	}

	public KafkaClient getKafkaClient() {
		return kafkaClient;
	}
	
	public Map<String, Object> getProducerConfigs() {
		return producerConfigs;
	}

	@Override
	public void sendMessage(final QueueMessage<K, V> message) {
		// When enabled, topic setup runs before every send, not just the first.
		if (allowSetupTopic) {
			KafkaHelper.setupTopic(LOGGER, kafkaClient, topics);
		}
		QueueHeader header = message.getHeader();
		// A message without a header is sent with no record headers; header entries whose value is
		// null are skipped.
		RecordHeaders headers = null;
		if (header != null) {
			headers = new RecordHeaders();
			for (String name : header.keySet()) {
				String value = header.get(name);
				if (value != null) {
					headers.add(name, value.getBytes());
				}
			}
		}
		// The partition is left null, so the producer's partitioner chooses it.
		final ProducerRecord<K, V> record = new ProducerRecord<K, V>(topics.get(0).name(), null, message.getKey(), message.getValue(), headers);
		// send returns without waiting, so failures show only in this callback's log and never
		// reach the caller.
		kafkaProducer.send(record, new Callback() {
			
			@Override
			public void onCompletion(final RecordMetadata metadata, final Exception exception) {
				if (exception != null) {
					// On failure the metadata may be null, and then partition and offset are
					// logged as null.
					LOGGER.error("### Message {} failed on topic={}, partition={}, offset={}: {}", 
						record.value(), 
						record.topic(), 
						metadata != null ? metadata.partition() : null, 
						metadata != null ? metadata.offset() : null, 
						exception
					);
				} else {
					LOGGER.debug("### Message {} written on topic={}, partition={}, offset={}: {}", 
						record.value(), 
						metadata.topic(), 
						metadata.partition(), 
						metadata.offset(), 
						exception
					);
				}
			}
			
		});
	}
	
	@Override
	public void sendMessage(final QueueMessage<K, V> message, final boolean async) {
		if (!async || taskHandler == null) {
			sendMessage(message);
		} else {
			taskHandler.execute(new Runnable() {
				@Override
				public void run() {
					sendMessage(message);
				}
			});
		}
	}
	
}
