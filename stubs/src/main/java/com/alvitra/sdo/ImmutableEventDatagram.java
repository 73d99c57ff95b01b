package com.alvitra.sdo;

/** Stand-in for the AlviTra fabric: an event as its consumers read it. */
public interface ImmutableEventDatagram {
    String getEventId();

    String getEventKey();

    String getCorrelationId();

    String getEventStringProperty(String name);
}
