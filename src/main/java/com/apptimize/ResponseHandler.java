/*
 * Handles the JSON reply to a request made by a RequestTask. When the reply's field named by
 * messages[3] equals messages[2], it sets the check's finished flag through the task chain and
 * logs at debug level; any other reply is logged as a warning with its full JSON text. Errors and
 * failures each log a gated error, and cancellation logs a gated debug line.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseHandler implements RequestCallback<JSONObject> {
    private static final String[] messages;

    // XOR-decodes the obfuscated message texts
    static {
        // Seven entries, indexed 0 to 6, each passed through the same five-key cycle and interned
        // before use.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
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
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        if (messages[2].equals(response.optString(messages[3]))) {
            this.task.task.check.finished.set(true);
            Log2.debug(DeveloperModeCheck.logTag, messages[1]);
            if (!Apptimize.w) return;
        }
        Log2.warning(DeveloperModeCheck.logTag, messages[4] + response.toString());
    }
    
    @Override
    public void onError() {
        Log2.errorGated(DeveloperModeCheck.logTag, messages[5]);
    }
    
    @Override
    public void onFailure() {
        Log2.errorGated(DeveloperModeCheck.logTag, messages[6]);
    }
    
    @Override
    public void onCancelled() {
        Log2.debugGated(DeveloperModeCheck.logTag, messages[0]);
    }

    ResponseHandler(RequestTask task) {
        this.task = task;
    }
    
    /**
     * The request task reached as task.task.check, whose finished flag is set on a matching reply.
     */
    final RequestTask task;
}
