/*
 * Checks the profile editor. A new nickname and sign are saved to the server, close the editor
 * with a toast and show on the me tab after the index screen resumes. A blank nickname is refused.
 * A nickname held by another user fails to save, keeps the editor open and leaves both the local
 * and the server name unchanged.
 */
package com.garsatix.kutou.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.IndexActivity;
import com.garsatix.kutou.android.activity.UserProfileActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileTest extends SocialTest {

    @Test
    public void newNicknameAndSignAreSavedAndShowOnMyHome() {
        account("资料甲", "13400000041");
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        index.get().findViewById(R.id.tab_me).performClick();
        View me = tab(index.get(), 4);
        waitFor(() -> text(me, R.id.nickname).equals("资料甲"));

        me.findViewById(R.id.edit).performClick();
        UserProfileActivity_ edit = open(check(UserProfileActivity_.class, started()));
        assertEquals("资料甲", text(edit, R.id.nickname));
        ((EditText) edit.findViewById(R.id.nickname)).setText("资料新名");
        ((EditText) edit.findViewById(R.id.sign)).setText("爱投票");
        edit.findViewById(R.id.save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("保存成功", toast());
        assertEquals("资料新名", me().getUsername());
        assertEquals("爱投票", me().getSign());

        // Pausing and resuming makes the me tab load the user again; the sign shows with a prefix.
        index.pause().resume();
        waitFor(() -> text(me, R.id.nickname).equals("资料新名") && text(me, R.id.sign).equals("简介: 爱投票"));
    }

    @Test
    public void emptyNicknameIsRefusedAndATakenOneIsRolledBack() {
        account("资料占用", "13400000042");
        account("资料乙", "13400000043");
        UserProfileActivity_ edit = Robolectric.buildActivity(UserProfileActivity_.class).setup().get();
        EditText nickname = (EditText) edit.findViewById(R.id.nickname);

        // Spaces only count as empty.
        nickname.setText("  ");
        edit.findViewById(R.id.save).performClick();
        assertEquals("昵称不能为空", toast());

        nickname.setText("资料占用");
        edit.findViewById(R.id.save).performClick();
        waitFor(() -> "保存失败".equals(toast()));
        assertFalse(edit.isFinishing());
        // The local user keeps its old name after the failure, matching the server.
        assertEquals("资料乙", MainApp.getInstance().getLoggedUser().getUsername());
        assertEquals("资料乙", me().getUsername());
    }
}
