/*
 * Wraps one Evernote SDK session, which is initialized in the constructor, for login, logout and
 * account queries. getUsername reads the user name from the "everform" SharedPreferences and
 * fetches it through getUser only when nothing is stored; logout deletes it again. Each notebook,
 * tag and note call creates a fresh NoteStore client and sends the session's auth token. The list
 * methods catch the SDK's checked exceptions and return an empty list, and createNote returns null
 * instead.
 */
package com.dranetec.android.everform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.LinkedNotebook;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.SharedNotebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EvernoteHelper {

    private static final String EVERNOTE_HOST = "www.evernote.com";
    
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
    /**
     * Preferences file shared by logout and getUsername; PREF_KEY_USERNAME is its only key used
     * here.
     */
    private static final String PREFNAME = "everform";
    
    private static final String PREF_KEY_USERNAME = "username";
    
    private Context mContext;
    
    private EvernoteSession mEvernoteSession;
    
    /**
     * setupSession runs here, so every other method can use mEvernoteSession without a null check.
     */
    public EvernoteHelper(Context ctx) {
        mContext = ctx;
        setupSession();
    }
    
    public boolean isLoggedIn() {
        return mEvernoteSession.isLoggedIn();
    }
    
    /**
     * Hands the stored context to the session's authenticate call.
     */
    public void login() {
        mEvernoteSession.authenticate(mContext);
    }
    
    /**
     * The cached user name is removed as well, so the next getUsername asks the server instead of
     * returning the previous account's name.
     */
    public void logout() {
        mEvernoteSession.logOut(mContext);
        SharedPreferences pref = mContext.getSharedPreferences(PREFNAME, 
                Context.MODE_PRIVATE);
        if (pref.contains(PREF_KEY_USERNAME)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(PREF_KEY_USERNAME);
            editor.commit();
        }
    }
    
    /**
     * A stored non-empty name is returned without any network call; a missing or empty one is
     * fetched through getUser and written back with commit, which writes synchronously.
     */
    public String getUsername() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFNAME, 
                Context.MODE_PRIVATE);
        String username = pref.getString(PREF_KEY_USERNAME, null);
        if (TextUtils.isEmpty(username)) {
            User user = getUser();
            // getUser returns null after an error; nothing is cached then.
            if (user == null) {
                return null;
            }
            username = user.getUsername();
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_KEY_USERNAME, username);
            editor.commit();
        }
        return username;
    }
    
    /**
     * The four catches log under the tag "EverForm" and fall through to return null, which
     * getUsername checks for.
     */
    public User getUser() {
        try {
            UserStore.Client client = mEvernoteSession.createUserStore();
            mEvernoteSession.getAuthenticationResult();
            return client.getUser(mEvernoteSession.getAuthToken());
        } catch (TTransportException e) {
            Log.e("EverForm", "Failed to get user.", e);
        } catch (EDAMUserException e) {
            Log.e("EverForm", "Failed to get user.", e);
        } catch (EDAMSystemException e) {
            Log.e("EverForm", "Failed to get user.", e);
        } catch (TException e) {
            Log.e("EverForm", "Failed to get user.", e);
        }
        return null;
    }
    
    /**
     * The result is sorted in place with String.compareTo, which is case-sensitive, so "Zoo" sorts
     * before "apple".
     */
    public List<Notebook> getNotebooks() {
        try {
            NoteStore.Client client = mEvernoteSession.createNoteStore();
            List<Notebook> notebooks = client.listNotebooks(mEvernoteSession.getAuthToken());
            
            if (notebooks != null && notebooks.size() > 0) {
                Collections.sort(notebooks, new Comparator<Notebook>() {
                    @Override
                    public int compare(Notebook lhs, Notebook rhs) {
                        if (lhs == null || rhs == null) {
                            return 0;
                        }
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }
            // A null from listNotebooks is returned unchanged; the new empty list is only the
            // result when an exception is caught.
            return notebooks;
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        }
        
        return new ArrayList<Notebook>();
    }
    
    /**
     * Unlike getNotebooks, the server's order is kept here, and EDAMNotFoundException is also
     * caught.
     */
    public List<SharedNotebook> getSharedNotebook() {
        try {
            NoteStore.Client client = mEvernoteSession.createNoteStore();
            List<SharedNotebook> notebooks = client.listSharedNotebooks(
                    mEvernoteSession.getAuthToken());
            return notebooks;
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        } catch (EDAMNotFoundException e) {
            e.printStackTrace();
        } 
        
        return new ArrayList<SharedNotebook>();
    }
    
    /**
     * Like getSharedNotebook: the list is not sorted, and any caught exception gives an empty
     * list.
     */
    public List<LinkedNotebook> getLinkedNotebook() {
        try {
            NoteStore.Client client = mEvernoteSession.createNoteStore();
            List<LinkedNotebook> notebooks = client.listLinkedNotebooks(
                    mEvernoteSession.getAuthToken());
            return notebooks;
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        } catch (EDAMNotFoundException e) {
            e.printStackTrace();
        } 
        
        return new ArrayList<LinkedNotebook>();
    }
    
    /**
     * Sorted by name with the same case-sensitive comparison as getNotebooks; a null from listTags
     * is passed through unchanged.
     */
    public List<Tag> getTags() {
        try {
            NoteStore.Client client = mEvernoteSession.createNoteStore();
            List<Tag> tags = client.listTags(mEvernoteSession.getAuthToken());
            
            if (tags != null && tags.size() > 0) {
                Collections.sort(tags, new Comparator<Tag>() {
                    @Override
                    public int compare(Tag lhs, Tag rhs) {
                        if (lhs == null || rhs == null) {
                            return 0;
                        }
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }
            return tags;
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        }
        return new ArrayList<Tag>();
    }
    
    /**
     * Returns the Note that createNote hands back, or null when any listed exception is caught, so
     * callers must check for null.
     */
    public Note createNote(Note note) {
        Note req = null;
        try {
            NoteStore.Client client = mEvernoteSession.createNoteStore();
            req = client.createNote(mEvernoteSession.getAuthToken(), note);
        } catch (TTransportException e) {
            e.printStackTrace();
        } catch (EDAMUserException e) {
            e.printStackTrace();
        } catch (EDAMSystemException e) {
            e.printStackTrace();
        } catch (EDAMNotFoundException e) {
            e.printStackTrace();
        } catch (TException e) {
            e.printStackTrace();
        }
        return req;
    }

    /**
     * Initializes the session with the app's consumer key and secret and the Evernote host; the
     * result is stored for all later calls.
     */
    private void setupSession() {
        mEvernoteSession = EvernoteSession.init(
            mContext, CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_HOST, null);
    }
}
