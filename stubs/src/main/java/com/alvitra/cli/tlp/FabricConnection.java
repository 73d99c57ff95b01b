package com.alvitra.cli.tlp;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the AlviTra fabric: a connection to the fabric, for dataspaces and events. */
public class FabricConnection {
    private final Fabric fabric;
    private final List<String> boundEventIds = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    FabricConnection(Fabric fabric) {
        this.fabric = fabric;
    }

    public void open() {
        open = true;
    }

    public void close() throws FabricConnectionException {
        open = false;
    }

    public DataspaceAccessor createDataspaceAccessor(DataspaceType type, String name) throws FabricConnectionException, DataspaceComponentException {
        checkOpen();
        Set<String> collections = fabric.getCollections(type, name);
        if (collections == null)
            throw new DataspaceComponentException("No " + type + " dataspace '" + name + "'.");
        return new DataspaceAccessor(collections);
    }

    public List<String> listBoundEventIds() throws FabricConnectionException {
        checkOpen();
        return new ArrayList<>(boundEventIds);
    }

    public void bindProducerFor(String eventId) throws FabricConnectionException {
        checkOpen();
        boundEventIds.add(eventId);
    }

    /** The event id must be bound first. */
    public void raiseEvent(DataEvent event, EventScope scope, long timeToLive)
            throws FabricConnectionException, FabricUnboundEventException, FabricEventDispatcherException {
        checkOpen();
        if (!boundEventIds.contains(event.getEventId()))
            throw new FabricUnboundEventException("No producer is bound for event " + event.getEventId() + ".");
        fabric.raise(event, scope);
    }

    /** The listener gets every event of the scope whose id matches the pattern ('#', '*'). */
    public void createEventConsumer(String name, FabricEventListener listener, String pattern, String selector,
            EventScope scope, boolean autoStart) throws FabricConnectionException {
        checkOpen();
        fabric.addConsumer(listener, pattern, scope);
    }

    private void checkOpen() throws FabricConnectionException {
        if (!open)
            throw new FabricConnectionException("The fabric connection is not open.");
    }
}
