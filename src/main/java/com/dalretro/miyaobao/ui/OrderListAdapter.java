/*
 * Renders a list of OrderInfoItem rows in a RecyclerView and links paid orders to invoice screens.
 * onCreateViewHolder inflates one row layout and the holder caches its nine TextViews;
 * onBindViewHolder fills them from the item at that position, mapping string codes to labels. A
 * paid order gets one of three invoice states: issued shows a green link and an extra row, and the
 * link opens InvoiceDetailActivity; pending shows text only; otherwise a red link opens
 * InvoiceActivity with the order number and fee. The list is kept by reference, so changes to it
 * show only after the adapter is notified.
 */
package com.dalretro.miyaobao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretro.miyaobao.Activity.InvoiceActivity;
import com.dalretro.miyaobao.Activity.InvoiceDetailActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;

import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderListViewHolder>{
    private List<OrderInfoItem> mList;
    private LayoutInflater mInflater;
    private Context context;
    private View view;
    private AppConfig app;

    public OrderListAdapter(Context context,List<OrderInfoItem> orderlist){
        this.context=context;
        this.mList=orderlist;
        mInflater = LayoutInflater.from(context);

    }
    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public OrderListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        view = mInflater.inflate(R.layout.view_order_list_item,
                parent, false);
        return new OrderListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderListViewHolder orderListViewHolder, final int position){
        final OrderInfoItem orderInfoItem = mList.get(position);
        TextView certSubjectView=orderListViewHolder.certSubjectView;
        TextView certSnView=orderListViewHolder.certSnView;
        TextView payFeeView=orderListViewHolder.payFeeView;
        TextView payTimeView=orderListViewHolder.payTimeView;
        TextView applyTypeView=orderListViewHolder.applyTypeView;
        TextView payStateView=orderListViewHolder.payStateView;
        TextView invoiceView=orderListViewHolder.invoiceView;
        TextView orderNoView=orderListViewHolder.orderNoView;
        TextView rowView=orderListViewHolder.rowView;
        certSubjectView.setText(orderInfoItem.getCertSubject());
        certSnView.setText(orderInfoItem.getCertSn());
        payFeeView.setText("￥"+orderInfoItem.getPayFee());
        payTimeView.setText(orderInfoItem.getPayTime());
        orderNoView.setText(orderInfoItem.getOrderNo());
        // Only "0" means a new certificate; any other value, null included, shows as a renewal.
        if("0".equals(orderInfoItem.getApplyType())){
            applyTypeView.setText("证书新制");
        }else{
            applyTypeView.setText("证书更新");
        }
        // A recycled row may still hold another order's invoice label, link and listener.
        invoiceView.setText("");
        invoiceView.setOnClickListener(null);
        rowView.setVisibility(View.GONE);
        // Only payState "1" counts as paid; unpaid rows keep the blank invoice cell and hidden row
        // set by the reset above.
        if("1".equals(orderInfoItem.getPayState())) {
            if("1".equals(orderInfoItem.getIsRefund())){        //是否退款: 0-否, 1-是
                // A refund in progress or completed shows only the state with no invoice action;
                // isRefund "1" with any other refundType gets the same invoice handling as an
                // order without a refund.
                if("0".equals(orderInfoItem.getRefundType())){  //退款类型：0-退款中  1-已退款
                    payStateView.setText("已支付(退费中)");
                }else if("1".equals(orderInfoItem.getRefundType())){
                    payStateView.setText("已支付(已退费)");
                }else{
                    payStateView.setText("已支付");
                    if("1".equals(orderInfoItem.getInvoiceStatus())){
                        invoiceView.setText("已开票");
                        invoiceView.setTextColor(Color.GREEN);
                        rowView.setVisibility(View.VISIBLE);
                        rowView.setTextColor(Color.GREEN);
                        // The detail screen receives only the order number.
                        invoiceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("orderNo",orderInfoItem.getOrderNo());
                                intent.setClass(context,InvoiceDetailActivity.class);
                                context.startActivity(intent);
                            }
                        });
                    }else if("2".equals(orderInfoItem.getInvoiceStatus())){
                        // No listener is set, so the reset above keeps the cell inert while the
                        // invoice is processed.
                        invoiceView.setText("已提交正在开票");
                    }else{
                        invoiceView.setText("开发票");
                        invoiceView.setTextColor(Color.RED);
                        invoiceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("orderNo",orderInfoItem.getOrderNo());
                                // The fee goes through as the raw string, without the ￥ prefix.
                                intent.putExtra("payFee",orderInfoItem.getPayFee());
                                intent.setClass(context,InvoiceActivity.class);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }else{
                // Same invoice handling as the refund fall-through branch above; a change to one
                // must be made in both.
                payStateView.setText("已支付");
                if("1".equals(orderInfoItem.getInvoiceStatus())){
                    invoiceView.setText("已开票");
                    invoiceView.setTextColor(Color.GREEN);
                    rowView.setVisibility(View.VISIBLE);
                    rowView.setTextColor(Color.GREEN);
                    invoiceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderNo",orderInfoItem.getOrderNo());
                            intent.setClass(context,InvoiceDetailActivity.class);
                            context.startActivity(intent);
                        }
                    });
                }else if("2".equals(orderInfoItem.getInvoiceStatus())){
                    invoiceView.setText("已提交正在开票");
                }else{
                    invoiceView.setText("开发票");
                    invoiceView.setTextColor(Color.RED);
                    invoiceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderNo",orderInfoItem.getOrderNo());
                            intent.putExtra("payFee",orderInfoItem.getPayFee());
                            intent.setClass(context,InvoiceActivity.class);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }else{
            payStateView.setText("未支付");
        }
    }

    /**
     * Finds each cell once per created row, so binding does not search the view tree again.
     */
    public class OrderListViewHolder extends RecyclerView.ViewHolder {
        TextView certSubjectView;
        TextView certSnView;
        TextView payFeeView;
        TextView payTimeView;
        TextView applyTypeView;
        TextView payStateView;
        TextView invoiceView;
        TextView orderNoView;
        TextView rowView;
        public OrderListViewHolder(View itemView) {
            super(itemView);
            applyTypeView=itemView.findViewById(R.id.applyType);
            certSubjectView = itemView.findViewById(R.id.certSubject);
            certSnView=itemView.findViewById(R.id.certSn);
            payFeeView=itemView.findViewById(R.id.payFee);
            payTimeView=itemView.findViewById(R.id.payTime);
            payStateView=itemView.findViewById(R.id.payState);
            invoiceView=itemView.findViewById(R.id.invoice);
            orderNoView=itemView.findViewById(R.id.orderNo);
            // Hidden on every bind and shown only for orders whose invoice is issued.
            rowView=itemView.findViewById(R.id.row);
        }
    }
}
