// Stand-in for the android-youtube-player library (package com.prilerex.androidyoutubeplayer, not
// served by Maven Central): the iframe player variables.
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONException;
import org.json.JSONObject;

public class IFramePlayerOptions {
    private final JSONObject playerVars;

    private IFramePlayerOptions(JSONObject playerVars) {
        this.playerVars = playerVars;
    }

    @Override
    public String toString() {
        return playerVars.toString();
    }

    public static class Builder {
        private final JSONObject playerVars = new JSONObject();

        public Builder addString(String key, String value) {
            try {
                playerVars.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(playerVars);
        }
    }
}
