package com.alvitra.service.osf.clients;

import com.alvitra.sdo.excp.ClientException;

/** Stand-in for the AlviTra fabric: told of a client connection's errors. */
public interface ExceptionEventListener {
    void onEvent(ClientException exception);
}
