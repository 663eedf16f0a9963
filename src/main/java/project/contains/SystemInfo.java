/*
 * Holds one system-information record and maps it to ContentValues keyed by the systeminfos column
 * names. ID and Time are not copied; the time column gets Utils.toSimpleDateString() at
 * conversion.
 */
package project.contains;

import android.content.ContentValues;

import java.util.Date;

import project.utils.Utils;

public class SystemInfo
{
	public int ID;
	public Date Time;
	public String DeviceId;
	public String Info;
	public String Type;
	public String loginNO;
	public double UseSize;
	public double TotalSize;
	public ContentValues toContentValues() 
	{
		ContentValues cv = new ContentValues();
		cv.put("deviceId",DeviceId);
		cv.put("time",Utils.toSimpleDateString());
		cv.put("info",Info);
		cv.put("loginNO",loginNO);
		cv.put("type",Type);
		cv.put("usesize",UseSize);
		cv.put("totalsize",TotalSize);
		return cv;
	}
}
