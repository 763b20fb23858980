package org.telnevio.engine.bpm.document;

import java.io.Serializable;

/**
 * Stand-in for the BPM engine: the value of a document, either its content or a URL.
 */
public class DocumentValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] content;

    private String mimeType;

    private String fileName;

    private String url;

    public DocumentValue(final byte[] content, final String mimeType, final String fileName) {
        this.content = content;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    public DocumentValue(final String url) {
        this.url = url;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

}
