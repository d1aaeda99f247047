/*
 * Hosts the settings screen: the activity swaps a preference fragment into its container on first
 * creation and keeps its title in step with the back stack. The nested settings fragment migrates
 * old stored values, attaches listener objects to the licence and feature rows, and restyles the
 * layout of every row it inflates. refreshPreferenceStates repaints the licence rows and the
 * PRO-gated switches; it runs on resume and on both sides of a request started through
 * startLicenseSync. The shared connecting flag blocks a second request and disables licence
 * buttons while one runs, and private extensions at the end adapt the dialog calls used by the two
 * custom preference dialogs.
 */
package com.example.bim_inspector.ui

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.example.bim_inspector.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import app.ifc.DialogDismissAction
import app.viewer.SheetDragListener
import app.viewer.DialogCallbackAction
import app.support.AppUtils
import app.license.LicenseManager
import app.license.LicenseRefresher
import app.license.KeyStorage
import app.ar3.ArSessionHelper
import app.ar3.InfoSheetDialog
import app.ar3.LicenseChangeListener
import app.ar3.OptionClickListener
import app.ar3.PreferenceActionListener
import app.ar3.SettingsHolder
import app.ar3.SettingsPreferenceClickListener
import app.ar3.TypeBadgeSpan
import app.prefs.LodQualitySummaryProvider
import app.prefs.ModelScaleBindListener
import app.prefs.ModelScaleSummaryProvider

/**
 * Displays preferences using PreferenceFragmentCompat.
 */
class SettingsActivity : AppCompatActivity() {

    val scanner = lazy(SheetDragListener(12, this))

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the layout inflated below
        // picks it up.
        setTheme(R.style.Theme_BIMInspector_Settings)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The custom back view goes through the back dispatcher, so it behaves like the system
        // back button and pops the about screen first when it is on the back stack.
        findViewById<View>(R.id.settings_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        supportActionBar?.title = "Настройки"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager
        val settingsListener = SettingsHolder(this)
        // The holder is registered for back stack changes, and updateTitle is also called directly
        // so the title matches the stack before any change happens.
        fm.addOnBackStackChangedListener(settingsListener)
        updateTitle()

        // After recreation the fragment manager restores the existing fragment by itself, so
        // replacing it again would throw away the restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.settings_container,
                    SettingsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow takes the same path as the back button; returning true marks the navigation
        // as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    fun updateTitle() {
        // The about screen is the only entry that goes on the back stack.
        val title = if (supportFragmentManager.backStackEntryCount > 0) "О приложении" else "Настройки"
        // Both the custom title view and the action bar title are set; with zero back stack
        // entries the title is "Настройки", with one or more it is "О приложении".
        findViewById<TextView>(R.id.settings_title).text = title
        supportActionBar?.title = title
    }

    /**
     * Enables displaying of the settings screens.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * True while a request launched by startLicenseSync is running; refreshPreferenceStates
         * reads it to show a progress summary and disable licence buttons, and onResume skips its
         * restore while it is set.
         */
        var connecting = false

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = requireContext()
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // One-time migration guarded by the depth_choice_v2 flag: the first run turns the
            // depth switch off and sets the flag, so later runs leave the user's own choice alone.
            if (!sharedPreferences.getBoolean("depth_choice_v2", false)) {
                sharedPreferences.edit()
                    .putBoolean("depth_api_enabled", false)
                    .putBoolean("depth_choice_v2", true)
                    .apply()
            }

            // Migrates the old transparency value to opacity.
            if (!sharedPreferences.contains("ar_default_opacity")) {
                // Runs only when no opacity is stored, so it never overwrites one; old
                // transparency 30 gives opacity 70, a stored 150 is clamped to 100 and gives 0,
                // and with no old value the default 0 gives 100.
                val oldValue = sharedPreferences.getInt("ar_default_transparency", 0)
                sharedPreferences.edit()
                    .putInt("ar_default_opacity", 100 - oldValue.coerceIn(0, 100))
                    .apply()
            }

            // apply() updates the in-memory preferences at once, so the rows inflated here already
            // read the migrated values.
            setPreferencesFromResource(R.xml.preferences, rootKey)

