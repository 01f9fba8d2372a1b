/*
 * Stand-in for the plug-in's login screen: the user signs in with an account id and gets a fresh
 * login code, or switches account.
 */
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;

import java.util.UUID;

/**
 * Reads a numeric account id. Login sends a random UUID without dashes (32 hex digits) and that
 * id, in a result with code 256, to BmNews280Manange.loginListener and closes; input that is not a
 * number only shows a toast. Switch account hands switchAccountListener a callback that clears the
 * field on success.
 */
public class BmLoginActiivty extends Activity {

    private EditText account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("dl.orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        account = new EditText(this);
        account.setHint("账号ID");
        account.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(account);
        Button login = new Button(this);
        login.setText("登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        root.addView(login);
        Button switchAccount = new Button(this);
        switchAccount.setText("切换账号");
        switchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount();
            }
        });
        root.addView(switchAccount);
        setContentView(root);
    }

    private void login() {
        int uid;
        try {
            uid = Integer.parseInt(account.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入账号ID", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        if (BmNews280Manange.loginListener != null) {
            BmNews280Manange.loginListener.onSccueess(new BaseEntity(256, new BmNewInfoEntity(code, uid, false, "")));
        }
        finish();
    }

    private void switchAccount() {
        if (BmNews280Manange.switchAccountListener == null) {
            return;
        }
        BmNews280Manange.switchAccountListener.onBmSwitchAccount(new BMSwitchResultListener() {
            @Override
            public void onSwitchSuccess() {
                account.setText("");
                Toast.makeText(BmLoginActiivty.this, "已退出当前账号，请重新登录", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
