package com.alvitra.runtime;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SOQLQuery;
import com.alvitra.sef.factory.connection.FactoryConnectionComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionMFSession;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AlviTra fabric's console, the fabric's part and no more: it loads a deployment
 * file into the runtime, starts its services, opens a session on a connection service and runs
 * typed lines: let, exec(...), call, and anything else through the session's lexicon processor.
 */
public class FabricConsole {
    private static final ObjectMapper MAPPER = JSONSerializerFactory.FIELD_MAPPER;
    private static final Pattern LET = Pattern.compile("let\\s+(\\w+)\\s*=\\s*(.+)", Pattern.DOTALL);
    private static final Pattern CALL = Pattern.compile("call\\s+(\\w+)\\s+(\\w+)(?:\\s+([\\w.]+))?\\s*(\\{.*\\})?\\s*", Pattern.DOTALL);
    private static final long TIMEOUT = 30000L;

    private final Properties deployment;
    private final RuntimeContext runtime = RuntimeContext.reset();
    private final Map<String, ServiceContext> serviceContexts = new HashMap<>();
    private final Map<String, Object> variables = new HashMap<>();
    private final JSONSerializer serializer =
            JSONSerializer.builder().setAliasManager(runtime.getSemanticAliasManager()).setJsonNotationLevel(JsonNotationLevel.NONE).build();
    private FactoryConnectionService connectionService;
    private FactoryConnectionMFSession session;

    /** Loads the deployment into a new runtime: aliases, factories, repository, dataspaces and services. */
    public FabricConsole(Properties deployment) throws ReflectiveOperationException {
        this.deployment = deployment;
        Map<String, Map<String, String>> factories = new HashMap<>();
        Map<String, Map<String, String>> services = new HashMap<>();
        for (String key : deployment.stringPropertyNames()) {
            String value = deployment.getProperty(key).trim();
            String[] parts = key.split("\\.", 3);
            switch (parts[0]) {
                case "alias" -> runtime.getSemanticAliasManager().addAlias(key.substring("alias.".length()), Class.forName(value));
                case "factory" -> factories.computeIfAbsent(parts[1], name -> new HashMap<>()).put(parts[2], value);
                case "service" -> services.computeIfAbsent(parts[1], name -> new HashMap<>()).put(parts[2], value);
                case "repository" -> runtime.getRepositoryAccessor().storeObject(key.substring("repository.".length(), key.lastIndexOf('.')),
                        key.substring(key.lastIndexOf('.') + 1), new SOQLQuery(value));
                case "dataspace" -> runtime.getFabric().addDataspace(DataspaceType.valueOf(parts[1]), parts[2],
                        new LinkedHashSet<>(List.of(value.split("\\s*,\\s*"))));
                default -> {
                }
            }
        }
        factories.forEach((name, properties) -> runtime.getClientFactories().put(name, new ClientFactory(name, properties)));
        for (String name : deployment.getProperty("services", "").split("\\s*,\\s*")) {
            if (name.isEmpty())
                continue;
            Map<String, String> properties = services.getOrDefault(name, new HashMap<>());
            if (!properties.containsKey("class"))
                throw new IllegalArgumentException("Service '" + name + "' has no service." + name + ".class.");
            AbstractService service = (AbstractService) Class.forName(properties.remove("class")).getDeclaredConstructor().newInstance();
            runtime.getServices().put(name, service);
            serviceContexts.put(name, new ServiceContext(name, service.getClass().getSimpleName(), properties));
        }
    }

    /** Inits and starts each service in order, then opens the session on console.connection's factory. */
    public void start() throws Exception {
        for (Map.Entry<String, AbstractService> entry : runtime.getServices().entrySet()) {
            try {
                entry.getValue().init(serviceContexts.get(entry.getKey()));
                entry.getValue().start();
                System.out.println("started " + entry.getKey() + ": " + entry.getValue().getVersion());
            } catch (Exception e) {
                System.out.println("error: service " + entry.getKey() + " did not start: " + e.getMessage());
            }
        }
        String factory = deployment.getProperty("console.connection");
        if (factory != null) {
            connectionService = ((UsableClientConnection) runtime.getClientFactories().get(factory).createConnection()).createConnectionService();
            connectionService.init();
            session = new FactoryConnectionMFSession(new FactoryConnectionComponent<>(connectionService));
        }
    }

