/*
 * A checked exception that collects any number of throwables in the order added, can be iterated
 * and counted, and carries a separate no-data-found flag.
 */
package com.lorvitec.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SchedulerException extends Exception implements Iterable<Throwable> {
	private static final long serialVersionUID = -6225205683313892331L;

	/**
	 * The no-argument constructor creates it empty, and add appends without checks, so duplicates
	 * and nulls are kept.
	 */
	private List<Throwable> ex;

	private boolean noDataFound = false;

	public SchedulerException() {
		super();
		ex = new ArrayList<Throwable>();
	}

	public void add(Throwable t) {
		ex.add(t);
	}

	@Override
	public Iterator<Throwable> iterator() {
		return ex.iterator();
	}

	public int size() {
		return ex.size();
	}

    public boolean isNoDataFound() {
        return noDataFound;
    }

    public void setNoDataFound(boolean noDataFound) {
        this.noDataFound = noDataFound;
    }
}
