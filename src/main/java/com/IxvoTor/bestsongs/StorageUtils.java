/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.IxvoTor.bestsongs;

import android.os.Environment;

public final class StorageUtils
{
	private StorageUtils() {}

	public static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
