package com.alvitra.cli.tlp;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AlviTra fabric itself, one per runtime: its dataspaces and event consumers.
 * A raised event is printed and delivered at once to every matching consumer.
 */
public class Fabric {
    private static final ObjectMapper MAPPER = JSONSerializerFactory.FIELD_MAPPER;

    private final Map<String, Set<String>> dataspaces = new TreeMap<>();
    private final List<Consumer> consumers = new CopyOnWriteArrayList<>();

    public void addDataspace(DataspaceType type, String name, Set<String> collections) {
        dataspaces.put(type + " " + name, collections);
    }

    /** Null when there is no such dataspace. */
    Set<String> getCollections(DataspaceType type, String name) {
        return dataspaces.get(type + " " + name);
    }

    public Map<String, Set<String>> getDataspaces() { return dataspaces; }

    void addConsumer(FabricEventListener listener, String pattern, EventScope scope) {
        consumers.add(new Consumer(listener, pattern.split("\\."), scope));
    }

    void raise(DataEvent event, EventScope scope) throws FabricEventDispatcherException {
        System.out.println(describe(event, scope));
        String[] id = event.getEventId().split("\\.");
        for (Consumer consumer : consumers) {
            if (consumer.scope != scope || !matches(consumer.pattern, 0, id, 0))
                continue;
            try {
                consumer.listener.onEvent(event);
            } catch (FabricEventException e) {
                throw new FabricEventDispatcherException("A consumer of " + event.getEventId() + " failed: " + e.getMessage(), e);
            }
        }
    }

    /** '#' stands for any number of segments, '*' for exactly one. */
    private static boolean matches(String[] pattern, int p, String[] id, int i) {
        if (p == pattern.length)
            return i == id.length;
        if (pattern[p].equals("#"))
            return matches(pattern, p + 1, id, i) || (i < id.length && matches(pattern, p, id, i + 1));
        return i < id.length && (pattern[p].equals("*") || pattern[p].equals(id[i])) && matches(pattern, p + 1, id, i + 1);
    }

    private static String describe(DataEvent event, EventScope scope) {
        String data;
        try {
            data = MAPPER.writeValueAsString(event.getData());
        } catch (Exception e) {
            data = String.valueOf(event.getData());
        }
        return "event " + event.getEventId() + " scope=" + scope + " key=" + event.getEventKey() + " correlationId="
                + event.getCorrelationId() + " properties=" + event.getProperties() + " data=" + data;
    }

    private record Consumer(FabricEventListener listener, String[] pattern, EventScope scope) {
    }
}
