/*
 * Shows one delivery order passed in as the "order" extra and lets the runner move it through its
 * states with a single action button, refuse it, mark single goods as bought, photograph and
 * upload shopping tickets, dial the consignee and open the map or image screens. onCreate loads
 * the order, fills the views and picks the button labels and visibility from the current status.
 * onClick then sends the matching OrderApiImpl call. Each status-changing success callback sets
 * the local status, label and buttons to match what onCreate would show for the new status, then
 * broadcasts an order_change intent. Tickets flow through startCapture, onActivityResult, the
 * SystemApiImpl upload and setBadgeView: ticket holds the server hashes and ticketPaths holds the
 * local files that onDestroy deletes.
 */
package com.solnelix.runningman.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.OrderApiImpl;
import com.solnelix.runningman.service.api.impl.SystemApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Good;
import com.solnelix.runningman.service.pojo.Order;
import com.solnelix.runningman.service.pojo.OrderStatus;
import com.solnelix.runningman.service.pojo.ShipStatus;
import com.solnelix.runningman.util.DataCleanManager;
import com.solnelix.runningman.util.ImageUtil;
import com.solnelix.runningman.util.SystemUtil;
import com.solnelix.runningman.widget.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tappable view, so all taps arrive in onClick
 * and are told apart by view id, or by identity for the badge.
 */
public class OrderDetailActivity extends RequireLoginActivity {

    private LinearLayout goodListView;
    private TextView consigneeTextView;
    private TextView addressTextView;
    private TextView telephoneTextView;
    private TextView shipFeeTextView;
    private TextView realPayTextView;
    private TextView totalPriceTextView;
    private TextView statusTextView;
    private TextView payTypeTextView;
    private TextView orderCodeTextView;
    private LinearLayout orderLayout;
    private LinearLayout priceLayout;
    /**
     * Holds the accept and refuse buttons; the screen drops actions that no longer apply by
     * removing them from this layout, not by hiding them.
     */
    private LinearLayout operateButtonsLayout;
    private Button acceptOrderButton;
    private Button refuseOrderButton;
    private LayoutInflater inflater;
    /**
     * Made invisible when the order is cancelled, arrived, finished or refused; the user place
     * button below is handled the same way.
     */
    private Button viewGoodPlaceButton;
    private Button viewUserPlaceButton;

    /**
     * Stays null until addUploadTicketView inflates the ticket row, and that null check is what
     * keeps the row from being added twice.
     */
    private Button uploadTicketButton;
    /**
     * Request code given to startActivityForResult in startCapture and matched again in
     * onActivityResult.
     */
    private static final int UPLOAD_TICKET_CAMERA_REQUEST_CODE = 2001;
    /**
     * Comma-joined hashes from each successful upload, e.g. "a" after one upload and "a,b" after
     * two; beginShip needs it non-empty and sends it as it is.
     */
    private String ticket = "";
    /**
     * Created lazily on the first successful upload and only relabelled after that.
     */
    private BadgeView badge;
    /**
     * Starts empty and is filled from the intent in onCreate; handlers read and update its status,
     * so later clicks pick the next step.
     */
    private Order order = new Order();
    /**
     * Null until the ticket row exists; setBadgeView does nothing while it is null.
     */
    private TextView uploadTicketLabelTextView;

    /**
     * Local paths of captured ticket photos in capture order; its size also names the next photo
     * file, and its entries are deleted in onDestroy.
     */
    private List<String> ticketPaths = new ArrayList<>();

