/*
 * Builds separate producer, consumer and admin settings from one shared map, then creates senders
 * and groups of subscribers that use them. Serializer, deserializer and group id keys are stripped
 * because KafkaSender and KafkaSubscriber set those themselves. Started subscribers are kept in a
 * topic → group → subscriber list registry, so unsubscribe can stop them by topic, by group or all
 * at once. The registry is a plain HashMap with no locking.
 */
package com.github.alsazo.kafka;

import com.github.alsazo.queue.QueueSender;
import com.github.alsazo.task.TaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;

public class KafkaClient {

	/**
	 * Keyed by topic name; subscribe fills it and unsubscribe empties it.
	 */
	private final Map<String, SubscriberTopic> subscribers = new HashMap<>();
	private final AdminClient adminClient;
	private final Map<String, Object> producerConfigs;
	private final Map<String, Object> consumerConfigs;
	private final Map<String, Object> commonClientConfigs;
	private final TaskHandler taskHandler;
	
	/**
	 * A null config acts as an empty map, and the caller's map is copied, not changed. Each
	 * derived map is wrapped read-only, so the getters cannot alter the settings.
	 */
	public KafkaClient(Map<String, Object> config, TaskHandler taskHandler) throws Exception {
		Map<String, Object> kconfig = config != null ? new HashMap<>(config) : new HashMap<>();
		// These keys are dropped because each sender or subscriber sets them from its own key and
		// value classes and its group name.
		kconfig.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		kconfig.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		
		kconfig.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		kconfig.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		kconfig.remove(ConsumerConfig.GROUP_ID_CONFIG);
		
		// Each role gets its own map from KafkaHelper.getMapConfig, keyed by that role's Kafka
		// config class.
		Map<String, Object> producerConfig = KafkaHelper.getMapConfig(ProducerConfig.class, kconfig);
		this.producerConfigs = Collections.unmodifiableMap(producerConfig);
		
		Map<String, Object> consumerConfig = KafkaHelper.getMapConfig(ConsumerConfig.class, kconfig);
		consumerConfigs = Collections.unmodifiableMap(consumerConfig);
		
		Map<String, Object> commonClientConfigs = KafkaHelper.getMapConfig(CommonClientConfigs.class, kconfig);
		this.commonClientConfigs = Collections.unmodifiableMap(commonClientConfigs);
		
		this.adminClient = KafkaAdminClient.create(this.commonClientConfigs);
		this.taskHandler = taskHandler;
	}
	
	public KafkaClient(Map<String, Object> config) throws Exception {
		this(config, null);
	}
	
	public AdminClient getAdminClient() {
		return adminClient;
	}	
	
	public Map<String, Object> getProducerConfigs() {
		return producerConfigs;
	}
	
	public Map<String, Object> getConsumerConfigs() {
		return consumerConfigs;
	}

	public Map<String, Object> getCommonClientConfigs() {
		return commonClientConfigs;
	}
	
	public TaskHandler getTaskHandler() {
		return taskHandler;
	}
	
	public <K,V> void subscribe(Class<K> keyType, Class<V> valueType, KafkaGroup... groups) throws Exception {
		subscribe(keyType, valueType, (Map<String, Object>)null, groups);
	}
	
