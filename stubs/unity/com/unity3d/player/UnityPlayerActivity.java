// Stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies at run time. It only lets
// the plug-in compile and start without the engine; it is left out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty, so the lifecycle is plain Activity's, whereas Unity's class starts a
 * UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
}
