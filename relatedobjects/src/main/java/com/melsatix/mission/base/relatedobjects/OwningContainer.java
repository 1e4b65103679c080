/*
 * Acts as the root of the ownership tree: it supplies the message hub and holds services both in a
 * keyed map and in a start-order list. start runs once: it starts the hub, saves each listed
 * service into the map, then starts the services in list order. Services added later join the list
 * and, if the container has already started, are saved and started at once.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IRoot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class OwningContainer extends OwnedObject<OwningContainer, OwningContainer> implements IRoot, Serializable{

	private static final long serialVersionUID = 1L;

	protected transient IMessageHub messageHub;
	/**
	 * Hides OwnedObject's id: getPublisherId returns this value, while the inherited getId reads
	 * OwnedObject's field.
	 */
	protected final String id = UUID.randomUUID().toString().intern();
	protected final OwnedHashMap<String, IOwnedService, OwningContainer> services;
	protected final List<IOwnedService> startOrder;
	protected boolean started = false;

	public OwningContainer(IMessageHub messageHub, List<IOwnedService> newServices) {
		// Services are keyed by getServiceIdentifier, so a FooService with id "7" sits under
		// "FooService(7)". The null creator makes services.create return null.
		services = new OwnedHashMap<String, IOwnedService, OwningContainer>(service->service.getServiceIdentifier(), null, this);
		// This is a copy, so later adds leave the caller's list untouched.
		startOrder = new ArrayList<IOwnedService>(newServices);
		this.messageHub = messageHub;
	}

	@Override
	public IMessageHub getMessageHub() {return messageHub;}

	public void start() throws Exception {
		// started is set only after every service starts. If one throws, it stays false, and a
		// later start repeats the hub start and the saves, where known services publish #UPDATED.
		if(!this.started) {
			messageHub.start();
			this.saveServices();
			this.startServices();
			started = true;
		}
	}

	public void startServices() throws Exception{
		for(IOwnedService service: startOrder) {
			service.start();
		}
	}

	public void saveServices() {
		startOrder.forEach((IOwnedService s)->services.save(s));
	}

	public void addService(IOwnedService service) throws Exception {
		// Appended even before start, so start later saves and starts it in order with the rest.
		startOrder.add(service);
		if(started) {
			services.save(service);
			service.start();
		}
	}
	
	public void addServices(List<IOwnedService> newServices) throws Exception {
		for(IOwnedService s:newServices) {
			addService(s);
		}
	}

	@Override
	public String getPublisherId() {return this.id;}

	@Override
	public boolean isRoot() {
		return true;
	}

	@Override
	public IRoot getRoot(){
		return this;
	}

	@Override
	public boolean exists(){
		return true;
	}

	/**
	 * The root is held by no collection, so saving does nothing.
	 */
	@Override
	public void save() { }

	@Override
	public OwningContainer initializeFromStrings(Iterator<String> iterator) { return null; }

	@Override
	public OwningContainer initializeFromObjects(Object[] iterator) { return null; }

	@Override
	public boolean hasBeenSaved() {return false;}

	@Override
	public IOwned<?, ?> getHighestUnsavedOwner() {return null;}

	@Override
	public void delete() {}

	@Override
	public OwningContainer getOwner() {return null;}

}
