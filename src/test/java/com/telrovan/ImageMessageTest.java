package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.cloudinary.utils.ObjectUtils;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FullScreenImage;
import com.telrovan.helper.KiaskIntializer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.chat.ChatServer;

/** Image messages: uploaded to Cloudinary (the stand-in), shown, opened full screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageMessageTest {

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    /**
     * Ion fetches when its drawable is first drawn; Robolectric renders no frames, so the test draws.
     * The loaded image (scaled to the view by Ion) is wider than the 64 px placeholder.
     */
    private static void drawUntilLoaded(ImageView view) {
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        KiaskHost.await("the image", () -> {
            view.draw(screen);
            return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() > 64;
        });
    }

    @Test
    public void sharedImageIsShownAndOpensFullScreen() throws Exception {
        KiaskHost.start("acct-9001");
        String me = KiaskHost.jid("acct-9001");
        XMPPTCPConnection cafe = KiaskHost.business(ChatTest.CAFE);
        ChatScreenActivity chat = KiaskHost.chatWith(0);

        // the business uploads a photo as the app uploads one, and sends its id as a file message
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB), "png", png);
        String publicId = ChatTest.CAFE + "menu-photo";
        Map<?, ?> uploaded = KiaskIntializer.mCloudinary.uploader().upload(png.toByteArray(), ObjectUtils.asMap("public_id", publicId));
        assertEquals(publicId, uploaded.get("public_id"));
        Message image = new Message(me, Message.Type.chat);
        image.setStanzaId(publicId);
        image.setBody(chat.getString(R.string.shared_image));
        image.addSubject("chatType", "file");
        cafe.sendStanza(image);

        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rvChatMessages);
        KiaskHost.await("the image message", () -> messages.getChildCount() == 1);
        KiaskHost.idle(100);
        ImageView thumb = (ImageView) messages.getChildAt(0).findViewById(R.id.ivChatImage);
        drawUntilLoaded(thumb);
        com.meltelix.wibmo.setting.SettingsHost.phone(chat, "chat-image-message");
        thumb.performClick();

        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(publicId, full.getStringExtra("image"));
        FullScreenImage screen = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        drawUntilLoaded((ImageView) screen.findViewById(R.id.ivMediaViewImage));
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "chat-full-image");
    }

    /** Taps the camera button and picks a new 200x150 picture in the chooser. */
    private static void pickPhoto(Application app, ChatScreenActivity chat) throws Exception {
        chat.findViewById(R.id.ibCamera).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File photo = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void pickedPhotoIsUploadedAndSentAsImage() throws Exception {
        Application app = KiaskHost.start("acct-9002");
        List<Message> atCafe = KiaskHost.received(KiaskHost.business(ChatTest.CAFE));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatScreenActivity chat = KiaskHost.chatWith(0);

        pickPhoto(app, chat);

        KiaskHost.await("the image message at the cafe", () -> !atCafe.isEmpty());
        Message image = atCafe.get(0);
        assertEquals("file", image.getSubject("chatType"));
        HttpURLConnection stored = (HttpURLConnection) new URL("http://127.0.0.1:18090/kiask/image/upload/" + image.getStanzaId()).openConnection();
        assertEquals(200, stored.getResponseCode());
    }

    @Test
    public void photoThatFailsToUploadIsNotSent() throws Exception {
        Application app = KiaskHost.start("acct-9003");
        List<Message> atCafe = KiaskHost.received(KiaskHost.business(ChatTest.CAFE));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatScreenActivity chat = KiaskHost.chatWith(0);

        // Cloudinary can't be reached: the upload fails
        ChatServer.stop();
        pickPhoto(app, chat);

        KiaskHost.await("the upload ended", () -> !ShadowDialog.getLatestDialog().isShowing());
        KiaskHost.idle(500);
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.rvChatMessages)).getAdapter().getItemCount());
        assertEquals(0, atCafe.size());
    }
}
