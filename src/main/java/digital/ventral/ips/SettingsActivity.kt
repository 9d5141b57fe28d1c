package digital.ventral.ips

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

/**
 * A [androidx.appcompat.app.AppCompatActivity] that contains a [SettingsFragment].
 */
class SettingsActivity : AppCompatActivity()
{

	override fun
		onCreate(savedInstanceState : Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		// add our custom preferences.
		if (savedInstanceState == null)
		{
			// Only add the fragment on first creation. After recreation the fragment manager
			// restores it, and replacing again would build a second instance.
			supportFragmentManager
				.beginTransaction()
				.replace(R.id.settings, SettingsFragment())
				.commit()
		}
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	override fun onOptionsItemSelected(item : MenuItem) : Boolean
	{
		return when (item.itemId)
		{
			// respond to the action bar's Up/Home button
			android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	class SettingsFragment : PreferenceFragmentCompat()
	{
		override fun
			onCreatePreferences(savedInstanceState: Bundle?, rootKey : String?)
		{
			setPreferencesFromResource(R.xml.root_preferences, rootKey)

			// --- Encryption
			// check whether key exists
			val keyExists = EncryptionUtils.hasEncryptionKey(requireContext())

			// get a reference to necessary settings
			val encryptionPref =
				findPreference<SwitchPreferenceCompat>("encryption")
			val passwordPref =
				findPreference<EditTextPreference>("password")
			val portPref =
				findPreference<EditTextPreference>("port")

			// check if key has been set and change the preference summary
			passwordPref?.summary =
				if (keyExists) getString(R.string.settings_password_set)
				else getString(R.string.settings_password_not_set)

			// set password and update preference summary
			passwordPref?.setOnPreferenceChangeListener {preference, newValue ->
				val password = newValue as String
				// Passwords shorter than 8 characters leave the existing key untouched.
				if (password.length >= 8) // basic validation
				{
					if (EncryptionUtils.updateEncryptionKey(requireContext(), password))
					{
						// A key now exists, so the switch is unlocked and turned on.
						encryptionPref?.isChecked = true
						encryptionPref?.isEnabled = true
						passwordPref.summary =
							getString(R.string.settings_password_set)
					}
					else showToast(getString(R.string.message_key_generation_failed))
				}
				else showToast(getString(R.string.message_password_invalid))
				false	// reject the change so the password itself isn't stored
			}

			// disable encryption option if no key exists
			encryptionPref?.isEnabled = keyExists

			// warn when enabling encryption without password
			encryptionPref?.setOnPreferenceChangeListener {_, newValue ->
				if (newValue as Boolean && !EncryptionUtils.hasEncryptionKey(requireContext()))
				{
					showToast(getString(R.string.message_set_password_first))
				}
				// Returning true keeps the switch change even without a key. The user is only
				// warned.
				true
			}

			// --- Server port
			// clear polling and stop the server when the port changes
			portPref?.setOnPreferenceChangeListener {preference, value ->
				var validPort = false

				try
				{
					// Non-numeric text, or a number outside Int range, throws
					// NumberFormatException, which is caught below.
					val newPort = (value as String).toInt()
					// Ports below 1024 are privileged and cannot be bound by an ordinary app.
					if (newPort in 1024..65535)
					{
						// clear client polling settings so they don't persist after port changed
						ClientService.resetSharedItemPolling(requireContext())

						// Only a running server needs the STOP_SERVICE intent.
						if(ServerService.isRunning())
						{
							// stop the server
							val serviceIntent = Intent(requireContext(), ServerService::class.java).apply { action = "STOP_SERVICE" }
							requireContext().startService(serviceIntent)
						}
						// only accept the new value if the port is valid
						validPort = true
					}
					else showToast(getString(R.string.message_port_invalid))
				}
				catch (e : NumberFormatException)
				{
					showToast(getString(R.string.message_port_invalid))
				}
				// Returning false keeps the previously stored port.
				validPort
			}
		}

		private fun showToast(message : String)
		{
			Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
		}
	}
}
