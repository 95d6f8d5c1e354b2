/*
 * Builds a vote from a title, two option texts and one or two pictures, then uploads it. The
 * pictures come from the camera dialog, the album activity or the QueryImageEnd broadcast, and all
 * three feed actionResult. actionResult uses the from field, set by whichever picker button was
 * last tapped, to decide which GestureImageView gets the picture. On create, the fields are
 * checked and a token request starts in the background. The image is then uploaded, and its hash
 * goes into a Vote that post sends; on success the form is reset and a "Created" broadcast goes
 * out.
 */
package com.garsatix.kutou.android.fragment;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.garsatix.kutou.android.MainApp;
import com.garsatix.kutou.android.R;
import com.garsatix.kutou.android.activity.QueryImageActivity_;
import com.garsatix.kutou.android.activity.SpecialSelecorActivity_;
import com.garsatix.kutou.android.common.ACache;
import com.garsatix.kutou.android.common.Config;
import com.garsatix.kutou.android.common.Utils;
import com.garsatix.kutou.android.dialog.TakePhotoDialog_;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.android.widget.GestureImageView;
import com.garsatix.kutou.android.widget.IOS7LikeProgressDialog;
import com.garsatix.kutou.android.widget.RoundImageView;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.qiniu.utils.InputStreamAt;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The two GestureImageViews are the two picture slots, with select1 and select2 as their picker
 * rows. close1 and close2 clear one slot, and close clears the whole single-picture layout.
 */
@EFragment(R.layout.create_vote)
public class CreateVoteFragment extends Fragment {

    /**
     * Request code passed to startForResult in ok(); the chosen special itself arrives through the
     * SelectSpecialEnd broadcast handled by onSelected.
     */
    public static final int SPECIAL_SELECT = 4148;

    @ViewById
    EditText title;

    @ViewById
    GestureImageView img1;

    @ViewById
    GestureImageView img2;

    @ViewById
    TextView create;

    @ViewById
    ImageView add;

    @ViewById
    ImageView close;

    @ViewById
    ImageView close1;

    @ViewById
    ImageView close2;

    @ViewById
    TextView nickname;

    @ViewById
    RoundImageView avatar;

    @ViewById
    EditText poll_left;

    @ViewById
    EditText poll_right;

    @ViewById
    FrameLayout image_lay;

    @ViewById
    LinearLayout select_lay;

    @ViewById
    LinearLayout select1;

    @ViewById
    LinearLayout select2;

    @ViewById
    ImageView camera;

    @ViewById
    ImageView camera1;

    @ViewById
    ImageView camera2;

    @ViewById
    ImageView album;

    @ViewById
    ImageView album1;

    @ViewById
    ImageView album2;

    @ViewById
    LinearLayout adminLayout;

    @ViewById
    TextView special;

    /**
     * Set only by onSelected; it is attached to the vote only when non-empty.
     */
    private String specialId;

    /**
     * Slot selector read by actionResult: 0 comes from camera/album, 1 from camera1/album1, 2 from
     * camera2/album2.
     */
    private int from = 0;

    /**
     * Holds the "loggedUser" object read both in init and when the publisher is built for upload.
     */
    private ACache cache;

    IOS7LikeProgressDialog dialog;

    /**
     * Assigned in onAttach, which runs before the views are injected, so init and every click
     * handler can rely on it.
     */
    Activity mActivity;

