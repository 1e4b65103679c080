package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IOwner;
import com.melsatix.mission.base.interfaces.IRoot;
import com.melsatix.mission.base.interfaces.Initializable;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owned object that holds its owner directly instead of an owning collection. save only publishes
 * #UPDATED, and delete does nothing.
 */
public class OwnedSingleton<TYPE extends IOwned<TYPE, OWNER>,OWNER extends IOwned<OWNER,?>> implements IOwned<TYPE,OWNER>,Initializable<TYPE> {

	private static final long serialVersionUID = 1L;
	/**
	 * Separate counter; ids start at the subclass's simple name followed by -100000.
	 */
	private static final AtomicLong maxId = new AtomicLong(100000);

	protected String id;
	protected OWNER owner;

	public OwnedSingleton() {}

	public OwnedSingleton(OWNER owner) {
		super();
		this.owner = owner;
	}

	protected synchronized String _nextId() {
	    return (this.getClass().getSimpleName() + "-" + maxId.getAndIncrement()).intern();
	}
	
	public String getPublisherId() {
		return this.getId();
	}

	public String getId() {
		if(this.id == null) {
			this.id = this._nextId();
		}
		return this.id;
	}

	public void setId(String id) {
		// Interned, unlike the other setId methods. A null id throws here.
		this.id = id.intern();
	}

	@Override
	public IRoot getRoot(){
		IOwner owner = this.getOwner();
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
		// True only while the whole owner chain exists; it is never stored in a collection itself.
		return this.getOwner() != null && this.getOwner().exists();
	}

	public void setOwner(OWNER owner) {
		this.owner = owner;
	}

	public OWNER getOwner(){
		return owner;
	}

	@Override
	public TYPE initializeFromStrings(Iterator<String> iterator) {
		// Subclasses must override both initializers.
		throw new Error("Subclass Responsibility");
	}

	@Override
	public TYPE initializeFromObjects(Object[] objects) {
		throw new Error("Subclass Responsibility");
	}

	public void save() {
		this.publish("#UPDATED",this);
	}

	public void delete(){
	}

	@Override
	public IMessageHub getMessageHub() {
		return this.getOwner().getMessageHub();
	}
}
