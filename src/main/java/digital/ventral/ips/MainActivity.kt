/*
 * Builds the app's main screen and turns the user's choice into a share request for ServerService.
 * On creation it registers the server's notification channel, asks for notification permission
 * where the platform requires it, and starts ClientService. It also posts an interruption notice
 * when ServerMonitor reports a kill and ServerService is not running. Picked files or clipboard
 * text are packed into an Intent as EXTRA_STREAM or EXTRA_TEXT, which share() retargets to
 * ServerService. Empty input, denied permission and clipboard errors only produce a short toast.
 * The button area is laid out as a column or a row depending on whether the space is taller than
 * it is wide.
 */
package digital.ventral.ips

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. An empty list means the user picked nothing or backed
     * out. The URIs are copied into an ArrayList because putParcelableArrayListExtra accepts only
     * that type.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) toast(R.string.message_files_none)
        else share(Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
    }

    /**
     * A denial only shows a toast; sharing still goes ahead without notifications.
     */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toast(R.string.message_notification_required)
    }

    /**
     * TopAppBar is an experimental Material 3 API, so onCreate has to opt in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val notifications = getSystemService(NotificationManager::class.java)!!
        // This runs on every onCreate, and re-creating a channel with the same id updates it
        // rather than adding another. The channel has to exist before anything posts to
        // ServerService.CHANNEL.
        notifications.createNotificationChannel(
            NotificationChannel(ServerService.CHANNEL, getString(R.string.notifications_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = getString(R.string.notifications_channel_description) }
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on. Older versions allow
        // notifications without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs again on each re-creation, such as a rotation. A repeated startService delivers
        // another start request to the running service rather than a second instance.
        startService(Intent(this, ClientService::class.java))
        // A stamp that was never cleared means the server died without being stopped.
        if (ServerMonitor.wasKilled(this) && !ServerService.isRunning()) {
            val notice = NotificationCompat.Builder(this, ServerService.CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(getString(R.string.notifications_share_interrupted))
                .build()
            // Posting with a fixed id replaces an earlier notice instead of stacking a new one.
            notifications.notify(2, notice)
            // Clearing the stamp makes the notice appear once per kill, not on every launch.
            ServerMonitor.clear(this)
        }
        setContent {
            MaterialTheme {
                Column {
                    TopAppBar(
                        title = { Text(stringResource(R.string.main_topbar_title)) },
                        actions = {
                            TextButton(onClick = { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }) {
                                Text(stringResource(R.string.main_topbar_settings))
                            }
                        }
                    )
                    ContentColumn(
                        onShareFilesClick = { pickFiles.launch(arrayOf("*/*")) },
                        onShareClipboardClick = ::shareClipboard
                    )
                }
            }
        }
    }

    private fun shareClipboard() {
        try {
            // Only the first clip item is used, and coerceToText turns URI or intent items into
            // text. A missing clip yields null, which is then treated like an empty text.
            val text = getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.coerceToText(this)
            if (text.isNullOrEmpty()) toast(R.string.message_clipboard_empty)
            else share(Intent().putExtra(Intent.EXTRA_TEXT, text.toString()))
        } catch (e: Exception) {
            // Any exception while reading the clipboard becomes a toast instead of crashing the
            // activity.
            toast(R.string.message_clipboard_error)
        }
    }

    // Each share adds its items to those the server already serves.
    private fun share(items: Intent) {
        // setClass sends the same Intent, with its extras, to ServerService. Starting it as a
        // foreground service obliges that service to call startForeground promptly.
        startForegroundService(items.setClass(this, ServerService::class.java))
    }

    /**
     * message is a string resource id, not literal text.
     */
    private fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun ContentColumn(
    modifier: Modifier = Modifier,
    onShareFilesClick: () -> Unit,
    onShareClipboardClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.main_text_1),
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 16.sp
        )

        Text(
            text = stringResource(R.string.main_text_2),
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 16.sp
        )

        Text(
            text = stringResource(R.string.main_text_3),
            modifier = Modifier.padding(bottom = 16.dp),
            fontSize = 16.sp
        )

        // weight(1f) gives the buttons whatever height the three paragraphs leave over.
        ShareButtonsLayout(
            modifier = Modifier.fillMaxHeight().weight(1f),
            onShareFilesClick,
            onShareClipboardClick
        )
    }
}

@Composable
fun ShareButtonsLayout(
    modifier: Modifier = Modifier,
    onShareFilesClick: () -> Unit,
    onShareClipboardClick: () -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // A square area counts as portrait. For example, 400dp wide by 600dp tall stacks the
        // buttons, while 800dp by 400dp puts them side by side.
        val isPortrait = maxHeight >= maxWidth

        if (isPortrait) {
            // The caller's modifier is applied to both the box and this inner Column, so its size
            // settings hold for each.
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ShareButtons has no layout of its own, so both buttons become children of this
                // Column or Row. Each gets weight(1f), which splits the space in half: by height
                // in portrait, by width in landscape.
                ShareButtons(
                    modifier = Modifier.weight(1f),
                    onShareFilesClick,
                    onShareClipboardClick
                )
            }
        } else {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                ShareButtons(
                    modifier = Modifier.weight(1f),
                    onShareFilesClick,
                    onShareClipboardClick
                )
            }
        }
    }
}


@Composable
fun ShareButtons(
    modifier: Modifier = Modifier,
    onShareFilesClick: () -> Unit,
    onShareClipboardClick: () -> Unit,
) {
    LargeButton(
        title = stringResource(R.string.main_button_share_files_title),
        description = stringResource(R.string.main_button_share_files_description),
        onClick = onShareFilesClick,
        modifier = modifier,
    )

    LargeButton(
        title = stringResource(R.string.main_button_share_clipboard_title),
        description = stringResource(R.string.main_button_share_clipboard_description),
        onClick = onShareClipboardClick,
        modifier = modifier,
    )
}

@Composable
fun LargeButton(title: String, description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The padding is applied after fillMaxWidth, so the 8dp gap is taken from inside the weighted
    // slot.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // The title is cut to one line, while the description below it wraps freely.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 14.sp
            )
        }
    }
}
