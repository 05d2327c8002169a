package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.all;
import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.guard.GuardUtils;
import app.ipc.FileInspection;
import testsupport.FileDescriptorStandIn;

/** Incident steps, privacy shortcuts and the file check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileDescriptorStandIn.Stat.class, FileDescriptorStandIn.Close.class})
public class GenesisGuardToolsTest {
    @Before
    public void grantOverlayHiding() {
        new GenesisLabScreensTest().grantOverlayHiding();
    }


    /** The document provider the picker would hand a file from: serves files of the test's temp dir. */
    public static final class Files_ extends ContentProvider {
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static GuardToolsActivity open(String button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main.content, "Más ayudas");
        if (button.equals("Archivo")) press(main.content, "Revisar un mensaje o archivo");
        if (button.equals("Privacidad y conexiones")) {
            press(main.content, "Ajustes y administración");
            press(main.content, "Más opciones");
            press(main.content, "Estado y privacidad del teléfono");
        }
        press(main.content, button);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GuardToolsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GuardToolsActivity.class, started).setup().get();
    }

    @Test
    public void incidentStepsFollowTheTickedSigns() {
        GuardToolsActivity tools = open("Si ya ha ocurrido");
        List<CheckBox> signs = all(tools.contentLayout, CheckBox.class);
        assertEquals(6, signs.size());
        signs.get(1).setChecked(true);
        signs.get(2).setChecked(true);
        assertTrue(tools.statusView.getText().toString().startsWith("Cambiaste las opciones"));
        press(tools.contentLayout, "Ver los pasos");
        String steps = tools.statusView.getText().toString();
        assertTrue(steps, steps.contains(GuardUtils.INCIDENT_STEPS[1]) && steps.contains(GuardUtils.INCIDENT_STEPS[2]));
        assertTrue(!steps.contains(GuardUtils.INCIDENT_STEPS[0]));
    }

    @Test
    public void privacyButtonsOpenTheirSettings() {
        GuardToolsActivity tools = open("Privacidad y conexiones");
        String[] labels = {"Micrófono, cámara y privacidad", "Servicios de accesibilidad", "Teclados instalados",
                "Aplicaciones y permisos", "Conexiones Wi-Fi", "Dispositivos Bluetooth"};
        List<String> actions = new ArrayList<>();
        for (String label : labels) {
            press(tools.contentLayout, label);
            actions.add(shadowOf(tools).getNextStartedActivity().getAction());
        }
        assertEquals(List.of(Settings.ACTION_PRIVACY_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_INPUT_METHOD_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS,
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS), actions);
    }

    @Test
    public void pickedFilesAreReportedOrExplained() throws Exception {
        Files_.dir = Files.createTempDirectory("picked").toFile();
        Files.write(new File(Files_.dir, "aviso.txt").toPath(), ("Su cuenta ha sido bloqueada. Envíe el código que le llegó por SMS "
                + "y haga una transferencia urgente hoy a https://banco-seguro.example.top/verificar").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(Files_.dir, "vacio.txt").toPath(), new byte[0]);
        Robolectric.setupContentProvider(Files_.class, "gc.picked");
        GuardToolsActivity tools = open("Archivo");

        String report = pick(tools, "content://gc.picked/aviso.txt");
        assertTrue(report, report.startsWith("Hay señales que revisar") && report.contains("En el texto: "));
        assertTrue(report, report.contains("Nombre: aviso.txt") && report.contains("Cabecera compatible con: texto"));

        assertTrue(pick(tools, "content://gc.picked/vacio.txt").contains("El archivo está vacío"));
        assertTrue(pick(tools, "content://gc.picked/no-existe.txt").startsWith("Revisión no completada"));
        assertTrue(pick(tools, "file:///sdcard/aviso.txt").startsWith("Elige un único archivo"));
    }

    private static String pick(GuardToolsActivity tools, String uri) throws InterruptedException {
        press(tools.contentLayout, "Elegir un archivo");
        Intent request = shadowOf(tools).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(tools).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        for (int i = 0; i < 200 && tools.statusView.getText().toString().startsWith("Revisando"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return tools.statusView.getText().toString();
    }

    @Test
    public void fileRulesCompareNameHeaderAndContent() {
        FileInspection exe = GuardUtils.inspectFile("factura.pdf.exe", new byte[]{'M', 'Z', 0, 0}, false);
        assertEquals("programa de Windows (EXE)", exe.headerType);
        assertTrue(exe.findings.toString(), exe.findings.get(0).contains("doble extensión") && exe.findings.size() == 3);
        FileInspection fakePdf = GuardUtils.inspectFile("contrato.pdf", "PK\u0003\u0004".getBytes(StandardCharsets.ISO_8859_1), false);
        assertTrue(fakePdf.findings.toString(), fakePdf.findings.get(0).startsWith("La extensión .pdf no coincide"));
        assertTrue(GuardUtils.inspectFile("foto.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0}, false).findings.isEmpty());
        assertTrue(GuardUtils.inspectFile("lista de la compra.txt", "pan, leche, huevos".getBytes(StandardCharsets.UTF_8), false).findings.isEmpty());
    }
}
