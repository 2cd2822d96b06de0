package com.jalvivio.client.android.app.util;

import java.util.LinkedList;

/**
 * A first-in, first-out queue of work items, e.g. AsyncTasks that a screen runs one at a time:
 * the screen adds tasks, and when none is running it polls the oldest and executes it.
 */
public class WorkQueue<T> {

	private final LinkedList<T> items = new LinkedList<T>();

	/**
	 * Puts the item at the end of the queue.
	 */
	public boolean add(T item) {
		return items.add(item);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Takes the oldest item out of the queue, or returns null when the queue is empty.
	 */
	public T poll() {
		return items.poll();
	}
}
