package com.alvitra.service.osf.clients;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;

/** Stand-in for the AlviTra fabric: told of a client connection's state changes. */
public interface StateNotificationEventListener {
    void onEvent(ConnectionStateChangeAdvisory advisory);
}
