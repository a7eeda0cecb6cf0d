/*
 * Movie file node that adds a title, poster path, synopsis, people lists, rating, year and watched
 * flag to LIVideo. Duration is held in this class's own field through overridden accessors, so
 * reading or writing the duration of a movie uses that field. getActorsHtml and getDirectorNames
 * turn the people lists into display text, and getCacheKey builds an image key from the poster
 * path. Parceling appends the movie fields after LIVideo's, and the parcel constructor reads them
 * in the same order.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.text.Html;
import android.text.Spanned;

import com.fennelin.lima.util.FileUtils;

import java.util.ArrayList;

public class LIMovie extends LIVideo{
    private String title;
    private String poster;
    private String synopsis;
    private ArrayList<LIPerson> directors;
    private ArrayList<LIMovieRole> actors;
    /**
     * Backs the overridden getDuration and setDuration for movies.
     */
    private long duration2;
    private int userRating = 0;
    private int releaseYear;
    /**
     * Not written to the parcel, so a movie read from a parcel has watched set to false.
     */
    private boolean watched;

    /**
     * Starts both people lists empty so the text builders work before any setter runs, and takes
     * the MIME type from the path.
     */
    public LIMovie(String nodePath){
        super(nodePath);
        actors = new ArrayList<>();
        directors = new ArrayList<>();
        mimeType = FileUtils.getMimeType(nodePath);
    }

    @Override
    public long getDuration() {
        return duration2;
    }

    @Override
    public void setDuration(long duration) {
        this.duration2 = duration;
    }

    /**
     * Joins a fixed local URL prefix with the poster path, so the key depends only on poster.
     */
    @Override
    @WorkerThread
    public String getCacheKey(boolean original) {
        return "http://localhost:60103/fs" + getPoster();
    }

    @Override
    public String toString() {
        return super.toString() + "LIMovie{" +
                "title='" + title + '\'' +
                ", poster='" + poster + "'" +
                ", duration=" + duration2 +
                ", synopsis='" + synopsis + '\'' +
                ", directors='" + directors + '\'' +
                ", actors='" + actors + '\'' +
                '}';
    }

    /**
     * Order is title, poster, synopsis, duration, rating, year, directors, then actors; the parcel
     * constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(poster);
        dest.writeString(synopsis);
        dest.writeLong(duration2);
        dest.writeInt(userRating);
        dest.writeInt(releaseYear);
        dest.writeList(directors);
        dest.writeList(actors);
    }

    /**
     * Rebuilds both people lists with this class's loader, in the order they were written.
     */
    private LIMovie(Parcel source) {
        super(source);
        title = source.readString();
        poster = source.readString();
        synopsis = source.readString();
        duration2 = source.readLong();
        userRating = source.readInt();
        releaseYear = source.readInt();
        directors = new ArrayList<>();
        source.readList(directors,getClass().getClassLoader());
        actors = new ArrayList<>();
        source.readList(actors,getClass().getClassLoader());
    }

    public static final Creator<LIMovie> CREATOR = new Creator<LIMovie>() {
        @Override
        public LIMovie createFromParcel(Parcel source) {
            return new LIMovie(source);
        }

        @Override
        public LIMovie[] newArray(int size) {
            return new LIMovie[size];
        }
    };

    public ArrayList<LIMovieRole> getActors() {
        return actors;
    }

    /**
     * Must be non-null, since getActorsHtml iterates over it.
     */
    public void setActors(ArrayList<LIMovieRole> actors) {
        this.actors = actors;
    }

    /**
     * Builds one bulleted line per actor, joined with <br/>, with the character part only when it
     * is non-empty. For example, actor A playing X and actor B with no character, with charString
     * "as", give "&#8226; A as X<br/>&#8226; B ".
     */
    public Spanned getActorsHtml(String charString) {
        String actorsString = "";
        for (int i=0; i < actors.size(); i++){
            actorsString = actorsString + "&#8226; " + actors.get(i).getLabel()+" ";
            if (actors.get(i).getCharacter() != null && !actors.get(i).getCharacter().isEmpty()) {
                actorsString = actorsString + charString + " " + actors.get(i).getCharacter();
            }
            if (i != actors.size() - 1) {
                actorsString = actorsString + "<br/>";
            }
        }
        return Html.fromHtml(actorsString);
    }

    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public void setDirectors(ArrayList<LIPerson> directors) {
        this.directors = directors;
    }

    /**
     * Joins the labels with a comma and a space: directors A and B give "A, B", a single director
     * gives just its label, and none gives an empty string.
     */
    public String getDirectorNames() {
        String directorNames = "";
        for (int i=0; i < directors.size(); i++) {
            directorNames = directorNames + directors.get(i).getLabel();
            if (i != directors.size() - 1) {
                directorNames = directorNames + ", ";
            }
        }
        return directorNames;
    }

    public String getPoster() {
        return poster;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // True when a poster was set but it is empty
    public boolean isPosterMissing(){
        return poster != null && poster.isEmpty();
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setReleaseYear(int year) {
        this.releaseYear = year;
    }
}
