package com.bradevel.htclib;

import java.io.FileOutputStream;

public class HTLog
{
	public static String fn = "/storage/sdcard0/htlog.txt";
	public static void Log(String head, String msg)
	{
		String tmp;
		try
		{
			// Appends one line per call, opening and closing the file each time. Failures are only
			// printed, never thrown.
			FileOutputStream out = new FileOutputStream(fn, true);
			tmp = head + ":" + msg + "\n";
			out.write(tmp.getBytes());
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
