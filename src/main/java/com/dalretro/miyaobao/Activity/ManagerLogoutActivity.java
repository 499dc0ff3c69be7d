/*
 * Lists the login sessions stored through DBManager and lets the user log out of each one over
 * HTTP. initData loads the rows and builds the Handler. initView runs checkLogout inside a wait
 * dialog, which deletes stale rows, and then setSysInfoView builds one ManageSysInfoView per row
 * in list_logout. A click sets removeNum and calls logoutSys, which posts to that row's logout URL
 * and reports back through myHandler. Message 0 shows the text in err; message 1 deletes the row
 * from the database, from both lists and from the layout.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.LogoutData;
import com.dalretro.miyaobao.db.DBManager;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.ManageSysInfoView;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.vo.ResultValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class ManagerLogoutActivity extends BaseActivity {
    private final String tag = "ManagerLogoutActivity";
    TextView textView;
    LinearLayout linearLayout;

    /**
     * Rows read from DBManager.query(); index i here matches index i in SysInfoViewList and the
     * i-th child of linearLayout, which is how removeNum addresses all three.
     */
    List<LogoutData>list_logout=null;
    DBManager dbManager;
    List<ManageSysInfoView>SysInfoViewList=new ArrayList<ManageSysInfoView>();
    private int removeNum;//点击注销的位置

    Handler myHandler;

    /**
     * Failure text written by logoutSys just before it sends message 0; the handler reads it when
     * showing the error dialog, so the write must come before the send.
     */
    private String err;

    @Override
    protected void initData() {
        super.initData();
        dbManager=new DBManager(this);
        list_logout=dbManager.query();
        // Message 0 reports a failed logout; message 1 arrives only after getlogoutInfo returned
        // without throwing, that is after the server answered result code "0".
        myHandler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //错误
                if (msg.what == 0) {
                    new MessageBox().ShowDialog(context, "提示", err);
                }
                //注销当前登录成功
                if (msg.what == 1) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new MessageBox().ShowDialog(context, "提示", "注销当前登录成功！");
                            dbManager.deleteOldData(list_logout.get(removeNum));
                            // list_logout, SysInfoViewList and the layout rows are pruned at the
                            // same index, so they stay index-aligned.
                            list_logout.remove(removeNum);
                            SysInfoViewList.remove(removeNum);
                            // While rows remain, only the clicked row's view is taken out. When
                            // the last row goes, the database is closed and the screen returns to
                            // MainActivity instead, and that last view is not removed from the
                            // layout.
                            if(list_logout.size()>0) {
                                linearLayout.removeViewAt(removeNum);
                            }else{
                                dbManager.closeDB();
                                startActivity(new Intent(ManagerLogoutActivity.this,MainActivity.class));
                                finish();
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_logout);

        textView=findViewById(R.id.text1);
        //检验系统是否在线
        new DlgWait().showWait(context, "正在加载数据...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    // A PNXClientException from the check is dropped here, so rows not yet checked
                    // when the error occurred stay in list_logout and are still shown.
                    checkLogout();
                } catch (PNXClientException e) {
                    return;
                }
            }
        });


        setSysInfoView();
    }

    /**
     * 检验系统是否在线
     */
    private void checkLogout() throws PNXClientException{
        try {

            // Each removal is followed by i-- so that the entry shifted into slot i is checked
            // next. With rows A, B, C and B's check URL null, B is removed at i=1, i drops to 0,
            // the loop raises it to 1 and C, now at index 1, is checked.
            for(int i=0;i<list_logout.size();i++) {
                String url=list_logout.get(i).getLogout_checkUrl();
                //如果查询url为空就删除
                if(url==null){
                    dbManager.deleteOldData(list_logout.get(i));
                    list_logout.remove(i);
                    i--;
                    continue;
                }
                String rdata= new HttpUtil().post(url, null);
                //如果服务器返回结果为空就删除
                if(rdata==null){
                    dbManager.deleteOldData(list_logout.get(i));
                    list_logout.remove(i);
                    i--;
                    continue;
                }
                ResultValue resultValue = new ResultValue(rdata);
                //返回结果为1就删除
                if (resultValue.getResultCode().equals("1")) {
                    dbManager.deleteOldData(list_logout.get(i));
                    list_logout.remove(i);
                    i--;
                }

            }
        } catch (HttpException e1) {
            throw new PNXClientException("CA10006", "网络连接失败。", e1);
        } catch (IOException e1) {
            throw new PNXClientException("CA10006", "网络连接失败。", e1);
        }catch (Exception e){
            throw new PNXClientException("CA10004", "网络连接失败。", e);
        }

    }


    /**
     * 把登录信息在页面显示
     */
    private void setSysInfoView(){
        linearLayout=findViewById(R.id.manage_LinearLayout);
        // The clicked button is found by comparing its id with the buttons in SysInfoViewList, not
        // by subtracting 100. With ids 100, 101 and 102, removing index 1 leaves ids 100 and 102
        // at indexes 0 and 1, and a click on 102 still resolves to i=1.
        View.OnClickListener myListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<SysInfoViewList.size();i++){
                    if(v.getId()==SysInfoViewList.get(i).button.getId()){
                        removeNum=i;
                        logoutSys();
                    }
                }
            }
        };

        // A null list adds no rows and leaves textView's text unchanged.
        if(list_logout!=null){
            if(list_logout.size()>0){//当注销表中有数据时，隐藏提示信息
                textView.setText("");
            }else{
                textView.setText("当前没有登录的系统。");
            }
            for(int i=0;i<list_logout.size();i++) {
                ManageSysInfoView view = new ManageSysInfoView(this);
                view.setSysInfo(list_logout.get(i));
                // Ids start at 100 and are unique only within this screen; they are not renumbered
                // after a removal.
                view.button.setId(100+i);//设置id
                view.button.setOnClickListener(myListener);
                linearLayout.addView(view);
                SysInfoViewList.add(view);
            }
        }
        //刷新
        ((ScrollView)findViewById(R.id.manage_scrollView)).refreshDrawableState();
    }

    /**
     * 注销系统
     */
    private void logoutSys(){
        new DlgWait().showWait(context, "正在注销当前登录...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    getlogoutInfo();
                    Log.i(tag,"注销当前登录成功");
                    myHandler.sendEmptyMessage(1);
                } catch (PNXClientException e) {
                    e.printStackTrace();
                    Log.i(tag,"注销当前登录失败");
                    err=e.getErrorDesc();
                    myHandler.sendEmptyMessage(0);
                }
            }
        });

    }
    /**
     *
     * 获取注销信息
     * @throws PNXClientException
     */
    public void getlogoutInfo() throws PNXClientException{
        try {
            String url=list_logout.get(removeNum).getLogout_url();

            String rdata=new HttpUtil().post(url, null);
            ResultValue resultValue = new ResultValue(rdata);

            // Only result code "0" counts as success. Any other code throws CA11000 with the
            // server's errMsg, or "注销失败。" when that message is empty.
            if (!resultValue.getResultCode().equals("0")) {
                throw new PNXClientException(
                        "CA11000",
                        CommonUtil.isEmpty(resultValue.getErrMsg()) ? "注销失败。"
                                : resultValue.getErrMsg());
            }
        }catch (PNXClientException e) {
            // Rethrown as is, so the CA11000 error above is not wrapped again as CA10004 by the
            // generic catch below.
            throw e;
        } catch (HttpException e) {
            throw new PNXClientException("CA10006", "网络连接失败。", e);
        } catch (IOException e) {
            throw new PNXClientException("CA10006", "网络连接失败。", e);
        }catch (Exception e){
            throw new PNXClientException("CA10004", "网络连接失败。", e);
        }
    }
    public void back(View view) {
        this.finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the screen through back(); all other keys go to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back(null);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
