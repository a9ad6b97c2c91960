/*
 * Downloads an ads XML file over HTTP, validates it, moves it to adInfoFilePath and loads it into
 * the ad database through AdvDBLoader, recording every outcome in AdInfoContentPollerStatus. All
 * settings are static fields written by initProps, so init or initForAts must run before forceSync
 * or the timers. init downloads and loads once, then schedules a download timer a few minutes
 * ahead of each load slot and a load timer on the slot. initForAts starts only the load timer.
 * terminate cancels both timers.
 */
package com.telrinia.webutils.repo;

import com.telrinia.utils.FDUtils;
import com.telrinia.webutils.repo.loader.AdvDBLoader;
import com.telrinia.webutils.repo.loader.AdvDBLoaderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class AdInfoPoller {

    /**
     * Both timers are created lazily as daemon timers, so they do not keep the JVM alive, and
     * terminate sets them back to null.
     */
    private static Timer _downloadTimer = null;
    private static Timer _loadTimer = null;

    private static Logger log = Logger.getLogger(AdInfoPoller.class);

    /**
     * Minute past the hour on which load slots are anchored; initProps replaces it only when
     * startTime parses to a positive number.
     */
    private static int _startTimeMin = 10;                      
    /**
     * Period in seconds for both timers, 900 by default, and also the value reported as
     * refreshInterval in the status.
     */
    private static int _repeatTimeSecs = 15 * 60;               
    private static String adInfoSrcURL = "";                    
    private static String adInfoFilePath = "ads.xml";           
    private static List<AdvDB.Type> currTypeList = null;
    private static String imgHostUrl = ""; 

    private static String tcmUploadTagPattern = "";
    /**
     * Download target; it is written and validated in full before being renamed to adInfoFilePath,
     * so an invalid download does not replace the file the loader reads.
     */
    private static final String tmpFile = "/opt/Telrinia/ics/data/conf/ads-tmp.xml";

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");


    /**
     * Download and load the ad info once, then start the timer that reloads the file located at
     * {@link #adInfoFilePath} every {@link #_repeatTimeSecs} seconds.  ONLY to be called for ATS
     */
    public static void initForAts(String srcUrl, String filePath, String pollingInterval, String startTime,
                         String imgUrl, String uploadPattern, List<AdvDB.Type> types){
        // Returns before any setting is stored or timer started, so nothing is polled.
        if((types == null) || (types.size() == 0)){
            log.error("AdvDB.Type List is empty or null. There is no point in continuing further.");
            return;
        }

        initProps(srcUrl, filePath, pollingInterval, startTime, imgUrl, uploadPattern, types);

        // The single download runs before the first load so that the load reads the fresh file if
        // the download worked. No download timer is started here, so later downloads happen only
        // through forceSync.
        fetchAdInfoFile();
        loadUpdates();
        startLoadTimer(_startTimeMin, _repeatTimeSecs);
    }

    /**
     * Download and load the ad info once, then start the timers that download from {@link #adInfoSrcURL}
     * and reload the file located at {@link #adInfoFilePath} every {@link #_repeatTimeSecs} seconds.
     */
    public static void init(String srcUrl, String filePath, String pollingInterval, String startTime,
                         String imgUrl, String uploadPattern, List<AdvDB.Type> types){
        if((types == null) || (types.size() == 0)){
            log.error("AdvDB.Type List is empty or null. There is no point in continuing further.");
            return;
        }

        initProps(srcUrl, filePath, pollingInterval, startTime, imgUrl, uploadPattern, types);

        fetchAdInfoFile();
        loadUpdates();
        // Both timers are given the same slot and period; startDownloadTimer shifts its own start
        // 3 to 8 minutes earlier than the load slot.
        startDownloadTimer(_startTimeMin, _repeatTimeSecs);
        startLoadTimer(_startTimeMin, _repeatTimeSecs);
    }

    private static void initProps(String srcUrl, String filePath, String pollingInterval, String startTime,
                         String imgUrl, String uploadPattern, List<AdvDB.Type> types){

        adInfoSrcURL = srcUrl;
        adInfoFilePath = filePath;
        imgHostUrl = imgUrl;
        tcmUploadTagPattern = uploadPattern;
        currTypeList = types;

        try{
            // For example, "300" gives a 300 s period. "0" or "-5" keeps whatever value was
            // already set, which after an earlier init may not be 900, while an unparsable string
            // resets it to 900.
            int _interval = Integer.parseInt(pollingInterval);
            if(_interval > 0){
                _repeatTimeSecs = _interval;
            }
        }catch (NumberFormatException e){
            // use the default values
            _repeatTimeSecs = 900;
        }

        try{
            // startTime is a minute of the hour; for example, "25" anchors slots at minute 25. A
            // non-positive value keeps the current anchor, and an unparsable one resets it to 10.
            int _wallClkMin = Integer.parseInt(startTime);
            if(_wallClkMin > 0){
                _startTimeMin = _wallClkMin;
            }
        }catch(NumberFormatException e){
            // use the default values
            _startTimeMin = 10;
        }
    }
    /**
     * Force a synchronization to the saved file location.
     */
    public static void forceSync() throws AdInfoPollerException {
        // Runs on the caller's thread in the same order as init. Because download failures are
        // swallowed, the load still runs against whatever file is at adInfoFilePath.
        fetchAdInfoFile();
        loadUpdates();
    }

    /**
     * Load the ad info from the ads.xml file into the advdb.
     */
    private static void loadUpdates() throws AdInfoPollerException{
        // Taken before the load, so every status time marks when this run began, and the durations
        // are measured from it.
        long startTime = System.currentTimeMillis();
        try {
            // load file in memory
            AdvDBLoader.loadData(new File(adInfoFilePath), imgHostUrl, tcmUploadTagPattern, currTypeList);
            AdInfoContentPollerStatus.getInstance().refreshInterval = _repeatTimeSecs;
            AdInfoContentPollerStatus.getInstance().lastSuccessfulRefreshTime = startTime;
            AdInfoContentPollerStatus.getInstance().lastRunStatus = true;
            AdInfoContentPollerStatus.getInstance().addRunHistory(startTime, true,
                                               "Load successful. Time Taken = " + (System.currentTimeMillis()-startTime) + " millis.");
            AdInfoContentPollerStatus.getInstance().lastRefreshTime = startTime;
            log.info("Ad Info load successful. Time Taken = " + (System.currentTimeMillis()-startTime) + " millis." );
        } catch (Exception e) {
            log.fatal("Exception caught during ad info load", e);
            // The full stack trace is rendered to text so it can be stored in the run history
            // entry.
            Writer errorDetails = new StringWriter();
            PrintWriter pw = new PrintWriter(errorDetails);
            e.printStackTrace(pw);

            AdInfoContentPollerStatus.getInstance().addRunHistory(startTime, false,
                                    "Load Failed.  Details : " + errorDetails.toString());
            AdInfoContentPollerStatus.getInstance().refreshInterval = _repeatTimeSecs;
            AdInfoContentPollerStatus.getInstance().lastError = e;
            AdInfoContentPollerStatus.getInstance().lastErrorRunTime = startTime;
            AdInfoContentPollerStatus.getInstance().lastRunStatus = false;
            AdInfoContentPollerStatus.getInstance().lastRefreshTime = startTime;

        } // catch
    }

    /**
     * Synchronize the ad info from {@link #adInfoSrcURL} to our internal ads xml file.
     */
    private static synchronized void fetchAdInfoFile() throws AdInfoPollerException{
        // Swallows all exceptions so the download timer thread keeps running. Synchronized, so
        // forceSync and the download timer never write the temporary file at once.
        try {
            // downloadAdInfo records its own failures in the status object. Runtime exceptions it
            // does not catch reach the catch below and are only logged.
            boolean status = downloadAdInfo();
            if(!status){
                // going to do nothing here
                log.info("Download of file failed");
            }else{
                log.info("Download successful");
            }
        } catch (Exception e) {
            log.error("fetchAdInfoFile failed", e);
        } // catch
    }

    /**
     * Returns true only after HTTP 200, a complete write, validation and rename. Each caught
     * failure sets status to false and stores the exception in e. The finally block then writes a
     * failure entry when e is set and a success entry otherwise.
     */
    private static boolean downloadAdInfo(){
        long startTime = System.currentTimeMillis();
        log.info("Going to refresh ads data.");
        GetMethod method = new GetMethod(adInfoSrcURL);
        boolean status = true;
        Exception e = null;
        try{
                // Create a file and then copy the results
                File tFile = new File(tmpFile);
                File pDir = tFile.getParentFile();
                // Creates the temporary file's parent directories so that FileOutputStream can
                // create the file.
                pDir.mkdirs();

                // 5000 ms socket and connection timeouts make a stalled server fail the download
                // instead of blocking the timer thread.
                method.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));
                method.getParams().setParameter("http.connection.timeout", Integer.valueOf(5000));
                HttpClient httpConn = new HttpClient();
				int statusCode = httpConn.executeMethod(method);
				// Any status other than 200 is thrown as AdInfoPollerException and turned into a
				// recorded failure by the first catch below.
				if (statusCode != HttpStatus.SC_OK) 
				{
					throw new AdInfoPollerException("Http connection failed");
				}
				// The response is copied one byte at a time; the 32 KiB buffers on both sides keep
				// this from becoming one I/O call per byte.
				BufferedInputStream in = new BufferedInputStream(method.getResponseBodyAsStream(), 32 * 1024);
                FileOutputStream out = null;
                BufferedOutputStream buffOut = null;
                try {
                    out = new FileOutputStream(tmpFile);
                    buffOut = new BufferedOutputStream(out, 32 * 1024);

                    int c;
                    while ((c = in.read()) != -1){
                    	buffOut.write(c);
                    }

                    buffOut.flush();
                } finally {
                    FDUtils.close(in);
                    FDUtils.close(buffOut);
                    FDUtils.close(out);
                }

                // validate XML
                AdvDBLoader.validateXML(tFile);

                // if the processing is successful then the tFile saved above is the ad file we desire
                // instead of creating a new file, we just rename it.
                if (!tFile.renameTo(new File(adInfoFilePath))) {
                    // A failed rename becomes an IOException, so it is recorded as a download
                    // failure.
                    throw new IOException("Could not rename " + tmpFile + " to " + adInfoFilePath);
                }
        }catch (AdInfoPollerException a){
            status = false;
            log.error("Unable to connect to  : " + adInfoSrcURL );
            e = a;
        } catch (HttpException ex){
            status = false;
            log.error("Unable to connect to WAC server url : " + adInfoSrcURL);
            e = ex;
        } catch (AdvDBLoaderException al){
            status = false;
            log.error("XML validation failed for : " + tmpFile);
            e = al;
        }  catch (IOException io) {
            status = false;
            log.error("Download failed for the file : " + adInfoSrcURL);
            e = io;
        } finally {
            // The HTTP connection is released on success and on every failure path.
            method.releaseConnection();
            // set updates
            if(e != null){
                Writer errorDetails = new StringWriter();
                PrintWriter pw = new PrintWriter(errorDetails);
                e.printStackTrace(pw);

                AdInfoContentPollerStatus.getInstance().addRunHistory(startTime, false,
                                        "Download Failed.  Details : " + errorDetails.toString());
                AdInfoContentPollerStatus.getInstance().refreshInterval = _repeatTimeSecs;
                AdInfoContentPollerStatus.getInstance().lastError = e;
                AdInfoContentPollerStatus.getInstance().lastErrorRunTime = startTime;
                AdInfoContentPollerStatus.getInstance().lastRunStatus = false;
                // Only downloads set lastDownloadStatus; lastRunStatus and lastRefreshTime are
                // shared with loads and reflect whichever ran last.
                AdInfoContentPollerStatus.getInstance().lastDownloadStatus = false;
                AdInfoContentPollerStatus.getInstance().lastRefreshTime = startTime;

                log.fatal("Exception caught during ad info download", e);
            } else {
                AdInfoContentPollerStatus.getInstance().refreshInterval = _repeatTimeSecs;
                AdInfoContentPollerStatus.getInstance().lastSuccessfulRefreshTime = startTime;
                AdInfoContentPollerStatus.getInstance().lastRunStatus = true;
                AdInfoContentPollerStatus.getInstance().lastDownloadStatus = true;
                AdInfoContentPollerStatus.getInstance().addRunHistory(startTime, true,
                                                    "Download successful. Time Taken = " +
                                                        (System.currentTimeMillis()-startTime) + " millis.");
                AdInfoContentPollerStatus.getInstance().lastRefreshTime = startTime;
                log.info("Ad Info download successful. Time Taken = " + (System.currentTimeMillis()-startTime) + " millis." );
            } // else
        } // finally
        return status;
    }

    /**
     * Start the timer that reloads the ad info file.
     */
    private static void startLoadTimer(int refreshWallClockTimeMins, int repeatIntervalSecs){
        // first create the calendar for notification startime
        Calendar loadCal = getTimerStartTime(refreshWallClockTimeMins, repeatIntervalSecs);

        log.info("Ad Info Loading will commence at : " + dateFormat.format(loadCal.getTime()));
        // Created on the first call and reused until terminate clears it.
        if(_loadTimer == null)
            _loadTimer = new Timer(true);

        // The period is in milliseconds, so the default 900 s becomes 900000. Fixed-rate
        // scheduling keeps the runs on the slot grid even if one run is delayed.
        _loadTimer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                loadUpdates(); // load the updated ads
            }
        }, loadCal.getTime(), repeatIntervalSecs *1000);
    }

    private static void startDownloadTimer(int refreshWallClockTimeMins, int repeatIntervalSecs){
        // download starts a few minutes before the load
        int random = (int)(3 + Math.random() * 6);  // between 3 and 8 minutes earlier

        Calendar loadCal = getTimerStartTime(refreshWallClockTimeMins, repeatIntervalSecs);
        // random is 3 to 8, so the download starts 3 to 8 minutes before the load slot. That start
        // can already be past, and a fixed-rate timer then runs it at once.
        long downloadTimerStartTime = loadCal.getTime().getTime() - (60000 * random);

        Calendar downloadC = Calendar.getInstance();
        downloadC.setTimeInMillis(downloadTimerStartTime);
        log.info("Ad Info Downloading will commence at : " + dateFormat.format(downloadC.getTime()));
        if(_downloadTimer == null)
            _downloadTimer = new Timer(true);

        _downloadTimer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                fetchAdInfoFile(); // download the updated ads
            }
        }, downloadC.getTime(), repeatIntervalSecs *1000);
    }

    /**
     * Finds the next slot after the current minute. Example: at 10:37:45 with anchor 10 and a 900
     * s period, the interval is 15 min, minToAdd is 27 and multiplyFactor is 1, so the minute
     * becomes 10 + 2 * 15 = 40, giving 10:40:00. At 10:05 the result is 10:10:00. At 10:58 the
     * minute becomes 70, which the lenient Calendar rolls over to 11:10.
     */
    private static Calendar getTimerStartTime(int refreshWallClockTimeMins, int repeatIntervalSecs){
        // Intervals under a minute count as one minute here, so the next slot is the next minute.
        int repeatIntervalMins = Math.max(1, repeatIntervalSecs / 60);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if(c.get(Calendar.MINUTE) < refreshWallClockTimeMins){
                c.set(Calendar.MINUTE, refreshWallClockTimeMins);
        } else{
            int minToAdd = c.get(Calendar.MINUTE) - refreshWallClockTimeMins;
            int multiplyFactor = minToAdd / repeatIntervalMins;
            // move to the next refresh slot after the current minute
            c.set(Calendar.MINUTE, (refreshWallClockTimeMins + ((multiplyFactor+1) * repeatIntervalMins)));
        }
        return c;
    }

    /**
     * Timer.cancel lets a task that is already running finish, so a download or load in progress
     * is not interrupted.
     */
    public static void terminate(){
        if(_loadTimer != null)
            _loadTimer.cancel();
        if(_downloadTimer != null)
            _downloadTimer.cancel();
        // A cancelled timer takes no new tasks, so a later init creates new ones.
        _loadTimer = null;
        _downloadTimer = null;
        log.info("Ad Info Poller timers cancelled");
    }

}