	/**
	 * Starts one KafkaSubscriber per group, whose consumer threads run at once, and records it
	 * under its topic and group. A non-null config replaces the shared consumer settings whole
	 * rather than merging with them. Subscribing the same topic and group twice appends a second
	 * subscriber. If building a subscriber throws, groups earlier in the array stay started and
	 * registered.
	 */
	@SuppressWarnings("unchecked")
	public <K,V> void subscribe(Class<K> keyType, Class<V> valueType, Map<String, Object> config, KafkaGroup... groups) throws Exception {
		if (groups.length == 0) {
			throw new RuntimeException("Cannot subscribe an empty groups");
		}
		for (KafkaGroup<K, V> group : groups) {
			KafkaSubscriber<K, V> kafkaSubscriber = new KafkaSubscriber<>(
				keyType, 
				valueType, 
				this, 
				config != null ? config : consumerConfigs, 
				group
			);
			kafkaSubscriber.subscribe();
			SubscriberTopic subscriberTopic = subscribers.get(group.getTopicName());
			if (subscriberTopic == null) {
				subscriberTopic = new SubscriberTopic();
				subscriberTopic.topicName = group.getTopicName();
				subscriberTopic.groups = new HashMap<>();
			}
			SubscriberGroup subscriberGroup = subscriberTopic.groups.get(group.getGroupName());
			if (subscriberGroup == null) {
				subscriberGroup = new SubscriberGroup();
				subscriberGroup.groupName = group.getGroupName();
				subscriberGroup.kafkaSubscribers = new ArrayList<>();
				subscriberTopic.groups.put(subscriberGroup.groupName, subscriberGroup);
			}
			subscriberGroup.kafkaSubscribers.add(kafkaSubscriber);
			// Putting the topic back on every pass also stores a topic entry that was just created
			// above.
			subscribers.put(subscriberTopic.topicName, subscriberTopic);
		}
	}

	/**
	 * A null topic stops every subscriber and empties the registry. A null group stops all groups
	 * of the topic but keeps the topic entry with no groups. Unknown topic or group names return
	 * without doing anything.
	 */
	public void unsubscribe(String topicName, String groupName) {
		if (topicName != null) {
			SubscriberTopic subscriberTopic = subscribers.get(topicName);
			if (subscriberTopic == null) {
				return;
			}
			if (groupName != null) {
				SubscriberGroup subscriberGroup = subscriberTopic.groups.get(groupName);
				if (subscriberGroup == null) {
					return;
				}
				for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
					kafkaSubscriber.unsubscribe();
				}
				subscriberTopic.groups.remove(groupName);
			} else {
				// The groups are walked first and the map is cleared afterwards, so it is not
				// changed while being iterated.
				for (String name : subscriberTopic.groups.keySet()) {
					SubscriberGroup subscriberGroup = subscriberTopic.groups.get(name);
					for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
						kafkaSubscriber.unsubscribe();
					}
				}
				subscriberTopic.groups.clear();
			}
		} else {
			for (String name : subscribers.keySet()) {
				SubscriberTopic subscriberTopic = subscribers.get(name);
				for (SubscriberGroup subscriberGroup : subscriberTopic.groups.values()) {
					for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
						kafkaSubscriber.unsubscribe();
					}
				}
			}
			subscribers.clear();
		}
	}

	public void unsubscribe(String topicName) {
		unsubscribe(topicName, null);
	}

	public void unsubscribe() {
		unsubscribe(null);
	}
	
	public <K,V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType) throws Exception {
		return createSender(keyType, valueType, null, null);
	}

	public <K,V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType, Map<String, Object> config) throws Exception {
		return createSender(keyType, valueType, config, null);
	}
	
	/**
	 * A non-null config replaces the shared producer settings whole. A null task handler falls
	 * back to this client's handler; if that is also null, asynchronous sends run on the caller's
	 * thread. Each call builds a new sender with its own producer.
	 */
	public <K, V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType, Map<String, Object> config, TaskHandler taskHandler) throws Exception {
		return new KafkaSender<K, V>(
			keyType, 
			valueType, 
			this, 
			config != null ? config : producerConfigs,
			taskHandler != null ? taskHandler : this.taskHandler
		);
	}
	
	/**
	 * Registry node for one topic, holding its groups keyed by group name.
	 */
	private class SubscriberTopic {
		private String topicName;
		private Map<String, SubscriberGroup> groups = new HashMap<>();
	}
	
	/**
	 * Registry node for one group, holding every KafkaSubscriber started for it in subscribe
	 * order.
	 */
	private class SubscriberGroup {
		private String groupName;
		private List<KafkaSubscriber> kafkaSubscribers = new ArrayList<>();
	}
	
}
