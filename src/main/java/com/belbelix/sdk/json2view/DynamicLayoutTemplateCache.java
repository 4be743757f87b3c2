/*
 * Persists one DynamicLayoutTemplate per ad unit id as a file named after that id in a "templates"
 * directory under the app cache dir. save turns the template's JSON into UTF-8 bytes,
 * Base64-encodes them and writes the result, and load reverses each step before rebuilding through
 * the Builder's JSON constructor. I/O, Base64 and JSON failures are swallowed, so a failed save
 * writes nothing further and a failed load returns null.
 */
package com.belbelix.sdk.json2view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.Base64;
import com.belbelix.sdk.utils.Base64Exception;
import com.belbelix.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicLayoutTemplateCache {

    public static void save(@NonNull final Context context,
                            @NonNull final String adUnitId,
                            @NonNull final DynamicLayoutTemplate layoutTemplate) {

        final File templateFile = getTemplateFile(context, adUnitId);
        if (templateFile == null) {
            return;
        }

        try {
            final byte[] templateData = layoutTemplate.asJson().toString()
                    .getBytes(Charset.forName("UTF-8"));

            IOUtils.writeTo(templateFile, new ByteArrayInputStream(
                    Base64.encode(templateData).getBytes("UTF8")));

        } catch (IOException | Base64Exception | JSONException e) {
            // not interested
        }
    }

    @Nullable
    public static DynamicLayoutTemplate load(@NonNull final Context context,
                                             @NonNull final String adUnitId) {

        final File templateFile = getTemplateFile(context, adUnitId);
        // A missing or zero-length file is treated as no cached template without opening it.
        if (templateFile == null || !templateFile.exists() || templateFile.length() == 0) {
            return null;
        }
        FileInputStream templateInputStream = null;
        try {
            templateInputStream = new FileInputStream(templateFile);
            final byte[] decoded = Base64.decode(IOUtils.toByteArray(templateInputStream));
            final JSONObject templateJson = new JSONObject(
                    new String(decoded, Charset.forName("UTF-8")));

            // build returns null when the stored URL is missing or empty, so such a file also
            // loads as null.
            return new DynamicLayoutTemplate.Builder(templateJson).build();

        } catch (IOException | Base64Exception | JSONException e) {
            // not interested
        } finally {
            // Runs on success and on failure so the stream is closed either way, with a close
            // error ignored.
            if (templateInputStream != null) {
                try {
                    templateInputStream.close();
                } catch (IOException e) {
                    // not interested
                }
            }
        }

        return null;
    }

    @Nullable
    private static File getTemplateFile(@NonNull final Context context, @NonNull final String adUnitId) {
        final File templateDir = getTemplateDir(context);
        if (templateDir != null) {
            // The ad unit id is used verbatim as the file name before the ".template" suffix.
            return new File(templateDir.getAbsolutePath() + "/" + adUnitId + ".template");
        }
        return null;
    }

    @Nullable
    private static File getTemplateDir(@NonNull final Context context) {
        final File templateDir = new File(context.getCacheDir().getAbsolutePath() + "/templates");
        // Directory creation is attempted on every save and load; if it fails, the null result
        // makes save a no-op and load return null.
        if (!templateDir.exists() && !templateDir.mkdir()) {
            Logger.error("Failed to create template cache dir");
            return null;
        }
        return templateDir;
    }
}
