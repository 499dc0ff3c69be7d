/*
 * Shows the user's certificates as folding cells and runs the per-certificate actions: update,
 * revoke, first-time application, reissue of a lost certificate and change. Rows come from the
 * locally held list in AppConfig plus server lists that getMobileCert, getLoseCert and
 * getChangeCert rebuild and tag with status "1", "2" and "3". An update goes through a PIN or
 * fingerprint check, then an optional order query and payment, then certUpdate, which makes a P10
 * request, fetches the new certificate with getCert, imports it and confirms it with checkCert.
 * The fields flag and err pass results between these steps, and cert, certSn and oldCertSN carry
 * the certificate across them, so the steps depend on running in that order.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.dalretro.miyaobao.Activity.ApplyAlterActivity;
import com.dalretro.miyaobao.Activity.ApplyReissueActivity;
import com.dalretro.miyaobao.Activity.ApplyRevokeActivity;
import com.dalretro.miyaobao.Activity.ApplyWaitAddActivity;
import com.dalretro.miyaobao.Activity.MainActivity;
import com.dalretro.miyaobao.Activity.ManagerActivity;
import com.dalretro.miyaobao.Activity.PayTypeActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.FoldingCellListAdapter;
import com.dalretro.miyaobao.ui.Item;
import com.dalretro.miyaobao.ui.ManageCertView;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;
import com.sxca.folding.FoldingCell;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragMyCert extends Fragment {
    private String tag = "FragMyCert";
    AppConfig app;
    /**
     * Single PIN dialog shared by update and showdelete; each one dismisses the previous dialog
     * before building a new one.
     */
    Dialog alert;
    EditText et_update_Pwd;
    /**
     * Serial of the newly issued certificate, set by getCert and then passed by certUpdate to
     * checkCert and updateDBCertInfo.
     */
    String certSn;
    //支付相关变量
    public static final int PAY_STATE_CODE = 200;
    /**
     * Message shown when a step fails; steps set it alongside clearing flag, and update and the
     * fingerprint callback reset it to empty after each run.
     */
    private String err;
    /**
     * Set only by a successful orderQuery; compared with app.PAY_STATE_SUCCESS to decide whether
     * payment is still needed before an update.
     */
    String payState;
    /**
     * Order details filled by getPayOrderInfo and passed as extras to PayTypeActivity.
     */
    String orderNo;
    String submitDate;
    String payFee;
    //证书更新生成的p10申请
    String p10_req = "";
    //证书更新返回的数据
    String p7b;
    /**
     * These fields and p7b are copied from a successful getCert reply and handed unchanged to
     * importCertWithP7b; a failed getCert leaves the values from any earlier run in place.
     */
    String doubleP7b;
    String doubleEncryptedPrivateKey;
    String sessionKeyAlg;
    String doubleEncryptedSessionKey;
    //获取ListView
    ListView listView;
    //删除证书PIN输入框
    EditText et_delete_pwd;
    /**
     * Certificate the current update acts on; set by the update button and selectOtherCert, and
     * read again by onActivityResult, because the pay screen returns no certificate.
     */
    PNXSelectCertItem cert = null;
    /**
     * Assigned the same list object as app.certlist, so the setIsChange calls in onCreateView mark
     * the application's shared items.
     */
    List<PNXSelectCertItem> itemsList = null;
    /**
     * Matched by view id in myListener to find the index passed to certContent.
     */
    List<ManageCertView> certViewList = new ArrayList<ManageCertView>();
    /**
     * Server records behind the status "1" and "2" rows; the apply and reissue buttons look
     * records up here by whiteId or serial.
     */
    List<CertInfo> mobileCertList = new ArrayList<CertInfo>();
    List<CertInfo> loseCertList = new ArrayList<CertInfo>();
    List<CertInfo> changeCertList = new ArrayList<>();//申请变更证书列表
    /**
     * Comma-terminated serial list built by getChangeCert and handed to ManagerActivity by
     * certContent.
     */
    String changeCertSn = "";
    /**
     * Row items built from the server lists; onCreateView appends the mobile and lost items after
     * the local ones, while change items only mark matching local rows.
     */
    List<PNXSelectCertItem> loseCertItemList = new ArrayList<>();
    List<PNXSelectCertItem> mobileCertItemList = new ArrayList<>();
    List<PNXSelectCertItem> changeCertItemList = new ArrayList<>();
    //从URL路径访问服务器
    private String getWaitApplyCertPath = "getWaitApplyCert"; //移动证书申请信息
    private String GetWaitReissueCert = "GetWaitReissueCert";//遗失证书补办信息
    private String changeCertPath = "getChangeCert";
    private String updateMobileCert = "certUpdate";
    private String getCertCallBackPath = "certapplyCallBack";
    private String orderQueryPath = "orderQuery";
    private String getPayOrderInfoPath = "getPayOrderInfo";
    /**
     * Serial of the certificate being replaced, recorded by getCert and sent by checkCert as
     * oldCertSn before that certificate is deleted locally.
     */
    String oldCertSN = "";

    /**
     * Builds the list: refreshes certificates and, with a network, reloads the server lists inside
     * wait dialogs, then merges them with the local list into Item rows and wires each row's
     * buttons according to its status. Without a network only the tip is shown and the server
     * lists keep whatever they already hold.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_mycert, container, false);
        app = (AppConfig) getActivity().getApplication();
        // Two separate wait dialogs: this one refreshes the locally held certificates, the later
        // one loads the server lists.
        if (app.hasNet) {
            DlgWait dlg = new DlgWait();
            dlg.showWait(getContext(), "正在检查证书状态...", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    app.refreshCert();
                }
            });
        } else
            app.showNetTip();

        // Read before the server lists are loaded, so it reflects the application's list at this
        // point.
        itemsList = app.certlist;

        // This turns the relative names into full server URLs. Every request method below posts to
        // these fields, so they hold usable URLs only after this point. A view made again on the
        // same fragment instance finds them prefixed already.
        if (!getWaitApplyCertPath.contains(app.caPath)) {
            getWaitApplyCertPath = app.caPath + getWaitApplyCertPath;
            GetWaitReissueCert = app.caPath + GetWaitReissueCert;
            changeCertPath = app.caPath + changeCertPath;
            updateMobileCert = app.caPath + updateMobileCert;
            getCertCallBackPath = app.caPath + getCertCallBackPath;

            orderQueryPath = app.caPath + orderQueryPath;
            getPayOrderInfoPath = app.caPath + getPayOrderInfoPath;
        }
        if (app.hasNet) {
            DlgWait dlg = new DlgWait();
            dlg.showWait(getActivity(), "正在加载数据", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    // The network flag is checked again inside the work, and all three loaders are
                    // skipped if it has dropped.
                    if (app.hasNet == false) {
                        return;
                    }
                    // Each loader clears its own lists first, so building the view again does not
                    // duplicate rows.
                    getMobileCert();
                    getLoseCert();
                    getChangeCert();
                }
            });
        } else
            app.showNetTip();


        //listView
        listView = view.findViewById(R.id.listView);
        // Row order is local certificates, then pending applications (status "1"), then lost
        // certificates (status "2").
        List<PNXSelectCertItem> list = new ArrayList<>();
        if (itemsList != null) {
            for (int i = 0; i < itemsList.size(); i++) {
                // Only the local certificates that match one of the change candidates are set to
                // true; every other one is reset to false.
                itemsList.get(i).setIsChange(false);
                if (changeCertItemList != null && changeCertItemList.size() > 0) {
                    for (int j = 0; j < changeCertItemList.size(); j++) {
                        if (changeCertItemList.get(j).getSerialNum().equals(itemsList.get(i).getSerialNum())) {
                            itemsList.get(i).setIsChange(true);
                        }
                    }
                } else {
                    itemsList.get(i).setIsChange(false);
                }
            }
            list.addAll(itemsList);
        }
        list.addAll(mobileCertItemList);
        list.addAll(loseCertItemList);


        final ArrayList<Item> items = Item.getTestingList(list);
        for (final Item item : items) {
            item.setUpdateBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cert = item.getPNXSelectCertItem();
                    // checkCertIsUpdate gates the whole update; when it returns false only the
                    // toast is shown.
                    if (app.checkCertIsUpdate(getContext(), item.getCertIdNum())) {
                        // With fingerprint enabled the PIN comes from AuthenticationCallback
                        // instead of the dialog; below API 23 this branch shows nothing.
                        if (app.isFingerPrint) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                FingerprintUtil fingerPrint = new FingerprintUtil(getContext());
                                // The callback carries this row's certificate and the update type,
                                // so onAuthenticationSucceeded takes the update branch.
                                fingerPrint.setCallback(new AuthenticationCallback(item.getPNXSelectCertItem(), app.OPTTYPE_OTHER_UPDATE));
                                fingerPrint.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                                fingerPrint.verifyFingerPrint(getContext());
                            }
                        } else {
                            update(item.getPNXSelectCertItem());
                        }
                    } else {
                        Toast.makeText(getContext(), "未到允许更新时间，不允许操作！", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            item.setRevokeBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same choice as for update: a fingerprint callback with the revoke type, or
                    // the PIN dialog in showdelete.
                    if (app.isFingerPrint) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            FingerprintUtil fp = new FingerprintUtil(getContext());
                            fp.setCallback(new AuthenticationCallback(item.getPNXSelectCertItem(), app.OPTTYPE_OTHER_REVOKE));
                            fp.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                            fp.verifyFingerPrint(getContext());
                        }
                    } else {
                        showdelete(item.getPNXSelectCertItem());
                    }
                }
            });
            // Only pending-application rows get an apply handler; it opens ApplyWaitAddActivity
            // for every mobileCertList record whose whiteID matches the row, so duplicate whiteIds
            // would open it more than once.
            if ("1".equals(item.getCertStatus())) {
                item.setApplyBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (CertInfo certInfo : mobileCertList) {
                            if (certInfo.getWhiteID().equals(item.getWhiteId())) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), ApplyWaitAddActivity.class);
                                Bundle bundle = new Bundle();
                                certInfo.setApplyType(app.OPTTYPE_ADD);
                                bundle.putSerializable("certInfo", certInfo);
                                intent.putExtras(bundle);
                                getContext().startActivity(intent);
                            }
                        }
                    }
                });
            }
            // Lost-certificate rows are matched to loseCertList by serial and open the reissue
            // screen with the reissue apply type set on that record.
            if ("2".equals(item.getCertStatus())) {
                item.setReissueBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (CertInfo certInfo : loseCertList) {
                            if (certInfo.getCertSN().equals(item.getCertIdNum())) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), ApplyReissueActivity.class);
                                Bundle bundle = new Bundle();
                                certInfo.setApplyType(app.OPTTYPE_OTHER_REISSUE);
                                bundle.putSerializable("certInfo", certInfo);
                                intent.putExtras(bundle);
                                getContext().startActivity(intent);
                            }
                        }

                    }
                });
            }
            // isChange is true here only for local rows whose serial matched a change candidate in
            // the loop above.
            if (item.getPNXSelectCertItem().getIsChange()) {
                item.setChangeBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The CertInfo takes type and serial from the local row, and subject and
                        // algorithm from the matching candidate; with several matches the last one
                        // wins.
                        CertInfo certInfo = new CertInfo();
                        certInfo.setCertType(item.getPNXSelectCertItem().getCertType());
                        certInfo.setCertSN(item.getCertIdNum());
                        if (changeCertItemList != null && changeCertItemList.size() > 0) {
                            for (int i = 0; i < changeCertItemList.size(); i++) {
                                if (changeCertItemList.get(i).getSerialNum().equals(item.getCertIdNum())) {
                                    certInfo.setCertCN(changeCertItemList.get(i).getSubject());
                                    certInfo.setCertAlg(changeCertItemList.get(i).getCertAlg());
                                }
                            }
                        }
                        app = (AppConfig) view.getContext().getApplicationContext();
                        if (app.hasNet) {
                            // A true result lets the change go ahead; false is reported to the
                            // user as the certificate being frozen.
                            if (app.checkCertBeInHold(view.getContext(), item.getCertIdNum())) {
                                Intent intent = new Intent();
                                intent.setClass(view.getContext(), ApplyAlterActivity.class);
                                Bundle bundle = new Bundle();
                                certInfo.setApplyType(app.OPTTYPE_ALTER);
                                bundle.putSerializable("certInfo", certInfo);
                                intent.putExtras(bundle);
                                view.getContext().startActivity(intent);
                            } else {
                                Toast.makeText(view.getContext(), "该证书已被冻结，不能进行变更操作", Toast.LENGTH_LONG).show();
                            }
                        } else
                            app.showNetTip();
                    }
                });
            }
        }
        final FoldingCellListAdapter adapter = new FoldingCellListAdapter(getContext(), items);


        // add default btn handler for each request btn on each item if custom handler not found
        adapter.setDefaultRequestBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "DEFAULT HANDLER FOR ALL BUTTONS", Toast.LENGTH_SHORT).show();
            }
        });
        listView.setAdapter(adapter);
        // set on click event listener to list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Only rows with status "0" or "3" unfold on tap; pending-application and
            // lost-certificate rows stay folded.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // toggle clicked cell state
                if ("0".equals(items.get(position).getCertStatus()) || "3".equals(items.get(position).getCertStatus())) {
                    ((FoldingCell) view).toggle(false);
                    // register in adapter that state for selected cell is toggled
                    adapter.registerToggle(position);
                }
            }
        });

        return view;
    }

    //操作结果标志
    boolean flag;

    /**
     * Shows the PIN dialog for an update; a correct PIN is stored in app.certPwd, which certUpdate
     * later uses both to make the P10 request and to import the new certificate.
     */
    public void update(final PNXSelectCertItem cert) {
        // Any earlier PIN dialog is closed first, since alert holds just one.
        if (alert != null)
            alert.dismiss();
        alert = new Dialog(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View pinView = inflater.inflate(R.layout.frame_pinma, null);
        alert.setContentView(pinView);
        alert.setCanceledOnTouchOutside(true);
        // 退出
        pinView.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        et_update_Pwd = alert.findViewById(R.id.et_update_pwd);
        CheckBox checkBox = alert.findViewById(R.id.pinHideCheckBox);
        // Checked shows the PIN as plain text, unchecked masks it; the cursor is then put back at
        // the end of the text.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_update_Pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_update_Pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_update_Pwd.setSelection(et_update_Pwd.getText().length());
            }
        });
        pinView.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = et_update_Pwd.getText().toString().trim();
                if (pin.equals("")) {
                    showToast("PIN码不能为空");
                } else {
                    // When verifyPwd returns false without throwing, this text is shown.
                    err = "证书PIN码错误";
                    try {
                        // The first argument is an empty string; a thrown PNXCertException
                        // replaces the preset message with its own description.
                        flag = app.certSupport.verifyPwd("", pin);

                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag = false;
                        err = e.getErrorDesc();

                    }
                    // A wrong PIN closes the dialog and shows err in a message box; no update step
                    // runs.
                    if (flag == false) {
                        alert.dismiss();
                        MessageBox mb = new MessageBox();
                        mb.ShowDialog(getContext(), "提示", err);

                        et_update_Pwd.getText().clear();
                    } else {
                        alert.dismiss();
                        app.certPwd = pin;
                        // With payment on ("1"), the update goes ahead at once only when
                        // orderQuery succeeds and reports PAY_STATE_SUCCESS; otherwise the order
                        // details are fetched and PayTypeActivity is started, and certUpdate runs
                        // later from onActivityResult.
                        if ("1".equals(app.isPay)) {
                            //先进行支付查询，查询是否需要移动证书申请支付
                            orderQuery(cert.getSerialNum());
                            // Reads flag and payState as orderQuery left them.
                            if (flag == true) {
                                if (app.PAY_STATE_SUCCESS.equals(payState)) {
                                    certUpdate(cert);
                                } else {
                                    getPayOrderInfo(cert.getSerialNum());
                                    if (flag == true) {
                                        Intent intent = new Intent();
                                        intent.putExtra("orderNo", orderNo);
                                        intent.putExtra("submitDate", submitDate);
                                        intent.putExtra("payFee", payFee);
                                        intent.setClass(getContext(), PayTypeActivity.class);
                                        startActivityForResult(intent, PAY_STATE_CODE);
                                    } else {
                                        showToast(err);
                                    }
                                }
                            } else {
                                showToast(err);
                            }
                        } else {
                            certUpdate(cert);
                        }

                        if (flag == false) {
                            showToast(err);
                        }
                        // flag and err are reset so the next action starts as a failure with no
                        // message.
                        flag = false;
                        err = "";
                    }
                }
            }
        });

        Window dialogWindow = alert.getWindow();
        // Transparent window background, centred, with lp.y nudging the dialog 20 pixels up.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    /**
     * Handles only request PAY_STATE_CODE with result code 100; payStateResult "true" resumes the
     * update on the cert field, which still holds the row chosen before payment, and any other
     * value sets err and shows a failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAY_STATE_CODE && resultCode == 100) {
            String payStateResult = data.getStringExtra("payStateResult");
            if ("true".equals(payStateResult)) {
                //支付成功，更新证书
                certUpdate(cert);
            } else {
                err = "支付失败";
                showToast("支付失败");
            }
        }
    }

    //查询订单支付状态
    public void orderQuery(final String certSn) {
        // Posts applyType and certSn to the order query URL; a reply with flag "0" stores payState
        // and sets flag, any other flag copies the server message into err.
        DlgWait dlg = new DlgWait();
        dlg.showWait(getContext(), "正在查询订单", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                final HttpUtil httpUtil = new HttpUtil();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("applyType", app.OPTTYPE_OTHER_UPDATE);
                    params.put("certSn", certSn);
                    String urlrs = httpUtil.post(orderQueryPath, params);
                    // A null or empty reply counts as a failure with a fixed message.
                    if (urlrs != null && !"".equals(urlrs)) {
                        JSONObject json = new JSONObject(urlrs);
                        String returnflag = json.getString("flag");
                        if (returnflag.equals("0")) {
                            payState = json.getString("payState");
                            flag = true;
                        } else {
                            err = json.getString("message");
                            flag = false;
                        }
                    } else {
                        err = "订单查询失败";
                        flag = false;
                    }
                } catch (HttpException e) {
                    // Network and parse failures only set err and flag; nothing is thrown to the
                    // caller.
                    err = "网络连接失败";
                    flag = false;
                } catch (IOException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (JSONException e) {
                    err = "JSON解析失败";
                    flag = false;
                }
            }
        });
    }

    //获取订单信息
    public void getPayOrderInfo(final String certSn) {
        // Same request shape as orderQuery but on the order info URL; on flag "0" it fills
        // orderNo, submitDate and payFee for the pay screen.
        DlgWait dlg = new DlgWait();
        dlg.showWait(getContext(), "正在获取订单信息", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                final HttpUtil httpUtil = new HttpUtil();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("applyType", app.OPTTYPE_OTHER_UPDATE);
                    params.put("certSn", certSn);
                    String urlrs = httpUtil.post(getPayOrderInfoPath, params);
                    if (urlrs != null && !"".equals(urlrs)) {
                        JSONObject json = new JSONObject(urlrs);
                        String returnflag = json.getString("flag");
                        if (returnflag.equals("0")) {
                            orderNo = json.getString("orderNo");
                            submitDate = json.getString("submitDate");
                            payFee = json.getString("payFee");
                            flag = true;
                        } else {
                            err = json.getString("message");
                            flag = false;
                        }
                    } else {
                        err = "获取订单信息失败";
                        flag = false;
                    }
                } catch (HttpException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (IOException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (JSONException e) {
                    err = "JSON解析失败";
                    flag = false;
                }
            }
        });
    }


    /**
     * Asks certSupport for a P10 request for the subject under the PIN, with the key size and
     * algorithm chosen in certUpdate.
     */
    public void genP10Req(String subject, String pin, int keyBits, String algType) {
        // p10_req is cleared first, so null means failure; the error files are removed then.
        // certUpdate decides success only by checking p10_req for null or empty.
        p10_req = null;
        try {
            p10_req = app.certSupport.requestP10WitchCredential(subject, pin, keyBits, algType);
        } catch (PNXCertException e) {
            Log.i(tag, "证书申请失败");
            app.deleteErrorFile();
        }
    }

    // 提交p10完成证书申请
    public void certUpdate(final PNXSelectCertItem cert) {
        DlgWait dlg = new DlgWait();
        dlg.showWait(getContext(), "正在更新证书", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    // Key settings come from the row's algorithm text: for "RSA--2048", "RSA" is
                    // found, "RSA--" is removed and keyBits becomes 2048; any text without "RSA"
                    // gives SM2 with keyBits 0.
                    int keyBits = 0;
                    String alg = "";
                    if (cert.getCertAlg().indexOf("RSA") != -1) {
                        alg = "RSA";
                        keyBits = Integer.parseInt(cert.getCertAlg().replace("RSA--", ""));
                    } else {
                        alg = "SM2";
                    }
                    // app.certPwd was set by the PIN dialog or the fingerprint callback just
                    // before this runs.
                    genP10Req(cert.getSubject(), app.certPwd, keyBits, alg);
                    if (p10_req == null || "".equals(p10_req)) {
                        flag = false;
                        err = "产生P10申请书失败";
                        return;
                    } else {
                        // getCert sends the P10 and, on success, fills certSn and the p7b fields
                        // used next; on its failure paths err or a toast has already been set.
                        if (!getCert(cert)) {
                            flag = false;
                            return;
                        }
                        // The new certificate and its doubly encrypted key material are imported
                        // under the same PIN; the import result becomes flag.
                        flag = app.certSupport.importCertWithP7b(app.certPwd, alg, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, doubleEncryptedSessionKey);
                        if (!flag) {
                            showToast("证书下载失败");
                            return;
                        } else {
                            // checkCert confirms the new serial with the server, and on success
                            // also deletes the old certificate locally and refreshes the list.
                            if (!checkCert(certSn)) {
                                showToast(err);
                                return;
                            }
                            // Local records move from the old serial to the new one before the
                            // certificates are reloaded.
                            app.updateDBCertInfo(certSn, cert.getSerialNum());
                            showToast("证书更新成功");
                            Log.i(tag, "证书更新成功");
                            app.initCert();
                            // MainActivity is started with fragNum 1 to show the refreshed
                            // certificates.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragNum", 1);
                            intent.putExtras(bundle);
                            intent.setClass(getContext(), MainActivity.class);
                            startActivity(intent);
                        }

                    }
                } catch (PNXCertException e) {
                    // A certificate-library failure anywhere above ends here, with its description
                    // in err.
                    Log.i(tag, "证书申请失败");
                    flag = false;
                    err = e.getErrorDesc();
                }
            }
        });
    }

    /**
     * Posts the old serial, subject, P10 and device number to the update URL and returns true only
     * when the server answers flag "0"; every failure path calls deleteErrorFile before returning
     * false.
     */
    public boolean getCert(final PNXSelectCertItem cert) {
        try {
            // Recorded here so checkCert can send it as oldCertSn and delete that certificate
            // afterwards.
            oldCertSN = cert.getSerialNum();
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", oldCertSN);
            params.put("certSubject", cert.getSubject());
            params.put("p10", p10_req);
            params.put("deviceNum", app.getUserInfo().getDeviceNum());
            HttpUtil http = new HttpUtil();
            String urlrs = http.post(updateMobileCert, params);
            if (urlrs != null && !"".equals(urlrs)) {
                JSONObject json = new JSONObject(urlrs);
                String returnflag = json.getString("flag");

                if (returnflag.equals("0")) {
                    // All six values are read with getString, so a missing key throws
                    // JSONException and the method returns false.
                    certSn = json.getString("certSn");
                    p7b = json.getString("p7b");
                    doubleP7b = json.getString("doubleP7b");
                    doubleEncryptedSessionKey = json.getString("doubleEncryptedSessionKey");
                    doubleEncryptedPrivateKey = json.getString("doubleEncryptedPrivateKey");
                    sessionKeyAlg = json.getString("sessionKeyAlg");
                    return true;
                } else {
                    err = json.getString("message");
                    app.deleteErrorFile();
                    Log.i(tag, err);
                }

            } else {
                err = "获取证书失败";
                app.deleteErrorFile();
                Log.i(tag, err);
            }
        } catch (HttpException e) {
            // Network and parse failures toast directly and leave err as it was.
            showToast("网络连接失败");
            app.deleteErrorFile();
        } catch (IOException e) {
            showToast("网络连接失败");
            app.deleteErrorFile();
        } catch (JSONException e) {
            showToast("json解析失败");
            app.deleteErrorFile();
            Log.e(tag, "json解析失败", e);
        }
        return false;
    }

    /**
     * Reports the new serial together with oldCertSN under the update apply type; on flag "0" the
     * old certificate is deleted locally and the list refreshed before returning true. It relies
     * on getCert having set oldCertSN.
     */
    public boolean checkCert(String certSN) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", certSN);
            params.put("oldCertSn", oldCertSN);
            params.put("applyType", app.OPTTYPE_OTHER_UPDATE);
            HttpUtil http = new HttpUtil();
            String urlrs = http.post(getCertCallBackPath, params);
            if (urlrs != null && !"".equals(urlrs)) {
                JSONObject json = new JSONObject(urlrs);
                String returnflag = json.getString("flag");
                if (returnflag.equals("0")) {
                    //更新证书
                    app.deleteCert(oldCertSN);
                    app.refreshCert();
                    Log.i(tag, "证书申请回调成功");
                    return true;
                } else {
                    err = "证书申请回调失败";
                    Log.i(tag, err);
                    return false;
                }
            } else {
                err = "证书申请回调失败";
                Log.i(tag, err);
                return false;
            }
        } catch (HttpException e) {
            showToast("网络连接失败");
        } catch (IOException e) {
            showToast("网络连接失败");
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);

        }
        return false;
    }

    //弹出删除证书
    public void showdelete(final PNXSelectCertItem cert) {
        // PIN dialog for revoking, built like the one in update and reusing its layout and field
        // id; a correct PIN leads to todeleteCert, a wrong one keeps the dialog open with the
        // field cleared.
        if (alert != null)
            alert.dismiss();
        alert = new Dialog(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View pinView = inflater.inflate(R.layout.frame_pinma, null);
        alert.setContentView(pinView);
        alert.setCanceledOnTouchOutside(true);
        // 退出
        pinView.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        et_delete_pwd = alert.findViewById(R.id.et_update_pwd);
        CheckBox checkBox = alert.findViewById(R.id.pinHideCheckBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_delete_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_delete_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_delete_pwd.setSelection(et_delete_pwd.getText().length());
            }
        });
        pinView.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = et_delete_pwd.getText().toString().trim();
                if (pin.equals("")) {
                    showToast("证书PIN码不能为空");
                } else {
                    try {
                        // A thrown PNXCertException puts its description in err for the message
                        // box below.
                        flag = app.certSupport.verifyPwd("", pin);

                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag = false;
                        err = e.getErrorDesc();
                    }

                    if (flag == true) {
                        alert.dismiss();
                        todeleteCert(cert);
                    } else {
                        et_delete_pwd.getText().clear();
                        MessageBox mb = new MessageBox();
                        mb.ShowDialog(getContext(), "提示", err);
                    }
                }
            }
        });

        Window dialogWindow = alert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    //跳转到删除证书界面
    private void todeleteCert(final PNXSelectCertItem cert) {
        // Hands the serial, subject and revoke apply type to ApplyRevokeActivity; this fragment
        // itself revokes nothing.
        Intent intent = new Intent();
        intent.setClass(getContext(), ApplyRevokeActivity.class);
        Bundle bundle = new Bundle();
        CertInfo certInfo = new CertInfo();
        certInfo.setCertSN(cert.getSerialNum());
        certInfo.setCertCN(cert.getSubject());
        certInfo.setApplyType(app.OPTTYPE_OTHER_REVOKE);
        bundle.putSerializable("certInfo", certInfo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Rebuilds the change candidates from the server for the user's phone number and ID card
     * number; the reply is a JSON array whose elements give subject, certSn and secretType.
     */
    void getChangeCert() {
        changeCertList.clear();
        changeCertItemList.clear();
        changeCertSn = "";
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phoneNum", app.getUserInfo().getPhoneNum());
            params.put("cardNum", app.getUserInfo().getIdCard());
            HttpUtil http = new HttpUtil();
            String changeListString = http.post(changeCertPath, params);
            if (changeListString != null && !"".equals(changeListString)) {
                JSONArray jsonArray = new JSONArray(changeListString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    CertInfo certInfo = new CertInfo();
                    certInfo.setCertCN(object.getString("subject"));
                    certInfo.setCertSN(object.getString("certSn"));
                    certInfo.setCertAlg(object.getString("secretType"));

                    //证书数据
                    CertEntry entry = new CertEntry();
                    entry.setSubject(object.getString("subject"));
                    entry.setKeyType(object.getString("secretType"));
                    entry.setStringSerialNumber(object.getString("certSn"));
                    PNXSelectCertItem item = new PNXSelectCertItem(entry);
                    // Status "3" marks a change candidate.
                    item.setCertStatus("3");
                    changeCertList.add(certInfo);
                    // Serials build up as "sn1,sn2," with a trailing comma, from "" at each call.
                    changeCertSn += certInfo.getCertSN() + ",";
                    changeCertItemList.add(item);
                }
            }
        } catch (HttpException e) {
            // Failures are only logged; entries parsed before the failure stay in the lists.
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        }

    }

    /**
     * Rebuilds pending applications: each array element gives subject, whiteId, certType,
     * secretType and an optional isPay, which optString turns into an empty string when absent.
     * These items carry no serial, so rows are matched back by whiteId.
     */
    void getMobileCert() {
        mobileCertList.clear();
        mobileCertItemList.clear();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phoneNum", app.getUserInfo().getPhoneNum());
            params.put("cardNum", app.getUserInfo().getIdCard());
            HttpUtil http = new HttpUtil();
            String mobileListString = http.post(getWaitApplyCertPath, params);
            if (mobileListString != null && !"".equals(mobileListString)) {
                JSONArray jsonArray = new JSONArray(mobileListString);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    CertInfo certInfo = new CertInfo();
                    certInfo.setCertCN(object.getString("subject"));
                    certInfo.setWhiteID(object.getString("whiteId"));
                    certInfo.setCertType(object.getString("certType"));
                    certInfo.setCertAlg(object.getString("secretType"));
                    certInfo.setIsPay(object.optString("isPay"));

                    //证书数据
                    CertEntry entry = new CertEntry();
                    entry.setSubject(object.getString("subject"));
                    entry.setKeyType(object.getString("secretType"));
                    PNXSelectCertItem item = new PNXSelectCertItem(entry);
                    item.setCertType(object.getString("certType"));
                    item.setWhiteId(object.getString("whiteId"));
                    // Status "1" gives the row its apply button in onCreateView.
                    item.setCertStatus("1");
                    mobileCertList.add(certInfo);
                    mobileCertItemList.add(item);
                }
            }
        } catch (HttpException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        }

    }

    /**
     * Sends the serials already held (app.certSns) with the user's identity and rebuilds the
     * lost-certificate lists from the reply.
     */
    void getLoseCert() {
        loseCertList.clear();
        loseCertItemList.clear();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSns", app.certSns); //已有证书序列号
            params.put("phoneNum", app.getUserInfo().getPhoneNum());
            params.put("cardNum", app.getUserInfo().getIdCard());
            HttpUtil http = new HttpUtil();
            String loseListString = http.post(GetWaitReissueCert, params);
            if (loseListString != null && !"".equals(loseListString)) {
                JSONArray jsonArray = new JSONArray(loseListString);
                // Validity times arrive as 17-digit yyyyMMddHHmmssSSS text; one formatter serves
                // the whole loop.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    CertInfo certInfo = new CertInfo();
                    certInfo.setCertCN(object.getString("certSubject"));
                    certInfo.setCertSN(object.getString("certSn"));
                    certInfo.setCertType(object.getString("certType"));
                    certInfo.setNotAfter(object.getString("notAfter"));
                    certInfo.setNotBefore(object.getString("notBefore"));

                    //证书有效期，格式yyyyMMddHHmmssSSS
                    certInfo.setTime(object.getString("notBefore"),object.getString("notAfter"));

                    certInfo.setCertAlg(object.getString("secretType"));
                    //证书数据
                    CertEntry entry = new CertEntry();
                    entry.setSubject(object.getString("certSubject"));
                    entry.setStringSerialNumber(object.getString("certSn"));
                    // A date that fails to parse throws before either list gets this record, and
                    // the loop stops there, keeping only earlier records.
                    entry.setNotAfter(formatter.parse(object.getString("notAfter")));
                    entry.setNotBefore(formatter.parse(object.getString("notBefore")));
                    entry.setKeyType(object.getString("secretType"));
                    PNXSelectCertItem item = new PNXSelectCertItem(entry);
                    item.setCertType(object.getString("certType"));
                    // Status "2" gives the row its reissue button in onCreateView.
                    item.setCertStatus("2");
                    loseCertList.add(certInfo);
                    loseCertItemList.add(item);
                }
            }
        } catch (HttpException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the fingerprint result for one certificate and one operation type, update or
     * revoke, fixed when the button was pressed.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        private PNXSelectCertItem cert;
        private String currentType;

        public AuthenticationCallback(PNXSelectCertItem cert, String currentType) {
            this.cert = cert;
            this.currentType = currentType;
        }

        @Override
        public void onAuthenticationSucceeded() {
            // The PIN saved for fingerprint use is decrypted; an empty result means none could be
            // recovered and nothing more runs.
            String pin = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(getContext()));
            if (pin.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
            } else {
                try {
                    flag = app.certSupport.verifyPwd("", pin);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    err = e.getErrorDesc();
                }
                // A failing PIN only shows the message box; there is no dialog to close on this
                // path.
                if (flag == false) {
                    MessageBox mb = new MessageBox();

                    mb.ShowDialog(getActivity(), "提示", err);

                } else {

                    app.certPwd = pin;
                    // The update branch repeats the dialog flow in update: payment check, then
                    // certUpdate or the pay screen, then reset of flag and err.
                    if (app.OPTTYPE_OTHER_UPDATE.equals(currentType)) {
                        if ("1".equals(app.isPay)) {
                            //先进行支付查询，查询是否需要移动证书申请支付
                            orderQuery(cert.getSerialNum());
                            if (flag == true) {
                                if (app.PAY_STATE_SUCCESS.equals(payState)) {
                                    certUpdate(cert);
                                } else {
                                    getPayOrderInfo(cert.getSerialNum());
                                    if (flag == true) {
                                        Intent intent = new Intent();
                                        intent.putExtra("orderNo", orderNo);
                                        intent.putExtra("submitDate", submitDate);
                                        intent.putExtra("payFee", payFee);
                                        intent.setClass(getContext(), PayTypeActivity.class);
                                        startActivityForResult(intent, PAY_STATE_CODE);
                                    } else {
                                        showToast(err);
                                    }
                                }
                            } else {
                                showToast(err);
                            }
                        } else {
                            certUpdate(cert);
                        }

                        if (flag == false) {
                            showToast(err);
                        }
                        flag = false;
                        err = "";
                    } else if (app.OPTTYPE_OTHER_REVOKE.equals(currentType)) {
                        // The PIN has just been verified, so the revoke screen opens without the
                        // PIN dialog.
                        todeleteCert(cert);
                    }
                }
            }
        }

        @Override
        public void onAuthenticationFail(String errorValue) {
            String errValue = errorValue;
            // An empty error text is replaced by a generic retry message.
            if ("".equals(errValue))
                errValue = "指纹验证失败，请重新尝试";
            showToast(errValue);
        }

        @Override
        public void onAuthenticationByPin() {
            // Falls back to the PIN dialog of the matching operation; any other type is ignored.
            if (app.OPTTYPE_OTHER_UPDATE.equals(currentType)) {
                update(cert);
            } else if (app.OPTTYPE_OTHER_REVOKE.equals(currentType)) {
                showdelete(cert);
            }

        }

    }

    /**
     * Opens ManagerActivity with the list index and the comma-terminated change serials from
     * getChangeCert.
     */
    public void certContent(int listNum) {
        Bundle bundle = new Bundle();
        bundle.putInt("num", listNum);
        bundle.putString("changeCertSn", changeCertSn);

        Intent intent = new Intent();
        intent.setClass(getActivity(), ManagerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private View.OnClickListener myListener = new View.OnClickListener() {

        @Override
        public void onClick(View clickedView) {
            // Passes on the index of each entry whose id equals the clicked view's id; if ids
            // repeat, each match opens a screen.
            if (certViewList != null) {
                for (int i = 0; i < certViewList.size(); i++) {
                    if (certViewList.get(i).getId() == clickedView.getId()) {
                        certContent(i);
                    }
                }
            }
        }
    };

    public void selectOtherCert(PNXSelectCertItem cert) {
        // Sets the certificate that a later payment result in onActivityResult will update.
        this.cert = cert;
    }

    public void showToast(String msg) {
        // Long toast on the fragment's current context.
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

}
