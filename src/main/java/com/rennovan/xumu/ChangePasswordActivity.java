/*
 * Sends a logged-in user's old and new password to the change-password endpoint. changePassword
 * checks the fields on the UI thread and posts through AuthUtil.postJson on a worker thread. It
 * then returns to the UI thread to restore the button and act on the body code: 0 closes the
 * screen, 401 goes to AuthUtil.checkTokenExpiry, and anything else shows the server message in
 * tvMsg.
 */
package com.rennovan.xumu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 修改密码（需登录）：原密码 + 两次新密码。成功提示后关闭；登录过期交给 AuthUtil。
 */
public class ChangePasswordActivity extends AppCompatActivity {
    private View btnBack;
    private EditText etOldPassword, etNewPassword, etNewPassword2;
    private Button btnSubmit;
    private TextView tvMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        btnBack = findViewById(R.id.btn_back);
        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etNewPassword2 = findViewById(R.id.et_new_password2);
        btnSubmit = findViewById(R.id.btn_submit);
        tvMsg = findViewById(R.id.tv_msg);
        btnBack.setOnClickListener(v -> finish());
        btnSubmit.setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        // All three fields are trimmed, so outer spaces are not sent and a spaces-only entry
        // counts as empty.
        String oldPassword = etOldPassword.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String newPassword2 = etNewPassword2.getText().toString().trim();
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            Toast.makeText(this, "原密码和新密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // newPassword2 is only compared here and is never sent.
        if (!newPassword.equals(newPassword2)) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = sp.getString("token", "");
        // Checked after the field rules, so a logged-out user sees field errors first.
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until the answer or an exception; both paths restore the label 确认修改.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("提交中...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("oldPassword", oldPassword);
                body.put("newPassword", newPassword);
                JSONObject resp = AuthUtil.postJson("https://app.example/api/user/change-password", token, body);
                int code = resp.optInt("code", -1);
                String msg = resp.optString("message", "");
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("确认修改");
                    if (code == 0) {
                        Toast.makeText(this, msg.isEmpty() ? "密码修改成功" : msg, Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (code == 401) {
                        AuthUtil.checkTokenExpiry(this, code, msg);
                    } else {
                        // Any other code lands here, including -1 when the body has no code. An
                        // empty message shows just ❌.
                        tvMsg.setText("❌ " + msg);
                        tvMsg.setTextColor(0xFFE02424);
                    }
                });
            } catch (Exception e) {
                // postJson reads only the success stream, so an HTTP error status ends here as
                // 网络错误, as does a body that is not JSON.
                runOnUiThread(() -> { tvMsg.setText("❌ 网络错误"); btnSubmit.setEnabled(true); btnSubmit.setText("确认修改"); });
            }
        }).start();
    }
}
