/*
 * Keeps a reference clock for the panel. requestTime sends an SNTP client request over UDP and
 * stores the reply's seconds together with the device clock reading taken at that moment.
 * getCurrentTime later adds the device time that has passed since then. setSystemTime(Hashtable)
 * fills the public static calendar, dayofWeek, hour and minute fields through setTimeInfo and then
 * setDstTime, in that order, and a thread started by startAddTime refreshes them each minute. All
 * time state is static, so every instance shares it.
 */
package com.calvirio.it500.ntp;

import android.util.Log;

import com.calvirio.it500.log.LogUtil;
import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Get World Time From NTP server by using SNTP protocol 
 *
 */
public class NtpClient {

	// SNTP Port
	private static final int NTP_PORT = 123;
	// NTP version number sent in requests
	private static final int NTP_VERSION = 3;
	// Mode is Client for an NTP request
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	// seconds from 01-01 00:00:00 1900 to epoch time 01-01 00:00:00 1970
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
	// SNTP packet size
	private static final int NTP_PACKET_SIZE = 48;
	/**
	 * Null until setTimeInfo runs; loopTime skips its update while it is null.
	 */
	public static Calendar calendar;
	
	public static Thread mThread;
	private static boolean isLoop;

	/**
	 * ntpTime and localTime form a pair: the reference time in epoch milliseconds and the device
	 * clock when it was obtained. Both start at 0, so before any request getCurrentTime returns
	 * the device clock.
	 */
	private static long ntpTime = 0;
	private static long localTime = 0;
	
	public static int dayofWeek;
	public static int hour;
	public static int minute;
	
	/**
	 * Hour shift used by getHour and setDstTime: 1 adds an hour, 2 subtracts one, and 0 leaves the
	 * hour as it is.
	 */
	private static int intDst = 0;
	
	/* set calendar and time fields for the given timezone */
	public static void setTimeInfo(int newTimezone) {
		// A new zone clears any earlier shift; setDstTime decides it again afterwards.
		intDst = 0;
		// Zone codes map as follows: a negative n gives GMT-|n|, a code above 200 is read as a
		// wrapped negative offset, and any other code gives GMT+n, e.g. 8 gives "GMT+8:00".
		long milisecond = getCurrentTime();
		//check Timezone
		if (newTimezone < 0) {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-" + Math.abs(newTimezone) + ":00"));
		} else if (newTimezone > 200) {
			// Example: 251 gives 256 − 251 = 5, so "GMT-5:00".
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-" + (256 - newTimezone) + ":00"));
		} else {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+" + newTimezone + ":00"));
		}
		
		calendar.setTimeInMillis(milisecond);
		
		dayofWeek = calendar.get(Calendar.DAY_OF_WEEK);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}
	
	
	/**
	 * Example: ntpTime 1,000,000 and localTime 500,000, with the device clock now at 560,000,
	 * returns 1,060,000 ms.
	 */
	private static long getCurrentTime() {
		long time = Calendar.getInstance().getTimeInMillis();
		long change = time - localTime;
		return ntpTime + change;
	}
	
	/**
	 * Resetting the calendar drops any hour that setDstTime set; getHour reapplies the shift to
	 * hour only, so dayofWeek and minute come from the unshifted calendar.
	 */
	public static void loopTime() {
		long mSeconds = getCurrentTime();
		if (calendar != null) {
		    calendar.setTimeInMillis(mSeconds);
		    dayofWeek = calendar.get(Calendar.DAY_OF_WEEK);
		    hour = getHour();
		    minute = calendar.get(Calendar.MINUTE);
		    LogUtil.trace(Log.VERBOSE, "Debug #week = " + dayofWeek + " hour = " + hour + " minute = " + minute );
		}
	}
	
	/**
	 * Shifts the calendar's hour without changing the calendar, and stores the result in the
	 * static hour field.
	 */
	private static int getHour() {
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		if(intDst == 1) {
			hour ++;
		}else if(intDst == 2) {
			hour --;
		}
		return hour;
	}
	
