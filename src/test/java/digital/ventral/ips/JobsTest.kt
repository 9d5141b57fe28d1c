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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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
class JobsTest
{
	@get:Rule
	val rule = createAndroidComposeRule<MainActivity>()

	private val app get() = rule.activity.application
	private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
	private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

	@After
	fun stopServer()
	{
		if (ServerService.isRunning()) startServer(Intent().setAction("STOP_SERVICE"))
	}

	private fun startServer(intent : Intent)
	{
		Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 0)
	}

	// Robolectric only records the services that the app starts: run the recorded ServerService starts
	private fun runStartedServer()
	{
		ShadowLooper.idleMainLooper()
		while (true)
		{
			val intent = shadowOf(app).nextStartedService ?: return
			if (intent.component?.className == ServerService::class.java.name) startServer(intent)
		}
	}

	private fun request(command : String) : ByteArray
	{
		Socket(InetAddress.getLoopbackAddress(), 50001).use {
			it.getOutputStream().write(command.toByteArray())
			it.shutdownOutput()
			return it.getInputStream().readBytes()
		}
	}

	private fun items() = JSONObject(String(request("LIST"))).getJSONArray("items")

	private fun shareClipboard(text : String)
	{
		app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, text))
		rule.onNodeWithText("Share clipboard").performClick()
		runStartedServer()
	}

	private fun waitFor(condition : () -> Boolean) : Boolean
	{
		repeat(100) { if (condition()) return true; Thread.sleep(50) }
		return false
	}

	@Test
	fun startShowsBothButtonsAndOpensSettings()
	{
		rule.onNodeWithText("Share files").assertExists()
		rule.onNodeWithText("Share clipboard").assertExists()
		rule.onNodeWithText("Settings").performClick()
		assertEquals(SettingsActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
	}

	@Test
	fun killedServerIsReportedOnceAndCleared()
	{
		ServerMonitor.set(app)
		Robolectric.buildActivity(MainActivity::class.java).setup()
		Robolectric.buildActivity(MainActivity::class.java).setup()
		assertEquals(1, notifications.count { it.extras.getString("android.title") == app.getString(R.string.notifications_share_interrupted) })
		assertEquals(0L, ServerMonitor.get(app))
	}

	@Test
	fun clipboardSharesAddUpAndStopEndsServing()
	{
		shareClipboard("")
		assertEquals(app.getString(R.string.message_clipboard_empty), ShadowToast.getTextOfLatestToast())
		assertFalse(ServerService.isRunning())
		shareClipboard("first")
		shareClipboard("second")
		assertEquals("second", items().getJSONObject(1).getString("text"))
		assertEquals(2, items().length())
		startServer(Intent().setAction("STOP_SERVICE"))
		assertFalse(ServerService.isRunning())
		assertEquals(0L, ServerMonitor.get(app))
		assertThrows(IOException::class.java) { request("LIST") }
	}

	@Test
	fun pickedFilesAreServed()
	{
		val a = File(app.cacheDir, "a.txt").apply { writeText("alpha") }
		val b = File(app.cacheDir, "b.bin").apply { writeBytes(byteArrayOf(0, 1, 2)) }
		rule.onNodeWithText("Share files").performClick()
		val pick = shadowOf(rule.activity).nextStartedActivityForResult
		val data = Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))) } }
		shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, data)
		runStartedServer()
		assertEquals("b.bin", items().getJSONObject(1).getString("name"))
		assertEquals(listOf<Byte>(0, 1, 2), request("FILE 1").toList())
	}

	@Test
	fun nothingPickedIsReported()
	{
		rule.onNodeWithText("Share files").performClick()
		val pick = shadowOf(rule.activity).nextStartedActivityForResult
		shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
		ShadowLooper.idleMainLooper()
		assertEquals(app.getString(R.string.message_files_none), ShadowToast.getTextOfLatestToast())
	}
}
