/*
 * Collects invoice details for one order and posts them to a server, then returns to the order
 * list on success. onCreate reads orderNo and payFee from the launching intent and wires the
 * head-type radios, the "more" link and the submit button. The "more" link opens
 * InvoiceMoreActivity with the current extra fields, and onActivityResult copies the edited values
 * back. submitInvoice checks the fields in a fixed order, sends them inside a wait dialog and
 * reports the outcome through myHandler. initData must run first, because it creates myHandler and
 * builds the full request path.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InvoiceActivity extends BaseActivity {

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult to
	 * recognise the reply from InvoiceMoreActivity.
	 */
	public static final int MORE_STATE_CODE = 200;

	private String tag = "InvoiceActivity";
	
	/**
	 * Holds only the path suffix until initData prefixes it with app.caPath; the post in
	 * submitInvoice uses the combined value.
	 */
	private String saveInvoicePath = "saveFpinvoice";
	
    RelativeLayout taxNoLayout;
    RelativeLayout emailLayout;
    RadioGroup headTypeGroup;

    RadioButton corporationTypeRadio;
    RadioButton userTypeRadio;
    
    TextView moreView;
    TextView payFeeView;

    EditText invoiceHeadEdit;
    EditText taxNoEdit;
    EditText emailEdit;

    Button invoiceButton;
    
    //订单编号
    String orderNo;
    //发票个人还是公司类型标识
    String headType;
    //发票基本信息
    String invoiceType;
    String invoiceHead;
    String taxNo;
    String email;
    //发票更详细信息
    String address;
    String phone;
    String openingBank;
    String accountNumber;
    String remarks;
    //所需支付金额
    String payFee;
    
    private Handler myHandler; 
    
    @Override
	protected void initData() {
    	super.initData();
		saveInvoicePath = app.caPath+saveInvoicePath;
		
		// The handler receives the two outcomes of the submit request. what 0 means success: it
		// shows the toast, opens OrderListActivity and finishes this screen. what 1 means failure:
		// it only shows the text carried in obj.
		myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//提交成功
				if(msg.what==0){
					showToast((String)msg.obj);
					//提交开票信息后跳转到订单列表
					Intent intent = new Intent(getApplicationContext(), OrderListActivity.class);
					startActivity(intent);
					finish();
				}
				if(msg.what==1){
					showToast((String)msg.obj);
				}
			}
		};
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        taxNoLayout = findViewById(R.id.taxNoLayout);
        emailLayout = findViewById(R.id.emailLayout);
        headTypeGroup = findViewById(R.id.headTypeGroup);
        corporationTypeRadio = findViewById(R.id.corporationType);
        userTypeRadio = findViewById(R.id.userType);
        moreView = findViewById(R.id.more);
        payFeeView = findViewById(R.id.payFee);
        invoiceHeadEdit = findViewById(R.id.invoiceHead);
        taxNoEdit = findViewById(R.id.taxNo);
        emailEdit = findViewById(R.id.email);
        invoiceButton = findViewById(R.id.invoice_button);
        // 定义button点击事件
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提交开票信息
            	submitInvoice();
            }
        });

        Intent intent = getIntent();
        //订单编号
        orderNo = intent.getStringExtra("orderNo");
        //所需支付金额
        payFee = intent.getStringExtra("payFee");
        
        //为单选组件注册事件
        headTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching to the corporation head resets invoiceType to "general" and clears the
                // tax number text and the four bank fields, so values typed earlier are not sent.
                // remarks is kept, and the taxNo field is filled again from the edit box at submit
                // time.
                if (corporationTypeRadio.getId() == checkedId) {
                	//判断发票个人还是公司类型标识
                    headType = "corporation";
                    //新的开票类型赋值为默认值
                    invoiceType = "general";
                    
                    //将隐藏前的输入框置空
                    taxNoEdit.setText("");
                    moreView.setText("");
                    address = "";
                    phone = "";
                    openingBank = "";
                    accountNumber = "";

                    taxNoLayout.setVisibility(View.VISIBLE);
                } else if (userTypeRadio.getId() == checkedId) {
                    // The personal head hides the tax number row and also sets taxNo to "", so the
                    // request sends an empty tax number for this type.
                    taxNoLayout.setVisibility(View.GONE);
                    
                    //判断发票个人还是公司类型标识
                    headType = "user";
                    //新的开票类型赋值为默认值
                    invoiceType = "general";
                    
                    //将隐藏前的输入框置空
                    taxNoEdit.setText("");
                    taxNo = "";
                    moreView.setText("");
                    address = "";
                    phone = "";
                    openingBank = "";
                    accountNumber = "";

                    //显示邮箱
                    emailLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        //设置支付金额
        payFeeView.setText(payFee+"元");

        //点击查看更多，跳转到发票更多信息
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置跳出界面数据以便回显
                Intent intent = new Intent();
                // Sends the current values so the next screen can show them again; fields never
                // set go as null extras.
                intent.putExtra("address",address);
                intent.putExtra("phone",phone);
                intent.putExtra("openingBank",openingBank);
                intent.putExtra("accountNumber",accountNumber);
                intent.putExtra("remarks",remarks);
                intent.setClass(context, InvoiceMoreActivity.class);
                startActivityForResult(intent, MORE_STATE_CODE);
            }
        });
    }

    //子页面返回这个页面的回调函数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a reply carrying InvoiceMoreActivity's result code is read, so a reply with any
        // other result code leaves the stored fields as they were.
        if (requestCode == MORE_STATE_CODE && resultCode == InvoiceMoreActivity.MORE_STATE_RESULT_CODE) {
            //获取回显数据
            address = data.getStringExtra("address");
            phone = data.getStringExtra("phone");
            openingBank = data.getStringExtra("openingBank");
            accountNumber = data.getStringExtra("accountNumber");
            remarks = data.getStringExtra("remarks");

            // 判断填写了几项内容
            int len = 0;
            // Counts the non-empty fields out of the five. For example, with address and phone
            // filled and the rest empty or null, len is 2 and the label reads "共5项 已填写2项".
            if (address != null && !"".equals(address))
                len++;
            if (phone != null && !"".equals(phone))
                len++;
            if (openingBank != null && !"".equals(openingBank))
                len++;
            if (accountNumber != null && !"".equals(accountNumber))
                len++;
            if (remarks != null && !"".equals(remarks))
                len++;

            //判断是否填写内容，如果是则设置更多信息右侧显示对应的条数，否则为空
            if (len != 0) {
                moreView.setText("共5项 已填写"+len+"项");
            } else {
                moreView.setText("");
            }
        }
    }

    public void submitInvoice() {
    	// Checks run in order and stop at the first failure with a toast, so nothing is sent until
    	// every check passes. A head type exists only after a radio was chosen.
    	if(headType==null||"".equals(headType)){
    		showToast("请选择抬头类型");
			return;
    	}
    	
    	//公司抬头需校验发票类型和税号
        if ("corporation".equals(headType)) {
        	//判断开票信息是否必填
        	if(invoiceType==null||"".equals(invoiceType)){
        		showToast("请选择发票类型");
    			return;
        	}
        	
        	//专用发票，需要填写地址、电话、开户行、账号
        	if("special".equals(invoiceType)){
        		// A special invoice needs all four bank details, checked in this order: address,
        		// phone, bank, account.
        		if(CommonUtil.isEmpty(address)){
        			showToast("地址不能为空");
        			return;
        		}
        		if(CommonUtil.isEmpty(phone)){
        			showToast("电话不能为空");
        			return;
        		}
        		if(CommonUtil.isEmpty(openingBank)){
        			showToast("开户行不能为空");
        			return;
        		}
        		if(CommonUtil.isEmpty(accountNumber)){
        			showToast("账号不能为空");
        			return;
        		}
        	}
        	//获取输入的纳税号
        	taxNo = taxNoEdit.getText().toString().trim();
    		//校验纳税号
        	if(CommonUtil.isEmpty(taxNo)){
        		showToast("税号不能为空");
    			return;
        	}
        }
        
        //获取输入的内容
    	invoiceHead = invoiceHeadEdit.getText().toString().trim();
        // The head text is needed for every invoice. The email is needed for every invoice type
        // except "special", and it must pass isEmail.
        email = emailEdit.getText().toString().trim();
        
        //校验发票抬头
    	if(CommonUtil.isEmpty(invoiceHead)){
    		showToast("发票抬头不能为空");
			return;
    	}
    	//专用发票，邮箱可以为空
		if(!"special".equals(invoiceType)){
			//校验邮箱
	    	if(CommonUtil.isEmpty(email)){
	    		showToast("电子邮箱不能为空");
				return;
			} else if (!isEmail(email)) {
				showToast("请输入正确的电子邮箱");
				return ;
			}
		}
		
		// The wait dialog runs waitDo while showing the message. The result reaches the screen
		// only as a message posted to myHandler.
		new DlgWait().showWait(context, "正在提交开票信息.", new DlgWait.WaitDo()
        {
			@Override
			public void waitDo()
            {
				try{
					//请求参数
					Map<String,String> postMap = new HashMap<String,String>();
					// A null field is replaced by "", so the request always carries all eleven
					// keys.
					postMap.put("orderNo", orderNo==null?"":orderNo);
					postMap.put("headType", headType==null?"":headType);
					postMap.put("invoiceType", invoiceType==null?"":invoiceType);
					postMap.put("invoiceHead", invoiceHead==null?"":invoiceHead);
					postMap.put("taxNo", taxNo==null?"":taxNo);
					postMap.put("email", email==null?"":email);
					
					postMap.put("address", address==null?"":address);
					postMap.put("phone", phone==null?"":phone);
					postMap.put("openingBank", openingBank==null?"":openingBank);
					postMap.put("accountNumber", accountNumber==null?"":accountNumber);
					postMap.put("remarks", remarks==null?"":remarks);
					
					//发送提交开票信息请求
					String result = new HttpUtil().post(saveInvoicePath, postMap);
					//判断结果是否正常
					if(result==null||"".equals(result)){
						Message message=new Message();
						message.what = 1;
						message.obj = "开票信息提交失败";
						myHandler.sendMessage(message);
					} else if(new JSONObject(result).getString("flag").equals("0")){
						Message message=new Message();
						message.what = 0;
						message.obj = "开票信息提交成功";
						myHandler.sendMessage(message);
					}else{
						Message message=new Message();
						message.what = 1;
						message.obj = new JSONObject(result).getString("message");
						myHandler.sendMessage(message);
					}
				}catch(Exception ex){
					ex.printStackTrace();
					Message message=new Message();
					message.what = 1;
					message.obj = "开票信息提交失败";
					myHandler.sendMessage(message);
				}
            }
        });
    }

    //判断邮箱是否合法
    public boolean isEmail(String email) {
        // matches() needs the whole string to fit the pattern, including a dot and word characters
        // after the domain. For example, "a.b@c-d.com" passes, while "ab@c" fails because no ".xx"
        // follows "c".
        String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    // 点击返回按钮触发的事件
    public void back(View view) {
    	//跳转到订单列表
		Intent intent = new Intent(getApplicationContext(), OrderListActivity.class);
		// Opens a new order list screen rather than returning to the previous one, then closes
		// this one. The view argument is unused, so onKeyDown can pass null.
		startActivity(intent);
		finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (true is returned), so the default finish does not run and
        // back() handles the navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
