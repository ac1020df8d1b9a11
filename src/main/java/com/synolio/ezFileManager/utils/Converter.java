/*
 * Static, stateless conversions: content Uri to a DATA path, path to file Uri, file name to MIME
 * type, byte counts and speeds to display strings, seconds to a remaining-time string, and dp to
 * pixels and back. The only shared state is the pair of speed constants that calculateSpeed uses.
 */
package com.synolio.ezFileManager.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Converter {
	
	/**
	 * Reads the DATA column from the first row for uri, or null when the query gives no row. The
	 * cursor is closed in finally even when the lookup throws.
	 */
	public static String getPathFromUri(Context context, Uri uri)
	{
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			int column_index = cursor.getColumnIndexOrThrow(
					MediaStore.Images.Media.DATA);
			
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static Uri getUriFromPath(String path)
	{
		return Uri.fromFile(new File(path));
	}
	
	public static String getMimeType(String fileUrl)
	{
		// The lookup uses the name's extension in the JDK file name map, and the result is null
		// when that extension is not in the map.
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String type = fileNameMap.getContentTypeFor(fileUrl);
		return type;
	}
	
	public static String readableFileSize(long size) {
		String ret = "";
    	if (size <= 0) {
    		ret = "0";
    	} else {
    	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
    	    // digitGroups is the base-1024 exponent. For example, 1536 gives
    	    // log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so 1536/1024 prints "1.5 KB".
    	    // The units array covers exponents 0 to 4.
    	    int digitGroups = (int)(Math.log10((double)size)/Math.log10(1024));
    	    ret = new DecimalFormat("#,##0.#").format(size/Math.pow(1024,digitGroups))+ " " + units[digitGroups];
    	}
    	
    	return ret;
    }
	
	public static String readableDownSpeed(float downspeed)
	{
		String downspeedstr = new String();
		
		// The input is read as MB/s, and values of 1.0 or below are shown in KB/s. For example,
		// 0.5 becomes "512.00 KB/s", and exactly 1.0 becomes "1024.00 KB/s".
		if(downspeed > 1.0f) {
			downspeedstr = String.format("%.2f MB/s", downspeed);
		} else {
			downspeed *= 1024;
			downspeedstr = String.format("%.2f KB/s", downspeed);
		}
		
		return downspeedstr;
	}
	
	public static String readableRemainTime(int elipsetime, String country) {
		
		String lang = country;
		boolean isKo = false;
		
		// country must be non-null, and any value other than "ko" (in any case) gives English
		// units.
		if(lang.equalsIgnoreCase("ko"))
			isKo = true;
		
		if (elipsetime < 60) { // Sec
			return isKo ? elipsetime + "초" : elipsetime + "sec"; 
		} else if (elipsetime < 3600) { // Min
			return isKo ? elipsetime / 60 + "분" + (elipsetime % 60) + "초" : elipsetime / 60 + "min" + (elipsetime % 60) + "sec";
		} else { // Hr
			// Example: 3725 seconds gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes and
			// 3725 % 60 = 5 seconds, printed with no spaces as "1time2min5sec".
			return isKo ? elipsetime / 3600 + "시간" + (elipsetime % 3600) / 60 +  "분" + (elipsetime % 60) + "초" : elipsetime / 3600 + "time" + (elipsetime % 3600) / 60 +  "min" + (elipsetime % 60) + "sec";
		}
	}
	
	public static SpeedInfo calculateSpeed(long bytespersecond) {
	 
		double bytesPerSecond = bytespersecond;
    	// BYTE_TO_KILOBIT is 8/1024, so 1024 B/s gives 8 kilobits. KILOBIT_TO_MEGABIT is 1/1024,
    	// so that becomes 0.0078125 megabits. downspeed keeps the raw byte rate.
    	double kilobits = bytesPerSecond * BYTE_TO_KILOBIT;

    	double megabits = kilobits * KILOBIT_TO_MEGABIT;
   	 
    	SpeedInfo speedInfo = new SpeedInfo();
    	speedInfo.downspeed = bytespersecond;
    	speedInfo.kilobits = kilobits;
    	speedInfo.megabits = megabits;
    	
    	return speedInfo;
	}

	public static class SpeedInfo {
    	public double kilobits = 0d;
    	public double megabits = 0d;
    	public double downspeed = 0d;
    }
	
	private static final double BYTE_TO_KILOBIT = 0.0078125;
	private static final double KILOBIT_TO_MEGABIT = 0.0009765625;
	
	public static float getPxToDp(Resources res, float px) {
		return px / res.getDisplayMetrics().density;
	}

	public static float getDpToPx(Resources res, float dp) {
	
		// applyDimension with DIP multiplies by the display density, which is the inverse of
		// getPxToDp. At density 2.0, 48 dp gives 96 px.
		float resultPix = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
		
		return resultPix;
	}
	
	public static String sizeString(double sizeVal) {
		double fileSize = sizeVal;
	 
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		String srt;
		
		// The comparisons are strict, so exactly 1024 stays in bytes and prints in the default
		// locale, e.g. "1,024 Bytes". 1536 becomes "1.5 KB", with at most two fraction digits.
		if (fileSize > Math.pow(1024, 3)) {
			double size = fileSize;
			size = size / Math.pow(1024, 3);
			srt = nf.format(size) + " GB";
		}
		else if (fileSize > Math.pow(1024, 2)) {
			double size = fileSize;
			size = size / Math.pow(1024, 2);
			srt = nf.format(size) + " MB";
		}
		else if (fileSize > Math.pow(1024, 1)) {
			double size = fileSize;
			size = size / Math.pow(1024, 1);
			srt = nf.format(size) + " KB";
		}
		else {
			srt = nf.format(fileSize) + " Bytes";
		}
		
		return srt;
	}

	private static final double EDGE_THRESHOLD = 176.0;
	
}
