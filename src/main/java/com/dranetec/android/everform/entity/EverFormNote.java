package com.dranetec.android.everform.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Note form that can travel in an Intent extra, plus the local upload state: whether it was
 * uploaded and when.
 */
public final class EverFormNote extends Form implements Parcelable {

    public boolean uploaded;
    public String uploadedAt;

    public EverFormNote() {

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering either side
     * shifts every later field. Form reads and writes the fields they share.
     */
    public EverFormNote(Parcel in) {
        super(in);
        // Written as 1 or 0, so any positive value reads back as true.
        uploaded = in.readInt() > 0;
        uploadedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uploaded ? 1 : 0);
        dest.writeString(uploadedAt);
    }

    public static final Creator<EverFormNote> CREATOR = new Creator<EverFormNote>() {

        @Override
        public EverFormNote[] newArray(int size) {
            return new EverFormNote[size];
        }

        @Override
        public EverFormNote createFromParcel(Parcel source) {
            return new EverFormNote(source);
        }

    };

}
