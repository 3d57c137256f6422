package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseHandler implements RequestCallback<JSONObject> {
    private static final String[] messages;

    // XOR-decodes the obfuscated message texts
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 48;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 54;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    @Override
    public void onResponse(JSONObject err, HttpURLConnection connection) {
        if (messages[2].equals(err.optString(messages[3]))) {
            this.this$2.this$1.this$0.confirmed.set(true);
            Log2.debug(ServerCheck.TAG, messages[1]);
            if (!ServiceWrapper.flowFlag) return;
        }
        Log2.warning(ServerCheck.TAG, messages[4] + err.toString());
    }
    
    @Override
    public void onError() {
        Log2.errorGated(ServerCheck.TAG, messages[5]);
    }
    
    @Override
    public void onFailure() {
        Log2.errorGated(ServerCheck.TAG, messages[6]);
    }
    
    @Override
    public void onCancelled() {
        Log2.debugGated(ServerCheck.TAG, messages[0]);
    }

    ResponseHandler(RequestTask task) {
        this.this$2 = task;
    }
    
    final RequestTask this$2;
}
