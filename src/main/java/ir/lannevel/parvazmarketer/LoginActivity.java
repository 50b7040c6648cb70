/*
 * Shows the mobile-and-password login screen, or skips straight to the dashboard when a session
 * token is already saved. `go` sends the fields, plus an optional team lead code, to the login
 * endpoint through `Http.post`. A reply with status 1 saves the returned token, opens
 * `DashboardActivity` and closes this screen. Any other reply or a network failure shows a toast
 * and turns the button back on.
 */
package ir.lannevel.parvazmarketer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText mobile, pass, teamLeadCode;
    Button login, register;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces light mode before `super.onCreate`, so the theme is in place when the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // A non-empty saved token counts as logged in; `finish` keeps this screen out of the back
        // stack.
        if (!Session.token(this).isEmpty()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        mobile = findViewById(R.id.mobile);
        pass = findViewById(R.id.password);
        teamLeadCode = findViewById(R.id.teamLeadCode);
        login = findViewById(R.id.login);
        register = findViewById(R.id.register);
        progress = findViewById(R.id.progress);
        login.setOnClickListener(v -> go());
        register.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    void go() {
        String m = mobile.getText().toString().trim();
        String p = pass.getText().toString();
        // The code is trimmed and uppercased, so the server gets the same form whatever case the
        // user typed.
        String code = teamLeadCode.getText().toString().trim().toUpperCase();
        // Empty mobile or password returns silently, with no request and no message.
        if (m.isEmpty() || p.isEmpty()) return;
        progress.setVisibility(ProgressBar.VISIBLE);
        // Disabling the button blocks a second tap from sending a duplicate request while this one
        // is in flight.
        login.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", m);
        params.put("password", p);
        // The team lead field is only sent when the user filled it in.
        if (!code.isEmpty()) params.put("team_lead_code", code);
        Http.post(this, Api.login(), params, new Http.Callback() {
            @Override
            public void ok(JSONObject response) {
                progress.setVisibility(ProgressBar.GONE);
                login.setEnabled(true);
                if (response.optInt("status") == 1) {
                    // The token is saved before the dashboard starts, so the dashboard can read
                    // it.
                    Session.save(LoginActivity.this, response.optString("token"));
                    JSONObject assignment = response.optJSONObject("team_lead_assignment");
                    // The toast only shows when the reply has an assignment object and its
                    // `already_assigned` flag is not 1; a missing flag counts as 0.
                    if (assignment != null && assignment.optInt("already_assigned", 0) != 1) {
                        Toast.makeText(LoginActivity.this, "کد سر\u200cتیم ثبت شد", Toast.LENGTH_SHORT).show();
                    }
                    startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                    finish();
                } else {
                    // Any status other than 1 shows the server's own message and stays on this
                    // screen.
                    Toast.makeText(LoginActivity.this, response.optString("message"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void error(String message) {
                // Covers both connection failures and replies that were not valid JSON, using the
                // message from `Http`.
                progress.setVisibility(ProgressBar.GONE);
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
