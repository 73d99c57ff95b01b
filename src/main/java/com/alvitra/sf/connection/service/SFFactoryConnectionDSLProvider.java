/*
 * Registers the DSL commands of a Salesforce factory connection: set and get response format, list
 * collections, describe collection, and the shared show runtime context operation. After
 * registering them it activates the provider for the given service. Each operation defines its
 * syntax in its constructor and turns a parsed DSLStatement into its own Definition statement in
 * convertDslToSl. Its onInvoke then acts on that Definition through the callable service and its
 * connection. A common base class tags every syntax with "salesforce" and rethrows invocation
 * errors as plain exceptions.
 */
package com.alvitra.sf.connection.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Iterator;

public class SFFactoryConnectionDSLProvider extends AbstractDSLProvider<SFConnectionService>
{
    /**
     * Provider name passed to the base class.
     */
    private static final String NAME = "SFFactoryConnectionDSLProvider";

    /**
     * activate is called only after all five operations are registered.
     */
    SFFactoryConnectionDSLProvider(SFConnectionService callable)
    {
        super(NAME, callable);

        registerOperation(new SetSFResponseFormatOperation());
        registerOperation(new GetSFResponseFormatOperation());
        registerOperation(new SFListCollectionsOperation());
        registerOperation(new SFDescribeCollectionsOperation());

        registerOperation(new ShowRuntimeContextOperation());

        activate(callable);

    }


    protected RuntimeContext getRuntimeContext()
    {
        return RuntimeContext.getInstance();
    }


    /**
     * Prefix naming the tags file for this provider.
     */
    protected String getTagsFilePrefix()
    {
        return "SalesforceConnection";
    }


    static abstract class AbstractSFFactoryConnectionOperation extends AbstractDSLOperation<SFConnectionService>
    {
        /**
         * The base creates the syntax object here, so each operation calls createDSLSyntax before
         * it sets an action, modifiers or a description.
         */
        @Override
        protected void createDSLSyntax(String name)
        {
            super.createDSLSyntax(name);
            this.syntax.addTag("salesforce");
        }


        public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            try
            {
                return this.onInvoke(statement, session, timeout);
            }
            catch(Exception exception)
            {
                // Only the message is kept, so the original exception type and its stack trace are
                // lost to the caller.
                throw new Exception(exception.getMessage());
            }
        }