    /**
     * check DST time
     * @param isDst
     */
	public static void setDstTime(boolean isDst) {
		// Needs the calendar from setTimeInfo. With true, the window check runs on that calendar
		// before it is moved to the current time.
		intDst = 0;
		if(isDst) {
			intDst = getJudgeDST(calendar);
			long milisecond = getCurrentTime();
			calendar.setTimeInMillis(milisecond);
			if(intDst == 1) {
				// The shift starts from the hour that setTimeInfo stored. The lenient calendar
				// normalises overflow, e.g. 23 becomes 24, which rolls to 00 on the next day, and
				// dayofWeek below follows it.
				hour ++;
				calendar.set(Calendar.HOUR_OF_DAY,hour);
			}else if(intDst == 2) {
				hour --;
				calendar.set(Calendar.HOUR_OF_DAY,hour);
			}
		}
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		dayofWeek = calendar.get(Calendar.DAY_OF_WEEK);
		LogUtil.trace(Log.VERBOSE, "Debug # dst hour = " + hour + " min = " + minute + " week = " + dayofWeek);
	}
	
	
	public static void setSystemTime(Hashtable<String, Object> panelSystemTime) {
		String timeZone = CommandManagement.getValue(Msg.ATR.tz.toString(), panelSystemTime);
		String tmpDst = CommandManagement.getValue(Msg.ATR.dst.toString(), panelSystemTime);
		// A null or non-numeric tz value throws NumberFormatException before any field is updated.
		setTimeInfo(Integer.parseInt(timeZone));
			// A missing dst value or "0" turns the DST check on; any other value keeps the plain
			// zone time.
			if(tmpDst == null) {
				setDstTime(true);
			} else if(tmpDst.equals("0")) {
				setDstTime(true);
			} else {
				setDstTime(false);
			}
	}
	
	/**
	 * judge DST
	 * @param date
	 * @return
	 */
	private static int getJudgeDST(Calendar date) {

        // The result is 1 inside the window from 01:00 on the last Sunday of March up to 02:00 on
        // the last Sunday of October of the current year, and 0 otherwise.
        int day = 0;
        boolean isAfterBegin = false;
        boolean isBeforeEnd = false;
        boolean isEqualBegin = false;
        boolean isEqualEnd = false;
        boolean isBeforeBegin = false;
        boolean isAfterEnd = false;

        // Both boundaries use the device's default time zone; before and after compare absolute
        // instants.
        Calendar s = Calendar.getInstance();
        s.set(s.get(Calendar.YEAR),Calendar.MARCH,0);  //0 = last day of February
		s.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
		s.set(Calendar.DAY_OF_WEEK_IN_MONTH,-1); // Last sunday of month
        s.set(Calendar.HOUR_OF_DAY,1);
		s.set(Calendar.MINUTE,0);
		s.set(Calendar.SECOND,0);

        Calendar e = Calendar.getInstance();
        e.set(e.get(Calendar.YEAR),Calendar.OCTOBER,0);
        e.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
        e.set(Calendar.DAY_OF_WEEK_IN_MONTH,-1);
        e.set(Calendar.HOUR_OF_DAY,2);
        e.set(Calendar.MINUTE,0);
        e.set(Calendar.SECOND,0);

        isBeforeBegin = date.before(s);
        isAfterEnd = date.after(e);
        isAfterBegin = date.after(s);
        isBeforeEnd = date.before(e);
        isEqualBegin = date.equals(s);
        isEqualEnd = date.equals(e);

        if(isBeforeBegin ){
        	day = 0;
        }else{
            if ((isAfterBegin & isBeforeEnd) || isEqualBegin){
            	day = 1;
            }else if(isAfterEnd || isEqualEnd){
            	day = 0;
            }
        }
        return day;
	}
	
	/**
	 * Interrupting wakes the thread from its sleep, and the resulting exception ends the loop.
	 */
	public static void stopAddTime() {
		if (mThread != null) {
			mThread.interrupt();
		}
		isLoop = false;
		mThread = null;
	}
	
