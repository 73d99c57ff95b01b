package com.alvitra.sdo.rowset;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the AlviTra fabric: one row's values by column name. */
public class Row {
    private final RowMetaData meta;
    private final Map<String, Object> values = new HashMap<>();

    public Row(RowMetaData meta) {
        this.meta = meta;
    }

    public void setColumn(String name, Object value) {
        values.put(checked(name), value);
    }

    public Object getColumn(String name) {
        return values.get(checked(name));
    }

    private String checked(String name) {
        if (!meta.hasColumn(name))
            throw new IllegalArgumentException("Unknown column '" + name + "'.");
        return name;
    }
}
