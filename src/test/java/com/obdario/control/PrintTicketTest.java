/*
 * Robolectric tests of the whole print path: a bitmap goes through the page's Android.printTicket
 * bridge, a printer is chosen from the bonded Bluetooth devices, and the bytes the printer
 * receives are read back and checked. setUp bonds two devices whose names only sort correctly when
 * case is ignored. The helpers mimic the page's call from a background thread and wait for the
 * printer's output and the result toast. Further tests cover remembering the chosen printer,
 * forgetting it after a failed connection, and the message for each missing precondition.
 */
package com.obdario.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTicketTest {

    /**
     * Five bytes are expected before the first image header and three after the last image row,
     * whatever the ticket.
     */
    private static final byte[] START = {0x1B, 0x40, 0x1B, 0x61, 0x01};
    private static final byte[] END = {0x1B, 0x64, 0x02};

    private Object page;
    private BluetoothAdapter adapter;
    private BluetoothDevice zeta;
    private BluetoothDevice alfa;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        page = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        zeta = device("Zeta 58", "00:11:22:33:44:01");
        alfa = device("alfa 80", "00:11:22:33:44:02");
        shadowOf(adapter).setBondedDevices(Set.of(zeta, alfa));
    }

    @Test
    public void pageTicketReachesChosenPrinterAsEscPos() throws Exception {
        Bitmap ticket = Bitmap.createBitmap(384, 130, Bitmap.Config.ARGB_8888);
        ticket.eraseColor(Color.WHITE);
        // A gray of 209 must print as a dot while 210 stays blank, pinning the threshold between
        // them; the black pixel in the far corner checks the last bit of the last row.
        ticket.setPixel(0, 0, Color.rgb(209, 209, 209));
        ticket.setPixel(1, 0, Color.rgb(210, 210, 210));
        ticket.setPixel(383, 129, Color.BLACK);

        printFromPage(ticket);
        chooser().clickOnItem(0);
        // The 130 rows of 384 dots go out as a band of 128 rows and a band of 2. Each band is an
        // 8-byte header followed by 48 bytes per row (384 / 8), all between the 5 leading and 3
        // trailing bytes.
        byte[] sent = readPrinter(5 + 8 + 48 * 128 + 8 + 48 * 2 + 3);

        int secondBand = 13 + 48 * 128;
        assertArrayEquals(START, Arrays.copyOfRange(sent, 0, 5));
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, (byte) 128, 0}, Arrays.copyOfRange(sent, 5, 13));
        // 0x80 is the top bit of the first row's first byte, so pixel (0,0) maps to the most
        // significant bit; countDots then confirms that the 210 gray beside it added none.
        assertEquals((byte) 0x80, sent[13]);
        assertEquals(1, countDots(sent, 13, secondBand));
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, 2, 0}, Arrays.copyOfRange(sent, secondBand, secondBand + 8));
        // Row 129 is the second row of the second band, and its last byte ending in 0x01 puts
        // column 383 in the least significant bit.
        assertEquals(0x01, sent[secondBand + 8 + 48 * 2 - 1]);
        assertEquals(1, countDots(sent, secondBand + 8, secondBand + 8 + 96));
        assertArrayEquals(END, Arrays.copyOfRange(sent, sent.length - 3, sent.length));
        // Item 0 is alfa 80 because the chooser sorts names ignoring case.
        assertEquals("Ticket enviado a alfa 80.", awaitToast());
    }

    @Test
    public void narrowTicketIsScaledTo384Dots() throws Exception {
        Bitmap ticket = Bitmap.createBitmap(192, 2, Bitmap.Config.ARGB_8888);
        ticket.eraseColor(Color.BLACK);

        printFromPage(ticket);
        chooser().clickOnItem(1);
        // A 192-by-2 image is doubled to 384 by 4, so the header reports 4 rows and all 48 × 4 × 8
        // = 1536 bits are dots.
        byte[] sent = readPrinter(5 + 8 + 48 * 4 + 3);

        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, 4, 0}, Arrays.copyOfRange(sent, 5, 13));
        assertEquals(48 * 4 * 8, countDots(sent, 13, 13 + 48 * 4));
        assertEquals("Ticket enviado a Zeta 58.", awaitToast());
    }

    @Test
    public void chooserListsBondedByNameAndRemembersTheTappedPrinter() throws Exception {
        printFromPage(blankTicket());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertTrue(list.isShown());
        // Each item is the name, a newline and the address.
        assertEquals("alfa 80\n00:11:22:33:44:02", list.getAdapter().getItem(0));
        assertEquals("Zeta 58\n00:11:22:33:44:01", list.getAdapter().getItem(1));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, printerSink().available());
        assertNull(ShadowToast.getTextOfLatestToast());

        printFromPage(blankTicket());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        readPrinter(5 + 8 + 48 + 3);
        assertEquals("Ticket enviado a Zeta 58.", awaitToast());

        ShadowBluetoothDevice.reset();
        // Clearing the toast makes awaitToast wait for the new one instead of returning the
        // previous text.
        ShadowToast.reset();
        printFromPage(blankTicket());
        // No new dialog means the tapped printer was reused without asking.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        readPrinter(5 + 8 + 48 + 3);
        assertEquals("Ticket enviado a Zeta 58.", awaitToast());

        shadowOf(adapter).setBondedDevices(Set.of(alfa));
        printFromPage(blankTicket());
        // With the remembered printer no longer bonded, the chooser is shown again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedConnectionTellsWhyAndForgetsThePrinter() throws Exception {
        printFromPage(blankTicket());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        readPrinter(5 + 8 + 48 + 3);
        awaitToast();

        // The stand-in's socket stays closed after a print, so the next connection fails.
        shadowOf(socket()).setConnectException(new IOException("sin respuesta"));
        ShadowToast.reset();
        printFromPage(blankTicket());
        // The failing print still goes to the remembered printer without a chooser, and its toast
        // joins a fixed prefix, the exception's message and a retry hint.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No se pudo imprimir por ESC/POS: sin respuesta Vuelve a intentarlo para elegir la impresora otra vez.",
                awaitToast());

        printFromPage(blankTicket());
        // After the failure the printer is forgotten, so the next print opens a fresh chooser that
        // is showing.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void missingBluetoothOrPrinterTellsWhy() throws Exception {
        // Each step removes one more precondition and keeps the earlier ones removed. The expected
        // messages therefore show that an unsupported adapter is reported before a disabled one,
        // and a disabled one before an empty bond list.
        shadowOf(adapter).setBondedDevices(Set.of());
        printFromPage(blankTicket());
        assertEquals("Primero vincula la impresora desde Ajustes > Bluetooth de Android.", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(false);
        printFromPage(blankTicket());
        assertEquals("Activa Bluetooth y vuelve a tocar Imprimir ticket.", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        printFromPage(blankTicket());
        assertEquals("Este dispositivo Android no tiene Bluetooth.", ShadowToast.getTextOfLatestToast());
    }

    /** Calls Android.printTicket as the page does: from a thread of its own, with a PNG data URL. */
    private void printFromPage(Bitmap ticket) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded bitmap keeps the exact pixel values that the threshold
        // test depends on.
        ticket.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        Method printTicket = page.getClass().getMethod("printTicket", String.class);
        // Only annotated methods are reachable from JavaScript, so the test fails if the
        // annotation is dropped.
        assertTrue(printTicket.isAnnotationPresent(JavascriptInterface.class));
        Thread bridge = new Thread(() -> {
            try {
                printTicket.invoke(page, dataUrl);
            } catch (ReflectiveOperationException error) {
                throw new AssertionError(error);
            }
        });
        bridge.start();
        // Joining and then idling the main looper runs the print that printTicket posted with
        // runOnUiThread.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlertDialog chooser() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Reads what the printer got, while the print runs: the stand-in's pipe is small. */
    private byte[] readPrinter(int length) throws Exception {
        InputStream sink = printerSink();
        // Polls for up to 5 seconds (500 × 10 ms) for the first byte; readFully then blocks until
        // all the requested bytes arrive.
        for (int wait = 0; wait < 500 && sink.available() == 0; wait++) {
            Thread.sleep(10);
        }
        assertTrue("the printer got nothing", sink.available() > 0);
        byte[] sent = new byte[length];
        new DataInputStream(sink).readFully(sent);
        return sent;
    }

    private InputStream printerSink() throws IOException {
        return shadowOf(socket()).getOutputStreamSink();
    }

    private BluetoothSocket socket() throws IOException {
        return zeta.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private String awaitToast() throws InterruptedException {
        // Waits up to 2 seconds, idling the main looper on each pass so that work posted to the
        // main thread by the print can run.
        for (int wait = 0; wait < 200 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap blankTicket() {
        Bitmap ticket = Bitmap.createBitmap(384, 1, Bitmap.Config.ARGB_8888);
        ticket.eraseColor(Color.WHITE);
        return ticket;
    }

    private static int countDots(byte[] bytes, int from, int to) {
        int dots = 0;
        for (int index = from; index < to; index++) {
            // Masking with 0xFF keeps a negative byte from sign-extending into 24 extra set bits.
            dots += Integer.bitCount(bytes[index] & 0xFF);
        }
        return dots;
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }
}
