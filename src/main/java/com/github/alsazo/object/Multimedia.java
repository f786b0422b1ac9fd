/*
 * Wraps a media payload, given as raw bytes or Base64 text, and classifies it by the MIME type
 * that Apache Tika detects from its content. The constructor removes any MIME parameters and picks
 * image, audio or video from the type prefix. It then derives a file extension from the subtype
 * through the matching lookup table. Any other type is rejected with a RuntimeException. Width and
 * height are not detected and stay 0 until the fluent setters are called.
 */
package com.github.alsazo.object;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.Tika;

public class Multimedia {

    public static final char IMAGE = 'I';
    public static final char AUDIO = 'A';
    public static final char VIDEO = 'V';

    /**
     * Pairs of subtype fragment and extension, checked in order by getExtention; a subtype with no
     * match keeps its own name as the extension.
     */
    private static final String[][] mapImage = {
        { "vnd.microsoft.icon", "ico" },
        { "svg+xml", "svg" }
    };

    /**
     * Order matters because matching is by containment: 3gpp2 must come before 3gpp, otherwise a
     * 3gpp2 subtype would match 3gpp first and get 3gp.
     */
    private static final String[][] mapAudio = {
        { "x-midi", "mid" },
        { "midi", "mid" },
        { "mpeg", "mp3" },
        { "ogg", "oga" },
        { "webm", "weba" },
        { "3gpp2", "3g2" },
        { "3gpp", "3gp" }
    };

    private static final String[][] mapVideo = {
        { "quicktime", "mp4" },
        { "x-msvideo", "avi" },
        { "ogg", "ogv" },
        { "mp2t", "ts" },
        { "3gpp2", "3g2" },
        { "3gpp", "3gp" }
    };

    // Original byte array
    private final byte[] bytes;
    
    // Mime
    private final String mime;
    
    // File extention
    private final String extention;
    
    // File type, [I]mage, [A]udio, [V]ideo
    private final char type;
    
    // Byte size
    private final int size;
    
    // Width for image & video
    private int width;
    
    // Height for image & video
    private int height;
    
    private Multimedia(byte[] bytes) {
        Tika tika = new Tika();
        char type = 0;
        String mime = tika.detect(bytes);
        // Cuts everything from the first semicolon, so a value such as audio/ogg; codecs=x becomes
        // audio/ogg and is then mapped to oga.
        int idx = mime.indexOf(";");
        if (idx != -1) {
            mime = mime.substring(0, idx);
        }
        String extention;
        if (mime.startsWith("image/")) { // Image type
            type = IMAGE;
            extention = getExtention(mime.substring(6), mapImage);
        }
        else if (mime.startsWith("audio/")) { // Audio type
            type = AUDIO;
            extention = getExtention(mime.substring(6), mapAudio);
        }
        else if (mime.startsWith("video/")) { // Video type
            type = VIDEO;
            extention = getExtention(mime.substring(6), mapVideo);
        }
        else {
            throw new RuntimeException("Unsupported mime type: " + mime);
        }
        this.bytes = bytes;
        this.size = bytes.length;
        this.type = type;
        this.mime = mime;
        this.extention = extention;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getMime() {
        return mime;
    }

    public String getExtention() {
        return extention;
    }

    public char getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public Multimedia setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public Multimedia setHeight(int height) {
        this.height = height;
        return this;
    }
    
    /**
     * Returns the extension of the first pair whose fragment appears anywhere in the subtype, e.g.
     * video subtype quicktime gives mp4, while an unlisted image subtype such as png falls back to
     * png itself.
     */
    private String getExtention(String subtype, String[][] map) {
        for (String[] pair : map) {
            if (subtype.indexOf(pair[0]) != -1) {
                return pair[1];
            }
        }
        return subtype;
    }
    
    public static Multimedia of(byte[] bytes) {
        return new Multimedia(bytes);
    }
    
    /**
     * Accepts plain Base64 or a data URI: everything up to and including base64, is cut off, so
     * data:image/png;base64,XYZ decodes only XYZ.
     */
    public static Multimedia of(String base64String) {
        String data = base64String.trim();
        int idx = data.indexOf("base64,");
        if (idx != -1) {
            data = data.substring(idx + 7);
        }
        byte[] bytes = Base64.decodeBase64(data);
        return new Multimedia(bytes);
    }
    
}
