/*
 * Stateless static helpers for Kafka client setup. getMapConfig trims a general settings map down
 * to the keys a Kafka config class declares. The two default-serde methods pick a built-in
 * serializer or deserializer for a value class. setupTopic creates missing topics through the
 * admin client of a KafkaClient. The private constructor prevents instances.
 */
package com.github.alsazo.kafka;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.FloatDeserializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.ShortDeserializer;
import org.apache.kafka.common.serialization.ShortSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.serialization.UUIDDeserializer;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.slf4j.Logger;

public final class KafkaHelper {

	private KafkaHelper() { }
	
	// Keeps the entries whose key is one of the config class's *_CONFIG names
	public static Map<String, Object> getMapConfig(Class<?> configClass, Map<String, Object> config) throws Exception {
		Set<String> names = new HashSet<>();
		// getFields returns public fields, inherited ones included. The value of each static
		// String constant ending in _CONFIG is a property key, for example the constant whose
		// value is bootstrap.servers.
		for (Field field : configClass.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getName().endsWith("_CONFIG") && String.class.equals(field.getType())) {
				// field.get(null) is valid because only static fields reach this line.
				names.add((String) field.get(null));
			}
		}
		Map<String, Object> result = new HashMap<>();
		// Values are copied unchanged and undeclared keys are dropped silently. For example,
		// {bootstrap.servers=x, foo=1} checked against ProducerConfig keeps only
		// bootstrap.servers. A null config map throws NullPointerException.
		for (String key : config.keySet()) {
			if (names.contains(key)) {
				result.put(key, config.get(key));
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Serializer<T> getDefaultSerializer(Class<T> type) {
		Serializer<?> serializer = null;
		if (String.class.equals(type)) {
			serializer = new StringSerializer();
		} else if (byte[].class.equals(type)) {
			serializer = new ByteArraySerializer();
		} else if (Integer.class.equals(type)) {
			serializer = new IntegerSerializer();
		} else if (Long.class.equals(type)) {
			serializer = new LongSerializer();
		} else if (Short.class.equals(type)) {
			serializer = new ShortSerializer();
		} else if (Float.class.equals(type)) {
			serializer = new FloatSerializer();
		} else if (Double.class.equals(type)) {
			serializer = new DoubleSerializer();
		} else if (UUID.class.equals(type)) {
			serializer = new UUIDSerializer();
		}
		// The unchecked cast holds because each branch builds the serializer for the very class it
		// tested.
		return (Serializer<T>) serializer;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Deserializer<T> getDefaultDeserializer(Class<T> type) {
		Deserializer<?> deserializer = null;
		if (String.class.equals(type)) {
			deserializer = new StringDeserializer();
		} else if (byte[].class.equals(type)) {
			deserializer = new ByteArrayDeserializer();
		} else if (Integer.class.equals(type)) {
			deserializer = new IntegerDeserializer();
		} else if (Long.class.equals(type)) {
			deserializer = new LongDeserializer();
		} else if (Short.class.equals(type)) {
			deserializer = new ShortDeserializer();
		} else if (Float.class.equals(type)) {
			deserializer = new FloatDeserializer();
		} else if (Double.class.equals(type)) {
			deserializer = new DoubleDeserializer();
		} else if (UUID.class.equals(type)) {
			deserializer = new UUIDDeserializer();
		}
		return (Deserializer<T>) deserializer;
	}
	
	// Creates the topics that do not exist yet
	public static void setupTopic(Logger logger, KafkaClient kafkaClient, List<NewTopic> topics) {
		if (topics == null || topics.isEmpty()) {
			return;
		}
		try {
			// get() blocks until the broker returns the current topic names.
			Set<String> names = kafkaClient.getAdminClient().listTopics().names().get();
			List<NewTopic> newTopics = new ArrayList<>();
			for (NewTopic topic : topics) {
				// Only names are compared, so an existing topic keeps its partitions and
				// replication even when the NewTopic asks for others.
				if (!names.contains(topic.name())) {
					newTopics.add(topic);
				}
			}
			if (!newTopics.isEmpty()) {
				// Blocks until every requested topic is created; any failure, including a topic
				// that appeared after the listing, surfaces below.
				kafkaClient.getAdminClient().createTopics(newTopics).all().get();
				logger.info("Kafka topics created: {}", newTopics);
			}
		} catch (Exception e) {
			// Checked failures from the admin futures are wrapped so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}
	
}
