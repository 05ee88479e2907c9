/*
 * Application subclass that sets up process-wide pieces once, at start. It initialises the image
 * loader singleton with default settings and registers a receiver for the app's own RUNNING_MAN
 * broadcasts, which only accepts senders holding RunningManReceiver.PERMISSION. It also keeps one
 * UserContext that every screen and the push receiver share. A list of open activities, which
 * activities add themselves to and remove themselves from, lets finishActivities close them all at
 * once.
 */
package com.solnelix.runningman;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.pojo.UserContext;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    //当前打开的所有Activity
    private List<Activity> activities = new ArrayList<Activity>();
    //登录用户信息
    private UserContext userContext = new UserContext();

    @Override
    public void onCreate() {
        super.onCreate();
        // ImageLoader has to be initialised before any screen asks it to load an image, so this
        // runs in onCreate.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The receiver is registered on the application context, so it lives as long as the
        // process; the null handler makes onReceive run on the main thread.
        registerReceiver(new RunningManReceiver(), new IntentFilter(RunningManReceiver.ACTION), RunningManReceiver.PERMISSION, null);
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 结束所有Activity
     */
    public void finishActivities() {
        // A copy is walked because a finishing activity may remove itself from the list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    /**
     * 打印当前所有Activity
     */
    public void printActivities() {
        for (Activity activity : activities) {
            // hashCode tells apart two open instances of the same Activity class.
            Log.i("rm", "Activity:" + activity.getClass().getName() + "[" + activity.hashCode() + "]");
        }
    }
}
