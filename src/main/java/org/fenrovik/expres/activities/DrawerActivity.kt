/*
 * Base activity that ties a navigation drawer, a toolbar and a set of play/pause toggle buttons to
 * the media session of StreamService. onCreate builds a MediaBrowserCompat, onStart connects it,
 * and once connected a MediaControllerCompat is attached to the activity; its playback-state
 * callback then keeps the buttons' checked state in sync. onStop unregisters that callback and
 * disconnects. A connectivity receiver, registered in onResume and removed in onPause, enables the
 * buttons only while the browser is connected and a network is available. Subclasses must call
 * initLayout or initLayoutNoTitle after setting their content view, because init looks up the
 * drawer, toolbar and menu views.
 */
package org.fenrovik.expres.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.fenrovik.expres.App
import org.fenrovik.expres.R
import org.fenrovik.expres.adapters.MenuAdapter
import org.fenrovik.expres.services.StreamService
import org.fenrovik.expres.utils.StreamUtils
import org.fenrovik.expres.utils.openFacebookPage
import org.fenrovik.expres.utils.openInstagramPage
import org.fenrovik.expres.utils.openSoundCloudPage
import org.fenrovik.expres.utils.openYoutubePage
import org.fenrovik.expreslib.enums.ConnectionType
import org.fenrovik.expreslib.enums.StreamQuality
import org.fenrovik.expreslib.getActiveNetworkType
import org.fenrovik.expreslib.isNetworkAvailable
import org.fenrovik.expreslib.model.Stream

abstract class DrawerActivity : BaseActivity() {

    /**
     * Read only inside init, so a subclass must set this and canJumpToExpres before calling
     * initLayout or initLayoutNoTitle.
     */
    protected var canDisplayBack: Boolean = false
    protected var canJumpToExpres: Boolean = false
    protected var canInitPlayerService: Boolean = false
    /**
     * Kept so showWifiAlertDialog can tell whether its dialog is already on screen.
     */
    private var wifiAlertDialog: AlertDialog? = null

    /**
     * Assigned only on non-smartphone layouts in init, so on phones this and toolbarSong stay
     * null.
     */
    private var toolbarPlayerButton: ToggleButton? = null
    private var toolbarSong: TextView? = null

    protected var drawer: DrawerLayout? = null
    private var toolbar: Toolbar? = null

    /**
     * Id of the drawer entry to highlight; init overwrites it from the "activeMenu" intent extra,
     * defaulting to R.id.stream.
     */
    @IdRes
    var activeMenuItem: Int = R.id.stream
    /**
     * Created on first use; each row click is routed to listMenuItemSelected.
     */
    private val adapterMenu by lazy { MenuAdapter(::listMenuItemSelected) }

    /**
     * Assigned in onCreate, which runs before onStart calls connect().
     */
    private lateinit var mediaBrowser: MediaBrowserCompat

    /**
     * Re-read on every access; it is null until onConnected attaches a controller to the activity.
     */
    private val mediaController: MediaControllerCompat? get() = MediaControllerCompat.getMediaController(this)

    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        // Builds a controller from the session token and attaches it to the activity, so the
        // mediaController getter returns it, then wires the buttons.
        override fun onConnected() {
            // Get the token for the MediaSession
            val token = mediaBrowser.sessionToken
            // Finish building the UI
            val controller = MediaControllerCompat(this@DrawerActivity, token)
            MediaControllerCompat.setMediaController(this@DrawerActivity, controller)
            buildTransportControls()
        }

        override fun onConnectionSuspended() {
            for (button in audioControlButtonsInternal) {
                button.isEnabled = false
            }
        }

