/*
 * Turns certificate items into a JSON array string with one object per item, holding "ailas" and
 * "subject" in list order. If a JSONException occurs, the loop stops and the items already added
 * are still returned.
 */
package com.dalretro.miyaobao.util;

import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static String list2Str(List<PNXSelectCertItem> certs) {
        JSONArray array = new JSONArray();

        try {
            for (int i = 0; i < certs.size(); i++) {
                JSONObject json = new JSONObject();
                json.put("ailas", certs.get(i).getAilas());
                json.put("subject", certs.get(i).getSubject());
                array.put(json);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }

        return array.toString();
    }
}