    /**
     * Dispatches on view id; the accept button's meaning follows the order status, so each tap
     * sends at most one API call. While a call is pending the progress dialog shows; on failure it
     * is hidden and the exception message is toasted, leaving status and buttons unchanged.
     */
    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.acceptOrderButton:{
                // 接受订单
                if(order.getOrderInfo().getRefundApply() == 1){
                    // 申请退货
                    progressDialog.show();
                    // A pending refund request takes priority over the normal flow: the button,
                    // labelled confirmCancel by onCreate, cancels the order instead of advancing
                    // it. For cancelled or finished orders onCreate has already removed this
                    // button.
                    OrderApiImpl.getInstance().cancel(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), new RequestCallback(this) {
                        @Override
                        public void onFailure(Exception e){
                            progressDialog.hide();
                            Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(Object obj){
                            progressDialog.hide();
                            // The refuse button was already removed in onCreate for the refund
                            // case, so only the action button is left to remove.
                            operateButtonsLayout.removeView(acceptOrderButton);

                            order.getOrderInfo().setStatus(OrderStatus.CANCEL);
                            statusTextView.setText(OrderStatus.CANCEL.getName());

                            // 隐藏地图按钮
                            viewGoodPlaceButton.setVisibility(View.INVISIBLE);
                            viewUserPlaceButton.setVisibility(View.INVISIBLE);

                            // 发送通知，更新首页
                            Intent orderChangeIntent = new Intent();
                            orderChangeIntent.putExtra("msg", "order_change");
                            // The same action and extra are built in every success handler of this
                            // class, so a change to either must be made in all of them.
                            orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                            sendBroadcast(orderChangeIntent);
                        }
                    });
                }else {
                    // Without a refund request the status decides the step: WAIT_ACCEPT to
                    // ACCEPTED, ACCEPTED to IN_PROCUREMENT, IN_PROCUREMENT to DELIVERY and
                    // DELIVERY to ARRIVED; any other status does nothing.
                    OrderStatus status = order.getOrderInfo().getStatus();
                    if(status == OrderStatus.WAIT_ACCEPT){
                        progressDialog.show();
                        // 接受订单
                        OrderApiImpl.getInstance().accept(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), new RequestCallback(this) {
                            @Override
                            public void onFailure(Exception e){
                                progressDialog.hide();
                                Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Object obj){
                                progressDialog.hide();
                                // The label now names the following step, matching what onCreate
                                // sets for ACCEPTED.
                                acceptOrderButton.setText(R.string.startBuyer);

                                order.getOrderInfo().setStatus(OrderStatus.ACCEPTED);
                                statusTextView.setText(OrderStatus.ACCEPTED.getName());

                                // Refusing is only offered before acceptance.
                                operateButtonsLayout.removeView(refuseOrderButton);

                                // 发送通知，更新首页
                                Intent orderChangeIntent = new Intent();
                                orderChangeIntent.putExtra("msg", "order_change");
                                orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                                sendBroadcast(orderChangeIntent);
                            }
                        });
                    }else if(status == OrderStatus.ACCEPTED){
                        progressDialog.show();
                        // 开始采购
                        OrderApiImpl.getInstance().beginStock(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), new RequestCallback(this) {
                            @Override
                            public void onFailure(Exception e){
                                progressDialog.hide();
                                Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Object obj){
                                progressDialog.hide();
                                acceptOrderButton.setText(R.string.startDelivery);

                                order.getOrderInfo().setStatus(OrderStatus.IN_PROCUREMENT);
                                statusTextView.setText(OrderStatus.IN_PROCUREMENT.getName());

                                // Entering procurement is where the ticket upload row appears; if
                                // a ticked good already added it, this call returns at once.
                                addUploadTicketView();

                                // 发送通知，更新首页
                                Intent orderChangeIntent = new Intent();
                                orderChangeIntent.putExtra("msg", "order_change");
                                orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                                sendBroadcast(orderChangeIntent);
                            }
                        });
                    }else if(status == OrderStatus.IN_PROCUREMENT){
                        // Shipping needs at least one uploaded ticket hash, so nothing is sent
                        // until an upload has succeeded.
                        if(ticket.isEmpty()){
                            Toast.makeText(this, "请先上传购物小票", Toast.LENGTH_SHORT).show();
                        }else {
                            progressDialog.show();
                            // 开始配送
                            OrderApiImpl.getInstance().beginShip(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), ticket, new RequestCallback(this) {
                                @Override
                                public void onFailure(Exception e){
                                    progressDialog.hide();
                                    Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess(Object obj){
                                    progressDialog.hide();
                                    acceptOrderButton.setText(R.string.arrived);

                                    order.getOrderInfo().setStatus(OrderStatus.DELIVERY);
                                    statusTextView.setText(OrderStatus.DELIVERY.getName());

                                    // 发送通知，更新首页
                                    Intent orderChangeIntent = new Intent();
                                    orderChangeIntent.putExtra("msg", "order_change");
                                    orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                                    sendBroadcast(orderChangeIntent);
                                }
                            });
                        }
                    }else if(status == OrderStatus.DELIVERY){
                        progressDialog.show();
                        // 已送达
                        OrderApiImpl.getInstance().arrived(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), new RequestCallback(this) {
                            @Override
                            public void onFailure(Exception e){
                                progressDialog.hide();
                                Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Object obj){
                                progressDialog.hide();
                                // Arrival is the last step this screen drives, so the action
                                // button is removed and the map buttons are hidden.
                                operateButtonsLayout.removeView(acceptOrderButton);

                                order.getOrderInfo().setStatus(OrderStatus.ARRIVED);
                                statusTextView.setText(OrderStatus.ARRIVED.getName());

                                viewGoodPlaceButton.setVisibility(View.INVISIBLE);
                                viewUserPlaceButton.setVisibility(View.INVISIBLE);

                                // 发送通知，更新首页
                                Intent orderChangeIntent = new Intent();
                                orderChangeIntent.putExtra("msg", "order_change");
                                orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                                sendBroadcast(orderChangeIntent);
                            }
                        });
                    }
                }
                break;
            }case R.id.refuseOrderButton:{
                // Reachable only for reserve orders waiting for acceptance, the one case where
                // onCreate keeps this button and gives it a listener.
                progressDialog.show();
                // 拒绝订单
                OrderApiImpl.getInstance().refuse(this.app.getUserContext().getToken(), order.getOrderInfo().getId(), new RequestCallback(this) {
                    @Override
                    public void onFailure(Exception e){
                        progressDialog.hide();
                        Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object obj){
                        progressDialog.hide();

                        // The local status is left as it was; only both action buttons are removed
                        // and the map buttons hidden.
                        operateButtonsLayout.removeView(refuseOrderButton);
                        operateButtonsLayout.removeView(acceptOrderButton);

                        viewGoodPlaceButton.setVisibility(View.INVISIBLE);
                        viewUserPlaceButton.setVisibility(View.INVISIBLE);

                        // 发送通知，更新首页
                        Intent orderChangeIntent = new Intent();
                        orderChangeIntent.putExtra("msg", "order_change");
                        orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                        sendBroadcast(orderChangeIntent);
                    }
                });
                break;
            }
            case R.id.telephoneTextView:{
                // Builds a tel: URI from the shown mobile number, e.g. text 123 gives tel:123;
                // ACTION_DIAL opens the dialer with it filled in, without placing the call.
                String tel = "tel:" + telephoneTextView.getText().toString();
                Uri uri = Uri.parse(tel);
                Intent intent = new Intent(
                    Intent.ACTION_DIAL, uri);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
                break;
            }case R.id.viewUserPlaceButton:{
                Intent intent = new Intent();
                intent.setClass(this, MapActivity.class);
                intent.putExtra("orderId", order.getOrderInfo().getId());
                // Flag 1 is sent for the user place and flag 2 for the good place; both also pass
                // the order id.
                intent.putExtra("flag", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
                break;
            }case R.id.viewGoodPlaceButton:{
                Intent intent = new Intent();
                intent.setClass(this, MapActivity.class);
                intent.putExtra("orderId", order.getOrderInfo().getId());
                intent.putExtra("flag", 2);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
                break;
            }case R.id.uploadButton:{
                startCapture();
                break;
            }case R.id.uploadTicketLabelTextView:{
                // Opens the local photos in ImagePagerActivity once at least one capture is kept;
                // with none the tap is ignored.
                if(!ticketPaths.isEmpty()){
                    Intent intent = new Intent();
                    intent.setClass(this, ImagePagerActivity.class);
                    intent.putExtra("image_urls", ticketPaths.toArray(new String[0]));
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
                }
                break;
            }default:
                break;

        }

        // The badge is matched by identity, not by a case id, and opens the same photo pager as
        // the label.
        if(view == badge){
            if(!ticketPaths.isEmpty()){
                Intent intent = new Intent();
                intent.setClass(this, ImagePagerActivity.class);
                intent.putExtra("image_urls", ticketPaths.toArray(new String[0]));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
            }
        }
    }

    /**
     * Needs the order as a string extra named order; after loading it, the views are bound and
     * filled, and the buttons are set for its status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        Intent intent = getIntent();
        // The fill code and every handler below read getOrderInfo, getOrderShip and getGoods from
        // this loaded object.
        order.load(intent.getStringExtra("order"));

        orderCodeTextView = (TextView)findViewById(R.id.orderCodeTextView);
        statusTextView = (TextView)findViewById(R.id.statusTextView);
        consigneeTextView = (TextView)findViewById(R.id.consigneeTextView);
        telephoneTextView = (TextView)findViewById(R.id.telephoneTextView);
        addressTextView = (TextView)findViewById(R.id.addressTextView);
        payTypeTextView = (TextView)findViewById(R.id.payTypeTextView);
        totalPriceTextView = (TextView)findViewById(R.id.totalPriceTextView);
        shipFeeTextView = (TextView)findViewById(R.id.shipFeeTextView);
        realPayTextView = (TextView)findViewById(R.id.realPayTextView);
        goodListView = (LinearLayout)findViewById(R.id.goodListView);
        orderLayout = (LinearLayout)findViewById(R.id.orderLayout);
        priceLayout = (LinearLayout)findViewById(R.id.priceLayout);
        operateButtonsLayout = (LinearLayout)findViewById(R.id.operateButtonsLayout);
        acceptOrderButton = (Button)findViewById(R.id.acceptOrderButton);
        // Only the accept button, the telephone and the map buttons get listeners here; refuse
        // gets one only in the reserve case below, and the ticket views get theirs when their row
        // is added.
        acceptOrderButton.setOnClickListener(this);
        telephoneTextView.setOnClickListener(this);

        inflater = LayoutInflater.from(this);
        viewGoodPlaceButton = (Button)findViewById(R.id.viewGoodPlaceButton);
        viewGoodPlaceButton.setOnClickListener(this);
        viewUserPlaceButton = (Button)findViewById(R.id.viewUserPlaceButton);
        viewUserPlaceButton.setOnClickListener(this);

        // onCreate already runs on the UI thread, so this fills the fields at once, before the
        // button setup below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示详情
                orderCodeTextView.setText(order.getOrderInfo().getSn());
                statusTextView.setText(order.getOrderInfo().getStatusText());
                consigneeTextView.setText(order.getOrderShip().getName());
                telephoneTextView.setText(order.getOrderShip().getMobile());
                addressTextView.setText(order.getOrderShip().getAddress());
                payTypeTextView.setText(order.getOrderInfo().getPaymentType().getName());
                // moneyUnit is a format string resource, filled with the amount as its argument.
                totalPriceTextView.setText(getResources().getString(R.string.moneyUnit, order.getOrderInfo().getAmount()));
                shipFeeTextView.setText(getResources().getString(R.string.moneyUnit, order.getOrderInfo().getShipFee()));
                realPayTextView.setText(getResources().getString(R.string.moneyUnit, order.getOrderInfo().getPayAmount()));

                ImageLoader imageLoader = ImageLoader.getInstance();

                // Clears earlier rows, then adds one row per good with a separator line before
                // each row but the first, so three goods give three rows and two lines.
                goodListView.removeAllViews();
                for(int i = 0; i < order.getGoods().size(); i++) {
                    final Good good = order.getGoods().get(i);
                    if(i != 0) {
                        View view = inflater.inflate(R.layout.line, null);
                        goodListView.addView(view);
                    }
                    View goodView = inflater.inflate(R.layout.goods_item, null);
                    ImageView cover = (ImageView)goodView.findViewById(R.id.imageView);
                    imageLoader.displayImage(good.getCover(), cover);
                    ((TextView) goodView.findViewById(R.id.nameTextView)).setText(good.getName());
                    ((TextView) goodView.findViewById(R.id.numTextView)).setText("X" + good.getQuantity().toString());
                    ((TextView) goodView.findViewById(R.id.priceTextView)).setText(getResources().getString(R.string.moneyUnit, good.getAmount()));
                    // State is set before the listener is attached, so binding a finished good
                    // sends no request. A good shows ticked once bought and can be ticked only
                    // while not yet bought.
                    final CheckBox statusIcon = (CheckBox)goodView.findViewById(R.id.statusIcon);
                    statusIcon.setChecked(good.getShipStatus() == ShipStatus.PROCUREMENT_FINISH);
                    statusIcon.setEnabled(good.getShipStatus() == ShipStatus.NO_PROCUREMENT);
                    statusIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                            // Only a tick sends stockGoods; unticking is ignored here, including
                            // the setChecked(false) done after a failure.
                            if(isChecked){
                                // 采购完成
                                progressDialog.show();
                                OrderApiImpl.getInstance().stockGoods(app.getUserContext().getToken(),
                                    order.getOrderInfo().getId(), good.getId(), new RequestCallback(OrderDetailActivity.this) {
                                    @Override
                                    public void onFailure(Exception e) {
                                        progressDialog.hide();
                                        compoundButton.setChecked(false);
                                        Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(Object obj) {
                                        progressDialog.hide();
                                        // The box is already ticked, so this does not fire the
                                        // listener again; disabling it stops a second submit.
                                        compoundButton.setChecked(true);
                                        compoundButton.setEnabled(false);
                                        // 发送通知，更新首页
                                        Intent orderChangeIntent = new Intent();
                                        orderChangeIntent.putExtra("msg", "order_change");
                                        orderChangeIntent.setAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
                                        sendBroadcast(orderChangeIntent);
                                        // This adds the upload row when a good is finished before
                                        // the order reached procurement.
                                        addUploadTicketView();
                                        Toast.makeText(OrderDetailActivity.this, "单品采购完成成功提交", Toast.LENGTH_SHORT).show();
                                        Log.i("rm", "单品采购完成成功提交");
                                    }
                                });
                            }
                        }
                    });

                    goodListView.addView(goodView);
                }
            }
        });

        // Button setup mirrors the success handlers in onClick. A refund request on an open order
        // shows confirmCancel with only the accept button; otherwise each status gets the label of
        // its next step.
        refuseOrderButton = (Button)findViewById(R.id.refuseOrderButton);
        OrderStatus status = order.getOrderInfo().getStatus();
        if(status != OrderStatus.CANCEL
            && status != OrderStatus.FINISHED
            && order.getOrderInfo().getRefundApply() == 1){
            operateButtonsLayout.removeView(refuseOrderButton);
            acceptOrderButton.setText(R.string.confirmCancel);
        }else if(status == OrderStatus.WAIT_ACCEPT) {
            // 待接单
            if(order.getOrderInfo().getIsReserve() == false){
                // A non-reserve order cannot be refused, so only the accept button stays.
                operateButtonsLayout.removeView(refuseOrderButton);
            }else{
                refuseOrderButton.setOnClickListener(this);
            }
        } else if(status == OrderStatus.ACCEPTED){
            operateButtonsLayout.removeView(refuseOrderButton);
            acceptOrderButton.setText(R.string.startBuyer);
        } else if(status == OrderStatus.IN_PROCUREMENT){
            operateButtonsLayout.removeView(refuseOrderButton);
            acceptOrderButton.setText(R.string.startDelivery);
            // An order opened in procurement gets its ticket row at once; ticket starts empty on
            // each creation, so a new upload is needed before shipping.
            addUploadTicketView();
        } else if(status == OrderStatus.DELIVERY){
            operateButtonsLayout.removeView(refuseOrderButton);
            acceptOrderButton.setText(R.string.arrived);
        } else if(status == OrderStatus.ARRIVED
            || status == OrderStatus.FINISHED
            || status == OrderStatus.CANCEL){
            // Closed orders show no action buttons and no map buttons.
            operateButtonsLayout.removeView(refuseOrderButton);
            operateButtonsLayout.removeView(acceptOrderButton);
            viewGoodPlaceButton.setVisibility(View.INVISIBLE);
            viewUserPlaceButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any result other than RESULT_OK, for any request code, only shows the user-cancelled toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
        } else {
            switch (requestCode) {
                case UPLOAD_TICKET_CAMERA_REQUEST_CODE:
                    // Gives the same file name startCapture used, because ticketPaths has not
                    // changed in between: with two photos already kept, both use ticket-2.jpg.
                    String imagePath = getCameraImagePath();
                    if (imagePath == null || "".equals(imagePath)) {
                        Toast.makeText(this, "文件路径异常", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 生成bitmap
                    Bitmap ticketCameraBitmap = ImageUtil.createBitmap(imagePath);

                    // The bitmap only checks that the file decodes; a null result stops here
                    // without uploading.
                    if (ticketCameraBitmap == null) {
                        Toast.makeText(this, "文件数据异常", Toast.LENGTH_SHORT).show();
                    }else {
                        // The path is recorded before uploading so the next capture gets a new
                        // name. A failed upload removes this last entry again, so the next capture
                        // reuses the same file name.
                        ticketPaths.add(imagePath);

                        // 上传拍摄的购物小票
                        progressDialog.show();
                        // Every upload is sent under the name ticket.jpg; the reply's hash field
                        // becomes the ticket id.
                        SystemApiImpl.getInstance().upload(app.getUserContext().getToken(), "ticket.jpg", imagePath, new RequestCallback(this) {
                            @Override
                            public void onFailure(Exception e) {
                                progressDialog.hide();
                                ticketPaths.remove(ticketPaths.size() - 1);
                                Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Object obj) {
                                progressDialog.hide();
                                JSONObject res = (JSONObject) obj;
                                try {
                                    // 返回结果中的hash添加到全局变量ticket中
                                    ticket = ticket.isEmpty() ? res.getString("hash") : (ticket + "," + res.getString("hash"));
                                    // The badge shows the number of hashes, e.g. "a,b" splits into
                                    // 2.
                                    setBadgeView(ticket.split(",").length + "");
                                } catch (Exception e) {
                                    // On a parse error, ticket and the badge stay as they were.
                                    Toast.makeText(OrderDetailActivity.this, "解析上传购物小票上传结果失败", Toast.LENGTH_SHORT).show();
                                }

                                Toast.makeText(OrderDetailActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * 初始化徽章控件
     */
    private void setBadgeView(String num) {
        // Does nothing until addUploadTicketView has set the label. The badge is created, wired to
        // onClick and shown only once; each later call just replaces its text.
        if(uploadTicketLabelTextView != null) {
            if(badge == null) {
                badge = new BadgeView(this, uploadTicketLabelTextView);
                badge.setOnClickListener(this);
                badge.show();
            }
            badge.setText(num);
        }
    }

    /**
     * 拍摄图片的路径
     */
    private String getCameraImagePath(){
        // Names each photo by how many captures are kept, e.g. ticket-0.jpg for the first, inside
        // the cache path from SystemUtil.
        return SystemUtil.getFileCachePath(this,"ticket-"+ticketPaths.size()+".jpg");
    }

    /**
     * 打开摄像头
     */
    private void startCapture(){
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to that file instead of returning a
        // thumbnail, which is why onActivityResult reads the path and ignores data.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraImagePath())));
        startActivityForResult(captureIntent, UPLOAD_TICKET_CAMERA_REQUEST_CODE);
    }

    /**
     * 增加上传购物小票按钮
     */
    private void addUploadTicketView() {
        // The row is added once; later calls find its button and leave it as it is.
        if (uploadTicketButton != null) {
            return;
        }
        // Inflated without a parent and appended at the end of orderLayout; both its button and
        // its label send clicks to onClick.
        View uploadTicketView = inflater.inflate(R.layout.upload_ticket, null);
        uploadTicketButton = (Button)uploadTicketView.findViewById(R.id.uploadButton);
        uploadTicketLabelTextView = (TextView)uploadTicketView.findViewById(R.id.uploadTicketLabelTextView);
        uploadTicketButton.setOnClickListener(this);
        uploadTicketLabelTextView.setOnClickListener(this);

        orderLayout.addView(uploadTicketView);

        // priceLayout is then given full width, wrapped height and zero margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        priceLayout.setLayoutParams(lp);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super so the exit animation can be set, the reverse
        // of the slide used when opening screens.
        this.finish();
        overridePendingTransition(R.anim.in_from_left,
            R.anim.out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item closes the screen the same way as back, then still passes the
        // item on to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.in_from_left,
                R.anim.out_to_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes each captured photo kept in ticketPaths when the screen goes away; the ticket
        // hashes live only in memory and go with it.
        for (int i=0;i<ticketPaths.size();i++){
            DataCleanManager.deleteFile(ticketPaths.get(i));
        }
    }
}
