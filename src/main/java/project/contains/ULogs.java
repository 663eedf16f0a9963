/*
 * Holds one log entry and converts it to ContentValues keyed by the ulogs columns. ULogId and
 * ULogTime are skipped; time is filled from Utils.toSimpleDateString().
 */
package project.contains;

import android.content.ContentValues;

import java.util.Date;

import project.utils.Utils;

public class ULogs
{
	public int ULogId;
	public Date ULogTime;
	public String DeviceId;
	public String ULogInfo;
	public String LoginNO;
	public ContentValues toContentValues() 
	{
		ContentValues cv = new ContentValues();
		cv.put("deviceId",DeviceId);
		cv.put("time",Utils.toSimpleDateString());
		cv.put("info",ULogInfo);
		cv.put("loginNO",LoginNO);
		return cv;
	}
}
