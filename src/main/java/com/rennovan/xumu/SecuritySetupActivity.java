/*
 * Screen that collects up to three security question and answer pairs and submits them to the
 * backend with the stored login token. onCreate wires the back and save buttons. saveSecurity
 * validates the input, disables the save button, posts JSON on a background thread, then on the UI
 * thread shows the server message and closes the screen 800 ms after a success.
 */
package com.rennovan.xumu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class SecuritySetupActivity extends AppCompatActivity {
    private View btnBack;
    private EditText etQ1, etA1, etQ2, etA2, etQ3, etA3;
    private Button btnSave;
    private TextView tvMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_setup);
        btnBack = findViewById(R.id.btn_back);
        etQ1 = findViewById(R.id.et_q1);
        etA1 = findViewById(R.id.et_a1);
        etQ2 = findViewById(R.id.et_q2);
        etA2 = findViewById(R.id.et_a2);
        etQ3 = findViewById(R.id.et_q3);
        etA3 = findViewById(R.id.et_a3);
        btnSave = findViewById(R.id.btn_save);
        tvMsg = findViewById(R.id.tv_msg);
        btnBack.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveSecurity());
    }

    private void saveSecurity() {
        String q1 = etQ1.getText().toString().trim();
        String a1 = etA1.getText().toString().trim();
        String q2 = etQ2.getText().toString().trim();
        String a2 = etA2.getText().toString().trim();
        String q3 = etQ3.getText().toString().trim();
        String a3 = etA3.getText().toString().trim();
        // Only the first pair is required; empty pairs 2 and 3 are sent as empty strings.
        if (q1.isEmpty() || a1.isEmpty()) {
            Toast.makeText(this, "问题1和答案1不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to block repeat submits; every exit path below enables it again.
        btnSave.setEnabled(false);
        btnSave.setText("保存中...");
        SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        // The token comes from the "qqhk_data" preferences; an empty value means the user is not
        // logged in.
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            btnSave.setEnabled(true);
            btnSave.setText("保存设置");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("question1", q1);body.put("answer1", a1);
                body.put("question2", q2);body.put("answer2", a2);
                body.put("question3", q3);body.put("answer3", a3);
                // postJson throws for an HTTP error status and for a non-JSON body. Both end in the
                // generic network-error message.
                JSONObject resp = AuthUtil.postJson("https://app-backend.example/api/user/security/set", token, body);
                // A missing code defaults to -1 and is treated as failure, and a missing message
                // shows as an empty string.
                int code = resp.optInt("code", -1);
                String msg = resp.optString("message", "");
                runOnUiThread(() -> {
                    if (code == 0) {
                        tvMsg.setText("✅ " + msg);
                        tvMsg.setTextColor(0xFFF5B81C);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        // The no-argument Handler binds to the current thread's looper, which is
                        // the UI thread here; the 800 ms delay keeps the success message visible
                        // before the screen closes.
                        new Handler().postDelayed(() -> finish(), 800);
                    } else {
                        tvMsg.setText("❌ " + msg);
                        tvMsg.setTextColor(0xFFE02424);
                    }
                    btnSave.setEnabled(true);
                    btnSave.setText("保存设置");
                });
            } catch (Exception e) {
                // Any exception, including a JSON build error, ends in the same network-error
                // message with the button enabled again.
                runOnUiThread(() -> { tvMsg.setText("❌ 网络错误"); btnSave.setEnabled(true); btnSave.setText("保存设置"); });
            }
        }).start();
    }
}
