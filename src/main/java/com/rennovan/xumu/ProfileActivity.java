/*
 * Shows the user's profile screen, picking the logged-in or logged-out layout by whether a token
 * is stored in the qqhk_data preferences. With a token, it fetches the profile on a background
 * thread and fills in nickname, coin balance and role on the UI thread. Promoter and agent roles
 * see their own invite code, and other roles get a field to bind one. Binding posts the code
 * through AuthUtil and reloads the profile on success. Most other controls open other screens, and
 * some check the token first.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Both layouts are always in the view tree, and onCreate makes exactly one of them visible
     * based on the stored token.
     */
    private View layoutNotLoggedIn, layoutLoggedIn;
    private TextView tvNickname, tvCoins, tvRole, tvMyInviteCode;
    private LinearLayout btnWallet, btnPromoter, btnEarnings, btnEarn, btnFavorites;
    private TextView btnLogout;
    private View btnLogin;
    /**
     * loadUserProfile shows this input for roles other than promoter and agent, and hides it for
     * those two.
     */
    private LinearLayout layoutInviteInput;
    private EditText etInviteCode;
    private Button btnBindInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        layoutNotLoggedIn = findViewById(R.id.layout_not_logged_in);
        layoutLoggedIn    = findViewById(R.id.layout_logged_in);
        tvNickname        = findViewById(R.id.tv_nickname);
        tvCoins           = findViewById(R.id.tv_coins);
        tvRole            = findViewById(R.id.tv_role);
        tvMyInviteCode    = findViewById(R.id.tv_my_invite_code);
        btnWallet         = findViewById(R.id.btn_wallet);
        btnPromoter       = findViewById(R.id.btn_promoter);
        btnEarnings       = findViewById(R.id.btn_earnings);
        btnEarn           = findViewById(R.id.btn_earn);
        btnFavorites      = findViewById(R.id.btn_favorites);
        btnLogout         = findViewById(R.id.btn_logout);
        btnLogin          = findViewById(R.id.btn_login);
        layoutInviteInput = findViewById(R.id.layout_invite_input);
        etInviteCode      = findViewById(R.id.et_invite_code);
        btnBindInvite     = findViewById(R.id.btn_bind_invite);

        // The bind-invite listener below captures this token value, so binding uses the token
        // present at creation even if it is removed later.
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");

        // An empty string is the default for a missing key, so a missing token and a blank token
        // both count as logged out.
        if (token.isEmpty()) {
            layoutNotLoggedIn.setVisibility(View.VISIBLE);
            layoutLoggedIn.setVisibility(View.GONE);
            btnLogin.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        } else {
            layoutNotLoggedIn.setVisibility(View.GONE);
            layoutLoggedIn.setVisibility(View.VISIBLE);
            // The request is asynchronous, so the views keep their layout defaults until the
            // answer arrives.
            loadUserProfile(token);
        }

        findViewById(R.id.tv_avatar).setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));
        tvNickname.setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));

        btnBindInvite.setOnClickListener(v -> {
            // The code is trimmed, so input of only spaces is rejected just like empty input.
            String code = etInviteCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show();
                return;
            }
            bindInviteCode(token, code);
        });

        btnWallet.setOnClickListener(v -> startActivity(new Intent(this, WalletActivity.class)));

        // 我的收藏
        btnFavorites.setOnClickListener(v -> {
            // Unlike the bind listener, this re-reads the token at click time, so it reflects a
            // login or logout since creation.
            SharedPreferences p = getSharedPreferences("qqhk_data", MODE_PRIVATE);
            if (p.getString("token", "").isEmpty()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                startActivity(new Intent(this, FavoriteActivity.class));
            }
        });

        btnEarn.setOnClickListener(v -> {
            // MainActivity receives the tab index as an int extra: 1 here and 2 for the promoter
            // entry below.
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("tab", 1);
            startActivity(i);
        });

        btnPromoter.setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("tab", 2);
            startActivity(i);
        });

        btnEarnings.setOnClickListener(v -> startActivity(new Intent(this, WithdrawActivity.class)));

        // 安全中心入口
        findViewById(R.id.btn_security).setOnClickListener(v ->
            startActivity(new Intent(this, SecuritySetupActivity.class)));

        // 修改密码入口
        findViewById(R.id.btn_change_password).setOnClickListener(v -> {
            SharedPreferences p = getSharedPreferences("qqhk_data", MODE_PRIVATE);
            if (p.getString("token", "").isEmpty()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                startActivity(new Intent(this, ChangePasswordActivity.class));
            }
        });

        // 底部：退出登录 + 关于链接（直通 beian.miit.gov.cn）
        btnLogout.setOnClickListener(v -> {
            // After the token is removed, the restarted activity takes the logged-out branch in
            // onCreate; finish is called first so the old instance does not stay underneath.
            getSharedPreferences("qqhk_data", MODE_PRIVATE).edit().remove("token").apply();
            finish();
            startActivity(new Intent(this, ProfileActivity.class));
        });

        // 关于区: 公司主体 / ICP / 隐私 / 用户协议
        TextView tvCompany  = findViewById(R.id.tv_company);
        TextView tvIcp      = findViewById(R.id.tv_icp);
        TextView btnPrivacy = findViewById(R.id.btn_privacy);
        TextView btnAgreement = findViewById(R.id.btn_agreement);

        // The company and ICP lines share one listener, which opens the registration site in an
        // external viewer through ACTION_VIEW.
        View.OnClickListener beianListener = v ->
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn")));
        tvCompany.setOnClickListener(beianListener);
        tvIcp.setOnClickListener(beianListener);

        // 工信部备案号整句直接去掉,只保留主体名让用户可点进 beian.miit.gov.cn
        tvIcp.setText("");
        // Once hidden, tvIcp cannot be tapped, so its listener only fires if something shows it
        // again and the company line stays the clickable route.
        tvIcp.setVisibility(View.GONE);

        // 隐私政策 + 用户协议 (APP 内页面)
        btnPrivacy.setOnClickListener(v ->
            startActivity(new Intent(this, PrivacyActivity.class)));
        btnAgreement.setOnClickListener(v ->
            startActivity(new Intent(this, UserAgreementActivity.class)));
    }

    /**
     * The GET runs on a new thread because Android forbids network calls on the main thread, and
     * every view update goes back through runOnUiThread.
     */
    private void loadUserProfile(String token) {
        new Thread(() -> {
            try {
                URL url = new URL("https://app.example/api/user/profile");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // getInputStream throws for HTTP error statuses, so such responses jump to the
                // catch block and leave the screen unchanged.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) sb.append(line);
                rd.close();
                JSONObject json = new JSONObject(sb.toString());

                // A 401 in the JSON body, not the HTTP status, is treated as an expired login and
                // passed to AuthUtil on the UI thread with the server's message.
                if (json.optInt("code") == 401) {
                    String msg = json.optString("message", "");
                    runOnUiThread(() -> AuthUtil.checkTokenExpiry(this, 401, msg));
                    conn.disconnect();
                    return;
                }

                // Only code 0 with a data object updates the views; any other code is ignored with
                // no feedback.
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Missing fields fall back to defaults; for example, a response without
                        // role is treated as user and shows the invite input.
                        String nickName = data.optString("nick_name", "用户");
                        int coins = data.optInt("coins", 0);
                        String role = data.optString("role", "user");
                        String myInviteCode = data.optString("invite_code", "");

                        runOnUiThread(() -> {
                            tvNickname.setText(nickName);
                            tvCoins.setText("金币余额：" + coins);

                            // Role agent or promoter shows the identity label and the user's
                            // invite code and hides the input, and the two differ only in the
                            // label text. Any other role hides both and shows the input.
                            if ("promoter".equals(role) || "agent".equals(role)) {
                                tvRole.setVisibility(View.VISIBLE);
                                if ("agent".equals(role)) {
                                    tvRole.setText("身份：代理");
                                } else {
                                    tvRole.setText("身份：推客");
                                }
                                tvMyInviteCode.setVisibility(View.VISIBLE);
                                tvMyInviteCode.setText("邀请码：" + myInviteCode);
                                layoutInviteInput.setVisibility(View.GONE);
                            } else {
                                tvRole.setVisibility(View.GONE);
                                tvMyInviteCode.setVisibility(View.GONE);
                                layoutInviteInput.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // Network and parse failures are only printed, so the user sees no error for them.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The button is disabled first so repeated taps cannot start parallel requests. Every outcome
     * (success, server error or exception) re-enables it and restores its label.
     */
    private void bindInviteCode(String token, String code) {
        btnBindInvite.setEnabled(false);
        btnBindInvite.setText("绑定中...");

        new Thread(() -> {
            try {
                JSONObject bindData = new JSONObject();
                bindData.put("inviteCode", code);

                // Any exception from the request or the JSON building lands in the network-error
                // branch below.
                JSONObject json = AuthUtil.postJson("https://app.example/api/user/bind-invite", token, bindData);

                String msg = json.optString("message", "操作失败");
                // A body without a code yields -1 and counts as a failure, so only the message, or
                // its default, is shown.
                int bodyCode = json.optInt("code", -1);

                runOnUiThread(() -> {
                    if (bodyCode == 0) {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        // The reload switches the screen to the promoter view if the server now
                        // reports role promoter or agent.
                        loadUserProfile(token);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("成为推客");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("成为推客");
                });
            }
        }).start();
    }
}
