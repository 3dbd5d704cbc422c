/*
 * Holds counts of merchants, agents and tellers, filled from a JSON object by BuildFromJSON.
 */
package com.garnelin.kwikpay.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MapCounts {

    public long MerchantCount = 0L;
    public long AgentCount = 0L;
    public long TellerCount = 0L;

    /**
     * Keys missing from the object keep their previous counts. A JSONException is printed and
     * stops the read, leaving any counts already read in place. A null object throws
     * NullPointerException.
     */
    public void BuildFromJSON(JSONObject countsObj){
        try {
            if (countsObj.has("TELLER")){
                TellerCount = countsObj.getLong("TELLER");
            }
            if (countsObj.has("AGENT")){
                AgentCount = countsObj.getLong("AGENT");
            }
            if (countsObj.has("MERCHANT")){
                MerchantCount = countsObj.getLong("MERCHANT");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
