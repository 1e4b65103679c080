/*
 * Keeps owned elements in a hash map and reports each change on the owner's message hub. By
 * default an element is keyed by its id, but a key accessor can be supplied. create builds an
 * element through the creator and points it back at this map, so the element's own save comes back
 * through save and put. Membership is tested by id with a scan of the values, not by key, and
 * decides whether a method publishes #CREATED, #UPDATED or #DELETED. The basic variants store
 * without publishing. Owner, creator and key accessor are transient, so they are null after
 * deserialization.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.fileutils.FileUtil;
import com.melsatix.mission.base.interfaces.ExFunction;
import com.melsatix.mission.base.interfaces.ExSupplier;
import com.melsatix.mission.base.interfaces.ICreate;
import com.melsatix.mission.base.interfaces.ILog;
import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IOwnedCollection;
import com.melsatix.mission.base.interfaces.IOwnedN;
import com.melsatix.mission.base.interfaces.IRoot;
import com.melsatix.mission.base.interfaces.ISend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

@SuppressWarnings("unchecked")
public class OwnedHashMap<KEY, TYPE extends IOwnedN<TYPE, OWNER>, OWNER extends IOwned<OWNER, ?>> extends HashMap<KEY, TYPE>
		implements IOwnedCollection<TYPE, OWNER>, ICreate<TYPE>, ISend, ILog, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every OwnedHashMap and subclass draws from one counter: the first two ids are
	 * "OwnedHashMap-100000" and "OwnedHashMap-100001", and a subclass puts its own simple name in
	 * front.
	 */
	private static final AtomicLong maxId = new AtomicLong(100000);

	protected String id;
	protected transient ExFunction<TYPE, KEY> keyAccessor;
	transient ExSupplier<TYPE> creator;

	transient OWNER owner;

	protected synchronized String _nextId() {
	    return (this.getClass().getSimpleName() + "-" + maxId.getAndIncrement()).intern();
	}

	public String getPublisherId() {
		return getId();
	}
	public String getId() {
		if(this.id == null) {
			this.id = _nextId();
		}
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	protected IRoot getRoot() {
		return this.getOwner().getRoot();
	}

	/**
	 * Loads yourself from a file specified by filePath.
	 **/
	public void initializeFromFilePath(String filePath) {
		new FileUtil("").readAll(this, filePath);
	}
	
	public void initializeFromLinesUpTo(Iterator<String[]> iterator, String tag) {
		// Each row becomes a new element that is filled from its cells and saved here. The second
		// function reads a row's first cell and compares it with tag, ignoring case.
		new FileUtil("").doWithIterator(
				iterator, 
				(Iterator<String> cells) -> {
					this.create()
						.initializeFromStrings(cells)
						.save();
				}, 
				(Iterator<String> cells) -> {return cells.next().equalsIgnoreCase(tag);});
	}
	
	public void initializeFromObjects(Iterator<Object[]> rowsIterator) {
		Consumer<Object[]> doForEach = object -> {
			this.create().initializeFromObjects(object).save();};
		Object[] objects = null;
		try {
			// Stops at the end of the iterator or at the first null row. Checked exceptions leave
			// unwrapped through sneakyThrow.
			while(rowsIterator.hasNext() && (objects = rowsIterator.next()) != null) {doForEach.accept(objects);}
		}catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}
		
	public OwnedHashMap(Class<TYPE> type, OWNER owner) {
		super();
		this.keyAccessor = ownedObject -> (KEY) ownedObject.getId();
		this.creator = () -> {
		    	try {
				// Checked exceptions from newInstance propagate unwrapped, so create catches them
				// and publishes #Error.
				return type.newInstance();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			} 	
	    	};
		this.owner = owner;
	}

	public OwnedHashMap(ExSupplier<TYPE> creator, OWNER owner) {
		super();
		this.keyAccessor = ownedObject -> (KEY) ownedObject.getId();
		this.creator = creator;
		this.owner = owner;
	}

	public OwnedHashMap(ExFunction<TYPE, KEY> keyAccessor, ExSupplier<TYPE> creator, OWNER owner) {
		this.keyAccessor = keyAccessor;
		this.creator = creator;
		this.owner = owner;
	}

	/**
	 * Leaves creator and key accessor null, so create returns null and save's getKey failure is
	 * only printed.
	 */
	public OwnedHashMap(OWNER owner) {
		super();
		this.owner = owner;
	}

	@Override
	public TYPE create() {
		TYPE newInst = null;
		try {
			if(creator == null)
				return null;
			newInst = creator.get();
		} catch (Exception e) {
			// A failing creator is reported on the message hub as #Error instead of being thrown,
			// and no element is made.
			this.publish("#Error", e);
			return null;
		}
		// Set before returning so that the new element's own save is routed to this map.
		newInst.setOwningCollection(this);
		return newInst;
	}

	@Override
	public void save(TYPE obj) {
		try {
			this.put(this.getKey(obj), obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void basicPut(KEY key, TYPE obj) {
		if(!this.contains(obj)) {
			obj.setOwningCollection(this);
			super.put(key, obj);
		}
	}

	@Override
	public TYPE put(KEY key, TYPE obj) {
		try {
			// When the id is already present, nothing is stored again and only #UPDATED is
			// published, so the earlier stored instance stays in place.
			if(!this.contains(obj)) {
				obj.setOwningCollection(this);
				super.put(key, obj);
				this.publish("#CREATED", obj);
			}else {
				this.publish("#UPDATED", obj);
			}
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			// Null means storing or publishing threw.
			return null;
		}
	}
	
	private KEY getKey(TYPE obj) throws Exception{
		return keyAccessor.apply(obj);
	}

	@Override
	public void delete(TYPE obj) {
		try {
			if(this.contains(obj)) {
				// Removal uses the accessor's key, while membership was tested by id.
				super.remove(this.getKey(obj));
				this.publish("#DELETED", obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * New and known elements are split by id before anything is inserted. Only the two list events
	 * are published, even when a list is empty.
	 */
	public void saveAll(List<TYPE> col) {
		ArrayList<TYPE> created = new ArrayList<TYPE>();
		ArrayList<TYPE> updated = new ArrayList<TYPE>();
		for(TYPE element:col) {
			if(this.contains(element)) {
				updated.add(element);
			}else {
				created.add(element);
			}
		}
		for(TYPE element:created) {
			try {
				// Two new elements with the same id both go into created, but basicPut stores only
				// the first. A failed put is printed, and that element still appears in the
				// #CREATED list.
				this.basicPut(this.getKey(element), element);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.publish("#CREATED", created);
		this.publish("#UPDATED", updated);
	}

	public void deleteAll(List<TYPE> col) {
		ArrayList<TYPE> deleted = new ArrayList<TYPE>();
		try {
			// An exception ends the loop, and the published list holds the elements reached so
			// far, including the one whose removal threw.
			for(TYPE element:col){
				if(this.contains(element)) {
					deleted.add(element);
					super.remove(this.getKey(element));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.publish("#DELETED", deleted);
	}

	@Override
	public TYPE atId(String id) {
		TYPE newElement = this.basicAtId(id);
		if(newElement == null) {
			// For an unknown id this returns a new element that carries the id but is not stored;
			// the caller must save it. It is null if create fails.
			newElement = this.create();
			if(newElement != null)
				newElement.setId(id);
		}
		return newElement;
	}

	@Override
	public TYPE basicAtId(String id) {
		for(TYPE element: this.values()) {
			if(element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public OWNER getOwner() {
		return owner;
	}

	@Override
	public boolean contains(Object ownedObject) {
		try {
			// A null argument, or one that is not IOwnedN, throws inside and reads as not
			// contained.
			return this.basicAtId(((IOwnedN<?,?>)ownedObject).getId())!= null;
		}catch(Exception e) {
			return false;
		}
	}

	public IMessageHub getMessageHub() {
		return this.getOwner().getMessageHub();
	}

	@Override
	public void basicSave(TYPE element) {
		if(!this.contains(element)) {
			try {
				this.basicPut(this.getKey(element), element);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public void basicSaveAll(List<TYPE> col) {
		for(TYPE element:col) {
			this.basicSave(element);
		}
	}

	/**
	 * Rethrows any throwable without having to declare it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves unchanged. At call sites T is
		// inferred as RuntimeException, so no throws clause is needed.
		throw (T) thrown;
	}

}
