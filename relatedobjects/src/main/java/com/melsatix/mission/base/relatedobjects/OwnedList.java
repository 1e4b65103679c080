/*
 * Keeps owned elements in an array list in insertion order and reports each change on the owner's
 * message hub. create builds an element through the creator and points it back at this list, so
 * the element's save comes back through save. Membership is tested by id with a linear scan. It
 * decides whether save, delete and the bulk methods publish #CREATED, #UPDATED or #DELETED, while
 * basicSave and basicSaveAll store without publishing. Unlike the map version, create throws when
 * the creator is missing or fails instead of returning null.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.fileutils.FileUtil;
import com.melsatix.mission.base.interfaces.ExSupplier;
import com.melsatix.mission.base.interfaces.ICreate;
import com.melsatix.mission.base.interfaces.IFollow;
import com.melsatix.mission.base.interfaces.ILog;
import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IOwnedCollection;
import com.melsatix.mission.base.interfaces.IOwnedN;
import com.melsatix.mission.base.interfaces.IRoot;
import com.melsatix.mission.base.interfaces.ISend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

@SuppressWarnings("unchecked")
public class OwnedList<TYPE extends IOwnedN<TYPE, OWNER>, OWNER extends IOwned<OWNER, ?>> extends ArrayList<TYPE>
		implements IOwnedCollection<TYPE, OWNER>, ICreate<TYPE>, Serializable, ISend, ILog, IFollow {

	private static final long serialVersionUID = 1L;
	/**
	 * This counter is separate from the map's, so the first id is "OwnedList-100000".
	 */
	private static final AtomicLong maxId = new AtomicLong(100000);

	
	protected String id;
	protected transient ExSupplier<TYPE> creator;

	protected transient OWNER owner;


	/**
	 * Leaves creator and owner null: create throws and getMessageHub fails until a subclass sets
	 * them.
	 */
	public OwnedList() {
		super();
	}

	protected synchronized String _nextId() {
		return (this.getClass().getSimpleName() + "-" + maxId.getAndIncrement()).intern();
	}

	public String getPublisherId() {
		return this.getId();
	}

	public String getId() {
		if (this.id == null) {
			this.id = this._nextId();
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
		// Each row makes a new element, fills it from its cells and saves it here. The second
		// function reads the first cell and compares it with tag, ignoring case.
		new FileUtil("").doWithIterator(iterator,
				(cells) -> {this.create().initializeFromStrings(cells).save();},
				(cells) -> {return cells.next().equalsIgnoreCase(tag);});
	}

	public void initializeFromObjects(Iterator<Object[]> rowsIterator) {
		Consumer<Object[]> doForEach = object -> {this.create().initializeFromObjects(object).save();};
		Object[] objects = null;
		try {
			// Stops at the end of the iterator or at the first null row.
			while (rowsIterator.hasNext() && (objects = rowsIterator.next()) != null) {doForEach.accept(objects);}
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	public OwnedList(Class<TYPE> type, OWNER owner) {
		super();
		this.creator = () -> {
			try {
				return type.newInstance();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		};
		this.owner = owner;
	}

	public OwnedList(ExSupplier<TYPE> creator, OWNER owner) {
		super();
		this.creator = creator;
		this.owner = owner;
	}

	@Override
	public TYPE create() {
		TYPE newInst = null;
		try {
			newInst = creator.get();
		} catch (Exception e) {
			// A failing creator, or a null one through its NullPointerException, propagates
			// unwrapped.
			throw sneakyThrow(e);
		}
		newInst.setOwningCollection(this);
		return newInst;
	}

	@Override
	public void save(TYPE obj) {
		if (!this.contains(obj)) {
			obj.setOwningCollection(this);
			// New elements are appended at the end. A known id only publishes #UPDATED, and the
			// stored instance stays.
			this.add(obj);
			this.publish("#CREATED", obj);
		} else {
			this.publish("#UPDATED", obj);
		}
	}

	@Override
	public void delete(TYPE obj) {
		if (this.contains(obj)) {
			// The stored instance with obj's id is removed, so obj may be a different instance
			// that carries the same id.
			super.remove(this.basicAtId(obj.getId()));
			this.publish("#DELETED", obj);
		}
	}

	public void saveAll(List<TYPE> col) {
		ArrayList<TYPE> created = new ArrayList<>();
		ArrayList<TYPE> updated = new ArrayList<>();
		// Two new elements with the same id both go into created, and addAll stores both, because
		// membership is checked against the list before anything is added.
		for (TYPE element : col) {
			if (this.contains(element)) {
				updated.add(element);
			} else {
				// The owning collection is set before addAll so every stored element routes its
				// save here.
				element.setOwningCollection(this);
				created.add(element);
			}
		}
		super.addAll(created);
		this.publish("#CREATED", created);
		this.publish("#UPDATED", updated);
	}

	public void basicSaveAll(List<TYPE> col) {
		for (TYPE element : col) {
			this.basicSave(element);
		}
	}

	@Override
	public void basicSave(TYPE element) {
		if (!this.contains(element)) {
			element.setOwningCollection(this);
			super.add(element);
		}
	}

	public void deleteAll(List<TYPE> col) {
		ArrayList<TYPE> deleted = new ArrayList<TYPE>();
		for (TYPE element : col) {
			if (this.contains(element)) {
				deleted.add(element);
			}
		}
		// The stored element with each deleted id is removed, as membership above was tested by id.
		deleted.forEach(element -> super.remove(this.basicAtId(element.getId())));
		this.publish("#DELETED", deleted);
	}

	@Override
	public TYPE atId(String id) {
		TYPE newElement = this.basicAtId(id);
		if (newElement == null) {
			newElement = this.create();
			// For an unknown id this returns a new element with that id that is not yet stored;
			// the caller must save it.
			newElement.setId(id);
		}
		return newElement;
	}

	@Override
	public TYPE basicAtId(String id) {
		for (TYPE element : this) {
			if (element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public OWNER getOwner() {
		return this.owner;
	}

	@Override
	public boolean contains(Object ownedObject) {
		try {
			// A null argument, or one that is not IOwnedN, throws inside and reads as not
			// contained.
			return this.basicAtId(((IOwnedN<?, ?>) ownedObject).getId()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public IMessageHub getMessageHub() {
		return this.getOwner().getMessageHub();
	}

	/**
	 * Rethrows any throwable without having to declare it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast lets a checked throwable leave without a throws clause.
		throw (T) thrown;
	}

}
