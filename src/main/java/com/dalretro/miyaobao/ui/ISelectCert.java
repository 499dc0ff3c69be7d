package com.dalretro.miyaobao.ui;

import com.dalretro.miyaobao.vo.PNXSelectCertItem;

/**
 * 选中的证书
 *
 */
public interface ISelectCert {
	/**
	 * 选中的证书
	 */
	void selectOtherCert(PNXSelectCertItem certItem);
}
