// AIR运行时的替身（stand-in）：真机上由AIR运行时提供，这里只留被调用的成员
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    //宿主给的activity
    private Activity activity;
    //按顺序保存的事件，格式 code=level
    public final List<String> events = new ArrayList<>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    //宿主设置activity
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Here it only records and prints, while AIR delivers a StatusEvent to ActionScript.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        events.add(code + "=" + level);
        System.out.println("事件 " + code + "=" + level);
    }
}
