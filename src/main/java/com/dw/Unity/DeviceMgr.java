/*
 * Static helpers report device details: locale, CPU name and frequencies from /proc and /sys,
 * process memory, and storage sizes. Each one reads its source on every call, logs the result
 * through DWLogger and returns a fallback on failure.
 */
package com.dw.Unity;

import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.dw.util.DWLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceMgr {
	private static String TAG = "DeviceMgr";
	/**
	 * Reused by every GetPssMem call; Debug.getMemoryInfo overwrites it each time.
	 */
	private static Debug.MemoryInfo mem_info = new Debug.MemoryInfo();
	
	public static String GetCountry()
	{
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Returns the text after the first colon-plus-whitespace on the first /proc/cpuinfo line, so
	 * "Processor\t: ARMv7 rev 3" gives "ARMv7 rev 3". Returns null when the file can't be read.
	 */
	public static String GetCpuName() {
		String cpuInfoPath = "/proc/cpuinfo";
		String[] parts;
		try {
			FileReader fr = new FileReader(cpuInfoPath);
			BufferedReader reader = new BufferedReader(fr);
			parts = reader.readLine().split(":\\s+", 2);
			for (int i = 0; i < parts.length; i++) {
			}
			
			reader.close();
			
			DWLogger.debug(TAG, "GetCpuName:"+parts[1]);
			return parts[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		DWLogger.debug(TAG, "GetCpuName:null");
		return null;
	}
	
	/**
	 * Returns cpu0's current frequency as the kernel writes it, or "N/A" when the file can't be
	 * read.
	 */
	public static String GetCurCpuFreq() {
		String str = "N/A";
		try {
			FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			BufferedReader reader = new BufferedReader(fr);
			str = reader.readLine().trim();
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DWLogger.debug(TAG, "GetCurCpuFreq:"+str);
		return str;
	}
	
	public static String GetLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Runs cat on cpu0's maximum-frequency file and gathers the output in 24-byte reads; trim
	 * removes the trailing newline. Returns "N/A" if the process can't start or be read.
	 */
	public static String GetMaxCpuFreq() {
		String str = "";
		try {
			String cmd = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
			ProcessBuilder cmdProcessBuilder = new ProcessBuilder(cmd.split(" "));
            InputStream input = cmdProcessBuilder.start().getInputStream();
            byte[] buffer = new byte[24];
            
            while (input.read(buffer) != -1) {    
                str += new String(buffer);
            }
            
            input.close();
		} catch (IOException e) {
			e.printStackTrace();
			str = "N/A";
		}
		DWLogger.debug(TAG, "GetMaxCpuFreq:"+str.trim());
		return str.trim();
	}

	/**
	 * Counts entries of /sys/devices/system/cpu named "cpu" plus one digit. Pattern.matches must
	 * match the whole name, so "cpufreq" and "cpu10" are left out. Keeps 1 if the listing fails.
	 */
	private static int GetNumCores() {
		int count = 1;
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			DWLogger.debug(TAG, "CPU Count: " + files.length);
			// Return the number of cores (virtual CPU devices)
			count = files.length;
		} catch (Exception e) {
			DWLogger.debug(TAG, "CPU Count: Failed.");
			e.printStackTrace();
		}

		DWLogger.debug(TAG, "GetNumCores:"+count);
		return count;
	}
	
	/**
	 * Debug.MemoryInfo PSS values are in kB: the log divides by 1024 to show MB, and the return
	 * value is the total in kB.
	 */
	public static long GetPssMem() {
		Debug.getMemoryInfo(mem_info);

		DWLogger.info("mmr", String.format( "PSS(%.2fMB):dalvik=%.2fMB,native=%.2fMB,other=%.2fMB",
				mem_info.getTotalPss()/ 1024.0, mem_info.dalvikPss/ 1024.0,
				mem_info.nativePss/ 1024.0, mem_info.otherPss/ 1024.0));
		return mem_info.getTotalPss();
	}
	
	/**
	 * Free bytes on the data partition are available blocks times block size; 1,000 blocks of 4096
	 * bytes give 4,096,000.
	 */
	public static long GetRomAvaliableMemSize()
	{
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long FreeBytes = availableBlocks * blockSize;
        DWLogger.debug(TAG, "GetRomAvaliableMemSize:"+FreeBytes);
        return FreeBytes;
    }
	
	/**
	 * The same product using all blocks gives the partition's total size.
	 */
	public static long GetRomTotleMemSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long RomTotal_Size = totalBlocks * blockSize;
		DWLogger.debug(TAG, "GetRomTotleMemSize:"+RomTotal_Size);
		return RomTotal_Size;
	}
	
	/**
	 * Returns 0 when external storage is not mounted.
	 */
	public static long GetSDAvaliableMemSize()
	{
    	long  AvailSize = 0;
    	
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            AvailSize = availableBlocks * blockSize;
        }
    	
    	DWLogger.debug(TAG, "GetSDAvaliableMemSize:"+AvailSize);
    	return AvailSize;
    }
	
	public static long GetSDTotleMemSize()
	{
    	long SDTotalSize = 0;
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            SDTotalSize = blockSize * totalBlocks;
        }
    	
    	DWLogger.debug(TAG, "GetSDTotleMemSize:"+SDTotalSize);
    	return SDTotalSize;
    }
	
}
