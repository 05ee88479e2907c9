/*
 * Exercises the app's background paths: push intents, commands sent on the app's own broadcast
 * action, expiry of the login session, and parsing of partial server answers by UserContext and
 * VersionInfo. Tests change the server's JSON data under its lock, then send a broadcast or a push
 * and poll with idleUntil until the preferences, an open screen or the server reflects the change.
 * The helpers at the bottom build push intents and canned HTTP responses, and read couriers and
 * orders from the server data.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.http.exception.RequestException;
import com.solnelix.runningman.service.http.exception.ResultException;
import com.solnelix.runningman.service.http.session.SessionImpl;
import com.solnelix.runningman.service.pojo.PayStatus;
import com.solnelix.runningman.service.pojo.UserContext;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.pojo.VersionInfo;
import com.solnelix.runningman.service.storage.BaiduPush;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.LoginActivity;
import com.solnelix.runningman.ui.LoginAndRegisterActivity;
import com.solnelix.runningman.ui.MainActivity;
import com.solnelix.runningman.ui.UserCenterActivity;
import com.solnelix.runningman.view.OrderListViewAdapter;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.DeliveryServer;

/** Push, the RUNNING_MAN listener (work, location reports, profile refresh) and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppHarness {
    /**
     * The action the app listens on. The msg extra names the command.
     */
    private static final String RUNNING_MAN = "com.solnelix.runningman.intent.action.RUNNING_MAN";

    @Test
    public void pushBindsOnLoginActsOnMessagesAndUnbindsOnLogout() throws Exception {
        // Logging in binds push, and the server records the bind as the courier's push_channel.
        // The test polls until that field is set.
        MainActivity main = launch(login("13800000004", "123456"));
        idleUntil(() -> !courier(4, "push_channel").isEmpty());
        assertEquals(BaiduPush.getBind(app()), courier(4, "push_channel"));

        // Courier 4 starts with six orders listed. Setting order 1001 to status 5 and pushing
        // order_change drops the list to five once it reloads.
        idleUntil(() -> orderCount(main) == 6);
        synchronized (server) {
            order(1001).put("status", 5);
        }
        push("{\"type\":\"order_change\"}");
        idleUntil(() -> orderCount(main) == 5);

        assertFalse(SPStorage.getNewMessage(app()));
        // A message push sets the new-message flag, which the user center later shows as a visible
        // dot.
        push("{\"type\":\"message\"}");
        idleUntil(() -> SPStorage.getNewMessage(app()));

        // A stop_work push shows its reason as a toast.
        push("{\"type\":\"stop_work\",\"reason\":\"账号被暂停接单\"}");
        idleUntil(() -> "账号被暂停接单".equals(ShadowToast.getTextOfLatestToast()));

        UserCenterActivity center = launch(UserCenterActivity.class);
        assertEquals(View.VISIBLE, center.findViewById(R.id.messageDotView).getVisibility());
        click(center, R.id.exitButton);
        // Exit opens a dialog. Its logout row returns to login, clears the server's push_channel
        // and finishes the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutLayout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleUntil(() -> courier(4, "push_channel").isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileUpdateRedrawsOpenScreens() throws Exception {
        MainActivity main = launch(login("13800000004", "123456"));
        UserCenterActivity center = launch(UserCenterActivity.class);
        synchronized (server) {
            courier(4).put("name", "张卫");
        }
        // After the name changes on the server, the update message makes both open screens reload
        // and redraw it.
        app().sendBroadcast(new Intent(RUNNING_MAN).putExtra("msg", "login_user_info_update"));
        idleUntil(() -> "张卫".equals(text(main, R.id.nameTextView)) && "张卫".equals(text(center, R.id.nameTextView)));
    }

    @Test
    public void expiredSessionStopsEverythingAndShowsLogin() throws Exception {
        MainActivity main = launch(login("13800000004", "123456"));
        // The test waits for the push bind before starting work, so the session ends with both
        // push and work active.
        idleUntil(() -> !BaiduPush.getBind(app()).isEmpty());
        app().sendBroadcast(new Intent(RUNNING_MAN).putExtra("msg", "start_work"));
        idleUntil(() -> SPStorage.isAtWork(app()) && orderCount(main) == 6);
        synchronized (server) {
            // Replacing the tokens object with an empty one makes every token unknown to the
            // server.
            server.data().put("tokens", new JSONObject());
        }
        // A pull-down refresh sends a request with the dead token. The refresh view argument is
        // passed as null.
        main.onPullDownToRefresh(null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleUntil(() -> !SPStorage.isAtWork(app()));
        assertEquals("", SPStorage.getToken(app()));
        assertTrue(main.isFinishing());
        // Any broadcast sent during the test whose method extra is method_unbind counts as the
        // unbind.
        boolean unbound = false;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            unbound |= "method_unbind".equals(sent.getStringExtra("method"));
        }
        assertTrue(unbound);
    }

    @Test
    public void requestCallbackAnswersByErrno() throws Exception {
        List<Object> seen = new ArrayList<>();
        // A callback without a screen records failures as class name and message, and successes as
        // text.
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onFailure(Exception e) {
                seen.add(e.getClass().getSimpleName() + ":" + e.getMessage());
            }

            @Override
            public void onSuccess(Object result) {
                seen.add(String.valueOf(result));
            }
        };
        for (String body : new String[]{"{\"errno\":0,\"result\":{\"a\":1}}", "{\"errno\":0}", "{\"errno\":5}",
                "{\"errno\":1001}", "{\"errno\":2,\"errmsg\":\"余额不足\"}", "<html>"}) {
            callback.inBackground(response(body));
        }
        // Results reach onFailure and onSuccess only through the main looper, so the test idles
        // once before reading seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"a\":1}", seen.get(0));
        // errno 0 without a result field succeeds with null.
        assertEquals("null", seen.get(1));
        // errno 5 and 1001 both fail with the same re-login message. errno 2 carries its errmsg,
        // and a body that is not JSON fails with ResultException.
        assertEquals(RequestException.class.getSimpleName() + ":请重新登录", seen.get(2));
        assertEquals(seen.get(2), seen.get(3));
        assertEquals(RequestException.class.getSimpleName() + ":余额不足", seen.get(4));
        assertTrue(seen.get(5).toString().startsWith(ResultException.class.getSimpleName()));
        assertEquals(6, seen.size());

        // With a screen: errno 5 ends the session as 1001 does.
        SPStorage.setToken(app(), "seed-token-13800000004");
        LoginAndRegisterActivity screen = launch(LoginAndRegisterActivity.class);
        // With a screen attached, errno 5 reaches neither onFailure nor onSuccess. Seen stays at
        // six while the app opens login, finishes the screen and clears the token.
        new RequestCallback(screen) {
            @Override
            public void onFailure(Exception e) {
                seen.add(e);
            }

            @Override
            public void onSuccess(Object result) {
                seen.add(result);
            }
        }.inBackground(response("{\"errno\":5}"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("", SPStorage.getToken(app()));
        assertEquals(6, seen.size());
    }

    @Test
    public void workBroadcastsStartAndStopLocationReports() throws Exception {
        login("13800000004", "123456");
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(locations);
        // The GPS provider is enabled so that simulated fixes from it reach the app.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().sendBroadcast(new Intent(RUNNING_MAN).putExtra("msg", "start_work"));
        idleUntil(() -> SPStorage.isAtWork(app()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // The fix reaches the app's listener, and its report is stored on the server as JSON text
        // in position. The latitude is compared within 1e-9.
        shadow.simulateLocation(fix);
        idleUntil(() -> !courier(4, "position").isEmpty());
        assertEquals(31.25, new JSONObject(courier(4, "position")).getDouble("latitude"), 1e-9);

        app().sendBroadcast(new Intent(RUNNING_MAN).putExtra("msg", "stop_work"));
        idleUntil(() -> !SPStorage.isAtWork(app()));
        // stop_work removes every location listener the app registered.
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void partialAnswersKeepEarlierValues() throws Exception {
        // Talks to the server directly through SessionImpl, without any screen.
        SessionImpl session = new SessionImpl(DeliveryServer.BASE);
        JSONObject info = session.post("user/info", new JSONObject().put("token", "seed-token-13800000008"))
                .getJSONObject("result");
        // An empty credit string reads as 0, while the amount keeps its seeded 50.
        info.getJSONObject("user").put("credit", "");
        UserContext context = new UserContext();
        context.processOtherInfo(info);
        assertEquals(UserType.COMPANY, context.getType());
        assertEquals(PayStatus.PASSED_NO_PAY, context.getStatus());
        assertEquals("速达配送有限公司", context.getCompany().getName());
        assertEquals(0, context.getUser().getCredit(), 0);
        assertEquals(50, context.getUser().getAmount(), 0);

        // No bank: the user part is read, what follows keeps its earlier values.
        info.remove("bank");
        info.getJSONObject("user").put("name", "孙晓");
        // Type, status and hotline are changed here so the asserts below show those fields were
        // not read.
        info.put("type", 1).put("status", 0).put("hotline", "110");
        context.processOtherInfo(info);
        assertEquals("孙晓", context.getUser().getName());
        assertEquals(UserType.COMPANY, context.getType());
        assertEquals(PayStatus.PASSED_NO_PAY, context.getStatus());
        assertEquals("400-800-5678", context.getHotLine());

        // No newer package: an empty package leaves the package unset, the rest is read.
        JSONObject check = session.get("version/check", new JSONObject().put("version", "99").put("platform", "android"))
                .getJSONObject("result");
        VersionInfo version = new VersionInfo();
        assertTrue(version.load(check));
        assertNull(version.getPackageInfo().getVersion());
        assertEquals(6, version.getBanks().size());
        check.remove("banks");
        VersionInfo partial = new VersionInfo();
        // Without banks, load returns false, yet the customer phone is still read.
        assertFalse(partial.load(check));
        assertEquals("400-800-1234", partial.getCustomTel());
    }

    private void push(String customContent) {
        // Sends the push service's MESSAGE action to the app's own package, with the notice text
        // and the JSON custom content.
        Intent message = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app().getPackageName());
        app().sendBroadcast(message.putExtra("message", "跑腿通知").putExtra("custom_content", customContent));
    }

    /**
     * Builds a 200 response with a JSON body for inBackground without touching the network. The
     * URL only fills in the request.
     */
    private static Response response(String body) {
        return new Response.Builder().request(new Request.Builder().url(DeliveryServer.BASE + "/x").build())
                .protocol(Protocol.HTTP_1_1).code(200)
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    private JSONObject courier(int id) throws Exception {
        return find("couriers", id);
    }

    private JSONObject order(int id) throws Exception {
        return find("orders", id);
    }

    /**
     * Scans the named array by id under the server's lock, and fails the test when no entry
     * matches.
     */
    private JSONObject find(String list, int id) throws Exception {
        synchronized (server) {
            for (int i = 0; i < server.data().getJSONArray(list).length(); i++) {
                JSONObject each = server.data().getJSONArray(list).getJSONObject(i);
                if (each.getInt("id") == id) {
                    return each;
                }
            }
        }
        throw new AssertionError(list + " " + id);
    }

    /** A courier's field as text, read under the server's lock. */
    private String courier(int id, String field) {
        try {
            synchronized (server) {
                // optString gives an empty string for an absent field, which the tests poll on.
                return courier(id).optString(field);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so this method can be used inside BooleanSupplier
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private static int orderCount(MainActivity main) {
        android.widget.ListAdapter adapter = ((PullToRefreshListView) main.findViewById(R.id.taskListView))
                .getRefreshableView().getAdapter();
        // The list view may wrap its adapter for headers or footers, so the wrapper is removed to
        // reach OrderListViewAdapter.
        if (adapter instanceof android.widget.WrapperListAdapter) {
            adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return ((OrderListViewAdapter) adapter).getOrders().size();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
