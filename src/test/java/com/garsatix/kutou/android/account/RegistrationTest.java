/*
 * Walks registration from the login screen through terms and phone, the SMS code, and the avatar,
 * nickname and password screens, and also opens the terms page. It holds the helpers the other
 * account tests import: click returns the toast a tap produces, next builds the activity that was
 * started last, toCodeScreen reaches the code screen, and takeAvatar feeds a picture through the
 * photo dialog and the crop activity. The shared state is ShadowToast and the started-activity
 * queues. next consumes one intent per call, so calls must follow the order in which the app
 * starts screens.
 */
package com.garsatix.kutou.android.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.LoginActivity_;
import com.garsatix.kutou.android.activity.PrivacyActivity_;
import com.garsatix.kutou.android.activity.RegFirstActivity_;
import com.garsatix.kutou.android.activity.RegSecondActivity_;
import com.garsatix.kutou.android.activity.RegThirdActivity_;
import com.garsatix.kutou.android.activity.FindPwdFirstActivity_;
import com.garsatix.kutou.android.domain.User;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = AppTest.FileImageDecoder.class)
public class RegistrationTest extends AppTest {

    /** Clicks a view and returns the toast that answers. */
    static String click(Activity screen, int id) {
        // The reset stops a toast left by an earlier step from being taken as this click's answer.
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Builds the screen that the app started next (from the activity or, with NEW_TASK, from the application). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // An activity started from this screen lands in the screen's own shadow queue, while one
        // started from the application context lands in the application's queue. Each get removes
        // the intent, so a second next for the same launch finds null and throws on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the real intent, so extras such as "phonenum" reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Login → RegFirst (terms ticked, phone typed) → RegSecond with the code the stand-in sent. */
    static RegSecondActivity_ toCodeScreen(Activity login, String phone) {
        login.findViewById(R.id.txtReg).performClick();
        RegFirstActivity_ first = next(login, RegFirstActivity_.class);
        ((CheckBox) first.findViewById(R.id.checkbox)).setChecked(true);
        type(first, R.id.phone, phone);
        first.findViewById(R.id.next).performClick();
        // The second screen starts only after the phone check answers. Peeking waits for that
        // launch and leaves the intent for next.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(first, RegSecondActivity_.class);
    }

    static String code(Activity second) {
        // The code screen receives its phone as the "phonenum" extra, and the backend is asked for
        // the last code sent to that number.
        return backend.sentCode(second.getIntent().getStringExtra("phonenum"));
    }

    /** The avatar as TakePhotoDialog, the crop stand-in and the camera or album hand it on. */
    static void takeAvatar(FragmentActivity third, int button, Intent result) {
        third.findViewById(R.id.camera).performClick();
        // The photo dialog is shown under the tag "take_photo" and appears asynchronously.
        waitFor(() -> third.getSupportFragmentManager().findFragmentByTag("take_photo") != null);
        DialogFragment dialog = (DialogFragment) third.getSupportFragmentManager().findFragmentByTag("take_photo");
        dialog.getDialog().findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(third).getNextStartedActivityForResult();
        // The album button starts its picker with request code 9162 and the camera button with
        // 9163.
        assertEquals(button == R.id.album ? 9162 : 9163, pick.requestCode);
        // Returning RESULT_OK with the picture makes the screen launch CropImageActivity for a
        // result.
        shadowOf(third).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult crop = shadowOf(third).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop activity is really built so that its own result code and intent can be handed
        // back to the registration screen.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(third).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The avatar button is hidden once a picture has been set, which confirms both results
        // were accepted.
        assertEquals(View.INVISIBLE, third.findViewById(R.id.camera).getVisibility());
    }

    static Bitmap photo() {
        // An 80×60 bitmap serves both as the album PNG and as the camera's "data" extra.
        return Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void registerWithAlbumAvatarFromLogin() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        RegSecondActivity_ second = toCodeScreen(login, "13700000011");
        // The phone is shown with a +86 prefix and split 3-4-4: "13700000011" becomes "+86137 0000
        // 0011".
        assertEquals("+86137 0000 0011", ((TextView) second.findViewById(R.id.phone)).getText().toString());
        type(second, R.id.captcha, code(second));
        second.findViewById(R.id.next).performClick();
        RegThirdActivity_ third = next(second, RegThirdActivity_.class);

        // The album result is a file Uri, so the picture has to exist in the cache first.
        File file = new File(third.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        takeAvatar(third, R.id.album, new Intent().setData(Uri.fromFile(file)));
        type(third, R.id.nickname, "新人己");
        type(third, R.id.password, "pw11");
        assertEquals("注册成功", click(third, R.id.next));
        // On success the login and code screens finish as well.
        waitFor(() -> login.isFinishing() && second.isFinishing());
        User user = MainApp.getInstance().getLoggedUser();
        assertEquals("新人己", user.getUsername());
        assertEquals("13700000011", user.getPhoneNum());
        // The bytes served at the avatar URL equal the avatar_cropped file in the cache, so the
        // cropped image is what gets uploaded.
        try (InputStream uploaded = new URL(user.getAvatar()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(third.getCacheDir(), "avatar_cropped").toPath()), uploaded.readAllBytes());
        }
        assertTrue(MainApp.getInstance().getSession() != null);
        assertTrue(third.isFinishing());
    }

    @Test
    public void registrationRules() {
        signUp("老用户庚", "13700000012", "pw");
        signOut();
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.txtReg).performClick();
        RegFirstActivity_ first = next(login, RegFirstActivity_.class);
        type(first, R.id.phone, "13700000013");
        // The first screen checks in this order: terms, empty phone, format (ten digits here),
        // then a phone that is already taken. No refusal starts an activity.
        assertEquals("请阅读并同意用户使用条款", click(first, R.id.next));
        ((CheckBox) first.findViewById(R.id.checkbox)).setChecked(true);
        type(first, R.id.phone, "");
        assertEquals("请输入手机号", click(first, R.id.next));
        type(first, R.id.phone, "1370000001");
        assertEquals("手机号格式不正确", click(first, R.id.next));
        type(first, R.id.phone, "13700000012");
        assertEquals("手机号已存在，请更换手机号后重试", click(first, R.id.next));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The login screen is reused; txtReg starts a fresh first screen.
        RegSecondActivity_ second = toCodeScreen(login, "13700000013");
        assertEquals("请输入验证码", click(second, R.id.next));

        TextView resend = (TextView) second.findViewById(R.id.send_align);
        // While counting down, the resend label shows "重发(N秒)" and is disabled.
        waitFor(() -> resend.getText().toString().matches("重发\\(\\d+秒\\)"));
        assertFalse(resend.isEnabled());
        waitFor(() -> { // shortens the 60 s countdown (the timer thread may overwrite it once)
            if (resend.isEnabled()) return true;
            // Lowering num to 2 on each pass ends the countdown within a couple of ticks. Checking
            // isEnabled first ends the loop once the label is usable again.
            if ((int) ReflectionHelpers.getField(second, "num") > 2) ReflectionHelpers.setField(second, "num", 2);
            return false;
        });
        assertEquals("重新发送", resend.getText().toString());
        assertEquals("发送成功", click(second, R.id.send_align));
        assertFalse(resend.isEnabled());
        String resent = code(second);
        // A resend issues a fresh six-character code.
        assertEquals(6, resent.length());
        // A wrong code still reaches the third screen, because the code is checked only at the
        // final submit.
        type(second, R.id.captcha, wrongCode("13700000013"));
        second.findViewById(R.id.next).performClick();
        RegThirdActivity_ third = next(second, RegThirdActivity_.class);
        // The third screen checks in this order: empty nickname, empty password, a nickname
        // already taken (from signUp above), then the code.
        assertEquals("请输入昵称", click(third, R.id.next));
        type(third, R.id.nickname, "老用户庚");
        assertEquals("请输入密码", click(third, R.id.next));
        type(third, R.id.password, "pw13");
        assertEquals("昵称已存在，请更换昵称后重试", click(third, R.id.next));
        type(third, R.id.nickname, "新用户壬");
        assertEquals("验证码不正确", click(third, R.id.next));
        assertNull(MainApp.getInstance().getSession());
        assertFalse(third.isFinishing());
    }

