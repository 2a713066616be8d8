package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the backend stand-in on a free loopback port and points the app's settings at it. */
public class BackendRule extends TemporaryFolder {

    public BackendServer server;
    private final String data;

    public BackendRule() {
        this("{}");
    }

    /** With the data the server starts with, as its data.json holds it. */
    public BackendRule(String data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        File folder = newFolder("server");
        Files.write(new File(folder, "data.json").toPath(), data.getBytes("UTF-8"));
        // Port 0 lets the system choose a free port, so runs don't clash over a fixed one.
        server = new BackendServer(0, folder);
        // File and API requests both go to this one server, which serves the rule's server folder.
        VVPApplication.app.secretKeys.fileServerUrl = server.url();
        VVPApplication.app.secretKeys.apiServerUrl = server.url();
    }

    @Override
    protected void after() {
        // The server stops first, because super.after deletes the folder it serves from.
        server.stop();
        super.after();
    }

    /** Puts a file the server serves. */
    public File serve(String name, byte[] content) throws Exception {
        // Names are relative to the server folder; a name with a folder, such as media/sub.mp3, is
        // served from that subfolder.
        File file = new File(getRoot(), "server/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static byte[] bytes(int length) {
        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            // A varied pattern, so a shifted or wrongly resumed download shows up as a mismatch.
            // For example, i = 7 gives 218, which is stored as the byte -38.
            content[i] = (byte) (i * 31 + i / 7);
        }
        return content;
    }

    /** Puts a zip of the named contents that the server serves. */
    public void serveZip(String name, String[] entries, byte[][] contents) throws Exception {
        // zip4j adds files from disk, so each entry is first written to its own new folder.
        File folder = newFolder();
        File zipFile = new File(getRoot(), "server/" + name);
        zipFile.getParentFile().mkdirs();
        ZipFile zip = new ZipFile(zipFile);
        for (int i = 0; i < entries.length; i++) {
            File entry = new File(folder, entries[i]);
            Files.write(entry.toPath(), contents[i]);
            zip.addFile(entry, new ZipParameters());
        }
    }

    /** Connects the app to a network of that type (Robolectric's default is mobile). */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) VVPApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
