/*
 * Holds connection and account settings in the userDetails SharedPreferences file and mirrors each
 * one in a field, loaded once in the constructor. Each setter writes its preference and then
 * updates the field, so getters return the in-memory copy without reading storage. parseFromJson
 * and parseFromMainTunnel turn a JSON response into a numeric result code and, on success, store
 * the parsed values through those same setters. getInstance shares one instance built on the
 * application context. An instance made directly with the public constructor keeps its own field
 * copies, which do not change when another instance writes.
 */
package com.jaltemex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class SettingPreferences {
    private static SettingPreferences sInstance;

    /**
     * Backing store for every setter; the fields below are copies read from it once, in the
     * constructor.
     */
    private SharedPreferences preferences;
    private Context mContext;
    String userName;
    String password;
    String tunnel_ip;
    int tunnel_port;
    int protocol;
    int status;
    String http_host;
    String name;
    String pin;
    String expired_date;
    String server_id;
    String main_path;
    String main_tunnel_ip;
    int main_tunnel_port;
    String country_name;
    String country_code;
    String country_server_number;
    /**
     * Kept as raw text; this class stores and returns it but never parses it.
     */
    String country_json_list;
    int transfer_type;


    /**
     * Synchronized so that concurrent first calls create one shared instance; later calls ignore
     * the context argument.
     */
    public static synchronized SettingPreferences getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new SettingPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    public SettingPreferences(Context context) {
        mContext = context;
        // MODE_PRIVATE limits the file to this app; each default below applies only while its key
        // has never been written.
        preferences = mContext.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        userName = preferences.getString("user", "");
        password = preferences.getString("pass", "");
        // This fallback address, and the port below, stay in use until settunnel_ip and
        // settunnel_port, or a status-1 response to parseFromJson, store other values.
        tunnel_ip = preferences.getString("tunnel_ip", "203.0.113.10");
        tunnel_port = preferences.getInt("tunnel_port", 2557);
        protocol = preferences.getInt("protocol", 0);
        // Starts as 1, the value parseFromJson treats as success, until a response stores another
        // status.
        status = preferences.getInt("status", 1);
        http_host = preferences.getString("http_host", "");
        name = preferences.getString("tunnel_name", "");
        pin = preferences.getString("pin", "");
        expired_date = preferences.getString("expiry_date", "");
        server_id = preferences.getString("server_id", "");
        // The main tunnel uses the separate keys ip, port and path, so it is stored independently
        // of tunnel_ip and tunnel_port.
        main_tunnel_ip = preferences.getString("ip", "relay.example");
        main_tunnel_port = preferences.getInt("port", 443);
        main_path = preferences.getString("path","/");
        country_name = preferences.getString("country", "");
        country_code = preferences.getString("country_code", "");
        country_server_number = preferences.getString("server_number", "");
        country_json_list = preferences.getString("country_list", "");

    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String serverId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("server_id", serverId);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Most other setters use commit, which blocks until the write finishes.
        editor.apply();
        this.server_id = serverId;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country", country_name);
        // commit runs the disk write on the calling thread, so calling this setter on the main
        // thread waits for storage.
        editor.commit();
        this.country_name = country_name;
        System.out.println(" Country name is " + country_name);
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country_code", country_code);
        editor.apply();
        this.country_code = country_code;

    }

    public String getCountry_server_number() {
        return country_server_number;
    }

    public void setCountry_server_number(String country_server_number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("server_number", country_server_number);
        editor.apply();
        this.country_server_number = country_server_number;

    }

    public String getMain_tunnel_ip() {
        return main_tunnel_ip;
    }

    public void setMain_tunnel_ip(String main_tunnel_ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ip", main_tunnel_ip);
        editor.commit();
        // The field is updated only after the commit call returns, whether or not the write
        // succeeded.
        this.main_tunnel_ip = main_tunnel_ip;

    }

    public String getMain_path() {
        return main_path;
    }

    public void setMain_path(String main_path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("path", main_path);
        editor.commit();
        this.main_path = main_path;
    }

    public int getMain_tunnel_port() {
        return main_tunnel_port;
    }

    public void setMain_tunnel_port(int main_tunnel_port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("port", main_tunnel_port);
        editor.commit();
        this.main_tunnel_port = main_tunnel_port;
        System.out.println(" Tunnel port is " + main_tunnel_port);

    }

    public String getExpired_date() {

        return expired_date;
    }

    public void setExpired_date(String expired_date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("expiry_date", expired_date);
        editor.commit();
        System.out.println("Data Show " + expired_date);
        this.expired_date = expired_date;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pin", pin);
        editor.commit();
        this.pin = pin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("status", status);
        editor.commit();
        // Also called by parseFromJson for every status it parses, not only for success.
        this.status = status;
        System.out.println( " Status from Server "+status);
    }

    public String getHttp_host() {
        return http_host;
    }

    public void setHttp_host(String hostName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("http_host", hostName);
        editor.commit();
        this.http_host = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        Log.e("username", "userName is " + userName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", userName);
        editor.commit();
        this.userName = userName;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        Log.e("password", "password is set");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pass", password);
        editor.commit();
        this.password = password;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        Log.e("name", "Name " + name);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_name", name);
        editor.commit();
        this.name = name;

    }


    public String gettunnel_ip() {
        return tunnel_ip;
    }

    public void settunnel_ip(String tunnelIp) {
        Log.e("password", "Tunnel Ip  is " + tunnelIp);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_ip", tunnelIp);
        editor.commit();
        this.tunnel_ip = tunnelIp;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("protocol", protocol);
        editor.commit();
        this.protocol = protocol;
        System.out.println(" Protocol set value " + protocol);
    }

    public int gettunnel_port() {
        return tunnel_port;
    }

    public void settunnel_port(int tunnelport) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tunnel_port", tunnelport);
        editor.commit();
        this.tunnel_port = tunnelport;
    }

    public String getCountry_json_list() {
        return country_json_list;
    }

    public void setCountry_json_list(String country_list) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country_list", country_list);
        editor.commit();
        // Replaces the whole stored text; it is not merged with the previous list.
        this.country_json_list = country_list;
    }

    /**
     * Returns 8 for a null response. It returns 9 when the text is not JSON, or when status or any
     * field read for status 1 is missing or of the wrong type. Status is saved through setStatus
     * before branching, so it persists even if a later field fails. Statuses 2 through 7 are
     * returned unchanged and nothing else is stored; any other status returns 0.
     */
    public int parseFromJson(String response) {
        if (response != null) {
            try {
                Log.e("Response here ", "Response from url 1>>>>>>: " + response);
                JSONObject json = new JSONObject(response);
                Log.e("Response here ", "Response from url 2>>>>>>: ");
                int status = json.getInt("status");
                setStatus(status);
                System.out.println("Status from  " + status);
               // For status 1, every field is read before any setter runs, so a missing key
               // returns 9 and leaves those ten settings untouched.
               if (status == 1) {
                   String expiryDate = json.getString("expiry_date");
                   System.out.println(" Expired date  " + expiryDate);

                   String tunnelIp = json.getString("tunnel_ip");
                   String serverId = json.getString("server_id");

                   String country = json.getString("country");
                   String country_code = json.getString("country_code");
                   String serverNumber = json.getString("server_number");

                   System.out.println("Tunnel Ip  " +tunnelIp);

                   String tunnelName = json.getString("tunnel_name");
                   System.out.println("Tunnel Name  " + tunnelName);
                   int protocol = json.getInt("protocol");
                   System.out.println("Tunnel protocol  " + protocol);
                   int tunnelPort = json.getInt("tunnel_port");
                   System.out.println("Tunnel port  " + tunnelPort);

                   String httpHost = json.getString("http_host");
                   System.out.println(" Http host  " + httpHost);

                   System.out.println("Json Value of  tunnel_ip " + tunnelIp + "Port " + tunnelPort + "  Protocol " + protocol +" " +expiryDate+" Country "+country + "  "+ country_code +" "+serverNumber);
                   // The ten values are saved as ten separate preference writes, not one combined
                   // edit.
                   settunnel_ip(tunnelIp);
                   setServer_id(serverId);
                   setCountry_name(country);
                   setCountry_code(country_code);
                   setCountry_server_number(serverNumber);
                   setName(tunnelName);
                   settunnel_port(tunnelPort);
                   setProtocol(protocol);
                   setHttp_host(httpHost);
                   setExpired_date(expiryDate);
                   return 1;
               }
               else if (status == 2) {
                   return 2;
               }
               else if (status == 3) {
                   return 3;
               }
               else if (status == 4) {
                   return 4;
               }
               else if (status == 5) {
                   return 5;
               }
               else if (status == 6) {
                   return 6;
               }
               else if (status ==7 ) {
                   return 7;
               }
               else
                   return 0;
            } catch (Exception e) {
                // Catches every exception, not only JSONException. For example, a status of "abc"
                // makes getInt throw, and the method returns 9.
                System.out.println("Error from the tunnel_ip "+ e );
                return 9;
            }
        }
        else
        return 8;
     }


    /**
     * Returns 1 after storing ip, port and path. It returns 2 when the text is not JSON or any of
     * the three keys is missing or cannot be converted, and 0 for a null response. All three
     * values are read before any is saved, so a failure leaves the stored main tunnel settings
     * unchanged.
     */
    public int parseFromMainTunnel(String response) {
         if(response != null)
         {
             try {
                 JSONObject json = new JSONObject(response);
                 String main_ip = json.getString("ip");
                 int port_no = json.getInt("port");
                 String path = json.getString("path");
                 System.out.println(" Json response from server  >>>>>  "+ main_ip +" "+port_no +"  "+ path);
                 // Three separate commits in this order; the port setter also prints the port it
                 // saved.
                 setMain_tunnel_ip(main_ip);
                 setMain_tunnel_port(port_no);
                 setMain_path(path);
                 return 1;
             } catch (Exception e ) {
                 System.out.println(" Error from the Main tunnel  " + e.getMessage());
                 return 2;
             }

           }
        return 0;
    }


    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available. Otherwise it shows a long toast, which needs a thread with a Looper, normally the
     * main thread.
     */
    public boolean CheckedOnline() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        } else {

            Toast.makeText(mContext, " No Internet connection! Please Check Connection", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public boolean clear() {
        // Removes only the stored server_id key; the in-memory server_id field is not reset, so
        // getServer_id keeps returning the old value on this instance. The method always returns
        // true.
        preferences.edit().remove("server_id").commit();
        return true;
    }



}
