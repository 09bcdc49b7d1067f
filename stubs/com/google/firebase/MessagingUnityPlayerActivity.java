package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase's Unity messaging activity, which no registry serves. It adds nothing to
 * the Unity player activity it extends.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
