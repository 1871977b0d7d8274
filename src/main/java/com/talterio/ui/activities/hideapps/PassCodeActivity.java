/*
 * Works as a small state machine on each button press. settingCode, fixed in onCreate from whether
 * a code is saved, chooses between checking the entry and a two-step set flow held in firstCode.
 * Success on either path, or a disabled lock, sends home an intent with EXTRA_OPEN_HIDDEN_APPS and
 * finishes this screen.
 */
package com.talterio.ui.activities.hideapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talterio.R;
import com.talterio.helpers.PassCodeChecker;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.ui.activities.MainActivity;

/**
 * Sets the pass code the first time (entered twice) and asks for it later. The right code, or the
 * lock switched off (key_use_passcode false), opens the hidden folder on the home screen.
 */
public class PassCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView messageView;
    private EditText codeView;
    private boolean settingCode;
    /**
     * The first entry while a new code is being set; null until then.
     */
    private String firstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock counts as on when the preference was never written; when it is off, no layout
        // is set and the screen finishes at once.
        if (!PreferenceUtils.getBooleanResource(R.string.key_use_passcode, true)) {
            openHiddenApps();
            return;
        }
        setContentView(R.layout.activity_pass_code);
        messageView = (TextView) findViewById(R.id.pass_code_message);
        codeView = (EditText) findViewById(R.id.pass_code_edit);
        findViewById(R.id.pass_code_button).setOnClickListener(this);

        settingCode = !PassCodeChecker.isPassCodeSet(this);
        messageView.setText(settingCode ? R.string.pass_code_choose : R.string.pass_code_enter);
    }

    @Override
    public void onClick(View v) {
        String code = codeView.getText().toString();
        // The field is cleared before any check, so after a wrong entry or a first entry it is
        // empty for the next try; an empty press changes nothing.
        codeView.setText("");
        if (code.isEmpty()) {
            return;
        }

        if (!settingCode) {
            if (PassCodeChecker.isPassCodeValid(this, code)) {
                openHiddenApps();
            } else {
                refuse(R.string.pass_code_wrong);
            }
        } else if (firstCode == null) {
            firstCode = code;
            messageView.setText(R.string.pass_code_confirm);
        } else if (firstCode.equals(code)) {
            PassCodeChecker.savePassCode(this, code);
            openHiddenApps();
        } else {
            firstCode = null;
            refuse(R.string.pass_code_mismatch);
        }
    }

    private void refuse(int messageId) {
        messageView.setText(messageId);
        DeviceHelper.showToastResource(this, messageId);
    }

    private void openHiddenApps() {
        // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward through onNewIntent
        // instead of creating a second home.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
