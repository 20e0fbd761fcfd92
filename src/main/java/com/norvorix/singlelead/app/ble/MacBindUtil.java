/*
 * Keeps, for the user id stored in ACache, a text file under filesDir/device_bind_info/ that lists
 * bound device MAC strings, one per line, with the most recently bound first. writeBindInfo adds a
 * MAC or moves it to the top, getBindInfo reads the list back in file order, and unBindDevice
 * deletes one entry. All three methods build the same path from the same cache key, so they stay
 * in step only while that key is unchanged. Read and write errors are printed and swallowed, so no
 * method here throws.
 */
package com.norvorix.singlelead.app.ble;

import android.content.Context;

import com.norvorix.singlelead.util.ACache;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MacBindUtil {
    public static void writeBindInfo(Context context, String mac) {
        String userId = ACache.get(context).getString("user_id");
        // Only the directory is created here; the per-user file inside it is made below.
        String fileRoot = context.getFilesDir().getAbsolutePath() + "/device_bind_info/";
        File macFile = new File(fileRoot);
        if (!macFile.exists()) {
            macFile.mkdirs();
        }
        // The same variable now points at the user's file inside the directory, for example
        // device_bind_info/42.txt for user id 42.
        macFile = new File(fileRoot, userId + ".txt");

        if (!macFile.exists()) {
            try {
                macFile.createNewFile();
                // A new file gets just this MAC, written as one CRLF-terminated line.
                try (FileOutputStream fOut = new FileOutputStream(macFile);
                     DataOutputStream dataOutputStream = new DataOutputStream(fOut)) {
                    // DataOutputStream.writeBytes keeps only the low byte of each char, which is
                    // enough for ASCII MAC text.
                    dataOutputStream.writeBytes(mac);
                    dataOutputStream.writeBytes("\r\n");
                    dataOutputStream.flush();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        } else {
            List<String> data = new ArrayList<>();
            try {

                // BufferedReader.readLine strips the CRLF, so each stored line compares equal to
                // the plain MAC string.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(macFile)))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        data.add(line);
                    }
                }
                // If the file already holds only this MAC, nothing would change, so the rewrite is
                // skipped.
                if (data.size() == 1 && data.contains(mac)) {
                    return;
                }

                // The MAC is moved to the front. For example, [B, A] with mac A becomes [A, B],
                // and [B] with mac A becomes [A, B].
                if (data.contains(mac)) {
                    data.remove(mac);
                }
                data.add(0,mac);
                // Opening a FileOutputStream truncates the file, so the whole reordered list is
                // written back.
                try (FileOutputStream fOut = new FileOutputStream(macFile);
                     DataOutputStream dataOutputStream = new DataOutputStream(fOut)) {
                    for (String item : data) {
                        dataOutputStream.writeBytes(item);
                        dataOutputStream.writeBytes("\r\n");
                    }
                    dataOutputStream.flush();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns the bound MACs newest first. The list is empty when the file is missing, and it
     * keeps any lines read before a read error.
     */
    public static List<String> getBindInfo(Context context) {
        List<String> data = new ArrayList<>();
        String userId = ACache.get(context).getString("user_id");
        String fileRoot = context.getFilesDir().getAbsolutePath() + "/device_bind_info/";
        File macFile = new File(fileRoot, userId + ".txt");
        if (macFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(macFile)))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    data.add(line);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Does nothing if the file or the MAC is absent. Removing the last entry leaves an empty file,
     * which writeBindInfo later fills again.
     */
    public static void unBindDevice(Context context, String mac) {
        String userId = ACache.get(context).getString("user_id");
        String fileRoot = context.getFilesDir().getAbsolutePath() + "/device_bind_info/";
        File macFile = new File(fileRoot, userId + ".txt");
        if (macFile.exists()) {
            try {
                List<String> data = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(macFile)))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        data.add(line);
                    }
                }

                if (data.contains(mac)) {
                    data.remove(mac);
                    // The file is rewritten only when an entry was actually removed.
                    try (FileOutputStream fOut = new FileOutputStream(macFile);
                         DataOutputStream dataOutputStream = new DataOutputStream(fOut)) {
                        for (String item : data) {
                            dataOutputStream.writeBytes(item);
                            dataOutputStream.writeBytes("\r\n");
                        }
                        dataOutputStream.flush();
                    }
                }

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
