/*
 * Signs the user in, either silently from the "login" preferences or from the form. signIn checks
 * the provider's player_api.php on a background thread, stores the account's expiry, and fills the
 * shared f8.h fields. It then asks the panel through panel, and signedIn stores the credentials
 * and opens home on the UI thread. Panel requests, and answers that do not look like JSON, pass
 * through seal, an XOR with the key from resources. post performs every HTTP form POST.
 */
package com.calretec.plume4k;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.quanotec.flix.CatalogPrefetch;
import com.quanotec.flix.PanelCategoryArtwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs in to the provider with player_api.php and to its panel, then opens home. A signed-in
 * user goes straight to home.
 */
public class LoginActivity extends Activity {
    /** The panel key. */
    public String a0;
    /** The panel request; "json" holds it sealed with a0. */
    public Map<String, String> R = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // seal reads a0 on every call, so it is set here before the form can trigger any panel
        // request.
        a0 = getString(com.nova4k.app.R.string.panel_key);
        f8.h.F = getString(com.nova4k.app.R.string.panel_endpoint);
        SharedPreferences login = getSharedPreferences("login", Context.MODE_PRIVATE);
        // A stored user is only written after a successful sign-in, so the shared fields are
        // restored and the form is never shown.
        if (!login.getString("user", "").isEmpty()) {
            f8.h.k = login.getString("host", "");
            f8.h.m = login.getString("user", "");
            f8.h.n = login.getString("pass", "");
            home();
            return;
        }
        setContentView(com.nova4k.app.R.layout.activity_login);
        ((EditText) findViewById(com.nova4k.app.R.id.server_url)).setText(com.nova4k.app.R.string.server_url);
        findViewById(com.nova4k.app.R.id.sign_in).setOnClickListener(view -> signIn());
    }

    String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    void signIn() {
        // Trailing slashes are stripped so appending "/player_api.php" yields a single slash; for
        // example "host//" becomes "host".
        String host = text(com.nova4k.app.R.id.server_url).replaceAll("/+$", "");
        String user = text(com.nova4k.app.R.id.username);
        String pass = text(com.nova4k.app.R.id.password);
        // Checked on the UI thread before any network work; all three fields are required.
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, com.nova4k.app.R.string.fill_all, Toast.LENGTH_LONG).show();
            return;
        }
        // Network calls cannot run on the main thread, so the whole exchange runs on a thread
        // named "sign-in" and reports back through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject info = new JSONObject(post(host + "/player_api.php",
                        "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8")))
                        .getJSONObject("user_info");
                // An auth other than 1 counts as refused, including a missing value, which optInt
                // reads as 0. It ends in the same toast as a network error.
                if (info.optInt("auth") != 1) throw new IOException("Refused");
                // A null exp_date is stored as "Unlimited". The expiry is keyed by host, so each
                // server keeps its own entry; commit is synchronous, which is acceptable off the
                // main thread.
                String expiry = info.isNull("exp_date") ? "Unlimited" : info.optString("exp_date");
                getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).edit().putString(host, expiry).commit();
                // Set before home opens because other screens build stream URLs from these shared
                // fields.
                f8.h.k = host;
                f8.h.m = user;
                f8.h.n = pass;
                // panel never throws, so a failed panel request still reaches signedIn, carrying
                // an empty object.
                JSONObject panel = panel(new JSONObject().put("mode", "login").put("username", user).put("password", pass));
                runOnUiThread(() -> signedIn(host, user, pass, panel));
            } catch (Exception refused) {
                runOnUiThread(() -> Toast.makeText(this, com.nova4k.app.R.string.refused, Toast.LENGTH_LONG).show());
            }
        }, "sign-in").start();
    }

    void signedIn(String host, String user, String pass, JSONObject panel) {
        // optInt gives 0 for an empty panel answer, so artwork is accepted only on status 100 or
        // 101; sign-in goes on either way.
        int status = panel.optInt("status");
        if (status == 100 || status == 101) PanelCategoryArtwork.accept(this, panel);
        getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("user", user).putString("pass", pass).apply();
        CatalogPrefetch.start(this);
        home();
    }

    void home() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish drops login from the back stack, so pressing back in home does not return here.
        finish();
    }

    /** Sends the request sealed with the panel key; a failed panel gives an empty answer. */
    JSONObject panel(JSONObject request) {
        try {
            // The sealed request is kept in R under "json" and read back to build the form body,
            // so R holds the last request sent.
            R.put("json", seal(request.toString()));
            String text = post(f8.h.F, "json=" + URLEncoder.encode(R.get("json"), "UTF-8"));
            // An answer that starts with neither "[" nor "{" is treated as sealed and opened with
            // the same XOR. Any failure to parse falls through to the empty object.
            if (!text.trim().startsWith("[") && !text.trim().startsWith("{")) text = seal(text);
            return new JSONObject(text.trim());
        } catch (Exception unavailable) {
            return new JSONObject();
        }
    }

    /** XOR with the panel key, which both seals and opens. */
    String seal(String text) {
        StringBuilder sealed = new StringBuilder();
        // The key repeats: character i is XORed with key character i % length, so with a
        // 3-character key, text index 4 uses key index 1. Applying seal twice restores the text.
        for (int i = 0; i < text.length(); i++) sealed.append((char) (text.charAt(i) ^ a0.charAt(i % a0.length())));
        return sealed.toString();
    }

    static String post(String address, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Waits 12 seconds to connect and 20 seconds between reads before throwing.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.getBytes("UTF-8"));
            }
            // Any final status other than 200 becomes an IOException for the caller.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) body.write(buffer, 0, read);
                // ISO-8859-1 maps each byte to exactly one char, so a sealed answer reaches seal
                // byte for byte.
                return body.toString("ISO-8859-1");
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