        override fun onConnectionFailed() {}
    }

    /**
     * Each connectivity broadcast recomputes the buttons' enabled state from the current active
     * network type.
     */
    private val connectionChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onConnectionChange(context.getActiveNetworkType())
    }

    private var controllerCallback = object : MediaControllerCompat.Callback() {

        // A null state is ignored, so the buttons keep their last checked state.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) = if (state != null) {
            onPlayingChange(state)
        } else Unit

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}
    }

    /**
     * The ComponentName points the browser at StreamService; no root hints are passed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(this, StreamService::class.java),
            connectionCallbacks,
            null
        )
    }

    override fun onStart() {
        super.onStart()

        mediaBrowser.connect()
    }

    override fun onResume() {
        super.onResume()

        if (activeMenuItem != 0) {
            adapterMenu.setSelectedId(activeMenuItem)
        }

        // Paired with the unregister in onPause. Volume keys then adjust the music stream while
        // this activity is in front.
        registerReceiver(connectionChange, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStop() {
        super.onStop()
        // The callback is unregistered before disconnect, while the controller is still attached
        // to the activity.
        mediaController?.unregisterCallback(controllerCallback)
        mediaBrowser.disconnect()
    }

    /**
     * Decided by the portrait_only boolean resource, so resource qualifiers choose between phone
     * and tablet behaviour.
     */
    protected fun isSmartphone() = resources.getBoolean(R.bool.portrait_only)

    protected val app: App get() = application as App

    /**
     * Hook for subclasses; the default supplies no buttons.
     */
    protected open fun getAudioControlButtons(): MutableList<ToggleButton> = mutableListOf()

    /**
     * Rebuilt on every access: the subclass list plus the toolbar button when present and not
     * already in it. Example: a subclass returns [a]; on a tablet this yields [a, toolbarButton],
     * on a phone just [a].
     */
    private val audioControlButtonsInternal
        get() = getAudioControlButtons()
            .apply { toolbarPlayerButton?.also { if (!contains(it)) add(it) } }

    /**
     * The toolbar is stored but not installed as the action bar.
     */
    protected fun initLayoutNoTitle() {
        toolbar = findViewById(R.id.toolbar)
        init()
    }

    /**
     * Writes the title into the toolbar's own text view and hides the action bar's default title,
     * so only that text view shows.
     */
    protected fun initLayout(toolbarTitle: String) {
        toolbar = findViewById(R.id.toolbar)
        toolbar?.run { findViewById<TextView>(R.id.toolbar_title).text = toolbarTitle }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        init()
    }

    /**
     * Hides the home-as-up indicator; does nothing when no action bar was set, as after
     * initLayoutNoTitle.
     */
    protected fun initHomeUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    private fun init() {
        // Phones are locked to portrait; other devices to landscape, and only they look up the
        // toolbar player views.
        if (isSmartphone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            toolbarPlayerButton = findViewById(R.id.toolbar_play_button)
            toolbarSong = findViewById(R.id.toolbar_player_song)
        }

        drawer = findViewById(R.id.drawer_layout)

        val toggle = ActionBarDrawerToggle(
            this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer?.addDrawerListener(toggle)

        // Overwrites whatever activeMenuItem held, so the launching intent decides the highlighted
        // entry.
        activeMenuItem = intent.getIntExtra("activeMenu", R.id.stream)

        (findViewById<RecyclerView>(R.id.listMenu))?.run {
            layoutManager = LinearLayoutManager(this@DrawerActivity)
            adapter = adapterMenu

            // Traffic info and hot hits are never highlighted here; listMenuItemSelected likewise
            // does not record traffic info as active.
            if (activeMenuItem != R.id.traffic_info && activeMenuItem != R.id.hot_hits) {
                adapterMenu.setSelectedId(activeMenuItem)
            }
        }

        // The right toggle and the close button share the same logic: they flip the end-side
        // drawer between open and closed.
        toolbar?.findViewById<ImageButton>(R.id.rightToggle)?.setOnClickListener {
            drawer?.apply {
                if (isDrawerOpen(GravityCompat.END)) {
                    closeDrawer(GravityCompat.END)
                } else {
                    openDrawer(GravityCompat.END)
                }
            }
        }

        drawer?.findViewById<ImageButton>(R.id.button_drawer_close)?.setOnClickListener {
            drawer?.apply {
                if (isDrawerOpen(GravityCompat.END)) {
                    closeDrawer(GravityCompat.END)
                } else {
                    openDrawer(GravityCompat.END)
                }
            }
        }

        // Each social button opens its page and then closes the end drawer.
        drawer?.findViewById<ImageView>(R.id.fbBtn)?.setOnClickListener {
            openFacebookPage()
            drawer?.closeDrawer(GravityCompat.END)
        }

        drawer?.findViewById<ImageView>(R.id.instBtn)?.setOnClickListener {
            openInstagramPage()
            drawer?.closeDrawer(GravityCompat.END)
        }

        drawer?.findViewById<ImageView>(R.id.ytBtn)?.setOnClickListener {
            openYoutubePage()
            drawer?.closeDrawer(GravityCompat.END)
        }

        drawer?.findViewById<ImageView>(R.id.soundCloudBtn)?.setOnClickListener {
            openSoundCloudPage()
            drawer?.closeDrawer(GravityCompat.END)
        }

        // Help opens the about screen with the about entry preselected in its drawer.
        findViewById<ImageButton>(R.id.action_help)?.setOnClickListener {
            val intent = Intent(this, SettingAboutActivity::class.java).apply {
                putExtra("activeMenu", R.id.about)
            }
            startActivity(intent)
        }

        (findViewById<ImageButton>(R.id.imgBack))?.apply {
            // On phones the back button appears only when canDisplayBack is set, and either
            // returns to the stream screen or finishes this activity; elsewhere it takes no space.
            if (isSmartphone()) {
                if (canDisplayBack) {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        if (canJumpToExpres) {
                            goBackToStream()
                        } else {
                            finish()
                        }
                    }
                } else {
                    visibility = View.INVISIBLE
                }
            } else {
                visibility = View.GONE
            }
        }

        // On tablets that have player buttons, the toolbar shows the current song as "song -
        // interpret"; updates stop with this activity's lifecycle.
        if (!isSmartphone() && audioControlButtonsInternal.isNotEmpty()) {
            app.loadPlaylistLiveData.observe(this, Observer<Stream?> { stream ->
                stream?.current?.also { song ->
                    toolbarSong?.text = "${song.song} - ${song.interpret}"
                }
            })
        }
    }

    /**
     * The checkbox stores a permanent hide preference. Cancel sets the StreamUtils flag, which
     * stops further prompts while that flag stays set. Settings opens the streaming settings with
     * CLEAR_TOP.
     */
    private fun showWifiAlertDialog() {
        // Every playback-state update asks again, so a shown alert is not shown twice.
        if (wifiAlertDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.wifi_alert_dialog, null)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
            .also { wifiAlertDialog = it }

        val box = view.findViewById<CheckBox>(R.id.checkbox_alert_dialog)
        val goToSettings = view.findViewById<Button>(R.id.settings_alert_dialog)
        val cancel = view.findViewById<Button>(R.id.cancel_alert_dialog)

        box.setOnCheckedChangeListener { _, isChecked -> prefs.setHideWifiAlertDialogPermanently(isChecked) }

        goToSettings.setOnClickListener {
            val intent = Intent(this, SettingStreamingActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            startActivity(intent)

            dialog.dismiss()
        }

        cancel.setOnClickListener {
            StreamUtils.isHideWifiAlertDialog = true
            dialog.dismiss()
        }

        // Showing a dialog on a finishing activity can fail, so it is skipped then.
        if (!isFinishing) dialog.show()
    }

    /**
     * Closes the drawer, broadcasts a "drawerItemSelected" intent, records the new active entry
     * unless it is traffic info, then lets the item start its own screen.
     */
    internal fun listMenuItemSelected(item: MenuAdapter.AdapterItem) {
        drawer?.closeDrawer(GravityCompat.END)

        Intent("drawerItemSelected").apply { putExtra("drawerItemSelected", true) }.let(::sendBroadcast)

        if (item != MenuAdapter.AdapterItem.TRAFFIC_INFO) {
            activeMenuItem = item.customId
        }

        item.startActivity(this)
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the back stack, so ExpresActivity becomes the
     * task's only activity.
     */
    protected fun goBackToStream() {
        activeMenuItem = R.id.stream
        val intent = Intent(this, ExpresActivity::class.java).apply {
            putExtra("activeMenu", activeMenuItem)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Keeps the field and the adapter highlight in step.
     */
    fun updateCheckedItem(@IdRes itemId: Int) {
        activeMenuItem = itemId
        adapterMenu.setSelectedId(activeMenuItem)
    }

    override fun onPause() {
        super.onPause()

        // unregisterReceiver throws when the receiver is not registered; runCatching swallows that
        // case.
        runCatching { unregisterReceiver(connectionChange) }
    }

    /**
     * On API 21 to 24 the night bits are cleared before the configuration is applied. Example:
     * uiMode NIGHT_YES|TYPE_NORMAL becomes TYPE_NORMAL, whose night part reads as
     * UI_MODE_NIGHT_UNDEFINED.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && VERSION.SDK_INT <= VERSION_CODES.N) {
            overrideConfiguration.uiMode = overrideConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * All five conditions must hold: playing, cellular network, STREAM_128 quality, and neither
     * the session flag nor the permanent preference set.
     */
    private fun showAlertDialogIfNeeded(isPlaying: Boolean) {
        if (isPlaying &&
            getActiveNetworkType() == ConnectionType.CELLULAR &&
            prefs.streamQuality == StreamQuality.STREAM_128 &&
            !StreamUtils.isHideWifiAlertDialog &&
            !prefs.isHideWifiAlertDialogPermanently()
        ) {
            showWifiAlertDialog()
        }
    }

    private fun changePlayState(isPlaying: Boolean) {
        audioControlButtonsInternal.forEach { it.isChecked = isPlaying }
    }

    /**
     * The lambda must return the transaction it configured; that transaction is then committed
     * with commit().
     */
    protected fun inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        supportFragmentManager.beginTransaction().func().commit()
    }

    /**
     * Acts only in STATE_PLAYING, not buffering; it then calls play() again on the controller's
     * transport controls.
     */
    fun resetStreamIfPlaying() {
        mediaController?.playbackState
            ?.takeIf { it.state == PlaybackStateCompat.STATE_PLAYING }
            ?.run { mediaController }
            ?.apply { transportControls?.play() }
    }

    /**
     * A button is enabled only when the browser is connected and the network reports it is
     * available.
     */
    private fun onConnectionChange(connectionType: ConnectionType) {
        for (button in audioControlButtonsInternal) {
            button.isEnabled = mediaBrowser.isConnected && connectionType.isNetAvailable
        }
    }

    /**
     * Paints the current state first, then registers the callback so later changes keep the
     * buttons in sync.
     */
    private fun buildTransportControls() {
        mediaController?.also {
            val playbackState = it.playbackState

            // Display the initial state
            onPlayingChange(playbackState)
            // Register a Callback to stay in sync
            it.registerCallback(controllerCallback)
        }

        // Initial enabled state comes from isNetworkAvailable alone. Each click reads the
        // controller afresh: playing or buffering pauses, any other state plays.
        for (button in audioControlButtonsInternal) {
            button.isEnabled = isNetworkAvailable()
            button.setOnClickListener {
                val controller = mediaController
                if (controller != null) {
                    val pbState = controller.playbackState
                    val state = pbState.state

                    if (listOf(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING).contains(state)) {
                        controller.transportControls.pause()
                    } else {
                        controller.transportControls.play()
                    }
                }
            }
        }
    }


    /**
     * Buffering counts as playing, so a BUFFERING update checks the buttons and may prompt the
     * wifi dialog. Every state update lands here, hence the isShowing guard in
     * showWifiAlertDialog.
     */
    private fun onPlayingChange(state: PlaybackStateCompat) {
        val isPlaying = listOf(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING)
            .contains(state.state)
        changePlayState(isPlaying)
        showAlertDialogIfNeeded(isPlaying)
    }
}
