/*
 * Declares a callback that hands a list of recommendation maps, each keyed by string, to one
 * listener method.
 */
package de.lanvivo.app;

import java.util.HashMap;
import java.util.List;

public class HOutbrain {

    private static final String TAG         = "HOutbrain",
                                APP_KEY     = "YOUR_OUTBRAIN_APP_KEY";

    public interface OnRecommendationsResult {
        void onAnyRecommendation (List<HashMap<String, Object>> recommendations);
    }
}
