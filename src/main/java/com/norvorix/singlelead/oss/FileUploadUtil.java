/*
 * Keeps one text file per device under files/file_upload_record, named by the MAC with colons
 * removed, holding one file name per CRLF-terminated line with the part from the first dot on cut
 * off. writeFileInfo creates the file or moves the name to the top line, getFileInfo returns the
 * lines in order, and removeFileInfo drops a name. Each writer reads every line into a list, edits
 * it, and rewrites the whole file.
 */
package com.norvorix.singlelead.oss;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUploadUtil {
    public static void writeFileInfo(Context context, String mac, String fileName) {
        String path = context.getFilesDir().getAbsolutePath() + "/file_upload_record/";
        File parent = new File(path);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        String macStr = mac.replace(":", "");
        // Splitting on a literal dot keeps the text before the first dot, so "a.b.ecg" becomes
        // "a", and a name without a dot is kept whole.
        fileName = fileName.split("\\.")[0];
        File file = new File(path, macStr + ".txt");
        // A first record creates the file holding only this name.
        if (!file.exists()) {
            try {
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    // writeBytes writes the low byte of each char, so only single-byte characters
                    // are stored unchanged.
                    dos.writeBytes(fileName);
                    dos.writeBytes("\r\n");
                    dos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            List<String> list = new ArrayList<>();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String temp;
                while ((temp = br.readLine()) != null) {
                    list.add(temp);
                }
                br.close();
                // A file whose only line equals the colon-free MAC string is left as it is.
                if (list.size() == 1 && list.contains(macStr)) {
                    return;
                }
                // remove(Object) drops the first equal line and the name is then put at index 0,
                // so the latest write is first. For example, [b, a] written with a becomes [a, b].
                if (list.contains(fileName)) {
                    list.remove(fileName);
                }
                list.add(0, fileName);
                try (FileOutputStream fos = new FileOutputStream(file);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    for (String s : list) {
                        dos.writeBytes(s);
                        dos.writeBytes("\r\n");
                    }
                    dos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns lines in file order, newest first as writeFileInfo stores them. The list is empty
     * when no record exists, and holds the lines read so far if reading fails.
     */
    public static List<String> getFileInfo(Context context, String mac) {
        List<String> list = new ArrayList<>();
        String macStr = mac.replace(":", "");
        String path = context.getFilesDir().getAbsolutePath() + "/file_upload_record/";
        File file = new File(path, macStr + ".txt");
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String temp;
                while ((temp = br.readLine()) != null) {
                    list.add(temp);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void removeFileInfo(Context context, String mac, String fileName) {
        String path = context.getFilesDir().getAbsolutePath() + "/file_upload_record/";
        String macStr = mac.replace(":", "");
        // The same first-dot cut as writeFileInfo, so a name with its extension matches the stored
        // entry.
        fileName = fileName.split("\\.")[0];
        File file = new File(path, macStr + ".txt");
        if (file.exists()) {
            try {
                List<String> list = new ArrayList<>();
                String temp;
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                while ((temp = br.readLine()) != null) {
                    list.add(temp);
                }
                br.close();
                // The file is rewritten only when the name is present, and only its first matching
                // line is removed.
                if (list.contains(fileName)) {
                    list.remove(fileName);
                    try (FileOutputStream fos = new FileOutputStream(file);
                         DataOutputStream dos = new DataOutputStream(fos)) {
                        for (String s : list) {
                            dos.writeBytes(s);
                            dos.writeBytes("\r\n");
                        }
                        dos.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
