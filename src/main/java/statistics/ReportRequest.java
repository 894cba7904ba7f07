/*
 * Statistics upload request that keeps FormRequest's form body and retry policy, but answers true
 * to useFrameworkEncryption.
 */
package statistics;

import com.android.volley.Response;

import java.util.HashMap;

class ReportRequest extends StatisticsAgent.FormRequest {

    ReportRequest(StatisticsAgent agent, int method, String url, HashMap<String, String> formParams, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // agent supplies the enclosing instance that the inner FormRequest class needs.
        agent.super(method, url, formParams, listener, errorListener);
    }

    @Override
    protected boolean useFrameworkEncryption() {
        return true;
    }
}
