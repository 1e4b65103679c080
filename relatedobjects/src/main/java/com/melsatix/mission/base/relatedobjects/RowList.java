/*
 * Holds an ordered list of Row objects that share one header list, acting both as the List callers
 * iterate and as the owning collection each Row consults to turn a key into a column position.
 * Loading happens in initializeFrom, which takes the header line and then builds each row through
 * create, so the row is attached before its values are read. Afterwards adding, setting and
 * clearing throw, while remove(Object) still deletes from the rows. Lookup by id scans rows in
 * order, and the save and delete methods either throw or do nothing.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.fileutils.FileUtil;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IOwnedCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RowList <OWNER extends IOwned<OWNER, ?>> 
implements List<Row<OWNER>>,
			IOwnedCollection<Row<OWNER>, OWNER>,
			Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null after the one-argument constructor until initializeFrom runs, so header-based
	 * methods such as isEmpty, indexOf and keySet need that call first.
	 */
	protected List<String> headers;
	protected final List<Row<OWNER>> rows;
	protected OWNER owner;
	
	private String id;
	
	public RowList(OWNER owner) {
		this.owner = owner;
		rows = new ArrayList<Row<OWNER>>();
	}

	/**
	 * Keeps the given header and row lists as they are; subList passes a range view here.
	 */
	public RowList(OWNER owner, List<String> headers, List<Row<OWNER>> rows) {
		this.owner= owner;
		this.headers = headers;
		this.rows = rows;
	}
	
	/**
	 * Reads the header line, then one row per line until a "#Properties" line.
	 */
	public RowList<OWNER> initializeFrom(Iterator<String[]> iterator) {
		// The first array from the iterator becomes the header list; Arrays.asList gives a
		// fixed-size list backed by that array.
		headers = Arrays.asList(iterator.next());
		// Each following line becomes a row through create, so it can resolve its "Name" id
		// against these headers; the stop test compares the line's next string with "#Properties",
		// ignoring case.
		List<Row<OWNER>> rows = new FileUtil("").read(iterator, i->create().initializeFromStrings(i), line->{
			 return line.next().equalsIgnoreCase("#Properties");
		});
		// Appends to any rows already held rather than replacing them.
		this.rows.addAll(rows);
		return this;
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public boolean isEmpty() {
		// Tests the headers, not the rows, so a list with headers but no rows is not empty even
		// though size returns 0.
		return headers.isEmpty();
	}
	
	public boolean containsKey(Object key) {
		return headers.indexOf(key) != -1;
	}
	
	public Set<String> keySet() {
		return new HashSet<String>(headers);
	}
	
	public int indexOf(Object key) {
		return headers.indexOf(key);
	}

	@Override
	public boolean contains(Object o) {
		return rows.contains(o);
	}

	@Override
	public Iterator<Row<OWNER>> iterator() {
		return rows.iterator();
	}

	@Override
	public Object[] toArray() {
		return rows.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return rows.toArray(a);
	}

	@Override
	public boolean add(Row<OWNER> e) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public boolean remove(Object o) {
		return rows.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Row<OWNER>> c) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public boolean addAll(int index, Collection<? extends Row<OWNER>> c) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public Row<OWNER> get(int index) {
		return rows.get(index);
	}

	@Override
	public Row<OWNER> set(int index, Row<OWNER> element) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public void add(int index, Row<OWNER> element) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public Row<OWNER> remove(int index) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<Row<OWNER>> listIterator() {
		return rows.listIterator();
	}

	@Override
	public ListIterator<Row<OWNER>> listIterator(int index) {
		return rows.listIterator(index);
	}

	@Override
	public Row<OWNER> create() {
		// The row gets this list as its owning collection but is not added to rows.
		Row<OWNER> row = new Row<OWNER>();
		row.setOwningCollection(this);
		return row;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Row<OWNER> atId(String id) {	
		Row<OWNER> newElement = basicAtId(id);
		if(newElement == null) {
			newElement = create();
			newElement.setId(id);
		}
		return newElement;
	}

	@Override
	public Row<OWNER> basicAtId(String id) {	
		for(Row<OWNER> element : rows) {
			// The first match in row order wins if ids repeat.
			if(element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public void save(Row<OWNER> businessObject) {
		throw new UnsupportedOperationException();
	}

	public void saveAll(List<Row<OWNER>> businessObject) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Accepts the row and does nothing, whereas save throws.
	 */
	@Override
	public void basicSave(Row<OWNER> businessObject) {
	}
	
	public void basicSaveAll(List<Row<OWNER>> col) {
	}
	
	@Override
	public void delete(Row<OWNER> obj) {
		throw new UnsupportedOperationException();
	}

	public void deleteAll(List<Row<OWNER>> obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public OWNER getOwner() {
		return owner;
	}

	public void setOwner(OWNER owner) {
		this.owner = owner;
	}

	public List<String> getHeaders() {
		return headers;
	}

	@Override
	public List<Row<OWNER>> subList(int fromIndex, int toIndex) {
		// The result shares the headers and a live view of the row range, but its rows still
		// report this list as their owning collection.
		return new RowList<OWNER>(owner, headers, rows.subList(fromIndex, toIndex));
	}
}
