/*
 * Groups preference keys by value type in nested enums; only Boolean has a member.
 */
package com.dranetec.android.everform.util;

public class PrefKey {

    public static enum Integer {
        ;
    }

    public static enum String {
        ;
    }

    public static enum Boolean {
        EXPLAINED;
    }
}
