/*
 * Holds the state each content fragment shares (title, a name-keyed data map, the nap controller,
 * a load status and a refresh flag) and defers go() until the fragment has a view. go() calls
 * performGo() at once when getView() returns a view; otherwise it sets bShouldPerformGo, and
 * onResume() then calls performGo(). performGo() here only clears that flag, so an override that
 * skips super leaves it set and onResume() runs performGo() again on every later resume.
 */
package net.zalsarix.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.HashMap;

/**
 * Base class for all content Fragments: title, data, nap and the deferred go()
 */
public abstract class FrgBase extends Fragment implements IntFrgBase {

    private static final String TAG = "FrgBase";

    public enum Status {EMPTY, LOAD, FULL}

    protected String title;
    protected HashMap<String, Object> data = new HashMap<>();
    protected NapController nap;
    protected Status currentStatus = Status.EMPTY;
    protected boolean bNeedRefresh = false;
    /**
     * Set only by go() when there is no view yet, cleared by performGo(), read by onResume().
     */
    protected boolean bShouldPerformGo = false;

    /**
     * Runs performGo() now when the view exists. Otherwise (go() called before the transaction
     * committed) it runs once the fragment resumes.
     */
    @Override
    public void go() {
        // getView() stays null until onCreateView has returned, for example when go() follows a
        // transaction that has not committed yet.
        if (getView() != null) {
            performGo();
        } else {
            Log.v(TAG, "go: no view yet, perform on resume: " + title);
            bShouldPerformGo = true;
        }
    }

    @Override
    public void performGo() {
        // Clearing the flag here, not in onResume(), also covers a direct call once the view
        // exists.
        bShouldPerformGo = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bShouldPerformGo) {
            performGo();
        }
    }

    @Override
    public boolean getNeedRefresh() {
        return bNeedRefresh;
    }

    @Override
    public void setNeedRefresh(boolean value) {
        bNeedRefresh = value;
    }

    @Override
    public void setNap(NapController nap) {
        this.nap = nap;
    }

    @Override
    public boolean isValidActivity() {
        Activity activity = getActivity();
        // False while detached, without an activity or while it finishes, so callers can skip UI
        // work in any of these states.
        return isAdded() && activity != null && !activity.isFinishing();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Object getData(String name) {
        return data.get(name);
    }

    @Override
    public void setData(String name, Object obj) {
        data.put(name, obj);
    }
}