            // Each action row gets its own PreferenceActionListener bound to this fragment with a
            // distinct number; a key missing from the resource makes findPreference return null
            // and the safe call skips that row.
            findPreference<Preference>("license_renew")?.onPreferenceClickListener =
                PreferenceActionListener(this, 9)
            findPreference<Preference>("license_buy")?.onPreferenceClickListener =
                PreferenceActionListener(this, 0)
            findPreference<Preference>("license_activate")?.onPreferenceClickListener =
                PreferenceActionListener(this, 1)
            findPreference<Preference>("license_refresh")?.onPreferenceClickListener =
                PreferenceActionListener(this, 2)
            findPreference<Preference>("license_deactivate")?.onPreferenceClickListener =
                PreferenceActionListener(this, 3)
            findPreference<Preference>("generate_qr_codes")?.onPreferenceClickListener =
                PreferenceActionListener(this, 4)
            findPreference<Preference>("calibration_info")?.onPreferenceClickListener =
                PreferenceActionListener(this, 5)
            findPreference<Preference>("about")?.onPreferenceClickListener =
                PreferenceActionListener(this, 6)
            // These two switches use change listeners rather than click listeners, so their
            // listener receives the proposed value and can refuse it by returning false.
            findPreference<SwitchPreferenceCompat>("depth_api_enabled")?.onPreferenceChangeListener =
                PreferenceActionListener(this, 7)
            findPreference<SwitchPreferenceCompat>("occluded_parts_visible")?.onPreferenceChangeListener =
                PreferenceActionListener(this, 8)
            findPreference<EditTextPreference>("model_scale")?.let {
                it.summaryProvider = ModelScaleSummaryProvider()
                it.setOnBindEditTextListener(ModelScaleBindListener())
                it.onPreferenceChangeListener = PreferenceActionListener(this, 10)
            }
            findPreference<ListPreference>("lod_quality")?.let {
                it.summaryProvider = LodQualitySummaryProvider()
            }
            findPreference<Preference>("depth_api_info")?.onPreferenceClickListener =
                PreferenceActionListener(this, 11)

