/*
 * Plain holder for one settings row; enabled starts as true.
 */
package com.dranetec.android.everform.entity;

public class Setting {

    public int id;
    public String title;
    public String summary;
    public boolean enabled = true;
    public String header;

}
