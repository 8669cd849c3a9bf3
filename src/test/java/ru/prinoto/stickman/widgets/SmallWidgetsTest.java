package ru.prinoto.stickman.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

    private KddiPushDialog showKddi(Activity a) {
        KddiPushDialog d = new KddiPushDialog();
        d.show(a.getFragmentManager(), "kddi");
        idle();
        return d;
    }

    @Test
    public void kddiLaunchDialogRules() {
        // The dialog keeps its preferences in a static; start from a clean state.
        SharedPreferences prefs = ReflectionHelpers.getStaticField(KddiPushDialog.class, "sPrefs");
        prefs.edit().clear().commit();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(KddiPushDialog.shouldShowDialogOnLaunch());

        KddiPushDialog d = showKddi(a);
        assertEquals(View.GONE, d.getView().findViewById(R.id.kddi_notif_off).getVisibility());
        d.getView().findViewById(R.id.kddi_notif_later).performClick();
        assertTrue(KddiPushDialog.shouldShowDialogOnLaunch());

        showKddi(a).getView().findViewById(R.id.kddi_notif_never_again).performClick();
        assertFalse(KddiPushDialog.isNotificationsOn());
        assertFalse(KddiPushDialog.shouldShowDialogOnLaunch());

        prefs.edit().clear().commit();
        final boolean[] toggled = {false};
        d = showKddi(a);
        d.mCallback = new KddiPushDialog.Callback() {
            @Override
            public void onToggled(boolean on) {
                toggled[0] = on && KddiPushDialog.isNotificationsOn();
            }
        };
        d.getView().findViewById(R.id.kddi_notif_on).performClick();
        assertTrue(toggled[0]);
        assertFalse(KddiPushDialog.shouldShowDialogOnLaunch());
    }

    private String tutorialKey(Activity host, int button) {
        Stuff.sWidgetsInterface.showTutorials(host);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.do_watch_tut_0).getVisibility());
        d.findViewById(button).performClick();
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("tut_extra");
    }

    @Test
    public void tutorialButtonsOpenPagePerLocale() throws Exception {
        Locale old = Locale.getDefault();
        try {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            Locale.setDefault(new Locale("ru"));
            assertEquals("editor_tutorial_ru", tutorialKey(a, R.id.do_watch_tut_1));
            Locale.setDefault(Locale.GERMAN);
            assertEquals("multiframed_tutorial_en", tutorialKey(a, R.id.do_watch_tut_2));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void htmlTutorialShowsPageAndMovingPictures() throws Exception {
        Intent i = new Intent().putExtra("tut_extra", "editor_tutorial_ru");
        HtmlTutorial t = Robolectric.buildActivity(HtmlTutorial.class, i).setup().get();
        String url = shadowOf(ReflectionHelpers.<android.webkit.WebView>getField(t, "mWeb")).getLastLoadedUrl();
        assertEquals("file:///android_asset/tutorials/editor_tutorial_ru.html", url);
        t.getAssets().open("tutorials/editor_tutorial_ru.html").close();

        ViewGroup holder = ReflectionHelpers.getField(t, "mPageHolder");
        View page = holder.getChildAt(0);
        assertEquals("PageWelcome", page.getClass().getSimpleName());
        // The pictures move with mPos.
        assertFalse(drawAt(page, 1f).sameAs(drawAt(page, 0f)));
        holder.performClick();
        assertEquals("PageStart", holder.getChildAt(0).getClass().getSimpleName());
    }

    private static Bitmap drawAt(View page, float pos) {
        ReflectionHelpers.setField(page, "mPos", pos);
        return draw(page);
    }

    private static Bitmap draw(View page) {
        page.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 400, 200);
        Bitmap bm = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bm));
        return bm;
    }

    @Test
    public void fontsListedAndChoiceBroadcast() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> got = new ArrayList<String>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(FontFragment.EXTRA_FONT));
            }
        }, new IntentFilter(FontFragment.ACTION_FONT_SELECTED));
        FontFragment f = new FontFragment();
        f.show(a.getFragmentManager(), "fonts");
        idle();

        RecyclerView list = (RecyclerView) f.getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals("[Light, Medium, Regular]", names.toString());
        list.getChildAt(1).performClick();
        idle();
        assertEquals("[Medium]", got.toString());
        assertFalse(f.isAdded());
    }

    @Test
    public void panelLayoutDrawsStripAndAdPlaceholderShows() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View panel = LayoutInflater.from(a).inflate(R.layout.backup_what, null);
        assertTrue(panel instanceof ContextPanelLayout);
        Bitmap bm = draw(panel);
        assertEquals(a.getResources().getColor(R.color.settings_highlight), bm.getPixel(1, 100));
        assertEquals(a.getResources().getColor(R.color.dark_grey), bm.getPixel(200, 2));

        AdmobFragment ad = new AdmobFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ad).commit();
        idle();
        ArrayList<View> found = new ArrayList<View>();
        ad.getView().findViewsWithText(found, a.getString(R.string.ad_placeholder), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        a.getSupportFragmentManager().beginTransaction().remove(ad).commit();
        idle();
        assertFalse(ad.isAdded());
    }
}
