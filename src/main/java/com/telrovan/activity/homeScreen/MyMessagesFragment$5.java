package com.telrovan.activity.homeScreen;

import android.app.ProgressDialog;
import android.content.Intent;

import com.telrovan.R;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessageHandler;
import com.telrovan.models.Conversation;
import com.telrovan.models.VendorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the profile fetch. On success it stores the vendor, copies its names into the
 * conversation, saves them and opens the chat. Any other outcome shows the failed_profile toast.
 * The dialog is dismissed first on every path.
 */
final class MyMessagesFragment$5 implements Callback<VendorResponse> {
    final ProgressDialog progressDialog;
    final Conversation conversation;
    final MyMessagesFragment fragment;

    MyMessagesFragment$5(MyMessagesFragment fragment1, ProgressDialog progressDialog1, Conversation conversation1) {
        fragment=fragment1;
        progressDialog=progressDialog1;
        conversation=conversation1;
    }

    @Override
    public final void onResponse(Call<VendorResponse> call, Response<VendorResponse> response) {
        try {
            progressDialog.dismiss();
            // Success needs a response body whose status is exactly "success".
            if (response != null && response.body() != null &&
                    response.body().status.equals("success")) {
                // Stored before the chat opens so a later click finds the profile through
                // getUserDataByUsername.
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveUserData(response.body().vendor);
                conversation.companyName = response.body().vendor.businessName;
                conversation.conversationName = response.body().vendor.name;
                conversation.isNameHidden = response.body().vendor.isNameHidden;
                // The names are saved so the conversation row matches the fetched profile.
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateConversationNames(conversation);
                Intent chatIntent = new Intent(fragment.getActivity(), ChatScreenActivity.class);
                chatIntent.putExtra("data", conversation);
                fragment.startActivity(chatIntent);
            } else {
                new KiaskMessageHandler().showToast(fragment.getString(R.string.failed_profile), fragment.getActivity());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onFailure(Call<VendorResponse> call, Throwable t) {
        try {
            progressDialog.dismiss();
            new KiaskMessageHandler().showToast(fragment.getString(R.string.failed_profile), fragment.getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