        protected abstract SLResponse onInvoke(SLStatement statement, MFSession session, long timeout) throws Exception;
    }

    static class SetSFResponseFormatOperation extends AbstractSFFactoryConnectionOperation
    {
        public static final String NAME = "set response format";

        public SetSFResponseFormatOperation()
        {
            createDSLSyntax(NAME);

            this.syntax.setAction("SET RESPONSE FORMAT");
            // The format is limited to "json" or "rowset".
            this.syntax.addModifier((AbstractModifier)new ChoiceModifier("ResponseFormat").addPossibleValues(new String[] {"json", "rowset"}).setSyntaxHint(SyntaxHint.SPACE));
            this.syntax.setDescription("Sets response format of SOQL queries.");

        }


        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            // Stores the chosen modifier token, for example "json", as given.
            return new Definition(statement.getModifier("ResponseFormat").getToken());
        }


        protected SLResponse onInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            Definition definition = (Definition)statement;

            // The format is stored on the shared service, so it affects every later SOQL query
            // sent through the lexicon processor.
            this.callable.setResponseFormat(definition.responseFormat);
            return new SLResponse();
        }

        static class Definition extends AbstractSLStatement
        {
            private String responseFormat;

            protected Definition(String responseFormat)
            {
                super(NAME);
                this.responseFormat = responseFormat;
            }
        }
    }

    static class GetSFResponseFormatOperation extends AbstractSFFactoryConnectionOperation
    {
        public static final String NAME = "get response format";

        public GetSFResponseFormatOperation()
        {
            createDSLSyntax(NAME);

            this.syntax.setAction("GET RESPONSE FORMAT");
            this.syntax.setDescription("Gets response format of SOQL queries.");
        }


        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition();
        }


        protected SLResponse onInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            // Returns the service's current format, which is "rowset" until it is set.
            return new SLResponse(this.callable.getResponseFormat());
        }

        static class Definition extends AbstractSLStatement
        {
            protected Definition()
            {
                super(NAME);
            }
        }
    }

    static class  SFListCollectionsOperation extends AbstractSFFactoryConnectionOperation
    {
        public static final String NAME = "list collections";

        public SFListCollectionsOperation()
        {
            createDSLSyntax(NAME);

            this.syntax.setAction(NAME);
            this.syntax.setDescription("List Salesforce objects.");
        }


        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition();
        }


        protected SLResponse onInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            // One-column result with one row for each sobject name the accessor lists.
            RowSet result = new RowSet(createResultDescriptor());

            for(String name: this.callable.getConnection().createSobjectAccessor().listSobjectNames())
            {
                result.addToRowSet(new Object[] {name});
            }

            return new SLResponse(result);
        }


        static RowMetaData createResultDescriptor()
        {
            RowMetaData result = new RowMetaData(10);

            addColumn(result, "Collection Name");

            return result;
        }

        static class Definition extends AbstractSLStatement
        {
             protected Definition()
             {
                super(NAME);
             }
        }
    }

    static class SFDescribeCollectionsOperation extends AbstractSFFactoryConnectionOperation
    {
        public static final String NAME = "describe collection";

        public SFDescribeCollectionsOperation()
        {
            createDSLSyntax(NAME);

            this.syntax.setAction(NAME)
                    .addActionParameter(new IdentifierParameter("CollectionName"));
            // FOR ID takes an optional ID identifier, and AS JSON is an optional flag.
            this.syntax.addModifier((AbstractModifier)((Modifier)new Modifier("FOR ID")
                    .addParameter(new IdentifierParameter("ID"))).setRequired(false));
            this.syntax.addModifier((AbstractModifier)new Modifier("AS JSON").setRequired(false));
            this.syntax.setDescription("Describes Salesforce collection object.");
        }


        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            // id is null when FOR ID is absent, and asJSON is true only when the AS JSON modifier
            // is present.
            return new Definition(statement.getParameter("CollectionName").getValue(), statement.existsParameter("ID")? statement.getParameter("ID").getValue() : null, statement.existsModifier("AS JSON"));
        }


        protected SLResponse onInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            Definition definition = (Definition)statement;

            // describeObject returns JSON text, which is parsed into a tree that both output forms
            // use.
            String collectionJson = this.callable.getConnection().createSobjectAccessor().describeObject(definition.collectionName, definition.id);
            ObjectMapper mapper = JSONSerializerFactory.getInstance().getDefaultEmptyMapper();
            JsonNode tree = mapper.readTree(collectionJson);

            // With AS JSON, the whole description is returned pretty printed instead of as a
            // table.
            if(definition.asJSON)
            {
                String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
                return new SLResponse(json);
            }

            // Without it, there is one row per field with four columns.
            RowSet rowSet = new RowSet(new RowMetaData()
                                         .addColumn("Name", String.class)
                                         .addColumn("Type", String.class)
                                         .addColumn("Nullable", boolean.class)
                                         .addColumn("User-Defined", boolean.class));
            // The description is expected to contain a "fields" array.
            JsonNode fieldsNode = tree.get("fields");

            for(Iterator<JsonNode> fieldsIterator = fieldsNode.elements(); fieldsIterator.hasNext();)
            {
                JsonNode field = fieldsIterator.next();
                // A missing property becomes "" or false. For example, name "Region__c", type
                // "string" and nillable true give the row ["Region__c", "string", true, true].
                JsonNode name = field.get("name");
                JsonNode type = field.get("type");
                JsonNode nillable = field.get("nillable");

                // Custom Salesforce fields carry the "__c" suffix
                rowSet.addToRowSet(new Object[] {
                        name != null? name.asText() : "",
                        type != null? type.asText() : "",
                        nillable != null? nillable.asBoolean() : false,
                        name != null? name.asText().endsWith("__c") : false
                });
            }

            return new SLResponse(rowSet);
        }

        static class Definition extends AbstractSLStatement
        {
            /**
             * Package-private so onInvoke can read the fields directly.
             */
            String collectionName;

            String id;

            private boolean asJSON;

            protected Definition(String collectionName, String id, boolean asJSON)
            {
                super(NAME);
                this.collectionName = collectionName;
                this.id = id;
                this.asJSON = asJSON;
            }
        }
    }
}
