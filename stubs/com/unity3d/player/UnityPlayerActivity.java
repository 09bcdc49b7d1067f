package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity, the host engine's activity that no registry serves.
 * It runs no engine: it is a plain Activity, so that the game's activity can be created and driven.
 */
public class UnityPlayerActivity extends Activity
{
}
