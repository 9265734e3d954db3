/*
 * Stand-in for the Evernote Android SDK's EvernoteSession, whose OAuth sign-in can only run
 * against Evernote's own hosts. Written from the calls in EvernoteHelper: the signed-in state is
 * an auth token in SharedPreferences, EvernoteOAuthActivity (also a stand-in) stores it, and the
 * stores are evernote-api's real Thrift clients over HTTP. The system property
 * everform.evernote.host (host:port) sends them to another server, such as LocalEvernoteServer
 * on this machine.
 */
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;

public class EvernoteSession {

    /** The request code of the sign-in activity; its result comes back under this code. */
    public static final int REQUEST_CODE_OAUTH = 10101;

    public static final String HOST_PROPERTY = "everform.evernote.host";

    public static final String USER_STORE_PATH = "/edam/user";

    public static final String NOTE_STORE_PATH = "/edam/note";

    static final String PREFNAME = "evernote_session";

    static final String PREF_KEY_AUTH_TOKEN = "auth_token";

    private final Context mContext;

    private final String mHost;

    private EvernoteSession(Context context, String host) {
        mContext = context.getApplicationContext();
        mHost = host;
    }

    /**
     * The consumer key and secret only matter to the real OAuth flow, and the data directory to
     * the real SDK's cache; the stand-in keeps neither.
     */
    public static EvernoteSession init(Context context, String consumerKey,
            String consumerSecret, String evernoteHost, File dataDirPath) {
        return new EvernoteSession(context, evernoteHost);
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    /**
     * Starts the sign-in activity; it answers the calling activity with RESULT_OK under
     * REQUEST_CODE_OAUTH once signed in.
     */
    public void authenticate(Context context) {
        ((Activity) context).startActivityForResult(
                new Intent(context, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
    }

    public void logOut(Context context) {
        prefs(context).edit().remove(PREF_KEY_AUTH_TOKEN).commit();
    }

    public String getAuthToken() {
        return prefs(mContext).getString(PREF_KEY_AUTH_TOKEN, null);
    }

    /**
     * The stand-in's sign-in result is its token alone.
     */
    public String getAuthenticationResult() {
        return getAuthToken();
    }

    public UserStore.Client createUserStore() throws TTransportException {
        return new UserStore.Client(createProtocol(USER_STORE_PATH));
    }

    public NoteStore.Client createNoteStore() throws TTransportException {
        if (!isLoggedIn()) {
            throw new TTransportException("Not signed in to Evernote.");
        }
        return new NoteStore.Client(createProtocol(NOTE_STORE_PATH));
    }

    private TBinaryProtocol createProtocol(String path) throws TTransportException {
        String host = System.getProperty(HOST_PROPERTY);
        String url = host == null ? "https://" + mHost + path : "http://" + host + path;
        return new TBinaryProtocol(new THttpClient(url));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
    }
}
