/*
 * Edits the optional invoice details (company address, phone, opening bank, account number and
 * remarks) and hands them back to the caller as an activity result. onCreate fills each EditText
 * from the matching intent extra and shows a length counter against a fixed maximum. TextWatchers
 * keep the counters and the String fields current while the user types. Both the confirm button
 * and back, by key or by view, read all five fields trimmed and finish with
 * MORE_STATE_RESULT_CODE, so edits are returned on either exit.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretro.miyaobao.R;

public class InvoiceMoreActivity extends BaseActivity {
    /**
     * Sent on both exits instead of RESULT_OK, so a caller matching this code receives the fields
     * whether the user confirmed or went back.
     */
    public static final int MORE_STATE_RESULT_CODE = 100;
    private String tag = InvoiceMoreActivity.class.getSimpleName();


    String address;//公司地址
    EditText addressEdit;
    TextView addressCountView;
    String phone;//电话
    EditText phoneEdit;
    TextView phoneCountView;
    String openingBank;//开户行
    EditText openingBankEdit;
    TextView openingBankCountView;
    String accountNumber;//银行账号
    EditText accountNumberEdit;
    TextView accountNumberCountView;
    String remarks;//备注
    EditText remarksEdit;
    TextView remarksCountView;

    Button invoiceMoreButton;

    @Override
    protected void initData() {
        // Adds nothing to the base setup; all loading happens in onCreate.
        super.initData();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_more);
        addressCountView = findViewById(R.id.addressCount);
        phoneCountView = findViewById(R.id.phoneCount);
        openingBankCountView = findViewById(R.id.openingBankCount);
        accountNumberCountView = findViewById(R.id.accountNumberCount);
        remarksCountView = findViewById(R.id.remarksCount);
        addressEdit = findViewById(R.id.address);
        phoneEdit = findViewById(R.id.phone);
        openingBankEdit = findViewById(R.id.openingBank);
        accountNumberEdit = findViewById(R.id.accountNumber);
        remarksEdit = findViewById(R.id.remarks);
        invoiceMoreButton = findViewById(R.id.invoice_more_button);

        // A missing extra is null; a null or empty value leaves both the field and its counter at
        // the layout's initial content.
        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        phone = intent.getStringExtra("phone");
        openingBank = intent.getStringExtra("openingBank");
        accountNumber = intent.getStringExtra("accountNumber");
        remarks = intent.getStringExtra("remarks");

        if(address != null && !"".equals(address)){
            addressEdit.setText(address);
            // Example: an address of "ABC" shows "3/50". The limits 50, 12, 30, 20 and 80 are only
            // displayed; nothing in this class stops longer input.
            addressCountView.setText(address.length()+"/50");
        }

        if(phone != null && !"".equals(phone)){
            phoneEdit.setText(phone);
            phoneCountView.setText(phone.length()+"/12");
        }

        if(openingBank != null && !"".equals(openingBank)){
            openingBankEdit.setText(openingBank);
            openingBankCountView.setText(openingBank.length()+"/30");
        }

        if(accountNumber != null && !"".equals(accountNumber)){
            accountNumberEdit.setText(accountNumber);
            accountNumberCountView.setText(accountNumber.length()+"/20");
        }

        if(remarks != null && !"".equals(remarks)){
            remarksEdit.setText(remarks);
            remarksCountView.setText(remarks.length()+"/80");
        }

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The EditText already holds the new text when onTextChanged fires, so typing a
                // 13th digit into phone shows "13/12".
                int len = addressEdit.getText().length();
                addressCountView.setText(len+"/50");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored untrimmed here; both exits trim again before returning the values.
                address = addressEdit.getText().toString();
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = phoneEdit.getText().length();
                phoneCountView.setText(len+"/12");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phone = phoneEdit.getText().toString();
            }
        });

        openingBankEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = openingBankEdit.getText().length();
                openingBankCountView.setText(len+"/30");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                openingBank = openingBankEdit.getText().toString();
            }
        });

        accountNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = accountNumberEdit.getText().length();
                accountNumberCountView.setText(len+"/20");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                accountNumber = accountNumberEdit.getText().toString();
            }
        });

        remarksEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = remarksEdit.getText().length();
                remarksCountView.setText(len+"/80");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                remarks = remarksEdit.getText().toString();
            }
        });

        invoiceMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming happens only on exit, so "  Road 5 " is returned as "Road 5" and a
                // blank field as "", never null.
                address = addressEdit.getText().toString().trim();
                phone = phoneEdit.getText().toString().trim();
                openingBank = openingBankEdit.getText().toString().trim();
                accountNumber = accountNumberEdit.getText().toString().trim();
                remarks = remarksEdit.getText().toString().trim();

                Intent intent = new Intent();
                intent.putExtra("address",address);
                intent.putExtra("phone",phone);
                intent.putExtra("openingBank",openingBank);
                intent.putExtra("accountNumber",accountNumber);
                intent.putExtra("remarks",remarks);
                // The result must be set before finish for the caller to receive it.
                setResult(MORE_STATE_RESULT_CODE, intent);
                finish();
            }
        });
    }

    /**
     * 点击事件
     */
    public void back(View view) {

        // Same output as the confirm button, so leaving by back still returns every edit.
        address = addressEdit.getText().toString().trim();
        phone = phoneEdit.getText().toString().trim();
        openingBank = openingBankEdit.getText().toString().trim();
        accountNumber = accountNumberEdit.getText().toString().trim();
        remarks = remarksEdit.getText().toString().trim();

        Intent intent = new Intent();
        intent.putExtra("address",address);
        intent.putExtra("phone",phone);
        intent.putExtra("openingBank",openingBank);
        intent.putExtra("accountNumber",accountNumber);
        intent.putExtra("remarks",remarks);
        setResult(MORE_STATE_RESULT_CODE, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming the key routes back through back(null) so the result is always set before the
        // activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
