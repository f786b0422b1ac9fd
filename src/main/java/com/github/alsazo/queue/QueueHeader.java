/*
 * Message headers as a String-to-String map that also carries the topic name, group name and
 * consumer index. Those three are plain fields rather than map entries, so HashMap's equals,
 * hashCode and entrySet ignore them.
 */
package com.github.alsazo.queue;

import java.util.HashMap;

public class QueueHeader extends HashMap<String, String> {

	private static final long serialVersionUID = -1839025327457437615L;
	
	private String topicName;
	private String groupName;
	private Integer consumerIndex;
	
	public void setTopicName(final String topicName) {
		this.topicName = topicName;
	}
	
	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}
	
	public void setConsumerIndex(final Integer consumerIndex) {
		this.consumerIndex = consumerIndex;
	}
	
	public String getTopicName() {
		return topicName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public Integer getConsumerIndex() {
		return consumerIndex;
	}
	
}
