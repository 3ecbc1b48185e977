/*
 * Prints a bitmap on a Bluetooth thermal printer by sending ESC/POS commands over an RFCOMM
 * socket. print first checks the adapter. If the printer address saved in private shared
 * preferences still belongs to a bonded device, it reuses it; otherwise it asks the user to pick a
 * device from a dialog. sendToPrinter runs on a single background thread: it connects, resets and
 * centers, scales the image to 384 dots, streams it as raster bands and feeds paper. Results reach
 * the Callback on the UI thread, and any print failure forgets the saved address so the next
 * attempt shows the chooser again.
 */
package com.obdario.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThermalPrinterManager {

    /**
     * Receives the outcome of one print call; errors raised inside print itself arrive on the
     * caller's thread, while results from the background job are posted to the UI thread.
     */
    public interface Callback {
        void onSuccess(String printerName);
        void onError(String message);
    }

    /**
     * Standard Bluetooth Serial Port Profile UUID, used to open the RFCOMM channel to the printer.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String PREFERENCES = "obdario_thermal_printer";
    private static final String PRINTER_ADDRESS = "printer_address";
    private static final String DEFAULT_PRINTER_ADDRESS = "";
    /**
     * Raster width in dots; every image is sent at exactly this width, which is 48 bytes per row.
     */
    private static final int PRINTER_WIDTH_DOTS = 384;
    /**
     * Rows per raster command; taller images are split into several commands.
     */
    private static final int RASTER_BAND_HEIGHT = 128;
    private static final int FINAL_FEED_LINES = 2;

    /**
     * One worker thread, so concurrent print calls are sent one after another and never share the
     * printer at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final SharedPreferences preferences;

    public ThermalPrinterManager(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void print(Bitmap bitmap, Callback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onError("Este dispositivo Android no tiene Bluetooth.");
            return;
        }
        if (!adapter.isEnabled()) {
            callback.onError("Activa Bluetooth y vuelve a tocar Imprimir ticket.");
            return;
        }

        // The lookup succeeds only if the saved address still belongs to a bonded device;
        // re-saving stores the address in the device's own form.
        BluetoothDevice selected = findBondedDevice(adapter, preferences.getString(PRINTER_ADDRESS, DEFAULT_PRINTER_ADDRESS));
        if (selected != null) {
            preferences.edit().putString(PRINTER_ADDRESS, selected.getAddress()).apply();
            sendToPrinter(selected, bitmap, callback);
            return;
        }

        // Reached when no address is saved, it is blank, or that device is no longer bonded.
        chooseBondedPrinter(adapter, bitmap, callback);
    }

    private BluetoothDevice findBondedDevice(BluetoothAdapter adapter, String address) {
        // Null or blank means no printer was chosen yet, or the last one was forgotten after a
        // failure.
        if (address == null || address.isBlank()) {
            return null;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return null;
        }
        for (BluetoothDevice device : devices) {
            // Addresses are compared ignoring case.
            if (address.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    private void chooseBondedPrinter(BluetoothAdapter adapter, Bitmap bitmap, Callback callback) {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            callback.onError("Primero vincula la impresora desde Ajustes > Bluetooth de Android.");
            return;
        }

        List<BluetoothDevice> options = new ArrayList<>(devices);
        // Sorted case-insensitively by display name; unnamed devices sort under the fallback
        // label.
        options.sort(Comparator.comparing(device -> safeName(device).toLowerCase()));
        String[] names = new String[options.size()];
        for (int index = 0; index < options.size(); index++) {
            BluetoothDevice device = options.get(index);
            names[index] = safeName(device) + "\n" + device.getAddress();
        }

        // The dialog is built on the UI thread; choosing an item saves its address and prints,
        // while Cancelar closes it without calling either callback method.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Selecciona la impresora térmica")
                .setItems(names, (dialog, which) -> {
                    BluetoothDevice selected = options.get(which);
                    preferences.edit().putString(PRINTER_ADDRESS, selected.getAddress()).apply();
                    sendToPrinter(selected, bitmap, callback);
                })
                .setNegativeButton("Cancelar", null)
                .show());
    }

    private void sendToPrinter(BluetoothDevice device, Bitmap bitmap, Callback callback) {
        executor.execute(() -> {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                OutputStream output = socket.getOutputStream();

                // ESC @ resets the printer, then ESC a 1 centers the image on the paper.
                output.write(new byte[]{0x1B, 0x40});
                output.write(new byte[]{0x1B, 0x61, 0x01});

                Bitmap printerBitmap = prepareBitmap(bitmap);
                writeRasterImage(output, printerBitmap);
                // Only the scaled copy is recycled; the caller's bitmap is left untouched.
                if (printerBitmap != bitmap) {
                    printerBitmap.recycle();
                }

                // ESC d 2 feeds two blank lines after the image.
                output.write(new byte[]{0x1B, 0x64, FINAL_FEED_LINES});
                output.flush();

                String name = safeName(device);
                activity.runOnUiThread(() -> callback.onSuccess(name));
            } catch (Exception error) {
                // Any failure, including an interrupted pause between bands, drops the saved
                // printer so the next print shows the chooser.
                preferences.edit().remove(PRINTER_ADDRESS).apply();
                String detail = error.getMessage();
                String message = "No se pudo imprimir por ESC/POS";
                if (detail != null && !detail.isBlank()) {
                    message += ": " + detail;
                } else {
                    message += ".";
                }
                message += " Vuelve a intentarlo para elegir la impresora otra vez.";
                // Copied into an effectively final variable so the lambda can capture it.
                String text = message;
                activity.runOnUiThread(() -> callback.onError(text));
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // Se ignora el fallo al cerrar.
                    }
                }
            }
        });
    }

    private Bitmap prepareBitmap(Bitmap source) {
        // Keeps the aspect ratio, e.g. 768x1000 becomes 384x500, with at least one row.
        int targetHeight = Math.max(1, Math.round(source.getHeight() * ((float) PRINTER_WIDTH_DOTS / source.getWidth())));
        // An image already 384 wide is returned as is, so no copy is made.
        if (source.getWidth() == PRINTER_WIDTH_DOTS) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, PRINTER_WIDTH_DOTS, targetHeight, true);
    }

    private void writeRasterImage(OutputStream output, Bitmap bitmap) throws IOException, InterruptedException {
        // Rounds up to whole bytes: 384 dots give 48 bytes.
        int widthBytes = (bitmap.getWidth() + 7) / 8;

        // A 300-row image goes out as bands of 128, 128 and 44 rows.
        for (int startY = 0; startY < bitmap.getHeight(); startY += RASTER_BAND_HEIGHT) {
            int bandHeight = Math.min(RASTER_BAND_HEIGHT, bitmap.getHeight() - startY);
            byte[] band = new byte[widthBytes * bandHeight];

            for (int y = 0; y < bandHeight; y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixel = bitmap.getPixel(x, startY + y);
                    // Weighted luminance from 0 to 255; any pixel darker than 210 prints, so light
                    // greys print as black.
                    int luminance = Math.round(Color.red(pixel) * 0.299f + Color.green(pixel) * 0.587f + Color.blue(pixel) * 0.114f);
                    boolean printDot = luminance < 210;
                    if (printDot) {
                        int byteIndex = y * widthBytes + (x / 8);
                        // Bits are packed most significant first: x = 10 sets 0x20 in byte 1 of
                        // its row.
                        band[byteIndex] |= 0x80 >> (x % 8);
                    }
                }
            }

            // GS v 0 header in mode 0, then the width in bytes and the band height, each as low
            // byte then high byte.
            output.write(new byte[]{0x1D, 0x76, 0x30, 0x00,
                    (byte) widthBytes, (byte) (widthBytes >> 8), (byte) bandHeight, (byte) (bandHeight >> 8)});
            output.write(band);
            output.flush();
            // Waits 35 ms after each flushed band before building the next one.
            Thread.sleep(35);
        }
    }

    private String safeName(BluetoothDevice device) {
        String name = device.getName();
        // Null or blank names fall back to a fixed label, which is then used for sorting, dialog
        // items and onSuccess.
        return name == null || name.isBlank() ? "Impresora Bluetooth" : name;
    }
}
