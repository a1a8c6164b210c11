// Stand-in for the Drive API's DriveResourceClient: keeps each account's app folder as the folder
// <files dir>/drive-standin/<e-mail>/appfolder, each file as <id>.content plus <id>.properties.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Synchronous: every call does its (small, local) file work at once and returns a finished Task.
 * A file's id is "<15-digit creation millis>-<random UUID>", so names sort by creation time and
 * are never reused. The properties file holds title, mimeType and starred.
 */
public class DriveResourceClient {
    private static final String CONTENT = ".content";
    private static final String PROPERTIES = ".properties";

    private final File appFolder;

    DriveResourceClient(Context context, String email) {
        File accounts = new File(context.getFilesDir(), "drive-standin");
        appFolder = new File(new File(accounts, folderName(email)), "appfolder");
    }

    /**
     * No scope is checked, so the folder is given even to an account that was never granted
     * Drive.SCOPE_APPFOLDER, unlike the library, which needs that scope for the app folder.
     */
    public Task<DriveFolder> getAppFolder() {
        if (!appFolder.isDirectory() && !appFolder.mkdirs()) {
            return Tasks.forException(new IOException("Cannot create the app folder " + appFolder));
        }
        return Tasks.forResult(new DriveId(appFolder).asDriveFolder());
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents) {
        File content = null;
        try {
            File dir = folderOf(folder);
            byte[] data = contents.commit();
            String id = String.format(Locale.ROOT, "%015d-%s", System.currentTimeMillis(), UUID.randomUUID());
            content = new File(dir, id + CONTENT);
            try (OutputStream out = new FileOutputStream(content)) {
                out.write(data);
            }
            Properties metadata = new Properties();
            if (changeSet.title != null) {
                metadata.setProperty("title", changeSet.title);
            }
            if (changeSet.mimeType != null) {
                metadata.setProperty("mimeType", changeSet.mimeType);
            }
            if (changeSet.starred != null) {
                metadata.setProperty("starred", changeSet.starred.toString());
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(propertiesOf(content)),
                    StandardCharsets.UTF_8)) {
                metadata.store(out, null);
            }
            return Tasks.forResult(new DriveId(content).asDriveFile());
        } catch (IOException | RuntimeException e) {
            if (content != null) {
                content.delete();
                propertiesOf(content).delete();
            }
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        try {
            File dir = folderOf(folder);
            String[] names = dir.list();
            if (names == null) {
                throw new IOException("Cannot list " + dir);
            }
            Arrays.sort(names);
            List<Metadata> found = new ArrayList<>();
            for (String name : names) {
                if (!name.endsWith(CONTENT)) {
                    continue;
                }
                File content = new File(dir, name);
                File properties = propertiesOf(content);
                if (!properties.isFile()) {
                    continue;
                }
                Properties metadata = new Properties();
                try (Reader in = new InputStreamReader(new FileInputStream(properties), StandardCharsets.UTF_8)) {
                    metadata.load(in);
                }
                Metadata item = new Metadata(new DriveId(content), metadata.getProperty("title"),
                        metadata.getProperty("mimeType"), content.length());
                if (query.matches(item)) {
                    found.add(item);
                }
            }
            return Tasks.forResult(new MetadataBuffer(found));
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        // Any mode other than MODE_READ_ONLY fails here, while the library also opens files with
        // MODE_WRITE_ONLY and MODE_READ_WRITE.
        if (mode != DriveFile.MODE_READ_ONLY) {
            return Tasks.forException(new IllegalArgumentException("The stand-in opens files read-only only"));
        }
        try {
            File content = fileOf(file);
            byte[] data = new byte[(int) content.length()];
            try (InputStream in = new FileInputStream(content)) {
                int off = 0;
                int n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                    off += n;
                }
                if (off < data.length) {
                    data = Arrays.copyOf(data, off);
                }
            }
            return Tasks.forResult(new DriveContents(data));
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.discard();
        return Tasks.forResult(null);
    }

    public Task<Void> delete(DriveResource resource) {
        try {
            File content = fileOf(resource);
            File properties = propertiesOf(content);
            if (!content.delete() || (properties.exists() && !properties.delete())) {
                throw new IOException("Cannot delete " + content);
            }
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private File folderOf(DriveFolder folder) throws IOException {
        File dir = folder.getDriveId().file;
        // Only this account's app folder itself passes, so files can be neither created in nor
        // listed from any other folder, unlike the library, where any folder the app may reach
        // works.
        if (!dir.getCanonicalFile().equals(appFolder.getCanonicalFile()) || !dir.isDirectory()) {
            throw new FileNotFoundException("No such folder in this account's app folder: " + dir);
        }
        return dir;
    }

    /** The content file of a stored file of this account's app folder. */
    private File fileOf(DriveResource resource) throws IOException {
        File content = resource.getDriveId().file;
        File parent = content.getParentFile();
        if (parent == null || !parent.getCanonicalFile().equals(appFolder.getCanonicalFile())
                || !content.getName().endsWith(CONTENT) || !content.isFile()) {
            throw new FileNotFoundException("No such file in this account's app folder: " + content.getName());
        }
        return content;
    }

    private static File propertiesOf(File content) {
        String name = content.getName();
        return new File(content.getParentFile(), name.substring(0, name.length() - CONTENT.length()) + PROPERTIES);
    }

    /** The account's folder name: the e-mail address, with characters unsafe in a file name as '_'. */
    private static String folderName(String email) {
        String name = email.replaceAll("[^A-Za-z0-9@._+-]", "_");
        return name.startsWith(".") ? "_" + name : name;
    }
}
