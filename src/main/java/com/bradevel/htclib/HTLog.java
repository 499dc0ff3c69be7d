/*
 * Appends one "head:msg" line to the file at fn, opening and closing it on each call; a failure
 * only prints a stack trace.
 */
package com.bradevel.htclib;

import java.io.FileOutputStream;

public class HTLog
{
	public static String fn = "/storage/sdcard0/htlog.txt";
	public static void Log(String head, String msg)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(fn, true);
			out.write((head + ":" + msg + "\n").getBytes());
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
