/*
 * Checks several small UI pieces, each in a fresh activity. KddiPushDialog decides by its stored
 * answers whether to show on launch, and the tutorial chooser opens a page per locale.
 * HtmlTutorial loads that page and animates its welcome page. FontFragment lists fonts and
 * broadcasts the choice. The backup_what panel draws its colours, and AdmobFragment shows a
 * placeholder. Views that never reach a window are measured and drawn through draw, and private
 * fields are reached with ReflectionHelpers.
 */
package ru.prinoto.stickman.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Stuff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.prinoto.stickman.AdmobFragment;
import ru.prinoto.stickman.help.HtmlTutorial;

@RunWith(RobolectricTestRunner.class)
public class SmallWidgetsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Built as a FragmentActivity so both the framework and the support fragment managers are
     * available.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Shows a new KddiPushDialog each call and returns one of its buttons. It also checks that the
     * notifications-off button is hidden in every state this test reaches.
     */
    private static View kddiButton(Activity a, int id) {
        KddiPushDialog d = new KddiPushDialog();
        d.show(a.getFragmentManager(), "kddi");
        idle();
        assertEquals(View.GONE, d.getView().findViewById(R.id.kddi_notif_off).getVisibility());
        return d.getView().findViewById(id);
    }

    @Test
    public void kddiLaunchDialogRules() {
        // The dialog keeps its preferences in a static; start clean.
        SharedPreferences prefs = ReflectionHelpers.getStaticField(KddiPushDialog.class, "sPrefs");
        // Clearing these preferences resets every answer, so the first check sees a new user.
        prefs.edit().clear().commit();
        Activity a = activity();
        assertTrue(KddiPushDialog.shouldShowDialogOnLaunch());
        // "Later" keeps the dialog due on the next launch, and "never again" turns notifications
        // off and stops it.
        kddiButton(a, R.id.kddi_notif_later).performClick();
        assertTrue(KddiPushDialog.shouldShowDialogOnLaunch());
        kddiButton(a, R.id.kddi_notif_never_again).performClick();
        assertFalse(KddiPushDialog.isNotificationsOn());
        assertFalse(KddiPushDialog.shouldShowDialogOnLaunch());

        // After another clean start, turning notifications on also stops the dialog from coming
        // back.
        prefs.edit().clear().commit();
        kddiButton(a, R.id.kddi_notif_on).performClick();
        assertTrue(KddiPushDialog.isNotificationsOn());
        assertFalse(KddiPushDialog.shouldShowDialogOnLaunch());
    }

    /**
     * Sets the default locale, opens the tutorial chooser, presses a button and returns the intent
     * that press started. It checks that the tut_0 button is hidden in the chooser.
     */
    private static Intent tutorial(Activity host, String lang, int button) {
        Locale.setDefault(new Locale(lang));
        Stuff.sWidgetsInterface.showTutorials(host);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.do_watch_tut_0).getVisibility());
        d.findViewById(button).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void tutorialButtonsOpenPagePerLocaleWithMovingPictures() throws Exception {
        Locale old = Locale.getDefault();
        Activity a = activity();
        Intent en = tutorial(a, "de", R.id.do_watch_tut_2);
        Intent ru = tutorial(a, "ru", R.id.do_watch_tut_1);
        // The locale is restored before the checks below, so a failing check does not leave later
        // tests in another locale.
        Locale.setDefault(old);
        // The chooser maps a "de" locale to the English page and gives "ru" its own page.
        assertEquals("multiframed_tutorial_en", en.getStringExtra("tut_extra"));
        assertEquals("editor_tutorial_ru", ru.getStringExtra("tut_extra"));

        // The intent from the ru button starts HtmlTutorial, which loads the matching asset page
        // into its WebView.
        HtmlTutorial t = Robolectric.buildActivity(HtmlTutorial.class, ru).setup().get();
        WebView web = ReflectionHelpers.getField(t, "mWeb");
        assertEquals("file:///android_asset/tutorials/editor_tutorial_ru.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset confirms the page file exists, since open throws if it is missing.
        t.getAssets().open("tutorials/editor_tutorial_ru.html").close();
        ViewGroup holder = ReflectionHelpers.getField(t, "mPageHolder");
        View page = holder.getChildAt(0);
        assertEquals("PageWelcome", page.getClass().getSimpleName());
        // mPos drives the page animation. Drawings at 0 and 1 must differ, so the picture moves.
        ReflectionHelpers.setField(page, "mPos", 0f);
        Bitmap start = draw(page);
        ReflectionHelpers.setField(page, "mPos", 1f);
        assertFalse(draw(page).sameAs(start));
        // Tapping the page holder replaces the welcome page with the start page.
        holder.performClick();
        assertEquals("PageStart", holder.getChildAt(0).getClass().getSimpleName());
    }

    /**
     * Measures the view to exactly 400 by 200, lays it out and draws it into a new bitmap, so a
     * view with no window still yields pixels to compare.
     */
    private static Bitmap draw(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 200);
        Bitmap bm = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    @Test
    public void fontsListedAndChoiceBroadcast() {
        Activity a = activity();
        final List<String> got = new ArrayList<String>();
        // The choice is sent through LocalBroadcastManager, so the receiver is registered on the
        // same instance before the fragment is shown.
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(FontFragment.EXTRA_FONT));
            }
        }, new IntentFilter(FontFragment.ACTION_FONT_SELECTED));
        FontFragment f = new FontFragment();
        f.show(a.getFragmentManager(), "fonts");
        idle();
        ViewGroup list = (ViewGroup) f.getView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // One TextView per font, in this order, so child 1 is Medium.
        assertEquals("[Light, Medium, Regular]", names.toString());
        list.getChildAt(1).performClick();
        idle();
        assertEquals("[Medium]", got.toString());
        // Choosing a font broadcasts its name once and removes the fragment.
        assertFalse(f.isAdded());
    }

    @Test
    public void panelDrawsStripAndAdPlaceholderShows() {
        FragmentActivity a = (FragmentActivity) activity();
        View panel = LayoutInflater.from(a).inflate(R.layout.backup_what, null);
        Bitmap bm = draw(panel);
        // Pixel (1, 100) lies on the left edge strip, which uses the highlight colour. Pixel (200,
        // 2) lies near the top, which is dark grey.
        assertEquals(a.getResources().getColor(R.color.settings_highlight), bm.getPixel(1, 100));
        assertEquals(a.getResources().getColor(R.color.dark_grey), bm.getPixel(200, 2));

        AdmobFragment ad = new AdmobFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ad).commit();
        idle();
        ArrayList<View> found = new ArrayList<View>();
        ad.getView().findViewsWithText(found, a.getString(R.string.ad_placeholder), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view shows the placeholder text.
        assertEquals(1, found.size());
        a.getSupportFragmentManager().beginTransaction().remove(ad).commit();
        idle();
        assertFalse(ad.isAdded());
    }
}
