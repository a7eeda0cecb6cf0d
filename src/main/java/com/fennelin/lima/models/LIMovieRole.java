/*
 * Person with a character name, used as an actor entry on a movie; LIMovie.getActorsHtml reads the
 * character and adds it after the actor's label. Parceling writes the LIPerson fields first and
 * the character last, and reads them back in that order.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LIMovieRole extends LIPerson implements Parcelable{

    private String character;

    /**
     * character may be null or empty; in either case getActorsHtml leaves out the character part.
     */
    public LIMovieRole (int identifierType, String identifier, String character)
    {
        super(identifierType, identifier);
        this.character = character;
    }

    String getCharacter() {
        return character;
    }

    @Override
    public String toString() {
        return "LIMovieRole{" +
                "character='" + character + "'"  +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(character);
    }

    private LIMovieRole(Parcel source) {
        super(source);
        character = source.readString();
    }

    public static final Creator<LIMovieRole> CREATOR = new Creator<LIMovieRole>() {
        @Override
        public LIMovieRole createFromParcel(Parcel source) {
            return new LIMovieRole(source);
        }

        @Override
        public LIMovieRole[] newArray(int size) {
            return new LIMovieRole[size];
        }
    };
}
