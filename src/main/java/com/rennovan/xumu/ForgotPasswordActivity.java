/*
 * Resets a password without a login, in two steps keyed by phone number. loadQuestions posts the
 * phone to the questions endpoint. On code 0 it stores the phone in questionPhone and reveals the
 * non-empty questions. resetPassword then posts that stored phone with the three answers and the
 * new password to the reset endpoint. Both calls go through AuthUtil.postJson with no token on a
 * worker thread and update views through runOnUiThread.
 */
package com.rennovan.xumu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 忘记密码：输入手机号取回该账号设置的安全问题，答对后设置新密码。无需登录。
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    /**
     * layoutQuestions is set visible only after a successful question fetch.
     */
    private View btnBack, layoutQuestions;
    private EditText etPhone, etA1, etA2, etA3, etNewPassword, etNewPassword2;
    private TextView tvQ1, tvQ2, tvQ3, tvMsg;
    private Button btnNext, btnReset;
    /** The phone whose questions are shown; the reset is sent for this phone. */
    private String questionPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        btnBack = findViewById(R.id.btn_back);
        etPhone = findViewById(R.id.et_phone);
        btnNext = findViewById(R.id.btn_next);
        layoutQuestions = findViewById(R.id.layout_questions);
        tvQ1 = findViewById(R.id.tv_q1);
        tvQ2 = findViewById(R.id.tv_q2);
        tvQ3 = findViewById(R.id.tv_q3);
        etA1 = findViewById(R.id.et_a1);
        etA2 = findViewById(R.id.et_a2);
        etA3 = findViewById(R.id.et_a3);
        etNewPassword = findViewById(R.id.et_new_password);
        etNewPassword2 = findViewById(R.id.et_new_password2);
        btnReset = findViewById(R.id.btn_reset);
        tvMsg = findViewById(R.id.tv_msg);
        btnBack.setOnClickListener(v -> finish());
        btnNext.setOnClickListener(v -> loadQuestions());
        btnReset.setOnClickListener(v -> resetPassword());
    }

    /**
     * 第一步：按手机号取安全问题。成功后显示问题区，空问题连同其答案框一起隐藏。
     */
    private void loadQuestions() {
        String phone = etPhone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while fetching, so repeated taps do not send parallel requests. The UI branch
        // and the catch both restore 下一步.
        btnNext.setEnabled(false);
        btnNext.setText("获取中...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                // A null token makes postJson leave out the Authorization header.
                JSONObject resp = AuthUtil.postJson("https://app-backend.example/api/user/security/questions", null, body);
                int code = resp.optInt("code", -1);
                String msg = resp.optString("message", "");
                JSONObject data = resp.optJSONObject("data");
                runOnUiThread(() -> {
                    if (code == 0 && data != null) {
                        // Stored only on success, so editing the phone field afterwards does not
                        // change which phone the reset is sent for.
                        questionPhone = phone;
                        showQuestion(tvQ1, etA1, 1, data.optString("question1", ""));
                        showQuestion(tvQ2, etA2, 2, data.optString("question2", ""));
                        showQuestion(tvQ3, etA3, 3, data.optString("question3", ""));
                        layoutQuestions.setVisibility(View.VISIBLE);
                        tvMsg.setText("");
                    } else {
                        // A failed fetch keeps any questions shown from an earlier success and
                        // leaves questionPhone unchanged.
                        tvMsg.setText("❌ " + msg);
                        tvMsg.setTextColor(0xFFE02424);
                    }
                    btnNext.setEnabled(true);
                    btnNext.setText("下一步");
                });
            } catch (Exception e) {
                runOnUiThread(() -> { tvMsg.setText("❌ 网络错误"); btnNext.setEnabled(true); btnNext.setText("下一步"); });
            }
        }).start();
    }

    private void showQuestion(TextView tvQ, EditText etA, int n, String question) {
        // An empty question hides both its label and its answer box. n only numbers the label,
        // e.g. 问题2：followed by the question text.
        int visibility = question.isEmpty() ? View.GONE : View.VISIBLE;
        tvQ.setText("问题" + n + "：" + question);
        tvQ.setVisibility(visibility);
        etA.setVisibility(visibility);
    }

    /**
     * 第二步：答案1和新密码必填，两次新密码须一致。成功后显示结果并关闭页面。
     */
    private void resetPassword() {
        String a1 = etA1.getText().toString().trim();
        String a2 = etA2.getText().toString().trim();
        String a3 = etA3.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String newPassword2 = etNewPassword2.getText().toString().trim();
        // Only answer 1 is required, since questions 2 and 3 may be hidden. Empty answers 2 and 3
        // are still sent as empty strings.
        if (a1.isEmpty() || newPassword.isEmpty()) {
            Toast.makeText(this, "答案1和新密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword.equals(newPassword2)) {
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        btnReset.setEnabled(false);
        btnReset.setText("提交中...");
        // Copied on the UI thread before the worker starts, so the request uses the phone from the
        // last successful question fetch.
        String phone = questionPhone;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("answer1", a1);body.put("answer2", a2);body.put("answer3", a3);
                body.put("newPassword", newPassword);
                JSONObject resp = AuthUtil.postJson("https://app-backend.example/api/user/security/reset", null, body);
                int code = resp.optInt("code", -1);
                String msg = resp.optString("message", "");
                runOnUiThread(() -> {
                    if (code == 0) {
                        tvMsg.setText("✅ " + msg);
                        tvMsg.setTextColor(0xFFF5B81C);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        // 停留片刻让用户看到结果，再回到登录页
                        new android.os.Handler().postDelayed(() -> finish(), 800);
                    } else {
                        // A failed reset leaves the answers and passwords in their fields for
                        // another try.
                        tvMsg.setText("❌ " + msg);
                        tvMsg.setTextColor(0xFFE02424);
                    }
                    // Re-enabled in both outcomes, including success while the delayed finish is
                    // still pending.
                    btnReset.setEnabled(true);
                    btnReset.setText("重置密码");
                });
            } catch (Exception e) {
                // Covers network errors, bodies that are not JSON, and HTTP error statuses, since
                // postJson reads only the success stream.
                runOnUiThread(() -> { tvMsg.setText("❌ 网络错误"); btnReset.setEnabled(true); btnReset.setText("重置密码"); });
            }
        }).start();
    }
}
