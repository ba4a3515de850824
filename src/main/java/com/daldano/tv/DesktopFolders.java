package com.daldano.tv;

import org.json.JSONException;
import org.json.JSONObject;

final class DesktopFolders {

    /** An edit applied to the desktop configuration before it is saved. */
    public interface Change {

        /**
         * Mutates the configuration in place; throwing stops the change.
         */
        void apply(JSONObject config) throws JSONException;
    }
}
