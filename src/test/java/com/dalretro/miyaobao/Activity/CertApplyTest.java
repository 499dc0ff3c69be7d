/*
 * Drives one certificate application from the "my certificates" tab: a signed-up user opens the
 * menu, enters an authorisation password on the apply screen and submits. The test then checks
 * that the key store, the test CA server and the app's database agree on the single issued
 * certificate, and that the server marked it confirmed.
 */
package com.dalretro.miyaobao.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import caserver.CaServer;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.dalretro.miyaobao.AppTest;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.data.CertInfo;

import java.util.List;

import org.junit.Test;

/** Apply for a new personal certificate from the "my certificates" tab. */
public class CertApplyTest extends AppTest {

    @Test
    public void appliesForCertificate() throws Exception {
        signedUpUser("13800000005", "张三", "110101199003071234");
        MainActivity main = main(1);
        click(main.findViewById(R.id.btn_menu));
        ApplyAddActivity apply = next(ApplyAddActivity.class);
        ((EditText) apply.findViewById(R.id.et_auth_pwd)).setText("Aa111111");
        click(apply.findViewById(R.id.btn_apply));
        // The apply request runs asynchronously, so the test waits on app.certlist and reads the
        // key store only after it holds exactly one entry.
        waitFor(() -> app.certlist != null && app.certlist.size() == 1);

        List<CertEntry> certs = app.certSupport.getCertList();
        assertEquals(1, certs.size());
        // The serial is read from the key store and used to look up the server's record, so the
        // two must match for this lookup to succeed.
        CaServer.Cert issued = server.cert(certs.get(0).getStringSerialNumber());
        assertEquals("CN=张三,OU=110101199003071234,O=个人用户,C=CN", issued.subject);
        assertTrue(issued.confirmed);
        List<CertInfo> rows = app.getDBCertInfoByIdCard("110101199003071234");
        assertEquals(issued.certSn, rows.get(0).getCertSN());
    }
}
