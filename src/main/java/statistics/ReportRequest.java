package statistics;

import com.android.volley.Response;

import java.util.HashMap;

class ReportRequest extends StatisticsAgent.FormRequest {

    ReportRequest(StatisticsAgent agent, int method, String url, HashMap<String, String> formP, Response.Listener<String> l, Response.ErrorListener
            e) {
        // FormRequest is an inner class, so its constructor needs the agent as the enclosing
        // instance.
        agent.super(method, url, formP, l, e);
    }

    @Override
    protected boolean useFrameworkEncryption() {
        return true;
    }
}
