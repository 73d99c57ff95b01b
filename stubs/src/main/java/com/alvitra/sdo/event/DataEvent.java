package com.alvitra.sdo.event;

import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the AlviTra fabric: an event carrying a data object. */
public class DataEvent implements ImmutableEventDatagram {
    private final String eventId;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private String eventKey;
    private String eventGroupId;
    private String correlationId;
    private Object data;

    DataEvent(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() { return eventId; }

    public String getEventKey() { return eventKey; }

    public void setEventKey(String eventKey) { this.eventKey = eventKey; }

    public void setEventGroupId(String eventGroupId) { this.eventGroupId = eventGroupId; }

    public String getCorrelationId() { return correlationId; }

    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }

    public String getEventStringProperty(String name) { return properties.get(name); }

    public void setEventStringProperty(String name, String value) { properties.put(name, value); }

    public Map<String, String> getProperties() { return properties; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }
}
