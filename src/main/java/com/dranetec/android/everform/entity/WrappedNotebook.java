/*
 * Holds the guid, name, default flag and username of one notebook as plain private fields. There
 * is a getter for each of them and a setter for each except the username, and the class has no
 * logic of its own.
 */
package com.dranetec.android.everform.entity;

/**
 * The part of an Evernote notebook that the app keeps in its notebooks cache.
 */
public class WrappedNotebook {

    private String guid;
    private String name;
    private boolean defaultNotebook;
    private String username;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefaultNotebook() {
        return defaultNotebook;
    }

    public void setDefaultNotebook(boolean defaultNotebook) {
        this.defaultNotebook = defaultNotebook;
    }

    public String getUsername() {
        return username;
    }
}
