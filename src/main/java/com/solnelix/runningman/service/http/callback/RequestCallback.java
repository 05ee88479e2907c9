/*
 * Parses a response body as JSON and acts on its "errno" field. A value of 0 passes "result" (or
 * null) to onSuccess; 5 and 1001 log the user out when a Context is set; any other value goes to
 * onFailure with "errmsg". Both outcomes are posted through MainThreadRunner, while inBackground
 * runs on whichever thread calls it. Parsing errors become a ResultException.
 */
package com.solnelix.runningman.service.http.callback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.squareup.okhttp.Response;
import com.solnelix.runningman.App;
import com.solnelix.runningman.service.http.exception.RequestException;
import com.solnelix.runningman.service.http.exception.ResultException;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.LoginActivity;

import org.json.JSONObject;

public abstract class RequestCallback implements Callback
{
    /**
     * Needed for the logout path; when it is null, errno 5 or 1001 only fails with a
     * RequestException.
     */
    public Context context;
    
    public RequestCallback() {
    }
    
    public RequestCallback(Context context) {
        this.context = context;
    }
    
    public void doFailure(final Exception e) {
        MainThreadRunner.run(new Runnable() {
            public void run() {
                // Ensures onFailure never receives null.
                RequestCallback.this.onFailure((e == null) ? new Exception("") : e);
            }
        });
    }
    
    public void doSuccess(final Object result) {
        MainThreadRunner.run(new Runnable() {
            public void run() {
                RequestCallback.this.onSuccess(result);
            }
        });
    }
    
    public void inBackground(final Response response) {
        try {
            // string() reads and closes the body, so it can't be read again after this.
            final String content = response.body().string();
            Log.i("rm", content);
            final JSONObject json = new JSONObject(content);
            switch (json.getInt("errno")) {
                case 0: {
                    // A missing "result" gives onSuccess null instead of a failure.
                    this.doSuccess(json.has("result") ? json.get("result") : null);
                    break;
                }
                case 5:
                case 1001: {
                    // Session expired: clear the token, stop push and background work, then go back to login
                    if (context != null) {
                    	
                    	SPStorage.setToken(context, "");
                    	PushManager.stopWork(context);
                    	Intent i = new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
                		i.putExtra("msg", "stop_work");
                		context.sendBroadcast(i);
                        ((App) this.context.getApplicationContext()).finishActivities();
                
                        final Intent intent = new Intent();
                        intent.setClass(this.context, LoginActivity.class);
                        this.context.startActivity(intent);
                        // This break leaves the switch, so neither onSuccess nor onFailure is
                        // called on the logout path.
                        break;
                    }
                    // Reached only when context is null.
                    this.doFailure(new RequestException("请重新登录"));
                    break;
                }
                default: {
                    // A missing "errmsg" throws here, and the catch below reports it as a
                    // ResultException.
                    this.doFailure(new RequestException(json.getString("errmsg")));
                    break;
                }
            }
        }
        catch (Exception e) {
            // Catches JSON errors, missing fields and any exception thrown during logout, e.g. a
            // ClassCastException when the application context is not an App.
            this.doFailure(new ResultException(e.getMessage()));
        }
    }
    
    public abstract void onFailure(Exception e);
    
    public abstract void onSuccess(Object result);
}