	// start the minute update thread
	public static void startAddTime() {
		// Thread start
		isLoop = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Loop
					while (isLoop && !mThread.isInterrupted()) {
						// Each pass sleeps a full minute first, so the first refresh comes 60 s
						// after start.
						Thread.sleep(60000);
						if (isLoop) {
							loopTime();
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		});
		mThread.start();
	}
	
   /**
     * Send request
     * 
     * @param timeOutInMills
     * @param serverName
     */
    public boolean requestTime(String serverName, int timeOutInMills) {
    	// Returns true only when a reply arrives in time and carries the server mode; the time
    	// pair changes only in that case.
    	boolean state = false;
        DatagramSocket socket = null;
    	try {
    		// create socket 
            socket = new DatagramSocket();
            // The timeout bounds the receive below, not the host lookup.
            socket.setSoTimeout(timeOutInMills);
            InetAddress address = InetAddress.getByName(serverName);
            // send request
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            
            // LI (Leap Indicator) : generated value
            // VN (Version Number): current is 3
            // Mode (NTP mode): current state 3
            byte versionMode = NTP_VERSION << 3 | NTP_MODE_CLIENT;
            
            // 3 << 3 | 3 = 27 (0x1B): the version sits in bits 3–5, client mode in bits 0–2, and
            // the leap bits stay 0.
            buffer[0] = versionMode;
            
            // send multi times
            for(int i = 0; i < 5; i ++) {
            	// The packet goes out five times, but only one reply is read.
            	socket.send(request); 
            }

            // receive message
            byte[] responseBuffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(responseBuffer,responseBuffer.length);
            socket.receive(response);
           // read 
            state = readTimeStamp(responseBuffer);
    		socket.close();
    	} catch (Exception e) {
            // Any failure, including a timeout or an unknown host, returns false and keeps the
            // earlier time pair.
            socket.close();
    		e.printStackTrace();
        }
    	return state;
    }
    /**
     * Check received data is valid
     * 
     * @param firstByte
     */
    private boolean isServerResponse(byte firstByte) {
        // Example: a first byte of 0x24 gives 0x24 & 0x07 = 4.
        return (firstByte & 0x07) == NTP_MODE_SERVER;
    }

    /**
     * Read transmit timestamp from response
     * 
     * @param buffer
     */
    private boolean readTimeStamp(byte[] buffer) {
    	boolean isSuc = false;
        if (isServerResponse(buffer[0])) {
            // Only the 32-bit seconds field is read; the fraction is ignored, so the time has
            // whole-second precision.
            ntpTime = read32(buffer, 32);
            // Example: 3,900,000,000 − 2,208,988,800 = 1,691,011,200 s, stored as
            // 1,691,011,200,000 ms.
            ntpTime = (ntpTime - OFFSET_1900_TO_1970) * 1000;
            localTime = Calendar.getInstance().getTimeInMillis();
            LogUtil.trace(Log.VERBOSE, "Debug # network ntpTime = " + refFormatNowDate(ntpTime) + " localTime = " + refFormatNowDate(localTime));
            isSuc = true;
        }
        return isSuc;
    }
    
    public String refFormatNowDate(long millis) {
        Date nowTime = new Date(millis);
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return sdFormatter.format(nowTime);
    }
    
	public void setSystemTime() {
		// Uses the device clock as the reference, so getCurrentTime then tracks device time.
		ntpTime = System.currentTimeMillis();
		localTime = Calendar.getInstance().getTimeInMillis();
		LogUtil.trace(Log.VERBOSE, "Debug # network ntpTime = " + refFormatNowDate(ntpTime) + " localTime = " + refFormatNowDate(localTime));
	}
	
    /**
     * Read unsigned 32-bit value from offset
     * 
     * @param buffer
     * @param offset
     */
    private long read32(byte[] buffer, int offset) {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // Makes each byte 0–255, e.g. 0xFF (−1) gives 0x7F + 0x80 = 255.
        int i0 = ((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0;
        int i1 = ((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1;
        int i2 = ((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2;
        int i3 = ((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3;
        // The bytes are assembled big-endian in a long, so values up to 4,294,967,295 stay
        // positive.
        return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
    }
    
    
}