    /** Destroys the services, then the session's connection service. */
    public void close() {
        for (Map.Entry<String, AbstractService> entry : runtime.getServices().entrySet()) {
            try {
                entry.getValue().destroy();
            } catch (Exception e) {
                System.out.println("error: service " + entry.getKey() + ": " + e.getMessage());
            }
        }
        if (connectionService != null)
            connectionService.destroy();
    }

    /** Runs one typed line and answers its result. */
    public Object execute(String line) throws Exception {
        Matcher matcher = LET.matcher(line);
        if (matcher.matches()) {
            variables.put(matcher.group(1), letValue(matcher.group(2)));
            return variables.get(matcher.group(1));
        }
        matcher = CALL.matcher(line);
        if (matcher.matches())
            return call(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
        if (session == null)
            throw new IllegalStateException("No connection service is open: set console.connection.");
        if (line.matches("(?is)exec\\s*\\(.*"))
            return exec(line);
        return connectionService.getLexiconProcessor().invoke(line, session, TIMEOUT);
    }

    /** 'text' is a string; TYPE {json} an object of that semantic type. */
    private Object letValue(String value) throws Exception {
        Lexer<Token> lexer = LexerFactory.createLexer(value);
        Token first = lexer.readToken();
        if (first.getType() == CommonTokenType.STRING && lexer.isAtEnd())
            return first.getValue();
        if (first.getType() == CommonTokenType.LITERAL)
            return serializer.deserialize(first.getValue(), value.substring(lexer.getCurrentPosition()));
        throw new IllegalArgumentException("Write let NAME = 'text' or let NAME = TYPE {json}.");
    }

    /** The connection service's parser reads the statement from just after "exec(". */
    private Object exec(String line) throws Exception {
        Lexer<Token> lexer = LexerFactory.createLexer(line);
        lexer.readToken("exec");
        lexer.readToken(CommonTokenType.OPEN_BRACKET);
        ExecutionStatement statement = connectionService.getExternalParser().parse(new ExternalParserContext<>(lexer));
        if (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET) || !lexer.isAtEnd())
            throw new IllegalArgumentException("Unexpected " + lexer.getCurrentToken() + " in exec(...).");
        ExternalExecutionContext context = new ExternalExecutionContext(connectionService, variables);
        return statement.execute(context, statement.resolveType(context));
    }

    /** The service's public method of that name, with no argument or with the JSON read as TYPE or as the parameter's class. */
    private Object call(String serviceName, String methodName, String type, String json) throws Exception {
        AbstractService service = runtime.getServices().get(serviceName);
        if (service == null)
            throw new IllegalArgumentException("No service '" + serviceName + "'.");
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != (json == null ? 0 : 1))
                continue;
            Object[] arguments = json == null ? new Object[0]
                    : new Object[] { type != null ? serializer.deserialize(type, json) : MAPPER.readValue(json, method.getParameterTypes()[0]) };
            try {
                return method.invoke(service, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new IllegalArgumentException("Service '" + serviceName + "' has no method " + methodName + (json == null ? "()." : "(argument)."));
    }

    /** A RowSet as a table, a String as it is, anything else as JSON; a failure as "error: message". */
    public static String format(Object result) throws Exception {
        if (result instanceof SLResponse response)
            return response.isSuccess() ? format(response.getResult()) : "error: " + response.getMessage();
        if (result == null)
            return "ok";
        if (result instanceof String text)
            return text;
        if (!(result instanceof RowSet rows))
            return MAPPER.writeValueAsString(result);
        List<String> columns = rows.getMeta().getColumnNames();
        StringBuilder table = new StringBuilder(String.join(" | ", columns));
        for (Row row : rows.getRows()) {
            List<String> values = new ArrayList<>();
            for (String column : columns)
                values.add(String.valueOf(row.getColumn(column) != null ? row.getColumn(column) : ""));
            table.append('\n').append(String.join(" | ", values));
        }
        return table.append("\n(").append(rows.getRows().size()).append(" rows)").toString();
    }

    public static void main(String[] args) throws Exception {
        Properties deployment = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            deployment.load(reader);
        }
        FabricConsole console = new FabricConsole(deployment);
        console.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            if (line.isBlank())
                continue;
            try {
                System.out.println(format(console.execute(line.trim())));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        console.close();
        System.exit(0);
    }
}
