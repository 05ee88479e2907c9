/*
 * Tests the courier's order flow against the delivery server's JSON data. It covers the main
 * screen's list and header and the work switch with location reports. It steps an order through
 * its statuses with receipt photos, shows the consignee or shop map, pages the order lists, and
 * checks the adapters' merge rules and Order.load's parsing. Tests change server data under its
 * lock through find, order and courier, drive screens by clicks, pull callbacks or activity
 * results, and wait with idleUntil for screen or data to follow. Helpers turn what lists show into
 * order ids and what views show into text, so assertions compare plain values. A media-player
 * listener records every player so the work sounds can be checked.
 */
package com.solnelix.runningman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.pojo.Order;
import com.solnelix.runningman.service.pojo.OrderStatus;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.*;
import com.solnelix.runningman.view.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

/** Jobs 14-18: main screen, going to work, carrying an order, its map, the order lists; their rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppHarness {
    /**
     * Filled by the create listener in sounds, in creation order; assertSound reads the last entry
     * and workSwitchRefusals requires it to stay empty.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        // Robolectric's media player needs info registered for a data source before it can play
        // it; both work sounds are registered as 500 ms long under their resource URIs, built from
        // the package name and raw id.
        for (int id : new int[]{R.raw.on, R.raw.off}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }


    @Test
    public void mainScreenShowsCourierAndOrdersInProgress() throws Exception {
        synchronized (server) {
            // Seconds now plus 930 puts the deadline 15 min 30 s away, which the row shows as zero
            // hours and 15 minutes, the leftover seconds dropped.
            order(1005).put("deadline", System.currentTimeMillis() / 1000 + 930);
        }
        MainActivity main = main();
        assertEquals("张伟", text(main, R.id.nameTextView));
        assertEquals("¥500.00", text(main, R.id.creditTextView));
        assertEquals("¥99.00", text(main, R.id.amountTextView));
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.scoreLayout)).getChildCount());
        // Ids come out in descending order; 1006, 1008 and 1009 show up later in the finished list
        // and are absent here.
        assertEquals(Arrays.asList(1007, 1005, 1004, 1003, 1002, 1001), ids(main, R.id.taskListView));

        // row 2 is order 1005, delivering, 930 s left
        View row = list(main, R.id.taskListView).getAdapter().getView(2, null, list(main, R.id.taskListView));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("周先生", text(row, R.id.nameTextView));
        assertEquals("配送中", text(row, R.id.statusTextView));
        assertEquals("0小时15分", text(row, R.id.timeTextView));
        // Advancing the clock 931 s, one past the 930 s deadline, switches the countdown to its
        // arrival text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(931));
        assertEquals("马上送到", text(row, R.id.timeTextView));

        row.findViewById(R.id.callLayout).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL + " tel:13900000011", dial.getAction() + " " + dial.getDataString());
        // Position 1 is the first order because the list's position 0 holds a header, which is
        // also why open adds 1.
        list(main, R.id.taskListView).performItemClick(null, 1, 0);
        assertEquals(1007, idOf(nextStarted()));
        click(main, R.id.statementLayout);
        assertStarted(StatementActivity.class);
        // forwardButton and home are action-bar menu items, each starting its own screen.
        shadowOf(main).clickMenuItem(R.id.forwardButton);
        assertStarted(UserCenterActivity.class);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertStarted(AboutActivity.class);

        synchronized (server) {
            // Status 5 marks an order finished, so after refresh the in-progress list is empty and
            // its empty view shows.
            for (int id : new int[]{1001, 1002, 1003, 1004, 1005, 1007}) order(id).put("status", 5);
        }
        main.onPullDownToRefresh(null);
        idleUntil(() -> ids(main, R.id.taskListView).isEmpty());
        View empty = list(main, R.id.taskListView).getEmptyView();
        assertEquals("暂时没有任何任务", ((TextView) empty).getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void goToWorkReportsLocationAndLeaveWorkStops() throws Exception {
        MainActivity main = main();
        SwitchCompat work = main.findViewById(R.id.workStatusSwitch);
        // Going to work is sent to the server, which then holds work=start; the label, stored
        // flag, toast, broadcast and start sound all follow.
        work.performClick();
        idleUntil(() -> "上班".equals(text(main, R.id.workStatusTextView)));
        assertEquals("start", courier().getString("work"));
        assertTrue(SPStorage.isAtWork(app()));
        assertEquals("开始工作", ShadowToast.getTextOfLatestToast());
        assertEquals("start_work", lastWorkBroadcast());
        assertSound(R.raw.on);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        // A fix simulated through the shadow location manager is sent to the server as position
        // and compared here as a "latitude,longitude" string.
        shadowOf(locationManager()).simulateLocation(here);
        idleUntil(() -> courier().has("position"));
        assertEquals("31.25,121.5", courier().getJSONObject("position").getDouble("latitude") + ","
                + courier().getJSONObject("position").getDouble("longitude"));

        // another app on the device can't stop work with the app's own broadcast
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // createPackageContext needs the other package installed before it can give a context to
        // broadcast from.
        shadowOf(app().getPackageManager()).installPackage(other);
        app().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(RunningManReceiver.ACTION).putExtra("msg", "stop_work"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(work.isChecked());
        assertTrue(SPStorage.isAtWork(app()));

        work.performClick();
        idleUntil(() -> "下班".equals(text(main, R.id.workStatusTextView)) && "pause".equals(courier().optString("work")));
        assertFalse(SPStorage.isAtWork(app()));
        assertEquals("stop_work", lastWorkBroadcast());
        assertSound(R.raw.off);
        // Leaving work must remove every location listener, so no further positions are reported.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void carryOrderFromAcceptToArrived() throws Exception {
        MainActivity main = main();
        // From here each step waits for the shown status and checks the server's number for it:
        // accepted holds 2, procurement 3, delivery 4.
        OrderDetailActivity detail = open(main, R.id.taskListView, 1002);
        assertEquals("RM2025001002", text(detail, R.id.orderCodeTextView));
        assertEquals("¥59.40", text(detail, R.id.totalPriceTextView));
        assertNull("only reserved orders may be refused", detail.findViewById(R.id.refuseOrderButton));

        click(detail, R.id.telephoneTextView);
        assertEquals("tel:13900000011", nextStarted().getDataString());

        step(detail, "已接单", "开始采购", 2);
        // a good bought before procurement begins brings the receipt row, and only once
        CheckBox bought = (CheckBox) ((ViewGroup) detail.findViewById(R.id.goodListView)).getChildAt(0).findViewById(R.id.statusIcon);
        bought.performClick();
        idleUntil(() -> !bought.isEnabled());
        assertTrue(bought.isChecked());
        assertEquals(1, order(1002).getJSONArray("goods").getJSONObject(0).getInt("ship_status"));
        step(detail, "采购中", "开始配送", 3);
        // count walks the whole window tree instead of findViewById, which stops at the first
        // match, so a second upload row would give 2.
        assertEquals(1, count(detail.getWindow().getDecorView(), R.id.uploadButton));

        click(detail, R.id.acceptOrderButton);
        // Delivery needs a receipt first: the click only toasts, and the server keeps status 3.
        assertEquals("请先上传购物小票", ShadowToast.getTextOfLatestToast());
        assertEquals(3, order(1002).getInt("status"));

        // Two colours give two distinct photo files, and the badge counts the receipts uploaded so
        // far.
        String first = photograph(detail, 0x336699);
        TextView badge = badge(detail);
        assertEquals("1", badge.getText().toString());
        String second = photograph(detail, 0x993366);
        assertEquals("2", badge.getText().toString());
        badge.performClick();
        // The image pager gets the local paths in upload order.
        assertEquals(Arrays.asList(first, second), Arrays.asList(assertStarted(ImagePagerActivity.class).getStringArrayExtra("image_urls")));

        step(detail, "配送中", "已送达", 4);
        JSONArray tickets = order(1002).getJSONArray("tickets");
        assertEquals(2, tickets.length());
        // The second ticket is the key under which the server stored the second photo, so equal
        // bytes show the upload carried the file unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(second).toPath()), server.file(tickets.getString(1))));

        click(detail, R.id.acceptOrderButton);
        idleUntil(() -> "已送达".equals(text(detail, R.id.statusTextView)));
        // Finishing credits the courier: amount goes from 99 to 109, compared as a double within
        // 1e-9.
        assertEquals(109.0, courier().getDouble("amount"), 1e-9);
        assertNull(detail.findViewById(R.id.acceptOrderButton));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.viewUserPlaceButton).getVisibility());
        // order_change brings the main list up to date
        idleUntil(() -> !ids(main, R.id.taskListView).contains(1002));
    }

    @Test
    public void mapShowsConsigneeOrPickUpShops() throws Exception {
        OrderDetailActivity detail = open(main(), R.id.taskListView, 1001);
        click(detail, R.id.viewUserPlaceButton);
        MapActivity consignee = launch(nextStarted());
        assertEquals("收货位置", consignee.getSupportActionBar().getTitle().toString());
        idleUntil(() -> places(consignee).size() == 1);
        // A row's second line holds the address followed by a coordinate line, so this checks only
        // the prefix.
        assertTrue(places(consignee).get(0).startsWith("收货人|" + order(1001).getJSONObject("consignee").getString("address") + "\n纬度 "));

        click(detail, R.id.viewGoodPlaceButton);
        Intent intent = nextStarted();
        // Flag 2 selects the pick-up shop mode of the same MapActivity.
        assertEquals(2, intent.getIntExtra("flag", 0));
        MapActivity shops = launch(intent);
        assertEquals("提货点", shops.getSupportActionBar().getTitle().toString());
        idleUntil(() -> places(shops).size() == 2);
        assertTrue(places(shops).get(0).startsWith("鲜果坊（人民广场店）|"));
        // The second shop is compared whole, coordinate line included.
        assertEquals("每日乳品|上海市黄浦区西藏中路200号\n纬度 31.233，经度 121.476", places(shops).get(1));
    }

    @Test
    public void orderListsPageUpAndRefreshDown() throws Exception {
        login("13800000004", "123456");
        OrderActivity progress = launch(OrderActivity.class);
        // Six orders is the whole in-progress set, so the pull-up below finds nothing more, and
        // the list gains an empty view without growing.
        idleUntil(() -> ids(progress, R.id.orderListView).size() == 6);
        progress.onPullUpToRefresh(null);
        idleUntil(() -> list(progress, R.id.orderListView).getEmptyView() != null);
        assertEquals(6, ids(progress, R.id.orderListView).size());
        // The copy of 1002 under id 1030 with status 1 is newer than the head, so pull-down puts
        // it first.
        newOrder(1030, 1);
        progress.onPullDownToRefresh(null);
        idleUntil(() -> ids(progress, R.id.orderListView).size() == 7);
        assertEquals(Arrays.asList(1030, 1007, 1005, 1004, 1003, 1002, 1001), ids(progress, R.id.orderListView));

        click(progress, R.id.finishedOrderLayout);
        OrderFinishedActivity finished = launch(nextStarted());
        // The first page shows 10 finished orders, and one pull-up adds the remaining three in
        // descending id order.
        idleUntil(() -> ids(finished, R.id.orderListView).size() == 10);
        finished.onPullUpToRefresh(null);
        idleUntil(() -> ids(finished, R.id.orderListView).size() == 13);
        assertEquals(Arrays.asList(1009, 1008, 1006), ids(finished, R.id.orderListView).subList(10, 13));
        finished.onPullUpToRefresh(null);
        // A second pull-up brings nothing, and the count stays 13.
        idleUntil(() -> list(finished, R.id.orderListView).getEmptyView() != null);
        assertEquals(13, ids(finished, R.id.orderListView).size());
        newOrder(1031, 5);
        finished.onPullDownToRefresh(null);
        // The new finished order 1031 goes to the head on pull-down, making 14.
        idleUntil(() -> ids(finished, R.id.orderListView).get(0) == 1031);
        assertEquals(14, ids(finished, R.id.orderListView).size());

        OrderDetailActivity done = open(finished, R.id.orderListView, 1008);
        assertEquals("已完成", text(done, R.id.statusTextView));
        assertNull(done.findViewById(R.id.acceptOrderButton));
        // A finished order shows no step button and hides the shop map button.
        assertEquals(View.INVISIBLE, done.findViewById(R.id.viewGoodPlaceButton).getVisibility());

        // the top order finished: pulling down shows the orders still in progress, each once
        synchronized (server) {
            // With 1030 finished, the in-progress pull-down must drop it instead of merging with
            // the old list, so no order is shown twice.
            order(1030).put("status", 5);
        }
        progress.onPullDownToRefresh(null);
        idleUntil(() -> ids(progress, R.id.orderListView).get(0) != 1030);
        assertEquals(Arrays.asList(1007, 1005, 1004, 1003, 1002, 1001), ids(progress, R.id.orderListView));
    }


    /** The work switch needs location, and a refused request puts it back. */
    @Test
    public void workSwitchRefusals() throws Exception {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // With both GPS and network providers off, launching the main screen raises the GPS
            // prompt.
            shadowOf(locationManager()).setProviderEnabled(provider, false);
        }
        MainActivity main = main();
        assertGpsPrompt();
        SwitchCompat work = main.findViewById(R.id.workStatusSwitch);
        // Reset so assertGpsPrompt checks the dialog raised by the click, not the one from launch.
        ShadowDialog.reset();
        work.performClick();
        assertFalse(work.isChecked());
        assertGpsPrompt();
        // The refused switch flips back, and the server never hears of it.
        assertEquals("pause", courier().getString("work"));

        // One enabled provider passes the location check; zero credit then makes going to work
        // fail with a deposit toast.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        synchronized (server) {
            courier().put("credit", 0);
        }
        work.performClick();
        idleUntil(() -> "请先缴纳保证金".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(work.isChecked());
        assertEquals("下班", text(main, R.id.workStatusTextView));
        assertFalse(SPStorage.isAtWork(app()));
        assertEquals("pause", courier().getString("work"));
        // Neither refusal plays a sound.
        assertTrue(players.isEmpty());
        // the switch answers the next touch again
        synchronized (server) {
            courier().put("credit", 500);
        }
        // With credit restored the next click reaches the server, so a refusal leaves the switch
        // usable.
        work.performClick();
        idleUntil(() -> "start".equals(courier().optString("work")));
    }

    /** Refuse (reserved only) and confirm-cancel (refund requested) end the order on the screen. */
    @Test
    public void refuseAndConfirmCancelEndTheOrder() throws Exception {
        MainActivity main = main();
        OrderDetailActivity reserved = open(main, R.id.taskListView, 1001);
        // Refusing reserved order 1001 removes both buttons, sets the server's courier to 0 and
        // records courier 4 in refused_by.
        click(reserved, R.id.refuseOrderButton);
        idleUntil(() -> reserved.findViewById(R.id.acceptOrderButton) == null);
        assertNull(reserved.findViewById(R.id.refuseOrderButton));
        assertEquals(0, order(1001).getInt("courier"));
        assertEquals(4, order(1001).getJSONArray("refused_by").getInt(0));

        OrderDetailActivity refund = open(main, R.id.taskListView, 1007);
        // 1007 has a refund request, so it offers confirm-cancel on the step button and has no
        // refuse button.
        assertNull(refund.findViewById(R.id.refuseOrderButton));
        assertEquals("确认取消", text(refund, R.id.acceptOrderButton));
        click(refund, R.id.acceptOrderButton);
        idleUntil(() -> "订单取消".equals(text(refund, R.id.statusTextView)));
        // Confirming moves the order to status 7, cancelled.
        assertEquals(7, order(1007).getInt("status"));
        assertNull(refund.findViewById(R.id.acceptOrderButton));
        assertEquals(View.INVISIBLE, refund.findViewById(R.id.viewGoodPlaceButton).getVisibility());
        // The main list drops both 1001 and 1007 and keeps the rest in order.
        idleUntil(() -> ids(main, R.id.taskListView).equals(Arrays.asList(1005, 1004, 1003, 1002)));
    }

    /** A step the server refuses leaves the screen as it was; a cancelled photo uploads nothing. */
    @Test
    public void refusedStepsLeaveTheScreen() throws Exception {
        MainActivity main = main();
        OrderDetailActivity accepted = open(main, R.id.taskListView, 1003);
        synchronized (server) {
            // The server moves the order to 7 behind the screen, so the request to start
            // procurement is refused, and the shown status and button stay as they were.
            order(1003).put("status", 7);
        }
        click(accepted, R.id.acceptOrderButton);
        idleUntil(() -> "订单当前状态不能开始采购".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已接单", text(accepted, R.id.statusTextView));
        assertEquals("开始采购", text(accepted, R.id.acceptOrderButton));

        // reopened in procurement: one upload row; a good bought elsewhere is refused and unticked
        OrderDetailActivity procuring = open(main, R.id.taskListView, 1004);
        assertNotNull(procuring.findViewById(R.id.uploadButton));
        CheckBox rice = (CheckBox) ((ViewGroup) procuring.findViewById(R.id.goodListView)).getChildAt(2).findViewById(R.id.statusIcon);
        assertTrue(rice.isEnabled());
        synchronized (server) {
            order(1004).getJSONArray("goods").getJSONObject(1).put("ship_status", 1);
        }
        // The server already holds this good as bought, so the tap is refused; the box goes back
        // to unticked and stays enabled for another try.
        rice.performClick();
        idleUntil(() -> "该商品已采购".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rice.isChecked());
        assertTrue(rice.isEnabled());

        // The server's file count before the upload attempt; a cancelled camera result must leave
        // it unchanged.
        int files = server.data().getJSONObject("files").length();
        click(procuring, R.id.uploadButton);
        shadowOf(procuring).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        // Idling lets any queued upload run, so an unchanged count means nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(files, server.data().getJSONObject("files").length());
    }

    /** Pull-down inserts only the orders ahead of the list's head; pull-up appends. */
    @Test
    @SuppressWarnings("unchecked")
    public void adaptersInsertOnlyNewerOrdersAtTop() throws Exception {
        MainActivity main = main();
        for (Object adapter : new Object[]{new OrderListViewAdapter(main), new MyOrderListViewAdapter(main),
                new MyFinishedOrderListViewAdapter(main)}) {
            // Reflection calls add(int, List), add(List) and getOrders by name on each adapter
            // class in turn. Trace: inserting 5,4 gives [5,4]. Appending 3,2 gives [5,4,3,2].
            // Inserting 5,4,3 adds nothing, since none is ahead of head 5. Inserting 7,6,5,4 adds
            // only 7 and 6, giving 7,6,5,4,3,2.
            Method insert = adapter.getClass().getMethod("add", int.class, List.class);
            Method append = adapter.getClass().getMethod("add", List.class);
            insert.invoke(adapter, 0, orders(5, 4));
            append.invoke(adapter, orders(3, 2));
            insert.invoke(adapter, 0, orders(5, 4, 3));
            insert.invoke(adapter, 0, orders(7, 6, 5, 4));
            assertEquals(adapter.getClass().getSimpleName(), Arrays.asList(7, 6, 5, 4, 3, 2),
                    ids((List<Order>) adapter.getClass().getMethod("getOrders").invoke(adapter)));
        }
    }

    /** Order.load on answers that lack parts; a screen keeps only the orders that loaded. */
    @Test
    public void orderLoadOnPartialAnswers() throws Exception {
        MainActivity main = main();
        // getMeta returns the raw JSON the row's order was loaded from; position 2 is order 1005.
        String answer = ((Order) list(main, R.id.taskListView).getItemAtPosition(2)).getMeta();
        JSONObject whole = new JSONObject(answer);
        // Without refund_apply the value defaults to 0, and the unknown status 9 maps to UNKNOWN,
        // while load still succeeds.
        whole.getJSONObject("order_info").remove("refund_apply");
        whole.getJSONObject("order_info").put("status", 9);
        Order loaded = new Order();
        assertTrue(loaded.load(whole));
        assertEquals(0, loaded.getOrderInfo().getRefundApply());
        assertEquals(OrderStatus.UNKNOWN, loaded.getOrderInfo().getStatus());

        JSONObject noShip = new JSONObject(answer);
        noShip.remove("ship");
        // load returns false without ship, with only an order_info id, or for text that isn't
        // JSON; it takes either a JSONObject or a String.
        assertFalse(new Order().load(noShip));
        assertFalse(new Order().load("{\"order_info\":{\"order_id\":1}}"));
        assertFalse(new Order().load("不是JSON"));

        // Given one whole answer and one without ship, MainCallback.onSuccess leaves only the
        // order that loaded, 1005, on screen.
        main.new MainCallback(main).onSuccess(new JSONArray().put(new JSONObject(answer)).put(noShip));
        assertEquals(Arrays.asList(1005), ids(main, R.id.taskListView));
    }


    private MainActivity main() throws Exception {
        MainActivity main = launch(login("13800000004", "123456"));
        // Returns only once the task list shows at least one order.
        idleUntil(() -> !ids(main, R.id.taskListView).isEmpty());
        return main;
    }

    private static ListView list(Activity screen, int id) {
        // Gets the ListView inside the pull-to-refresh widget; its positions include the header.
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    @SuppressWarnings("unchecked")
    /** The ids of the orders a list screen shows, or of a list of orders. */
    private static List<Integer> ids(Activity screen, int id) {
        ListView list = list(screen, id);
        List<Order> orders = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Header and footer positions give items that aren't Orders, and those are skipped.
            if (list.getItemAtPosition(i) instanceof Order) orders.add((Order) list.getItemAtPosition(i));
        }
        return ids(orders);
    }

    private static int count(View view, int id) {
        // Counts the view itself plus every descendant that has the id.
        int n = view.getId() == id ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    private static List<Integer> ids(List<Order> orders) {
        List<Integer> ids = new ArrayList<>();
        for (Order order : orders) ids.add(order.getOrderInfo().getId());
        return ids;
    }

    private static int idOf(Intent detail) {
        Order order = new Order();
        // Detail intents carry the order as a JSON string extra "order"; loading it recovers the
        // id.
        order.load(detail.getStringExtra("order"));
        return order.getOrderInfo().getId();
    }

    private static List<Order> orders(int... ids) {
        List<Order> orders = new ArrayList<>();
        for (int id : ids) {
            Order order = new Order();
            // Only the id is set, which is all the adapter merge test compares.
            order.getOrderInfo().setId(id);
            orders.add(order);
        }
        return orders;
    }

    /** Taps the list row of the order and opens the detail screen it starts. */
    private OrderDetailActivity open(Activity screen, int listId, int orderId) throws Exception {
        // Adds 1 to skip the header; an id not on the list gives row 0, and the id check below
        // then fails.
        int row = ids(screen, listId).indexOf(orderId) + 1;
        list(screen, listId).performItemClick(null, row, 0);
        Intent intent = nextStarted();
        assertEquals(orderId, idOf(intent));
        return launch(intent);
    }

    /** Taps the step button: the status shows and the server holds, the button names the next step. */
    private void step(OrderDetailActivity detail, String status, String next, int held) throws Exception {
        click(detail, R.id.acceptOrderButton);
        idleUntil(() -> status.equals(text(detail, R.id.statusTextView)));
        assertEquals(next, text(detail, R.id.acceptOrderButton));
        // The id comes from the detail's own intent, so step works for any order.
        assertEquals(held, order(idOf(detail.getIntent())).getInt("status"));
    }

    private Intent assertStarted(Class<?> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Takes a receipt photo through the camera intent and waits for its upload; returns its path. */
    private String photograph(OrderDetailActivity detail, int rgb) throws Exception {
        click(detail, R.id.uploadButton);
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names an output file; the test writes a 16×16 JPEG there as the photo,
        // creating its directory first.
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Only pixel (0,0) takes the colour, which is enough to make the two photos differ.
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "jpg", file);
        // Reset so the wait below matches this upload's success toast, not an earlier one.
        ShadowToast.reset();
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        return file.getPath();
    }

    private static TextView badge(OrderDetailActivity detail) {
        // The badge is the second child of the upload label's parent, found by position.
        return (TextView) ((ViewGroup) detail.findViewById(R.id.uploadTicketLabelTextView).getParent()).getChildAt(1);
    }

    /** The map's rows as "name|address". */
    private static List<String> places(MapActivity map) {
        List<String> rows = new ArrayList<>();
        ListView list = map.findViewById(R.id.placeListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, android.R.id.text1) + "|" + text(row, android.R.id.text2));
        }
        return rows;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertGpsPrompt() {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("我们需要使用您的GPS, 点击确定请打开手机的GPS", text(prompt.getWindow().getDecorView(), android.R.id.message));
    }

    private LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private String lastWorkBroadcast() {
        String msg = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // String.valueOf turns a missing extra into "null", so endsWith doesn't throw; the
            // last matching broadcast wins.
            if (String.valueOf(intent.getStringExtra("msg")).endsWith("_work")) msg = intent.getStringExtra("msg");
        }
        return msg;
    }

    private void assertSound(int raw) {
        // The most recently created player must be the given sound and in STARTED state.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(raw, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private JSONObject find(String list, int id) {
        JSONArray all = server.data().optJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            // Entries are matched with optInt, so an entry without id counts as 0; no match throws
            // an AssertionError naming the list and id.
            if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
        }
        throw new AssertionError(list + " " + id);
    }

    private JSONObject courier() {
        // Courier 4 is the one the tests log in as, the same id recorded in refused_by.
        return find("couriers", 4);
    }

    private JSONObject order(int id) {
        return find("orders", id);
    }

    /** A new order of courier 4 on the server, copied from 1002, with the given status. */
    private void newOrder(int id, int status) throws Exception {
        synchronized (server) {
            // The copy is made by serializing and re-parsing, so editing it leaves 1002 untouched;
            // sn gets the new id appended to its prefix.
            JSONObject copy = new JSONObject(order(1002).toString()).put("id", id).put("sn", "RM2025001" + id).put("status", status);
            server.data().getJSONArray("orders").put(copy);
        }
    }
}
