/*
 * Final registration step: takes a nickname, a password and an optional cropped avatar, then
 * creates the account. It runs in one of two modes depending on uid. With a uid it registers a
 * third-party platform account through reg2, using a Plat entry, the platform's avatar path, and
 * prefilled name and avatar. Without one it registers by phone number and SMS code through reg. A
 * picked or captured photo goes through a square crop into avatarUri; if set, doUpload first gets
 * an upload token and uploads the file with Qiniu's IO.putFile, then uses the returned hash as the
 * avatar. On success the user, session and chat token are stored, votes from before registering
 * are replayed, and "ExitReg" closes the earlier steps.
 */
package com.garsatix.kutou.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Encrypt;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.dialog.TakePhotoDialog_;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.Plat;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.reg_third)
public class RegThirdActivity extends FragmentActivity {

    /**
     * Filled only in phone mode; the code is the SMS code typed in RegSecondActivity and is sent
     * as-is with the registration request.
     */
    @Extra
    String phonenum, code;

    /**
     * A non-empty uid switches every branch to platform mode. In that mode, username prefills the
     * nickname and imagepath supplies the avatar when no photo is cropped.
     */
    @Extra
    String uid, username, imagepath;
    /**
     * Copied into Plat.setType when registering in platform mode.
     */
    @Extra
    int type;

    @ViewById
    public ImageView camera;

    @ViewById
    public RoundImageView avatar;

    @ViewById
    public EditText password, nickname;

    @StringRes
    String nickname_exist, reg_failed, reg_success;

    @StringRes
    String nickname_not_valid, code_not_valid;

    @StringRes
    String password_not_valid;

    IOS7LikeProgressDialog dialog;

    /**
     * Null until a crop succeeds. While null, doUpload skips the upload and registers without a
     * new avatar, or with imagepath in platform mode.
     */
    private Uri avatarUri;

    @StringRes
    String user_not_exist;

    @StringRes
    String login_success;

    @AfterViews
    void init() {
        dialog = new IOS7LikeProgressDialog(this);
        if (!Strings.isNullOrEmpty(uid)) {
            // Loads the platform avatar by appending Config.AVATAR_SUFFIX_90 to imagepath, showing
            // the default avatar until it arrives.
            Picasso.with(this)
                    .load(imagepath + Config.AVATAR_SUFFIX_90)
                    .placeholder(R.drawable.default_avatar)
                    .into(avatar);
            nickname.setText(username);
        }
    }

    @Click(R.id.header_left)
    void back() {
        finish();
    }

    @Click(R.id.next)
    void reg() {
        String n = nickname.getText().toString();
        String p = password.getText().toString();
        // Nickname is checked before password; both only need to be non-empty. Once both pass, all
        // network work happens in doUpload.
        if (Strings.isNullOrEmpty(n)) {
            Utils.threadAgnosticToast(MainApp.getInstance(), nickname_not_valid, Toast.LENGTH_SHORT);
        } else if (Strings.isNullOrEmpty(p)) {
            Utils.threadAgnosticToast(MainApp.getInstance(), password_not_valid, Toast.LENGTH_SHORT);
        } else {
            doUpload(n, p);
        }
    }

    @UiThread
    void showDialog() {
        dialog.show();
    }

    @UiThread
    void hideDialog() {
        dialog.dismiss();
    }


