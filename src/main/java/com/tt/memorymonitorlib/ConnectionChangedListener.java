/*
 * Measures network traffic for one app uid plus device-wide receive and transmit totals, and
 * periodically posts them to a Handler as JSON. Per-uid totals come from TrafficStats, replaced by
 * the /proc/uid_stat counters when those files exist. The uid lives in the static UUID, which only
 * the three-argument constructor sets, so all instances share the last uid given.
 * startCalculateNetSpeed runs a Timer that builds the JSON every DURATION milliseconds and sends
 * it as a what=1 Message; stopCalculateNetSpeed cancels it.
 */
package com.tt.memorymonitorlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ConnectionChangedListener implements Serializable {
	private static final String TAG = "TrafficBean";
	private static ConnectionChangedListener instance;
	private Context context;
	static  int UUID;
	/**
	 * 定义一个无效流量常量
	 */
	private static final int UNSUPPORT = -1;
	private static final long DURATION = MemoryMonitor.DURATION;

	public ConnectionChangedListener(Context context,Handler handler) {
		this.context = context;
		this.handler=handler;
	}

	private Handler handler;

	public ConnectionChangedListener( Context context,
			Handler handler,int uid) {
		this.context = context;
		this.handler=handler;
		// A uid of 0 falls back to this app's own uid from PackageManager, or -1 if the lookup
		// fails.
		UUID=uid!=0?uid:getUid();
	}

	/**
	 * Lazily creates one shared instance; later calls return it and ignore their arguments, and
	 * this path never sets UUID.
	 */
	public static ConnectionChangedListener getInstance(Context context,Handler handler) {
		if (instance == null) {
			instance = new ConnectionChangedListener(context,handler);
		}
		return instance;
	}

	/**
	 * @return 上次开机后流量使用情况
	 */
	public long getTrafficInfo() {
		long rectrffic = getRecTraffic();
		long sendtraffic = getSendTraffic();
		// Either direction being unsupported makes the total unsupported; otherwise, for example,
		// 2000 received and 500 sent gives 2500.
		if (rectrffic != UNSUPPORT && sendtraffic != UNSUPPORT) {
			return rectrffic + sendtraffic;
		} else
			return UNSUPPORT;
	}

	/**
	 * 获取 发送的流量数据
	 *
	 */
	private long getSendTraffic() {
		long sendtraffic = TrafficStats.getUidTxBytes(UUID);
		// TrafficStats returns -1 when per-uid stats are unavailable; only otherwise is the proc
		// file tried, and its value replaces the TrafficStats figure.
		if (sendtraffic != UNSUPPORT) {
			String sndPath = "/proc/uid_stat/" + UUID + "/" + "tcp_snd";
			RandomAccessFile rafSend = null;
			try {
				rafSend = new RandomAccessFile(sndPath, "r");
				sendtraffic = Long.parseLong(rafSend.readLine());
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException: " + e.getMessage());
				sendtraffic = UNSUPPORT;
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (rafSend != null) {
					try {
						rafSend.close();
					} catch (IOException e) {
						Log.w(TAG,
								"Close RandomAccessFile exception: "
										+ e.getMessage());
					}
				}
			}
		}

		return sendtraffic;
	}

	/**
	 * 获取接收的流量数据
	 *
	 */
	private long getRecTraffic() {
		long rectraffic = TrafficStats.getUidRxBytes(UUID);
		// Same lookup as getSendTraffic, using the receive counters and the tcp_rcv file.
		if (rectraffic != UNSUPPORT) {
			String rcvPath = "/proc/uid_stat/" + UUID + "/" + "tcp_rcv";
			RandomAccessFile rafRec = null;
			try {
				rafRec = new RandomAccessFile(rcvPath, "r");
				rectraffic = Long.parseLong(rafRec.readLine());
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException: " + e.getMessage());
				rectraffic = UNSUPPORT;
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (rafRec != null) {
					try {
						rafRec.close();
					} catch (IOException e) {
						Log.w(TAG,
								"Close RandomAccessFile exception: "
										+ e.getMessage());
					}
				}
			}
		}

		return rectraffic;
	}


	    public static long getNetworkRxBytes () {
			return TrafficStats.getTotalRxBytes();
		}

		public static long getNetworkTxBytes () {
			return TrafficStats.getTotalTxBytes();
		}


	private long preRxBytes = 0;
	private Timer mTimer = null;

	/**
	 * Returns kilobytes received device-wide since the previous call, not divided by elapsed time,
	 * rounded half-up to one decimal: 1536 bytes gives 1.5. A call with no baseline yet returns 0.
	 */
	public double getNetSpeed () { //kb/s
		long curRxBytes = getNetworkRxBytes();
		if (preRxBytes == 0) preRxBytes = curRxBytes;
		long bytes = curRxBytes - preRxBytes;
		preRxBytes = curRxBytes;
		double speed = (bytes / (1024.0));
		BigDecimal bigDecimal = new BigDecimal(speed); //这个要比double更加精准
		bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP); //设置保留一位小数
		return bigDecimal.doubleValue();
	}

	public void startCalculateNetSpeed () {
		// Resetting the baseline first keeps the first tick from reporting every byte received
		// since boot.
		preRxBytes = getNetworkRxBytes();
		// Cancelling a running timer keeps two tasks from posting in parallel.
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		if (mTimer == null) {
			mTimer = new Timer();
			// Runs on the Timer's thread, immediately and then every DURATION ms; msg and
			// jsonObject are fields rebuilt on each tick.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run () {
					msg=new Message();
					msg.what=1;
					jsonObject = new JSONObject();
					try {
						jsonObject.put("netspeed", getNetSpeed());
						jsonObject.put("networktx", getNetworkTxBytes());
						jsonObject.put("networkrx", getNetworkRxBytes());
						jsonObject.put("rectraffic", getRecTraffic());
						jsonObject.put("sendtraffic", getSendTraffic());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					msg.obj=jsonObject;
					// handler must be non-null; it receives the JSONObject as msg.obj.
					handler.sendMessage(msg);
				}
			}, 0, DURATION);
		}
	}
   Message msg=null;
	JSONObject jsonObject=null;
	public void stopCalculateNetSpeed () {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}


	private final int UPDATE_FREQUENCY = 1;
	private int times = 1;


	/**
	 * Looks up the context's own package, so this is the running app's uid.
	 */
	public int getUid() {
		int uid = -1;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			uid = ai.uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return uid;
	}

}