    @Test
    public void cameraAvatar() {
        Activity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        RegSecondActivity_ second = toCodeScreen(login, "13700000014");
        type(second, R.id.captcha, code(second));
        second.findViewById(R.id.next).performClick();
        RegThirdActivity_ third = next(second, RegThirdActivity_.class);
        // The camera result carries the bitmap in the "data" extra instead of a Uri.
        takeAvatar(third, R.id.camera, new Intent().putExtra("data", photo()));
        type(third, R.id.nickname, "拍照辛");
        type(third, R.id.password, "pw14");
        assertEquals("注册成功", click(third, R.id.next));
        // The uploaded avatar is served under the backend's /files/ path.
        assertTrue(MainApp.getInstance().getLoggedUser().getAvatar().startsWith(backend.getBaseUrl() + "/files/"));
    }

    @Test
    public void termsPageFromRegistrationAndReset() throws Exception {
        Activity reg = Robolectric.buildActivity(RegFirstActivity_.class).setup().get();
        // Each screen starts the terms page from itself, so next finds each intent in that
        // screen's own queue.
        reg.findViewById(R.id.privacy).performClick();
        Activity reset = Robolectric.buildActivity(FindPwdFirstActivity_.class).setup().get();
        reset.findViewById(R.id.privacy).performClick();
        for (Activity from : new Activity[] {reg, reset}) {
            Activity terms = next(from, PrivacyActivity_.class);
            WebView page = (WebView) terms.findViewById(R.id.webView);
            // The page loads the bundled privacy.html asset, and the read below confirms the asset
            // exists and has content.
            assertEquals("file:///android_asset/privacy.html", shadowOf(page).getLastLoadedUrl());
        }
        try (InputStream html = reg.getAssets().open("privacy.html")) {
            assertTrue(new String(html.readAllBytes(), "UTF-8").contains("条款"));
        }
    }
}
