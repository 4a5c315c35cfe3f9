/*
 * Extracts a zip archive into an output folder, skipping files whose content already matches an
 * expected CRC, and reports progress, failure or success to an optional
 * TaskOnDataFinishedListener. The constructor stores the archive path and calls SetParam, which
 * records the output path and the app's version code. doInBackground then runs UnZipFolder and,
 * only if it returns normally, creates a marker file named from both. UnZipFolder reads the
 * archive twice, once to count file entries and once to write them, and checks the static
 * is_UnZipOver flag before each entry.
 */
package com.dw.Unity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CopyTask {
    private static String LOG_TAG = "CopyTask";
    private String strMainPath = "";
    private Context context;
    public int mainVersion = 1;
    public String outPath = "";
    /**
     * Shared by all instances; isFileCopied resets it before hashing each file.
     */
    public static CRC32 sCrcHolder = new CRC32();
    /**
     * Maps a path relative to "/files/" to its expected CRC in hex. A null map makes
     * isFileCopied's lookup throw into its catch, so every existing file is rewritten.
     */
    public static HashMap<String, String> sFileCrcMap;

    /**
     * UnZipFolder extracts only while this is false. With the default true, or once a stop sets
     * it, it ends after the counting pass or before the next entry and throws "unzip stopped", so
     * doInBackground reports a failure and writes no marker.
     */
    public static boolean is_UnZipOver = true;

    /**
     * True only when external storage is mounted and <external storage>/Android/obb/<package name>
     * exists; a throwaway instance reuses SetParam for the check.
     */
    public static boolean IsObbExists(Context context)
    {
        return new CopyTask().SetParam(context, "");
    }

    TaskOnDataFinishedListener onDataFinishedListener;

    public CopyTask() {

    }

    public CopyTask(Context c, String mainPath, String lastPath) {
        strMainPath = mainPath;
        SetParam(c, lastPath);
    }

    /**
     * Hashes the whole file with CRC32 and looks up the part of the path after the last "/files/",
     * so ".../files/data/a.bin" is checked under "data/a.bin". Long.toHexString drops leading
     * zeros, so a CRC of 0x0A1B2C3D must be stored as "a1b2c3d"; case is ignored. A missing file,
     * an absent key or any exception gives false.
     */
    private static boolean isFileCopied(String fileName) {
        try {
            File file = new File(fileName);
            if (file != null && file.exists()) {
                FileInputStream fis = new java.io.FileInputStream(file);
                sCrcHolder.reset();
                byte[] bytes = new byte[(int)file.length()];
                fis.read(bytes, 0, bytes.length);
                fis.close();
                sCrcHolder.update(bytes);

                // Path relative to the "/files/" directory is the key in the CRC map
                String relativePath = fileName.substring(fileName.lastIndexOf("/files/") + "/files/".length());
                String fileCrc = Long.toHexString(sCrcHolder.getValue());
                if (sFileCrcMap.containsKey(relativePath) && sFileCrcMap.get(relativePath).equalsIgnoreCase(fileCrc)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the context and output path and reads versionCode into mainVersion for the marker
     * name. Returns true only if external storage is mounted and the package's obb folder exists.
     * On any exception it logs and returns false; if the version lookup itself failed, mainVersion
     * keeps its previous value.
     */
    public boolean SetParam(Context c, String lastPath) {
        context = c;
        outPath = lastPath;

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = c.getPackageName();
            String versionName = pm.getPackageInfo(packageName, 0).versionName;
            mainVersion = pm.getPackageInfo(packageName, 0).versionCode;

            Log.d(LOG_TAG, String.format("CopyTask- mainVersion=%d , outPath=%s", mainVersion, lastPath));
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File dir = new File(sdCardDir.toString() + "/Android/obb/" + packageName);

                Log.d(LOG_TAG, String.format("CopyTask- %s", strMainPath));

                if (dir.exists()) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * getCanonicalPath resolves ".." parts and symbolic links before the comparison. The separator
     * added to the prefix keeps a sibling such as "/out2/x" from counting as inside "/out". The
     * folder itself counts as inside.
     */
    private static boolean isInsideFolder(String folderPath, File target) throws IOException {
        String base = new File(folderPath + File.separator).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    public void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        ZipEntry zipEntry;
        String szName = "";
        int num = 0;

        // Counting pass: num, the progress total, covers file entries only.
        while ((zipEntry = inZip.getNextEntry()) != null && is_UnZipOver == false) {
            if (zipEntry.isDirectory())
                continue;
            else num++;
        }
        inZip.close();
        if(is_UnZipOver == true){
        	throw new IOException("unzip stopped");
        }
        
        // Reopened because a ZipInputStream only moves forward.
        inZip = new ZipInputStream(new FileInputStream(zipFileString));
        
        int count = 0;
        // getNextEntry runs before the flag test, so a stop leaves zipEntry non-null, and the
        // check after the loop uses that to tell a stop from the archive's end.
        while ((zipEntry = inZip.getNextEntry()) != null && is_UnZipOver == false) {
            szName = zipEntry.getName();
            if (onDataFinishedListener != null)
                onDataFinishedListener.onDataRate(num, count, szName);
            if (zipEntry.isDirectory()) {
                // Strip the trailing separator of the folder entry
                szName = szName.substring(0, szName.length() - 1);
                File folder = new File(outPathString + File.separator + szName);
                if (!isInsideFolder(outPathString, folder)) {
                    Log.d(LOG_TAG, szName + " is outside of " + outPathString + ", skipped");
                } else if (!folder.exists())
                    folder.mkdirs();
            } else {
                try {
                    File file = new File(outPathString + File.separator + szName);
                    if (!isInsideFolder(outPathString, file)) {
                        Log.d(LOG_TAG, szName + " is outside of " + outPathString + ", skipped");
                        count++;
                        continue;
                    }
                    // An existing file with a matching CRC is kept. Otherwise it is renamed to its
                    // name plus the current time in milliseconds, that renamed copy is deleted,
                    // and the entry is written to a fresh file.
                    if (file.exists()) {
                        if (isFileCopied(outPathString + File.separator + szName)) {
                            Log.d(LOG_TAG, outPathString + File.separator + szName + " exists, ignore to copy with the same crc");
                            count++;
                            continue;
                        } else {
                            Log.d(LOG_TAG, outPathString + File.separator + szName + " exists");
                            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                            file.renameTo(to);
                            to.delete();
                        }
                    } else {
                        File temp = new File(file.getParent());
                        if (!temp.exists())
                            temp.mkdirs();
                    }
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        int readLen = 0;
                        byte[] buf = new byte[1024];
                        // -1 marks the end of the current entry, not of the archive.
                        while ((readLen = inZip.read(buf)) != -1) {
                            fos.write(buf, 0, readLen);
                            fos.flush();
                        }
                        file.setReadable(true);
                        file.setWritable(true);
                    } finally {
                        fos.close();
                    }
                }catch(IOException e){
                	e.printStackTrace();
                	Log.d(LOG_TAG, e.getMessage());
                	if (onDataFinishedListener != null) {
                	    // With a listener the extraction stops at the first failed entry, and
                	    // doInBackground reports the failure and writes no marker. Without one the
                	    // loop goes on to the next entry.
                	    inZip.close();
                	    throw e;
                	}
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d(LOG_TAG, e.getMessage());
                    if (onDataFinishedListener != null) {
                        inZip.close();
                        throw e;
                    }
                }
            }
            // One step per entry, directories included, so count can pass num. Skipped files take
            // the increment above and jump past this one.
            ++count;
        }

        inZip.close();
        if (zipEntry != null) {
            throw new IOException("unzip stopped");
        }
    }

    public void doInBackground(Void... params) {

        Log.d(LOG_TAG, "doInBackground");
        try {
            File dir = new File(outPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The marker name is outPath plus mainVersion with no separator: "/sdcard/game/" and
            // version 12 give "/sdcard/game/12", while "/sdcard/game" gives the sibling
            // "/sdcard/game12".
            File file = new File(String.format("%s%d", outPath, mainVersion));

            UnZipFolder(strMainPath, outPath);

            // A marker that can't be created is only logged; the run still reports success.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "doInBackground- success");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            // The failure text uses the cause's message when the cause is a RuntimeException,
            // otherwise the exception's own message, then "<==>" and toString(). An IOException
            // "x" with no cause gives "x<==>java.io.IOException: x".
            if (onDataFinishedListener != null)
                onDataFinishedListener.onDataFailed((e.getCause() instanceof RuntimeException? e.getCause().getMessage() : e.getMessage()) + "<==>" + e.toString() );
            return;
        }catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
            if (onDataFinishedListener != null)
                onDataFinishedListener.onDataFailed((e.getCause() instanceof RuntimeException? e.getCause().getMessage() : e.getMessage()) + "<==>" + e.toString() );
            return;
        }

        if (onDataFinishedListener != null) {
            onDataFinishedListener.onDataSuccessfully();
        }
    }

    public void setOnDataFinishedListener(TaskOnDataFinishedListener dataFinishedListener) {
        onDataFinishedListener = dataFinishedListener;
    }
}
