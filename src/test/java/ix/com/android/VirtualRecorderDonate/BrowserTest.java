/*
 * Exercises VRFileBrowser as reached from the main screen's load button. It checks the listing and
 * its order, row text and icons, and what tapping a row does. It then covers the long-press
 * actions (rename, delete, export to a wave file, send by mail and convert) and the options-menu
 * delete-all. Files are written with pcm before the browser starts, since the list is read only
 * when a folder is entered. Tests that change files later either leave and re-enter the folder or
 * rely on the action refreshing the list.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest
{
    /**
     * Name that the export gives to the wave file made from take.pcm.
     */
    static final String RINGTONE = "take.wav";

    static String[] rows(Activity browser)
    {
        ListView list = list(browser);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((VRDirString) list.getAdapter().getItem(i)).getRealString();
        return names;
    }

    static View rowView(Activity browser, String name)
    {
        // Builds a new row view with no view to reuse, so the adapter's binding is checked without
        // a laid-out list.
        return list(browser).getAdapter().getView(row(browser, name), null, list(browser));
    }

    /** Long press on a row, then the context menu's entry number item. */
    static void longPress(Activity browser, String name, int item)
    {
        ListView list = list(browser);
        int position = row(browser, name);
        // Calls the long-click listener directly, with no row view. The context dialog must offer
        // five entries, and item picks one by index: 0 rename, 1 delete, 2 export, 3 send by mail,
        // 4 convert, as the tests below use them.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        assertEquals(5, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static VRFileBrowser browser() throws Exception
    {
        VirtualRecorder main = start();
        return openBrowser(main);
    }

    @Test
    public void listsFolderDirectoriesFirstWithInfoAndIconsAndGoesUp() throws Exception
    {
        VirtualRecorder main = start();
        File folder = new File(VirtualRecorder.VR_DIRECTORY);
        // The folder does not exist until the browser opens, and opening the browser creates it.
        assertFalse(folder.exists());
        VRFileBrowser browser = openBrowser(main);
        assertTrue(folder.isDirectory());
        assertArrayEquals(new String[] {".."}, rows(browser));
        assertEquals(folder.getAbsolutePath() + " - VirtualRecorder", browser.getTitle().toString());

        new File(folder, "zz").mkdir();
        pcm("b.pcm", new short[44100]);
        Files.write(new File(folder, "a.mp3").toPath(), new byte[10]);
        Files.write(new File(folder, "c.txt").toPath(), new byte[10]);
        // Leaving and re-entering the folder re-reads it, since files written after the listing do
        // not appear by themselves.
        clickRow(browser, "..");
        assertArrayEquals(new String[] {"..", "/VirtualRecorder"}, rows(browser));
        clickRow(browser, "/VirtualRecorder");
        // Directories come first, then files by name, which is why /zz leads.
        assertArrayEquals(new String[] {"..", "/zz", "/a.mp3", "/b.pcm", "/c.txt"}, rows(browser));

        View pcmRow = rowView(browser, "/b.pcm");
        assertEquals("b.pcm", ((TextView) pcmRow.findViewById(R.id.TextView01)).getText().toString());
        // 44100 samples are 88200 bytes, which is 0.084 MB of 1048576 bytes and lasts 2 s at 22050
        // Hz; the line ends with the size and the length.
        assertTrue(((TextView) pcmRow.findViewById(R.id.TextView02)).getText().toString().endsWith(" 0.084MB 0:02min"));
        assertEquals("<DIR>", ((TextView) rowView(browser, "/zz").findViewById(R.id.TextView02)).getText().toString());
        // Files other than pcm show only their size, with no length: 10 bytes show as 0.000MB.
        assertTrue(((TextView) rowView(browser, "/a.mp3").findViewById(R.id.TextView02)).getText().toString().endsWith(" 0.000MB"));
        String[] names = {"/zz", "/b.pcm", "/a.mp3", "/c.txt"};
        // One icon for each kind: directory, pcm recording, mp3 audio and anything else.
        int[] icons = {R.drawable.filelistdir, R.drawable.filelistfilemic, R.drawable.filelistfileaudio, R.drawable.filelistfile};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], icons[i], iconOf(((ImageView) rowView(browser, names[i]).findViewById(R.id.ImageView01)).getDrawable()));

        clickRow(browser, "/a.mp3");
        // Non-pcm files are offered to an outside player; the positive answer starts a view intent
        // with a file URI and the audio/mp3 type.
        assertEquals("Open File with Default Player ?\na.mp3", message().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + folder.getAbsolutePath() + "/a.mp3"), view.getData());
        assertEquals("audio/mp3", view.getType());

        clickRow(browser, "/b.pcm");
        // A pcm file is opened in the recorder instead: the result handed back loads it, so the
        // main screen shows the name without its extension and the player holds all 88200 bytes.
        assertEquals("Open File ?\nb.pcm", message().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        handBack(main, browser);
        assertEquals("b", VirtualRecorder.mFileNameDisplayTextView.getText().toString());
        assertEquals(88200, VirtualRecorder.player.mFileSize);
    }

    @Test
    public void renameCleansNameAndAsksBeforeOverwriting() throws Exception
    {
        pcm("take.pcm", new short[] {1, 2, 3});
        File other = pcm("other.pcm", new short[] {9});
        VRFileBrowser browser = browser();
        longPress(browser, "/take.pcm", 0);
        // The space, colon and question mark each become an underscore, and .pcm is added.
        browser.mNewFileName.setText("my take:1?");
        press(DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(VirtualRecorder.VR_DIRECTORY + "my_take_1_.pcm");
        assertTrue(renamed.exists());
        assertTrue(Arrays.asList(rows(browser)).contains("/my_take_1_.pcm"));

        longPress(browser, "/my_take_1_.pcm", 0);
        browser.mNewFileName.setText("other");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("File already exists.\nOverwrite ?\nother.pcm", message().toString());
        // No goes back to the name entry with the text kept, so the next positive asks again and
        // the one after it overwrites.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("other", browser.mNewFileName.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        // other.pcm now holds take's three samples, 6 bytes, in place of its single one.
        assertEquals(6, other.length());
        assertArrayEquals(new String[] {"..", "/other.pcm"}, rows(browser));
    }

    @Test
    public void deleteAsksFirst() throws Exception
    {
        File take = pcm("take.pcm", new short[] {1});
        VRFileBrowser browser = browser();
        longPress(browser, "/take.pcm", 1);
        assertEquals("REALLY Delete File ?\ntake.pcm", message().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(take.exists());
        longPress(browser, "/take.pcm", 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(take.exists());
        assertArrayEquals(new String[] {".."}, rows(browser));
    }

    @Test
    public void exportWritesWaveRingtoneAndAsksBeforeOverwriting() throws Exception
    {
        pcm("take.pcm", new short[] {1, -2, 300});
        VRFileBrowser browser = browser();
        longPress(browser, "/take.pcm", 2);
        File wav = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY + RINGTONE);
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header comes before the three 2-byte samples.
        assertEquals(44 + 6, header.capacity());
        byte[] tag = new byte[4];
        header.get(tag);
        assertEquals("RIFF", new String(tag));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 6 data
        // bytes.
        assertEquals(6 + 36, header.getInt());
        header.get(tag);
        assertEquals("WAVE", new String(tag));
        header.get(tag);
        assertEquals("fmt ", new String(tag));
        assertEquals(16, header.getInt());
        // PCM format 1, one channel, 22050 Hz, 44100 bytes a second (22050 * 1 * 2), 2-byte frames
        // and 16 bits.
        assertEquals(1, header.getShort());
        assertEquals(1, header.getShort());
        assertEquals(22050, header.getInt());
        assertEquals(44100, header.getInt());
        assertEquals(2, header.getShort());
        assertEquals(16, header.getShort());
        header.get(tag);
        assertEquals("data", new String(tag));
        assertEquals(6, header.getInt());
        assertEquals(1, header.getShort());
        assertEquals(-2, header.getShort());
        assertEquals(300, header.getShort());

        // take.pcm is cut to one sample, so a newly written wave would be 46 bytes while a kept
        // one stays at 50.
        pcm("take.pcm", new short[] {7});
        longPress(browser, "/take.pcm", 2);
        assertEquals("Ringtone already exists.\nOverwrite ?\ntake.wav", message().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(50, wav.length());
        longPress(browser, "/take.pcm", 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(46, wav.length());

        // a folder stands where the wave would go: nothing is written and the browser goes on
        wav.delete();
        wav.mkdir();
        longPress(browser, "/take.pcm", 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wav.isDirectory());
        assertArrayEquals(new String[] {"..", "/take.pcm"}, rows(browser));
    }

    @Test
    public void nameThatStartsAnotherSortsFirstAmongItsKind()
    {
        List<VRDirString> entries = new ArrayList<VRDirString>();
        // The /rec names are directories and the /take names are files; each shorter name is added
        // after the longer one it begins, so the sort has to move it ahead.
        for (String name : new String[] {"/take2", "/rec2", "/take", "/rec"})
        {
            VRDirString entry = new VRDirString(name);
            entry.setIsDirectory(name.startsWith("/rec"));
            entries.add(entry);
        }
        Collections.sort(entries);
        String[] sorted = new String[entries.size()];
        for (int i = 0; i < sorted.length; i++) sorted[i] = entries.get(i).getRealString();
        assertArrayEquals(new String[] {"/rec", "/rec2", "/take", "/take2"}, sorted);
    }

    @Test
    public void sendAsMailExportsThenOffersWaveToSend() throws Exception
    {
        pcm("take.pcm", new short[] {1});
        VRFileBrowser browser = browser();
        longPress(browser, "/take.pcm", 3);
        File wav = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY + RINGTONE);
        // Mail exports first: 44 header bytes plus one 2-byte sample.
        assertEquals(46, wav.length());
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/x-wav", send.getType());
        assertEquals(Uri.parse("file://" + wav.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void convertStartsConverterOrOffersItsDownload() throws Exception
    {
        File take = pcm("take.pcm", new short[] {1});
        VRFileBrowser browser = browser();
        longPress(browser, "/take.pcm", 4);
        // By default Robolectric records any started intent even when no activity would take it,
        // so the converter intent is checked here for its file path, sample rate and bit rate.
        Intent convert = shadowOf(browser).getNextStartedActivity();
        assertEquals("org.freemp3droid.CONVERT", convert.getAction());
        assertEquals(take.getAbsolutePath(), convert.getStringExtra("convertFile"));
        assertEquals(22050, convert.getIntExtra("sampleRate", 0));
        assertEquals(64, convert.getIntExtra("bitRate", 0));

        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and the browser offers a download dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        longPress(browser, "/take.pcm", 4);
        assertEquals("Download FreeMP3Droid", shadowOf(dialog()).getTitle());
        // Checking is switched off again so the download intent can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://search?q=pname:org.freemp3droid", shadowOf(browser).getNextStartedActivity().getDataString());
    }

    @Test
    public void deleteAllOnlyInsideFolderAfterConfirmation() throws Exception
    {
        pcm("a.pcm", new short[] {1});
        pcm("b.pcm", new short[] {1});
        // The empty subfolder shows that delete-all removes folders as well as files.
        new File(VirtualRecorder.VR_DIRECTORY + "empty").mkdir();
        VRFileBrowser browser = browser();
        assertEquals(R.drawable.midelete, iconOf(menu(browser).findItem(1).getIcon()));
        choose(browser, 1);
        assertEquals("REALLY Delete ALL Files ?\n", message().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // No keeps all four rows: the way up, the folder and the two files.
        assertEquals(4, rows(browser).length);
        choose(browser, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {".."}, rows(browser));
        assertEquals(0, new File(VirtualRecorder.VR_DIRECTORY).list().length);

        clickRow(browser, "..");
        // Outside the recordings folder, the menu has no delete-all item.
        assertNull(menu(browser).findItem(1));
    }
}
