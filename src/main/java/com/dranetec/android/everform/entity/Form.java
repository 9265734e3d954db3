package com.dranetec.android.everform.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved form: title and content, with the notebook GUID and the comma-joined tags of the notes
 * made from it. Travels between screens as the intent extra "form".
 */
public class Form implements Parcelable {

    public int id;
    public String title;
    public String content;
    public String notebookGuid;
    public String tags;
    public String updatedAt;

    public Form() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them; EverFormNote adds its own after
     * these.
     */
    public Form(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        updatedAt = in.readString();
        notebookGuid = in.readString();
        tags = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(updatedAt);
        dest.writeString(notebookGuid);
        dest.writeString(tags);
    }

    public static final Creator<Form> CREATOR = new Creator<Form>() {

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }

        @Override
        public Form createFromParcel(Parcel source) {
            return new Form(source);
        }

    };

}
