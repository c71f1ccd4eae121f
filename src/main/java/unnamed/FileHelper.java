/*
 * Stores Base64-encoded downloads in a Download folder under the app's internal files directory
 * and builds view intents for them through a FileProvider content Uri. saveFile and
 * createViewIntent both derive the on-disk name with buildFileName, which escapes listed
 * characters and appends an extension mapped from the MIME type. A file saved with a title and
 * type is therefore found again only with the same pair. Static helpers also clear the external
 * DCIM folder and read asset text.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class FileHelper {

    /**
     * Passed to FileProvider.getUriForFile; it must match a provider declared for this app whose
     * paths cover the download folder.
     */
    protected String authority = "com.pelbefen.provider";

    /**
     * Returns true when we are able to save the provided file.
     */
    public boolean hasEnoughSpace(Context context, double encodedFileSize) {
        // The folder is created first so StatFs measures an existing path.
        if (!getDownloadDir(context).exists()) {
            getDownloadDir(context).mkdirs();
        }

        StatFs statFs = new StatFs(getDownloadDir(context).getPath());
        // Multiplying as doubles avoids int overflow on large volumes.
        double availableSpace = ((double) statFs.getAvailableBlocks())
                * ((double) statFs.getBlockSize());

        return (encodedFileSize <= availableSpace);
    }

    /**
     * Saves the provided file and returns its location.
     */
    public Uri saveFile(Context context, String fileName, String mimeType, String text) {
        if (!getDownloadDir(context).exists()) {
            getDownloadDir(context).mkdirs();
        }

        String name = buildFileName(fileName, mimeType);
        File file = new File(getDownloadDir(context), name);
        try {
            if (!file.exists()) {
                // A creation failure is only logged; the write below still runs and reports its
                // own result.
                file.createNewFile();
            }
        } catch (IOException ex) {
            DebugLog.logDebug("FileFunctionality", ex.toString());
        }
        // Android Base64 throws IllegalArgumentException on malformed input, and this method does
        // not catch it.
        byte[] fileData = Base64.decode(text, Base64.DEFAULT);
        if (writeBytes(file, fileData)) {
            // This is a plain file path Uri, not the content Uri from getFileUri.
            return Uri.parse(file.getPath());
        }

        return null;
    }

    /**
     * Deletes the provided file and returns true if it was successful.
     */
    public boolean deleteFile(Context context, String fileName) {
        // fileName is used as given, without the escaping and extension that buildFileName adds.
        File file = new File(getDownloadDir(context), fileName);
        return file.exists() && file.delete();
    }

    /**
     * Returns true if the provided file exists in the download directory.
     */
    public boolean fileExists(Context context, String fileName) {
        File file = new File(getDownloadDir(context), fileName);
        return file.exists();
    }

    /**
     * Creates an Intent to view the provided file.
     */
    public Intent createViewIntent(Context context, String title, String type) {
        File file = new File(getDownloadDir(context), buildFileName(title, type));

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        String mimeType = type;
        // XML files are offered to viewers as HTML.
        if (mimeType.compareTo("text/xml") == 0) {
            mimeType = "text/html";
        }

        target.setDataAndType(getFileUri(context, file), mimeType);
        // Lets the receiving app read the content Uri through the provider.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return target;
    }

    /**
     * E.g. ("my report", "application/pdf") gives my_._32_._report.pdf, and an unmapped type gives
     * no extension.
     */
    public String buildFileName(String name, String type) {
        String fileExtension = getExtension(type);
        if (fileExtension.isEmpty())
            return escapeFileName(name);
        else
            return escapeFileName(name) + "." + fileExtension;
    }

    /** Returns a content Uri for the provided file. */
    public Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }

    public File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "Download/");
    }


    /**
     * Deletes the app's external DCIM directory with all its content.
     */
    public static void clearDcimDir(Context context) {
        File parent = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "");
        deleteRecursively(parent);
    }

    /**
     * Reads the contents of an app asset.
     */
    public static String readAssetText(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            InputStreamReader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            List<String> lines = new LinkedList<>();
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                lines.add(line);
            }
            // Lines are joined with the platform separator, so a final line break in the asset is
            // dropped.
            return TextUtils.join(System.getProperty("line.separator"), lines);
        } catch (IOException ex) {
            DebugLog.logDebug("FileFunctionality", ex.toString());
        }

        // Reached only when opening or reading the asset fails.
        return null;
    }

    /**
     * Writes provided bytes to the specified file.
     */
    protected boolean writeBytes(File file, byte[] data) {
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(data);
            os.flush();
            return true;
        } catch (Exception ex) {
            DebugLog.logDebug("FileFunctionality", ex.toString());
            return false;
        }
    }

    /**
     * Deletes the specified file or directory with all its content.
     */
    private static void deleteRecursively(File directory) {
        // Children go first because a directory is only deleted once it is empty.
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteRecursively(child);
            }
        }
        directory.delete();
    }

    private String getExtension(String type) {
        if (type.compareTo("application/pdf") == 0) {
            return "pdf";
        } else if (type.compareTo("text/html") == 0) {
            return "html";
        } else if (type.compareTo("text/xml") == 0) {
            return "xml";
        } else if (type.compareTo("text/plain") == 0) {
            return "txt";
        }else if (type.startsWith("image/")) {
            // Takes the subtype after "image/", e.g. image/png gives png.
            return type.substring(6);
        } else {
            return "";
        }
    }

    /**
     * Each listed character becomes its decimal character code between _._ markers, e.g. a space
     * becomes _._32_._.
     */
    private String escapeFileName(String fileName) {
        return fileName
                .replace(" ", "_._32_._")
                .replace("#", "_._35_._")
                .replace("$", "_._36_._")
                .replace("%", "_._37_._")
                .replace("&", "_._38_._")
                .replace("+", "_._43_._")
                .replace(",", "_._44_._")
                .replace(";", "_._59_._")
                .replace("@", "_._64_._");
    }
}
