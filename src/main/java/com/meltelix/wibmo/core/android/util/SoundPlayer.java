/*
 * Plays a raw sound resource once when the transaction-completion sound preference is on, falling
 * back to a boolean resource as its default, and returns whether playback was started.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.hdfc.R;

public final class SoundPlayer {

    /**
     * Default resource id for callers; playSound logs this value but plays the resId passed in.
     */
    public static int txnCompleteSound = R.raw.sound_txn_complete;

    public static boolean playSound(final Context context, int resId){
        PrefsEditorHolder preferences = new PrefsEditorHolder(context);
        boolean sound_pref = preferences.getBoolean(context.getString(R.string.checkbox_play_sound_for_txn_completion_key),
                context.getResources().getBoolean(R.bool.checkbox_play_sound_for_txn_completion_default));
        if (!sound_pref) {
            return false;
        }else{
            Logger.d("Play start " + txnCompleteSound);
            // Each call creates its own MediaPlayer and releases it in the completion listener, so
            // a player is freed only once its sound finishes.
            final MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.d("Play finished " + txnCompleteSound);
                    mediaPlayer.release();
                }
            });
            return true;
        }
    }
}
