package com.lorvitec.cpit.util.list;

import java.util.LinkedList;

/**
 * A linked list holding at most maxSize elements: adding past the limit drops the oldest (first)
 * elements.
 */
public class LimitedSizeLinkedList<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    /**
     * @param maxSize the maximum number of elements kept
     */
    public LimitedSizeLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Appends the element, then drops the oldest ones beyond maxSize.
     */
    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        while (size() > maxSize) {
            removeFirst();
        }
        return added;
    }
}
