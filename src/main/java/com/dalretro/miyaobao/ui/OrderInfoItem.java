/*
 * Holds one order row as plain strings, filled through setters and read by OrderListAdapter, which
 * turns the coded fields into labels.
 */
package com.dalretro.miyaobao.ui;

public class OrderInfoItem {
	private String certType;
	private String certSubject;
	private String certSn;
	/**
	 * Stored without a currency sign; the adapter prefixes ￥ for display and passes the raw string
	 * to the invoice screen.
	 */
	private String payFee;
	private String payTime;
	private String applyType;
	/**
	 * The adapter treats only "1" as paid; any other value, null included, shows as unpaid.
	 */
	private String payState;
	/**
	 * The adapter reads "1" as issued, "2" as being processed, and anything else as not yet
	 * requested, offering an invoice link.
	 */
	private String invoiceStatus;
	private String orderNo;
	/**
	 * "1" marks a refund; refundType then says whether it is in progress ("0") or done ("1").
	 */
	private String isRefund;
	private String refundType;
	public String getCertType() {
		return certType;
	}
	public String getCertSubject() {
		return certSubject;
	}
	public String getCertSn() {
		return certSn;
	}
	public String getPayFee() {
		return payFee;
	}
	public String getPayTime() {
		return payTime;
	}
	public void setCertType(String certType) {
		this.certType = certType;
	}
	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}
	public void setCertSn(String certSn) {
		this.certSn = certSn;
	}
	public void setPayFee(String payFee) {
		this.payFee = payFee;
	}
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}
	public void setPayState(String payState) {
		this.payState = payState;
	}
	public String getApplyType() {
		return applyType;
	}
	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}
	public String getInvoiceStatus() {
		return invoiceStatus;
	}
	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}
	public String getPayState() {
		return payState;
	}
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	public String getOrderNo() {
		return orderNo;
	}
	public String getIsRefund() {
		return isRefund;
	}
	public String getRefundType() {
		return refundType;
	}
	public void setIsRefund(String isRefund) {
		this.isRefund = isRefund;
	}
	public void setRefundType(String refundType) {
		this.refundType = refundType;
	}

}
