/*
 * Robolectric tests for the image search screen reached from the create tab. `post` seeds votes
 * that carry real uploaded pictures: it fetches an upload token, sends a generated PNG to the
 * upload URL, uses the returned hash as the vote's image and posts the vote. The tests then search
 * by the words of those votes, type new queries, press the search button, pick an image back into
 * the create form, and page through results with pull-up and pull-down drags driven by `drag`.
 */
package com.garsatix.kutou.android.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsatix.kutou.android.AppTest;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.QueryImageActivity_;
import com.garsatix.kutou.android.domain.QueryImage;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.StaggeredGridView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class QueryImageTest extends AppTest {

    /**
     * Grows with each upload, so every generated picture has its own width.
     */
    private static int pictures;

    /** Posts a vote with a picture of its own through the API; its words make the picture searchable. */
    static Vote post(String title, String left, String right, String special) throws Exception {
        Answer<UploadToken> token = new Answer<>();
        RestAdapterFactory.getUserService().getToken(token);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 + n by 30 bitmap, so each upload sends different bytes; PNG ignores the quality
        // value.
        Bitmap.createBitmap(40 + pictures++, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The token is URL-encoded because it goes into the query string.
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("qiniu.upload.url") + "?token="
                + URLEncoder.encode(token.await().body.getToken(), "UTF-8")).openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(png.toByteArray());
        Vote vote = new Vote();
        vote.setTitle(title);
        vote.setOption1(left);
        vote.setOption2(right);
        vote.setSpecial(special);
        // The upload's JSON answer gives the picture's "hash", which becomes the vote's image and
        // is what the search grid later shows.
        vote.setImage(new JSONObject(new String(con.getInputStream().readAllBytes(), "UTF-8")).getString("hash"));
        Answer<Vote> posted = new Answer<>();
        RestAdapterFactory.getVoteService().post(vote, posted);
        return posted.await().body;
    }

    private static int count(StaggeredGridView grid) {
        return grid.getAdapter().getCount();
    }

    private static String shown(StaggeredGridView grid, int position) {
        return ((QueryImage) grid.getAdapter().getItem(position)).getImg();
    }

    @Test
    public void searchFromTheCreateScreenAndPickAnImage() throws Exception {
        signUp("搜图者", "13500000101", "secret");
        Vote dog = post("小狗照片", "黄狗", "黑狗", null);
        Vote cat = post("小猫照片", "橘猫", "白猫", null);
        post("山水风景", "山", "水", null);

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        home.findViewById(R.id.tab_create).performClick();
        // The create tab's fragment is added asynchronously, so the test waits for tag "tab2"
        // before reading its view.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("tab2") != null);
        View form = home.getSupportFragmentManager().findFragmentByTag("tab2").getView();
        ((EditText) form.findViewById(R.id.title)).setText("小狗");
        // With a title typed, the album button opens the search screen and passes that title along
        // as the query.
        form.findViewById(R.id.album).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(QueryImageActivity_.class.getName(), started.getComponent().getClassName());

        QueryImageActivity_ search = Robolectric.buildActivity(QueryImageActivity_.class, started).setup().get();
        EditText content = (EditText) search.findViewById(R.id.content);
        StaggeredGridView grid = (StaggeredGridView) search.findViewById(R.id.gridview);
        assertEquals("小狗", content.getText().toString());
        // Of the three votes, only the dog vote has "小狗" in its words, so exactly one result
        // appears.
        waitFor(() -> count(grid) == 1);
        assertEquals(dog.getImage(), shown(grid, 0));

        // typing queries again; the search button sends the words joined by '+'
        content.setText("小猫");
        // Changing the text alone runs a new search, with no button press.
        waitFor(() -> count(grid) == 1 && cat.getImage().equals(shown(grid, 0)));
        // Two words match both the cat and the dog vote, giving two results.
        content.getText().append(" 小狗");
        waitFor(() -> count(grid) == 2);
        Vote dog2 = post("另一只小狗", "大", "小", null);
        // A vote posted after the last search shows up only once the button searches again; it
        // comes first because results are newest first.
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> count(grid) == 3);
        assertEquals(dog2.getImage(), shown(grid, 0));

        // picking one fills the create screen's image slot
        ViewGroup firstColumn = (ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // Clicking a result closes the search screen and hands the image back to the create form.
        firstColumn.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        ImageView img1 = (ImageView) form.findViewById(R.id.img1);
        // Picasso hands its results over in timed batches: let the clock run
        waitFor(() -> {
            // Each pass moves the main looper's clock 50 ms so queued image results are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return img1.getDrawable() != null;
        });
        // Once an image is picked, the form shows its image area.
        assertEquals(View.VISIBLE, form.findViewById(R.id.image_lay).getVisibility());
        ((EditText) form.findViewById(R.id.title)).setText("哪只小狗");
        ((EditText) form.findViewById(R.id.poll_left)).setText("这只");
        ((EditText) form.findViewById(R.id.poll_right)).setText("那只");
        form.findViewById(R.id.create).performClick();
        // Creating posts the vote; success is known only from the "发表成功" toast.
        waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A finger drag through the screen's window over the middle of the view, from y to y. */
    private static void drag(Activity screen, View view, int from, int to) {
        int[] at = new int[2];
        // Window coordinates, because events go through the activity's `dispatchTouchEvent` into
        // the window.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // All events share the down time t; each move is 10 ms later than the one before, and up
        // comes at t + 110.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + from, 0));
        for (int i = 1; i <= 10; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, at[1] + from + (to - from) * i / 10f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, at[1] + to, 0));
    }

    @Test
    public void pullUpAtTheBottomLoadsTheNextPageAndPullDownRefreshes() throws Exception {
        signUp("翻页者", "13500000102", "secret");
        List<String> newestFirst = new ArrayList<>();
        // 45 votes: a first page of 40, then a second page of 5.
        for (int i = 0; i < 45; i++) {
            Vote vote = new Vote();
            vote.setTitle("风景" + i);
            vote.setOption1("山");
            vote.setOption2("水");
            // Each image is a distinct URL under the backend, so the grid's order can be checked
            // image by image.
            vote.setImage(backend.getBaseUrl() + "/files/view" + i);
            Answer<Vote> posted = new Answer<>();
            RestAdapterFactory.getVoteService().post(vote, posted);
            // Inserting at the front builds the expected newest-first order.
            newestFirst.add(0, posted.await().body.getImage());
        }
        QueryImageActivity_ search = Robolectric.buildActivity(QueryImageActivity_.class,
                new Intent().putExtra("query", "风景")).setup().get();
        StaggeredGridView grid = (StaggeredGridView) search.findViewById(R.id.gridview);
        // The first page holds 40 results.
        waitFor(() -> count(grid) == 40);
        Runnable pullUp = () -> {
            // Scrolls so the content's bottom meets the grid's bottom, making the upward drag a
            // pull past the end.
            grid.scrollTo(0, grid.getChildAt(0).getHeight() - grid.getHeight());
            drag(search, grid, grid.getHeight() - 20, 20);
            // The first pull loads the last 5. The second finds 45 already there, so it checks
            // that pulling at the end adds nothing.
            waitFor(() -> count(grid) == 45);
            settle(100);
        };
        pullUp.run();
        pullUp.run();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count(grid); i++) shown.add(shown(grid, i));
        // The two pages together give all 45 images, newest first, with none repeated.
        assertEquals(newestFirst, shown);

        grid.scrollTo(0, 0);
        // A downward drag from the top starts a pull-to-refresh.
        drag(search, grid, 20, grid.getHeight() - 20);
        // frames drawn as the screen draws them: the spinner settles, then the layout asks for the refresh
        View window = search.getWindow().getDecorView();
        // An off-screen canvas the size of the window receives the drawn frames.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // The window's attach info holds the drawing time that the views' animations read.
        Object frame = ReflectionHelpers.getField(window, "mAttachInfo");
        for (long t = SystemClock.uptimeMillis(), end = t + 300; t < end; t += 16) {
            // Stepping the drawing time 16 ms a frame over 300 ms (about 19 frames) lets the
            // refresh animation run its course.
            ReflectionHelpers.setField(frame, "mDrawingTime", t);
            window.draw(screen);
        }
        // The refresh reloads only the first page of 40.
        waitFor(() -> count(grid) == 40);
        // each answer ended the loading and refreshing states, so a pull up loads again
        pullUp.run();
    }
}
