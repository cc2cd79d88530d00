/*
 * Gives a WebView page a set of string-returning calls for moving boot-animation files into the
 * app's cache directory, inspecting and unpacking them, and reporting device and app details.
 * Files enter the cache through save, saveText, download or copyAsset; each sanitizes the name,
 * writes under getCacheDir and then narrows permissions with privateFile. Later calls such as
 * inspect, unpack, fileInfo and cacheDelete take a path back from the page and pass it through
 * cacheFile before reading or deleting. Failures come back as "ERR:"-prefixed text, except
 * desktopCmd, which returns an empty string. The only shared state is the application Context,
 * plus two fixed link files in the files directory that carry a desktop command in and a result
 * out.
 */
package com.dravozo.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between the DravoZo web UI and the native boot-animation tooling.
 *
 * The WebView reads the file the user picked, hands its bytes over as base64,
 * and this bridge drops them into the app's PRIVATE cache directory, where the
 * files are restricted to owner-only access.
 */
public class BootBridge {

    /**
     * Holds the application context, so the bridge keeps no reference to the activity or other
     * component passed to the constructor.
     */
    private final Context context;

    /** Writes larger than this are rejected. */
    private static final long MAX_FILE_BYTES = 64L * 1024 * 1024;

    public BootBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Saves a base64-encoded file into the app's private cache directory.
     *
     * @param name   plain file name (path components are stripped)
     * @param base64 Base64 of the file bytes
     * @return absolute path of the saved file, or "ERR:&lt;message&gt;"
     */
    @JavascriptInterface
    public String save(String name, String base64) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "my
        // anim/boot.zip" is stored as "my_anim_boot.zip" and no separator survives; a null name
        // falls back to "bootanim".
        String safe = (name == null ? "bootanim" : name)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // Reject before decoding: base64 is ~4/3 the size of the binary, so this
        // avoids ever materialising an enormous byte[] on a hostile argument.
        if (base64 == null || base64.length() > (MAX_FILE_BYTES * 4 / 3) + 16) {
            return "ERR:file too large (max 64 MiB)";
        }
        try {
            // Malformed base64 makes decode throw, and the catch below turns that into an "ERR:"
            // string.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // The character bound is only approximate, so the exact decoded size is checked again
            // against the byte limit.
            if (data.length > MAX_FILE_BYTES) {
                return "ERR:file too large (max 64 MiB)";
            }
            // A file already cached under the same name is truncated and replaced.
            File out = new File(context.getCacheDir(), safe);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
            // Permissions are narrowed only after the stream has closed and the bytes are on disk.
            privateFile(out);
            return out.getAbsolutePath();
        } catch (Throwable t) {
            // Throwable.toString gives the exception class name followed by its message.
            return "ERR:" + t;
        }
    }

    /**
     * Downloads a file from an http(s) URL into the app's private cache and
     * verifies its SHA-256 against {@code expect} when one is given.
     *
     * @param url    http(s) URL to fetch
     * @param name   plain file name (path components stripped)
     * @param expect expected SHA-256 hex, or empty to skip verification
     * @return {@code {path,bytes,sha256,sha256Expected}} JSON on success, or "ERR:&lt;message&gt;"
     *         (and the file is deleted on a checksum mismatch)
     */
    @JavascriptInterface
    public String download(String url, String name, String expect) {
        String u = url == null ? "" : url.trim();
        if (!(u.startsWith("https://") || u.startsWith("http://"))) {
            return "ERR:only http(s) downloads are allowed";
        }
        String safe = (name == null ? "bootanim.zip" : name)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The target is resolved before connecting so the size and checksum branches below can
        // delete it.
        File out = new File(context.getCacheDir(), safe);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            // Timeouts are in milliseconds: 20 seconds to connect and 60 seconds of silence
            // between reads.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", "DravoZo/" + appVersionName());
            // A non-2xx status returns before the output stream is opened, so an older file with
            // the same name is left untouched.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "ERR:the server answered HTTP " + code;
            }
            // An unknown length is reported as -1 and passes, so the streaming loop below is the
            // bound that always applies.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_FILE_BYTES) {
                return "ERR:file too large (max 64 MiB)";
            }
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int read;
                // The running total is checked before each write, so the file never holds more
                // than 64 MiB; on overflow the partial file is deleted and try-with-resources
                // still closes both streams.
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    if (total > MAX_FILE_BYTES) {
                        out.delete();
                        return "ERR:file too large (max 64 MiB)";
                    }
                    fos.write(buf, 0, read);
                }
            }
            privateFile(out);
            // The hash is taken from the finished file on disk rather than from the network
            // stream.
            String actual = sha256(out);
            // Trimming and lowercasing with Locale.US lets an uppercase or padded hex digest match
            // the lowercase output of sha256.
            String expected = expect == null ? "" : expect.trim().toLowerCase(Locale.US);
            JSONObject info = new JSONObject();
            info.put("path", out.getAbsolutePath());
            info.put("bytes", total);
            info.put("sha256", actual);
            info.put("sha256Expected", expected);
            // An empty expectation skips verification; on mismatch the info object is discarded
            // and the file is deleted before both digests are reported.
            if (!(expected.isEmpty() || expected.equals(actual))) {
                out.delete();
                return "ERR:checksum mismatch (expected " + expected + ", got " + actual + ")";
            }
            return info.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        } finally {
            // Runs on every exit, including the early returns for status, size and checksum.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Supplies the version for the User-Agent header, falling back to "unknown" if the package
     * lookup throws.
     */
    private String appVersionName() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Upper bound for the desktop-link command and result files. */
    private static final long MAX_LINK_BYTES = 65536L;

    /** Re-validates a path that the page supplied against this app's own cache. */
    private File cacheFile(String path) throws Exception {
        // Both sides are canonicalised, so ".." segments and symlinks resolve before the prefix
        // test; for example ".../cache/../files/x" becomes ".../files/x" and is rejected.
        File root = context.getCacheDir().getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        String rootPath = root.getPath();
        // Appending the separator rejects the cache directory itself and siblings whose names
        // merely start with the same text, such as "cache2".
        if (!file.getPath().startsWith(rootPath + File.separator)) {
            throw new SecurityException("path outside app cache");
        }
        return file;
    }

    /**
     * Unpacks Samsung's bootanimation QMG-pack container and returns installable
     * .qmg files.
     */
    @JavascriptInterface
    public String unpack(String path) {
        try {
            // A path outside the cache, or a null path, throws here and is reported as an "ERR:"
            // string.
            File in = cacheFile(path);
            File outDir = new File(context.getCacheDir(), "bootanim-unpacked");
            // The output directory is emptied and recreated on each call, so the returned list
            // reflects only this pack.
            deleteRecursive(outDir);
            if (!outDir.mkdirs()) return "ERR:cannot create unpack dir";
            JSONArray entries = new JSONArray();
            long total = 0;
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(in))) {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String lower = entry.getName().toLowerCase(Locale.US);
                    // Only .qmg entries are extracted, and the file name comes from qmgTarget, so
                    // no path stored in the archive reaches the file system.
                    if (!lower.endsWith(".qmg")) continue;
                    String target = qmgTarget(lower);
                    // getSize is -1 when the header records no size, so this only catches declared
                    // oversize entries; the running total below bounds the bytes actually written.
                    if (entry.getSize() > MAX_FILE_BYTES) return "ERR:QMG entry too large";
                    File out = new File(outDir, target);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int len;
                        // ZipInputStream.read returns data for the current entry only and signals
                        // its end, which closes this inner loop.
                        while ((len = zin.read(buf)) > 0) {
                            total += len;
                            // The total spans all entries, so the pack as a whole is capped at 2 *
                            // 64 MiB; files written before the cap is hit stay in the directory.
                            if (total > 2L * MAX_FILE_BYTES) {
                                return "ERR:QMG pack expands beyond 128 MiB";
                            }
                            fos.write(buf, 0, len);
                        }
                    }
                    privateFile(out);
                    JSONObject item = new JSONObject();
                    item.put("name", target);
                    item.put("path", out.getAbsolutePath());
                    entries.put(item);
                }
            }
            // Returns a JSON array of {name, path}; a pack with no .qmg entries gives an empty
            // array.
            return entries.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /** Inspects either a raw QMG or a Samsung QMG-pack container. */
    @JavascriptInterface
    public String inspect(String path) {
        try {
            File file = cacheFile(path);
            // Directories and missing files both report "file not found".
            if (!file.isFile()) return "ERR:file not found";
            JSONObject out = new JSONObject();
            String lower = file.getName().toLowerCase(Locale.US);
            out.put("name", file.getName());
            out.put("size", file.length());
            out.put("sha256", sha256(file));
            // The kind is decided by extension alone, case-insensitively; content is checked only
            // afterwards.
            String kind = lower.endsWith(".qmg") ? "qmg" : lower.endsWith(".zip") ? "zip" : "other";
            out.put("kind", kind);
            if ("qmg".equals(kind)) {
                out.put("valid", isQmg(file));
                out.put("pack", "qmg");
            } else if ("zip".equals(kind)) {
                boolean packFound = false;
                JSONArray entries = new JSONArray();
                String desc = null;
                // One pass collects both .qmg entries and any desc.txt, at the root or at any
                // depth; a later desc.txt replaces an earlier one.
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
                    ZipEntry entry;
                    while ((entry = zin.getNextEntry()) != null) {
                        if (entry.isDirectory()) continue;
                        String name = entry.getName();
                        String nlower = name.toLowerCase(Locale.US);
                        if (nlower.endsWith(".qmg")) {
                            packFound = true;
                            String target = qmgTarget(nlower);
                            JSONObject item = new JSONObject();
                            item.put("name", name);
                            item.put("size", entry.getSize());
                            item.put("target", target);
                            entries.put(item);
                        } else if ("desc.txt".equals(nlower) || nlower.endsWith("/desc.txt")) {
                            // Reads only the current entry, capped at 4096 bytes.
                            desc = readText(zin, 4096);
                        }
                    }
                }
                // Only treat the ZIP as a QMG pack when it actually contains
                // .qmg entries.
                if (packFound) {
                    out.put("pack", "qmg-pack");
                    out.put("entries", entries);
                    out.put("valid", true);
                } else if (desc != null) {
                    // The descriptor is parsed first, then countFrames reads the archive a second
                    // time and adds frame counts to the parts of the same object.
                    JSONObject d = parseDesc(desc);
                    countFrames(file, d);
                    JSONArray parts = d.optJSONArray("parts");
                    out.put("pack", "bootanimation");
                    out.put("desc", d);
                    // A descriptor whose numbers failed to parse leaves width or height at 0 and
                    // the result is marked invalid.
                    out.put("valid", d.optInt("width", 0) > 0
                            && d.optInt("height", 0) > 0
                            && parts != null && parts.length() > 0);
                } else {
                    out.put("pack", "unknown");
                    out.put("valid", false);
                }
            } else {
                // Files that are neither .qmg nor .zip get no "pack" key.
                out.put("valid", false);
            }
            return out.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /**
     * Takes up to 4 bytes in one read and checks that at least two arrived and they are 'Q' then
     * 'M'; any I/O error yields false.
     */
    private static boolean isQmg(File file) {
        byte[] h = new byte[4];
        try (FileInputStream fis = new FileInputStream(file)) {
            return fis.read(h) >= 2 && h[0] == 'Q' && h[1] == 'M';
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keeps whole chunks only while the running total stays within the limit; with 1024-byte reads
     * and a 4096 limit, four full reads are kept, then the fifth pushes the total over, is dropped
     * and ends the loop. Text past the limit is discarded without error.
     */
    private static String readText(ZipInputStream zin, int limit) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int total = 0;
        int len;
        while (total <= limit && (len = zin.read(buf)) > 0) {
            total += len;
            if (total <= limit) bos.write(buf, 0, len);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * The first non-blank line not starting with "#" is the header "width height [fps]", e.g.
     * "1080 1920 30" gives 1080, 1920 and 30; unparsable numbers stay 0.
     */
    private static JSONObject parseDesc(String text) {
        JSONObject out = new JSONObject();
        try {
            String[] lines = text.split("\\r?\\n");
            int width = 0, height = 0, fps = 0, i = 0;
            while (i < lines.length) {
                String line = lines[i].trim();
                if (line.length() > 0 && !line.startsWith("#")) break;
                i++;
            }
            if (i < lines.length) {
                // The header line is consumed even if it has fewer than two fields.
                String[] f = lines[i++].trim().split("\\s+");
                if (f.length >= 2) {
                    try { width = Integer.parseInt(f[0]); } catch (Exception ignored) {}
                    try { height = Integer.parseInt(f[1]); } catch (Exception ignored) {}
                    if (f.length >= 3) {
                        try { fps = Integer.parseInt(f[2]); } catch (Exception ignored) {}
                    }
                }
            }
            JSONArray parts = new JSONArray();
            for (; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                if (f.length < 2) continue;
                JSONObject p = new JSONObject();
                int off = 0;
                // A leading "c", "p" or "f" sets the type and shifts the remaining fields by one;
                // any other first field leaves type "c" and is read as the count.
                if (f[0].equals("c") || f[0].equals("p") || f[0].equals("f")) {
                    p.put("type", f[0]);
                    off = 1;
                } else {
                    p.put("type", "c");
                }
                // For "p 1 0 part0" this stores count 1 and path "part0"; a non-numeric count
                // becomes 1.
                if (f.length > off) {
                    try { p.put("count", Integer.parseInt(f[off])); }
                    catch (Exception ignored) { p.put("count", 1); }
                }
                // The path follows the count and pause; trailing fields such as a fade count or a
                // colour are not part of it. A shorter line takes its last field.
                String path = f[Math.min(off + 2, f.length - 1)];
                if (path.length() > 0) {
                    p.put("path", path);
                    parts.put(p);
                }
            }
            // Keys are written only after parsing succeeds; if anything throws, the object may
            // lack them and inspect's defaults of 0 mark it invalid.
            out.put("width", width);
            out.put("height", height);
            out.put("fps", fps);
            out.put("parts", parts);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Each .png, .jpg, .jpeg or .webp entry is credited to the first part whose lowercased path
     * plus "/" prefixes the entry name, so "Part0/00001.PNG" counts toward part "part0"; parts
     * with no matching images get no "frames" key. Errors stop counting and keep what was tallied.
     */
    private static void countFrames(File file, JSONObject desc) {
        JSONArray parts = desc.optJSONArray("parts");
        if (parts == null) return;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName().toLowerCase(Locale.US);
                if (!(name.endsWith(".png") || name.endsWith(".jpg")
                        || name.endsWith(".jpeg") || name.endsWith(".webp"))) continue;
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject p = parts.optJSONObject(i);
                    if (p == null) continue;
                    String prefix = p.optString("path", "").toLowerCase(Locale.US);
                    if (prefix.length() == 0) continue;
                    if (!prefix.endsWith("/")) prefix += "/";
                    if (name.startsWith(prefix)) {
                        p.put("frames", p.optInt("frames", 0) + 1);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Order matters: "loop2" forms are tested before the plain "loop" test, which would also match
     * them, and "shutdown_loop.qmg" maps to shutdown.qmg because that test comes first; any other
     * name becomes bootsamsung.qmg.
     */
    private static String qmgTarget(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.contains("loop2") || lower.contains("loop_2") || lower.contains("loop-2")) {
            return "bootsamsungloop2.qmg";
        }
        if (lower.contains("shutdown") || lower.contains("poweroff")) {
            return "shutdown.qmg";
        }
        if (lower.contains("loop")) return "bootsamsungloop.qmg";
        return "bootsamsung.qmg";
    }

    @JavascriptInterface
    public String profile() {
        try {
            JSONObject out = new JSONObject();
            // prop never returns null, so the lowercasing cannot throw; missing properties give
            // empty strings.
            String brand = prop("ro.product.brand").toLowerCase(Locale.US);
            String manufacturer = prop("ro.product.manufacturer").toLowerCase(Locale.US);
            String oneui = prop("ro.build.version.oneui");
            String sem = prop("ro.build.version.sem");
            JSONArray dirs = new JSONArray();
            for (String dir : new String[]{"/system/media", "/product/media", "/system_ext/media", "/vendor/media"}) {
                if (new File(dir).isDirectory()) dirs.put(dir);
            }
            JSONObject stock = new JSONObject();
            String[] names = {"bootsamsung.qmg", "bootsamsungloop.qmg", "bootsamsungloop2.qmg", "shutdown.qmg"};
            for (String name : names) {
                // Each stock file is recorded with the first directory, in findMedia's fixed
                // order, that holds it.
                String found = findMedia(name);
                if (found != null) stock.put(name, found);
            }
            String bootanim = findMedia("bootanimation.zip");
            if (bootanim != null) stock.put("bootanimation.zip", bootanim);
            // The vendor flag is set by any one of brand, manufacturer, a stock bootsamsung.qmg,
            // or a non-empty vendor version property.
            boolean samsung = brand.contains("samsung") || manufacturer.contains("samsung")
                    || stock.has("bootsamsung.qmg") || (oneui != null && oneui.length() > 0)
                    || (sem != null && sem.length() > 0);
            out.put("samsung", samsung);
            // Family and format both follow from that single flag, choosing "qmg-pack" or "zip" as
            // the output format.
            out.put("family", samsung ? "samsung" : "aosp");
            out.put("format", samsung ? "qmg-pack" : "zip");
            out.put("brand", brand);
            out.put("manufacturer", manufacturer);
            out.put("oneui", oneui == null ? "" : oneui);
            out.put("sdk", prop("ro.build.version.sdk"));
            out.put("dirs", dirs);
            out.put("stock", stock);
            out.put("qmgPresent", stock.has("bootsamsung.qmg"));
            return out.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /**
     * Probes the four media directories in a fixed order and returns the first regular file found,
     * or null.
     */
    private static String findMedia(String name) {
        for (String dir : new String[]{"/system/media", "/product/media", "/system_ext/media", "/vendor/media"}) {
            File f = new File(dir, name);
            if (f.isFile()) return f.getAbsolutePath();
        }
        return null;
    }

    private String prop(String key) {
        try {
            // SystemProperties is reached by reflection; any lookup or invocation failure, and a
            // null value, all yield an empty string.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object value = sp.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Reports the installed version name and code. */
    @JavascriptInterface
    public String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject out = new JSONObject();
            // A null version name is reported as "0".
            out.put("name", info.versionName == null ? "0" : info.versionName);
            out.put("code", info.getLongVersionCode());
            return out.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /**
     * Reads a packaged asset as UTF-8 text by path relative to the APK assets
     * root. Private APK data only; nothing is written to the filesystem.
     */
    @JavascriptInterface
    public String assetText(String path) {
        try {
            // Rejects null and any path containing "..", then resolves the name relative to the
            // assets root.
            if (path == null || path.contains("..")) return "ERR:bad asset name";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            int total = 0;
            // try-with-resources closes the asset stream even on the early size return.
            try (InputStream in = context.getAssets().open(path)) {
                while ((len = in.read(buf)) > 0) {
                    total += len;
                    // Raw bytes are capped at 4 * 1024 * 1024 = 4,194,304 before being appended,
                    // and the whole buffer is decoded as UTF-8 at the end.
                    if (total > 4 * 1024 * 1024) return "ERR:asset too large";
                    bos.write(buf, 0, len);
                }
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /** Copies a private APK asset to an absolute private cache path. */
    @JavascriptInterface
    public String copyAsset(String asset, String name) {
        try {
            if (asset == null || asset.contains("..")) return "ERR:bad asset name";
            // The asset path and the output name are checked separately; the output name is
            // sanitized as in save, defaulting to "asset.bin".
            String safe = (name == null ? "asset.bin" : name).replaceAll("[^A-Za-z0-9._-]", "_");
            File out = new File(context.getCacheDir(), safe);
            long total = 0;
            try (InputStream in = context.getAssets().open(asset);
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    total += len;
                    // Same 64 MiB cap as download, with the partial copy deleted on overflow.
                    if (total > MAX_FILE_BYTES) {
                        out.delete();
                        return "ERR:file too large (max 64 MiB)";
                    }
                    fos.write(buf, 0, len);
                }
            }
            privateFile(out);
            return out.getAbsolutePath();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /** Saves UTF-8 text received from the page into the private cache. */
    @JavascriptInterface
    public String saveText(String name, String text) {
        try {
            // Only null is refused; an empty string writes an empty file.
            if (text == null) return "ERR:empty text";
            String safe = (name == null ? "file.txt" : name).replaceAll("[^A-Za-z0-9._-]", "_");
            File out = new File(context.getCacheDir(), safe);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(text.getBytes("UTF-8"));
            }
            privateFile(out);
            return out.getAbsolutePath();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /** Reports name, size, SHA-256 and type flags of a cached file. */
    @JavascriptInterface
    public String fileInfo(String path) {
        try {
            File file = cacheFile(path);
            if (!file.isFile()) return "ERR:file not found";
            JSONObject out = new JSONObject();
            out.put("name", file.getName());
            out.put("size", file.length());
            out.put("sha256", sha256(file));
            // The qmg flag needs both the extension and the magic bytes; the zip flag is by
            // extension only.
            out.put("qmg", file.getName().toLowerCase(Locale.US).endsWith(".qmg") && isQmg(file));
            out.put("zip", file.getName().toLowerCase(Locale.US).endsWith(".zip"));
            return out.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    @JavascriptInterface
    public String cacheDelete(String path) {
        // The path is validated first; delete returns false both for a missing file and for a
        // non-empty directory, and both report "missing".
        try { return cacheFile(path).delete() ? "removed" : "missing"; }
        catch (Throwable t) { return "ERR:" + t; }
    }

    /*
     * ── Desktop link ──────────────────────────────────────────────────────────
     * The device reads one app-private command file and writes one result file;
     * both live in internal storage (context.getFilesDir()).
     */

    private File linkFile(String name) {
        // Called only with the two fixed link names; unlike the cache, the files directory is not
        // cleared by the system when space runs low.
        return new File(context.getFilesDir(), name);
    }

    /** Reads the current desktop command, or "" when none is pending. */
    @JavascriptInterface
    public String desktopCmd() {
        try {
            File f = linkFile("desktop-cmd.json");
            // A missing file, or one over 64 KiB, reads as "", the same as no pending command.
            if (!f.isFile() || f.length() > MAX_LINK_BYTES) return "";
            byte[] buffer = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int offset = 0;
                // Reads repeat because a single read may return fewer bytes than requested; an
                // early end of file stops the loop.
                while (offset < buffer.length) {
                    int read = in.read(buffer, offset, buffer.length - offset);
                    if (read <= 0) break;
                    offset += read;
                }
            }
            return new String(buffer, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Writes the execution result for the desktop to read. The payload is
     * opaque data here and is size-bounded.
     */
    @JavascriptInterface
    public String desktopResult(String json) {
        try {
            // The bound is measured in UTF-8 bytes, 65,536, not in characters; null also gets this
            // error.
            if (json == null || json.getBytes("UTF-8").length > MAX_LINK_BYTES) return "ERR:result too large";
            File f = linkFile("desktop-result.json");
            // Each call replaces the previous result file completely.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(json.getBytes("UTF-8"));
            }
            return f.getAbsolutePath();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /** Describes the desktop link: package, version and link file paths. */
    @JavascriptInterface
    public String desktopInfo() {
        // Gives the other side the absolute paths of both link files along with package, version
        // and SDK level; "link" is always true.
        try {
            JSONObject out = new JSONObject();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            out.put("package", context.getPackageName());
            out.put("version", pi.versionName == null ? "" : pi.versionName);
            out.put("code", pi.getLongVersionCode());
            out.put("cmd", linkFile("desktop-cmd.json").getAbsolutePath());
            out.put("result", linkFile("desktop-result.json").getAbsolutePath());
            out.put("sdk", Build.VERSION.SDK_INT);
            out.put("link", true);
            return out.toString();
        } catch (Throwable t) {
            return "ERR:" + t;
        }
    }

    /**
     * Streams the file in 8 KiB chunks, then formats each digest byte as two lowercase hex digits,
     * giving 64 characters that download compares against.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Restricts an imported/extracted file to owner-only access. This
     * deliberately avoids world-readable files.
     */
    private static void privateFile(File file) {
        // Access is first removed for everyone, then read and write are granted back to the owner
        // alone, so a 0644 file ends as 0600; the second pair only touches owner bits, hence the
        // order. Return values are ignored, so a failed call leaves the earlier permissions.
        try {
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setExecutable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Depth-first, so each directory is empty before its own delete; null or missing input does
     * nothing, and listFiles returns null for a plain file.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File kid : kids) deleteRecursive(kid);
        }
        f.delete();
    }
}