            // Styling runs last, after the whole hierarchy is inflated and its listeners are
            // attached, starting from the root screen.
            applyLayoutsRecursive(preferenceScreen)
        }

        /**
         * Shows custom dialogs for the rendering quality and the model scale.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            when {
                // Both the type and the key must match; any other dialog preference falls through
                // to the library's default dialog.
                preference is ListPreference && preference.key == "lod_quality" -> {
                    val dialog = InfoSheetDialog(
                        requireActivity(),
                        preference.title
                            ?: "Качество отрисовки",
                        R.drawable.ic_inspector_settings
                    )
                    dialog.setMessage(
                        "Разрешение виртуальной модели в AR. " +
                            "Геометрия сохраняется при любом качестве."
                    )
                    // One checkable row is inflated per entry, with attachToRoot false and then
                    // added by hand; findIndexOfValue gives -1 when the stored value matches no
                    // entry value, and then no row is checked. With entries Low, Medium, High and
                    // a value matching the second one, only Medium is checked.
                    preference.entries.forEachIndexed { index, text ->
                        (dialog.layoutInflater
                            .inflate(
                                R.layout.dialog_quality_choice,
                                dialog.container,
                                false,
                            )
                                as CheckedTextView)
                            .apply {
                                this.text = text
                                isChecked =
                                    index == preference.findIndexOfValue(preference.value)
                                setOnClickListener(
                                    OptionClickListener(
                                        preference,
                                        index,
                                        dialog
                                    )
                                )
                            }
                            .also { dialog.container.addView(it) }
                    }
                    // The Cancel action takes the dialog's single action button, since this dialog
                    // has no separate apply step.
                    dialog.addButton(
                        "Отмена",
                        DialogDismissAction(
                            dialog,
                            6,
                        ),
                    )
                    dialog.show()
                }

                preference is EditTextPreference && preference.key == "model_scale" -> {
                    val dialog = InfoSheetDialog(
                        requireActivity(),
                        "Масштаб модели",
                        R.drawable.ic_inspector_settings
                    )
                    dialog.setMessage(
                        "Масштаб ручного размещения в AR. " +
                            "QR-привязка использует исходный размер 1:1."
                    )
                    // The input accepts digits and a decimal point but no sign flag, so no minus
                    // key is offered; when no text is stored, the field starts at "1.0".
                    val editText = dialog.addInput(
                        InputType.TYPE_CLASS_NUMBER
                            or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        "Множитель от 0,001 до 1000",
                        preference.text ?: "1.0",
                    )
                    // Apply takes the action button, and Cancel below is shown through the status
                    // button.
                    dialog.addButton(
                        "Применить", DialogCallbackAction(
                            editText,
                            preference,
                            dialog,
                            9
                        )
                    )
                    dialog.addCancelButton("Отмена")
                    dialog.show()
                }

                else -> super.onDisplayPreferenceDialog(preference)
            }
        }

        /**
         * Needs an attached fragment because of requireContext. It marks the fragment busy and
         * repaints the rows, so buttons turn off and the status row reads "Связываемся с
         * сервером…". It then runs the request on the fragment's lifecycle scope, clears the flag,
         * repaints again and reports the outcome through one of the callbacks.
         */
        fun startLicenseSync(
            title: String?,
            onSuccess: () -> Unit,
            onError: (Any?) -> Any?,
            request: suspend (LicenseManager) -> Boolean
        ) {
            // A second call made while a request is running returns here without calling either
            // callback.
            if (connecting) {
                return
            }

            connecting = true
            refreshPreferenceStates()
            val licenseManager = LicenseManager(requireContext())

            lifecycleScope.launch {
                // A request that throws (activation, check, release) hands its error to onError, which
                // answers true when it showed it itself; otherwise its message is shown here.
                var failure: Exception? = null
                // A request that returns false leaves failure null; one that throws records the
                // exception and counts as not succeeded.
                val succeeded = try {
                    request(licenseManager)
                } catch (e: CancellationException) {
                    // Cancellation, for example when the fragment's lifecycle ends, is rethrown so
                    // it stops the coroutine instead of being reported as a licence failure.
                    throw e
                } catch (e: Exception) {
                    failure = e
                    false
                }

                connecting = false
                refreshPreferenceStates()

                if (succeeded) {
                    onSuccess()
                } else if (onError(failure ?: title) != true && failure != null) {
                    ArSessionHelper.showErrorDialog(requireActivity(), "Лицензия", failure.message ?: "Не удалось выполнить действие.")
                }
            }
        }

        fun refreshPreferenceStates() {
            // The licence status is read once here and reused for every row below; the connecting
            // flag decides the busy texts and enabled states.
            val licenseManager = LicenseManager(requireContext())
            val licenseState = licenseManager.getLicenseStatus()

            val proFeatureKeys = listOf(
                "depth_api_enabled", "occluded_parts_visible",
                "ar_default_clip_10m", "offer_place_saving",
                "ar_residential_visualization"
            )
            for (key in proFeatureKeys) {
                // A key missing from the screen is skipped by continue.
                val pref = findPreference<ProSwitchPreference>(key) ?: continue
                val isPro = licenseState.hasProAccess
                with(pref) {
                    // The plain title is captured on the first pass only, because later passes
                    // would otherwise read back a title that already carries the badge and add it
                    // again.
                    if (baseTitle.length == 0) {
                        baseTitle = title.toString()
                    }
                    // The PRO dialog of a locked switch names the feature by this plain title.
                    proFeatureKey = baseTitle

                    proLocked = !isPro

                    val displayTitle: CharSequence = if (isPro) {
                        baseTitle
                    } else {
                        val base = baseTitle
                        // Adds a PRO badge after the title.
                        if (!LicenseManager(context).getLicenseStatus().hasProAccess) {
                            // The badge span covers the last three characters; a base title
                            // "Глубина" becomes "Глубина  PRO" with the span over "PRO", and the
                            // two spaces keep the badge apart from the text.
                            SpannableString(base + "  PRO").apply {
                                setSpan(
                                    TypeBadgeSpan(context, "PRO", 10.0f),
                                    length - 3,
                                    length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else {
                            base
                        }
                    }

                    title = displayTitle
                    // Sets the checked state without writing it to storage.
                    isPersistent = false
                    // Only a PRO user sees the stored value; without PRO the switch shows off
                    // whatever is stored.
                    isChecked =
                        isPro && preferenceManager.sharedPreferences
                            ?.getBoolean(key, false) == true

                    // Without PRO the switch stays non-persistent, so toggling it writes nothing
                    // and the stored value is still there if PRO access returns.
                    isPersistent = isPro
                    // Rebinds the row so the new title and checked state appear on screen.
                    notifyChanged()
                }
            }

            // This reads the depth switch's checked state after the loop above has set it, so the
            // order matters: PRO with depth off disables this row, PRO with depth on enables it,
            // and without PRO it stays enabled.
            val occlusionPref =
                findPreference<ProSwitchPreference>("occluded_parts_visible")
            if (occlusionPref != null) {
                val isPro = licenseState.hasProAccess
                val baseEnabled =
                    !isPro || findPreference<ProSwitchPreference>("depth_api_enabled")?.isChecked == true
                occlusionPref.isEnabled = baseEnabled
            }

            findPreference<Preference>("generate_qr_codes")?.let { preference ->
                val isPro = licenseState.hasProAccess
                // Rebuilt from the literal on every call, so this title needs no stored base title
                // to avoid a repeated badge.
                var qrTitle: CharSequence = "Генератор QR-маркеров"
                if (!isPro) {
                    val context = requireContext()
                    if (!LicenseManager(context).getLicenseStatus().hasProAccess) {
                        qrTitle = SpannableString("Генератор QR-маркеров" + "  PRO").apply {
                            setSpan(
                                TypeBadgeSpan(context, "PRO", 10.0f),
                                length - 3,
                                length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
                preference.title = qrTitle
            }

            // The four licence action rows are shown here; renew has its own visibility rule
            // below.
            for (key in listOf(
                "license_buy",
                "license_activate",
                "license_refresh",
                "license_deactivate"
            )) {
                findPreference<Preference>(key)
                    ?.isVisible = true
            }

            // Compared below with the current time in seconds, so it is an epoch time in seconds.
            val expiryEpochSeconds = licenseState.expires
            findPreference<Preference>("license_status")?.let { preference ->
                preference.title = licenseState.getPlanTitle()
                preference.summary =
                    if (connecting) {
                        "Связываемся с сервером…"
                    } else {
                        licenseState.describeAccess
                    }
            }

            findPreference<Preference>("license_remaining")?.let { preference ->
                preference.isVisible = licenseState.hasPaidPlan
                val nowSeconds = System.currentTimeMillis() / 1000
                preference.title =
                    when {
                        // At or past the expiry moment the row reports the licence as ended
                        // instead of counting days.
                        expiryEpochSeconds <= nowSeconds -> "Срок оплаченной лицензии закончился"
                        else ->
                            "До окончания: " + AppUtils.formatDays(
                                AppUtils.daysLeft(expiryEpochSeconds, nowSeconds)
                            )
                    }
            }

            findPreference<Preference>("license_renew")?.let { preference ->
                val nowSeconds = System.currentTimeMillis() / 1000
                val remainingSeconds = (expiryEpochSeconds - nowSeconds).coerceAtLeast(0L)
                // Remaining days, rounded up.
                val remainingDays =
                    remainingSeconds / 86400 + (if (remainingSeconds % 86400 == 0L) 0 else 1)
                // With a paid plan and a positive expiry, 90000 seconds left round up to 2 days
                // and 10 days left show the row, while 45 days hide it; a past expiry is clamped
                // to 0 days and also shows it.
                val shouldShow = licenseState.hasPaidPlan &&
                    expiryEpochSeconds > 0 &&
                    remainingDays <= 30
                preference.isVisible = shouldShow
                preference.isEnabled = !connecting
            }

            findPreference<Preference>("license_activate")?.let { preference ->
                val canActivate = licenseManager.hasStoredKey()
                // A stored key is shown masked with its last four characters, so a key ending in
                // AB12 reads "Сохранён ключ ••••–AB12"; if the key reads back as null, the text
                // ends with "Ключ не введён" instead.
                val summary = if (canActivate) {
                    "Сохранён ключ ${
                        licenseManager.keyStorage.readKey()
                            ?.takeLast(4)
                            ?.let { "••••–$it" } ?: "Ключ не введён"
                    }"
                } else {
                    "Вставьте ключ, полученный после оплаты"
                }

                preference.summary = summary
                preference.isEnabled = !connecting
            }

            for (key in listOf("license_refresh", "license_deactivate")) {
                val pref = findPreference<Preference>(key)

                if (pref != null) {
                    // Refresh and deactivate need a stored key and no request in flight.
                    pref.isEnabled = licenseManager.hasStoredKey() && !connecting
                }
            }
        }

        override fun onResume() {
            super.onResume()
            // Repaints first, so the rows match the current status before any background restore
            // runs.
            refreshPreferenceStates()
            if (!connecting) {
                // The restore runs only when no request is already in flight and a key is stored,
                // on a scope that ends with the fragment's lifecycle.
                lifecycleScope.launch {
                    val licenseManager = LicenseManager(requireContext())
                    if (licenseManager.hasStoredKey()) {
                        restoreLicenseState()
                    }
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // It is given the view's lifecycle owner, which ends when this view is destroyed even
            // if the fragment instance survives.
            LicenseRefresher.collectRequests(viewLifecycleOwner, LicenseChangeListener(this, 1))

            view.setBackgroundColor(0xFFF4F5F7.toInt())
            listView.setBackgroundColor(Color.TRANSPARENT)
            // 16 dp turned into pixels, for example 32 px at density 2.0; clipToPadding false lets
            // rows scroll through the padding area, and setDivider(null) removes the library's
            // dividers between rows.
            val padding = (16 * resources.displayMetrics.density).toInt()
            listView.setPadding(padding, 0, padding, padding)
            listView.clipToPadding = false
            setDivider(null)
        }

        companion object {
            /**
             * Walks the hierarchy depth first and turns off the reserved icon gap. It picks a
             * layout by type for categories and seek bars, then by key for the depth and help
             * rows, then by selectability, so a plain non-selectable row gets the info layout.
             * Groups such as categories are walked again, so nested rows are styled too.
             */
            fun applyLayoutsRecursive(group: PreferenceGroup) {
                for (index in 0 until group.preferenceCount) {
                    val preference = group.getPreference(index)
                    preference.isIconSpaceReserved = false

                    preference.layoutResource = when {
                        preference is PreferenceCategory ->
                            R.layout.preference_category_inspector

                        preference is SeekBarPreference ->
                            R.layout.preference_seekbar_inspector

                        else -> when (preference.key) {
                            "depth_api_enabled" ->
                                R.layout.preference_depth_inspector

                            "occluded_parts_visible" ->
                                R.layout.preference_depth_child_inspector

                            "depth_api_info", "calibration_info" ->
                                R.layout.preference_help_inspector

                            else ->
                                if (preference.isSelectable) {
                                    R.layout.preference_inspector
                                } else {
                                    R.layout.preference_info_inspector
                                }
                        }
                    }

                    if (preference is SeekBarPreference) {
                        // Seek bar rows also show their current value beside the bar.
                        preference.showSeekBarValue = true
                    }

                    if (preference is PreferenceGroup) {
                        applyLayoutsRecursive(preference)
                    }
                }
            }
        }
    }

    /**
     * Enables displaying of the app info screens.
     */
    class AboutFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(
                R.xml.preferences_about,
                rootKey
            )
            // Only the top-level rows are styled here, without descending into groups as
            // applyLayoutsRecursive does.
            for (index in 0 until preferenceScreen.preferenceCount) {
                val preference = preferenceScreen.getPreference(index)
                preference.isIconSpaceReserved = false
                preference.layoutResource =
                    if (preference.isSelectable) {
                        R.layout.preference_inspector
                    } else {
                        R.layout.preference_info_inspector
                    }
            }

            findPreference<Preference>("version_info")?.summary =
                "Версия 3.4.2"
            // The four rows get SettingsPreferenceClickListener instances bound to this fragment
            // with the numbers 0 to 3.
            findPreference<Preference>("check_app_updates")?.onPreferenceClickListener =
                SettingsPreferenceClickListener(
                    this,
                    0
                )
            findPreference<Preference>("privacy_info")?.onPreferenceClickListener =
                SettingsPreferenceClickListener(
                    this,
                    1
                )
            findPreference<Preference>("third_party_notices")?.onPreferenceClickListener =
                SettingsPreferenceClickListener(
                    this,
                    2
                )
            findPreference<Preference>("website")?.onPreferenceClickListener =
                SettingsPreferenceClickListener(
                    this,
                    3
                )
        }

        override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
        ) {
            super.onViewCreated(view, savedInstanceState)
            // Same background, padding and divider setup as the settings fragment, so both screens
            // look alike.
            view.setBackgroundColor(0xFFF4F5F7.toInt())
            listView.setBackgroundColor(Color.TRANSPARENT)
            val padding = (16 * resources.displayMetrics.density).toInt()
            listView.setPadding(padding, 0, padding, padding)
            listView.clipToPadding = false
            setDivider(null)
        }
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}

// The settings dialogs use these names for the InfoSheetDialog API: the message and the input go
// into the content column, the action button gets the primary style, and the cancel button is the
// dismissing status button.
private fun InfoSheetDialog.setMessage(text: String) = addText(text)

/**
 * Rows added here, such as the quality choices, appear in the dialog's content column.
 */
private val InfoSheetDialog.container: LinearLayout
    get() = contentLayout

/**
 * This restyles the dialog's single action button, so a second call on the same dialog would
 * replace the first; each dialog above calls it only once.
 */
private fun InfoSheetDialog.addButton(text: String, onClick: Function0<*>) =
    styleButton(actionButton, text, false, false, onClick)

/**
 * Returns whatever addInputField returns; the scale dialog passes it on as the field whose text
 * Apply reads.
 */
private fun InfoSheetDialog.addInput(inputType: Int, hint: String, initialValue: String) =
    addInputField(inputType, hint, initialValue)

private fun InfoSheetDialog.addCancelButton(text: String) = showStatus(text)

/**
 * Can return null, which the activate summary handles with its own fallback text.
 */
private fun KeyStorage.readKey(): String? = read()
