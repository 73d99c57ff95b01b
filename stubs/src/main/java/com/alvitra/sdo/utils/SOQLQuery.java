package com.alvitra.sdo.utils;

/** Stand-in for the AlviTra fabric: a SOQL query kept as a repository object or sent to a service. */
public class SOQLQuery {
    private String query;

    public SOQLQuery() {
    }

    public SOQLQuery(String query) {
        this.query = query;
    }

    public String getQuery() { return query; }
}
