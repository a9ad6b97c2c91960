/*
 * Keeps a local copy of a file fetched over HTTP and tells a listener when to reload it.
 * Construction downloads once, calls loadFile, then starts two daemon timers on the same period.
 * One timer downloads to a temporary file that the listener validates before it replaces the real
 * file; the other calls loadFile a few minutes later. forceSync runs one download and reload on
 * the caller's thread, and terminate cancels both timers.
 */
package com.telrinia.webutils.fileUtils;

import com.telrinia.utils.FDUtils;
import com.telrinia.webutils.repo.AdInfoPollerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class FileDownloaderUtils  {

	/**
	 * The listener is set before init, because init already downloads and validates once.
	 */
	public FileDownloaderUtils(FileDownloadListener listener, String srcUrl, 
			String filePath, String pollingInterval, String startTime) {
		this._listener = listener;	
		init(srcUrl, filePath, pollingInterval, startTime);
	}

	private Timer _downloadTimer = null;
	private Timer _loadTimer = null;
	private static Logger log = Logger.getLogger(FileDownloaderUtils.class);
	/**
	 * Defaults are minute 10 of each hour and a 900-second period; initProps overrides them only
	 * with positive numbers.
	 */
	private int _startTimeMin = 10;
	private int _repeatTimeSecs = 15 * 60;
	private FileDownloadListener _listener = null;
	private String fileSrcURL = null;
	private String localFilePath = null;
	private String tmpFile = null;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

	public void init(String srcUrl, String filePath, String pollingInterval, String startTime) {
		initProps(srcUrl, filePath, pollingInterval, startTime);
		try {
			fetchFile();
		} catch (FileDownloaderException e) {
			log.error("Error fetching file: " + srcUrl, e);
		}
		informListener();
		startDownloadTimer(_startTimeMin, _repeatTimeSecs);
		startLoadTimer(_startTimeMin, _repeatTimeSecs);
	}
	
	private void initProps(String srcUrl, String filePath, String pollingInterval, String startTime) {
		fileSrcURL = srcUrl;
		localFilePath = filePath;
		// Downloads land in the path plus .tmp, beside the final file, and reach the final name
		// only by rename.
		tmpFile = localFilePath + ".tmp";
		
		// Find out what the poll time interval is
		try {
			int _interval = Integer.parseInt(pollingInterval);
			// Zero or negative values keep the current setting, while text that is not a number
			// resets it to 15 minutes.
			if( _interval > 0 ) {
				_repeatTimeSecs = _interval;
			}
		} catch (NumberFormatException e) {
			_repeatTimeSecs = 15 * 60;
		}

		// Find out what time we should start looking for files to transfer
		try {
			int _wallClkMin = Integer.parseInt(startTime);
			if(_wallClkMin > 0) {
				_startTimeMin = _wallClkMin;
				}
		} catch (NumberFormatException e) {
			_startTimeMin = 10;
		}
	}
	
	/**
	 * Runs on the caller's thread and calls loadFile even when the download failed, so the
	 * listener may reload the old file.
	 */
	public void forceSync() throws FileDownloaderException {
		fetchFile();
		informListener();
	}

	private void informListener() {
		if (_listener != null) {
            _listener.loadFile();
        }
	}

	// Synchronized, so forceSync and the download timer never write the temporary file at once.
	private synchronized void fetchFile() throws FileDownloaderException {
		try {
			// A failed download returns false and is only logged here.
			boolean status = downloadFile();
			if(!status) {
				log.info("Download of file failed");
			}
			else {
				log.info("Download successful");
			}
		} catch (Exception e) {
			throw new FileDownloaderException(e);
		}
	}
		
	private boolean downloadFile() {
        log.info("Going to refresh file: " + fileSrcURL);
        GetMethod method = new GetMethod(fileSrcURL);
        // Starts true; any exception caught below turns it false.
        boolean status = true;
        
        Exception e = null;
        try {
        	// Parent directories are created so the temporary file can be opened on a first run.
        	File tFile = new File(tmpFile);
        	File pDir = tFile.getParentFile();
        	if (pDir != null) {
        		pDir.mkdirs();
        	}
			// Both the read wait and the connect wait are capped at five seconds.
			method.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));
			method.getParams().setParameter("http.connection.timeout", Integer.valueOf(5000));
            HttpClient httpConn = new HttpClient();
            int statusCode = httpConn.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK){
                throw new AdInfoPollerException("Http connection failed");
            }
            
		  	// Bytes are copied one at a time through 32 KB buffers.
		  	BufferedInputStream in = new BufferedInputStream(method.getResponseBodyAsStream(), 32*1024);
		  	FileOutputStream out = null;
		    BufferedOutputStream buffOut = null;
		    int c;
		    try {
		    	out = new FileOutputStream(tmpFile);
		        buffOut = new BufferedOutputStream(out, 32*1024);
		        while((c = in.read()) != -1) {			    
		           buffOut.write(c);
		        }
		        buffOut.flush();
		   	} finally {
				FDUtils.close(in);
				FDUtils.close(buffOut);
				FDUtils.close(out);
			}
		    if (_listener != null) {
	            _listener.validateFile(tFile); //throw an exception if file validation fails
	        }

			// The old file is replaced only after the download finished and validation raised
			// nothing.
			if (!tFile.renameTo(new File(localFilePath))) {
				throw new IOException("Could not rename " + tmpFile + " to " + localFilePath);
			}
        } catch (IOException e1) {
            e = e1;
            status = false;
            log.error("Download failed for the file : " + fileSrcURL);
        } catch (Exception e2){
            e = e2;
        	status = false;
			log.error("Download failed for the file : " + fileSrcURL);
        } finally {
		    // Every outcome releases the connection; on failure the listener also receives the
		    // exception through handleError.
		    method.releaseConnection();
		    if(e != null && _listener != null)
		    	_listener.handleError(e);
        }
        return status;
    }

	private void startLoadTimer(int refreshWallClockTimeMins, final int repeatIntervalSecs) {
		Calendar loadCal = getTimerStartTime(refreshWallClockTimeMins, repeatIntervalSecs);
		log.info("File Download Loading will commence at : " + dateFormat.format(loadCal.getTime()));
		if (_loadTimer == null) {
			// A daemon timer does not keep the JVM alive.
			_loadTimer = new Timer(true);
		}	
		// Each tick calls loadFile whether or not the last download worked.
		_loadTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
                informListener();
            }
        }, loadCal.getTime(), repeatIntervalSecs * 1000);
	}

	private void startDownloadTimer(int refreshWallClockTimeMins, final int repeatIntervalSecs) {
		// Math.random() lies in [0, 1), so this is a whole number from 3 to 8.
		int random =  (int) (3.0 + ((Math.random() * 6)));
		Calendar loadCal = getTimerStartTime(refreshWallClockTimeMins, repeatIntervalSecs);
		// Downloading starts 3 to 8 minutes before the load slot, so a fresh file should be in
		// place when loadFile runs, and the shared period keeps that gap. For example, slot 10:40
		// with random 5 gives 10:35. If that time has already passed, Timer runs the task at once.
		long downloadTimerStartTime = loadCal.getTime().getTime() - (60000 * random);

		Calendar downloadC = Calendar.getInstance();
		downloadC.setTimeInMillis(downloadTimerStartTime);
		log.info("File Downloading will commence at : " + dateFormat.format(downloadC.getTime()));
		if (_downloadTimer == null) {
			_downloadTimer = new Timer(true);
		}
		_downloadTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					fetchFile();
				} catch (FileDownloaderException e) {
					log.error("Error fetching file: " + fileSrcURL, e);
				}
			}

		}, downloadC.getTime(), repeatIntervalSecs * 1000);
	}


	//Next wall-clock time at which the timer fires for the first time
	private static Calendar getTimerStartTime(int refreshWallClockTimeMins, int repeatIntervalSecs) {	
		// Intervals under a minute count as one minute here, so the next slot is the next minute.
		// Example: start minute 10, interval 900 s. At 10:37, minToAdd is 27, the
		// factor is 1, and the minute is 10 + 2 * 15 = 40. At 10:58 the minute becomes 70, which
		// the lenient Calendar turns into 11:10.
		int repeatIntervalMins = Math.max(1, repeatIntervalSecs / 60);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Zeroing seconds and milliseconds puts the first run exactly on the minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		if (c.get(Calendar.MINUTE) < refreshWallClockTimeMins) { // All files are transfered on every hour minute defined by refreshWallClockTimeMins, if the current minute is less than that file transfer will start at hour + refreshWallClockTimeMins minute
			c.set(Calendar.MINUTE, refreshWallClockTimeMins);
		}
		else {
			// When the current minute equals the start minute, minToAdd is 0 and the slot is a
			// full period later: with a 900-second interval, 10:10 gives 10:25.
			int minToAdd = c.get(Calendar.MINUTE) - refreshWallClockTimeMins;
			int multiplyFactor = (minToAdd)/repeatIntervalMins;
			c.set(Calendar.MINUTE, (refreshWallClockTimeMins + (multiplyFactor + 1) * repeatIntervalMins));
		}
		return c;
	}

	/**
	 * Timer.cancel lets a task that is already running finish, and no further ticks follow.
	 */
	public void terminate() {
		if (_loadTimer != null) {
			_loadTimer.cancel();	
		}
		if (_downloadTimer != null) {
			_downloadTimer.cancel();
		}
		// A cancelled timer takes no new tasks, so a later init creates new ones.
		_loadTimer = null;
		_downloadTimer = null;
		log.info("File Download Poller timers cancelled");
	}

}
