/*
 * Keeps a lazily built, process-wide pool of UDB managers made from configuration properties, plus
 * one shared manager taken from that pool. configure must run before getInstance or
 * isMisconfigured, since both read the static config. Building the pool clones that config,
 * creates two managers, and borrows one to ensure the tables exist. internalGetUDBManager and
 * releaseUDBManager lend and return managers under the pool's lock, refilling two at a time when
 * empty. Shutdown returns the shared manager to the pool and then shuts down every pooled manager.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.dynamodb.DynamoClientConfig;
import com.oggifinogi.udb.management.Environment;
import com.oggifinogi.udb.management.UDBManager;
import com.oggifinogi.udb.management.UDBManagerFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UDBManagerPool {

  private static Logger log = Logger.getLogger(UDBManagerPool.class);

  /**
   * Volatile so the double-checked locking in getInstance sees a fully built pool.
   */
  private static volatile UDBManagerPool _instance;
  private static volatile UDBManager _mgrInstance;
  private static UDBManagerConfig _config;

  /**
   * An existing pool keeps its own clone, so a new config only affects a pool built later.
   */
  public static void configure(Properties cfgProps) {
    _config = new UDBManagerConfig(cfgProps);
  }

  /**
   * If configure was never called, _config is null and this throws NullPointerException.
   */
  public static boolean isMisconfigured() {
    return _config.misconfigured;
  }

  public static UDBManagerPool getInstance() {
    if (_instance == null) {
      synchronized (UDBManagerPool.class) {
        if (_instance == null) {
          UDBManagerPool pool = new UDBManagerPool(_config);
          // One manager is taken out of the pool and held as the shared manager that getUDBManager
          // hands out. It is set before the pool is published.
          _mgrInstance = pool.internalGetUDBManager();
          _instance = pool;
        }
      }
    }

    return _instance;
  }

  public static void shutdownInstance() {
    // Locks on the current instance, so getInstance must have built one first.
    synchronized (_instance) {
      shutdownAll(_instance);
      _instance = null;
    }
  }

  public static void shutdownAll(UDBManagerPool udbPool) {
    synchronized (udbPool) {
      // The shared manager is cleared, then put back in the pool, so closeAll below shuts it down
      // with the rest.
      final UDBManager tmpMgr = _mgrInstance;
      _mgrInstance = null;
      udbPool.releaseUDBManager(tmpMgr);

      udbPool.closeAll();
    }
  }

  // ///////////////////////////////////////////////////////////////

  /**
   * Config record class (holds init parms)
   */
  private static class UDBManagerConfig
    implements Cloneable {

    // constant lookup table for endpoint defaults
    private static Map<String, String> ENDPOINT_LOOKUP = new HashMap<String, String>();
    static {
      ENDPOINT_LOOKUP.put("us-east-1",      "dynamodb.us-east-1.amazonaws.com");
      ENDPOINT_LOOKUP.put("us-west-1",      "dynamodb.us-west-1.amazonaws.com");
      ENDPOINT_LOOKUP.put("us-west-2",      "dynamodb.us-west-2.amazonaws.com");
      ENDPOINT_LOOKUP.put("eu-west-1",      "dynamodb.eu-west-1.amazonaws.com");
      ENDPOINT_LOOKUP.put("ap-northeast-1", "dynamodb.ap-northeast-1.amazonaws.com");
      ENDPOINT_LOOKUP.put("ap-southeast-1", "dynamodb.ap-southeast-1.amazonaws.com");
    }

    private boolean misconfigured = false;
    private Date nextErrorReportedTime = null;

    public String accessKey         = null;
    public String secretAccessKey   = null;
    public String endpoint          = null;
    public String region            = null;
    public String username          = null;
    public String environmentStr    = null;
    public Environment environment  = null;

    public UDBManagerConfig clone() {
      try {
        return (UDBManagerConfig)super.clone();
      } catch (CloneNotSupportedException ex) {
        return null;
      }
    }

    public UDBManagerConfig(Properties properties) {
      misconfigured = false;
      accessKey       = properties.getProperty("UdbAwsAccessKey");
      secretAccessKey = properties.getProperty("UdbAwsSecretKey");
      region          = properties.getProperty("UdbAwsRegion");
      // Region is matched case-insensitively, so "US-WEST-2" gives
      // "dynamodb.us-west-2.amazonaws.com". A region missing from the table leaves endpoint null,
      // which is reported as UdbAwsRegion.
      endpoint        = region==null? null : ENDPOINT_LOOKUP.get(region.toLowerCase());
      username        = properties.getProperty("UdbAwsUserName");
      environmentStr  = properties.getProperty("UdbEnvironment");
      environment     = getEnvironment();

      // The environment is not required, and region is checked through the endpoint it maps to.
      if (accessKey==null || secretAccessKey==null || endpoint==null || username==null) {
        this.reportMisconfigurationError();
      }
    }

    private Environment getEnvironment() {
      // Any value other than "prod" in any case, including null, selects DEV.
      if (environmentStr != null && "prod".equalsIgnoreCase(environmentStr)) {
        return Environment.PROD;
      } else {
        return Environment.DEV;
      }
    }

    /**
     * creates a DynamoClientConfig with the instance's config variables
     *
     * @return a DynamoClientConfig containing any config vars that were set in the properties
     */
    protected DynamoClientConfig createConfig() {
      final DynamoClientConfig clientConfig = new DynamoClientConfig();
      clientConfig.secretAccessKey = secretAccessKey;
      clientConfig.accessKey       = accessKey;
      clientConfig.endpoint        = endpoint;
      clientConfig.username        = username;
      clientConfig.changeStatusTimeout = 90;

      return clientConfig;
    }

    private static Date updateNextErrorReportTime() {
      final Calendar c =  Calendar.getInstance();
      // The next report becomes due one hour from now.
      c.add(Calendar.HOUR, 1);
      return c.getTime();
    }

    private void reportMisconfigurationError() {
      // Missing names are joined with no separator, so missing both keys logs
      // "...:UdbAwsAccessKeyUdbAwsSecretKey".
      log.error("UDB misconfigured. Missing/Invalid properties:"
          + (accessKey       ==null? "UdbAwsAccessKey" : "")
          + (secretAccessKey ==null? "UdbAwsSecretKey" : "")
          + (endpoint        ==null? "UdbAwsRegion"    : "")
          + (username        ==null? "UdbAwsUserName"  : "")
      );
      log.error("UDB will be disabled");

      misconfigured = true;
      nextErrorReportedTime = updateNextErrorReportTime();
    }

    public void logMisconfigurationError() {
      // Each report pushes the deadline another hour, so repeated failed refills log at most about
      // once an hour.
      if (misconfigured && new Date().after(nextErrorReportedTime)) {
        reportMisconfigurationError();
      }
    }

  } // endof: class UDBManagerConfig

  // ///////////////////////////////////////////////////////////////

  private LinkedList<UDBManager> pool = new LinkedList<UDBManager>();
  private UDBManagerConfig mgrConfig = null;

  /**
   * Constructs a Pool filled with two managers.
   */
  private UDBManagerPool(UDBManagerConfig config) {
    // The config is cloned so that a later configure call cannot change this pool's settings.
    mgrConfig = config.clone();
    addToPool(2);

    // checking that UDB tables exist
    final UDBManager mgr = internalGetUDBManager();
    if (mgr != null) {
      try {
        mgr.ensureTables();
      } catch (UDBException e) {
        log.error("Error ensuring tables. Ignoring.", e);
      } finally {
        // The manager goes back to the pool even if ensureTables threw.
        releaseUDBManager(mgr);
      }
    }
  }

  public UDBManager getUDBManager() {
    return _mgrInstance;
  }

  public synchronized UDBManager internalGetUDBManager() {
    // The pool is refilled only on demand. If it is still empty after a refill (misconfigured or
    // factory error), callers get null.
    if (pool.isEmpty()) {
      addToPool(2);
    }
    if (pool.isEmpty()) {
      return null;
    }
    return pool.removeFirst();
  }

  public synchronized void releaseUDBManager(final UDBManager mgr) {
    if (mgr != null) {
      // A null manager is ignored, so the result of a failed borrow can be passed back without a
      // check.
      pool.add(mgr);
    }
  }

  public void closeUDBManager(final UDBManager mgr) {
    if (mgr != null) {
      mgr.shutdown();
    }
  }

  private synchronized void closeAll() {
    // The pool is copied and cleared under the lock first, so it is empty before any manager is
    // shut down.
    final LinkedList<UDBManager> tmpPool = new LinkedList<UDBManager>(pool);
    pool.clear();
    while (!tmpPool.isEmpty()) {
      closeUDBManager(tmpPool.removeFirst());
    }
  }

  private void addToPool(int size) {
    if (!mgrConfig.misconfigured) {
      try {

        final DynamoClientConfig clientConfig = mgrConfig.createConfig();
        // Every manager in this batch shares this one client config, with 1000 as the connection
        // limit.
        clientConfig.maxConnections = 1000;
        for (int i = 0; i < size; i++) {

          final UDBManager manager =
              UDBManagerFactory.getInstance().createUDBManager(clientConfig, mgrConfig.environment);
          pool.add(manager);
        }
      } catch (UDBException e) {
        // An exception ends the loop but keeps managers already added. For example, a failure on
        // the second of two leaves one in the pool.
        log.error("Error creating Managers", e);
      }
    } else {
      mgrConfig.logMisconfigurationError();
    }
  }

} // endof: public class UDBManagerPool
