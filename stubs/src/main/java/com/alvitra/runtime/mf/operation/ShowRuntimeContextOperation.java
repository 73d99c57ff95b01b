package com.alvitra.runtime.mf.operation;

import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/** Stand-in for the AlviTra fabric: "show runtime context" lists the runtime's contents, a row each. */
public class ShowRuntimeContextOperation extends AbstractDSLOperation<Object> {
    private static final String NAME = "show runtime context";
    private static final ObjectMapper MAPPER = JSONSerializerFactory.FIELD_MAPPER;

    public ShowRuntimeContextOperation() {
        createDSLSyntax(NAME);
        syntax.setAction(NAME).setDescription("Lists the runtime's factories, services, aliases, repository objects and dataspaces.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) {
        return new AbstractSLStatement(NAME) {
        };
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        RuntimeContext runtime = RuntimeContext.getInstance();
        RowSet rows = new RowSet(new RowMetaData().addColumn("Kind", String.class).addColumn("Name", String.class).addColumn("Value", String.class));
        runtime.getClientFactories().forEach((name, factory) -> rows.addToRowSet(new Object[] { "factory", name, factory.getProperty("connection") }));
        runtime.getServices().forEach((name, service) -> rows.addToRowSet(new Object[] { "service", name, service.getVersion() }));
        runtime.getSemanticAliasManager().getAliases().forEach((name, type) -> rows.addToRowSet(new Object[] { "alias", name, type.getName() }));
        for (Map.Entry<String, Object> object : runtime.getRepositoryAccessor().getObjects().entrySet())
            rows.addToRowSet(new Object[] { "repository", object.getKey(), MAPPER.writeValueAsString(object.getValue()) });
        runtime.getFabric().getDataspaces().forEach((name, collections) -> rows.addToRowSet(new Object[] { "dataspace", name, String.join(",", collections) }));
        return new SLResponse(rows);
    }
}
