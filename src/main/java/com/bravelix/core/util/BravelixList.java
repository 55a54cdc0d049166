/*
 * An ArrayList with a varargs constructor, chunking, and first and last that return null on an
 * empty list. It also offers a shared empty instance whose add methods throw.
 */
package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({ "serial", "rawtypes" })
public class BravelixList<T> extends ArrayList<T> {
	// Shared and empty: adding to it fails
	public static final BravelixList EMPTY_LIST = new EmptyList();

	public BravelixList() {
		super();
	}

	public BravelixList(int initialCapacity) {
		super(initialCapacity);
	}

	@SafeVarargs
	public BravelixList(T... items) {
		// A null array gives an empty list instead of throwing. Each item, nulls included, is
		// added in array order.
		super((items == null) ? 0 : items.length);
		if (items != null) {
			for (T item : items) {
				add(item);
			}
		}
	}

	// Consecutive lists of at most size items each; a size below 1 gives one chunk of everything
	public BravelixList<BravelixList<T>> chunk(int size) {
		BravelixList<BravelixList<T>> chunks = new BravelixList<BravelixList<T>>();
		// Example: 7 items with size 3 give chunks of 3, 3 and 1. With size 0 the step becomes 7,
		// so one chunk holds everything. An empty list gives no chunks, and max with 1 keeps the
		// step positive so the loop always ends.
		int step = (size < 1) ? Math.max(size(), 1) : size;
		for (int start = 0; start < size(); start += step) {
			BravelixList<T> chunk = new BravelixList<T>(Math.min(step, size() - start));
			// Each chunk copies its items out of the subList view, so later changes to this list
			// do not reach the chunks.
			chunk.addAll(subList(start, Math.min(start + step, size())));
			chunks.add(chunk);
		}
		return chunks;
	}

	public T first() {
		// Gives null both for an empty list and for a null stored at the front, so callers cannot
		// tell the two apart.
		return isEmpty() ? null : get(0);
	}

	public T last() {
		return isEmpty() ? null : get(size() - 1);
	}

	// Backs EMPTY_LIST: the add and addAll overloads throw, while reads behave as on any empty
	// ArrayList.
	protected static class EmptyList<T> extends BravelixList<T> {
		@Override
		public boolean add(T item) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(int index, T item) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends T> items) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(int index, Collection<? extends T> items) {
			throw new UnsupportedOperationException();
		}
	}
}
