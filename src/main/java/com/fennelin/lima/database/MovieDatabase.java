package com.fennelin.lima.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.models.LIMovieRole;
import com.fennelin.lima.models.LIPerson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a prebuilt movies.db. onCreate and onUpgrade do nothing, so the movie, casting and person
 * tables must already exist at version 1.
 */
public class MovieDatabase extends SQLiteOpenHelper {

    public MovieDatabase(Context context) {
        super(context, "movies.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** A LIKE pattern, with ESCAPE '\\', for what lies below the folder path. */
    static String belowFolderPattern(String path) {
        return escapeLike(path.endsWith("/") ? path : path + "/") + "%";
    }


    public List<LIMovie> queryMoviesByPath(String path) {
        List<LIMovie> r = new LinkedList<LIMovie>();

        // select all movie from this path
        String query = "SELECT movie.id as id, movie.path as path, movie.title as title, movie.pvw as pvw, movie.cover as cover, movie.year as year, movie.duration as duration, movie.synopsis as synopsis FROM movie WHERE movie.path = ? OR movie.path LIKE ? ESCAPE '\\' ;";

        SQLiteDatabase db = getReadableDatabase();
        // Matches the path itself or anything below it: "/a" matches "/a/x" but not "/ab/x".
        // Any % or _ inside path is matched literally.
        Cursor  cur  = db.rawQuery(query, new String[] { path, belowFolderPattern(path) });

        try {

            if (cur.moveToFirst()) {
                do {
                    // Names read here must match the aliases in the query. An unknown name gives
                    // column index -1 and the read fails.
                    LIMovie movie = new LIMovie(cur.getString(cur.getColumnIndex("path")));

                    movie.setUserRating(cur.getInt(cur.getColumnIndex("id")));
                    movie.setDuration((long) cur.getInt(cur.getColumnIndex("duration")));
                    movie.setPoster(cur.getString(cur.getColumnIndex("cover")));
                    movie.setTitle(cur.getString(cur.getColumnIndex("title")));
                    movie.setSynopsis(cur.getString(cur.getColumnIndex("synopsis")));
                    movie.setReleaseYear(cur.getInt(cur.getColumnIndex("year")));
                    movie.setLabel(cur.getString(cur.getColumnIndex("pvw")));

                    r.add(movie);
                } while (cur.moveToNext());
            }

        } finally {
            if (cur != null && !cur.isClosed())  cur.close();
        }

        Log.d("getAllMovies()", r.toString());

        return r;
    }

    /**
     * Load/Get actors&directors from related movie
     * Store them into the given LIMovie object
     * @param movie LIMovie to complete
     * @return completed object
     */
    public LIMovie loadCast(LIMovie movie) throws NullPointerException {

        // For each movie person to be found as actor
        String sql = "SELECT casting.role as role, casting.movie_id as movie_id, casting.person_id as person_id, casting.type as type, person.id as actor_id, person.name as actor_name FROM casting INNER JOIN person ON casting.person_id=person.id WHERE casting.movie_id=" + movie.getUserRating() + ";";

        SQLiteDatabase db = getReadableDatabase();
        Cursor    cursor = db.rawQuery(sql, null);

        ArrayList<LIPerson> directors = new ArrayList<LIPerson>();

        // top casts
        ArrayList<LIMovieRole> actors = new ArrayList<LIMovieRole>();

        try {

            if (cursor.moveToFirst()) {
                do {

                    // if the role is director, append the person into the director array
                    if (cursor.getString(cursor.getColumnIndex("type")).equals("director")) {

                        String name = cursor.getString(cursor.getColumnIndex("actor_name"));
                        int    id   = cursor.getInt(cursor.getColumnIndex("actor_id"));

                        LIPerson person = new LIPerson(id, name);
                        directors.add(person);

                    }

                    // otherwise it is an actor (we heed to know in which part)
                    else {

                        String name = cursor.getString(cursor.getColumnIndex("actor_name"));
                        String role = cursor.getString(cursor.getColumnIndex("role"));
                        int    id   = cursor.getInt(cursor.getColumnIndex("actor_id"));

                        LIMovieRole person = new LIMovieRole(id, name, role);
                        actors.add(person);

                    }

                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed())  cursor.close();
            // This closes the helper's shared database; the next call reopens it through
            // getReadableDatabase.
            db.close();
        }

        // add directors
        movie.setDirectors(directors);

        // add top casts
        movie.setActors(actors);

        return movie;

    }

}
