/*
 * Static helpers: loadFileBytes reads a whole file into memory and, on request, passes the bytes
 * through FileTransformer with PlayerGlobals.cacheDirectory and the given key. logMemoryUsage logs
 * native-heap and Java-heap sizes in megabytes. File errors are caught, logged and reflected in
 * the return value.
 */
package com.ralvavan.playerscreen;

import android.os.Debug;
import android.util.Log;

import com.ralvavan.security.crypto.file.FileTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

public class PlayerUtils
{
	public static boolean loggingEnabled = false;
	
	/**
	 * Returns null if the file cannot be opened, and the undecrypted, possibly partly filled array
	 * if a read fails midway. Decryption runs only when _decrypt is true and reading succeeded.
	 * The array is sized from File.length() cast to int.
	 */
	public static byte[] loadFileBytes(String _path, String _encryptionKey, boolean _decrypt)
	{
		byte[] bytes = null;
		boolean hasException = false;
		
		File f = null;
		String fileName = "";
		//read binary file
		try
		{
			f = new File(_path);
			fileName = f.getName();
			FileInputStream fsi = new FileInputStream(f);
			bytes = new byte[(int)f.length()];
			int remain = bytes.length;
			int r, offset = 0;
			// read may return fewer bytes than asked, so the loop advances offset until remain is
			// 0 or read returns -1 at end of stream. For example, a 10-byte file read as 6 then 4
			// goes to offset 6, remain 4, then offset 10, remain 0.
			while (remain > 0 && (r = fsi.read(bytes, offset, remain)) > 0)
			{
				offset += r;
				remain -= r;
			}
			fsi.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e("PlayerUtils", "FileNotFound => " + f.getAbsolutePath());
			e.printStackTrace();
			hasException = true;
		}
		catch (IOException e)
		{
			Log.e("PlayerUtils", "IOException => " + f.getAbsolutePath());
			e.printStackTrace();
			hasException = true;
		}

		if (_decrypt && !hasException)
		{
			// Only the file's name, not its full path, goes to FileTransformer, and its result
			// replaces the raw bytes.
			FileTransformer ft = new FileTransformer(PlayerGlobals.cacheDirectory, fileName, _encryptionKey);
			ft.process(bytes);
			bytes = ft.getResult();
		}

		return bytes;
	}

	public static void logMemoryUsage(Class<?> caller)
	{
		// 1048576 is 1024 × 1024, which turns byte counts into MB.
		Double allocated = (Double.valueOf(Debug.getNativeHeapAllocatedSize())) / (Double.valueOf((1048576)));
		Double available = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		
		Log.e("PlayerUtils", "debug. =================================");
		Log.e("PlayerUtils", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + caller.getName().replaceAll("com.myapp.android.", "") + "]");
		// These Runtime figures are divided as longs before becoming Double, so they come out as
		// whole MB: 3.9 MB free logs as 3.00.
		Log.e("PlayerUtils", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)");
	}
}
