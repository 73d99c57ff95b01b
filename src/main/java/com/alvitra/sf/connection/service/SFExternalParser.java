/*
 * Parses one external statement. If the first token is "sf", it reads a CRUD call of the form
 * sf.<collection>.<operation>(args) into an SFCrudExecutionStatement. Otherwise it hands the
 * tokens to the compound query parsing as an SFSOQLExecutionStatement. Lexer errors are rethrown
 * as parser exceptions, and after a successful parse the context position is set to the current
 * token.
 */
package com.alvitra.sf.connection.service;

import com.alvitra.sef.factory.connection.external.AbstractExternalParser;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.parser.ParserException;
import com.alvitra.tools.parser.ParserExceptionBuilder;

public class SFExternalParser extends AbstractExternalParser
{
    public ExecutionStatement onParse() throws ParserException
    {
        ExecutionStatement statement;

        try
        {
            // Reads the first token, which decides between the CRUD branch and the SOQL branch.
            lexer.readToken();

            if(lexer.isCurrentToken("sf"))
            {
                statement = parseSfCrudOperations(externalParserContext);
                // parseSfCrudOperations already consumes the call's own closing bracket, so one
                // more closing bracket is required after it.
                lexer.readToken(CommonTokenType.CLOSE_BRACKET);
            }
            else
            {
                statement = new SFSOQLExecutionStatement();
                parsePartsCompoundQuery((SFSOQLExecutionStatement)statement);
            }
        }
        catch(LexerException exception)
        {
            throw ParserExceptionBuilder.parserException(lexer, exception.getMessage());
        }

        // Records where parsing stopped so the caller can go on from that token.
        this.externalParserContext.setPosition(this.lexer.getCurrentTokenPosition());
        return statement;
    }


    protected boolean supportsStatementParameters()
    {
        return false;
    }
    

    private ExecutionStatement parseSfCrudOperations(ExternalParserContext<?> externalParserContext) throws LexerException, ParserException
    {
        // Expects the sequence . name . operation (, for example "sf.Account.delete(x)" after the
        // "sf" token.
        lexer.readToken(CommonTokenType.DOT);
        lexer.readToken(CommonTokenType.LITERAL);

        String collectionName = lexer.getCurrentToken().getValue();

        lexer.readToken(CommonTokenType.DOT);
        lexer.readToken(CommonTokenType.LITERAL);

        String operationName = lexer.getCurrentToken().getValue();

        lexer.readToken(CommonTokenType.OPEN_BRACKET);
        // Moves onto the first argument's token before readExternalStatement is called.
        lexer.readToken();

        SFCrudExecutionStatement statement = new SFCrudExecutionStatement(collectionName, operationName);

        // Argument counts are insert 1, update 2, upsert 3 and delete 1, separated by commas, in
        // the order SFCrudExecutionStatement.execute indexes them.
        if(operationName.equalsIgnoreCase("insert"))
        {
            statement.addParam(readExternalStatement());
        }
        else if(operationName.equalsIgnoreCase("update"))
        {
            statement.addParam(readExternalStatement());
            lexer.readToken(CommonTokenType.COMMA);
            statement.addParam(readExternalStatement());
        }
        else if(operationName.equalsIgnoreCase("upsert"))
        {
            statement.addParam(readExternalStatement());
            lexer.readToken(CommonTokenType.COMMA);
            statement.addParam(readExternalStatement());
            lexer.readToken(CommonTokenType.COMMA);
            statement.addParam(readExternalStatement());
        }
        else if(operationName.equalsIgnoreCase("delete"))
        {
            statement.addParam(readExternalStatement());
        }
        else
        {
            // An unknown name such as "merge" is rejected here, at parse time, before anything
            // runs.
            throw ParserExceptionBuilder.parserException(lexer, "Invalid CRUD sf operation '" + operationName + "'.");
        }
        
        // Closes the CRUD call's own argument list.
        lexer.readToken(CommonTokenType.CLOSE_BRACKET);
        return statement;
    }
}
