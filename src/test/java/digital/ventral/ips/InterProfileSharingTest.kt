/*
 * Drives the app through its main activity under Robolectric. Buttons share clipboard text or
 * picked files, the recorded ServerService starts are then run by hand, and the live loopback
 * socket is queried directly. ClientService instances play the other profile, with ServerMonitor
 * cleared so that the server's stamp no longer matches. Results are read back from posted
 * notifications, toasts and the clipboard. The server keeps its state in static fields, so each
 * test ends by stopping it.
 */
package digital.ventral.ips

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket

@RunWith(AndroidJUnit4::class)
class InterProfileSharingTest
{
	@get:Rule
	val rule = createAndroidComposeRule<MainActivity>()

	private val app get() = rule.activity.application
	private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
	private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

	@After
	fun stopServer()
	{
		if (ServerService.isRunning()) startServer(Intent().setAction("STOP_SERVICE"))
	}

	private fun startServer(intent : Intent)
	{
		// Builds a fresh service instance for each start; only the static server state carries
		// over between them.
		Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 0)
	}

	private fun startClient(intent : Intent? = null) = Robolectric.buildService(ClientService::class.java, intent).create().startCommand(0, 0)

	// Robolectric only records the services that the app starts: run the recorded ServerService starts
	private fun runStartedServer()
	{
		// Runs pending main-thread work, so the click's service start has been recorded before the
		// loop reads it.
		ShadowLooper.idleMainLooper()
		while (true)
		{
			val intent = shadowOf(app).nextStartedService ?: return
			// Starts of other services are taken off the queue and dropped.
			if (intent.component?.className == ServerService::class.java.name) startServer(intent)
		}
	}

	private fun request(command : String) : ByteArray
	{
		// Sends plain bytes to the default port 50001, so these direct requests work only while
		// encryption is off and the port is unchanged.
		Socket(InetAddress.getLoopbackAddress(), 50001).use {
			it.getOutputStream().write(command.toByteArray())
			it.shutdownOutput()
			return it.getInputStream().readBytes()
		}
	}

	private fun items() = JSONObject(String(request("LIST"))).getJSONArray("items")

	private fun shareClipboard(text : String)
	{
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
		rule.onNodeWithText("Share clipboard").performClick()
		runStartedServer()
	}

	private fun waitFor(condition : () -> Boolean) : Boolean
	{
		// Checks up to 100 times, 50 ms apart, about five seconds in all, since the client polls
		// on its own thread.
		repeat(100) { if (condition()) return true; Thread.sleep(50) }
		return false
	}

	private fun offer(text : String) = notifications.firstOrNull { it.extras.getString("android.text") == text }

	// polls as the other profile does, or as this one when it keeps its own server stamp
	private fun offered(text : String, otherProfile : Boolean = true) : Boolean
	{
		// After clearing, the client's ServerMonitor check no longer matches the running server's
		// stamp, so it treats that server as the other profile's.
		if (otherProfile) ServerMonitor.clear(app)
		val client = startClient()
		val found = waitFor { offer(text) != null }
		// Destroying stops the poll loop, so a later call starts again from the stored stamp and
		// count.
		client.destroy()
		return found
	}

	@Test
	fun startOpensSettingsAndReportsAKilledServerOnce()
	{
		rule.onNodeWithText("Share files").assertExists()
		rule.onNodeWithText("Share clipboard").assertExists()
		rule.onNodeWithText("Settings").performClick()
		assertEquals(SettingsActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
		// A monitor value with no running server should be reported once. The first activity posts
		// the notice and clears the value, so the second finds nothing to report.
		ServerMonitor.set(app)
		Robolectric.buildActivity(MainActivity::class.java).setup()
		Robolectric.buildActivity(MainActivity::class.java).setup()
		assertEquals(1, notifications.count { it.extras.getString("android.title") == app.getString(R.string.notifications_share_interrupted) })
		assertEquals(0L, ServerMonitor.get(app))
	}

	@Test
	fun clipboardSharesAddUpAndStopEndsServing()
	{
		// An empty clipboard gives a toast and no server start.
		shareClipboard("")
		assertEquals(app.getString(R.string.message_clipboard_empty), ShadowToast.getTextOfLatestToast())
		assertFalse(ServerService.isRunning())
		shareClipboard("first")
		shareClipboard("second")
		assertEquals(2, items().length())
		assertEquals("second", items().getJSONObject(1).getString("text"))
		startServer(Intent().setAction("STOP_SERVICE"))
		assertFalse(ServerService.isRunning())
		assertEquals(0L, ServerMonitor.get(app))
		assertThrows(IOException::class.java) { request("LIST") }
	}

	@Test
	fun pickedFilesAreServedAndDownloaded()
	{
		val a = File(app.cacheDir, "a.txt").apply { writeText("alpha") }
		val b = File(app.cacheDir, "b.bin").apply { writeBytes(byteArrayOf(0, 1, 2)) }
		// The first pick returns no data, which gives the none toast. The second returns two file
		// URIs in one ClipData.
		val picks = listOf(null, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))) } })
		for (picked in picks)
		{
			rule.onNodeWithText("Share files").performClick()
			shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
			runStartedServer()
		}
		assertEquals(app.getString(R.string.message_files_none), ShadowToast.getTextOfLatestToast())
		assertEquals("b.bin", items().getJSONObject(1).getString("name"))
		// Index 1 is b.bin, the second picked item.
		assertArrayEquals(byteArrayOf(0, 1, 2), request("FILE 1"))
		assertTrue(offered("a.txt, b.bin"))
		// The action's saved intent is the DOWNLOAD intent with its indices, names and id, started
		// directly rather than through the pending intent.
		startClient(shadowOf(offer("a.txt, b.bin")!!.actions[0].actionIntent).savedIntent)
		assertTrue(waitFor { offer(app.getString(R.string.notifications_share_files_download_complete_description, "a.txt, b.bin")) != null })
		assertEquals("alpha", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt").readText())
	}

	@Test
	fun sharedTextIsOfferedOnceAndCopied()
	{
		shareClipboard("over there")
		// With its own stamp kept, the client skips the server, so nothing is offered.
		assertFalse(offered("over there", otherProfile = false))
		assertTrue(offered("over there"))
		startClient(shadowOf(offer("over there")!!.actions[0].actionIntent).savedIntent)
		assertEquals("over there", clipboard.primaryClip!!.getItemAt(0).text)
		app.getSystemService(NotificationManager::class.java)!!.cancelAll()
		// The previous poll stored the seen count, so the text is not offered again, even with its
		// notification cancelled, until the reset.
		assertFalse(offered("over there"))
		ClientService.resetSharedItemPolling(app)
		assertTrue(offered("over there"))
	}

	@Test
	fun settingsCheckPortPasswordAndSwitch()
	{
		shareClipboard("x")
		val fragment = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
			.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
		val port = fragment.findPreference<EditTextPreference>("port")!!
		val password = fragment.findPreference<EditTextPreference>("password")!!
		val switch = fragment.findPreference<SwitchPreferenceCompat>("encryption")!!
		fun toasted(message : Int) = assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
		switch.callChangeListener(true)
		toasted(R.string.message_set_password_first)
		// Both a non-number and 1023 must be refused. The || stops at the first true, so the
		// assertion holds only if both return false.
		assertFalse(port.callChangeListener("port") || port.callChangeListener("1023"))
		toasted(R.string.message_port_invalid)
		password.callChangeListener("1234567")
		toasted(R.string.message_password_invalid)
		assertFalse(EncryptionUtils.hasEncryptionKey(app))
		password.callChangeListener("12345678")
		assertTrue(switch.isEnabled && switch.isChecked && EncryptionUtils.hasEncryptionKey(app))
		assertEquals(app.getString(R.string.settings_password_set), password.summary)
		val toasts = ShadowToast.shownToastCount()
		// With a key stored, turning the switch on shows no toast.
		switch.callChangeListener(true)
		assertEquals(toasts, ShadowToast.shownToastCount())
		// The port change is accepted, and the start it records leaves no server running.
		assertTrue(port.callChangeListener("50002"))
		runStartedServer()
		assertFalse(ServerService.isRunning())
	}

	@Test
	fun encryptedTextArrivesOnlyWithTheSamePassword()
	{
		val prefs = PreferenceManager.getDefaultSharedPreferences(app)
		prefs.edit().putBoolean("encryption", true).commit()
		EncryptionUtils.updateEncryptionKey(app, "password")
		shareClipboard("hidden")
		// With encryption on, client and server both use the stored key, so the offer still
		// arrives.
		assertTrue(offered("hidden"))
		// This is sealed under the first key. The preferences are then rebuilt from the same
		// password, and the fixed salt yields the same key, so decryption succeeds.
		val sealed = EncryptionUtils.encrypt(app, "hidden".toByteArray())
		// the other profile's data: its own preferences with the same password
		prefs.edit().clear().putBoolean("encryption", true).commit()
		EncryptionUtils.updateEncryptionKey(app, "password")
		assertEquals("hidden", String(EncryptionUtils.decrypt(app, sealed)))
		EncryptionUtils.updateEncryptionKey(app, "another password")
		assertThrows(Exception::class.java) { EncryptionUtils.decrypt(app, sealed) }
	}
}
