/*
 * Builds the settings screens in code, binds to GameService to learn the signed-in username, and
 * runs the nickname lookup and update as background network tasks. onCreate starts the bind, then
 * fills a root screen whose shape depends on the groupToLaunch intent extra: with no extra it
 * shows basic toggles plus the multiplayer entry, and with KEY_MULTIPLAYER_PREFS it opens the
 * nested multiplayer screen directly. Tapping the nickname item starts GetNicknameTask, whose edit
 * dialog starts SetNicknameTask, which then reports success or failure. Both tasks read
 * boundUpdateService, so the bind must have completed before the nickname item is used.
 */
package com.larvalabs.tactics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.widget.EditText;

import com.larvalabs.network.NetUtils;
import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ui.LoginPreferenceDialog;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * Intent extra that picks the start screen: absent shows the root screen, and
     * KEY_MULTIPLAYER_PREFS shows the multiplayer screen on its own.
     */
    public static final String SETTING_GROUP_KEY = "groupToLaunch";
    /**
     * Key of the nested multiplayer screen, reused as the extra value that selects it.
     */
    public static final String KEY_MULTIPLAYER_PREFS = "multiplayer_prefs";

    /**
     * Stays null in lite builds, because it is only created inside the non-lite block; this is why
     * the connection callbacks check it.
     */
    private LoginPreferenceDialog xmppDialog;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; the nickname tasks call
     * getUsername on it without a null check.
     */
    private GameService boundUpdateService;
    /**
     * Hands the bound service to the login preference, if there is one, and clears it on
     * disconnect. boundUpdateService stays null until the bind completes.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            boundUpdateService = ((GameService.LocalBinder) service).getService();
            if (xmppDialog != null) xmppDialog.setGameService(boundUpdateService);
            Util.debug("Service was bound successfully.");
        }

        public void onServiceDisconnected(ComponentName className) {
            Util.debug("Unbinding service");
            boundUpdateService = null;
            if (xmppDialog != null) xmppDialog.setGameService(null);
        }
    };

    /**
     * The bind is asynchronous: onServiceConnected is delivered later on the main thread, after
     * onCreate returns, so xmppDialog is already created when the service is handed to it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Connect to update service
        bindService(new Intent(this, GameService.class),
                connection, Context.BIND_AUTO_CREATE);

        // Null for a normal launch.
        String groupToLaunch = getIntent().getStringExtra(SETTING_GROUP_KEY);

        getPreferenceManager().getSharedPreferences();

        // The root screen is always built, even when only the nested multiplayer screen will be
        // displayed.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // The basic settings appear only on the top-level screen, not when a group was requested.
        if (groupToLaunch == null) {
            // Put some walking around stuff on the first screen.
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle("Basic Settings");
            root.addPreference(inlinePrefCat);

            // Each CheckBoxPreference saves its boolean under its key in the default shared
            // preferences; setDefaultValue applies only while that key has never been written.
            CheckBoxPreference soundsPref = new CheckBoxPreference(this);
            soundsPref.setKey(Constants.SETTING_SOUNDS);
            soundsPref.setDefaultValue(true);
            soundsPref.setTitle("Sound FX");
            inlinePrefCat.addPreference(soundsPref);

            CheckBoxPreference combatAnimPref = new CheckBoxPreference(this);
            combatAnimPref.setKey(Constants.SETTING_COMBAT_ANIM_ON);
            combatAnimPref.setDefaultValue(true);
            combatAnimPref.setTitle("Combat Animations");
            inlinePrefCat.addPreference(combatAnimPref);

            CheckBoxPreference stopSleepPref = new CheckBoxPreference(this);
            stopSleepPref.setKey(Constants.SETTING_STOPSLEEP_ON);
            stopSleepPref.setDefaultValue(false);
            stopSleepPref.setTitle("Stop Phone Sleep");
            stopSleepPref.setSummary("When in the game stop the phone from dimming the screen.");
            inlinePrefCat.addPreference(stopSleepPref);

            CheckBoxPreference shroudPref = new CheckBoxPreference(this);
            shroudPref.setKey(Constants.SETTING_SHROUD_ON);
            shroudPref.setDefaultValue(false);
            shroudPref.setTitle("Shroud of War");
            shroudPref.setSummary("For advanced players, enable 'shroud of war' in all games.");
            inlinePrefCat.addPreference(shroudPref);

            CheckBoxPreference sendDebugPref = new CheckBoxPreference(this);
            sendDebugPref.setKey(Constants.SETTING_SEND_DEBUG);
            sendDebugPref.setDefaultValue(false);
            sendDebugPref.setTitle("Send Crash Reports");
            sendDebugPref.setSummary("Send force close reports to support.");
            inlinePrefCat.addPreference(sendDebugPref);
        }

        // Lite builds get no multiplayer section at all, so the nickname tasks can only be started
        // in the full build.
        if (!Tactics.LITE_VERSION) {

            PreferenceCategory multiPlayerSep = new PreferenceCategory(this);
            multiPlayerSep.setTitle("Other Settings");
            root.addPreference(multiPlayerSep);

            PreferenceScreen multiplayerPref = getPreferenceManager().createPreferenceScreen(this);
            multiplayerPref.setKey(KEY_MULTIPLAYER_PREFS);
            multiplayerPref.setTitle("Multiplayer Preferences");
            root.addPreference(multiplayerPref);

            // Stores the login under the two GTalk setting keys; it receives the bound service
            // through the connection callbacks.
            xmppDialog = new LoginPreferenceDialog(this, null, "GTalk Login",
                    "Tell the server your GTalk information to get push notification of turns.",
                    Constants.SETTING_GTALK_USERNAME, Constants.SETTING_GTALK_PASSWORD);
            multiplayerPref.addPreference(xmppDialog);

            // This entry has no key, so it saves nothing itself; it only opens the server-backed
            // nickname flow.
            Preference nickPref = new Preference(this);
            nickPref.setTitle("Nickname");
            nickPref.setSummary("Set your nickname other players will see when playing against you.");
            nickPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showNicknameDialog();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            multiplayerPref.addPreference(nickPref);

            CheckBoxPreference myTurnsPref = new CheckBoxPreference(this);
            myTurnsPref.setKey(Constants.SETTING_NOTIFY_MINE_ONLY);
            myTurnsPref.setDefaultValue(true);
            myTurnsPref.setTitle("Notify Only If My Turn");
            myTurnsPref.setSummary("Only notify if a game is waiting on my turn, otherwise tell me of any new turn.");
            multiplayerPref.addPreference(myTurnsPref);

            CheckBoxPreference sndPref = new CheckBoxPreference(this);
            sndPref.setKey(Constants.SETTING_NOTIFY_SOUND);
            sndPref.setDefaultValue(true);
            sndPref.setTitle("New Turn Sound");
            sndPref.setSummary("Make a sound when a new turn is received.");
            multiplayerPref.addPreference(sndPref);

            CheckBoxPreference bzzPref = new CheckBoxPreference(this);
            bzzPref.setKey(Constants.SETTING_NOTIFY_BUZZ);
            bzzPref.setDefaultValue(true);
            bzzPref.setTitle("New Turn Buzz");
            bzzPref.setSummary("Vibrate when a new turn is received.");
            multiplayerPref.addPreference(bzzPref);

            CheckBoxPreference ledPref = new CheckBoxPreference(this);
            ledPref.setKey(Constants.SETTING_NOTIFY_FLASH);
            ledPref.setDefaultValue(true);
            ledPref.setTitle("New Turn Flash");
            ledPref.setSummary("Flash the indicator when a new turn is received.");
            multiplayerPref.addPreference(ledPref);

            // Shows the nested screen by itself, skipping the root.
            if (KEY_MULTIPLAYER_PREFS.equals(groupToLaunch)) {
                setPreferenceScreen(multiplayerPref);
            }

        }

        // The root is shown only when no group was requested.
        if (groupToLaunch == null) {
            setPreferenceScreen(root);
        }

    }

    @Override
    protected void onDestroy() {
        try {
            if (connection != null) {
                unbindService(connection);
            }
        } catch (Exception e) {
            // Can ignore for the unbind should the service not yet be bound.
        }
        super.onDestroy();
    }

    /**
     * Passes the username as the task's single parameter; a fresh task is created per click
     * because an AsyncTask instance can run only once.
     */
    private void showNicknameDialog() {
        GetNicknameTask getNickTask = new GetNicknameTask();
        getNickTask.execute(boundUpdateService.getUsername());
    }

    /**
     * Sends params[0] as the new nickname; the username is read from the service again on the
     * background thread.
     */
    public class SetNicknameTask extends AsyncTask<String, Object, Boolean> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so each task owns its own
         * spinner.
         */
        private ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {
            progDialog = new ProgressDialog(PreferencesActivity.this);
            progDialog.setTitle("Setting Nickname");
            progDialog.setMessage("Please wait while setting nickname...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            // Cancelling the spinner cancels the task; AsyncTask then calls onCancelled instead of
            // onPostExecute, so no result dialog appears.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return NetUtils.setNickname(boundUpdateService.getUsername(), params[0]);
        }

        /**
         * Nothing to clean up: cancellation only comes from the progress dialog, which is already
         * closing.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
            // The Boolean from NetUtils.setNickname is unboxed here to pick the message.
            if (success) {
                builder.setTitle("Success");
                builder.setMessage("Your nickname has been set.");
            } else {
                builder.setTitle("Failed");
                builder.setMessage("There was error setting your nickname, please try again later.");
            }
            // Not cancelable, so only OK closes the result.
            builder.setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * params[0] is the username; a null result is treated as failure to reach the server.
     */
    public class GetNicknameTask extends AsyncTask<String, Object, String> {

        private ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {
            progDialog = new ProgressDialog(PreferencesActivity.this);
            progDialog.setTitle("Contacting Server");
            progDialog.setMessage("Please wait while getting current nickname...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        /**
         * Runs off the main thread, so the network call does not block the UI.
         */
        @Override
        protected String doInBackground(String... params) {
            return NetUtils.getNickname(params[0]);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(String nickname) {
            progDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
            // On success, the dialog becomes an editor pre-filled with the current nickname.
            if (nickname != null) {
                builder.setTitle("Enter Your Nickname");
                final EditText nickEdit = new EditText(PreferencesActivity.this);
                nickEdit.setText(nickname);
                nickEdit.setPadding(5, 5, 5, 5);
                nickEdit.setSingleLine(true);
                nickEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                // The input is limited to 20 characters and to the characters
                // LoginFilter.UsernameFilterGeneric accepts.
                InputFilter[] filters = new InputFilter[2];
                filters[0] = new InputFilter.LengthFilter(20);
                filters[1] = new LoginFilter.UsernameFilterGeneric();
                nickEdit.setFilters(filters);
                builder.setView(nickEdit);
                builder.setCancelable(true)
                        .setPositiveButton("Set Nickname", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving chains into SetNicknameTask with the edited text; the
                                // edit dialog itself has already closed.
                                SetNicknameTask setNickTask = new SetNicknameTask();
                                setNickTask.execute(nickEdit.getText().toString());
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            } else {
                // A null nickname gets a plain error dialog with no editor.
                builder.setTitle("Failed");
                builder.setMessage("There was error contacting the server, please try again later.");
                builder.setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
            // Shows whichever dialog was built, the editor or the error.
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

}
