/*
 * Feeds a ListView from a list of CertOperate records. Each row view is built from view_operlist,
 * and getView fills its operator, sys, business and time text fields from the record at that
 * position. The adapter keeps the list passed to the constructor and reads it directly.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertOperate;

import java.util.ArrayList;

public class CertListViewAdapter extends BaseAdapter {
    ArrayList<CertOperate> certOperateArrayList=null;
    private LayoutInflater inflater;
    Context context;
    public CertListViewAdapter(Context context, ArrayList<CertOperate> certOperateArrayList) {
        this.context=context;
        this.certOperateArrayList = certOperateArrayList;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return certOperateArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return certOperateArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids stay stable only while the list order does
        // not change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView already has the view_operlist layout, so only new rows are
        // inflated. Every field is still set below because a recycled row holds another record's
        // text.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.view_operlist,null);
        }
        CertOperate certOperate=certOperateArrayList.get(position);
        TextView operator=convertView.findViewById(R.id.operator);
        operator.setText(certOperate.getOperator());
        TextView sys=convertView.findViewById(R.id.sys);
        sys.setText(certOperate.getSys());
        TextView business=convertView.findViewById(R.id.business);
        business.setText(certOperate.getBusiness());
        TextView time=convertView.findViewById(R.id.time);
        time.setText(certOperate.getTime());
        return convertView;
    }
}
