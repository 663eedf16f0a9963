package project.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Device facts for the monitoring reports and the log rows. Memory and storage sizes are in bytes,
 * CPU times in the clock ticks of /proc, rates in percent.
 */
public class Utils {
	private static final long ERROR = -1;

	public static String toSimpleDateString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	public static String currentRELEASEVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int currentSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String currentMANUFACTURER() {
		return Build.MANUFACTURER;
	}

	public static String cpuabi() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	public static String osarch() {
		return System.getProperty("os.arch");
	}

	public static String osversion() {
		return System.getProperty("os.version");
	}

	/** True when an su binary is found on one of the usual paths. */
	public static boolean isRooted() {
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/su/bin/su"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/** The CPUs listed as /sys/devices/system/cpu/cpuN, or the runtime's count when that is unreadable. */
	public static int getNumCores() {
		final Pattern cpu = Pattern.compile("cpu[0-9]+");
		File[] files = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return cpu.matcher(file.getName()).matches();
			}
		});
		return files == null || files.length == 0 ? Runtime.getRuntime().availableProcessors() : files.length;
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The hardware address of the first network interface that has one, as aa:bb:cc:dd:ee:ff. */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0 || ni.isLoopback()) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** MemTotal of /proc/meminfo, in bytes. */
	public static long getTotalMemory() {
		return readMemInfo("MemTotal:");
	}

	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/** The share of memory in use, from /proc/meminfo, as "NN%". */
	public static String getUsedPercentValue(Context context) {
		long total = readMemInfo("MemTotal:");
		long available = readMemInfo("MemAvailable:");
		if (total <= 0 || available < 0) {
			return "";
		}
		return Math.round((total - available) * 100f / total) + "%";
	}

	private static long readMemInfo(String key) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(key)) {
					return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]) * 1024;
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return ERROR;
	}

	/** utime + stime + cutime + cstime of /proc/self/stat. */
	public static long getAppCpuTime() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
			String line = reader.readLine();
			// the fields after the command name, which is in brackets and may hold spaces
			String[] cpuInfos = line.substring(line.lastIndexOf(')') + 2).split(" ");
			return Long.parseLong(cpuInfos[11]) + Long.parseLong(cpuInfos[12])
					+ Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** The sum of the first seven counters of the cpu line of /proc/stat. */
	public static long getTotalCpuTime() {
		return total(readCpuStat());
	}

	private static long total(long[] cpu) {
		long total = 0;
		for (int i = 0; i < 7; i++) {
			total += cpu[i];
		}
		return total;
	}

	/** user, nice, system, idle, iowait, irq, softirq of /proc/stat; zeros when unreadable. */
	public static long[] readCpuStat() {
		long[] cpu = new long[7];
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
			String[] cpuInfos = reader.readLine().trim().split("\\s+");
			for (int i = 0; i < 7 && i + 1 < cpuInfos.length; i++) {
				cpu[i] = Long.parseLong(cpuInfos[i + 1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpu;
	}

	/** This process's share of all CPU time over the next duration ms, in percent. */
	public static float getCurProcessCpuRate(long duration) {
		long total1 = getTotalCpuTime();
		long app1 = getAppCpuTime();
		sleep(duration);
		long total2 = getTotalCpuTime();
		long app2 = getAppCpuTime();
		return total2 == total1 ? 0 : 100f * (app2 - app1) / (total2 - total1);
	}

	/** The busy share of all CPU time over the next duration ms, in percent. */
	public static float getTotalCpuRate(long duration) {
		long[] cpu1 = readCpuStat();
		sleep(duration);
		long[] cpu2 = readCpuStat();
		long totalDiff = total(cpu2) - total(cpu1);
		return totalDiff == 0 ? 0 : 100f * (totalDiff - (cpu2[3] - cpu1[3])) / totalDiff;
	}

	private static void sleep(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** The first IPv4 address of this device's interfaces while a network is connected, else "". */
	public static String getIPAddress(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static long getInternalMemorySize(Context context) {
		return context.getFilesDir().getTotalSpace();
	}

	public static long getAvailableInternalMemorySize(Context context) {
		return context.getFilesDir().getUsableSpace();
	}

	/** -1 when no external storage is mounted. */
	public static long getExternalMemorySize(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? ERROR : dir.getTotalSpace();
	}

	public static long getAvailableExternalMemorySize(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? ERROR : dir.getUsableSpace();
	}
}
