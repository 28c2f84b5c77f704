package com.nornevik.maplecat.priority;

/**
 * The priority of a configuration file (e.g. motor "0"/"0", host "2"/"0"). Cards are told apart
 * by identity: only an instance registered with the PriorityManager is accepted.
 */
public class FilePriorityCard {
	private final String priority_str;
	private final String sub_priority_str;

	public FilePriorityCard(String priority_str, String sub_priority_str) {
		this.priority_str = priority_str;
		this.sub_priority_str = sub_priority_str;
	}

	public String getPriority_str() {
		return priority_str;
	}
	public String getSub_priority_str() {
		return sub_priority_str;
	}
}