    /**
     * Phone-mode registration. Its success steps must stay in step with postReg2, which differs
     * only in the request it sends and in having no 403 case.
     */
    @Background
    void postReg(User user) {
        RestAdapterFactory.getUserService().reg(user, new MyCallback<User>() {

            @Override
            public void success(User user, Response res) {
                if (user != null) {
                    // Sets the JPush alias to the new user's id so pushes can target this account;
                    // the result callback ignores the outcome.
                    JPushInterface.setAlias(RegThirdActivity.this, user.getId(), new TagAliasCallback() {

                        @Override
                        public void gotResult(int code, String alias, Set<String> tags) {
                        }
                    });
                    hideDialog();
                    MainApp.getInstance().setLoggedUser(user);
                    // Session and chat token come from the response headers. Each is applied only
                    // when present, so an absent header leaves the current value in MainApp.
                    String header = Utils.getHeader(res.getHeaders(), "X-SESSION");
                    String chatToken = Utils.getHeader(res.getHeaders(), "CHAT-TOKEN");
                    if (!Strings.isNullOrEmpty(chatToken)) {

                        MainApp.getInstance().connectChatServer(chatToken);
                    }

                    if (!Strings.isNullOrEmpty(header)) {
                        MainApp.getInstance().setSession(header);
                    }
                    Utils.threadAgnosticToast(RegThirdActivity.this, reg_success, Toast.LENGTH_SHORT);
                    // After finishing, "ExitReg" closes RegFirstActivity and RegSecondActivity,
                    // and "RecMsg" is sent for any listener of that action.
                    finish();
                    Intent intent = new Intent();
                    intent.setAction("ExitReg");
                    sendBroadcast(intent);
                    Intent intent2 = new Intent();
                    intent2.setAction("RecMsg");
                    sendBroadcast(intent2);
                    // Replay votes cast before registering
                    Map<String, Integer> voteHistory = MainApp.getInstance().getVoteHistory();
                    for (String voteKey : voteHistory.keySet()) {
                        RestAdapterFactory.getUserService().vote(voteKey, voteHistory.get(voteKey), new MyCallback<Count>());
                    }
                }
            }

            @Override
            public void failure(RetrofitError err) {
                hideDialog();
                if (err.getResponse() != null) {
                    // Status mapping: 500 means generic failure, 400 shows nickname_exist, 409
                    // shows a fixed nickname-taken message, and 403 means the SMS code was
                    // rejected. Any other status only hides the dialog.
                    switch (err.getResponse().getStatus()) {
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            Utils.threadAgnosticToast(RegThirdActivity.this, reg_failed, Toast.LENGTH_SHORT);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            Utils.threadAgnosticToast(RegThirdActivity.this, nickname_exist, Toast.LENGTH_SHORT);
                            break;
                        case HttpURLConnection.HTTP_CONFLICT:
                            Utils.threadAgnosticToast(RegThirdActivity.this, "昵称已存在，请更换昵称后重试", Toast.LENGTH_SHORT);
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            Utils.threadAgnosticToast(RegThirdActivity.this, code_not_valid, Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Platform-mode registration. It has the same success steps as postReg and the same error
     * mapping except 403, since no SMS code is involved.
     */
    @Background
    void postReg2(User user) {
        RestAdapterFactory.getUserService().reg2(user, new MyCallback<User>() {

            @Override
            public void success(User user, Response res) {
                if (user != null) {
                    JPushInterface.setAlias(RegThirdActivity.this, user.getId(), new TagAliasCallback() {

                        @Override
                        public void gotResult(int code, String alias, Set<String> tags) {
                        }
                    });
                    hideDialog();
                    MainApp.getInstance().setLoggedUser(user);
                    String header = Utils.getHeader(res.getHeaders(), "X-SESSION");
                    String chatToken = Utils.getHeader(res.getHeaders(), "CHAT-TOKEN");
                    if (!Strings.isNullOrEmpty(chatToken)) {

                        MainApp.getInstance().connectChatServer(chatToken);
                    }

                    if (!Strings.isNullOrEmpty(header)) {
                        MainApp.getInstance().setSession(header);
                    }
                    Utils.threadAgnosticToast(RegThirdActivity.this, reg_success, Toast.LENGTH_SHORT);
                    finish();
                    Intent intent = new Intent();
                    intent.setAction("ExitReg");
                    sendBroadcast(intent);
                    Intent intent2 = new Intent();
                    intent2.setAction("RecMsg");
                    sendBroadcast(intent2);
                    // Replay votes cast before registering
                    Map<String, Integer> voteHistory = MainApp.getInstance().getVoteHistory();
                    // Identical in effect to the loop in postReg; the anonymous callback only
                    // calls through to MyCallback.success.
                    for (final String voteKey : voteHistory.keySet()) {
                        RestAdapterFactory.getUserService().vote(voteKey,
                                voteHistory.get(voteKey), new MyCallback<Count>() {

                                    @Override
                                    public void success(Count count, Response res) {
                                        super.success(count, res);

                                    }
                                });
                    }
                }
            }

            @Override
            public void failure(RetrofitError err) {
                hideDialog();
                if (err.getResponse() != null) {
                    switch (err.getResponse().getStatus()) {
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            Utils.threadAgnosticToast(RegThirdActivity.this, reg_failed, Toast.LENGTH_SHORT);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            Utils.threadAgnosticToast(RegThirdActivity.this, nickname_exist, Toast.LENGTH_SHORT);
                            break;
                        case HttpURLConnection.HTTP_CONFLICT:
                            Utils.threadAgnosticToast(RegThirdActivity.this, "昵称已存在，请更换昵称后重试", Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Background
    void doUpload(final String n, final String p) {

        // Shows the dialog before any branch. Each failure callback hides it again, and so does
        // each registration result, whether it succeeds or fails.
        showDialog();
        if (avatarUri != null) {
            // With a cropped avatar, the order is: get an upload token, upload the file, then
            // register with the returned hash. Registration never starts until the upload
            // succeeds.
            RestAdapterFactory.getUserService().getToken(new MyCallback<UploadToken>() {

                @Override
                public void success(UploadToken uploadToken, Response res) {
                    if (uploadToken != null) {
                        String token = uploadToken.getToken();
                        PutExtra extra = new PutExtra();
                        // UNDEFINED_KEY leaves the stored file's key unset; the avatar is
                        // identified later only by the "hash" in the upload reply.
                        String key = IO.UNDEFINED_KEY;
                        IO.putFile(MainApp.getInstance(), token,
                                key, avatarUri, extra, new JSONObjectRet() {

                                    @Override
                                    public void onSuccess(JSONObject obj) {
                                        if (!Strings.isNullOrEmpty(uid)) {
                                            // optString returns "" if the reply has no "hash", so
                                            // the user is then registered with an empty avatar.
                                            String avatarHash = obj.optString("hash", "");
                                            User user = new User();
                                            Plat plat = new Plat();
                                            plat.setId(uid);
                                            plat.setType(type);
                                            // Each platform registration sends exactly one Plat,
                                            // with its bind field set to 1.
                                            plat.setBind(1);
                                            List<Plat> list = Lists.newArrayList();
                                            list.add(plat);
                                            user.setPlats(list);
                                            user.setUsername(n);
                                            // Only the result of Encrypt.encode is ever put in the
                                            // request, never the typed password itself.
                                            user.setPassword(Encrypt.encode(p));
                                            user.setAvatar(avatarHash);
                                            postReg2(user);
                                        } else {
                                            String avatarHash = obj.optString("hash", "");
                                            User user = new User();
                                            user.setUsername(n);
                                            user.setPhoneNum(phonenum);
                                            user.setCode(code);
                                            user.setPassword(Encrypt.encode(p));
                                            user.setAvatar(avatarHash);
                                            postReg(user);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception ex) {
                                        // An upload failure stops here; no registration request is
                                        // sent.
                                        Utils.threadAgnosticToast(MainApp.getInstance(), reg_failed, Toast.LENGTH_SHORT);
                                        hideDialog();

                                    }
                                });
                    }

                }

                @Override
                public void failure(RetrofitError err) {
                    hideDialog();
                    Utils.threadAgnosticToast(MainApp.getInstance(), reg_failed, Toast.LENGTH_SHORT);
                }
            });

        } else {
            // Without a cropped photo, platform mode keeps the platform's own image path as the
            // avatar when one is available. Phone mode sends no avatar field at all.
            if (!Strings.isNullOrEmpty(uid)) {
                User user = new User();
                Plat plat = new Plat();
                plat.setId(uid);
                plat.setType(type);
                plat.setBind(1);
                List<Plat> list = Lists.newArrayList();
                list.add(plat);
                user.setPlats(list);
                user.setUsername(n);
                user.setPassword(Encrypt.encode(p));
                if (!Strings.isNullOrEmpty(imagepath))
                    user.setAvatar(imagepath);
                postReg2(user);
            } else {
                User user = new User();
                user.setUsername(n);
                user.setPhoneNum(phonenum);
                user.setCode(code);
                user.setPassword(Encrypt.encode(p));
                postReg(user);
            }
        }
    }


    @Click(R.id.camera)
    void getPhoto() {
        // The dialog is shown on this activity's support fragment manager; the pick and camera
        // results arrive through the @OnActivityResult methods below.
        TakePhotoDialog_.builder().build().show(getSupportFragmentManager(), "take_photo");
    }

    @OnActivityResult(9162)
    void onPickResult(int resultCode, Intent data) {
        // Results under request code 9162 are treated as a chosen image whose Uri goes straight
        // into the cropper.
        if (resultCode == RESULT_OK) {
            beginCrop(data.getData());
        }
    }

    @OnActivityResult(9163)
    void onTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // When the camera returns only the small "data" bitmap, it is written as a quality-100
            // JPEG to the cache file "avatar_photo". The cropper then gets a file Uri; if the
            // write fails, the result is dropped without a message.
            if (uri == null) {
                // the camera returned only the "data" thumbnail: the crop reads it from a file
                File photo = new File(getCacheDir(), "avatar_photo");
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    return;
                }
                uri = Uri.fromFile(photo);
            }
            beginCrop(uri);
        }
    }

    @OnActivityResult(Crop.REQUEST_CROP)
    void onCropResult(int resultCode, Intent data) {
        // A cancelled crop leaves the current avatarUri and preview unchanged.
        if (resultCode != RESULT_CANCELED) {
            handleCrop(resultCode, data);
        }
    }


    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, "avatar_cropped", so a new crop overwrites the
        // previous one, and asSquare fixes the aspect ratio at 1:1.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "avatar_cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // Setting avatarUri here is what makes doUpload take the upload branch. Hiding the
            // camera icon leaves the cropped preview visible in its place.
            avatarUri = Crop.getOutput(result);
            avatar.setImageURI(avatarUri);
            camera.setVisibility(View.INVISIBLE);
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.RESULT_ERROR carries an exception whose message is shown directly; any other
            // non-OK code is ignored.
            Utils.threadAgnosticToast(MainApp.getInstance(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT);
        }
    }


}
