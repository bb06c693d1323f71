/*
 * Serializable holder for a user's profile, balance and status, filled through setters after it is
 * built with a username and user id. The session token and notification type are static, so they
 * are shared across the whole process rather than stored per user, and serialization leaves them
 * out. The extras map and the network-receiver flag are plain per-instance state that travel with
 * the object.
 */
package velterel.channelplay.easyfix.model;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings("unused")
public class UserDetails implements Serializable {

    /**
     * getExtras hands out this map itself, so callers add or change entries directly; it starts
     * empty and is never null.
     */
    private HashMap<String, String> extras = new HashMap<>();
    /**
     * Stays false until setNetworkReceiverRegistered is called.
     */
    private boolean networkReceiverRegistered = false;
    /**
     * Static, so one value is seen by every reader in the process; it stays null until set and is
     * not restored when a UserDetails is deserialized.
     */
    private static String sessionToken;
    /**
     * Shared across the process like sessionToken and likewise outside the serialized state.
     */
    private static String notificationType;
    private String efrId;
    private String serviceCategory;
    private String mobile;
    private String userId;
    private String username;
    private String registrationDate;
    private String pinCode;
    private String employeeType;
    private String lastBalanceUpdate;
    private String name;
    private String cityName;
    private String profileImageUrl;
    private String qrCodeUrl;
    private String localContact;
    /**
     * Both default to 0 until setBalance or setStatus runs.
     */
    private int balance, status;

    /**
     * Only username and userId are set here; every other field stays null or 0 until its setter is
     * called.
     */
    public UserDetails(String username, String password, String userId) {
        this.username = username;
        this.userId = userId;
    }

    public static void setSessionToken(String sessionToken) {
        UserDetails.sessionToken = sessionToken;
    }
    /**
     * Returns null if setSessionToken has not been called in this process, even when a
     * deserialized UserDetails is present.
     */
    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setNotificationType(String notificationType) {
        UserDetails.notificationType = notificationType;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the live map, not a copy, so edits show up in this object and are serialized with
     * it.
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getLastBalanceUpdate() {
        return lastBalanceUpdate;
    }

    public String getLocalContact() {
        return localContact;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public String getEfrId() {
        return efrId;
    }

    public int getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getEmployeeType() {
        return employeeType;
    }

    public boolean isNetworkReceiverRegistered() {
        return networkReceiverRegistered;
    }

    public void setNetworkReceiverRegistered(boolean networkReceiverRegistered) {
        this.networkReceiverRegistered = networkReceiverRegistered;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setServiceCategory(String serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public void setEfrId(String efrId) {
        this.efrId = efrId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setEmployeeType(String employeeType) {
        this.employeeType = employeeType;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public void setLastBalanceUpdate(String lastBalanceUpdate) {
        this.lastBalanceUpdate = lastBalanceUpdate;
    }

    public void setLocalContact(String localContact) {
        this.localContact = localContact;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
