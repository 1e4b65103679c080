package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IOwnedCollection;
import com.melsatix.mission.base.interfaces.IOwnedN;
import com.melsatix.mission.base.interfaces.IOwner;
import com.melsatix.mission.base.interfaces.IRoot;
import com.melsatix.mission.base.interfaces.Initializable;

import java.util.Iterator;
import java.util.UUID;

/**
 * Base for elements held in an OwnedHashMap or OwnedList. The owner is reached only through the
 * owning collection, which is transient and therefore null after deserialization.
 */
@SuppressWarnings("unchecked")
public abstract class OwnedObject<TYPE extends IOwnedN<TYPE, OWNER>, OWNER extends IOwned<OWNER, ?>> implements
		IOwnedN<TYPE, OWNER>,Initializable<TYPE> {

	private static final long serialVersionUID = 1L;
	protected String id;

	protected transient IOwnedCollection<TYPE, OWNER> owningCollection;

	protected String _nextId() {
		// Random UUID ids need no shared counter, unlike the collections' ids.
		return UUID.randomUUID().toString().intern();
	}
	
	public String getPublisherId() {
		return this.getId();
	}
	
	/**
	 * Returns the unique identifier of myself.
	 */
	@Override
	public String getId() {
		if(this.id == null) {
			this.id = this._nextId();
		}
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public IRoot getRoot(){
		IOwner owner = this.getOwner();
		// A root owner is returned directly. Otherwise the lookup goes one level up, so an object
		// without an owner throws NullPointerException here.
		if(owner!=null && owner.isRoot()) {
			return (IRoot)owner;
		}
		return this.getOwner().getRoot();
	}
	
	@Override
	public String toString(){
		return this.getClass().getSimpleName() + "(" + this.getDescription()+")";
	}
	
	public String getDescription() {
		return this.getId();
	}

	/**
	 * Saves myself with my owning collection; fails if there is none.
	 */
	@Override
	public void save() {
		if(this.getOwningCollection() == null) {
			throw new Error(this + " does not have an owning collection");
		}
		this.getOwningCollection().save((TYPE) this);
	}

	/**
	 * Returns true if there is a root somewhere in my owners, and I would be "findable" 
	 * if the root is searched for me. That is, I'm not "randomly saved" in some owner's
	 * collection. If I'm not in an owner's collection then I havent been saved.
	 */
	public boolean hasBeenSaved() {
		return this.getHighestUnsavedOwner() == null;
	}

	/**
	 * Walks up my owners while they exist. Returns null if the root is reached,
	 * otherwise the first object in the chain that does not exist.
	 */
	public IOwned<?,?> getHighestUnsavedOwner(){
		IOwned<?,?> current = this;
		// OwningContainer always exists and is root, so the walk ends once it is reached.
		while(current.exists()){
            current = current.getOwner();
            if(current.isRoot()) {
				return null;
            }
		}
		return current;
	}
	
	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public boolean exists(){
		// Unless getOwner is overridden, this branch is always false, because getOwner returns
		// null without a collection.
		if(this.getOwningCollection() == null) { 
			return this.getOwner() != null;
		}else {
			return this.getOwningCollection().contains(this);
		}
	}

	public void delete(){
		this.getOwningCollection().delete((TYPE) this);
	}

	@Override
	public OWNER getOwner(){
		if(this.getOwningCollection() == null) { 
			return null;
		}else {
			return (OWNER) this.getOwningCollection().getOwner();
		}
	}

	public IOwnedCollection<TYPE, OWNER> getOwningCollection() {
		return owningCollection;
	}

	@Override
	public void setOwningCollection(IOwnedCollection<TYPE, OWNER> owningCollection) {
		this.owningCollection = owningCollection;
	}

	@Override
	public TYPE initializeFromObjects(Object[] objects) {
		return (TYPE)this;
	}

	@Override
	public TYPE initializeFromStrings(Iterator<String> iterator) {
		// Subclasses read from lines must override this; the collections call save() on the
		// result.
		return null;
	}

}
