/*
 * Serves as the game's activity in place of Unity's own. One static listener slot, shared by every
 * instance, receives back-key presses. A headphone check looks at the audio outputs of Unity's
 * current activity.
 */
package com.draratro.mocopiuilibrary

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.KeyEvent
import com.unity3d.player.UnityPlayer

/**
 * The game's main activity. A back key press is reported to the game through mocopiUIListener
 * before Unity's activity hands the key on.
 */
class UnityPlayerActivity : com.unity3d.player.UnityPlayerActivity() {

    companion object {
        /**
         * This is set from outside and read on every back press. While it is null, a back press
         * only goes on to Unity.
         */
        var mocopiUIListener: MocopiUIListener? = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mocopiUIListener?.onClickBackKey()
        }
        // Every key reaches super, the back key included, so the listener only observes the press
        // and never consumes it.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Called on an instance with no context of its own, so the AudioManager is read through
     * UnityPlayer.currentActivity.
     */
    fun isHeadphonesPluggedAtActivity(): Boolean {
        val audioManager =
            UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val headphoneTypes = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )
        // True as soon as any one output matches the set. A device list that holds only a built-in
        // speaker gives false.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in headphoneTypes }
    }
}
