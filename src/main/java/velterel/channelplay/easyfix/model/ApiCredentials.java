/*
 * Bundles a job id, a date and a client id, all set once in the constructor; there are no setters,
 * and Serializable lets the bundle travel as one value.
 */
package velterel.channelplay.easyfix.model;

import java.io.Serializable;

public class ApiCredentials implements Serializable{

    private String jobId, date, clientId;

    public ApiCredentials(String jobId, String date, String clientId) {
        this.jobId = jobId;
        this.date = date;
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getDate() {
        return date;
    }

}
