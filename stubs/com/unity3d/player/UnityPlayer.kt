// Stand-in for Unity's player class (Unity is not to be had here): only the static current
// activity, which Unity's player sets to the game's activity when the game starts.
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        /**
         * Read before any activity sets it, this lateinit throws, where Unity's static field would
         * give null.
         */
        @JvmStatic
        lateinit var currentActivity: Activity
    }
}
