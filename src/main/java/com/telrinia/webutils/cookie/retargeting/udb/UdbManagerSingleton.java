/*
 * Keeps one process-wide UDB manager, built on first use from the config that configure stores.
 * getInstance returns null while the config is absent or misconfigured, after table setup fails,
 * or after shutdown. Otherwise it creates the manager under the class lock and ensures its tables.
 * shutdown sets its flag before closing and clearing the manager, so from then on getInstance
 * returns null.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.dynamodb.DynamoClientConfig;
import com.oggifinogi.udb.management.UDBManager;
import com.oggifinogi.udb.management.UDBManagerFactory;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class UdbManagerSingleton {

    private static Logger log = Logger.getLogger(UdbManagerSingleton.class);

    private static AtomicReference<UDBManager> udbManager = new AtomicReference<>();

    /**
     * Replaced on each configure call, while a manager that was already built is kept.
     */
    private static UDBManagerConfig _config = null;

    /**
     * Set only on a table setup failure and never reset here, so getInstance returns null from
     * then on.
     */
    private static volatile boolean errorEnsuringTables = false;
    private static volatile boolean shutdown = false;

    public static void configure(Properties properties){
        _config = new UDBManagerConfig(properties);
    }

    public static boolean isMisconfigured() {
        return _config.isMisconfigured();
    }

    public static boolean isShuttingDown() {
        return shutdown;
    }

    public static boolean isErrorEnsuringTables() {
        return errorEnsuringTables;
    }

    public static void shutdown() {
        // Set the shutdown condition and shutdown the manager
        shutdown = true;
        synchronized (UdbManagerSingleton.class) {
            UDBManager mgr = udbManager.get();
            if (mgr != null) {
                mgr.shutdown();
            }
            udbManager.set(null);
        }
    }

    public static UDBManager getInstance() {
        if (_config == null || _config.isMisconfigured() || errorEnsuringTables || shutdown) {
            return null;
        }

        // Double-checked: the second check under the lock stops concurrent callers from each
        // creating a manager, or creating one after shutdown.
        if(udbManager.get() == null){
            synchronized(UdbManagerSingleton.class){
                // shutdown is checked again under the lock so no manager is created after shutdown
                // has run.
                if(udbManager.get() == null && !shutdown){
                    refreshUDBManagerReference(true);
                }
            }
        }
        // A table setup error in the call above gives null as well.
        return errorEnsuringTables ? null : udbManager.get();
    }

    /**
     * Returns the previous manager, which getInstance does not use.
     */
    private static UDBManager refreshUDBManagerReference(boolean ensureTables){
        UDBManager oldMgr;
        UDBManager newUdbMgr;

        synchronized (UdbManagerSingleton.class) {
            oldMgr = udbManager.get();

            // A null from createManager makes the ensureTables call throw, and the catch then sets
            // errorEnsuringTables.
            newUdbMgr = createManager();
            if(ensureTables){
                try {
                    newUdbMgr.ensureTables();
                }
                catch (Throwable e) {
                    log.error("Error ensuring tables. Ignoring.", e);
                    errorEnsuringTables = true;
                }
            }
            // The new manager is stored even after a table error, though getInstance then returns
            // null.
            udbManager.set(newUdbMgr);
        }
        return oldMgr;
    }

    private static UDBManager createManager() {
        if(!_config.isMisconfigured()) {
            try {
                DynamoClientConfig clientConfig = _config.createConfig();
                return UDBManagerFactory.getInstance().createUDBManager(clientConfig, _config.environment);

            }
            catch (UDBException e) {
                log.error("Error creating Managers", e);
                return null;
            }
        }
        else {
            // Re-logs the misconfiguration at most once an hour and builds no manager.
            _config.logMisconfigurationError();
            return null;
        }
    }

}
