/*
 * Holds one upload file as a name and its bytes. BaseRequest writes the name into the part header
 * and the bytes as the part's body.
 */
package app.ui;

/**
 * A file sent as one part of a multipart upload: its name and its bytes.
 */
public class FilePart {
    private final String fileName;
    private final byte[] content;

    public FilePart(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}
