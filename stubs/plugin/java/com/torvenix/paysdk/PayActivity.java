/*
 * Stand-in for the plug-in's pay screen (a billing service): shows the order; paying answers
 * unpaid unless a test's own call has set it to answer paid; cancelling answers cancelled.
 */
package com.torvenix.paysdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;

/**
 * Builds a pay screen from the intent's "paysdk" bundle and shows totalAmount divided by 100 to
 * two places (990 shows 9.90). It answers through BmNewsManange.payListener with code 512, or
 * sends nothing if that listener is null, and then finishes.
 */
public class PayActivity extends Activity {

    private static boolean answerPaid = false;

    private String orderNo;

    /** For tests only: makes the pay button answer paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("dl.orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        Bundle order = getIntent().getBundleExtra("paysdk");
        orderNo = order.getString("gameOrderNo");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText(order.getString("productName") + "\n￥" + String.format("%.2f", order.getLong("totalAmount") / 100.0)
                + "\n" + order.getString("roleName") + " " + order.getString("serviceName") + "\n订单号：" + orderNo);
        root.addView(info);
        Button pay = new Button(this);
        pay.setText("支付");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(answerPaid ? new BmPayEntity(0, orderNo, "支付成功") : new BmPayEntity(-1, orderNo, "支付失败：未接入计费服务"));
            }
        });
        root.addView(pay);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(new BmPayEntity(-400, orderNo, "支付取消"));
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    private void answer(BmPayEntity result) {
        if (BmNewsManange.payListener != null) {
            BmNewsManange.payListener.onSccueess(new BaseEntity(512, result));
        }
        finish();
    }
}
