package com.duowan.gamevision.net.request;

/**
 * The push tips the backend has for now: {"messages":[item, ...]}.
 */
public class PushList {
	private final PushItem[] messages;

	public PushList(PushItem[] messages) {
		this.messages = messages;
	}

	public PushItem[] getMessages() {
		return messages;
	}
}
