package com.alvitra.sef.enums;

/** Stand-in for the AlviTra fabric: the scope an event is raised in and a consumer listens to. */
public enum EventScope {
    GLOBAL, OBSERVABLE
}
