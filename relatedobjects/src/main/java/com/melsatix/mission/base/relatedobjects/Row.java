/*
 * Exposes one parsed row of strings as a read-only Map from column header to value, with the
 * headers held by the owning RowList rather than by the row. Each keyed lookup resolves the key to
 * a column position through the owning collection and then indexes this row's value list. A row
 * must therefore be attached to its owning collection before any keyed access, including during
 * initialization. Every mutating Map operation throws UnsupportedOperationException.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.Initializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row <OWNER extends IOwned<OWNER, ?>> 
							extends OwnedObject<Row<OWNER>, OWNER>
							implements 	Initializable<Row<OWNER>>,
										Map<String, String> {
	private static final long serialVersionUID = 1L;
	/**
	 * Cell values in column order; position i pairs with the i-th header of the owning RowList.
	 */
	protected final List<String> values = new ArrayList<String>();

	protected List<String> getValues() {
		return values;
	}

	/**
	 * Appends all remaining strings as values, then takes the id from the "Name" column; that
	 * lookup goes through the owning collection, so the row must already be attached, as
	 * RowList.create does.
	 */
	public Row<OWNER> initializeFromStrings(Iterator<String> iterator) {
		while(iterator.hasNext()) {
			values.add(iterator.next());
		}
		this.id = getName();
		return this;
	}
	
	@Override
	public int size() {
		// Reports the header count, not the number of stored values, so it agrees with keySet.
		return this.getOwningCollection().getHeaders().size();
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.getOwningCollection().getHeaders().contains(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.values.contains(value);
	}

	@Override
	public String get(Object key) {
		int index = this.getOwningCollection().indexOf(key);
		// A key that is not a header yields null instead of an index error.
		if(index == -1) return null;
		return this.values.get(index);
	}
	
	public String getName() {
		return get("Name");
	}
	
	/**
	 * Returns the name with its first character in upper case.
	 */
	public String getProperName() {
		String str = getName();
		// For example "ada" gives "Ada"; an empty name returns "" before substring is reached.
		if(str.isEmpty()) return "";
		return  str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	public String getUpperCase(Object key) {
		return this.get(key).toUpperCase();
	}

	@Override
	public String put(String key, String value) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public String remove(Object key) {
		throw new UnsupportedOperationException("Read Only");
	}

	@Override
	public void putAll(Map m) {
		throw new UnsupportedOperationException("Read Only");		
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Read Only");		
	}

	@Override
	public Set<String> keySet() {
		return this.getOwningCollection().keySet();
	}

	@Override
	public Collection<String> values() {
		// Returns a copy, so callers cannot change the row's values through the returned
		// collection.
		return new ArrayList<String>(this.values);
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet() {
		// Builds a fresh map on each call, pairing header i with value i; this needs at least as
		// many values as headers, and a repeated header keeps only its last column's value.
		Map<String, String> map = new HashMap<String, String>();
		List<String> headers =  this.getOwningCollection().getHeaders();
		for(int i = 0; i < headers.size(); i++) {
			map.put(headers.get(i), values.get(i));
		}
		return map.entrySet();
	}

	@Override
	public RowList<OWNER> getOwningCollection() {
		return (RowList<OWNER>) super.getOwningCollection();
	}

}
