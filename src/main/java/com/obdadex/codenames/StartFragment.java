/*
 * Shows the start screen, whose buttons lead to a single-device game, a Bluetooth game or an
 * online game, and which also opens an instruction dialog and a settings dialog. Each mode button
 * first shows the host activity's interstitial ad if one is loaded, then replaces the content of
 * the shared fragment container with that mode's fragment. Online play opens OnlineStart when
 * GlobalData.SELECTED_SERVER is 0; otherwise it needs a Firebase user, so it runs Google sign-in
 * and then a Firebase credential sign-in before opening FirebaseStart. Settings are read from
 * GlobalData fields and saved through GlobalData.saveData. Changing the language, server or
 * background replaces this screen with a new StartFragment.
 */
package com.obdadex.codenames;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

public class StartFragment extends Fragment {
    /**
     * Request code sent with the Google sign-in intent and matched in onActivityResult to pick out
     * that result.
     */
    private static final int RC_SIGN_IN = 120;

    /**
     * Host activity, set in onAttach; every click handler and fragment transaction goes through
     * it, so they rely on the fragment being attached.
     */
    private MainActivity activity;

    /**
     * Built in online() just before signIn(), which needs it to be non-null.
     */
    GoogleSignInClient googleSignInClient;

    /**
     * Created in onCreateView only when SELECTED_SERVER is 1; online() reads its firebaseUser and
     * firebaseAuthWithGoogle uses its firebaseAuth.
     */
    FirebaseConnection firebaseConnection;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast assumes the host is a MainActivity; an ad is requested on each attach, and
            // the mode buttons show activity.mInterstitialAd if it is non-null by the time they
            // are pressed.
            activity = (MainActivity) getActivity();
            activity.createAdRequest();

            // onAttach runs before onCreateView, so on a first attach this field is still null;
            // the activity is handed over only when an instance that already made a connection is
            // attached again.
            if (firebaseConnection != null) firebaseConnection.setActivity(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start, container, false);

        // SELECTED_BACKGROUND, which the background spinner sets, must be a valid index into
        // GlobalData.backgrounds.
        v.findViewById(R.id.background).setBackgroundResource(GlobalData.backgrounds[GlobalData.SELECTED_BACKGROUND]);

        Button one_device = v.findViewById(R.id.one_device);
        Button two_device = v.findViewById(R.id.two_device);

        // A new connection object is made each time the view is created, so switching servers
        // takes effect when the screen is rebuilt.
        if (GlobalData.SELECTED_SERVER == 1)
            firebaseConnection = new FirebaseConnection();

        // The transition runs right after show() is called, without waiting for the ad to close;
        // with no loaded ad the button navigates directly.
        one_device.setOnClickListener(view -> {
            if (activity != null && activity.mInterstitialAd != null) {
                activity.mInterstitialAd.show(activity);
                singleDevice();
            } else {
                singleDevice();
            }
        });

        two_device.setOnClickListener(view -> {
            if (activity != null && activity.mInterstitialAd != null) {
                activity.mInterstitialAd.show(activity);
                bluetooth();
            } else {
                bluetooth();
            }
        });

        Button online = v.findViewById(R.id.online);

        online.setOnClickListener(view -> {
            if (activity != null && activity.mInterstitialAd != null) {
                activity.mInterstitialAd.show(activity);
                online();
            } else {
                online();
            }
        });

        Button btn_info = v.findViewById(R.id.btn_info);
        btn_info.setOnClickListener(view -> DuplicateCode.showInstructionDialog(activity));

        Button btn_settings = v.findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(view -> showSettingsDialog());

