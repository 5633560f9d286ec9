/*
 * Fills a username and password dialog from shared preferences when it is shown, and on
 * confirmation writes both back and asks the game service to log in. The edit fields are set only
 * in onBindDialogView, so onDialogClosed relies on the dialog having been bound first;
 * setGameService may be called at any time.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.larvalabs.tactics.GameService;
import com.larvalabs.tactics.R;

/**
 * Asks for the chat login the game server pushes new turns through, keeps it in the preferences
 * under the two keys given, and has the bound GameService log in again with it.
 */
public class LoginPreferenceDialog extends DialogPreference {

    private String usernameKey;
    private String passwordKey;
    private GameService gameService;
    private EditText usernameEdit;
    private EditText passwordEdit;

    public LoginPreferenceDialog(Context context, AttributeSet attrs, String title, String summary, String usernameKey, String passwordKey) {
        super(context, attrs);
        this.usernameKey = usernameKey;
        this.passwordKey = passwordKey;
        setTitle(title);
        setDialogTitle(title);
        setSummary(summary);
        // The layout must contain views with the ids login_username and login_password, which
        // onBindDialogView casts to EditText.
        setDialogLayoutResource(R.layout.loginpreferences);
    }

    /**
     * Null while no service is bound.
     */
    public void setGameService(GameService gameService) {
        this.gameService = gameService;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        usernameEdit = (EditText) view.findViewById(R.id.login_username);
        passwordEdit = (EditText) view.findViewById(R.id.login_password);
        SharedPreferences prefs = getSharedPreferences();
        // Unset keys show as empty fields rather than null.
        usernameEdit.setText(prefs.getString(usernameKey, ""));
        passwordEdit.setText(prefs.getString(passwordKey, ""));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Only the username is trimmed. commit() writes synchronously, so both values are
            // stored before login() is called.
            getSharedPreferences().edit()
                    .putString(usernameKey, usernameEdit.getText().toString().trim())
                    .putString(passwordKey, passwordEdit.getText().toString())
                    .commit();
            // With no bound service, the values are saved but no login happens.
            if (gameService != null) {
                gameService.login();
            }
        }
    }
}
