/*
 * Tests posting a vote from the create tab of IndexActivity, where a title, two options and one or
 * two pictures go to the backend, which then lists the vote. openCreateTab signs up, optionally
 * sets a role on the backend and reloads the user so MainApp sees it, and keeps the launcher and
 * the tab's view in fields. pick drives the photo dialog and answers the intent it started, while
 * latest and uploaded read back what the backend stored. Every test must call openCreateTab before
 * it uses home or form.
 */
package com.garsatix.kutou.android.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.SpecialSelecorActivity_;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.fragment.LatestFragment;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = AppTest.FileImageDecoder.class)
public class CreateVoteTest extends AppTest {
    /**
     * Set by openCreateTab: home owns the fragment manager and the started-activity queue that
     * pick reads.
     */
    private IndexActivity home;
    /**
     * The root view of the fragment tagged "tab2", holding every field and button the tests touch.
     */
    private View form;

    /** Signs in, starts the launcher and opens the create tab. */
    private void openCreateTab(String name, String phone, Integer role) {
        User me = signUp(name, phone, "secret");
        if (role != null) {
            // The role is changed on the backend only, so the user is fetched again to let the
            // form see it. A role of -1 makes adminLayout visible.
            backend.setRole(me.getId(), role);
            Answer<User> fresh = new Answer<>();
            RestAdapterFactory.getUserService().getMe(fresh);
            MainApp.getInstance().setLoggedUser(fresh.await().body);
        }
        home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.findViewById(R.id.tab_create).performClick();
        // The create fragment is added asynchronously after the tab click.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("tab2") != null);
        form = home.getSupportFragmentManager().findFragmentByTag("tab2").getView();
    }

    /** Taps a camera button of the form, then album or camera in TakePhotoDialog, and answers with the given result. */
    private void pick(int formButton, int dialogButton, Intent result) {
        form.findViewById(formButton).performClick();
        // The pause lets the photo dialog attach before it is looked up.
        settle(50);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("take_photo");
        dialog.getDialog().findViewById(dialogButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Album starts ACTION_GET_CONTENT and camera starts image capture. Both are answered with
        // RESULT_OK and the given data.
        assertEquals(dialogButton == R.id.album ? Intent.ACTION_GET_CONTENT : "android.media.action.IMAGE_CAPTURE",
                started.intent.getAction());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle(50);
    }

    /**
     * Writes a blank w×h PNG to the cache and wraps its file Uri, as an album pick would return
     * it.
     */
    private Intent imageFile(String file, int w, int h) throws Exception {
        File f = new File(home.getCacheDir(), file);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(f));
    }

    private Vote.L latest() {
        Answer<Vote.L> votes = new Answer<>();
        // Fetches the first page of up to ten original votes, newest first, as used by get(0)
        // below.
        RestAdapterFactory.getVoteService().listOriginalVotes(10, "", votes);
        return votes.await().body;
    }

