/*
 * Lets the logged-in user edit nickname and sign; AndroidAnnotations binds the views and click
 * handlers. init fills the fields from the user. save changes that user object before the request
 * and puts the old values back if the request fails. On success it stores the user and closes the
 * screen.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.user_profile_layout)
public class UserProfileActivity extends Activity {

    @ViewById
    EditText nickname, sign;

    @AfterViews
    void init() {
        User user = MainApp.getInstance().getLoggedUser();
        nickname.setText(user.getUsername());
        sign.setText(user.getSign());
    }

    @Click(R.id.header_left)
    void back() {
        finish();
    }

    @Click(R.id.save)
    void save() {
        // The nickname is trimmed and must not be empty; the sign is saved as typed, and a blank
        // sign is allowed.
        String n = nickname.getText().toString().trim();
        if (Strings.isNullOrEmpty(n)) {
            Utils.threadAgnosticToast(MainApp.getInstance(), "昵称不能为空", Toast.LENGTH_SHORT);
            return;
        }
        final User user = MainApp.getInstance().getLoggedUser();
        // The old values are kept so the failure branch can undo the change.
        final String oldName = user.getUsername();
        final String oldSign = user.getSign();
        user.setUsername(n);
        user.setSign(sign.getText().toString());
        RestAdapterFactory.getUserService().update(user, new MyCallback<User>() {
            @Override
            public void success(User u, Response res) {
                super.success(u, res);
                // Stores the edited local user, not the reply u.
                MainApp.getInstance().setLoggedUser(user);
                Utils.threadAgnosticToast(MainApp.getInstance(), "保存成功", Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void failure(RetrofitError err) {
                super.failure(err);
                // Undoes the edit on the user object; the text fields still hold what was typed.
                user.setUsername(oldName);
                user.setSign(oldSign);
                Utils.threadAgnosticToast(MainApp.getInstance(), "保存失败", Toast.LENGTH_SHORT);
            }
        });
    }
}
