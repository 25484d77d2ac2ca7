/*
 * Calls SettingPreferences' two parsers and reads the userDetails preferences file directly.
 * parseFromJson returns a code for a sign-in answer and stores the tunnel only when status is 1
 * and every tunnel field, http_host included, is present. parseFromMainTunnel stores ip, port and
 * path only when all three are present.
 */
package com.jaltemex.nexgworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltemex.common.SettingPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {
    private SettingPreferences preferences;
    private SharedPreferences file;

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        preferences = new SettingPreferences(app);
        file = app.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
    }

    @Test
    public void parseFromJsonStoresTheTunnelOnlyForACompleteStatusOne() throws Exception {
        // A null answer returns 8, and text that is not JSON returns 9.
        assertEquals(8, preferences.parseFromJson(null));
        assertEquals(9, preferences.parseFromJson("not json"));
        // Statuses 2 to 7 come back unchanged. Status 12 returns 0 but is still saved under
        // "status".
        for (int status = 2; status <= 7; status++) {
            assertEquals(status, preferences.parseFromJson("{\"status\":" + status + "}"));
        }
        assertEquals(0, preferences.parseFromJson("{\"status\":12}"));
        assertEquals(12, file.getInt("status", -1));

        JSONObject tunnel = new JSONObject().put("status", 1).put("expiry_date", "2099-12-31")
                .put("tunnel_ip", "127.0.0.1").put("server_id", "12").put("country", "Germany")
                .put("country_code", "DE").put("server_number", "2").put("tunnel_name", "de-2")
                .put("protocol", 1).put("tunnel_port", 4000);
        // Status 1 without http_host returns 9. The status is saved, but none of the tunnel fields
        // are.
        assertEquals(9, preferences.parseFromJson(tunnel.toString()));
        assertEquals(1, file.getInt("status", -1));
        assertFalse(file.contains("tunnel_ip"));

        assertEquals(1, preferences.parseFromJson(tunnel.put("http_host", "de2.tunnel.test").toString()));
        // A new instance reads only from the file, so these values prove the tunnel fields were
        // persisted.
        SettingPreferences reloaded = new SettingPreferences(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.1", reloaded.gettunnel_ip());
        assertEquals(4000, reloaded.gettunnel_port());
        assertEquals(1, reloaded.getProtocol());
        assertEquals("12", reloaded.getServer_id());
        assertEquals("Germany", reloaded.getCountry_name());
        assertEquals("DE", reloaded.getCountry_code());
        assertEquals("2", reloaded.getCountry_server_number());
        assertEquals("de-2", reloaded.getName());
        assertEquals("de2.tunnel.test", reloaded.getHttp_host());
        assertEquals("2099-12-31", reloaded.getExpired_date());
    }

    @Test
    public void parseFromMainTunnelStoresIpPortAndPathOnlyWhenAllArePresent() {
        // A null answer returns 0. A missing path returns 2 and stores nothing, not even ip or
        // port.
        assertEquals(0, preferences.parseFromMainTunnel(null));
        assertEquals(2, preferences.parseFromMainTunnel("{\"ip\":\"127.0.0.1\",\"port\":8080}"));
        assertFalse(file.contains("ip"));

        assertEquals(1, preferences.parseFromMainTunnel("{\"ip\":\"127.0.0.1\",\"port\":8080,\"path\":\"/api/\"}"));
        assertEquals("127.0.0.1", file.getString("ip", null));
        assertEquals(8080, file.getInt("port", 0));
        assertEquals("/api/", file.getString("path", null));
    }
}
