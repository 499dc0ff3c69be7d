/*
 * Posts URL-encoded form fields over HTTPS using a client certificate. getSocketFactory builds a
 * TLS context from two asset files: a PKCS12 store (client.pfx) supplies the client key, and a BKS
 * store (clientcert.bks) supplies the trusted server certificates. Both stores are opened with the
 * one pwd field. post encodes the parameters, installs that factory on a new connection for each
 * call, writes the body and returns the response text. Failures are printed and give "" from post
 * or null from getSocketFactory.
 */
package com.dalretro.miyaobao.certutil;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtil {

    /**
     * Connect timeout in milliseconds; no read timeout is set, so only the connection phase is
     * bounded.
     */
    private static int connectTimeOut = 10000;
    private static String pwd = "KEYSTORE_PASSWORD";

    public String post(String actionUrl, Map<String, String> params,Context context) {
        String params_str = "";
        // Builds "k1=v1&k2=v2" in the map's key order, with each key and value passed through
        // Uri.encode; for example, {name: "a b"} becomes "name=a%20b". The trailing "&" is cut at
        // its last index, and null or empty params leave params_str empty.
        if (null != params && params.size() > 0) {
            String tempParams = "";
            for (String key : params.keySet()) {
                tempParams += Uri.encode(key) + "=" + Uri.encode(params.get(key)) + "&";
            }
            int split = tempParams.lastIndexOf("&");
            params_str = tempParams.substring(0, split);
        }
        String result = "";
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(actionUrl);
            conn = (HttpsURLConnection) url.openConnection();
            // A null factory from getSocketFactory makes this setter throw, and the outer catch
            // turns that into an empty result.
            conn.setSSLSocketFactory(getSocketFactory(context));
            // The verifier only forwards to the platform default, so the host name must still
            // match the server certificate.
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeOut);
            conn.setRequestProperty("contentType",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The body is written only when there are parameters; with none, the POST carries no
            // body.
            if (!"".equals(params_str)) {
                byte[] bs = params_str.getBytes("UTF-8");
                conn.getOutputStream().write(bs);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            }
            // Any status other than 200 returns "", the same as a failure, so callers cannot tell
            // a server error from a network error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = new BufferedInputStream(conn
                        .getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(
                        new InputStreamReader(responseStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line = "";
                try {
                    // readLine drops line breaks, so a multi-line body comes back joined into one
                    // line.
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                result = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private SSLSocketFactory getSocketFactory(Context context) {


        try {

            // 取得SSL的SSLContext实例
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // 此处获取pfx里面的私钥和证书
            KeyStore mKeyStore = KeyStore.getInstance("PKCS12");
            // The same pwd opens this PKCS12 store and unlocks its private key in
            // mKeyManagerFactory.init, so both must share one password.
            mKeyStore.load(context.getAssets().open("client.pfx"), pwd.toCharArray());

            KeyManagerFactory mKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            mKeyManagerFactory.init(mKeyStore, pwd.toCharArray());

            KeyManager[] mKeyManagers = mKeyManagerFactory.getKeyManagers();

            //此处获取文件里面的证书信息
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // The certificates in this BKS store are what the TrustManagerFactory accepts from the
            // server; the client identity comes only from client.pfx.
            keyStore.load(context.getAssets().open("clientcert.bks"), pwd.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(keyStore);


            // A null SecureRandom makes the context use the default source of randomness.
            sslContext.init(mKeyManagers, trustManagerFactory.getTrustManagers(), null);


            return sslContext.getSocketFactory();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Reached on any of the caught exceptions, such as a missing asset file or a wrong
        // password.
        return null;
    }
}
