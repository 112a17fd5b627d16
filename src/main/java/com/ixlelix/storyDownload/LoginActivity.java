/*
 * Signs the user in by posting the typed name and password as a form. On a reply whose JSON status
 * is "ok" and which carries a Set-Cookie header, it stores the cookie's first pair as the session
 * and opens the main screen. Input checks run before any request, and every other outcome,
 * including a network failure, ends in an error dialog. The request's callbacks run off the main
 * thread, so both hop back with runOnUiThread before touching views or starting activities.
 */
package com.ixlelix.storyDownload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixlelix.storyDownload.common.DialogUtils;
import com.ixlelix.storyDownload.common.NetworkUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText usernameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the name is trimmed; a password keeps its spaces.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();

        // Empty fields are checked before connectivity, so with both problems the empty-fields
        // message wins, and neither case sends a request.
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.message_empty_fields));
        } else if (!NetworkUtils.isConnected(this)) {
            showError(getString(R.string.message_no_internet));
        } else {
            DialogUtils.hideKeyboard(this);
            FormBody form = new FormBody.Builder().add("username", username).add("password", password).build();

            NetworkUtils.postForm(this, "https://i.instagram.com/api/v1/accounts/login/", form, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(e.getLocalizedMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, and here on the callback thread, so it is
                    // copied into a string before the hop.
                    final String responseBody = response.body().string();
                    final String cookie = response.header("Set-Cookie");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DialogUtils.isResponseValid(responseBody) && cookie != null) {
                                // Only the pair before the first semicolon is kept, e.g.
                                // "sessionid=abc; Path=/" becomes "sessionid=abc", which later
                                // requests send as their Cookie header.
                                NetworkUtils.setSession(LoginActivity.this, cookie.split(";")[0]);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } else {
                                try {
                                    // A JSON error body shows its "message", empty if absent; a
                                    // body that is not JSON is shown as it came.
                                    showError(DialogUtils.getJsonString(new JSONObject(responseBody), "message"));
                                } catch (JSONException e) {
                                    showError(responseBody);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void showError(String message) {
        DialogUtils.showDialog(this, getString(R.string.message_error), message, getString(R.string.message_ok),
                null, null, null, SweetAlertDialog.ERROR_TYPE);
    }
}
