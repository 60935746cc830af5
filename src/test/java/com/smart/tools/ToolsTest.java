/*
 * Robolectric tests for the tools library, each standing alone on a fresh activity or application.
 * They cover device-size detection from smallest-width qualifiers, the app version and
 * connectivity checks, relative and fixed date formats, price and number formatting, hex and Java
 * serialization helpers, MaxWidthLayout's measuring and the SmartVideo overlay. Most tests compare
 * exact strings, so any change to a format in these helpers shows up here first.
 */
package com.smart.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.smart.tools.utils.Bean;
import com.smart.tools.utils.UByte;
import com.smart.tools.utils.UDate;
import com.smart.tools.utils.UNumber;
import com.smart.tools.utils.UString;
import com.smart.tools.video.SmartVideo;
import com.smart.tools.widget.MaxWidthLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void deviceIsAPhoneKnowsItsVersionAndGoesOffline() {
        // With no qualifiers, Robolectric's default screen is narrower than the sw600dp and
        // sw720dp buckets used by the two tests below.
        assertTrue(Device.isPhone());
        assertFalse(Device.is7inch() || Device.is10inch());
        Bean.context(RuntimeEnvironment.getApplication());
        assertEquals("Android v1.0", Device.appVersion());
        assertTrue(Device.isOnline());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active network flips the result, so isOnline reads the current
        // active network on every call rather than a stored flag.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Device.isOnline());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sevenInchTablet() {
        assertTrue(Device.is7inch());
        assertFalse(Device.isPhone() || Device.is10inch());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tenInchTablet() {
        // The two tablet checks exclude each other: an sw720dp screen must not also report
        // is7inch.
        assertTrue(Device.is10inch());
        assertFalse(Device.isPhone() || Device.is7inch());
    }

    @Test
    public void datesForHumans() {
        Date now = new Date(ShadowSystem.currentTimeMillis()); // the framework's clock under Robolectric
        String time = UDate.format(now, UDate.FORMAT_HMS_24);
        // The same clock string follows every day label, so toHuman keeps the time of day and
        // swaps only the day part.
        assertEquals("Сегодня в " + time, UDate.toHuman(now));
        assertEquals("Вчера в " + time, UDate.toHuman(UDate.decDays(now, 1)));
        assertEquals("Завтра в " + time, UDate.toHuman(UDate.addDays(now, 1)));
        Date old = UDate.decDays(now, 10);
        // Ten days back is past the named days, so the day part falls back to the FORMAT_DMY date.
        assertEquals(UDate.format(old, UDate.FORMAT_DMY) + " " + time, UDate.toHuman(old));
        assertEquals("31.12.2014", UDate.format(UDate.formString("31.12.2014", UDate.FORMAT_DMY), UDate.FORMAT_DMY));
        // Unparseable text yields null rather than an exception.
        assertNull(UDate.formString("yesterday", UDate.FORMAT_DMY));
        // GregorianCalendar months start at 0, so month 11 is December.
        assertEquals("31.12.2019 21:45:30", UDate.format(new GregorianCalendar(2019, 11, 31, 21, 45, 30).getTime(), UDate.FORMAT_DMY_HMS_24));
        // The int overload takes seconds since the epoch, hence the division by 1000. Noon keeps
        // the same calendar day in any time zone within twelve hours of the one used.
        assertEquals("31.12.2019", UDate.format((int) (new GregorianCalendar(2019, 11, 31, 12, 0).getTimeInMillis() / 1000), UDate.FORMAT_DMY));
    }

    @Test
    public void stringsAndNumbers() {
        // The digest is expected as 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UString.MD5(""));
        // 1234567.891 becomes three-digit groups split by spaces with exactly two decimals, so the
        // third decimal is dropped.
        assertEquals("1 234 567.89", UString.priceToHuman(1234567.891));
        assertEquals("$0.05", UString.priceToHuman(0.05, "$"));
        // The char overload changes only the group separator: 1000 gives "1,000.00".
        assertEquals("1,000.00", UString.priceToHuman(1000, ','));
        // Negative amounts are shown as "0.00", and the currency sign is dropped as well.
        assertEquals("0.00", UString.priceToHuman(-5, "$"));
        // A value that is only whitespace counts as empty and gets the fallback, but a value with
        // text is returned untrimmed.
        assertEquals("-", UString.opt("  ", "-"));
        assertEquals(" a ", UString.opt(" a ", "-"));
        // toHuman treats its argument as hundredths: 5 gives 0.05 and 123456 gives 1,234.56, with
        // commas for groups, unlike priceToHuman's default spaces.
        assertEquals("0.05", UNumber.toHuman(5));
        assertEquals("123.45", UNumber.toHuman(12345));
        assertEquals("1,234.56", UNumber.toHuman(123456));
        assertEquals("123,456.78", UNumber.toHuman(12345678));
    }

    @Test
    public void bytes() {
        // Output is uppercase with two digits per byte, so 0x0A keeps its leading zero as "0A".
        assertEquals("AF0A", UByte.toHex(new byte[]{(byte) 0xAF, 0x0A}));
        assertArrayEquals(new int[]{1, 2}, (int[]) UByte.deserializeObject(UByte.serializeObject(new int[]{1, 2})));
        // A plain Object is not Serializable, and the failure is reported as null instead of an
        // exception.
        assertNull(UByte.serializeObject(new Object()));
        // Bytes that are not a serialization stream also come back as null.
        assertNull(UByte.deserializeObject(new byte[]{1, 2, 3}));
    }

    @Test
    public void maxWidthLayoutCapsTheWidth() {
        MaxWidthLayout layout = new MaxWidthLayout(RuntimeEnvironment.getApplication()) {
            @Override
            protected int maxWidth() {
                return 100;
            }
        };
        // maxWidth is in dp; the expected pixel cap is 100 dp times the display density.
        int max = Math.round(100 * layout.getResources().getDisplayMetrics().density);
        // An exact width three times the cap is clamped down to the cap, while the exact 60 px
        // spec below it passes through unchanged.
        layout.measure(View.MeasureSpec.makeMeasureSpec(max * 3, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(max, layout.getMeasuredWidth());
        layout.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(60, layout.getMeasuredWidth());
    }

    @Test
    public void videoPlaysOverTheActivityUntilItEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // A missing file is refused in the constructor with FileNotFoundException.
            new SmartVideo(activity, new File("missing.mp4"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        // An empty temporary file is enough, because the shadow VideoView only records the path.
        File file = File.createTempFile("clip", ".mp4");
        // The Rect gives width 110 − 10 = 100 and height 70 − 20 = 50, which become the video's
        // layout params checked below.
        new SmartVideo(activity, file, new Rect(10, 20, 110, 70));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // SmartVideo adds its VideoView as the last child of the activity's content frame.
        VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(file.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertEquals(100, video.getLayoutParams().width);
        assertEquals(50, video.getLayoutParams().height);
        // Firing the completion listener removes the video from its parent, ending the overlay.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(null, video.getParent());
        file.delete();
    }
}
