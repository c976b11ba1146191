/*
 * The start command: starts a screen of the app the way Android does, with Robolectric as its host,
 * prints what the screen shows (view tree with ids and texts) and writes a PNG of the window and of
 * the dialog on top, if one shows. Not a test: surefire's default includes skip it; run it with
 *   mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.* options]
 * Options: launch.activity (class name; default the manifest's launcher), launch.playlist
 * ("xtream|host|user|pass" or "m3u|url": saved as a successful activation saves it), launch.extras
 * ("key=value,key2:int=3"), launch.call (a no-argument method to call), launch.wait (ms to let
 * loads finish, default 1500), launch.png (default target/screen.png), launch.qualifiers,
 * launch.backend (the backend URL setting; default the activation stand-in, http://127.0.0.1:8480),
 * launch.steps (after the call, ';'-separated, each followed by a wait: click:ID (an app or android id),
 * row:ID:N (item N of RecyclerView or ListView ID), text:ID:VALUE, button:TEXT (clicks the view showing
 * TEXT, e.g. a tab), dialog:positive|negative|neutral, pick:FILE (answers the document picker with that
 * file), next (goes on in the screen the current one started), back (closes the current screen and
 * returns to the one before it), wait:MS).
 * launch.specialDns=true: the alternative DNS is on, as a user left it (with -Dpopplayer.dns.servers).
 * The clock runs as on a device while waiting, so delayed work (polling, slow-load prompts) fires.
 */
package com.torverix.popplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String q = System.getProperty("launch.qualifiers");
        if (q != null && !q.isEmpty()) RuntimeEnvironment.setQualifiers(q);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Prefs.INSTANCE.setBackendUrl(ctx, System.getProperty("launch.backend", "http://127.0.0.1:8480"));
        Prefs.INSTANCE.setSpecialDnsEnabled(ctx, Boolean.getBoolean("launch.specialDns"));
        String playlist = System.getProperty("launch.playlist", "");
        if (!playlist.isEmpty()) {
            String[] p = playlist.split("\\|", -1);
            PlaylistConfig cfg = "xtream".equals(p[0])
                    ? new PlaylistConfig("xtream", p[1], p[2], p[3], null)
                    : new PlaylistConfig("m3u", null, null, null, p[1]);
            Prefs.INSTANCE.savePlaylist(ctx, "Dispositivo", cfg);
            DataHolder.playlist = cfg;
            DataHolder.xtream = "xtream".equals(p[0]) ? new XtreamClient(cfg) : null; // as activation leaves it
        }
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        } else {
            if (!name.contains(".")) name = "com.torverix.popplayer." + name;
            intent = new Intent(ctx, Class.forName(name));
        }
        for (String kv : System.getProperty("launch.extras", "").split(",")) {
            if (kv.isEmpty()) continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (k.endsWith(":int")) intent.putExtra(k.substring(0, k.length() - 4), Integer.parseInt(v));
            else if (k.endsWith(":bool")) intent.putExtra(k.substring(0, k.length() - 5), Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        if (Boolean.getBoolean("launch.library")) {
            // launch.library=true: the library screen loads the saved playlist's channels first, as
            // when the user comes from it to a screen that reads them (the programme guide).
            Robolectric.buildActivity(HomeActivity.class).setup();
            settle(Long.parseLong(System.getProperty("launch.wait", "1500")));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        SCREENS.push(controller);
        Activity activity = controller.get();
        settle(Long.parseLong(System.getProperty("launch.wait", "1500")));
        String call = System.getProperty("launch.call", "");
        if (!call.isEmpty()) {
            java.lang.reflect.Method m = findMethod(activity.getClass(), call);
            m.setAccessible(true);
            m.invoke(activity);
            settle(Long.parseLong(System.getProperty("launch.wait", "1500")));
        }
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (step.isEmpty()) continue;
            activity = step(activity, step.split(":", 3));
            settle(Long.parseLong(System.getProperty("launch.wait", "1500")));
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " title=\"" + activity.getTitle() + "\" finishing="
                + activity.isFinishing() + " display=" + decor.getWidth() + "x" + decor.getHeight());
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("== started " + next.getComponent() + " " + next.getExtras());
        dump(decor, "");
        String png = System.getProperty("launch.png", "target/screen.png");
        write(decor, png);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            dump(dv, "");
            write(dv, png.replaceAll("\\.png$", "") + "-dialog.png");
        }
    }

    /** The screens opened so far, the current one first ("back" returns to the one before it). */
    private static final java.util.ArrayDeque<ActivityController<? extends Activity>> SCREENS = new java.util.ArrayDeque<>();

    /** One step of launch.steps on the current screen; returns the screen that is current after it. */
    private static Activity step(Activity a, String[] s) throws Exception {
        int id = s.length > 1 ? a.getResources().getIdentifier(s[1], "id", a.getPackageName()) : 0;
        if (id == 0 && s.length > 1) id = a.getResources().getIdentifier(s[1], "id", "android"); // @android:id/button1
        switch (s[0]) {
            case "click": a.findViewById(id).performClick(); break;
            case "text": ((TextView) a.findViewById(id)).setText(s[2]); break;
            case "button": {
                java.util.ArrayList<View> found = new java.util.ArrayList<>();
                a.getWindow().getDecorView().findViewsWithText(found, s[1], View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
                break;
            }
            case "row": {
                if (a.findViewById(id) instanceof android.widget.ListView) {
                    android.widget.ListView lv = a.findViewById(id);
                    lv.performItemClick(lv.getChildAt(Integer.parseInt(s[2])), Integer.parseInt(s[2]), 0);
                    break;
                }
                androidx.recyclerview.widget.RecyclerView rv = a.findViewById(id);
                rv.scrollToPosition(Integer.parseInt(s[2]));
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                rv.findViewHolderForAdapterPosition(Integer.parseInt(s[2])).itemView.performClick();
                break;
            }
            case "dialog": {
                int which = "positive".equals(s[1]) ? -1 : "negative".equals(s[1]) ? -2 : -3;
                Dialog d = ShadowDialog.getLatestDialog();
                ((View) d.getClass().getMethod("getButton", int.class).invoke(d, which)).performClick();
                break;
            }
            case "pick": {
                File f = new File(s[1]);
                android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/" + f.getName());
                Shadows.shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(f));
                Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
                Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
                break;
            }
            case "next": {
                Intent next = Shadows.shadowOf(a).getNextStartedActivity();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                System.out.println("== next " + next.getComponent().getShortClassName() + " " + next.getExtras());
                SCREENS.peek().pause().stop();
                SCREENS.push(Robolectric.buildActivity(cls, next).setup());
                return SCREENS.peek().get();
            }
            case "back": {
                SCREENS.pop().pause().stop().destroy();
                return SCREENS.peek().start().resume().get();
            }
            case "wait": settle(Long.parseLong(s[1])); break;
            default: throw new IllegalArgumentException("unknown step " + s[0]);
        }
        return a;
    }

    private static java.lang.reflect.Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (java.lang.reflect.Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static void write(View v, String path) throws Exception {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + f + " " + b.getWidth() + "x" + b.getHeight());
    }
}
