/*
 * Lists the supervisory certificates the server returns for the signed-in user and opens a detail
 * screen for the tapped one. onCreateView joins the relative endpoint to app.caPath and, when the
 * app reports a network, runs getMobileCert inside a DlgWait wait dialog. It then builds one
 * ManageCertView per entry of mobileCertList under a header view. Clicks map a view id back to its
 * position in certViewList, and certContent shares the whole list through
 * app.corporationCertInfoList while passing the position as "num".
 */
package com.dalretro.miyaobao.fragui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dalretro.miyaobao.Activity.ManagerQiYeCertActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.ManageAddCertView;
import com.dalretro.miyaobao.ui.ManageCertView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FragCertManage extends Fragment
{
    AppConfig app;
    private String err;
    private String tag = "FragCertManage";
    LinearLayout linearLayout;
    ScrollView scrollView;
    /**
     * Views kept in the same order as mobileCertList, so a position in one is the same position in
     * the other.
     */
    List<ManageCertView> certViewList = new ArrayList<>();
    /**
     * Filled by getMobileCert; the views are built from whatever it holds when onCreateView
     * reaches the loop.
     */
    List<CertInfo> mobileCertList = new ArrayList<CertInfo>();
    private String mobileCertPath = "getCertByCorAdm";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_cert_manage, container, false);
        app = (AppConfig) getActivity().getApplication();
        // The relative endpoint is joined to app.caPath once the application is available; a view
        // made again on the same instance finds it joined already.
        if (!mobileCertPath.contains(app.caPath)) {
            mobileCertPath = app.caPath + mobileCertPath;
        }

        // Without a network, only the network tip is shown and no load is attempted.
        if (app.hasNet) {
            new DlgWait().showWait(getActivity(), "正在加载数据", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    // Network state is checked again inside the wait task, and the load is skipped
                    // if it has dropped.
                    if (!app.hasNet) {
                        return;
                    }
                    getMobileCert();
                }
            });
        } else {
            app.showNetTip();
        }

        linearLayout=view.findViewById(R.id.manage_LinearLayout1);

        if(mobileCertList!=null){

            // The header view is added before any certificate view, whatever the list holds.
            ManageAddCertView manageAddCertView=new ManageAddCertView(getActivity());
            manageAddCertView.setTextView("未存在监管证书");
            linearLayout.addView(manageAddCertView);
            // Cleared so that a view created again does not keep views from an earlier layout.
            certViewList.clear();

            for (int i = 0; i < mobileCertList.size(); i++) {
                ManageCertView mc = new ManageCertView(getActivity());
                mc.setCertInfo(mobileCertList.get(i));
                // Ids run upward from R.id.radio4 + 1, one per position: position 0 gets radio4 +
                // 1 and position 2 gets radio4 + 3; the click listener matches on these ids.
                mc.setId(R.id.radio4 + i+1);
                mc.setOnClickListener(myListener);
                linearLayout.addView(mc);
                certViewList.add(mc);
            }
        }

        scrollView = view.findViewById(R.id.manage_scrollView);
        scrollView.refreshDrawableState();

        // The no-certificate panel appears only when the list is empty at this point.
        if (mobileCertList != null && mobileCertList.size() == 0) {
            RelativeLayout cert_view_rel = view.findViewById(R.id.no_cert_relativeLayout);
            cert_view_rel.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Posts the user's phone and ID card numbers and fills mobileCertList anew with the returned
     * objects.
     */
    void getMobileCert() {
        // Cleared first, so a reload replaces the entries rather than appending to them.
        mobileCertList.clear();

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phoneNum", app.getUserInfo().getPhoneNum());
            params.put("cardNum", app.getUserInfo().getIdCard());
            HttpUtil httpUtils = new HttpUtil();
            String result = httpUtils.post(mobileCertPath, params);
            // A null or empty response leaves the list empty.
            if (result == null || "".equals(result)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(result);
            // Each element must be an object with all six keys read below; a missing key throws
            // JSONException, which ends the loop and leaves the certificates parsed before it in
            // the list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                CertInfo certInfo = new CertInfo();
                certInfo.setCertCN(jsonObject.getString("certSubject"));
                certInfo.setCertSN(jsonObject.getString("certSn"));
                certInfo.setNotAfter(jsonObject.getString("notAfter"));
                certInfo.setNotBefore(jsonObject.getString("notBefore"));
                // notBefore and notAfter are stored both separately and together through setTime.
                certInfo.setTime(jsonObject.getString("notBefore"),jsonObject.getString("notAfter"));
                certInfo.setCertAlg(jsonObject.getString("secretType"));
                mobileCertList.add(certInfo);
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
     * Opens ManagerQiYeCertActivity for the certificate at index, which must be a valid position
     * in mobileCertList, since the activity gets the whole list and only the position.
     */
    public void certContent(int index){
        app.corporationCertInfoList=mobileCertList;
        Bundle bundle=new Bundle();
        bundle.putInt("num",index);
        Intent intent=new Intent();
        intent.setClass(getActivity(), ManagerQiYeCertActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private View.OnClickListener myListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (certViewList == null) {
                return;
            }else{
                // Scans every view and opens the detail screen for the one whose id equals the
                // clicked view's id.
                for(int i=0;i<certViewList.size();i++){
                    if(certViewList.get(i).getId()==view.getId()){
                        certContent(i);
                    }
                }
            }
        }
    };
}
