/*
 * Abstract Robolectric base for app tests. Before each test it resets the shared Backend, and its
 * static helpers drive the app the way a user or a screen would. Network calls go through Retrofit
 * callbacks wrapped in Answer. waitFor keeps the main looper idling while background threads
 * finish, so every await and settle depends on it. signUp stores each user's session so that as()
 * can switch users later, and signOut clears the app's session and user.
 */
package com.garsatix.kutou.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsatix.kutou.android.domain.Code;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.network.MyCallback;
import com.garsatix.kutou.android.network.RestAdapterFactory;
import com.garsatix.kutou.server.Backend;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import retrofit.RetrofitError;
import retrofit.client.Response;

/** Runs the app under Robolectric against the backend stand-in, emptied before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Session token per user id, filled by signUp and read by as().
     */
    private static final Map<String, String> sessions = new HashMap<>();
    protected static Backend backend;

    /** Robolectric's legacy ImageDecoder has no file-descriptor decoder (ImageView.setImageURI of a file): read it as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // Wraps the descriptor in a stream and reuses the stream decoder with an 8 KB buffer.
            return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
        }
    }

    @Before
    public void upBackend() throws Exception {
        backend = Backend.shared();
        // The one shared backend instance is reused across tests and reset before each one.
        backend.reset();
    }

    /** Lets the main looper and the background work run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 10 seconds. Each round first drains the main looper so posted callbacks run,
        // then checks the condition, then sleeps 10 ms to give background threads time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void signOut() {
        MainApp.getInstance().setSession(null);
        MainApp.getInstance().setLoggedUser(null);
    }

    public static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    public static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The app acts as this user (API calls carry their session). */
    public static void as(User u) {
        // Uses the token stored by signUp; a user not signed up through it gets a null session.
        MainApp.getInstance().setSession(sessions.get(u.getId()));
        MainApp.getInstance().setLoggedUser(u);
    }

    /** Posts a vote as the signed-in user. */
    public static Vote post(String title) {
        Vote v = new Vote();
        v.setTitle(title);
        v.setOption1(title + "左");
        v.setOption2(title + "右");
        // The image path is built from the kutou.api system property.
        v.setImage(System.getProperty("kutou.api") + "/files/none.png");
        Answer<Vote> a = new Answer<>();
        RestAdapterFactory.getVoteService().post(v, a);
        // Blocks until the post answers and requires status 200.
        assertEquals(200, a.await().status());
        return a.body;
    }

    /** The screen the app started last, or null. */
    public static Intent started() {
        Intent last = null;
        // Drains the started-activity queue and keeps the last entry, so a second call returns
        // null until another screen starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** Starts the screen of this intent as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        assertNotNull("no screen started", intent);
        // Loads the class named in the intent's component; the cast is unchecked, so the caller's
        // type must match it.
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(AppTest.class.getClassLoader(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent attached.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper and the background work run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Uses waitFor with a time condition, so the looper and background work keep running for
        // the whole wait.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Waits for a Retrofit answer; the result holds the body or the error. */
    public static class Answer<T> extends MyCallback<T> {
        public T body;
        public Response response;
        public RetrofitError error;
        /**
         * volatile so the test thread polling in await sees the write made by the callback thread.
         */
        private volatile boolean done;

        @Override
        public void success(T t, Response res) {
            body = t;
            response = res;
            done = true;
        }

        @Override
        public void failure(RetrofitError err) {
            error = err;
            done = true;
        }

        public Answer<T> await() {
            waitFor(() -> done);
            return this;
        }

        public int status() {
            // A success uses the response status; an error without a response, such as a network
            // failure, gives -1.
            if (error == null) return response.getStatus();
            return error.getResponse() == null ? -1 : error.getResponse().getStatus();
        }

        public String header(String name) {
            // Case-insensitive lookup that returns null when the header is absent; response is set
            // only by success.
            for (retrofit.client.Header h : response.getHeaders())
                if (name.equalsIgnoreCase(h.getName())) return h.getValue();
            return null;
        }
    }

    /** A six-digit code other than the one last sent to the phone. */
    public static String wrongCode(String phone) {
        // Picks whichever of two fixed codes differs from the one the backend recorded for the
        // phone.
        return backend.sentCode(phone).equals("000000") ? "111111" : "000000";
    }

    /** Registers a user through the API (as RegThirdActivity does) and signs the app in as them. */
    public static User signUp(String name, String phone, String password) {
        Answer<Code> code = new Answer<>();
        // Requests a code first so the backend records one for this phone, then reads it back from
        // the backend.
        RestAdapterFactory.getUserService().getCode(phone, code);
        code.await();
        User user = new User();
        user.setUsername(name);
        user.setPhoneNum(phone);
        // The password is encoded with Encrypt.encode before sending.
        user.setPassword(com.garsatix.kutou.android.common.Encrypt.encode(password));
        user.setCode(backend.sentCode(phone));
        Answer<User> reg = new Answer<>();
        RestAdapterFactory.getUserService().reg(user, reg);
        reg.await();
        MainApp app = MainApp.getInstance();
        // The session and chat token come from the X-SESSION and CHAT-TOKEN response headers. The
        // session is kept for as() and also becomes the app's current session.
        sessions.put(reg.body.getId(), reg.header("X-SESSION"));
        app.setSession(reg.header("X-SESSION"));
        app.setLoggedUser(reg.body);
        app.connectChatServer(reg.header("CHAT-TOKEN"));
        return reg.body;
    }
}
