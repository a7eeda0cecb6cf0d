package com.instabug.library.flow.inspection;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for Instabug 4.x ViewHierarchyInspector: the activity's views as a JSON tree.
public class ViewHierarchyInspector {

    public interface Callback {
        void onInspected(JSONObject activityViewHierarchy);

        void onError(Throwable error);
    }

    public static void inspect(Activity activity, Callback callback) {
        try {
            JSONObject root = inspect(activity.getWindow().getDecorView());
            root.put("activity", activity.getClass().getName());
            callback.onInspected(root);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    private static JSONObject inspect(View view) throws JSONException {
        JSONObject node = new JSONObject()
                .put("type", view.getClass().getName())
                .put("id", view.getId())
                .put("left", view.getLeft())
                .put("top", view.getTop())
                .put("width", view.getWidth())
                .put("height", view.getHeight())
                .put("visibility", view.getVisibility());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            JSONArray children = new JSONArray();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.put(inspect(group.getChildAt(i)));
            }
            node.put("children", children);
        }
        return node;
    }
}
