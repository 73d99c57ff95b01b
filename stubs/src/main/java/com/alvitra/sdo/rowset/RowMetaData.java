package com.alvitra.sdo.rowset;

import com.alvitra.lib.utils.SQLType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the AlviTra fabric: the ordered, typed columns of a row set. */
public class RowMetaData {
    private final Map<String, Object> columnTypes = new LinkedHashMap<>();
    private int capacity;

    public RowMetaData() {
    }

    public RowMetaData(int capacity) {
        this.capacity = capacity;
    }

    public RowMetaData addColumn(String name) {
        return addColumn(name, Object.class);
    }

    public RowMetaData addColumn(String name, SQLType type) {
        columnTypes.put(name, type);
        return this;
    }

    public RowMetaData addColumn(String name, Class<?> type) {
        columnTypes.put(name, type);
        return this;
    }

    public List<String> getColumnNames() { return new ArrayList<>(columnTypes.keySet()); }

    public boolean hasColumn(String name) { return columnTypes.containsKey(name); }

    public void setCapacity(int capacity) { this.capacity = capacity; }
}
