/*
 * Reads UDB connection settings from a Properties object, maps the region to a service endpoint
 * host, picks PROD or DEV, and parses an optional connection limit. When the access key, secret
 * key, endpoint or username is missing, the constructor logs an error, marks the instance
 * misconfigured and sets a report time one hour ahead. After that, logMisconfigurationError
 * repeats the log at most once per hour. createConfig copies the settings into the client config
 * used to build the manager.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import com.oggifinogi.udb.dynamodb.DynamoClientConfig;
import com.oggifinogi.udb.management.Environment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Internal configuration class.
 */
class UDBManagerConfig implements  Cloneable {
    private static Logger log = Logger.getLogger(UDBManagerConfig.class);

    /**
     * Keys are lower-case region names, and a region with no entry leaves the endpoint null, which
     * counts as misconfigured.
     */
    private static Map<String, String> ENDPOINT_LOOKUP = new HashMap<>();

    static {
        ENDPOINT_LOOKUP.put("us-east-1", "dynamodb.us-east-1.amazonaws.com");
        ENDPOINT_LOOKUP.put("us-west-1", "dynamodb.us-west-1.amazonaws.com");
        ENDPOINT_LOOKUP.put("us-west-2", "dynamodb.us-west-2.amazonaws.com");
        ENDPOINT_LOOKUP.put("eu-west-1", "dynamodb.eu-west-1.amazonaws.com");
        ENDPOINT_LOOKUP.put("ap-northeast-1", "dynamodb.ap-northeast-1.amazonaws.com");
        ENDPOINT_LOOKUP.put("ap-southeast-1", "dynamodb.ap-southeast-1.amazonaws.com");
    }

    /**
     * Only reportMisconfigurationError sets this to true, and nothing in this class sets it back.
     */
    private boolean misconfigured = false;

    /**
     * Stays null until the first report, which also sets misconfigured, so
     * logMisconfigurationError never reads it while null.
     */
    private Date nextErrorReportedTime = null;

    @Override
    public UDBManagerConfig clone(){
        try {
            return (UDBManagerConfig) super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }


    public String accessKey = null;
    public String secretAccessKey = null;
    public String endpoint = null;
    public String region = null;
    public String username = null;
    public String environmentStr = null;
    public Environment environment = null;

    /**
     * -1 means not set, and createConfig then leaves the client's own connection limit.
     */
    public int maxConnections = -1;

    public UDBManagerConfig(Properties properties) {
        misconfigured = false;

        accessKey = properties.getProperty("UdbAwsAccessKey");
        secretAccessKey = properties.getProperty("UdbAwsSecretKey");
        region = properties.getProperty("UdbAwsRegion");
        // The lookup ignores case, so "US-EAST-1" finds the us-east-1 entry.
        endpoint = (region == null) ? null : ENDPOINT_LOOKUP.get(region.toLowerCase());
        username = properties.getProperty("UdbAwsUserName");
        environmentStr = properties.getProperty("UdbEnvironment");
        // Must follow the environmentStr assignment, which getEnvironment reads.
        environment = getEnvironment();

        String maxConnectionsStr = properties.getProperty("UdbQueryMaxConnections");
        if (maxConnectionsStr != null) {
            try {
                maxConnections = Integer.parseInt(maxConnectionsStr);
            }
            catch (NumberFormatException e) {
                // A non-numeric value such as "ten" falls back to -1, meaning not set.
                maxConnections = -1;
            }
        }
        // The region is checked only through the null endpoint. The environment and the connection
        // limit are never required.
        if(accessKey == null || secretAccessKey == null || endpoint == null || username == null) {
            reportMisconfigurationError();
        }
    }

    private Environment getEnvironment() {
        // Any value other than "prod" in any case, including null, gives DEV.
        if(environmentStr != null && "prod".equalsIgnoreCase(environmentStr)) {
            return Environment.PROD;
        }
        return Environment.DEV;
    }

    protected DynamoClientConfig createConfig() {
        DynamoClientConfig clientConfig = new DynamoClientConfig();
        clientConfig.secretAccessKey = this.secretAccessKey;
        clientConfig.accessKey = this.accessKey;
        clientConfig.endpoint = this.endpoint;
        clientConfig.username = this.username;
        // Fixed at 90 whatever the properties say.
        clientConfig.changeStatusTimeout = 90;
        if (maxConnections != -1) {
            clientConfig.maxConnections = maxConnections;
        }
        return clientConfig;
    }

    public boolean isMisconfigured() {
        return misconfigured;
    }

    private static Date updateNextErrorReportTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        return calendar.getTime();
    }

    private void reportMisconfigurationError() {
        // Names each missing property, and a null endpoint is reported under UdbAwsRegion.
        log.error("UDB misconfigured. Missing/Invalid properties:" + (accessKey==null?"UdbAwsAccessKey":"") + (secretAccessKey==null?"UdbAwsSecretKey":"") + (endpoint==null?"UdbAwsRegion":"") + (username==null?"UdbAwsUserName":""));
        log.error("UDB will be disabled");
        misconfigured = true;
        nextErrorReportedTime = updateNextErrorReportTime();
    }

    public void logMisconfigurationError() {
        // Example: reported at 10:00, a call at 10:30 logs nothing, and the first call after 11:00
        // logs again and moves the next report to about 12:00.
        if(misconfigured && new Date().after(nextErrorReportedTime)) {
            reportMisconfigurationError();
        }
    }
}
