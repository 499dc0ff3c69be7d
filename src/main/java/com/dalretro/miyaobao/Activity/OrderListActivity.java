/*
 * Loads the signed-in user's orders from the server and lists them in a vertical RecyclerView.
 * initData prefixes the request path with app.caPath and, when app.hasNet is set, runs
 * getOrderInfoList inside a wait dialog. initView binds an OrderListAdapter to the same items list
 * that getOrderInfoList appends to. Leaving through the back key or back() opens MainActivity with
 * fragNum 3 and finishes this screen.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.OrderInfoItem;
import com.dalretro.miyaobao.ui.OrderListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity{
    private String tag="OrderListActivity";
    private RecyclerView orderlistView;
    /**
     * Shared by the adapter and getOrderInfoList; orders are only ever appended to it.
     */
    private List<OrderInfoItem> items=new ArrayList<OrderInfoItem>();
    private String getOrderInfoListPath="getOrderInfoList";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate runs initData before initView, so the path is prefixed before the
        // load starts.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs once, from BaseActivity.onCreate, so the path is app.caPath + "getOrderInfoList".
        getOrderInfoListPath=app.caPath+getOrderInfoListPath;
        // Without a network the tip is shown and items stays empty.
        if(app.hasNet){
            new DlgWait().showWait(this, "正在加载数据", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    // Connectivity is checked again inside the callback, so the request is skipped
                    // if the network dropped after the first check.
                    if(!app.hasNet){return;}
                    getOrderInfoList();//获取服务器数据
                }
            });
        }else{
            app.showNetTip();
        }

    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_orderlist);
        OrderListAdapter orderListAdapter = new OrderListAdapter(this,items);

        orderlistView=findViewById(R.id.orderlistView);

        LinearLayoutManager manager=new LinearLayoutManager(getBaseContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        orderlistView.setLayoutManager(manager);
        orderlistView.setHasFixedSize(true);
        orderlistView.setAdapter(orderListAdapter);

    }

    /**
     * 获取服务器订单列表数据
     */
    public void getOrderInfoList(){
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The user's phone number and ID card number from app.getUserInfo() identify whose
            // orders are returned.
            params.put("phoneNum", app.getUserInfo().getPhoneNum());
            params.put("cardNum", app.getUserInfo().getIdCard());

            String rdata = new HttpUtil().post(getOrderInfoListPath, params);//获取订单列表
            if(rdata==null||"".equals(rdata)){
                return;
            }
            JSONObject response = new JSONObject(rdata);
            // Only flag "0" is read as success; any other flag, or no flag at all, since optString
            // then yields "", leaves the list unchanged.
            if(response.optString("flag").equals("0")) {
                OrderInfoItem orderInfoItem;
                // orderInfoList is sent as a string that holds a JSON array, so it is parsed a
                // second time here.
                JSONArray jsonArray = new JSONArray(response.optString("orderInfoList"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    orderInfoItem = new OrderInfoItem();
                    // optString gives "" for a missing key, so an incomplete order is still added,
                    // with empty fields.
                    orderInfoItem.setPayState(json.optString("payState"));
                    orderInfoItem.setCertSn(json.optString("certSn"));
                    orderInfoItem.setCertSubject(json.optString("certSubject"));
                    orderInfoItem.setCertType(json.optString("certType"));
                    orderInfoItem.setPayFee(json.optString("payFee"));
                    orderInfoItem.setPayTime(json.optString("payTime"));
                    orderInfoItem.setApplyType(json.optString("applyType"));
                    orderInfoItem.setInvoiceStatus(json.optString("invoiceStatus"));
                    orderInfoItem.setOrderNo(json.optString("orderNo"));
                    orderInfoItem.setIsRefund(json.optString("isRefund"));
                    orderInfoItem.setRefundType(json.optString("refundType"));
                    items.add(orderInfoItem);
                }
            }
        } catch (HttpException e1) {
            Log.e(tag, "网络连接失败", e1);
        } catch (IOException e1) {
            Log.e(tag, "网络连接失败", e1);
        }catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        }
    }
    public void back(View view) {
        Intent intent=new Intent();
        // fragNum 3 is passed to MainActivity along with the intent that reopens it.
        intent.putExtra("fragNum",3);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
        finish();
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and follows the same path as back().
        if(keyCode==KeyEvent.KEYCODE_BACK){
            back(null);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
