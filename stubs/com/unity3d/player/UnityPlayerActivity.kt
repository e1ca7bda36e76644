// Stand-in for Unity's own main activity: a plain Activity that, as Unity's player does when the
// game starts, makes itself UnityPlayer.currentActivity.
package com.unity3d.player

import android.app.Activity
import android.os.Bundle

open class UnityPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
    }
}
