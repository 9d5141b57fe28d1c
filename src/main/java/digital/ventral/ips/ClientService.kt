/*
 * Runs in the receiving profile. A background loop asks the loopback server for its list every
 * three seconds and turns every item past the last one offered into a notification: one per text,
 * and one for all new files together. Tapping a notification's action restarts this same service
 * with a COPY or DOWNLOAD intent, which puts the text on the clipboard or fetches each file with
 * its own FILE request. Every request opens a new socket, sends one encrypted command and reads
 * the whole encrypted answer. The stamp and count kept in the preferences survive restarts.
 */
package digital.ventral.ips

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

/*
	Polls the other profile's server and offers each item it has not offered before in a notification.
	The server's stamp and the number of its items already offered are kept in the preferences.
*/
class ClientService : Service()
{
	companion object
	{
		private const val STAMP : String = "ClientService_ServerStamp"
		private const val SEEN : String = "ClientService_ItemsSeen"
		private const val POLL_MS : Long = 3_000L

		// forget what was offered, so that the server's items are offered again
		fun resetSharedItemPolling(ctx : Context)
		{
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(STAMP).remove(SEEN).apply()
		}
	}

	/**
	 * Written on the main thread by onStartCommand and onDestroy, and read by the poll thread.
	 * Clearing it lets the loop end after its current sleep.
	 */
	@Volatile private var polling : Boolean = false

	override fun onBind(intent : Intent?) : IBinder? = null

	override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int
	{
		when (intent?.action)
		{
			"COPY" ->
			{
				getSystemService(ClipboardManager::class.java)!!
					.setPrimaryClip(ClipData.newPlainText(null, intent.getStringExtra(Intent.EXTRA_TEXT)))
				Toast.makeText(this, R.string.message_share_text_copy_success, Toast.LENGTH_SHORT).show()
			}
			"DOWNLOAD" -> thread { download(intent) }
			else -> if (!polling)
			{
				polling = true
				thread { while (polling) { poll(); Thread.sleep(POLL_MS) } }
			}
		}
		// Sticky, so the system may restart the service with a null intent, which falls to the
		// else branch and resumes polling.
		return START_STICKY
	}

	override fun onDestroy()
	{
		polling = false
	}

	private fun request(command : String) : ByteArray
	{
		Socket(InetAddress.getLoopbackAddress(), ServerService.port(this)).use {
			it.soTimeout = 10_000
			it.getOutputStream().write(EncryptionUtils.encrypt(this, command.toByteArray()))
			// Ending the output lets the server's readBytes return, since each side reads until
			// end of stream.
			it.shutdownOutput()
			return EncryptionUtils.decrypt(this, it.getInputStream().readBytes())
		}
	}

	private fun poll()
	{
		try
		{
			val list = JSONObject(String(request("LIST")))
			val stamp = list.getLong("stamp")
			// our own profile's server
			if (stamp == ServerMonitor.get(this)) return
			val prefs = PreferenceManager.getDefaultSharedPreferences(this)
			// A different stamp means a restarted server with a fresh list, so counting starts
			// again at item zero. For example, a stored stamp S with 3 seen and a list of 5 gives
			// offers for items 3 and 4.
			val seen = if (prefs.getLong(STAMP, 0L) == stamp) prefs.getInt(SEEN, 0) else 0
			val items = list.getJSONArray("items")
			val files = mutableListOf<Int>()
			for (i in seen until items.length())
			{
				val item = items.getJSONObject(i)
				// Notification ids are the stamp's low 32 bits plus the item index, so the text at
				// index 2 gets stamp+2 and does not replace another item's offer.
				if (item.has("text")) notifyText(stamp.toInt() + i, item.getString("text"))
				else files.add(i)
			}
			if (files.isNotEmpty())
			{
				val names = files.map { items.getJSONObject(it).getString("name") }
				val download = Intent(this, ClientService::class.java).setAction("DOWNLOAD")
					.putExtra("indices", files.toIntArray())
					.putExtra("names", names.toTypedArray())
				// The batch uses the id of its first file. The pending intent adds that id to the
				// DOWNLOAD intent, so the outcome replaces this offer.
				notify(stamp.toInt() + files[0], getString(R.string.notifications_share_files_title), names.joinToString(),
					R.string.notifications_share_files_action_download, download)
			}
			// Stored only after every notification was posted. An exception above leaves the count
			// as it was, so the same items are tried on the next poll.
			prefs.edit().putLong(STAMP, stamp).putInt(SEEN, items.length()).apply()
		}
		catch (e : Exception)
		{
			// no server, or one that can't be understood without the right key: nothing to offer
		}
	}

	private fun notifyText(id : Int, text : String)
	{
		val copy = Intent(this, ClientService::class.java).setAction("COPY").putExtra(Intent.EXTRA_TEXT, text)
		notify(id, getString(R.string.notifications_share_text_title), text, R.string.notifications_share_text_action_copy, copy)
	}

	private fun notify(id : Int, title : String, text : String, action : Int = 0, intent : Intent? = null)
	{
		val builder = NotificationCompat.Builder(this, ServerService.CHANNEL)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(title)
			.setContentText(text)
		if (intent != null)
		{
			// The id doubles as the request code, so offers with different ids keep separate
			// pending intents instead of overwriting each other's extras.
			val pending = PendingIntent.getService(this, id, intent.putExtra("id", id),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
			builder.addAction(0, getString(action), pending)
		}
		getSystemService(NotificationManager::class.java)!!.notify(id, builder.build())
	}

	// fetches the offered files into the public Downloads folder, then replaces the offer with the outcome
	private fun download(intent : Intent)
	{
		val names = intent.getStringArrayExtra("names")!!
		val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		val done = try
		{
			folder.mkdirs()
			// The indices and names arrays were built together in poll, so they run in parallel.
			// One failed file ends the loop and reports the whole batch as failed, leaving any
			// files already written in place.
			intent.getIntArrayExtra("indices")!!.forEachIndexed { i, index ->
				File(folder, names[i]).writeBytes(request("FILE $index"))
			}
			true
		}
		catch (e : Exception)
		{
			false
		}
		notify(intent.getIntExtra("id", 0),
			getString(if (done) R.string.notifications_share_files_download_complete else R.string.notifications_share_files_download_fail),
			getString(if (done) R.string.notifications_share_files_download_complete_description
				else R.string.notifications_share_files_download_fail_description, names.joinToString()))
	}
}
