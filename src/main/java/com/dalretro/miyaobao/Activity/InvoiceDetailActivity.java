/*
 * Shows the issued invoice for one order and lets the user open InvoiceActivity for it, dial
 * customer service or view the invoice image. initData turns the relative endpoint names into full
 * URLs with app.caPath. If the network is up, it then fetches the invoice for the orderNo extra
 * inside a wait dialog, and getInvoice stores the reply in String fields that onCreate copies into
 * the TextViews. onCreate also fetches the service phone into cusPhone, which the hotline click
 * dials. Tapping the invoice area builds an image URL from fileUrl and opens AlertImageDialog,
 * which downloads the bitmap on its own thread and hands it back through a Handler.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetailActivity extends BaseActivity {
    private String tag = InvoiceDetailActivity.class.getSimpleName();
    private String saveInvoicePath = "saveFpinvoice";//开具发票信息
    String invoiceHead;//发票抬头
    TextView invoiceHeadView;
    String taxNo;//税号
    TextView taxNoView;
    String invoiceFee;//金额
    TextView invoiceFeeView;
    String createDate;//创建时间
    TextView createDateView;
    String email;//电子邮箱
    TextView emailView;
    /**
     * Read from the intent in initData; it is the only request parameter getInvoice sends and is
     * passed on by submitInvoice.
     */
    String orderNo;//订单序号


    String openingBank;//开户行
    TextView openingBankView;
    String accountNumber;//银行账号
    TextView accountNumberView;
    String address;//公司地址
    TextView addressView;
    String phone;//电话
    TextView phoneView;

    TextView hotLineView;//客服电话

    Button invoiceButton;
    LinearLayout showInvoiceLayout;//发票详情

    /**
     * Written on a pool thread by getServicePhoneRequest and read by the hotline click; until a
     * request succeeds it is null and the dialer receives "tel:null".
     */
    String cusPhone;//客服电话

    private String getInvoicePath="getFpInoviceByOrderNo";//获取发票信息

    private String getCusPhonePath = "getCusPhone";//获取客服电话

    /**
     * Set by getInvoice from fpInvoice and appended unencoded as the pdfPath query value; before
     * the fetch it is null, giving "pdfPath=null".
     */
    String fileUrl;

    @Override
    protected void initData() {
        super.initData();
        // The paths are rewritten in place, so each call prefixes them again; every request below
        // posts to these prefixed values.
        saveInvoicePath = app.caPath+saveInvoicePath;
        getInvoicePath =app.caPath+ getInvoicePath;
        //获取发票图片的路径
        getInvoiceImg = app.caPath+ getInvoiceImg;
        //获取客服电话路径
        getCusPhonePath = app.caPath+getCusPhonePath;
        orderNo = getIntent().getStringExtra("orderNo");
        // Without a network nothing is fetched, the invoice fields stay null and only the tip is
        // shown.
        if (app.hasNet) {
            DlgWait dlgWait = new DlgWait();
            dlgWait.showWait(this, "正在加载数据", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    // Checked again because the network state can change between showing the
                    // dialog and running this work.
                    if (!app.hasNet) {
                        return;
                    }

                    getInvoice();

                }
            });
        } else {
            app.showNetTip();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoicedetail);
        showInvoiceLayout = findViewById(R.id.showInvoice);
        invoiceHeadView = findViewById(R.id.invoiceHead);
        taxNoView = findViewById(R.id.taxNo);
        invoiceFeeView = findViewById(R.id.invoiceFee);
        createDateView = findViewById(R.id.createDate);
        emailView = findViewById(R.id.email);
        openingBankView = findViewById(R.id.openingBank);
        accountNumberView = findViewById(R.id.accountNumber);
        addressView = findViewById(R.id.address);
        phoneView = findViewById(R.id.phone);
        invoiceButton = findViewById(R.id.invoice_button);
        hotLineView = findViewById(R.id.hotLine);
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInvoice();
            }
        });


        hotLineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(cusPhone);
            }
        });

        showInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with fileUrl "a.pdf" the dialog loads the prefixed loadInvoiceImg URL
                // followed by "?pdfPath=a.pdf".
                String url = getInvoiceImg+"?pdfPath="+fileUrl;
                new AlertImageDialog(InvoiceDetailActivity.this,url).show();
            }
        });


        // getServicePhone waits on its Future in the wait dialog's worker: onCreate still returns
        // after the phone request, and the screen keeps handling its messages meanwhile.
        new DlgWait().showWait(this, "正在加载数据", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                getServicePhone();//加载客服电话
            }
        });

        // These show whatever getInvoice has stored in the fields by this point; setText with a
        // null field shows nothing.
        invoiceHeadView.setText(invoiceHead);
        taxNoView.setText(taxNo);
        // String concatenation turns a null invoiceFee into "null元".
        invoiceFeeView.setText(invoiceFee+"元");
        createDateView.setText(createDate);
        emailView.setText(email);
        openingBankView.setText(openingBank);
        accountNumberView.setText(accountNumber);
        addressView.setText(address);
        phoneView.setText(phone);
    }

    /**
     * Forwards the fetched invoiceFee as payFee, so an unloaded invoice passes null; it starts the
     * activity through the inherited context field.
     */
    public void submitInvoice() {
        Intent intent = new Intent();
        intent.putExtra("orderNo",orderNo);
        intent.putExtra("payFee",invoiceFee);
        intent.setClass(context,InvoiceActivity.class);
        context.startActivity(intent);
    }

    // 打电话
    public void callPhone(String no) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + no));
        startActivity(intent);
    }

    //从网络地址加载图片

    public static Bitmap getHttpBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            // A timeout of 0 means the connect waits with no limit.
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(is, null);
        }
        return bitmap;
    }

    /**
     * Either stream may be null; an IOException is printed, not rethrown.
     */
    public static void closeStream(InputStream in, OutputStream out) {

        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //下面获取关于历史发票信息
    private String getInvoiceImg = "loadInvoiceImg";//根据发票编号加载图片

    /**
     * Blocking POST of orderNo. A reply with flag "0" fills the invoice fields; an empty reply or
     * any other flag only shows a toast and leaves the fields as they were.
     */
    public void getInvoice(){
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("orderNo", orderNo);
            String result = new HttpUtil().post(getInvoicePath, param);
            if (result == null || "".equals(result)) {
                showToast("获取订单信息失败");
            } else {
                JSONObject jsonObject = new JSONObject(result);
                // optString returns "" for a missing flag, which falls to the failure toast.
                String flag = jsonObject.optString("flag");
                if (flag.equals("0")) {
                    // optString yields the JSON text whether fpInvoice is a nested object or a
                    // JSON-encoded string; a missing key gives "", which makes the constructor
                    // throw and show the parse-failure toast.
                    JSONObject fpInvoice = new JSONObject(jsonObject.optString("fpInvoice"));

                    // A key missing from fpInvoice is stored as "" rather than null.
                    invoiceHead = fpInvoice.optString("invoiceHead");
                    taxNo = fpInvoice.optString("taxNo");
                    invoiceFee = fpInvoice.optString("invoiceFee");
                    email = fpInvoice.optString("email");
                    openingBank = fpInvoice.optString("openingBank");
                    accountNumber = fpInvoice.optString("accountNumber");
                    address = fpInvoice.optString("address");
                    phone = fpInvoice.optString("phone");
                    fileUrl = fpInvoice.optString("fileUrl");
                    createDate = fpInvoice.optString("createDate");
                }else{
                    showToast("获取订单信息失败");
                }
            }
        }catch (HttpException e) {
            showToast("网络连接失败");
        } catch (IOException e) {
            showToast("网络连接失败");
        } catch (JSONException e) {
            showToast("json解析失败");
        }
    }

    //加载图片对话框
    public class AlertImageDialog {
        private Context context;
        private String imageUrl;
        private Dialog dialog;
        private ImageView image;
        private ProgressBar bar;
        private Bitmap bitmap;

        public AlertImageDialog(Context context, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
        }

        public void show() {
            create();
            dialog.show();
        }

        /**
         * The no-argument Handler binds to the looper of the thread that constructs this dialog,
         * so handleMessage runs on the UI thread; message 1 means the download ended, and a null
         * bitmap leaves the progress bar showing.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                        bar.setVisibility(View.GONE);
                    }
                }
            }
        };

        private void create() {
            if (imageUrl != null) {
                // The download starts before the views below are looked up, but the Handler
                // message is queued on this same looper and handled only after create returns, so
                // image and bar are assigned by then.
                new Thread() {
                    public void run() {
                        bitmap = getHttpBitmap(imageUrl);
                        handler.sendEmptyMessage(1);
                    }
                }.start();
            }
            dialog = new Dialog(context, R.style.Dialog_Img);
            dialog.setContentView(R.layout.activity_img_dialog);
            image = dialog.findViewById(R.id.dialog_img);
            bar = dialog.findViewById(R.id.pb);
            dialog.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(lp);
            // For a new dialog the bitmap is almost always still null here, so the progress bar is
            // shown until the Handler replaces it.
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                bar.setVisibility(View.VISIBLE);
            }
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the image closes the dialog, in addition to touching outside it.
                    dialog.dismiss();

                }
            });
        }
    }

    public void getServicePhone(){
        final Callable<String> call = new Callable<String>() {//1.创建任务
            @Override
            public String call() throws Exception {
                return getServicePhoneRequest();
            }
        };

        // The request runs on a pool thread, keeping network I/O off the caller's thread, while
        // future.get() makes the caller wait. The result arrives through cusPhone, not through the
        // returned value.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<String> future = pool.submit(call);//3.执行任务，并获取Future对象
        try {
            // The returned value is discarded. Network and JSON errors are caught inside
            // getServicePhoneRequest, so only runtime exceptions reach here as ExecutionException.
            future.get();


            pool.shutdown();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws on a missing key. A missing flag or cusPhone is therefore logged and leaves
     * cusPhone unchanged. The return value may be null.
     */
    public String getServicePhoneRequest(){
        // No parameters are sent. An empty reply or a flag other than "0" only logs and keeps the
        // previous cusPhone.
        try {
            HashMap<String, String> param = new HashMap<>();
            String result = new HttpUtil().post(getCusPhonePath,param);
            if (result == null||"".equals(result)){
                Log.i(tag,"获取客服电话失败");
            }else{
                JSONObject jsonObject =  new JSONObject(result);
                String flag = jsonObject.getString("flag");
                if (flag.equals("0")){
                    cusPhone = jsonObject.getString("cusPhone");
                }
            }
        } catch (HttpException e) {
            Log.e(tag,"网络连接失败",e);
        } catch (IOException e) {
            Log.e(tag,"网络连接失败",e);
        } catch (JSONException e) {
            Log.e(tag,"json字符串解析失败",e);
        }
        // Returns the current field, which may be null or a value from an earlier call.
        return cusPhone;
    }


    /**
     * Starts OrderListActivity and finishes this screen, so pressing back leads to the order list.
     */
    public void back(View view) {

        Intent intent = new Intent(getApplicationContext(), OrderListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed and sent through back, so the default finish does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
