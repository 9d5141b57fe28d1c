package digital.ventral.ips

import android.content.Context
import androidx.preference.PreferenceManager

/*
	Remembers when the server service was started.
	This data is stored with Preferences so that we have a simple way to persist data across different app sessions, etc
*/
object ServerMonitor
{
	private const val KEY : String = "ServerMonitor_ServerServiceStartTimeStamp"
	private const val WINDOW_MS : Long = 300_000L	// ms in 5 minutes

	// Default is 0 when no start time is stored
	fun get(ctx : Context) : Long
	{
		// Returns 0 when no start time has been stored yet, which is the same value clear()
		// writes.
		return PreferenceManager.getDefaultSharedPreferences(ctx)
			.getLong(KEY, 0L)
	}

	// since 1970 ms
	fun set(ctx : Context)
	{
		// apply() writes to disk asynchronously, but get() sees the new value in memory
		// immediately.
		PreferenceManager.getDefaultSharedPreferences(ctx)
			.edit()
			.putLong(KEY, System.currentTimeMillis())
			.apply()
	}

	// reset to default, meaning no start time is stored
	fun clear(ctx : Context)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx)
			.edit()
			.putLong(KEY, 0L)
			.apply()
	}

	// true if a start time is stored and lies within the last WINDOW_MS
	fun wasKilled(ctx : Context) : Boolean
	{
		val stamp : Long = get(ctx)
		// 0 means unset. A stamp 240_000 ms old gives true; 300_001 gives false. A stamp in the
		// future also gives true, because the difference is negative.
		return stamp != 0L &&
			(System.currentTimeMillis() - stamp <= WINDOW_MS)
	}
}
