/*
 * Seeds the backend with one author's three votes and a growing number of voters, then launches
 * IndexActivity signed out. It prints the bottom tabs, the list tabs with the checked one marked,
 * and each vote card with its counts. upload() supplies each vote image by sending a blank PNG to
 * the upload endpoint with a token from the API.
 */
package com.garsatix.kutou.android;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): the backend stand-in with a few votes from one user, then the
 * launcher as Android starts it; prints what the home screen shows. Not run by mvn verify.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        signUp("小明", "13800138000", "secret");
        // Kept because every signUp in the loop switches the app to the new voter.
        String author = MainApp.getInstance().getSession();
        String[][] votes = {{"周末去爬山还是看电影", "爬山", "看电影"}, {"甜豆花还是咸豆花", "甜", "咸"},
                {"猫还是狗", "猫", "狗"}};
        for (int i = 0; i < votes.length; i++) {
            // Restores the author before each post.
            MainApp.getInstance().setSession(author);
            Vote vote = new Vote();
            vote.setTitle(votes[i][0]);
            vote.setOption1(votes[i][1]);
            vote.setOption2(votes[i][2]);
            vote.setImage(upload());
            Answer<Vote> posted = new Answer<>();
            RestAdapterFactory.getVoteService().post(vote, posted);
            posted.await();
            // Vote i gets i voters, so 0, 1 and 2 in turn, each a new user with a phone number
            // built from i and v.
            for (int v = 0; v < i; v++) {
                signUp("投票人" + i + v, "1390000" + i + "00" + v, "secret");
                // Voter 0 picks option 1 and voter 1 picks option 2 (1 + v % 2). The answer is not
                // awaited, so the settle below lets these calls finish.
                RestAdapterFactory.getUserService().vote(posted.body.getId(), 1 + v % 2, new Answer<Count>());
            }
        }
        settle(500);
        // Signed out, so the home screen loads as a guest.
        MainApp.getInstance().setSession(null);
        MainApp.getInstance().setLoggedUser(null);

        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ListView hot = (ListView) home.findViewById(R.id.list);
        // Waits until the list holds more than one entry, then settles so the cards fill in.
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getCount() > 1);
        settle(500);
        StringBuilder out = new StringBuilder("\n=== " + home.getString(R.string.app_name) + " home screen ===\ntabs:");
        for (int id : new int[] {R.id.tab_home, R.id.tab_special, R.id.tab_create, R.id.tab_chat, R.id.tab_me})
            out.append(' ').append(((RadioButton) home.findViewById(id)).getText());
        out.append("\nlists:");
        for (int id : new int[] {R.id.header_tab1, R.id.header_tab2, R.id.header_tab3}) {
            RadioButton tab = (RadioButton) home.findViewById(id);
            out.append(' ').append(tab.getText()).append(tab.isChecked() ? "(shown)" : "");
        }
        out.append('\n');
        for (int i = 0; i < hot.getAdapter().getCount(); i++) {
            Object item = hot.getAdapter().getItem(i);
            // Only Vote entries become cards; other adapter items are skipped.
            if (!(item instanceof Vote)) continue;
            Vote v = (Vote) item;
            out.append(String.format("card: %s  [%s %d : %d %s]  by %s%n", v.getTitle(), v.getOption1(),
                    v.getOption1Num(), v.getOption2Num(), v.getOption2(), v.getPublisher().getUsername()));
        }
        System.out.println(out);
    }

    private static String upload() throws Exception {
        Answer<UploadToken> token = new Answer<>();
        RestAdapterFactory.getUserService().getToken(token);
        token.await();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 60x40 ARGB bitmap compressed to PNG is the uploaded image.
        android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The upload URL comes from the qiniu.upload.url system property, with the URL-encoded
        // token as a query parameter. setDoOutput makes HttpURLConnection send the raw bytes as a
        // POST.
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("qiniu.upload.url") + "?token="
                + URLEncoder.encode(token.body.getToken(), "UTF-8")).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.getOutputStream().write(png.toByteArray());
        // The hash field of the JSON reply is what the vote stores as its image.
        return new JSONObject(new String(con.getInputStream().readAllBytes(), "UTF-8")).getString("hash");
    }
}
