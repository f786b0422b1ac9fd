/*
 * Starts an embedded one-broker Kafka with automatic topic creation off, then checks KafkaClient
 * end to end. It covers rejecting a key type with no serializer, a sender that sets up its own
 * topic, delivery with custom headers to a consumer group, unsubscribing, and a new group reading
 * from the start of the topic. Each group hands messages to its own blocking queue, so the test
 * can wait with a timeout.
 */
package com.github.alsazo.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.alsazo.queue.QueueHeader;
import com.github.alsazo.queue.QueueMessage;
import com.github.alsazo.task.TaskHandlerImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

class KafkaClientTest {

	/**
	 * Adds a trace header derived from the key, so the test can check that custom headers reach
	 * the consumer.
	 */
	private static QueueMessage<String, String> message(String key, String value) {
		QueueHeader header = new QueueHeader();
		header.put("trace", "t-" + key);
		return new QueueMessage<String, String>().setKey(key).setValue(value).setHeader(header);
	}

	@Test
	@SuppressWarnings("unchecked")
	void publishesAndSubscribes() throws Exception {
		// With auto creation off the topic only exists if the sender's topic setup creates it.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).brokerProperty("auto.create.topics.enable", "false");
		broker.afterPropertiesSet();
		TaskHandlerImpl taskHandler = new TaskHandlerImpl();
		taskHandler.afterPropertiesSet();
		// "earliest" lets a group that subscribes after a send still receive the earlier messages;
		// the unknown key only checks that construction does not fail.
		KafkaClient client = new KafkaClient(Map.of("bootstrap.servers", broker.getBrokersAsString(),
				"auto.offset.reset", "earliest", "acks", "all", "no.such.key", "x"), taskHandler);
		try {
			assertEquals("KeySerializer is null", assertThrows(Exception.class, () -> client.createSender(Object.class, String.class)).getMessage());

			String topic = "topic-" + System.nanoTime();
			KafkaSender<String, String> sender = (KafkaSender<String, String>) client.createSender(String.class, String.class);
			// With these set the sender creates the topic itself before the first send.
			sender.setTopics(List.of(new NewTopic(topic, 1, (short) 1)));
			sender.setAllowSetupTopic(true);
			sender.sendMessage(message("k1", "v1"));

			BlockingQueue<QueueMessage<String, String>> g1 = new LinkedBlockingQueue<>(), g2 = new LinkedBlockingQueue<>();
			client.subscribe(String.class, String.class, new KafkaGroup<String, String>(topic, 1, "g1", g1::add));
			QueueMessage<String, String> received = g1.poll(30, TimeUnit.SECONDS);
			assertEquals("k1/v1", received.getKey() + "/" + received.getValue());
			QueueHeader header = received.getHeader();
			// Besides the custom header, the received header reports the topic, the group name and
			// consumer index 0.
			assertEquals(List.of(topic, "g1", 0, "t-k1"), List.of(header.getTopicName(), header.getGroupName(), header.getConsumerIndex(), header.get("trace")));

			sender.sendMessage(message("k2", "v2"), true);
			received = g1.poll(30, TimeUnit.SECONDS);
			assertEquals("k2/v2/t-k2", received.getKey() + "/" + received.getValue() + "/" + received.getHeader().get("trace"));

			client.unsubscribe(topic, "g1");
			// After unsubscribe the group must have no members left on the broker.
			assertEquals(0, client.getAdminClient().describeConsumerGroups(List.of("g1")).all().get().get("g1").members().size());
			sender.sendMessage(message("k3", "v3"));
			// g2 is a new group reading from earliest, so it gets k1, k2 and k3, and the single
			// partition keeps them in order.
			client.subscribe(String.class, String.class, new KafkaGroup<String, String>(topic, 1, "g2", g2::add));
			for (int i = 0; i < 3; i++) {
				assertEquals("k" + (i + 1), g2.poll(30, TimeUnit.SECONDS).getKey());
			}
			// Waits so that a late delivery to the unsubscribed g1 would have time to show up
			// before asserting there is none.
			Thread.sleep(500);
			assertNull(g1.poll());
		} finally {
			client.unsubscribe();
			client.getAdminClient().close();
			broker.destroy();
		}
	}

}
