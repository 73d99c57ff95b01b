package types;

import java.util.Map;

/** Example data for the console (stand-in): the semantic type of a Salesforce Account record. */
public class sfAccount {
    private Map<String, String> attributes;
    private String Id;
    private String Name;
    private String AccountNumber;
    private String Phone;
    private String Region__c;
    private String External_Id__c;
    private String OwnerId;
    private String CreatedDate;
    private String LastModifiedDate;
    private String SystemModstamp;
    private Boolean IsDeleted;
    private String CreatedById;
    private String LastModifiedById;
}
