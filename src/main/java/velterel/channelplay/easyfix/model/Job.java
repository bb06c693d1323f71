/*
 * Carries one job's 21 fields as strings from the provider rows to the screens, with no parsing or
 * checking. The loaders fill it by constructor position from cursor columns.
 * CheckInPicturesFragment reads it back through the getters to copy the job into other tables with
 * new status values.
 */
package velterel.channelplay.easyfix.model;

/**
 * One job as the loaders read it from the job tables; all values are the stored strings. The list
 * adapters read date as getBookingTime() and service as getServiceName().
 */
public class Job {

    /**
     * All fields are final and set once in the constructor, so a Job never changes. A status
     * change means building new row values, as saveJobStatus does.
     */
    private final String jobId, date, createdOn, service, description, jobStatus, requestedBy, cost,
            rating, customerName, address, phoneNumber, customerId, latLng, collectedBy, services, clientId,
            etaStatus, currentStatus, inspectionFlag, serviceTypeToolNames;

    /**
     * The parameters are positional and all String, so a swapped pair still compiles and mislabels
     * data. The loaders pass customerName from the column name and phoneNumber from the column
     * phoneNumber.
     */
    public Job(String jobId, String date, String createdOn, String service, String description,
               String jobStatus, String requestedBy, String cost, String rating, String customerName,
               String address, String phoneNumber, String customerId, String latLng,
               String collectedBy, String services, String clientId, String etaStatus,
               String currentStatus, String inspectionFlag, String serviceTypeToolNames) {
        this.jobId = jobId;
        this.date = date;
        this.createdOn = createdOn;
        this.service = service;
        this.description = description;
        this.jobStatus = jobStatus;
        this.requestedBy = requestedBy;
        this.cost = cost;
        this.rating = rating;
        this.customerName = customerName;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.customerId = customerId;
        this.latLng = latLng;
        this.collectedBy = collectedBy;
        this.services = services;
        this.clientId = clientId;
        this.etaStatus = etaStatus;
        this.currentStatus = currentStatus;
        this.inspectionFlag = inspectionFlag;
        this.serviceTypeToolNames = serviceTypeToolNames;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * The raw stored text. Ordering by date happens in the loaders' queries through
     * datetime(date), not here.
     */
    public String getDate() {
        return date;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getService() {
        return service;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text status, which saveJobStatus replaces together with currentStatus and etaStatus.
     */
    public String getJobStatus() {
        return jobStatus;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public String getCost() {
        return cost;
    }

    public String getRating() {
        return rating;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getLatLng() {
        return latLng;
    }

    public String getCollectedBy() {
        return collectedBy;
    }

    public String getServices() {
        return services;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEtaStatus() {
        return etaStatus;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public String getInspectionFlag() {
        return inspectionFlag;
    }

    public String getServiceTypeToolNames() {
        return serviceTypeToolNames;
    }

    public String getBookingTime() {
        return date;
    }

    /**
     * The value of the name column; saveJobStatus writes it back under name.
     */
    public String getCustomerName() {
        return customerName;
    }

    public String getServiceName() {
        return service;
    }
}
