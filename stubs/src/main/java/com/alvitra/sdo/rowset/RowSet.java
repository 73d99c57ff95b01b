package com.alvitra.sdo.rowset;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AlviTra fabric: rows under one set of columns. */
public class RowSet {
    private final RowMetaData meta;
    private final List<Row> rows = new ArrayList<>();

    public RowSet(RowMetaData meta) {
        this.meta = meta;
    }

    public void addToRowSet(Row row) {
        rows.add(row);
    }

    /** The values are in column order. */
    public void addToRowSet(Object[] values) {
        Row row = new Row(meta);
        List<String> names = meta.getColumnNames();
        for (int i = 0; i < values.length; i++)
            row.setColumn(names.get(i), values[i]);
        rows.add(row);
    }

    public RowMetaData getMeta() { return meta; }

    public RowMetaData getRowMetaData() { return meta; }

    public List<Row> getRows() { return rows; }
}
