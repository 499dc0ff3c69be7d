/*
 * Converts certificate records (PNXSelectCertItem) into display rows and holds each row's fields
 * and button listeners. getTestingList walks the input in order and switches on each record's
 * status string. Status "0" gets validity text, a day count, and holder and issuer names taken
 * from the subject and issuer strings. Status "1" gets subject, whitelist id, name and algorithm.
 * Status "2" gets serial, validity text and a day count. Status "3" and any other value add no
 * row. getGapCount separately counts the calendar days between two dates.
 */
package com.dalretro.miyaobao.ui;

import android.view.View;

import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Item {
    private String userType;// 证书类型
    private String beginTime;// 开始时间
    private String endTime;// 结束时间
    /**
     * Days until the certificate's notAfter, set by getTestingList and never negative there;
     * status "0" counts a partial day as whole and status "2" drops it.
     */
    private int remainingTime;// 剩余时间
    private String signAlg;// 摘要算法
    private String certSubject;// 使用者
    private String certIdNum;// 证书编号
    private String name;// 证书持有者
    private String organizationName;// 证书颁发机构
    private String certAlgContent;// 证书算法内容
    /**
     * Keeps the source record so later code can reach every original field; it is read and written
     * through getPNXSelectCertItem/setPNXSelectCertItem, not getCert.
     */
    private PNXSelectCertItem cert;// 返回证书
    private String whiteId;// 待生成证书id
    /**
     * getTestingList copies this unchanged from the source record's status.
     */
    private String certStatus; // 0:已签发证书 1：待生成证书 2：可申请用户证书

    // 按钮监听器
    private View.OnClickListener requestBtnClickListener;//已签发证书申请按钮
    private View.OnClickListener updateBtnClickListener;//已签发证书变更按钮
    private View.OnClickListener revokeBtnClickListener;//已签发证书申报按钮
    private View.OnClickListener applyBtnClickListener;//可申请证书申请按钮
    private View.OnClickListener reissueBtnClickListener;//重新签发按钮
    private View.OnClickListener changeBtnClickListener;//变更按钮
    public Item() {
    }

    /**
     * Used only for status "0" rows; whiteId and all six listeners stay null until their setters
     * are called.
     */
    public Item(String userType, String beginTime, String endTime, int remainingTime, String signAlg, String certSubject,
                String certIdNum, String name, String organizationName, String certAlgContent,
                PNXSelectCertItem cert, String certStatus) {
        this.userType = userType;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.remainingTime = remainingTime;
        this.signAlg = signAlg;
        this.certSubject = certSubject;
        this.certIdNum = certIdNum;
        this.name = name;
        this.organizationName = organizationName;
        this.certAlgContent = certAlgContent;
        this.cert = cert;
        this.certStatus = certStatus;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public String getCertSubject() {
        return certSubject;
    }

    public void setCertSubject(String certSubject) {
        this.certSubject = certSubject;
    }

    public String getCertIdNum() {
        return certIdNum;
    }

    public void setCertIdNum(String certIdNum) {
        this.certIdNum = certIdNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getCertAlgContent() {
        return certAlgContent;
    }

    public void setCertAlgContent(String certAlgContent) {
        this.certAlgContent = certAlgContent;
    }

    public PNXSelectCertItem getPNXSelectCertItem() {
        return cert;
    }

    public void setPNXSelectCertItem(PNXSelectCertItem cert) {
        this.cert = cert;
    }

    public String getWhiteId() {
        return whiteId;
    }

    public void setWhiteId(String whiteId) {
        this.whiteId = whiteId;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }
    public View.OnClickListener getRequestBtnClickListener() {
        return requestBtnClickListener;
    }

    public void setRequestBtnClickListener(View.OnClickListener requestBtnClickListener) {
        this.requestBtnClickListener = requestBtnClickListener;
    }

    public View.OnClickListener getUpdateBtnClickListener() {
        return updateBtnClickListener;
    }

    public void setUpdateBtnClickListener(View.OnClickListener updateBtnClickListener) {
        this.updateBtnClickListener = updateBtnClickListener;
    }

    public View.OnClickListener getRevokeBtnClickListener() {
        return revokeBtnClickListener;
    }

    public void setRevokeBtnClickListener(View.OnClickListener revokeBtnClickListener) {
        this.revokeBtnClickListener = revokeBtnClickListener;
    }

    public View.OnClickListener getApplyBtnClickListener() {
        return applyBtnClickListener;
    }

    public void setApplyBtnClickListener(View.OnClickListener applyBtnClickListener) {
        this.applyBtnClickListener = applyBtnClickListener;
    }
    public View.OnClickListener getReissueBtnClickListener() {
        return reissueBtnClickListener;
    }

    public void setReissueBtnClickListener(View.OnClickListener reissueBtnClickListener) {
        this.reissueBtnClickListener = reissueBtnClickListener;
    }
    public View.OnClickListener getChangeBtnClickListener() {
        return changeBtnClickListener;
    }

    public void setChangeBtnClickListener(View.OnClickListener changeBtnClickListener) {
        this.changeBtnClickListener = changeBtnClickListener;
    }
    /**
     * Requires a non-null list whose records all have a non-null status, because a switch on a
     * null String throws NullPointerException. Output keeps input order but can be shorter than
     * the input, since status "3" and unknown statuses are dropped.
     */
    public static ArrayList<Item> getTestingList(List<PNXSelectCertItem> list) {
        ArrayList<Item> items = new ArrayList<>();
        for (PNXSelectCertItem listData : list) {
            Item item;
            String certType;
            String signAlg = "";
            switch (listData.getCertStatus()) {
                case "0":// 证书签发
                    // Any certType other than exactly "userinfo", including null, is shown as 企业
                    // (enterprise).
                    if (!"userinfo".equals(listData.getCertType())) {
                        certType = "企业";
                    } else {
                        certType = "个人";
                    }

                    String certAlgContent = "";
                    // certAlg must contain "--" with text after it, or split[1] throws
                    // ArrayIndexOutOfBoundsException; "A--" also throws because split drops the
                    // trailing empty piece. "A--B" gives "A(B)".
                    String[] split = listData.getCertAlg().split("--");
                    certAlgContent = split[0] + "(" + split[1] + ")";
                    // RSA is tested first, so a value containing both names is treated as RSA. The
                    // "A(B)" form built above is kept only when neither RSA nor SM2 appears.
                    if (listData.getCertAlg().contains("RSA")) {// RSA
                        signAlg = "SHA256";
                        certAlgContent = "RSA";
                    } else if (listData.getCertAlg().contains("SM2")) {// SM2
                        signAlg = "SM3";
                        certAlgContent = "SM2";
                    }
                    // Start and end are copied as text behind a label, without parsing or
                    // reformatting.
                    String beginTime = "始: " + listData.getStartTime();
                    String endTime = "止: " + listData.getEndTime();
                    Date endDate = new Date();
                    // getCertEntry() must be non-null; notAfter is compared with the current
                    // device time.
                    Date notAfter = listData.getCertEntry().getNotAfter();
                    long betweencnt = notAfter.getTime() - endDate.getTime();
                    // Whole days left are truncated toward zero, then one is added, so a partial
                    // last day counts: 36 hours left gives 1 + 1 = 2. Once notAfter has passed
                    // it is 0.
                    int remainingTime = (int) (betweencnt / (24 * 60 * 60 * 1000)) + 1;
                    if (betweencnt <= 0) {
                        remainingTime = 0;
                    }
                    String caName = listData.getSubject();
                    String certPerson = "";
                    String certIdNum = listData.getSerialNum();
                    String[] apply = caName.split(",");
                    // There is no break, so the last segment containing "CN=" wins. replace strips
                    // every "CN=", and the space after a comma stays: "O=X, CN=Bob" gives " Bob".
                    // With no match, certPerson stays "".
                    for (int j = 0; j < apply.length; j++) {
                        if (apply[j].contains("CN=")) {
                            certPerson = apply[j].replace("CN=", "");
                        }
                    }
                    String certOrganName = "";
                    String issuer = listData.getIssuer();
                    String[] issuerChange = issuer.split(",");
                    // The issuer string follows the same last-CN rule, and the result becomes the
                    // organization name.
                    for (int k = 0; k < issuerChange.length; k++) {
                        if (issuerChange[k].contains("CN=")) {
                            certOrganName = issuerChange[k].replace("CN=", "");
                        }
                    }
                    // The full subject string is stored as certSubject, and the holder name goes
                    // in name.
                    item = new Item(certType, beginTime, endTime, remainingTime, signAlg, caName, certIdNum,
                            certPerson, certOrganName, certAlgContent, listData, listData.getCertStatus());
                    items.add(item);
                    break;
                case "1":// 白名单
                    // Whitelist rows get no times, serial or day count, so those stay null or 0.
                    item = new Item();
                    item.setCertStatus(listData.getCertStatus());
                    if (!"userinfo".equals(listData.getCertType())) {
                        certType = "企业";
                    } else {
                        certType = "个人";
                    }
                    item.setUserType(certType);
                    item.setCertSubject(listData.getSubject());
                    item.setWhiteId(listData.getWhiteId());
                    // If certAlg names neither RSA nor SM2, signAlg and certAlgContent stay null
                    // here, whereas case "0" falls back to the "A(B)" text.
                    if (listData.getCertAlg().contains("RSA")) {// RSA
                        item.setSignAlg("SHA256");
                        item.setCertAlgContent("RSA");
                    } else if (listData.getCertAlg().contains("SM2")) {// SM2
                        item.setSignAlg("SM3");
                        item.setCertAlgContent("SM2");
                    }

                    String name1 = listData.getSubject();
                    String[] apply1 = name1.split(",");
                    // setName runs only on a match, so a subject without "CN=" leaves name null.
                    // As in case "0", the last match wins.
                    for (int j = 0; j < apply1.length; j++) {
                        if (apply1[j].contains("CN=")) {
                            name1 = apply1[j].replace("CN=", "");
                            item.setName(name1);
                        }
                    }
                    item.setPNXSelectCertItem(listData);
                    items.add(item);
                    break;
                case "2":// 申请证书
                    item = new Item();
                    item.setPNXSelectCertItem(listData);
                    item.setCertStatus(listData.getCertStatus());
                    if (!"userinfo".equals(listData.getCertType())) {
                        certType = "企业";
                    } else {
                        certType = "个人";
                    }
                    item.setUserType(certType);
                    item.setCertSubject(listData.getSubject());
                    item.setCertIdNum(listData.getSerialNum());
                    // beginTime, endTime, notAfter, betweencnt and remainingTime are declared
                    // under case "0" but share the switch block's scope, so here they are only
                    // assigned. Wrapping each case in braces would require fresh declarations.
                    beginTime = "始: " + listData.getStartTime();
                    item.setBeginTime(beginTime);
                    endTime = "止: " + listData.getEndTime();
                    item.setEndTime(endTime);
                    Date date = new Date();
                    notAfter = listData.getCertEntry().getNotAfter();
                    betweencnt = notAfter.getTime() - date.getTime();
                    // Unlike case "0", no day is added: 36 hours left gives 1 and 20 hours gives
                    // 0. The clamp then turns any negative count into 0.
                    remainingTime = (int) (betweencnt / (24 * 60 * 60 * 1000));
                    if (remainingTime <= 0) {
                        remainingTime = 0;
                    }
                    item.setRemainingTime(remainingTime);// 剩于天数
                    String name = listData.getSubject();
                    String[] apply2 = name.split(",");
                    for (int j = 0; j < apply2.length; j++) {
                        if (apply2[j].contains("CN=")) {
                            name = apply2[j].replace("CN=", "");
                            item.setName(name);
                        }
                    }
                    if (listData.getCertAlg().contains("RSA")) {// RSA
                        item.setSignAlg("SHA256");
                        item.setCertAlgContent("RSA");
                    } else if (listData.getCertAlg().contains("SM2")) {// SM2
                        item.setSignAlg("SM3");
                        item.setCertAlgContent("SM2");
                    }
                    items.add(item);
                    break;

                // Status "3" deliberately adds no row.
                case "3":
                    break;
            }
        }
        return items;
    }

    /**
     * 功能描述：两个日期相差天数
     *
     * @param startDate 开始日期
     * @param endDate   截至日期
     * @return int 相差天数
     */
    public static int getGapCount(Date startDate, Date endDate) {
        // Both dates are moved to midnight in the default time zone, so the time of day is
        // ignored. For example, 23:00 on one day to 01:00 on the next counts as 1, and an endDate
        // before startDate gives a negative result.
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        // Integer division of the millisecond difference truncates toward zero.
        return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

}
