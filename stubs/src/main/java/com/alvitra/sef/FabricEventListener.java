package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;

/** Stand-in for the AlviTra fabric: a consumer of events. */
public interface FabricEventListener {
    void onEvent(ImmutableEventDatagram event) throws FabricEventException;
}
