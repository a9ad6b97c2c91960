/*
 * Runs UDB query, insert and delete operations, either on the caller's thread or on a shared fixed
 * thread pool with a time limit on the caller's wait. Each static entry point builds a new
 * request, sets its mode and keys, and passes it to execute. A timeout of -1 calls run directly;
 * any other value submits the request and waits on its monitor until run sets finished or the
 * deadline passes. run stores a query result in retVal and a UDBException in ex, which execute
 * rethrows. configure must be called first, because until then execute returns at once without
 * doing anything.
 */
package com.telrinia.webutils.cookie.retargeting.udb;

import com.oggifinogi.udb.common.exception.UDBException;
import com.oggifinogi.udb.management.UDBManager;
import com.oggifinogi.udb.management.model.CookiesData;
import com.oggifinogi.udb.management.model.PixelData;
import com.telrinia.utils.stats.PerformanceStats;
import com.telrinia.webutils.monitor.CounterStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class UDBQueryWithTimeout implements Runnable {

    private static enum UDB_MODE {
        QUERY,
        INSERT,
        DELETE
    }

    public static class UdbQueryResult {
        /**
         * True whenever done was not set, which covers a timeout, a rejected task or no available
         * manager. A failure throws instead of returning.
         */
        public boolean timeoutFlag = false;
        public List<CookiesData> data = null;

        UdbQueryResult(boolean timeoutFlag, List<CookiesData> data) {
            this.timeoutFlag = timeoutFlag;
            this.data = data;
        }
    }

    public static UdbQueryResult getUdbData(int timeout, String userId) throws UDBException {
        UDBQueryWithTimeout request = new UDBQueryWithTimeout();
        request.mode = UDB_MODE.QUERY;
        request.userId = userId;
        execute(timeout, request);
        // retVal is read at this moment, so data is null if the query had not stored a list yet.
        return  new UdbQueryResult(!request.done, request.retVal.get());
    }

    public static UdbQueryResult getUdbData(int timeout, String userId, int advertiserId) throws UDBException {
        UDBQueryWithTimeout request = new UDBQueryWithTimeout();
        request.mode = UDB_MODE.QUERY;
        request.userId = userId;
        // With an advertiser id the query returns at most one record.
        request.advertiserId = advertiserId;
        execute(timeout, request);
        return  new UdbQueryResult(!request.done, request.retVal.get());
    }

    public static void setUdbData(int timeout, CookiesData cd) throws UDBException {
        UDBQueryWithTimeout request = new UDBQueryWithTimeout();
        request.cd = cd;
        request.mode = UDB_MODE.INSERT;
        execute(timeout, request);
    }

    /**
     * A pixelId of -1 deletes each matched record whole instead of removing one pixel.
     */
    public static void deleteUdbData(int timeout, String userId, int advertiserId, int pixelId) throws UDBException {
        UDBQueryWithTimeout request = new UDBQueryWithTimeout();
        request.mode = UDB_MODE.DELETE;
        request.userId = userId;
        request.advertiserId = advertiserId;
        request.pixelId = pixelId;
        execute(timeout, request);
    }

    /**
     * Volatile so execute sees a pool that configure replaced or shutdown cleared.
     */
    private static volatile ExecutorService es = null;
    private UDB_MODE mode;

    public static void configure(Properties properties) {
        if (es != null) {
            // The old pool still runs tasks already submitted to it, because shutdown does not
            // cancel them.
            es.shutdown();
        }

        // 500 is used when the property is missing or not a number.
        int numThreads = 500;
        if (properties.getProperty("UdbQueryNumThreads") !=  null) {
            try {
                 numThreads = Integer.parseInt(properties.getProperty("UdbQueryNumThreads"));
            }
            catch (NumberFormatException e) {
                // Value of numThreads will be the default
            }
        }

        // Tasks beyond numThreads wait in the pool's queue, and that queue time counts against the
        // caller's timeout.
        es = Executors.newFixedThreadPool(numThreads);

    }

    public static void shutdown() {
        es.shutdown();
        es = null;
    }

    private static void execute(int timeout, UDBQueryWithTimeout request) throws UDBException {
        // Read once, so a concurrent shutdown cannot null it between the check and the submit
        ExecutorService pool = es;
        if (pool == null) {
            // Detected the shutdown flag
            return;
        }
        if(timeout == -1) {
            // Run in the foreground as the default
            request.isWaiting = false;
            request.run();
        }
        else {
            // Run in the background and wait
            if (request.mode == UDB_MODE.QUERY) {
                // Only queries add to the total count, but the success and timeout counts below
                // are updated for every mode.
                CounterStats.getInstance().increment(UqlUtils.UdbPerformanceRequests.UDB_TOTAL_REQUESTS.toString());
            }
            try {
                pool.execute(request);
                synchronized (request) {
                    // A timeout of 0 waits with no time limit. finished is checked first, so a task
                    // that notified before this wait is not waited for, and a spurious wakeup
                    // waits again for the rest of the time.
                    long deadline = System.currentTimeMillis() + timeout;
                    while (!request.finished) {
                        long left = deadline - System.currentTimeMillis();
                        // Example: with timeout 200, a task that ends at 50 ms notifies and the
                        // loop exits with finished true. A task needing 300 ms leaves the loop at
                        // 200 ms with finished false and keeps running in the pool.
                        if (timeout != 0 && left <= 0) {
                            break;
                        }
                        request.wait(timeout == 0 ? 0 : left);
                    }
                }
            }
            catch (InterruptedException e) {
                // Keep the interrupt for the caller
                Thread.currentThread().interrupt();
            }
            catch (RejectedExecutionException e) {
                // The pool was shut down meanwhile
            }
            catch (OutOfMemoryError e)  {
                // Do nothing
            }
            // A request that timed out, was rejected or found no manager is counted as a timeout.
            if (request.done) {
                CounterStats.getInstance().increment(UqlUtils.UdbPerformanceRequests.UDB_SUCCESS_REQUESTS.toString());
            }
            else {
                CounterStats.getInstance().increment(UqlUtils.UdbPerformanceRequests.UDB_TIMEOUT_REQUESTS.toString());
            }
        }

        // An exception that a pool thread stores after the caller has stopped waiting is not seen
        // here.
        if (request.ex.get() != null) {
            if (request.mode == UDB_MODE.QUERY) {
                CounterStats.getInstance().increment(UqlUtils.UdbPerformanceRequests.UDB_FAILED_REQUESTS.toString());
            }
            throw request.ex.get();
        }
    }
    /**
     * False only on the foreground path, where no thread waits to be notified.
     */
    private boolean isWaiting = true;

    /**
     * Set at the end of query, insert or delete only when the work completed without an exception.
     */
    private boolean done = false;
    // Set under this request's lock when a waited task ends
    private boolean finished = false;
    /**
     * AtomicReference so a value set on a pool thread is visible to the caller.
     */
    private AtomicReference<List<CookiesData>> retVal = new AtomicReference<>(null);

    private String userId;
    private int advertiserId;
    private int pixelId;
    private CookiesData cd;

    private AtomicReference<UDBException> ex = new AtomicReference<>(null);

    private UDBQueryWithTimeout() {
        userId = null;
        // -1 marks an absent advertiser or pixel id, and query and delete branch on it.
        advertiserId = -1;
        pixelId = -1;
        cd = null;

    }

    @Override
    public void run() {
        UDBManager manager = null;
        try {
            // A null manager skips all work without an error, so done stays false.
            manager = UdbManagerSingleton.getInstance();
            if (manager != null) {
                // Keep the error for the caller to rethrow
                try {
                    switch (mode) {
                        case QUERY:
                            // The start event is recorded only for queries that a caller waits
                            // for.
                            if (isWaiting) {
                                PerformanceStats.getInstance().registerStartEvent("UDB Query Time");
                            }
                            query(manager);
                            break;
                        case INSERT:
                            insert(manager);
                            break;
                        case DELETE:
                            delete(manager);
                            break;
                        default:
                            break;
                    }
                }
                catch (UDBException e) {
                    // Caught and stored because a pool thread has no caller to throw to, and
                    // execute rethrows it.
                    ex.set(e);
                }
            }
        }
        finally {
            // The failure event is recorded only for waited queries that failed. Every other run,
            // of any mode, records a finish event under the same name.
            if (isWaiting && mode == UDB_MODE.QUERY && ex.get() != null) {
                PerformanceStats.getInstance().registerFailedEvent("UDB Query Time");
            }
            else {
                PerformanceStats.getInstance().registerFinishEvent("UDB Query Time");
            }
            if (isWaiting){
                // finished is set under the same lock the caller waits on, so the caller's loop
                // sees it even if this runs before the caller's wait.
                synchronized (this) {
                    finished = true;
                    notify();
                }
            }
        }
    }


    private void query(UDBManager manager) throws UDBException {
        if (userId == null) {
            throw new UDBException(new RuntimeException("User Id not provided"));
        }
        if (advertiserId == -1) {
            // Without an advertiser id, every record for the user is fetched, and a null result
            // becomes an empty list.
            List<CookiesData> cdrList = manager.getCookies(userId);
            if (cdrList != null) {
                retVal.set(cdrList);
            }
            else {
                retVal.set(new ArrayList<CookiesData>());
            }
            done = true;
        }
        else {
            // The single record, if any, is wrapped in a list of zero or one entries.
            CookiesData cdr = manager.getCookies(userId, advertiserId);
            ArrayList<CookiesData> cdrList = new ArrayList<>();
            if (cdr != null) {
                cdrList.add(cdr);
            }
            retVal.set(cdrList);
            done = true;
        }
    }

    private void insert(UDBManager manager) throws UDBException {
        if (cd == null) {
            throw new UDBException(new RuntimeException("No Data provided"));
        }
        manager.ensureTables();
        // Reuses query with the record's own user and advertiser, so retVal then holds the stored
        // list from before the insert.
        userId = cd.getUserId();
        advertiserId = cd.getAdvertiserId();
        query(manager);
        List<CookiesData> cdrList = retVal.get();
        if ((cdrList == null) || (cdrList.isEmpty())) {
            manager.saveCookies(cd);
        }
        else {
            CookiesData cdr = cdrList.get(0);
            List<PixelData>  fromDb = cdr.getPixels();
            List<PixelData>  fromUser = cd.getPixels();
            // Merges by pixel id, with the new pixels added second so they replace stored ones.
            // Example: stored {1,2} and new {2,3} save {1, new 2, 3}, in HashMap order.
            Map<Integer, PixelData> allPixels = new HashMap<>();
            for (PixelData pd: fromDb) {
                allPixels.put(pd.getPixelId(), pd);
            }
            for (PixelData pd: fromUser) {
                allPixels.put(pd.getPixelId(), pd);
            }
            // The stored record's pixel list is rewritten in place, and that record is saved with
            // its stored keys.
            fromDb.clear();
            fromDb.addAll(allPixels.values());
            manager.saveCookies(cdr);
        }
        done = true;
    }

    private void delete(UDBManager manager) throws UDBException {
        if (userId == null) {
            throw new UDBException(new RuntimeException("User Id not provided"));
        }
        // query fills retVal with the records for this user and advertiser.
        query(manager);
        List<CookiesData> cdr = retVal.get();
        if (cdr!= null) {
            for (CookiesData c: cdr) {
                if (pixelId == -1) {
                    manager.deleteCookiesData(c);
                    continue;
                }
                List<PixelData> pdList = c.getPixels();
                // Loops over a copy so removing from pdList does not disturb the loop.
                List<PixelData> pdListNew = new ArrayList<>(pdList);
                for (PixelData pd: pdListNew) {
                    if (pd.getPixelId() == pixelId) {
                        // Only the first matching pixel is removed, and a record left with no
                        // pixels is deleted instead of saved.
                        pdList.remove(pd);
                        if (pdList.size() == 0) {
                            manager.deleteCookiesData(c);
                            break;
                        }
                        manager.saveCookies(c);
                        break;
                    }
                }

            }
        }
        done = true;
    }
}
