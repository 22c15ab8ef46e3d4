/*
 * Covers the start screen and settings of MainActivity. Each test builds a fresh activity after
 * @Before wipes the stored preferences and resets the static GlobalData settings. The tests click
 * buttons, change spinners in the settings dialog, and check toasts, texts, stored values and
 * drawables. Settings that only take effect on a new start are checked by building a second
 * activity. Tests that change the default Locale rely on @After to restore the one captured when
 * the test object was built.
 */
package com.obdadex.codenames;

import static com.obdadex.codenames.TestSupport.click;
import static com.obdadex.codenames.TestSupport.idle;
import static com.obdadex.codenames.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class StartScreenTest {
    /**
     * Captured when the test object is built, before any test changes the default.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void freshInstall() {
        // commit writes synchronously, so the next activity reads empty preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // These fields are static, so values left by an earlier test would otherwise carry into
        // the next start.
        GlobalData.SELECTED_LANGUAGE_CODE = "";
        GlobalData.SELECTED_BACKGROUND = 0;
        GlobalData.SELECTED_SERVER = 0;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        return activity;
    }

    private Dialog openSettings(MainActivity activity) {
        click(activity, R.id.btn_settings);
        return ShadowDialog.getLatestDialog();
    }

    private void choose(Dialog settings, int spinnerId, int position) {
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        // The idle lets the selection's effects, such as toasts and restarts, run before the test
        // checks them.
        idle(10);
    }

    /** The app's start: MainActivity shows StartFragment; a picture of it is left in target/start.png. */
    @Test
    public void startShowsStartScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-thread work, so the start fragment is in place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.one_device).getVisibility());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs an existing target directory; without one, this throws
        // FileNotFoundException and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void settingsAreSavedAndReadBackByANewStart() {
        Dialog settings = openSettings(start());
        // After the wipe, each of the three boxes starts unchecked and is turned on with one
        // click.
        for (int id : new int[]{R.id.hideCaptains, R.id.hideGuessers, R.id.doubleClick}) {
            assertFalse(((CheckBox) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        settings.findViewById(R.id.additionalInfo).performClick();
        settings.findViewById(R.id.additionalInfo).performClick();
        idle(10);
        // The additional-info option answers with the infoSettings toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.infoSettings), ShadowToast.getTextOfLatestToast().toString());

        // Cleared by hand, so the true values checked next can only come from the new start
        // reading the saved preferences.
        GlobalData.HIDE_CARDS_CAPTAINS = GlobalData.HIDE_CARDS_GUESSERS = GlobalData.DOUBLE_CLICK = GlobalData.ADDITIONAL_INFO = false;
        Dialog again = openSettings(start());
        assertTrue(GlobalData.HIDE_CARDS_CAPTAINS && GlobalData.HIDE_CARDS_GUESSERS && GlobalData.DOUBLE_CLICK && GlobalData.ADDITIONAL_INFO);
        assertTrue(((CheckBox) again.findViewById(R.id.doubleClick)).isChecked());
    }

    @Test
    public void languageSwitchChangesStringsAndWords() {
        // An English device locale, so the German strings below can only come from the chosen
        // language.
        Locale.setDefault(Locale.ENGLISH);
        MainActivity activity = start();
        Dialog settings = openSettings(activity);
        // Position 1 of the language list selects "de" and closes the dialog.
        choose(settings, R.id.languageList, 1);
        assertEquals("de", GlobalData.SELECTED_LANGUAGE_CODE);
        assertFalse(settings.isShowing());
        assertEquals("Ein Gerät", ((TextView) activity.findViewById(R.id.one_device)).getText().toString());
        // A new WordsData takes its words from the selected language.
        assertEquals("ABEND", new WordsData().words[0]);

        // Position 5 has no translated interface: a toast says so, yet the code "ru" is still
        // stored.
        choose(openSettings(activity), R.id.languageList, 5);
        assertEquals(activity.getString(R.string.noTranslation), ShadowToast.getTextOfLatestToast().toString());
        assertEquals("ru", GlobalData.loadStringData(activity, GlobalData.LANGUAGE_CODE_PLACE));
    }

    @Test
    public void serverAndBackgroundChoicesRestartTheStartScreen() {
        MainActivity activity = start();
        Fragment first = screen(activity);
        // Choosing server 1 stores it, shows the serverInfo toast, and replaces the start fragment
        // with a different object.
        choose(openSettings(activity), R.id.serverList, 1);
        assertEquals(1, GlobalData.loadIntData(activity, GlobalData.SERVER_PLACE, 0));
        assertEquals(activity.getString(R.string.serverInfo), ShadowToast.getTextOfLatestToast().toString());
        assertNotSame(first, screen(activity));

        // Worked example: position 3 is stored as 3 and shows the background4 drawable.
        choose(openSettings(activity), R.id.backgroundList, 3);
        assertEquals(3, GlobalData.loadIntData(activity, GlobalData.BACKGROUND_PLACE, 0));
        assertEquals(R.drawable.background4, shadowOf(activity.findViewById(R.id.background).getBackground()).getCreatedFromResId());
    }

    @Test
    public void firstStartTakesASupportedDeviceLanguageElseEnglish() {
        // On first start, a supported device language is taken and used for the interface.
        Locale.setDefault(new Locale("pl"));
        assertEquals("Jedno urządzenie", ((TextView) start().findViewById(R.id.one_device)).getText().toString());
        assertEquals("pl", GlobalData.SELECTED_LANGUAGE_CODE);

        // Clears the stored choice, so the second start picks the language from the locale again.
        freshInstall();
        Locale.setDefault(Locale.JAPANESE);
        start();
        // An unsupported device language falls back to English.
        assertEquals("en", GlobalData.SELECTED_LANGUAGE_CODE);
    }

    @Test
    public void instructionsOpenFromTheInfoButton() {
        click(start(), R.id.btn_info);
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        instructions.findViewById(R.id.menu_close).performClick();
        assertFalse(instructions.isShowing());
    }

    @Test
    public void aRecreatedActivityStartsAgainFromTheStartScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(10);
        click(controller.get(), R.id.one_device);
        click(controller.get(), R.id.g_to_c);
        // Rebuilds the activity after the move into single-device mode.
        controller.recreate();
        idle(10);
        // Exactly one fragment remains after the rebuild, and it is the start screen.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(screen(controller.get()) instanceof StartFragment);
    }

    /**
     * SecurityManager and setSecurityManager are deprecated for removal, hence the suppression.
     */
    @Test
    @SuppressWarnings("removal")
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = start();
        // The first back press only warns with a toast and keeps the activity.
        activity.onBackPressed();
        idle(10);
        assertEquals(activity.getString(R.string.mainClickAgain), ShadowToast.getTextOfLatestToast().toString());
        assertFalse(activity.isFinishing());

        SecurityManager previous = System.getSecurityManager();
        // checkExit throws, so no System.exit call during the test can end the JVM.
        // checkPermission allows everything else, including putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test keeps the JVM");
            }
        });
        try {
            // The second press comes within two seconds of the first.
            activity.onBackPressed();
            Thread.sleep(1500);
            assertTrue(activity.isFinishing());
        } finally {
            // Restored in finally, so later tests run under the previous manager even if the check
            // fails.
            System.setSecurityManager(previous);
        }
    }
}
