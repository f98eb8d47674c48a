/*
 * Stores up to capacity elements in a fixed ArrayList of capacity + 1 slots used as a ring. Head
 * marks the first element and tail sits one past the last. Index i maps to slot (head + i) mod
 * slots, so get and set take constant time, while insert and remove shift only the elements before
 * the affected position. Appending when full drops the oldest element, but inserting elsewhere
 * when full throws.
 */
package com.pririvia.co.re.hf.buffer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {

    private final List<E> backing;
    private final int capacityPlusOne;
    private int head = 0;
    private int tail = 0;

    public CircularArrayList(int capacity) {
        capacityPlusOne = capacity + 1;  // + 1 to distinguish between full and empty
        // Every slot is pre-filled with null so that backing.set works at any slot; the backing
        // list never changes size.
        backing = new ArrayList<>(Collections.<E>nCopies(capacityPlusOne, null));
    }

    public int getCapacity() {
        return capacityPlusOne - 1;
    }

    @Override
    public boolean add(E object) {
        // when full, drop the oldest element first
        if (this.size() == getCapacity()) {
            this.remove(0);
        }
        // AbstractList.add appends by calling add(size(), object) below.
        return super.add(object);
    }

    private int wrapIndex(int i) {
        int m = i % capacityPlusOne;
        if (m < 0) { // java modulus can be negative
            m += capacityPlusOne;
        }
        return m;
    }
    
    /** moves the elements in [startIdx, endIdx) one position to the right */
    private void shiftRight(int startIdx, int endIdx) {
    	assert(endIdx > startIdx);
    	for (int i = (endIdx-1); i >= startIdx; i--)
    		this.set(i+1, this.get(i));
    }

    @Override
    public int size() {
        int difference = tail - head;
        // Example with capacity 3 (4 slots): head 3 and tail 1 give -2 + 4 = 2 elements.
        return difference + (tail < head ? capacityPlusOne : 0);
    }

    @Override
    public E get(int i) {
        if (i < 0 || i >= this.size()) {
            throw new IndexOutOfBoundsException();
        }
        return backing.get(wrapIndex(head + i));
    }

    @Override
    public E set(int i, E object) {
        if (i < 0 || i >= this.size()) {
            throw new IndexOutOfBoundsException();
        }
        return backing.set(wrapIndex(head + i), object);
    }
    
    /** See AbstractList.add(int, Object) */
    @Override
    public void add(int index, E object) {
    	int currSize = this.size();
    	if (currSize == capacityPlusOne-1) {
    		throw new IllegalStateException("Cannot add element. CircularArrayList is filled to capacity."); 
    	} else if (index < 0 || index > currSize) {
            throw new IndexOutOfBoundsException();
    	}
    	
		// Tail advances first so that the new last index passes the bounds check in set during the
		// shift.
		tail = wrapIndex(tail + 1); // make room for one more element
		if (index < currSize)
			shiftRight(index, currSize);
		this.set(index, object);
    }

    @Override
    public E remove(int index) {
    	int currSize = this.size();
    	if (index < 0 || index >= currSize) {
            throw new IndexOutOfBoundsException();
    	}
    	
		E result = this.get(index);
		// Copies each element before index one slot toward the back, overwriting the removed one;
		// advancing head then drops the duplicate left at the front.
		if (index > 0)
			shiftRight(0, index);
		
		head = wrapIndex(head + 1);  // the front slot is now free
		return result;
    }
}
