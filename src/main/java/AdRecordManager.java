/*
 * Keeps a trial counter for the app in a single record-store record and fetches an advertising
 * image over HTTP. The record is text of the form code:serial-count. checkTrialStatus creates it
 * on first use with a random code, then reads it back and, while the serial still equals the
 * eight-hash value written at creation, either counts a use or reports the code. saveTrialRecord
 * writes every record: it drops and recreates the store so the data lands in record 1, which is
 * why callers close their own handle first. Ad and trial failures are logged to a shared buffer
 * and yield null or a default status rather than an exception.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdRecordManager {
	/**
	 * Shared by every static method; caught exceptions and status results are appended here, one
	 * newline-terminated message each.
	 */
	private static StringBuffer log = new StringBuffer();
	/**
	 * One generator shared by all calls, used only to pick the letters of a new trial code.
	 */
	private static Random random = new Random();

	private static void appendLog(String msg) {
		log.append(msg + "\n");
	}

	/**
	 * Pairs the fixed click link with an image fetched from the ad image URL. Any failure in the
	 * fetch, including a non-OK HTTP status, is logged and leaves the result null, so callers must
	 * check for null.
	 */
	private static AdInfo loadAd() {
		AdInfo adInfo = null;
		String buzzCityAdLink = "http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID";
		String buzzCityAdImageLink = "http://ads.buzzcity.net/show.php?partnerid=YOUR_PARTNER_ID";

		try {
			Image img = loadImage(buzzCityAdImageLink);
			adInfo = new AdInfo(buzzCityAdLink, img);
		} catch (Exception e) {
			appendLog(e.toString());
		}
		return adInfo;
	}


	/**
	 * Returns loadAd's result, so the caller gets null whenever the ad image could not be fetched.
	 */
	public static AdInfo selectAd(String serialNumber, int currentTimeHour) {  //Parameters are not used
		AdInfo adInfo = null;

		int adSelect = 0;
		appendLog("adSelect = " + adSelect);

		adInfo = loadAd();

		return adInfo;
	}

	/**
	 * Maps each character after the first two to one decimal digit: its code divided by ten, plus
	 * its code modulo eight, keeping only the ones digit. For "JSAB", 'A' (65) gives 6 + 1 = 7 and
	 * 'B' (66) gives 6 + 2 = 8, so the result is "78". A code shorter than two characters makes
	 * substring throw.
	 */
	public static String digitsOf(String code) {
		char[] alphabet = code.substring(2).toCharArray();
		int[] digits = new int[alphabet.length];
		String security = "";
		for (int i = 0; i < alphabet.length; i++) {
			digits[i] = (int)alphabet[i] / 10 + (int)alphabet[i] % 8;
			// Subtracting the tens part keeps only the ones digit, e.g. 'S' (83) gives 8 + 3 = 11,
			// reduced to 1.
			digits[i] -= digits[i] / 10 * 10;
			security += String.valueOf(digits[i]);
		}
		return security;
	}

	/**
	 * Returns "OK" on first use, on any exception, or when the stored serial is not the eight-hash
	 * value. Returns "TRIAL" after counting one more use. Otherwise it returns the stored security
	 * code, which is what callers get once the count reaches the limit or when only checking.
	 */
	public static String checkTrialStatus(boolean trialCount) {
		//trialCount:
		// true - increment count and return current status
		// false to check and return current status

		String status = "OK";
		try {
			// Uses are counted only while the stored count is below this; at 50 or more the code
			// is returned and the count stops rising.
			int MAX_TRIAL = 50;
			String recordStoreName = "J2MEStreaming";
			String serialNumber;
			int trialNum;
			// The record is read into this fixed buffer, so a record longer than 100 bytes makes
			// getRecord throw and the method falls back to "OK".
			byte[] buffer = new byte[100];
			RecordStore recordStore = null;
			
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			// Any count other than one (zero on first run) is treated as missing data: a fresh
			// record is written with a count of one and status stays "OK".
			if (recordStore.getNumRecords() != 1) {
				char[] randomString = new char[26];
				char[] codes = new char[8];
				for (int i = 0; i < randomString.length; i++) {
					randomString[i] = (char)('A' + i);
				}

				for (int i = 0; i < codes.length; i++) { 
					int num = random.nextInt();
					if (num < 0) num = -num;
					codes[i] = randomString[num % 26];
				}
				// Each of the eight letters is chosen by the remainder modulo 26, so codes are
				// "JS" followed by eight letters from A to Z.
				String code = "JS" + new String(codes);
				serialNumber = "########";
				// The handle must be closed first because saveTrialRecord deletes the store, and
				// deleting an open store fails.
				recordStore.closeRecordStore();
				saveTrialRecord(code, serialNumber, 1);
				String security = digitsOf(code);
			} else {
				// The first ':' and the first '-' split the text into code, serial and count; this
				// works because the code contains letters only.
				int len = recordStore.getRecord(1, buffer, 0);
				String trialInfo = new String(buffer,0,len);
				
				int serialIndex = trialInfo.indexOf(":");
				int trialIndex = trialInfo.indexOf("-");
				String securityCode = trialInfo.substring(0,serialIndex);
				String snValue = trialInfo.substring(serialIndex+1,trialIndex);
				trialNum = Integer.parseInt(trialInfo.substring(trialIndex+1));
				
				recordStore.closeRecordStore();

				// Counting applies only while the serial still equals the value written at
				// creation; any other serial leaves status "OK".
				if (snValue.equals("########")) {
					// Example: with a stored count of 12 and trialCount true, the count becomes
					// 13, is saved, and "TRIAL" is returned. With trialCount false, the code is
					// returned and nothing is saved.
					if (trialNum >= MAX_TRIAL) status = securityCode;
					else if (trialCount) {
						trialNum++;
						saveTrialRecord(securityCode, snValue, trialNum);
						status = "TRIAL";
					} else {
						status = securityCode;
					}
				}
			}
			
		} catch (Exception e) {
			appendLog(e.toString());
		}
		appendLog(status);
		return status;
	}
	

	/**
	 * Replaces the whole store with one record holding code:serial-count, e.g.
	 * "JSABCDEFGH:########-3". The store is deleted whenever listRecordStores reports any store
	 * for this suite; a failed delete is only logged. Any other failure is logged and nothing is
	 * written.
	 */
	public static void saveTrialRecord(String securityCode, String snValue, int trialNum) {
		String recordStoreName = "J2MEStreaming";
		RecordStore recordStore = null;
		try {
			if (RecordStore.listRecordStores() != null) {
				try {
					RecordStore.deleteRecordStore(recordStoreName);
				} catch (Exception e) {
					appendLog(e.toString());	
				}
			}

			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			
			byte[] buffer;
			String trialInfo = securityCode+":"+snValue+"-"+trialNum;
			buffer = trialInfo.getBytes();
			recordStore.addRecord(buffer, 0, buffer.length);
			recordStore.closeRecordStore();
			
		} catch (Exception e) {
			appendLog(e.toString());
		}
	}

	/**
	 * Sets the count back to zero, keeping the code and serial, but only when exactly one record
	 * exists and its serial is still the eight-hash value.
	 */
	public static void resetTrial() {
		final String recordStoreName = "J2MEStreaming";
		int trialNum;
		RecordStore recordStore = null;
		byte[] buffer = new byte[100];
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			if (recordStore.getNumRecords() == 1) {
				int len = recordStore.getRecord(1, buffer, 0);
				String trialInfo = new String(buffer,0,len);
				int serialIndex = trialInfo.indexOf(":");
				int trialIndex = trialInfo.indexOf("-");
				String securityCode = trialInfo.substring(0,serialIndex);
				String snValue = trialInfo.substring(serialIndex+1,trialIndex);
				trialNum = Integer.parseInt(trialInfo.substring(trialIndex+1));
		  
				recordStore.closeRecordStore();
				if (snValue.equals("########")) {
					trialNum = 0;
					saveTrialRecord(securityCode, snValue, trialNum);
				}
			}
		} catch (Exception e) {
			appendLog(e.toString());
		}
	}
	
	/**
	 * Fetches the URL and decodes the body as an image. A 200 or 302 response is read in one
	 * readFully call when its length is known, otherwise byte by byte into a 40 KB buffer until
	 * end of stream. Other status codes, and bodies larger than the buffer, raise IOException. The
	 * stream and connection are closed in every case.
	 */
	private static Image loadImage(String url) throws IOException {
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        Image img = null;
        try {
            int len = 0;
            
            connection = (HttpConnection) Connector.open(url);
            int responseCode = connection.getResponseCode();
                
            if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                len = (int) connection.getLength();
                String type = connection.getType();
                appendLog("loadImage status=" + responseCode + " type=" + type + " len="+len);
                if (type.equals("image/png")) {
                  
                } else if (type.equals("image/jpeg")) {
                }

            	inputStream = connection.openDataInputStream();
            	byte[] b;
            	int count;
            	if (len > 0) {
            	  b = new byte[len];
            	  inputStream.readFully(b);
            	  img = Image.createImage(b, 0, b.length);
            	} else {
            	  byte tb = 0;
            	  boolean hasNext = true;
            	  b = new byte[40*1024];
            	  count=0;
	              while (hasNext) {
		              try {
			              // Read in a byte.
		    		      tb = inputStream.readByte();
		              } catch (EOFException e) {
		    		      // End of stream, signalled by readByte as EOFException, is the only
		    		      // normal way out of this loop.
		    		      hasNext = false;
		              }
		              if (hasNext) {
		                  if (count >= b.length) {
		                      throw new IOException("Image data exceeds " + b.length + " bytes");
		                  }
		                  b[count++] = tb;
		              }
	              }
                  appendLog("count="+count);
	              // Only the first count bytes hold image data; the rest of the buffer is ignored.
	              img = Image.createImage(b, 0, count);
            	}
            } else {
              throw new IOException("HTTP Response Code = " + responseCode);
            }
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (connection != null)
                connection.close();
        }

        return img;
    }
}
