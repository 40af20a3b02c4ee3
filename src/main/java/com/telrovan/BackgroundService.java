/*
 * Uploads a local file to Cloudinary for each intent that carries a "message" parcelable, using
 * the message text as the file path and an empty options map. Intents are handled one at a time on
 * the IntentService worker thread. An upload IOException is printed and the intent is dropped.
 */
package com.telrovan;

import android.app.IntentService;
import android.content.Intent;

import com.cloudinary.utils.ObjectUtils;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.KiaskMessage;

import java.io.File;
import java.io.IOException;

public class BackgroundService extends IntentService {

    public BackgroundService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.getExtras() != null) {
            KiaskMessage message = intent.getExtras().getParcelable("message");
            TelroVanConstants.logInfo("Message",message.toString());
            try {
                // The upload call blocks this worker thread until it finishes, so the next queued
                // intent waits for it.
                KiaskIntializer.mCloudinary.uploader().upload(new File(message.message),
                        ObjectUtils.emptyMap());

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelroVanConstants.logInfo("Request","Image upload to ");
    }
}