    /**
     * Expects a User cached under "loggedUser"; the cast and getRole call assume one is present.
     */
    @AfterViews
    void init() {
        this.cache = ACache.get(mActivity);
        img1.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        img2.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        dialog = new IOS7LikeProgressDialog(mActivity);
        User me = (User)this.cache.getAsObject("loggedUser");
        // Only roles -1 and 2 see adminLayout, which holds the special selector; a null role hides
        // it.
        if (me.getRole() != null && (me.getRole() == -1 || me.getRole() == 2)) {
            adminLayout.setVisibility(View.VISIBLE);
        } else {
            adminLayout.setVisibility(View.GONE);
        }

        // set nickname and avatar
        String nick = me.getUsername();
        final String avatar = me.getAvatar();
        nickname.setText(nick);
        if (!Strings.isNullOrEmpty(avatar)) {
            String url = avatar;
            if (avatar.startsWith("http://")) {
                url = avatar;
            } else if (avatar.startsWith("default_avatar")) {
                url = avatar;
            } else {
                url = "http://images.example/" + avatar + Config.AVATAR_SUFFIX_40;
            }
            Picasso.with(mActivity).load(url).placeholder(R.drawable.default_avatar).into(this.avatar);
        }

        // ADJUST_PAN pans the window rather than resizing it when the keyboard opens for the text
        // fields.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Resets the picture area to the picker layout. It clears both slots' drawables and drawing
     * caches so a later getDrawable() check sees no picture.
     */
    @Click(R.id.close)
    void close() {
        image_lay.setVisibility(View.GONE);
        select_lay.setVisibility(View.VISIBLE);
        img1.setImageDrawable(null);
        img2.setImageDrawable(null);
        img1.destroyDrawingCache();
        img2.destroyDrawingCache();
        img1.initImage();
        img2.initImage();
    }

    /**
     * Empties the first slot and leaves the second alone, rebuilding its cache for upload. It
     * hides both per-slot close buttons and shows add so the slot can be refilled.
     */
    @Click(R.id.close1)
    void close1() {
        select1.setVisibility(View.GONE);
        img1.setVisibility(View.GONE);
        img1.setImageDrawable(null);
        img1.destroyDrawingCache();
        img2.buildDrawingCache(true);
        img1.initImage();
        img2.initImage();
        close1.setVisibility(View.GONE);
        close2.setVisibility(View.GONE);
        add.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of close1 for the second slot; the first slot's cache is rebuilt because it may now
     * be uploaded alone.
     */
    @Click(R.id.close2)
    void close2() {
        select2.setVisibility(View.GONE);
        img2.setVisibility(View.GONE);
        img1.initImage();
        img2.initImage();
        img2.setImageDrawable(null);
        img2.destroyDrawingCache();
        img1.buildDrawingCache(true);
        close1.setVisibility(View.GONE);
        close2.setVisibility(View.GONE);
        add.setVisibility(View.VISIBLE);
    }

    /**
     * The query extra is the current title text, so the image search starts from what the user
     * typed.
     */
    @Click(R.id.album)
    void album() {
        from = 0;
        QueryImageActivity_.intent(mActivity).extra("query", title.getText().toString()).start();
        add.setVisibility(View.VISIBLE);
        close1.setVisibility(View.GONE);
        close2.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
    }

    /**
     * Same search as album(), but the picked picture is routed by from=1 in actionResult.
     */
    @Click(R.id.album1)
    void album1() {
        from = 1;
        QueryImageActivity_.intent(mActivity).extra("query", title.getText().toString()).start();
    }

    @Click(R.id.album2)
    void album2() {
        from = 2;
        QueryImageActivity_.intent(mActivity).extra("query", title.getText().toString()).start();
    }

    /**
     * The dialog gets this fragment so its result can come back to onTakePhotoResult or
     * onPickResult.
     */
    @Click(R.id.camera)
    void camera() {
        from = 0;
        TakePhotoDialog_.builder().build().setFragment(this).show(getFragmentManager(), "take_photo");
        add.setVisibility(View.VISIBLE);
    }

    /**
     * Hides add because the two-slot layout is already in use.
     */
    @Click(R.id.camera1)
    void camera1() {
        from = 1;
        TakePhotoDialog_.builder().build().setFragment(this).show(getFragmentManager(), "take_photo");
        add.setVisibility(View.GONE);
    }

    @Click(R.id.camera2)
    void camera2() {
        from = 2;
        TakePhotoDialog_.builder().build().setFragment(this).show(getFragmentManager(), "take_photo");
        add.setVisibility(View.GONE);
    }

    /**
     * Both image ids toggle the close control for the first slot.
     */
    @Click({R.id.img11, R.id.img12})
    void clickImg1() {
        // When a second slot is shown (its picker or its image), tapping toggles only close1 and
        // forces close off. Otherwise the single picture's close is toggled.
        if (select2.getVisibility() == View.VISIBLE || img2.getVisibility() == View.VISIBLE) {
            close.setVisibility(View.GONE);
            if (close1.getVisibility() == View.VISIBLE) {
                close1.setVisibility(View.GONE);
            } else {
                close1.setVisibility(View.VISIBLE);
            }
        } else {
            if (close.getVisibility() == View.VISIBLE) {
                close.setVisibility(View.GONE);
            } else {
                close.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirror of clickImg1 for the second slot, toggling close2 when the first slot is also in use.
     */
    @Click({R.id.img21, R.id.img22})
    void clickImg2() {
        if (select1.getVisibility() == View.VISIBLE || img1.getVisibility() == View.VISIBLE) {
            close.setVisibility(View.GONE);
            if (close2.getVisibility() == View.VISIBLE) {
                close2.setVisibility(View.GONE);
            } else {
                close2.setVisibility(View.VISIBLE);
            }
        } else {
            if (close.getVisibility() == View.VISIBLE) {
                close.setVisibility(View.GONE);
            } else {
                close.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the picker for whichever slot is empty. If img2 is showing, select1 appears; otherwise
     * select2 appears. The visible image is reset with initImage.
     */
    @Click(R.id.add)
    void add() {
        if (img2.getVisibility() == View.VISIBLE) {
            select1.setVisibility(View.VISIBLE);
            img2.initImage();
            add.setVisibility(View.GONE);
        } else {
            select2.setVisibility(View.VISIBLE);
            img1.initImage();
            add.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in order: title, left option, right option, then at least one picture. The first
     * failure focuses that field, shows the keyboard and a toast, and returns before any upload.
     */
    @Click(R.id.create)
    void create() {
        if (Strings.isNullOrEmpty(title.getText().toString())) {
            title.requestFocus();
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(mActivity, "标题还没写哦", Toast.LENGTH_SHORT).show();
            return;
        } else if (Strings.isNullOrEmpty(poll_left.getText().toString())) {
            poll_left.requestFocus();
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(poll_left, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(mActivity, "选项还没写哦, 你可以简单描述下", Toast.LENGTH_SHORT).show();
            return;
        } else if (Strings.isNullOrEmpty(poll_right.getText().toString())) {
            poll_right.requestFocus();
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(poll_right, InputMethodManager.SHOW_IMPLICIT);
            Toast.makeText(mActivity, "选项还没写哦, 你可以简单描述下", Toast.LENGTH_SHORT).show();
            return;
        } else if (img1.getDrawable() == null && img2.getDrawable() == null) {
            Toast.makeText(mActivity, "选择一张图片吧", Toast.LENGTH_SHORT).show();
            return;
        }

        doUpload();
    }

    @UiThread
    void showDialog() {
        dialog.show();
    }

    @UiThread
    void hideDialog() {
        dialog.dismiss();
    }

    @Background
    void doUpload() {
        showDialog();
        // A failed token request only dismisses the dialog, with no message.
        RestAdapterFactory.getUserService().getToken(new MyCallback<UploadToken>() {
            @Override
            public void success(UploadToken token, Response res) {
                if (token != null) {
                    String uploadToken = token.getToken();
                    PutExtra extra = new PutExtra();
                    // Passes the library's undefined-key constant instead of a chosen name; the
                    // vote later stores the hash from the response.
                    String filename = IO.UNDEFINED_KEY;

                    // one image is uploaded as is, two images are combined into one
                    Bitmap target = null;
                    // Uses the drawing cache, not the drawable, so the bitmap is what the view
                    // shows. With both slots filled, Utils.combineImages merges the two caches
                    // into one bitmap.
                    if (img1.getDrawable() != null && img2.getDrawable() == null) {
                        target = img1.getDrawingCache();
                    } else if (img2.getDrawable() != null && img1.getDrawable() == null) {
                        target = img2.getDrawingCache();
                    } else if (img1.getDrawable() != null && img2.getDrawable() != null) {
                        target = Utils.combineImages(img1.getDrawingCache(), img2.getDrawingCache());
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 50.
                    target.compress(Bitmap.CompressFormat.PNG, 50, baos);

                    InputStream is = new ByteArrayInputStream(baos.toByteArray());
                    IO.put(uploadToken, filename, InputStreamAt.fromInputStream(mActivity, is), extra, new JSONObjectRet() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A missing hash gives an empty image string rather than null.
                            String hash = response.optString("hash", "");
                            Vote vote = new Vote();
                            vote.setImage(hash);
                            vote.setOption1(poll_left.getText().toString());
                            vote.setOption2(poll_right.getText().toString());

                            // set publisher
                            User user = new User();
                            User me = (User)cache.getAsObject("loggedUser");
                            user.setId(me.getId());
                            user.setUsername(me.getUsername());
                            user.setAvatar(me.getAvatar());
                            user.setFollowers(null);
                            user.setFollows(null);
                            user.setLikes(null);
                            user.setFollowersNum(null);
                            user.setFollowsNum(null);
                            user.setLikesNum(null);
                            user.setVotesNum(null);
                            user.setPollsNum(null);
                            user.setCommentsNum(null);
                            user.setLikedNum(null);
                            user.setPolledNum(null);
                            user.setCommentedNum(null);
                            vote.setPublisher(user);
                            vote.setTitle(title.getText().toString());
                            // The special is attached only after onSelected has stored an id.
                            if (!Strings.isNullOrEmpty(specialId)) {
                                vote.setSpecial(specialId);
                            }
                            // post is @Background, so this call returns at once and the dialog is
                            // dismissed without waiting for the vote request.
                            post(vote);
                            hideDialog();
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            Utils.threadAgnosticToast(MainApp.getInstance(), "发布失败", Toast.LENGTH_SHORT);
                            hideDialog();
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError err) {
                hideDialog();
            }
        });
    }

    /**
     * The vote passed in carries image hash, options, title, publisher and optional special.
     */
    @Background
    void post(Vote vote) {
        RestAdapterFactory.getVoteService().post(vote, new MyCallback<Vote>() {
            @Override
            public void success(Vote vote, Response res) {
                // A null vote in the response leaves the form untouched and shows nothing.
                if (vote != null) {
                    title.setText("");
                    img1.setImageDrawable(null);
                    img2.setImageDrawable(null);
                    img1.setImageBitmap(null);
                    img2.setImageBitmap(null);
                    // Running close1, close2 and close in that order returns both slots and the
                    // layout to their empty picker state.
                    close1();
                    close2();
                    close();
                    poll_left.setText("");
                    poll_right.setText("");
                    Intent intent = new Intent();
                    intent.setAction("Created");
                    // The "Created" broadcast tells other receivers that a vote was published.
                    mActivity.sendBroadcast(intent);
                    Utils.threadAgnosticToast(mActivity, "发表成功", Toast.LENGTH_SHORT);
                }
            }

            // Shows the error body text if the server returned one, otherwise a generic failure
            // toast.
            @Override
            public void failure(RetrofitError err) {
                hideDialog();
                Utils.threadAgnosticToast(mActivity, err.getBody() != null ? err.getBody().toString() : "发布失败", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * The image search result arrives as a path string. It is wrapped into an Intent with that Uri
     * and treated as a RESULT_OK pick; an empty path is ignored.
     */
    @Receiver(actions = "QueryImageEnd")
    void onQueryResult(@Receiver.Extra String path) {
        if (!Strings.isNullOrEmpty(path)) {
            actionResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(path)));
        }
    }

    /**
     * Results for request codes 9162 and 9163 share actionResult, which uses the from value set
     * when the picker was opened.
     */
    @OnActivityResult(9162)
    void onPickResult(int resultCode, Intent data) {
        actionResult(resultCode, data);
    }

    @OnActivityResult(9163)
    void onTakePhotoResult(int resultCode, Intent data) {
        actionResult(resultCode, data);
    }

    /**
     * Any result other than RESULT_OK changes nothing. A result with no Uri is treated as a bitmap
     * in the "data" extra, and a result with a Uri loads from that Uri. Both caches are rebuilt so
     * create/doUpload read the current pictures.
     */
    void actionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            image_lay.setVisibility(View.VISIBLE);
            select_lay.setVisibility(View.GONE);
            Uri uri = data.getData();
            // Second slot: img2 is shown and its picker hidden; img1 keeps whatever it had.
            if (from == 2) {
                if (uri == null) {
                    img2.setImageBitmap((Bitmap)data.getParcelableExtra("data"));
                } else {
                    img2.setImageURI(uri);
                }
                img1.buildDrawingCache(true);
                img2.buildDrawingCache(true);
                img2.setVisibility(View.VISIBLE);
                select2.setVisibility(View.GONE);
                close.setVisibility(View.GONE);
                img1.initImage();
            } else if (from == 0) {
                if (uri == null) {
                    img1.setImageBitmap((Bitmap)data.getParcelableExtra("data"));
                } else {
                    img1.setImageURI(uri);
                }
                img1.buildDrawingCache(true);
                img2.buildDrawingCache(true);
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.GONE);
                select1.setVisibility(View.GONE);
                select2.setVisibility(View.GONE);
            } else if (from == 1) {
                if (uri == null) {
                    img1.setImageBitmap((Bitmap)data.getParcelableExtra("data"));
                } else {
                    img1.setImageURI(uri);
                }
                img1.buildDrawingCache(true);
                img2.buildDrawingCache(true);
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.VISIBLE);
                select1.setVisibility(View.GONE);
                select2.setVisibility(View.GONE);
                close.setVisibility(View.GONE);
                img2.initImage();
            }
        }
    }

    /**
     * Stores the activity for the later Toast, cache, broadcast and intent calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Opens the special picker; the reply comes back through the SelectSpecialEnd broadcast.
     */
    @Click
    void ok() {
        SpecialSelecorActivity_.intent(this).startForResult(SPECIAL_SELECT);
    }

    /**
     * Stores the special's id for the upload and shows its name; a later selection overwrites the
     * earlier one.
     */
    @Receiver(actions = "SelectSpecialEnd")
    void onSelected(@Receiver.Extra String name, @Receiver.Extra String id) {
        this.specialId = id;
        special.setText(name);
    }
}
