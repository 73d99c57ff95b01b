package com.alvitra.sdo.event;

import com.alvitra.sdo.mf.admin.DatagramFactoryException;

/** Stand-in for the AlviTra fabric's event factory. */
public class EventDatagramFactory {
    private static final EventDatagramFactory INSTANCE = new EventDatagramFactory();

    public static EventDatagramFactory getInstance() {
        return INSTANCE;
    }

    public DataEvent createEvent(String eventId) throws DatagramFactoryException {
        if (eventId == null || eventId.isBlank())
            throw new DatagramFactoryException("An event needs an event id.");
        return new DataEvent(eventId);
    }
}
