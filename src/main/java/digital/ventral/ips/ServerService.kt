/*
 * Runs as a foreground service in the sharing profile. Each start adds the intent's text and
 * stream URIs to a shared list and refreshes the notification; the first start also opens a
 * loopback server socket, which one background thread reads. That thread answers one request per
 * connection, using EncryptionUtils for both directions. It reads the list under its lock because
 * starts append to it from the main thread. The list, socket and stamp live in the companion, so
 * they outlast a single service instance, and STOP_SERVICE closes the socket, empties the list and
 * ends the service.
 */
package digital.ventral.ips

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.provider.OpenableColumns
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/*
	Serves the shared texts and files on the loopback address, one request a connection:
	"LIST" answers the start stamp and the items as JSON, "FILE n" the bytes of item n.
*/
class ServerService : Service()
{
	companion object
	{
		const val CHANNEL : String = "ips"
		// Non-null exactly while serving, which is what isRunning reports.
		private var server : ServerSocket? = null
		// the ServerMonitor stamp of this start, which tells clients which server they poll
		private var stamp : Long = 0L
		// {"text"} or {"name", "size", "uri"}, in the order they were shared
		private val items = mutableListOf<JSONObject>()

		fun isRunning() : Boolean = server != null

		fun port(ctx : Context) : Int
		{
			// The port setting is kept as a string, so a value that is not a number throws here.
			return PreferenceManager.getDefaultSharedPreferences(ctx).getString("port", "50001")!!.toInt()
		}
	}

	override fun onBind(intent : Intent?) : IBinder? = null

	override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int
	{
		if (intent?.action == "STOP_SERVICE")
		{
			// Closing the socket makes the blocked accept throw, and serve's loop then ends
			// because isClosed is true.
			server?.close()
			server = null
			synchronized(items) { items.clear() }
			ServerMonitor.clear(this)
			stopForeground(STOP_FOREGROUND_REMOVE)
			stopSelf()
			return START_NOT_STICKY
		}
		val shared = mutableListOf<JSONObject>()
		intent?.getStringExtra(Intent.EXTRA_TEXT)?.let { shared.add(JSONObject().put("text", it)) }
		intent?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach { shared.add(describe(it)) }
		synchronized(items) { items.addAll(shared) }
		// Called on every start, even one that adds nothing, so the notification's counts follow
		// the list.
		startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
		if (server == null)
		{
			ServerMonitor.set(this)
			stamp = ServerMonitor.get(this)
			// Backlog of 50, bound to the loopback address only.
			val socket = ServerSocket(port(this), 50, InetAddress.getLoopbackAddress())
			server = socket
			thread { serve(socket) }
		}
		return START_NOT_STICKY
	}

	private fun describe(uri : Uri) : JSONObject
	{
		val item = JSONObject().put("uri", uri.toString())
		// content:// names and sizes come from their provider, file:// ones from the file
		contentResolver.query(uri, null, null, null, null)?.use {
			if (it.moveToFirst())
				// getColumnIndexOrThrow makes a provider row without a display name or size column
				// throw.
				return item.put("name", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
					.put("size", it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
		}
		return item.put("name", uri.lastPathSegment).put("size", File(uri.path!!).length())
	}

	private fun notification() : android.app.Notification
	{
		val (texts, files) = synchronized(items) { items.partition { it.has("text") } }
		val stop = Intent(this, ServerService::class.java).setAction("STOP_SERVICE")
		return NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.stat_sys_upload)
			.setContentTitle(getString(R.string.notifications_server_title))
			.setContentText(getString(R.string.notifications_server_description_mixed, texts.size, files.size))
			.addAction(0, getString(R.string.notifications_server_action_stop),
				PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE))
			.build()
	}

	private fun serve(socket : ServerSocket)
	{
		while (!socket.isClosed)
		{
			try
			{
				socket.accept().use {
					it.soTimeout = 10_000
					val request = String(EncryptionUtils.decrypt(this, it.getInputStream().readBytes())).split(" ")
					// Anything other than FILE, LIST included, is answered with the list.
					val answer = if (request[0] == "FILE")
					{
						// The index is a position in the list as LIST reported it. A missing or
						// out-of-range index throws, and that connection closes with no answer.
						val uri = Uri.parse(synchronized(items) { items[request[1].toInt()] }.getString("uri"))
						contentResolver.openInputStream(uri)!!.use { file -> file.readBytes() }
					}
					else JSONObject()
						.put("stamp", stamp)
						.put("items", JSONArray(synchronized(items) { items.toList() }))
						.toString().toByteArray()
					it.getOutputStream().write(EncryptionUtils.encrypt(this, answer))
				}
			}
			catch (e : Exception)
			{
				// a failed request, or the socket closed by STOP_SERVICE
			}
		}
	}
}
