// Stand-in for the Getui push SDK: no push cloud here; PushManager records each call in CALLS and returns true.
package com.igexin.sdk;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {
    /** One entry per call, e.g. "sendFeedbackMessage task1 msg1 90001" or "unBindAlias alice true". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() { return INSTANCE; }

    public void initialize(Context context) {
        CALLS.add("initialize");
    }

    public boolean bindAlias(Context context, String alias) {
        CALLS.add("bindAlias " + alias);
        return true;
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        CALLS.add("sendFeedbackMessage " + taskid + " " + messageid + " " + actionid);
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        CALLS.add("unBindAlias " + alias + " " + isSelf);
        return true;
    }
}
