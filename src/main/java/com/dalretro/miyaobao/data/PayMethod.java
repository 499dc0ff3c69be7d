package com.dalretro.miyaobao.data;

/**
 * Both fields start as empty strings and are null only if a setter is given null.
 */
public class PayMethod {
	// 是否为聚合支付
	private String isAggregate = "";
	// 支付方式
	private String payType = "";

	/**
	 * @return the isAggregate
	 */
	public String getIsAggregate() {
		return isAggregate;
	}

	/**
	 * @return the payType
	 */
	public String getPayType() {
		return payType;
	}

	/**
	 * @param payType
	 *            the payType to set
	 */
	public void setPayType(String payType) {
		this.payType = payType;
	}

	public void setIsAggregate(String isAggregate) {
		this.isAggregate = isAggregate;
	}

}