    private Bitmap uploaded(Vote vote) throws Exception {
        // Decodes the stored image so that tests can compare its width with the on-screen layout.
        byte[] png = new URL(vote.getImage()).openStream().readAllBytes();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void createVoteFromTheCreateTab() throws Exception {
        openCreateTab("发布者一", "13500000001", null);
        assertEquals("发布者一", ((TextView) form.findViewById(R.id.nickname)).getText().toString());
        type(form, R.id.title, "豆浆配油条还是配包子");
        type(form, R.id.poll_left, "油条");
        type(form, R.id.poll_right, "包子");
        pick(R.id.camera, R.id.album, imageFile("pick.png", 120, 80));
        View area = form.findViewById(R.id.image_lay);
        assertEquals(View.VISIBLE, area.getVisibility());
        // The width is taken before posting, because a successful post hides the image area.
        int areaWidth = area.getWidth();
        form.findViewById(R.id.create).performClick();

        waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful post resets the form: the fields are emptied, the picker is shown again and
        // the image area is hidden.
        assertEquals("", ((EditText) form.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.poll_left)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.select_lay).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.image_lay).getVisibility());
        // "Created" takes the home screen to its newest list, with the new vote on top
        assertTrue(((RadioButton) home.findViewById(R.id.tab_home)).isChecked());
        assertTrue(((RadioButton) home.findViewById(R.id.header_tab3)).isChecked());
        LatestFragment latestTab = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof LatestFragment) latestTab = (LatestFragment) f;
        ListView list = (ListView) latestTab.getView().findViewById(R.id.list);
        // The newest list loads asynchronously, so the wait ends once its first row is the new
        // vote.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof Vote
                && "豆浆配油条还是配包子".equals(((Vote) list.getAdapter().getItem(0)).getTitle()));
        Vote posted = latest().get(0);
        assertEquals("油条", posted.getOption1());
        assertEquals("包子", posted.getOption2());
        assertEquals("发布者一", posted.getPublisher().getUsername());
        // The stored picture has the width of the image area, not necessarily the 120 px of the
        // picked file.
        assertEquals(areaWidth, uploaded(posted).getWidth());
    }

    @Test
    public void twoImagesAreCombinedIntoOne() throws Exception {
        openCreateTab("发布者二", "13500000002", null);
        type(form, R.id.title, "左边还是右边");
        type(form, R.id.poll_left, "左");
        type(form, R.id.poll_right, "右");
        Bitmap shot = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        // The camera's 50×50 bitmap fills the first slot, img1.
        pick(R.id.camera, R.id.camera, new Intent().putExtra("data", shot));
        View img1 = form.findViewById(R.id.img1), img2 = form.findViewById(R.id.img2);
        // add reveals the second picker, select2, which hides again once its slot is filled.
        form.findViewById(R.id.add).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.select2).getVisibility());
        pick(R.id.camera2, R.id.album, imageFile("second.png", 90, 60));
        assertEquals(View.VISIBLE, img2.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.select2).getVisibility());
        // a tap on the first picture shows its close button; closing it lets the second span the area
        long t = SystemClock.uptimeMillis();
        // A down and an up at (10,10), 50 ms apart, form a tap that shows close1.
        img1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        img1.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, form.findViewById(R.id.close1).getVisibility());
        form.findViewById(R.id.close1).performClick();
        settle(50);
        // With img1 closed, img2 spans the whole image area.
        assertEquals(form.findViewById(R.id.image_lay).getWidth(), img2.getWidth());
        form.findViewById(R.id.add).performClick();
        // camera1 refills the first slot, after which the two pictures are equally wide.
        pick(R.id.camera1, R.id.album, imageFile("first.png", 90, 60));
        assertEquals(img1.getWidth(), img2.getWidth());
        form.findViewById(R.id.create).performClick();

        waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap image = uploaded(latest().get(0));
        // The uploaded image is the two pictures side by side, its width the sum of both views.
        assertEquals(img1.getWidth() + img2.getWidth(), image.getWidth());
    }

    @Test
    public void missingTitleOptionOrImageIsRefused() throws Exception {
        openCreateTab("发布者三", "13500000003", null);
        assertEquals(View.GONE, form.findViewById(R.id.adminLayout).getVisibility());
        // Each case gives a title, left option, right option and expected toast. Checks run title,
        // then options, then picture, and the picture check fires last because nothing was picked.
        String[][] cases = {{"", "甲", "乙", "标题还没写哦"}, {"题", "", "乙", "选项还没写哦, 你可以简单描述下"},
                {"题", "甲", "", "选项还没写哦, 你可以简单描述下"}, {"题", "甲", "乙", "选择一张图片吧"}};
        for (String[] c : cases) {
            type(form, R.id.title, c[0]);
            type(form, R.id.poll_left, c[1]);
            type(form, R.id.poll_right, c[2]);
            ShadowToast.reset();
            form.findViewById(R.id.create).performClick();
            settle(200);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No refused attempt reached the backend.
        assertEquals(0, latest().size());
    }

    @Test
    public void adminPostsIntoASpecial() throws Exception {
        // Adds a special on the backend and keeps its id for listing the new vote under it.
        String special = backend.addSpecial(0, "早餐专题", "早餐吃什么", null, "上海", null, null);
        openCreateTab("管理员一", "13500000004", -1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.adminLayout).getVisibility());
        // ok starts the special selector for a result.
        form.findViewById(R.id.ok).performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity selector = Robolectric.buildActivity(SpecialSelecorActivity_.class, started).setup().get();
        ListView specials = (ListView) selector.findViewById(R.id.list);
        // After loading, the selector lists two rows, and the added special is the one at position
        // 1.
        waitFor(() -> specials.getAdapter().getCount() == 2);
        specials.performItemClick(null, 1, 1);
        // Picking a row closes the selector, and the form then shows the special's name.
        assertTrue(selector.isFinishing());
        settle(50);
        assertEquals("早餐专题", ((TextView) form.findViewById(R.id.special)).getText().toString());

        type(form, R.id.title, "粥还是面");
        type(form, R.id.poll_left, "粥");
        type(form, R.id.poll_right, "面");
        pick(R.id.camera, R.id.album, imageFile("special.png", 60, 60));
        form.findViewById(R.id.create).performClick();
        waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
        Answer<Vote.L> listed = new Answer<>();
        RestAdapterFactory.getVoteService().listVotesBySpecial(special, 10, "", listed);
        // The vote is listed under the chosen special.
        assertEquals("粥还是面", listed.await().body.get(0).getTitle());
    }
}
