package velterel.channelplay.easyfix.model;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings("unused")
public class UserDetails implements Serializable {

    /**
     * Created empty so getExtras never returns null. The same map is returned, so changes made by
     * callers alter this object.
     */
    private HashMap<String, String> extras = new HashMap<>();
    /**
     * Stays false until setLoggedIn is called.
     */
    private boolean loggedIn = false;
    /**
     * Static, so one value is shared by every instance in the process, and it is lost when the
     * process ends.
     */
    private static String sessionToken;
    private static String notificationType;
    private String deviceId;
    private String location;
    private String photo;
    private String userId;
    private String username;
    private String password;
    private String token;
    private String language;
    private String name;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String role;
    /**
     * Both stay 0 until their setters are called.
     */
    private int age, version;

    public UserDetails(String username, String password, String userId) {
        this.username = username;
        this.userId = userId;
    }

    public static void setSessionToken(String sessionToken) {
        UserDetails.sessionToken = sessionToken;
    }
    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setNotificationType(String notificationType) {
        UserDetails.notificationType = notificationType;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    /**
     * userId and username have no setters, so they keep the values set at construction.
     */
    public String getUserId() {
        return userId;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getPhoto() {
        return photo;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public String getLocation() {
        return location;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getVersion() {
        return version;
    }

    public String getUsername() {
        return username;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocation(String locationCenter) {
        this.location = locationCenter;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