        return v;
    }

    /**
     * commitAllowingStateLoss lets the replacement go ahead even after the activity has saved its
     * state, at the cost of that transaction not being restored.
     */
    private void singleDevice() {
        FragmentManager fragman = activity.getSupportFragmentManager();
        FragmentTransaction fragtran = fragman.beginTransaction();

        SingleDevice mainGame = new SingleDevice();

        fragtran.replace(R.id.fragment_container, mainGame);

        fragtran.commitAllowingStateLoss();
    }

    private void bluetooth() {
        FragmentManager fragman = activity.getSupportFragmentManager();
        FragmentTransaction fragtran = fragman.beginTransaction();

        BluetoothStart start = new BluetoothStart();

        fragtran.replace(R.id.fragment_container, start);

        fragtran.commitAllowingStateLoss();
    }

    private void online() {
        // Server 0 opens OnlineStart directly; the Firebase path is taken otherwise, and it goes
        // straight to FirebaseStart when a user is already signed in.
        if (GlobalData.SELECTED_SERVER == 0) {
            FragmentManager fragman = activity.getSupportFragmentManager();
            FragmentTransaction fragtran = fragman.beginTransaction();

            OnlineStart start = new OnlineStart();

            fragtran.replace(R.id.fragment_container, start);

            fragtran.commitAllowingStateLoss();
        } else {
            if (firebaseConnection.firebaseUser == null) {
                // The ID token requested for the web client ID is what firebaseAuthWithGoogle
                // turns into a Firebase credential.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                googleSignInClient = GoogleSignIn.getClient(activity, gso);

                signIn();
            } else
                goToFirebase();
        }
    }

    private void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Starting the intent from the fragment delivers the result to this fragment's
        // onActivityResult.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            // Only a successful task goes on to Firebase; a failed or cancelled sign-in leaves the
            // start screen as it is, with no message.
            if (task.isSuccessful()) {
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    firebaseAuthWithGoogle(account.getIdToken());
                } catch (ApiException e) {
                }
            }
        }
    }

    private void firebaseAuthWithGoogle(String ID) {
        // The credential is built from the ID token alone, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(ID, null);

        // The listener is tied to the activity's lifecycle; success opens FirebaseStart, and
        // failure shows the connection-lost toast and stays on this screen.
        firebaseConnection.firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        goToFirebase();
                    } else {
                        DuplicateCode.showToast(activity.getString(R.string.connectionLostOnline), activity);
                    }
                });
    }

    private void goToFirebase() {
        FragmentManager fragman = activity.getSupportFragmentManager();
        FragmentTransaction fragtran = fragman.beginTransaction();

        FirebaseStart start = new FirebaseStart();

        fragtran.replace(R.id.fragment_container, start);

        fragtran.commitAllowingStateLoss();
    }

    private void showSettingsDialog() {
        // The dialog is kept on the activity, so the language listener below can dismiss it after
        // it has replaced this fragment.
        activity.dialog = new Dialog(activity);
        activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.dialog.setContentView(new View(activity));
        activity.dialog.setContentView(R.layout.activity_settings);

        try {
            // Makes the window background transparent; if getWindow() returns null, the catch
            // leaves the default background.
            activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException ignored) {
        }

        activity.dialog.setCancelable(true);

        // CheckBoxes
        CheckBox hideCaptains = activity.dialog.findViewById(R.id.hideCaptains);
        // Each checkbox starts from its GlobalData flag, and every click writes the new state to
        // that flag and to saveData under its matching key constant.
        hideCaptains.setChecked(GlobalData.HIDE_CARDS_CAPTAINS);
        hideCaptains.setOnClickListener(view -> {
            GlobalData.HIDE_CARDS_CAPTAINS = hideCaptains.isChecked();
            GlobalData.saveData(activity, GlobalData.HIDE_CARDS_CAPTAINS_PLACE, GlobalData.HIDE_CARDS_CAPTAINS);
        });

        CheckBox hideGuessers = activity.dialog.findViewById(R.id.hideGuessers);
        hideGuessers.setChecked(GlobalData.HIDE_CARDS_GUESSERS);
        hideGuessers.setOnClickListener(view -> {
            GlobalData.HIDE_CARDS_GUESSERS = hideGuessers.isChecked();
            GlobalData.saveData(activity, GlobalData.HIDE_CARDS_GUESSERS_PLACE, GlobalData.HIDE_CARDS_GUESSERS);
        });

        CheckBox doubleClick = activity.dialog.findViewById(R.id.doubleClick);
        doubleClick.setChecked(GlobalData.DOUBLE_CLICK);
        doubleClick.setOnClickListener(view -> {
            GlobalData.DOUBLE_CLICK = doubleClick.isChecked();
            GlobalData.saveData(activity, GlobalData.DOUBLE_CLICK_PLACE, GlobalData.DOUBLE_CLICK);
        });

        CheckBox info = activity.dialog.findViewById(R.id.additionalInfo);
        info.setChecked(GlobalData.ADDITIONAL_INFO);
        info.setOnClickListener(view -> {
            GlobalData.ADDITIONAL_INFO = info.isChecked();
            GlobalData.saveData(activity, GlobalData.INFO_PLACE, GlobalData.ADDITIONAL_INFO);

            // The hint toast is shown only when the option is switched on, not when it is switched
            // off.
            if (GlobalData.ADDITIONAL_INFO)
                DuplicateCode.showToast(activity.getString(R.string.infoSettings), activity);
        });

        // Language List
        Spinner languageList = activity.dialog.findViewById(R.id.languageList);
        languageList.setAdapter(new LanguageAdapter(activity, GlobalData.languages, GlobalData.flags));

        // If the saved code is not in languageCodes, indexOf gives -1 and the spinner keeps its
        // default first position.
        int position = Arrays.asList(GlobalData.languageCodes).indexOf(GlobalData.SELECTED_LANGUAGE_CODE);
        if (position >= 0)
            languageList.setSelection(position);

        languageList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String language = GlobalData.languageCodes[position];
                // A Spinner reports its current selection once after layout, so this check stops
                // the restored selection from applying the locale again and rebuilding the screen.
                if (!language.equals(GlobalData.SELECTED_LANGUAGE_CODE)) {
                    activity.setAppLocale(language);
                    // The dialog is dismissed only when a language code was already set; when it
                    // was empty, the dialog stays open.
                    if (!GlobalData.SELECTED_LANGUAGE_CODE.equals(""))
                        activity.dialog.dismiss();

                    // The locale is applied before the new StartFragment is created, so the
                    // rebuilt screen is inflated after the language change.
                    GlobalData.SELECTED_LANGUAGE_CODE = language;
                    GlobalData.saveData(activity, GlobalData.LANGUAGE_CODE_PLACE, language);

                    FragmentManager fragman = activity.getSupportFragmentManager();
                    FragmentTransaction fragtran = fragman.beginTransaction();

                    StartFragment start = new StartFragment();

                    fragtran.replace(R.id.fragment_container, start);

                    fragtran.commitAllowingStateLoss();

                    // languages without translation
                    if (GlobalData.SELECTED_LANGUAGE_CODE.equals("ru") ||
                            GlobalData.SELECTED_LANGUAGE_CODE.equals("es") ||
                            GlobalData.SELECTED_LANGUAGE_CODE.equals("fr"))
                        DuplicateCode.showToast(activity.getString(R.string.noTranslation), activity);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Server List
        Spinner serverList = activity.dialog.findViewById(R.id.serverList);
        serverList.setAdapter(new ServerAdapter(activity, GlobalData.servers));
        serverList.setSelection(GlobalData.SELECTED_SERVER);

        serverList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The equality check skips the callback the spinner makes for its initial
                // selection; a real change is saved, a toast is shown, and the screen is rebuilt
                // so that onCreateView creates a FirebaseConnection or not for the new server.
                if (GlobalData.SELECTED_SERVER != position) {
                    GlobalData.SELECTED_SERVER = position;
                    GlobalData.saveData(activity, GlobalData.SERVER_PLACE, GlobalData.SELECTED_SERVER);

                    DuplicateCode.showToast(activity.getString(R.string.serverInfo), activity);

                    FragmentManager fragman = activity.getSupportFragmentManager();
                    FragmentTransaction fragtran = fragman.beginTransaction();

                    StartFragment start = new StartFragment();

                    fragtran.replace(R.id.fragment_container, start);

                    fragtran.commitAllowingStateLoss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Background List
        Spinner backgroundList = activity.dialog.findViewById(R.id.backgroundList);

        // One empty label per background keeps the label array the same length as backgrounds, so
        // each entry is shown only by its thumbnail from backgrounds_mini.
        String[] empty = new String[GlobalData.backgrounds.length];
        for (int i = 0; i < GlobalData.backgrounds.length; i++) {
            empty[i] = "";
        }

        backgroundList.setAdapter(new BackgroundAdapter(activity, empty, GlobalData.backgrounds_mini));
        backgroundList.setSelection(GlobalData.SELECTED_BACKGROUND);

        backgroundList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Unlike the language and server spinners, nothing is compared here: every
                // selection callback saves the index and replaces the start screen, while the
                // dialog, which is not dismissed, stays open.
                GlobalData.SELECTED_BACKGROUND = position;
                GlobalData.saveData(activity, GlobalData.BACKGROUND_PLACE, GlobalData.SELECTED_BACKGROUND);

                FragmentManager fragman = activity.getSupportFragmentManager();
                FragmentTransaction fragtran = fragman.beginTransaction();

                StartFragment start = new StartFragment();

                fragtran.replace(R.id.fragment_container, start);

                fragtran.commitAllowingStateLoss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // show dialog
        activity.dialog.show();
    }
}
