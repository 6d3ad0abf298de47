/*
 * Lets the logged-in user change the nickname. onCreate starts loadNickname, which fetches the
 * profile on a worker thread and prefills the field. saveProfile posts the trimmed nickname
 * through AuthUtil.postJson and closes on code 0. token() reads the stored token again for each
 * request, and both requests switch back with runOnUiThread before touching views.
 */
package com.rennovan.xumu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 编辑资料：打开时从个人资料接口填入当前昵称，保存后关闭。个人中心下次打开时显示新昵称。
 */
public class EditProfileActivity extends AppCompatActivity {
    private View btnBack;
    private EditText etNickname;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        btnBack = findViewById(R.id.btn_back);
        etNickname = findViewById(R.id.et_nickname);
        btnSave = findViewById(R.id.btn_save);
        btnBack.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveProfile());
        loadNickname();
    }

    /**
     * Gives an empty string when there is no login. Neither request checks for it, so the server's
     * answer decides the outcome.
     */
    private String token() {
        return getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
    }

    /** 读取当前昵称填入输入框；失败时输入框保持空，用户仍可直接输入 */
    private void loadNickname() {
        String token = token();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/user/profile").openConnection();
                // No request method is set, so HttpURLConnection uses its default, GET.
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Reading the input stream sends the request. An HTTP error status throws here,
                // and the catch only logs it.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String l;
                while((l=br.readLine())!=null)sb.append(l);
                br.close();
                JSONObject resp = new JSONObject(sb.toString());
                JSONObject data = resp.optJSONObject("data");
                // A non-zero code or missing data leaves the field as it is, with no message
                // shown.
                if (resp.optInt("code", -1) == 0 && data != null) {
                    String nickName = data.optString("nick_name", "");
                    runOnUiThread(() -> {
                        // 用户已开始输入时不覆盖
                        if (etNickname.getText().length() == 0) {
                            etNickname.setText(nickName);
                            // Puts the cursor after the prefilled text, e.g. at index 4 for a
                            // four-character name.
                            etNickname.setSelection(nickName.length());
                        }
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void saveProfile() {
        // Trimmed before the empty check, so a name of only spaces is rejected and outer spaces
        // are never sent.
        String nickName = etNickname.getText().toString().trim();
        if (nickName.isEmpty()) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = token();
        // Stays disabled for the whole request. Every branch of the UI lambda and the catch
        // restores 保存.
        btnSave.setEnabled(false);
        btnSave.setText("保存中...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("nick_name", nickName);
                JSONObject resp = AuthUtil.postJson("https://app.example/api/user/profile", token, body);
                int code = resp.optInt("code", -1);
                String msg = resp.optString("message", "");
                runOnUiThread(() -> {
                    btnSave.setEnabled(true);
                    btnSave.setText("保存");
                    // Success only closes this screen; the new nickname is not passed back to the
                    // caller.
                    if (code == 0) {
                        Toast.makeText(this, msg.isEmpty() ? "保存成功" : msg, Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (code == 401) {
                        // On 401 the typed text stays, and AuthUtil clears the token and opens
                        // LoginActivity on top.
                        AuthUtil.checkTokenExpiry(this, code, msg);
                    } else {
                        Toast.makeText(this, msg.isEmpty() ? "保存失败" : msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Reached on network errors, on a body that is not JSON, or on an HTTP error
                // status, since postJson reads only the success stream.
                runOnUiThread(() -> {
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                    btnSave.setEnabled(true);
                    btnSave.setText("保存");
                });
            }
        }).start();
    }
}
