/*
 * Drives the main screen's controls as a user would: style buttons, colour items and the three
 * seek bars. After each action it checks the highlight colours, the label texts, the values
 * written to the "reticle_config" preferences and pixels sampled from a native render of the
 * preview. Other tests start a second Act to confirm that saved choices are restored, long-press
 * the start button to confirm the reset to defaults, and use a resource qualifier for tablet
 * landscape text sizes. The helpers find buttons and colour items by integer tags, so the screen
 * must tag each one with its index.
 */
package com.example.susuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private static SharedPreferences prefs(Act act) {
        // This must be the same file name and mode Act writes to, or every preference assertion
        // reads an empty store.
        return act.getSharedPreferences("reticle_config", Context.MODE_PRIVATE);
    }

    private static View styleButton(Act act, int index) {
        // findViewWithTag compares tags with equals, so the autoboxed index matches only an
        // Integer tag of that value.
        return act.findViewById(R.id.styleContainer).findViewWithTag(index);
    }

    private static ViewGroup colorItem(Act act, int index) {
        return act.findViewById(R.id.colorLayout).findViewWithTag(index);
    }

    private static int background(View view) {
        // Highlight state is read from the background, which must be a ColorDrawable or the cast
        // throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static TextView colorName(Act act, int index) {
        // Child 1 of each colour item is its name label; child 0 is the swatch.
        return (TextView) colorItem(act, index).getChildAt(1);
    }

    /** A pixel 10 px right of the preview's centre: on the cross's arm, inside the box. */
    private static int previewPixel(Act act) {
        Bitmap preview = AppDriver.render(act.findViewById(R.id.previewView));
        return preview.getPixel(preview.getWidth() / 2 + 10, preview.getHeight() / 2);
    }

    @Test
    public void tappingAStyleSelectsSavesAndDrawsIt() {
        Act act = AppDriver.startAct();
        // The default cross draws over the sampled pixel, so its alpha is not zero.
        assertNotEquals(0, Color.alpha(previewPixel(act)));

        styleButton(act, 5).performClick();
        // The selected button turns green, and every other button, such as 0, returns to
        // 0xFF333344.
        assertEquals(Color.GREEN, background(styleButton(act, 5)));
        assertEquals(0xFF333344, background(styleButton(act, 0)));
        assertEquals(5, prefs(act).getInt("style", -1));
        assertEquals("当前选择: ⑥ 方框瞄准 · 量子绿", AppDriver.text(act.getWindow().getDecorView(), R.id.currentSelection));
        // The box style leaves the sampled pixel transparent, which shows that the preview was
        // redrawn after the click.
        assertEquals(0, Color.alpha(previewPixel(act)));

        // A long press shows the style's numbered name in a toast.
        styleButton(act, 11).performLongClick();
        assertEquals("⑫ X型交叉", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAColourMarksSavesAndNamesIt() {
        Act act = AppDriver.startAct();
        // The click goes to the swatch, child 0, rather than to the item.
        colorItem(act, 2).getChildAt(0).performClick();

        // The chosen name is yellow and bold, while the previous choice goes back to white.
        assertEquals(Color.YELLOW, colorName(act, 2).getCurrentTextColor());
        assertEquals(Typeface.BOLD, colorName(act, 2).getTypeface().getStyle());
        assertEquals(Color.WHITE, colorName(act, 0).getCurrentTextColor());
        // The stored colour is the ARGB int, here opaque with red 0, green 200 and blue 255 for
        // item 2.
        assertEquals(Color.argb(255, 0, 200, 255), prefs(act).getInt("color", 0));
        assertEquals("当前选择: ① 经典十字 · 深空蓝", AppDriver.text(act.getWindow().getDecorView(), R.id.currentSelection));
    }

    @Test
    public void movingTheBarsRelabelsSavesAndRedraws() {
        Act act = AppDriver.startAct();
        int[][] bars = {{R.id.sizeBar, R.id.sizeTxt}, {R.id.alphaBar, R.id.alphaTxt}, {R.id.strokeBar, R.id.strokeTxt}};
        String[] keys = {"size", "alpha", "stroke"};
        String[] labels = {"大小: %dpx", "透明度: %d%%", "线条宽度: %dpx"};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = act.findViewById(bars[i][0]);
            int before = bar.getProgress();
            // Dragging from the middle to a quarter of the width must change every bar's progress.
            AppDriver.drag(bar, 0.5f, 0.25f);
            int progress = bar.getProgress();
            assertNotEquals(keys[i], before, progress);
            // %% in the alpha label formats as a literal percent sign.
            assertEquals(String.format(labels[i], progress), AppDriver.text(act.getWindow().getDecorView(), bars[i][1]));
            assertEquals(progress, prefs(act).getInt(keys[i], -1));
        }
        int alpha = ((SeekBar) act.findViewById(R.id.alphaBar)).getProgress();
        // Alpha progress is a percentage scaled by 2.55, so 50 gives (int) 127.5 = 127. A delta of
        // 1 absorbs the rounding.
        assertEquals((int) (alpha * 2.55f), Color.alpha(previewPixel(act)), 1);
    }

    @Test
    public void aNewMainScreenShowsWhatWasChosen() {
        Act first = AppDriver.startAct();
        styleButton(first, 7).performClick();
        // Clicking the whole colour item, not only its swatch, also selects it, as the second
        // screen's check confirms.
        colorItem(first, 3).performClick();
        AppDriver.drag(first.findViewById(R.id.sizeBar), 0.5f, 0.25f);
        int size = ((SeekBar) first.findViewById(R.id.sizeBar)).getProgress();

        // A second Act reads the same preferences file, so it has to show what the first one
        // saved.
        Act act = AppDriver.startAct();
        assertEquals(Color.GREEN, background(styleButton(act, 7)));
        assertEquals(Color.YELLOW, colorName(act, 3).getCurrentTextColor());
        assertEquals(Color.WHITE, colorName(act, 0).getCurrentTextColor());
        assertEquals("当前选择: ⑧ 极细十字 · 耀光黄", AppDriver.text(act.getWindow().getDecorView(), R.id.currentSelection));
        assertEquals("大小: " + size + "px", AppDriver.text(act.getWindow().getDecorView(), R.id.sizeTxt));
    }

    @Test
    public void longPressOnStartResetsEverything() {
        Act act = AppDriver.startAct();
        styleButton(act, 9).performClick();
        colorItem(act, 4).performClick();
        AppDriver.drag(act.findViewById(R.id.strokeBar), 0.5f, 0.9f);

        act.findViewById(R.id.startBtn).performLongClick();
        // The reset removes every key instead of writing defaults, so the store is empty while the
        // screen shows the defaults.
        assertTrue(prefs(act).getAll().isEmpty());
        assertEquals(Color.GREEN, background(styleButton(act, 0)));
        assertEquals(0xFF333344, background(styleButton(act, 9)));
        assertEquals(Color.YELLOW, colorName(act, 0).getCurrentTextColor());
        assertEquals(Color.WHITE, colorName(act, 4).getCurrentTextColor());
        View screen = act.getWindow().getDecorView();
        assertEquals("当前选择: ① 经典十字 · 量子绿", AppDriver.text(screen, R.id.currentSelection));
        assertEquals("大小: 80px", AppDriver.text(screen, R.id.sizeTxt));
        assertEquals("透明度: 70%", AppDriver.text(screen, R.id.alphaTxt));
        assertEquals("线条宽度: 3px", AppDriver.text(screen, R.id.strokeTxt));
        assertEquals("设置已重置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionButtonOpensOverlaySettings() {
        Act act = AppDriver.startAct();
        act.findViewById(R.id.permBtn).performClick();
        // Only the intent's action is checked, not its data.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletInLandscapeGetsLargerText() {
        Act act = AppDriver.startAct();
        // getTextSize returns pixels, compared within 0.01.
        assertEquals(16f, ((TextView) act.findViewById(R.id.tv_current_version)).getTextSize(), 0.01f);
        assertEquals(16f, ((TextView) act.findViewById(R.id.currentSelection)).getTextSize(), 0.01f);
        for (int id : new int[] {R.id.tv_last_check, R.id.sizeTxt, R.id.alphaTxt, R.id.strokeTxt}) {
            assertEquals(14f, ((TextView) act.findViewById(id)).getTextSize(), 0.01f);
        }
    }
}
